/*
 * Checked MethodCallException whose message always starts with "No such method: ". One constructor
 * also names the class of the object the method was looked up on.
 */
package se.telsatia.map.main.script;

import se.telsatia.map.datasetcontainer.BasicTreeInterface;

public class MethodNotFoundException extends MethodCallException {

    public MethodNotFoundException() {
        super();
    }

    public MethodNotFoundException(BasicTreeInterface object, String message) {
        // With a non-null object the simple class name is appended, so "foo" on an object of class
        // DataSet becomes "foo (DataSet)".
        super(message + ((object != null) ? " (" + object.getClass().getSimpleName() + ")" : ""));
    }

    public MethodNotFoundException(String message) {
        super(message);
    }

    public MethodNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public MethodNotFoundException(Throwable cause) {
        super(cause);
    }

    @Override
    public String getMessage() {
        return "No such method: " + super.getMessage();
    }
}
