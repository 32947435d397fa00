package se.telsatia.breeze.frontend.common.swing.validator;

public class EvenPositiveNumberValidator extends PositiveValueValidator {

	@Override
	public ValidatorResult validate(String s) {
		// The parent's result is returned first, so parsing below only sees text that already
		// passed the numeric and positive checks.
		if (super.validate(s) instanceof ValidatorResult error) {
			return error;
		}
		double d = Double.parseDouble(s);
		// Fractional values are not even: 4.5 % 2 is 0.5, so it is rejected.
		if ((d % 2) != 0) {
			return ValidatorResult.of("Value must be even").useBorderHighlighting(true);
		}
		return null;
	}

}
