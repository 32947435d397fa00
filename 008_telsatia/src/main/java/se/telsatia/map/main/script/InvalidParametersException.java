package se.telsatia.map.main.script;

/**
 * Subclass of MethodCallException adding no state; each of its four constructors forwards its
 * message and cause, or none, to the superclass.
 */
@SuppressWarnings("serial")
public class InvalidParametersException extends MethodCallException {

  public InvalidParametersException() {
  }

  public InvalidParametersException(String message) {
    super(message);
  }

  public InvalidParametersException(String message, Throwable cause) {
    super(message, cause);
  }

  public InvalidParametersException(Throwable cause) {
    super(cause);
  }

}
