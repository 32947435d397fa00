/*
 * Checked exception for failures when calling a method, with only the four standard Exception
 * constructors and no added state.
 */
package se.telsatia.map.main.script;

public class MethodCallException extends Exception {

    public MethodCallException() {
        super();
    }

    public MethodCallException(String message) {
        super(message);
    }

    public MethodCallException(String message, Throwable cause) {
        super(message, cause);
    }

    public MethodCallException(Throwable cause) {
        super(cause);
    }
}
