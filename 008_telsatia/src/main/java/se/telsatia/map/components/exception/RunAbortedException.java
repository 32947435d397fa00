/*
 * Checked exception that adds no members of its own, so callers can catch it directly or as
 * RunExceptions.
 */
package se.telsatia.map.components.exception;

public class RunAbortedException extends RunExceptions {

}
