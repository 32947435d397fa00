package se.telsatia.map.common;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import se.telsatia.breeze.common.util.RtScientificFormat;

/** 
 * Nice data formats are modified versions of the regular string formats. 
 * 
 */
public final class NiceDataFormat {
	private static RtScientificFormat sciFormat = new RtScientificFormat(3, 3, true);

	private static SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
	private static SimpleDateFormat viewformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** convert delimiters.
	 * @param value string value
	 * @return string
	 */
	public static String convertDelimiters(String value) {
		return value.replace(",", ".");
	}

	/** 
	 * get convertion value.
	 * Always 1.
	 * 
	 * @param unit unit
	 * @return convertion value
	 */
	public static double getConversionValue(byte unit){
		// Every unit, including unknown ones, converts with factor 1.
		switch (unit) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			return 1;
		default:
			return 1;
		}
	}


	/** 
	 * get unit name.
	 * Always empty.
	 * 
	 * @param unit unit 
	 * @return name
	 */
	public static String getUnitName(byte unit){
		return "";
	}
	
	/** Checks if is number. 
	 * @param value string value
	 * @return true, if is number else false
     */
	public static boolean isNumber(final String value) {
		return !Double.isNaN(toNumber(value));
	}

	/** Check if number in value is scientific format (has E xx)
	 *
	 * @param value The string to check
	 * @return true is number in scientific format, else false
	 */
	public static boolean isNumberScientific(final String value) {
		// Only a lowercase e is detected.
		return (value.contains("e"));
	}

	/** Checks if is number or NA. 
	 * @param value string value
	 * @return true, if is number else false
     */	
	public static boolean isNumberOrNA(final String value) {
		// Exact, case-sensitive match on "NA".
		if (value.equals("NA")) {
			return true;
		}
		return isNumber(value);
	}

	/** Main function for debugging. 
	 * 
	 * @param ignored ignored args
	 */
	public static void main(String[] ignored) {
		double test0 = -10.1232345;
		System.out.println(test0 + " became " + NiceDataFormat.toString(test0));
		double test1 = 1000.1232345;
		System.out.println(test1 + " became " + NiceDataFormat.toString(test1));
		double test2 = 125000;
		System.out.println(test2 + " became " + NiceDataFormat.toString(test2));
		double test3 = 3.19;
		System.out.println(test3 + " became " + NiceDataFormat.toString(test3));
		double test4 = 0.0;
		System.out.println(test4 + " became " + NiceDataFormat.toString(test4));
		double test5 = -0.0;
		System.out.println(test5 + " became " + NiceDataFormat.toString(test5));
		double test6 = -3.9999;
		System.out.println(test6 + " became " + NiceDataFormat.toString(test6, 2));
		String.valueOf(test6);
		
		// Test number precision
		for (double t = 1.0 / Integer.MAX_VALUE; t < Integer.MAX_VALUE; t *= 10) {
			System.out.println(t + " became " + NiceDataFormat.toString(t, 4));
		}
		for (double t = 1.0 / Integer.MAX_VALUE; t < Integer.MAX_VALUE; t *= 10) {
			System.out.println(-t + " became " + NiceDataFormat.toString(-t, 4));
		}

	}

	/** 
	 * toNumber. 
	 * Returns Double.NaN on failure 
	 * 
	 * @param value string value
     * @return number or NaN on failure
	 */
	public static double toNumber(final String value) {
		if (value != null) {
			try {
				return Double.parseDouble(convertDelimiters(value));
			} catch (NumberFormatException e) {
				return Double.NaN;
			}
		} else {
			return Double.NaN;
		}
	}

	/** 
	 * toNumber float. 
	 * 
	 * @param value string value
     * @return number or NaN on failure
	 */	
	public static float toNumberFloat(final String value) {
		if (value != null) {
			try {
				return Float.parseFloat(convertDelimiters(value));
			} catch (NumberFormatException e) {
				return Float.NaN;
			}
		} else {
			return Float.NaN;
		}
	}
	
	/** 
	 * toNumber Int. 
	 * 
	 * @param value string value
	 */		
	public static int toNumberInt(final String value) {
		double number = toNumber(value);
		// NaN casts to 0, so unparsable input returns 0. Values beyond the int range saturate.
		return (int) number;
		
	}

	/** Convert a yyyyMMddHHmmss date string to the view format
	 * yyyy-MM-dd HH:mm:ss. 
	 * 
	 * @param value string value
     * @return string, or the input unchanged if it cannot be parsed
	 */
	public static String toSimpleDate(String value) {
		try {
			Date date = format.parse(value);

			value = viewformat.format(date);
		} catch (ParseException e) {
			// Not in the expected format; keep the original string
		}
		return value;
	}
	
	/** toPercent with suffix.
	 * 
	 * @param value percent value 0-1.0 (not 1-100)
	 * @return string
	 */	
	public static String toPercent(double value) {
		return toPercent(value, true);		
	}
	
	/** toPercent with optional suffix.
	 * 
	 * @param value percent value 0-1.0 (not 1-100)
	 * @param suffix true to append "%"
	 * @return string
	 */	
	public static String toPercent(double value, boolean suffix) {
		// A fraction is scaled to percent, e.g. 0.1234 gives "12.34%".
		String number = toString(value*100, 4);
		if (suffix) {
			return number + "%";
		} else {
			return number;
		}
	}

	
	/** 
	 * toString six numbers precision.
	 * 
	 * @param value input value
	 * @return string
	 */
	public static String[] toString(double[] value) {
		return toString(value, 6);
	}

	/** 
	 * toString six number precision.
	 * 
	 * @param value input value
	 * @return string
	 */
	public static String toString(double value) {
		return toString(value, 6);
	}

	/** toString.
	 * 
	 * @param value value
	 * @param numDigits number of digits precision
	 * @return string
	 */
	public static String[] toString(final double[] value, final int numDigits) {
		if (value == null) {
			return new String[] { "N/A" };
		} else {
			String[] textArray = new String[value.length];
			for (int i = 0; i < value.length; i++) {
				textArray[i] = toString(value[i], numDigits);
			}
			return textArray;
		}
	}

	/** 
	 * Correctly format a given double to a string. 
	 * 
	 * For displaying purposes.
	 * Will attempt to adjust large and small numbers to scientific notation
	 * and provide sensible rounding for all numbers.
	 * 
	 * If integer is detected and getting scientific notation the numerical fixed
	 * representation can be displayed if it fits the decimal precision.
	 *
	 * @param value The value
	 * @param decimalnum The decimal num
	 * @return The string
	 */
	public static String toString(final double value, final int decimalnum) {
		return toString(value, decimalnum, true);
	}
	
	/** 
	 * Correctly format a given double to a string. 
	 * For displaying purposes.
	 * 
	 * decimalNum max number of digits to display
	 * 
	 * If integer is detected and getting scientific notation the numerical fixed
	 * representation can be displayed if it fits the decimal precision.
	 *
	 * @param Value The value
	 * @param decimalNum The decimal num
	 * @param trailingZero true to allow scientific notation for numbers that do not fit
	 * @return The string
	 */
	public static String toString(final double Value, final int decimalNum, boolean trailingZero) {
		
		if (Double.isInfinite(Value)) {
			return "Inf";
		}			
		if (Double.isNaN(Value)) {
			return "NaN";
		}			
		// Also catches -0.0, so both zeros print as "0".
		if (Value == 0) {
			return "0";
		}
		// A negative digit count bypasses formatting and returns Java's default text.
		if (decimalNum < 0) {
			return String.valueOf(Value);
		}
		final double abs = Math.abs(Value);
		// True when the absolute value is at least 1.
		final boolean intPart = (int) abs != 0;
		// Examples: 125000 gives 6, 3.19 gives 1, 0.05 gives -1.
		final int exp10 = exp10(abs, intPart);

		if (trailingZero) {
			if (intPart) {
				/* Can only put sig digits on left side. */
				if (exp10 > decimalNum) {
					/* If the exponent is larger than decimalNum there can be no decimals. */
					
					/* scientific format request decimalnum rather than significant digits */
					return toSciString(Value, (decimalNum < 6) ? decimalNum : decimalNum-3);
				}
			} else {
				/* Can not put enough significant digits on right side. */
				if (decimalNum + exp10 < 3) {
					// Fractions with too few places for significant digits switch to scientific
					// notation. With more than 5 digits, 3 fewer are requested.
					return toSciString(Value, (decimalNum < 6) ? decimalNum : decimalNum-3);
				}
			}
		}
		String ret;
		// The ENGLISH locale forces a dot as the decimal separator regardless of the default
		// locale.
		DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
		df.applyPattern(createPattern(exp10, decimalNum));
		ret = df.format(Value);
		return ret;
	}
	
	/** tryGetNiceString. */
	public static String tryGetNiceString(final String value) {
		try {
			final Double number = Double.valueOf(value);
			return NiceDataFormat.toString(number.doubleValue());
		} catch (Throwable e) {
			// Catches Throwable, so null or non-numeric input is returned unchanged.
			return value;
		}
	}
	
	/** createPattern. */
	private static String createPattern(final int exp10, final int decimalnum) {
		final StringBuilder sb = new StringBuilder(decimalnum);
		if (exp10 < 0) {
			// Can not put enough significant digits on right side.
			sb.append("#.");
			// For values below 1, e.g. 6 digits gives "#.#####".
			sb.append("#".repeat(Math.max(0, decimalnum - 1)));
		} else {
			// Places the point after exp10 integer digits, e.g. exp10=2 with 6 digits gives
			// "###.###".
			for (int i = 0, digit = exp10; i < decimalnum; i++, digit--) {
				if (digit == -1) {
					sb.append(".");
				}
				sb.append("#");
			}
		} 
		return sb.toString();
	}
	
	/** Return last exponent base 10.
	*
	* @param Value The value
	* @param intPart The int part
	* @return The int
	*/
	private static int exp10(final double Value, final boolean intPart) {
		int i = 0;
		double d = 1.0;
		if (intPart) {
			// Counts integer digits; 125000 stops at d=1e6 with i=6.
			while (d < Value) {
				d *= 10.0;
				i++;
			}
		} else {
			double d1 = d / 10;
			while (d1 > Value) {
				d1 /= 10.0;
				i--;
			}
		}
		return i;
	}
	
	/** convert to Sci String.
	 * 
	 * @param Value value
	 * @param decimalNum decimal num
	 * @return sci string
	 */
	private static String toSciString(final double Value, final int decimalNum) {
		// Reuses the cached formatter unless a different digit count is requested.
		if ((sciFormat == null) || (sciFormat.getSigDigits() != decimalNum)) {
			sciFormat = new RtScientificFormat(decimalNum, decimalNum, true);
		} 
		return sciFormat.format(Value);
	}
	
	/** convert to intitial letter.
	 * 
	 * @param src source
	 * @return initial letter
	 */

	public static String initialLetter(String src){
		// Null and empty strings are returned as they are.
		if(src != null && src.length() > 0){
			StringBuilder init = new StringBuilder();
			init.append(Character.toUpperCase(src.charAt(0)));
			if(src.length() > 1){
				init.append(src.substring(1));
			}
			return init.toString();
		}
		return src;
		
	}

	/** private constructor.*/
	private NiceDataFormat() {};
}
