package se.telsatia.breeze.frontend.common.swing.validator;

public class PositiveValueValidator extends NumericValidator {

	@Override
	public ValidatorResult validate(String s) {
		if (super.validate(s) instanceof ValidatorResult error) {
			// Errors from the numeric check get border highlighting switched on here.
			return error.useBorderHighlighting(true);
		}
		// Empty text passed the numeric check, so text that does not parse is accepted here.
		double d;
		try {
			d = Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return null;
		}
		// Zero is rejected as not positive.
		if (d <= 0) {
			return ValidatorResult.of("Value must be positive").useBorderHighlighting(true);
		}
		return null;
	}

}
