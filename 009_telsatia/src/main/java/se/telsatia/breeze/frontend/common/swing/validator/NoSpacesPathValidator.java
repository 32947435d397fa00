/*
 * Rejects any text containing a space character; tabs and other whitespace are not checked.
 */
package se.telsatia.breeze.frontend.common.swing.validator;

public class NoSpacesPathValidator extends AbstractValidator {

	@Override
	public ValidatorResult validate(String s) {
		if (s.contains(" ")) {
			return ValidatorResult.of("The path cannot contain any spaces");
		}
		return null;
	}

}
