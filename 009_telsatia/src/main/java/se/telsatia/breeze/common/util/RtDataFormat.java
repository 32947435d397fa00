/*
 * Formats doubles as text with a cap on digits, and parses numeric text that may use a comma as
 * decimal separator. toString measures the magnitude with exp10, then either hands the value to
 * the shared scientific formatter or builds a '#' pattern with createPattern for DecimalFormat.
 * The parse helpers all pass through convertDelimiters and return a fallback (NaN, 0 or a caller
 * default) instead of throwing.
 */
package se.telsatia.breeze.common.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * The real-time data format utilities.
 */
public class RtDataFormat
{

    /**
     * Shared by every scientific call; toSciString replaces it whenever a different
     * significant-digit count is asked for, so it always holds the count of the last such call.
     */
    private static RtScientificFormat sciFormat = new RtScientificFormat(3, 3, true);

    /**
     * Convert comma delimiter to point.
     */
    public static String convertDelimiters(String doubleAsStr)
    {
        // Every comma becomes a point, so grouped text like "1,000" parses as 1.0, not 1000.
        return doubleAsStr.replace(",", ".");
    }

    /**
     * Convert the double to string, at most 6 digits.
     */
    public static String toString(double value)
    {
        return toString(value, 6);
    }

    /**
     * Convert the double to string, at most V digits.
     */
    public static String toString(double value, int V)
    {
        return toString(value, V, false);
    }


    /**
     * Convert the double to string, retain all decimals.
     */
    public static String toStringAll(double value)
    {
        return toString(value, -1, false);
    }

    /**
     * Convert the double to string, at most V digits.
     */
    public static String toString(double value, int V, boolean scientific)
    {
        if (Double.isInfinite(value))
            return "Inf";

        if (Double.isNaN(value))
            return "NaN";

        // A negative V removes the digit cap and returns Double's own text, which uses E notation
        // below 1e-3 or from 1e7 up, e.g. 9E-6 gives "9.0E-6".
        if (V < 0)
            return String.valueOf(value).replaceAll(",", ".");

        if (value == 0)
            return "0";

        double absValue = Math.abs(value);

        // True when the absolute value is at least 1, since the int cast drops the fraction;
        // values beyond int range saturate and stay nonzero.
        boolean largeValue = ((int) (absValue)) != 0;
        int exp10 = exp10(absValue, largeValue);

        // Large values switch to scientific text when their digit count exceeds V, small ones when
        // V plus exp10 falls below 3; a cap of six or more keeps three fewer significant digits,
        // e.g. V=6 prints 3.
        if (scientific)
        {
            if (largeValue)
            {
                // Example: 99960 with V=3 has exp10 5, which exceeds 3, so it prints as "1.00E5".
                if (exp10 > V)
                    return toSciString(value, V >= 6 ? (V - 3) : V);
            }
            else
            {
                if (V + exp10 < 3)
                    return toSciString(value, V >= 6 ? (V - 3) : V);
            }
        }

        // Locale.ENGLISH fixes '.' as the decimal separator whatever the default locale is.
        DecimalFormat numberFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
        numberFormat.applyPattern(createPattern(exp10, V));
        return numberFormat.format(value);
    }

    /**
     * Builds exp10+1 integer '#' places, then '.' and the remaining V-exp10-1 fraction places;
     * exp10 2 and V 5 give "###.##", so 10.23456 prints "10.23". When exp10 is 0 or below, the
     * pattern is "#." followed by V-1 places, and when exp10 reaches V-1 no point is added.
     */
    private static String createPattern(int exp10, int V)
    {
        StringBuilder sb = new StringBuilder(V);
        if (exp10 < 0)
        {
            sb.append("#.");
            sb.append("#".repeat(Math.max(0, V - 1)));
        }
        else
        {
            for (int i = 0; i < V; i++)
            {
                if (exp10 == -1)
                {
                    sb.append(".");
                }
                sb.append("#");
                exp10--;
            }
        }
        return sb.toString();
    }

    /**
     * For values of at least 1 it counts tenfold steps until 10^n reaches the value, e.g. 10.23
     * gives 2 and exactly 10 gives 1; below 1 it returns minus the steps taken under 0.1, e.g. 0.1
     * gives 0 and 0.05 gives -1.
     */
    private static int exp10(double value, boolean largeValue)
    {
        int exp10 = 0;
        double edTemp = 1;

        if (largeValue)
        {
            while (edTemp < value)
            {
                edTemp *= 10;
                exp10++;
            }
        }
        else
        {
            edTemp = edTemp / 10;
            while (edTemp > value)
            {
                edTemp = edTemp / 10;
                exp10--;
            }
        }

        return exp10;
    }

    private static String toSciString(double value, int V)
    {
        if (sciFormat == null || sciFormat.getSigDigits() != V)
            sciFormat = new RtScientificFormat(V, V, true);

        return sciFormat.format(value);
    }

    /**
     * Needs a non-empty string, since charAt(0) throws on "".
     */
    public static String initialLetter(String s)
    {
        return (Character.toUpperCase(s.charAt(0)) + s.substring(1));
    }

    /**
     * Null and any text toNumber cannot parse count as text; so does "NaN", because it parses to
     * NaN.
     */
    public static boolean isText(String string)
    {
        return Double.isNaN(toNumber(string));
    }

    public static boolean isNumber(String string)
    {
        return !Double.isNaN(toNumber(string));
    }

    /**
     * Check if string represents an integer.
     *
     * @param string the string.
     * @return true if integer else false.
     */
    public static boolean isInteger(String string)
    {
        try
        {
            // Surrounding spaces are trimmed first; decimal text such as "1.0" and a null string
            // both end in the catch and return false.
            Integer.parseInt(string.trim());
            return true;
        }
        catch (Exception ignored)
        {
        }

        return false;
    }

    public static int toNumberInt(String numberText)
    {
        // The cast truncates toward zero, e.g. "950.0" gives 950 and "2.9" gives 2; unparseable
        // text becomes NaN, which casts to 0.
        return (int) toNumber(numberText);
    }

    public static int toNumberInt(String s, int defaultValue)
    {
        return (int) toNumber(s, defaultValue);
    }

    public static float toNumberFloat(String s)
    {
        if (s != null)
        {
            try
            {
                return Float.parseFloat(convertDelimiters(s));
            }
            catch (NumberFormatException ignored)
            {
            }
        }

        return Float.NaN;
    }

    public static long toNumberLong(String s)
    {
        if (s != null)
        {
            try
            {
                // Long.parseLong takes no fraction, so "1.5" returns 0, the same as null or
                // unparseable input.
                return Long.parseLong(convertDelimiters(s));
            }
            catch (NumberFormatException ignored)
            {
            }
        }

        return 0;
    }

    public static double toNumber(String s)
    {
        return toNumber(s, Double.NaN);
    }

    public static double toNumber(String s, double defaultValue)
    {
        if (s != null)
        {
            try
            {
                // Double.parseDouble ignores leading and trailing whitespace; an empty string
                // throws here and yields the default.
                return Double.parseDouble(convertDelimiters(s));
            }
            catch (NumberFormatException ignored)
            {
            }
        }

        return defaultValue;
    }

    public static String toPercent(double d)
    {
        return toPercent(d, true);
    }

    public static String toPercent(double d, boolean addPercentSign)
    {
        // Example: 0.123456 scales to 12.3456, exp10 is 2 and the pattern becomes "###.#", giving
        // "12.3".
        String v = toString(d * 100, 4);
        return addPercentSign ? v + "%" : v;
    }

    public static String valueOf(double d)
    {
        return convertDelimiters(String.valueOf(d));
    }

    public static double celsiusToKelvin(double c)
    {
        return c + 273.15;
    }
}
