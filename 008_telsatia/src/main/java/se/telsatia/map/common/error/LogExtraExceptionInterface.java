/*
 * Exceptions implementing this supply extra text appended to ErrorHandler's log message.
 */
package se.telsatia.map.common.error;

public interface LogExtraExceptionInterface {
    String getExtraInformation();
}
