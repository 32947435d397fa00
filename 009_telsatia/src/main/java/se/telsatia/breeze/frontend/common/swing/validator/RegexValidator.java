/*
 * Matches the whole text against a compiled pattern and names the expected format in its error.
 * Subclasses reuse this check and replace the message. EmailValidator uses one fixed highlighted
 * message, and NumberListValidator looks for specific causes. The static factories return those
 * subclasses, whose constructors are protected.
 */
package se.telsatia.breeze.frontend.common.swing.validator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexValidator extends AbstractValidator {

    /**
     * Compiled once at construction and reused for every validate call.
     */
    protected final Pattern pattern;
    private final String patternExplanation;

    public RegexValidator(String pattern, String patternExplanation) {
        this.pattern = Pattern.compile(pattern);
        this.patternExplanation = patternExplanation;
    }

    public RegexValidator(String pattern, String patternExplanation, int flag) {
        this.pattern = Pattern.compile(pattern, flag);
        this.patternExplanation = patternExplanation;
    }

    @Override
    public ValidatorResult validate(String text) {
        Matcher matcher = pattern.matcher(text);
        // matches() requires the entire text to fit the pattern, not a substring, so "a1" fails
        // against "\d+".
        if (!matcher.matches()) {
            return ValidatorResult.of("Text does not match required pattern: " + patternExplanation);
        }
        return null;
    }

    public static EmailValidator email() {
        return new EmailValidator();
    }

    public static NumberListValidator numberList() {
        return new NumberListValidator();
    }

    public static class EmailValidator extends RegexValidator {

        protected EmailValidator() {
            // The case-insensitive flag lets the upper-case letter classes accept lower-case
            // addresses; the final part after the last dot needs at least two letters.
            super("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$", "email address format", Pattern.CASE_INSENSITIVE);
        }

        @Override
        public ValidatorResult validate(String text) {
            // A failure from the parent is replaced by a fixed message with border highlighting.
            if (super.validate(text) == null) {
                return null;
            }
            return ValidatorResult.of("Invalid email address").useBorderHighlighting(true);
        }

    }

}
