package se.telsatia.breeze.common.util;

import java.awt.FontMetrics;
import java.util.Set;

import javax.swing.JLabel;

import org.apache.commons.lang3.StringUtils;

/**
 * Library to contain general string utility functions
 */
public class StringHelper {

    /**
     * Function to create variable names
     * 
     * @param name The variable name to convert
     * @return The variable name, removing spaces and converting to upper case
     */
    public static String getVariableName(String name) {
        return removeSpace(name).toUpperCase();
    }

    /**
     * Utility function to remove spaces from Strings
     * 
     * @param text The text to remove spaces from
     * @return The text, with spaces removed
     */
    public static String removeSpace(String text) {
        // A null text gives null, so getVariableName throws on null when it calls toUpperCase.
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text);

        // Characters are deleted from the end backwards, so deletions never shift the positions
        // still to be checked.
        for (int i = sb.length() - 1; i >= 0; i--) {
            if (sb.charAt(i) == ' ') {
                sb.deleteCharAt(i);
            }
        }
        return sb.toString();
    }

    /**
     * Removes characters from a string that is not allowed in XML tags.
     * 
     * Allowed characters are A-Za-z0-9-._.
     * 
     * @param text
     * @return String
     */
    public static String removeAllNonXmlTagCharacters(String text) {
        // The dot and underscore are kept as well as letters, digits and hyphen.
        return text.replaceAll("[^a-zA-Z0-9.\\-_]", "");
    }

    /**
     * Removes characters from a string that is not alphanumeric (0-9 && A-Z ||
     * a-z)
     * 
     * @param text
     * @return String
     */
    public static String removeNonAlphanumericCharacters(String text) {
        return text.replaceAll("[^a-zA-Z0-9]", "");
    }

    /**
     * Returns the first non-null object in a sequence, or null if all objects
     * are null.
     * 
     * @param params
     *            A sequence of objects, of which at least one should not be
     *            null. Can be one or more elements.
     * @return The first non-null element, or null if no non-null elements exist
     */
    public static String coalesce(String... params) {
        for (String param : params) {
            if (param != null) {
                return param;
            }
        }
        return null;
    }
    
    public static String formatObject(Object obj) {
        String label = obj != null ? formatLabel(obj.toString()) : "";
        return label;
    }

    /**
     * Splits words at changes of character type by adding a space before an uppercase letter or
     * digit. For example "maxValue2" becomes "Max Value 2". No space is added right after "(".
     */
    public static String formatLabel(String text) {
        if (text == null) {
            return "";
        }

        // names that are returned unchanged
        Set<String> ignoreNames = Set.of("HySpex");

        if (ignoreNames.contains(text)) {
            return text;
        }

        boolean addSpace = false;
        int lastType = -1;
        char lastChar = 0;

        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char charAt = text.charAt(i);

            // capitalize first character
            if (i == 0) {
                sb.append(Character.toUpperCase(charAt));
            } else if (Character.isWhitespace(charAt) || charAt == '_' || charAt == '-' || charAt == '.') {
                // whitespace and delimiters are not changed
                sb.append(charAt);

                // A delimiter resets tracking, so the character after it is not given an extra
                // space.
                lastType = -1;
                addSpace = false;
                continue;
            } else {
                if (lastType != -1 && lastType != Character.getType(charAt)) {
                    addSpace = true;
                }
                if (addSpace && (Character.isUpperCase(charAt) || Character.isDigit(charAt))) {
                    if (lastChar != '(') {
                        sb.append(" ");
                    }
                    addSpace = false;
                }
                sb.append(charAt);
            }
            lastChar = charAt;
            lastType = Character.getType(charAt);
        }

        return sb.toString();
    }

    /**
     * Null and empty text both hash to 0.
     */
    public static int hashCode(String text) {
        if (StringUtils.isNotEmpty(text)) {
            return text.hashCode();
        }
        else {
            return 0;
        }
    }

    /**
     * Summing makes the result independent of order, so ("a","b") and ("b","a") give the same
     * hash.
     */
    public static int hashCode(String... texts) {
        int hashCode = 0;
        for (String text : texts) {
            hashCode += hashCode(text);
        }
        return hashCode;
    }

    public static int countCharInLine(String line, char targetChar) {
        int count = 0;
        for (int i=0; i < line.length(); i++) {
            if (line.charAt(i) == targetChar) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Counting starts at zero, so 0 is "first". Numbers outside 0 to 9 give "n/a".
     */
    public static String numberToOrdinal(int number) {
        return switch (number) {
            case 0 -> "first";
            case 1 -> "second";
            case 2 -> "third";
            case 3 -> "fourth";
            case 4 -> "fifth";
            case 5 -> "sixth";
            case 6 -> "seventh";
            case 7 -> "eighth";
            case 8 -> "ninth";
            case 9 -> "tenth";
            default -> "n/a";
        };
    }

    public static int ordinalToNumber(String ordinal) { 
        // Matching ignores case. Unknown words give -1, and a null argument throws.
        return switch (ordinal.toLowerCase()) { 
            case "first" -> 0;
            case "second" -> 1;
            case "third" -> 2;
            case "fourth" -> 3;
            case "fifth" -> 4;
            case "sixth" -> 5;
            case "seventh" -> 6;
            case "eighth" -> 7;
            case "ninth" -> 8;
            case "tenth" -> 9;
            default -> -1;
        };
    }

    public static String abbreviate(String inputString, JLabel label, int availableWidth) {
        // FontMetrics is a class that contains font rendering information.
        FontMetrics metrics = label.getFontMetrics(label.getFont());
        // Get the size of the string in pixels.
        int stringWidth = metrics.stringWidth(inputString);

        // If the full string is too wide to fit in the label, then calculate the 
        // maximum string length and call the StringUtils abbreviate function:
        if(stringWidth > availableWidth) {
           // Scales the length by the fraction of width that fits. For example 40 characters 200
           // px wide in 100 px allows 20 characters. The count is kept at no less than 4, the
           // shortest width StringUtils.abbreviate accepts.
           int maxChars = Math.max(4, (int) Math.floor(((double)(inputString.length() * availableWidth) / stringWidth)));
           return StringUtils.abbreviate(inputString, maxChars); 
        } else {
           return inputString;
        } 
    }
}
