/*
 * Static string utilities built on StringTools: character filtering, label formatting, simple and
 * SHA-256 hashes, ordinal words, width-based abbreviation and null or JSON checks. The methods are
 * mostly independent. formatObject passes into formatLabel, and hash falls back to the hashCode
 * sum formatted by RtDataFormat when SHA-256 is unavailable. The regex filters, getVariableName,
 * countCharInLine and ordinalToNumber need non-null input.
 */
package se.telsatia.breeze.common.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import javax.swing.JLabel;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.swing.filechooser.StringTools;

public class StringHelper extends StringTools {

	/**
	 * Removes all space characters (' ') from a string and returns a new string.
	 *
	 * @param str the string to remove spaces from
	 * @return a string without space characters
	 */
	public static String removeSpace(String str) {
		if (str == null) {
			return null;
		} else {
			StringBuilder probST = new StringBuilder(str);

			// Iterating backwards lets deletions happen without shifting indices that have not yet
			// been visited.
			for (int i = probST.length() - 1; i >= 0; i--) {
				if (probST.charAt(i) == ' ')
					probST.deleteCharAt(i);
			}

			return probST.toString();
		}
	}


	public static String removeAllNonXmlTagCharacters(String s) {
		// Keeps only ASCII letters, digits, '.', '-' and '_', so "a b/é.c" gives "ab.c".
		return s.replaceAll("[^a-zA-Z0-9.\\-_]", "");
	}

	public static String removeNonAlphanumericCharacters(String s) {
		return s.replaceAll("[^a-zA-Z0-9]", "");
	}

	public static String formatDescriptionText(String s) {
		// Keeps the same characters plus parentheses and spaces.
		return s.replaceAll("[^a-zA-Z0-9.\\-_() ]", "");
	}

	public static String getVariableName(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Unlike the regex filters, Unicode letters and digits are kept, so "é-1" gives "é1".
			if (Character.isLetterOrDigit(c) || c == '_') {
				b.append(c);
			}
		}
		return b.toString();
	}

	public static String coalesce(String... args) {
		for (String s : args) {
			if (s != null)
				return s;
		}
		return null;
	}

	public static String formatObject(Object o) {
		if (o != null) {
			return formatLabel(o.toString());
		} else {
			return "";
		}
	}

	/**
	 * Capitalises the first character and inserts a space before an uppercase letter or digit that
	 * follows a change of character type. For example, "maxValue2" gives "Max Value 2".
	 */
	public static String formatLabel(String s) {
		if (s == null) {
			return "";
		}

		Set<String> exceptions = Set.of("HySpex");
		if (exceptions.contains(s)) {
			return s;
		}

		boolean space = false;
		int prevType = -1;
		char prevChar = 0;
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);

			if (i == 0) {
				b.append(Character.toUpperCase(c));
			} else if (Character.isWhitespace(c) || c == '_' || c == '-' || c == '.') {
				b.append(c);
				// Separators reset the type tracking, so no space is added right after them.
				prevType = -1;
				space = false;
				continue;
			} else {
				// A type change only sets a pending space, which is written before the next
				// uppercase letter or digit. This is why "ABc" stays "ABc".
				if (prevType != -1 && prevType != Character.getType(c)) {
					space = true;
				}

				if (space && (Character.isUpperCase(c) || Character.isDigit(c))) {
					// No space is inserted directly after '(', so "(x2)" stays joined.
					if (prevChar != '(')
						b.append(" ");

					space = false;
				}

				b.append(c);
			}

			prevChar = c;
			prevType = Character.getType(c);
		}

		return b.toString();
	}

	public static int hashCode(String str) {
		if (StringUtils.isNotEmpty(str))
			return str.hashCode();
		else
			return 0;
	}

	public static int hashCode(String... args) {
		// Summing makes the result independent of order, so ("a","b") equals ("b","a"), and int
		// overflow wraps.
		int sum = 0;
		for (String str : args) {
			sum += hashCode(str);
		}
		return sum;
	}

	public static String hash(String str) {
		return hash(str, "");
	}

	public static String hash(String str, String salt) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// The salt is fed before the string, and both use the platform default charset.
			digest.update(salt.getBytes());
			digest.update(str.getBytes());

			// The digest is rendered as 64 zero-padded hex characters, and only the first 8 are
			// returned.
			String hash = String.format("%064x", new BigInteger(1, digest.digest()));
			return hash.substring(0, 8);
		} catch (NoSuchAlgorithmException e) {
			Logg.debug("No SHA-256 algorithm found. Falling back to hash int code");
			return RtDataFormat.toString(hashCode(str, salt));
		}
	}

	public static int countCharInLine(String str, char ch) {

		int count = 0;

		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == ch) {
				count++;
			}
		}
		return count;

	}

	public static String numberToOrdinal(int position) {
		// Zero-based: 0 gives "first", and any value outside 0 to 9 gives "n/a".
		return switch (position) {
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
		// The inverse of numberToOrdinal. It ignores case and gives -1 for unknown words.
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

	public static String abbreviate(String str, JLabel label, int width) {
		var fontMetrics = label.getFontMetrics(label.getFont());
		int textWidth = fontMetrics.stringWidth(str);
		if (textWidth > width) {
			int charCount = str.length();
			// Estimates how many characters fit by scaling the length by width/textWidth, with a
			// minimum of 4. For example, 40 characters measuring 200 px in a width of 100 give 20
			// characters, including "...".
			str = StringUtils.abbreviate(str, Math.max(4, (int) Math.floor(charCount * width / (double) textWidth)));
		}
		return str;
	}

	public static String pluralize(int val, String str) {
		// Adds "s" for every count except 1, for example "0 files", "1 file", "2 files".
		return "" + val + " " + str + (val == 1 ? "" : "s");
	}

	/**
	 * @param source the string to check
	 * @return true if string is null or of length 0, otherwise false.
	 */
	public static boolean isNullOrEmpty(String source) {
		return source == null || source.length() == 0;
	}

	/**
	 * @param source the string to check
	 * @return true if string is not null and of non-zero length, otherwise false.
	 */
	public static boolean hasValue(String source) {
		return !isNullOrEmpty(source);
	}

	/**
	 * Check if string is json string.
	 * @param jsonString the string to check
	 * @return true if the trimmed string starts with '{' or '['
	 */
	public static boolean isJsonString(String jsonString) {
		if (jsonString == null || jsonString.isBlank())
			return false;

		jsonString = jsonString.trim();
		// Only the first non-blank character is checked; the rest of the text is not validated as
		// JSON.
		return jsonString.startsWith("{") || jsonString.startsWith("[");
	}
}
