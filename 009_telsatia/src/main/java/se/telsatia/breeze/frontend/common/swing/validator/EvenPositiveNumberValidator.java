package se.telsatia.breeze.frontend.common.swing.validator;

public class EvenPositiveNumberValidator extends PositiveValueValidator {

	@Override
	public ValidatorResult validate(String s) {
		// The parent's result is returned first; text that still does not parse (empty) is accepted.
		if (super.validate(s) instanceof ValidatorResult error) {
			return error;
		}
		double d;
		try {
			d = Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return null;
		}
		// Fractional values are not even: 4.5 % 2 is 0.5, so it is rejected.
		if ((d % 2) != 0) {
			return ValidatorResult.of("Value must be even").useBorderHighlighting(true);
		}
		return null;
	}

}
