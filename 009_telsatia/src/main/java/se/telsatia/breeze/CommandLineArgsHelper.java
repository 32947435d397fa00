/*
 * Scans command-line arguments for a bare flag or a key=value pair, matched case-insensitively,
 * and hands the first match to a callback; the value form can also return the found value or a
 * default.
 */
package se.telsatia.breeze;

import se.telsatia.breeze.common.util.StringHolder;

public class CommandLineArgsHelper {
	public interface ArgumentCallback {
		void onArgument();
	}

	public interface ArgumentKeyValueCallback {
		void onArgument(String value);
	}

	/**
	 * Stops at the first matching argument, so the callback runs at most once; a null args array
	 * returns false.
	 */
	public static boolean parse(String[] args, String key, ArgumentCallback callback) {
		if (args != null) {
			for (String arg : args) {
				if (parse(arg, key, callback))
					return true;
			}
		}
		return false;
	}

	public static boolean parse(String argument, String key, ArgumentCallback callback) {
		if (argument.equalsIgnoreCase(key)) {
			callback.onArgument();
			return true;
		}
		return false;
	}

	public static String parseValue(String[] args, String key, String defaultValue) {
		// The holder keeps defaultValue unless the lambda overwrites it on a match.
		StringHolder holder = new StringHolder(defaultValue);
		parseValue(args, key, value -> holder.setValue(value));
		return holder.getValue();
	}

	public static boolean parseValue(String[] args, String key, ArgumentKeyValueCallback callback) {
		if (args != null) {
			for (String arg : args) {
				if (parseValue(arg, key, callback))
					return true;
			}
		}
		return false;
	}

	public static boolean parseValue(String argument, String key, ArgumentKeyValueCallback callback) {
		// "port=80" splits into two parts and matches key "PORT"; "port=a=b" gives three parts and
		// is rejected.
		String[] split = argument.split("=");
		if (split.length == 2 && split[0].equalsIgnoreCase(key) && split[1].length() > 0) {
			callback.onArgument(split[1]);
			return true;
		}
		return false;
	}
}
