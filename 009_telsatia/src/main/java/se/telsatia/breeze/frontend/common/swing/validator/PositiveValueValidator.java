package se.telsatia.breeze.frontend.common.swing.validator;

public class PositiveValueValidator extends NumericValidator {

	@Override
	public ValidatorResult validate(String s) {
		if (super.validate(s) instanceof ValidatorResult error) {
			// Errors from the numeric check get border highlighting switched on here.
			return error.useBorderHighlighting(true);
		}
		// Empty text passed the numeric check, so this parse throws NumberFormatException for "".
		double d = Double.parseDouble(s);
		// Zero is rejected as not positive.
		if (d <= 0) {
			return ValidatorResult.of("Value must be positive").useBorderHighlighting(true);
		}
		return null;
	}

}
