/*
 * Checks semicolon-separated number lists in stages: empty text, then any character outside
 * digits, dot, semicolon and minus, then the whole-list regex from the parent. Only when the regex
 * fails does it look for a more specific cause. It tests trailing, doubled and leading semicolons
 * in that order, then falls back to a generic format message. Every error asks for border
 * highlighting.
 */
package se.telsatia.breeze.frontend.common.swing.validator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validator for semicolon-separated number lists (e.g., "1.0", "1.5;12.5;0.5;20065.5").
 */
public class NumberListValidator extends RegexValidator {

    /**
     * Reports the first offending character by itself, e.g. "1,5" fails with Illegal character
     * ','.
     */
    private static final Pattern ILLEGAL_CHARS = Pattern.compile("[^0-9\\.;\\-]");

    /**
     * Protected, so callers outside the package get an instance through
     * RegexValidator.numberList().
     */
    protected NumberListValidator() {
        // Regex explanation:
        // ^                           Start of string
        // -?                          Optional minus sign
        // \d+                         One or more digits
        // (\.\d+)?                    Optional decimal part
        // (;-?\d+(\.\d+)?)*           Zero or more sequences of semicolon followed by a number
        super("^-?\\d+(\\.\\d+)?(;-?\\d+(\\.\\d+)?)*$", "Number list format N.N;M.M", Pattern.CASE_INSENSITIVE);
    }

    @Override
    public ValidatorResult validate(String text) {
        if (text == null || text.isEmpty()) {
            return createError("Must contain at least one number.");
        }

        Matcher matcher = ILLEGAL_CHARS.matcher(text);
        if (matcher.find()) {
            return createError("Illegal character '" + matcher.group() + "'");
        }

        // Passing the regex ends validation; the checks below only pick a clearer message for
        // input already known to be invalid.
        if (super.validate(text) == null) {
            return null;
        }

        // Order decides the message: ";" alone is both trailing and leading and is reported as
        // trailing, and "1;;2;" is reported as trailing rather than doubled.
        if (text.endsWith(";")) {
            return createError("Trailing semicolon at the end of the list.");
        }
        if (text.contains(";;")) {
            return createError("Empty element (double semicolon).");
        }
        if (text.startsWith(";")) {
            return createError("List cannot start with a semicolon.");
        }

        // Reached by text such as "1.", "--1" or "1-2", which has only legal characters but no
        // valid number shape.
        return createError("Invalid format. Use numbers separated by ; (e.g., 1.2;3)");
    }

    private ValidatorResult createError(String msg) {
        return ValidatorResult.of(msg).useBorderHighlighting(true);
    }
}
