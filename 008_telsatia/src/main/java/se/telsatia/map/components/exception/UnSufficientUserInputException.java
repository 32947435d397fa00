/*
 * Checked exception with no fields, constructors or methods of its own, catchable as RunExceptions
 * or Exception.
 */
package se.telsatia.map.components.exception;

public class UnSufficientUserInputException extends RunExceptions {

}
