package se.telsatia.breeze.frontend.common.swing.validator;

import se.telsatia.map.common.NiceDataFormat;

public class PositiveValueValidator extends NumericValidator {

	@Override
	public ValidatorResult validate(String s) {
		if (super.validate(s) instanceof ValidatorResult error) {
			// Errors from the numeric check get border highlighting switched on here.
			return error.useBorderHighlighting(true);
		}
		// Empty text and NA pass the numeric check and read as NaN, which is accepted here.
		double d = NiceDataFormat.toNumber(s);
		// Zero is rejected as not positive.
		if (d <= 0) {
			return ValidatorResult.of("Value must be positive").useBorderHighlighting(true);
		}
		return null;
	}

}
