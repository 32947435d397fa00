/*
 * Null-tolerant forms of common String tests: each checks for null first and only then calls the
 * matching String method, so none of them throws on null input.
 */
package se.telsatia.map.common.swing.filechooser;

/**
 * String comparisons that take null: two nulls are equal, and null starts with, ends with or
 * contains nothing.
 */
public class StringTools {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean startsWith(String text, String prefix) {
        return text != null && prefix != null && text.startsWith(prefix);
    }

    public static boolean startsWithIgnoreCase(String text, String prefix) {
        // Compares the first prefix.length() characters ignoring case; a prefix longer than the
        // text gives false.
        return text != null && prefix != null && text.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public static boolean endsWith(String text, String suffix) {
        return text != null && suffix != null && text.endsWith(suffix);
    }

    public static boolean contains(String text, String part) {
        return text != null && part != null && text.contains(part);
    }

    public static boolean containsIgnoreCase(String text, String part) {
        // Both sides are lower-cased before the search.
        return text != null && part != null && text.toLowerCase().contains(part.toLowerCase());
    }
}
