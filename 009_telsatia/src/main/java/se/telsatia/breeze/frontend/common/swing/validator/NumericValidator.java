/*
 * Accepts empty text and anything NiceDataFormat.isNumberOrNA recognises; any other text gets an
 * error without border highlighting.
 */
package se.telsatia.breeze.frontend.common.swing.validator;

import se.telsatia.map.common.NiceDataFormat;

public class NumericValidator extends AbstractValidator {

	@Override
	public ValidatorResult validate(String s) {
		String message = null;
		if (!s.isEmpty() && !NiceDataFormat.isNumberOrNA(s)) {
			message = "Invalid character, only numbers and dot allowed in this field.";
		}
		return message == null ? null : ValidatorResult.of(message);
	}

}
