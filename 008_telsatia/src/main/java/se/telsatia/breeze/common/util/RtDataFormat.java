/*
 * Formats doubles as compact text and parses numeric text that may use a comma as the decimal
 * separator. toString chooses between a plain DecimalFormat pattern and scientific notation. The
 * choice uses exp10's count of digits before or zeros after the decimal point, and createPattern
 * then lays out a pattern from that count and a digit budget. The parsing helpers all pass through
 * convertDelimiters and return NaN, zero or a caller default instead of throwing. sciFormat is
 * static and is replaced whenever a different digit count is requested, so calls share it.
 */
package se.telsatia.breeze.common.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class RtDataFormat {

	private static RtScientificFormat sciFormat = new RtScientificFormat(3, 3, true);

	/**
	 * Only commas are replaced. Text such as "1,000.5" becomes "1.000.5", which toNumber then
	 * turns into its default value.
	 */
	public static String convertDelimiters(String num) {
		return num.replace(",", ".");
	}

	public static String toString(double num) {
		int numberOfDecimals = 6;
		return toString(num, numberOfDecimals);
	}

	public static String toString(double num, int numberOfDecimals) {
		return toString(num, numberOfDecimals, false);
	}

	public static String toStringAll(double num) {
		int numberOfDecimals = -1;
		return toString(num, numberOfDecimals, false);
	}

	/**
	 * The digit budget counts digits on both sides of the point. For 12.345678 with 6, exp10 gives
	 * 2, the pattern is "###.###", and the result is "12.346".
	 */
	public static String toString(double num, int numberOfDecimals, boolean allowSci) {

		if(Double.isInfinite(num)) {
			return "Inf";
		}
		if(Double.isNaN(num)) {
			return "NaN";
		}

		// A negative budget skips all shaping and returns Double.toString's full text, for example
		// toStringAll(0.1) gives "0.1".
		if(numberOfDecimals < 0) {
			return String.valueOf(num).replaceAll(",", ".");
		}
		if(num == 0) {
			return "0";
		}
		double val = Math.abs(num);

		// True when |num| is at least 1, since the int cast drops the fraction. Values beyond the
		// int range are clamped to a non-zero value and still count.
		boolean greaterOne = (int) val != 0;
		int aboveFloatingPoint = exp10(val, greaterOne);

		if(allowSci) {
			if(greaterOne) {
				// For example, 1234567 with 6 gives exp10 = 7, which is more than 6, so scientific
				// notation with 3 digits is used.
				if(aboveFloatingPoint > numberOfDecimals) {
					numberOfDecimals = (numberOfDecimals >= 6) ? numberOfDecimals - 3 : numberOfDecimals;
					return toSciString(num, numberOfDecimals);
				}
			} else if(numberOfDecimals + aboveFloatingPoint < 3) {
				numberOfDecimals = (numberOfDecimals >= 6) ? numberOfDecimals - 3 : numberOfDecimals;
				return toSciString(num, numberOfDecimals);
			}
		}

		// Locale.ENGLISH makes the output use '.' as the decimal separator whatever the default
		// locale is.
		DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);

		final String pattern;
		pattern = createPattern(aboveFloatingPoint, numberOfDecimals);

		formatter.applyPattern(pattern);
		return formatter.format(num);
	}

	private static String createPattern(int aboveFloatingPoint, int numberOfDecimals) {

		StringBuilder str = new StringBuilder(numberOfDecimals);

		// Values below 1 get "#." followed by budget-1 fraction digits, for example "#.#####" for
		// a budget of 6.
		if(aboveFloatingPoint < 0) {
			str.append("#.");
			str.repeat("#", Math.max(0, numberOfDecimals-1));
		} else {
			while(numberOfDecimals > 0) {
				// The point is placed after aboveFloatingPoint+1 digits have been written.
				if(aboveFloatingPoint == -1) {
					str.append(".");
				}
				str.append("#");

				numberOfDecimals--;
				aboveFloatingPoint--;
			}
		}

		final String pattern;
		pattern = str.toString();
		return pattern;
	}

	/**
	 * For values of at least 1, counts the powers of ten below val: 12.3 gives 2 and 999 gives 3.
	 * For values below 1, it gives minus the number of zeros right after the point: 0.5 gives 0
	 * and 0.00123 gives -2.
	 */
	private static int exp10(double val, boolean greaterOne) {
		double inc = 1;
		int result = 0;
		if(greaterOne) {
			while(inc < val) {
				result++;
				inc *= 10.0;
			}
		} else {
			while(inc / 10 > val) {
				result--;
				inc /= 10.0;
			}
		}
		return result;
	}

	private static String toSciString(double d, int numberOfDecimals) {
		if (sciFormat == null || sciFormat.getSigDigits() != numberOfDecimals) {
			sciFormat = new RtScientificFormat(numberOfDecimals, numberOfDecimals, true);
		}
		return sciFormat.format(d);
	}

	public static String initialLetter(String s) {
		// Needs a non-empty string, since charAt(0) is read.
		return String.valueOf(Character.toUpperCase(s.charAt(0))) + s.substring(1);
	}

	public static boolean isText(String num) {
		// Text "NaN" parses to NaN and counts as text, while "Infinity" counts as a number.
		return Double.isNaN(toNumber(num));
	}

	public static boolean isNumber(String num) {
		return !Double.isNaN(toNumber(num));
	}

	public static boolean isInteger(String num) {
		try {
			// Surrounding whitespace is trimmed, commas are not converted, and values outside the
			// int range give false.
			Integer.parseInt(num.trim());
		} catch (Exception ignored) {
			return false;
		}
		return true;
	}

	public static int toNumberInt(String num) {
		// The cast truncates toward zero, and NaN becomes 0, so "abc" gives 0 and "2,7" gives 2.
		return (int) toNumber(num);
	}
	public static int toNumberInt(String num, int defaultValue) {
		return (int) toNumber(num, defaultValue);
	}

	public static float toNumberFloat(String num) {
		float val;

		if (num != null) {
			try {
				val = Float.parseFloat(convertDelimiters(num));

			} catch (NumberFormatException e) {
				val = Float.NaN;
			}

		} else {
			val = Float.NaN;
		}

		return val;
	}

	public static long toNumberLong(String num) {
		long val;

		if (num != null) {
			try {
				// Null or unparsable text gives 0, so "1.5" also gives 0.
				val = Long.parseLong(convertDelimiters(num));

			} catch (NumberFormatException e) {
				val = 0L;
			}

		} else {
			val = 0;
		}

		return val;
	}

	public static double toNumber(String num) {
		return toNumber(num, Double.NaN);
	}

	public static double toNumber(String num, double naN) {
		double val;

		try {
			// A null num makes convertDelimiters throw NullPointerException, which is caught below
			// and gives the default.
			val = Double.parseDouble(convertDelimiters(num));
		} catch (NumberFormatException e) {
			val = naN;
		} catch (NullPointerException e) {
			val = naN;
		}

		return val;
	}

	public static String toPercent(double value) {
		return toPercent(value, true);
	}
	public static String toPercent(double value, boolean withSign) {
		// The value is scaled by 100 and given a 4-digit budget. For example, 0.12345 becomes
		// 12.345, which formats with "###.#" as "12.3".
		String textValue = RtDataFormat.toString(value*100, 4);
		if(withSign) {
			textValue += "%";
		}
		return textValue;
	}

	public static String valueOf(double val) {
		return convertDelimiters(String.valueOf(val));
	}

    //kelvin conversion helper function
	public static double celsiusToKelvin(double cel) {
		return cel + 273.15;
	}


}
