/*
 * Accepts text only when java.io.File can resolve it to a canonical path; otherwise the
 * IOException message becomes the error.
 */
package se.telsatia.breeze.frontend.common.swing.validator;

import java.io.File;
import java.io.IOException;

public class FilenameValidator extends AbstractValidator {

	@Override
	public ValidatorResult validate(String s) {
		File f = new File(s);
		try {
			f.getCanonicalPath();
			return null;
		} catch (IOException e) {
			return ValidatorResult.of("Illegal filename, " + e.getMessage());
		}
	}

}
