package se.telsatia.breeze.frontend.common.swing.validator;

import se.telsatia.map.common.NiceDataFormat;

public class EvenPositiveNumberValidator extends PositiveValueValidator {

	@Override
	public ValidatorResult validate(String s) {
		// The parent's result is returned first; text without a number (empty, NA) reads as NaN and
		// is accepted.
		if (super.validate(s) instanceof ValidatorResult error) {
			return error;
		}
		double d = NiceDataFormat.toNumber(s);
		// Fractional values are not even: 4.5 % 2 is 0.5, so it is rejected.
		if (!Double.isNaN(d) && (d % 2) != 0) {
			return ValidatorResult.of("Value must be even").useBorderHighlighting(true);
		}
		return null;
	}

}
