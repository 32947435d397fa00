/*
 * Exception type for model messages, with a subclass for the case where a model has no data.
 */
package se.telsatia.mda.model;

import se.telsatia.map.common.error.ErrorHandler;

public class ModelException extends ErrorHandler.InformationMessageException {
	public ModelException (String message) {
		super(message);
	}
	
	public static class ModelNoDataException extends ModelException {
		public ModelNoDataException(String message) {
			super(message);
		}
	}
}
