/*
 * Common checked base type: RunAbortedException and UnSufficientUserInputException both extend it,
 * so a single catch of RunExceptions handles either.
 */
package se.telsatia.map.components.exception;

public class RunExceptions extends Exception {

}
