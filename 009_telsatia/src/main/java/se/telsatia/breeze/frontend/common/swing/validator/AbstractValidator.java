package se.telsatia.breeze.frontend.common.swing.validator;

/**
 * Base class for validation of strings.
 *
 */
public abstract class AbstractValidator {

	/***
	 * Validates a string for a given field.
	 *
	 * @param newValue
	 *            the string to validate
	 * @return null if successful, otherwise a ValidatorResult containing
	 *         information about the problem.
	 */
	public abstract ValidatorResult validate(String newValue);
}
