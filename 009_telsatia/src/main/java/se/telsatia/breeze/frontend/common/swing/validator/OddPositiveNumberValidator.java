/*
 * Requires an odd positive value, running the positive and numeric checks inherited from the
 * parent before testing the remainder.
 */
package se.telsatia.breeze.frontend.common.swing.validator;

import se.telsatia.map.common.NiceDataFormat;

public class OddPositiveNumberValidator extends PositiveValueValidator {

	@Override
	public ValidatorResult validate(String s) {
		if (super.validate(s) instanceof ValidatorResult error) {
			return error;
		}
		double d = NiceDataFormat.toNumber(s);
		// Any nonzero remainder counts as odd, so NaN and fractions such as 3.5 (remainder 1.5)
		// pass.
		if ((d % 2) == 0) {
			return ValidatorResult.of("Value must be odd").useBorderHighlighting(true);
		}
		return null;
	}

}
