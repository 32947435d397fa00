/*
 * Enforces a minimum text length. The message says numbers or characters depending on
 * isNumberField and adds a plural s when the minimum exceeds one. NonEmptyValidator fixes the
 * minimum at one and catches empty text first with its own highlighted message. The inherited
 * length check then only sees non-empty text, which it passes.
 */
package se.telsatia.breeze.frontend.common.swing.validator;

public class TextValidator extends AbstractValidator {

    private int minLength = -1;
    private final boolean isNumberField;

    public TextValidator(int minLength, boolean isNumberField) {
        this.minLength = minLength;
        this.isNumberField = isNumberField;
    }

    @Override
    public ValidatorResult validate(String text) {
        // A minimum of zero or below never fails; with minimum 3 and "ab" the message reads "at
        // least 3 characters".
        if (text.length() < minLength) {
            String msg = "The field must contain at least " + minLength;
            String temp = isNumberField ? " number" : " character";
            if (minLength > 1) temp += "s";
            msg += temp;
            return ValidatorResult.of(msg);
        }
        return null;
    }

    public static class NonEmptyValidator extends TextValidator {

        public NonEmptyValidator() {
            super(1, false);
        }

        @Override
        public ValidatorResult validate(String text) {
            // Runs before the inherited check, so empty text gets this highlighted message instead
            // of the plain length message.
            if (text.isEmpty()) {
                return ValidatorResult.of("The field must not be empty").useBorderHighlighting(true);
            }
            return super.validate(text);
        }
    }

    public static NonEmptyValidator nonEmpty() {
        return new NonEmptyValidator();
    }

}
