package se.telsatia.map.main.script;

import java.util.List;

import se.telsatia.map.common.polynom.PolyNode;
import se.telsatia.map.common.polynom.PolynomException;

public class ErrorNode extends ScriptNode {

  private final PolynomException exception;

  public ErrorNode( PolynomException pe, int line, String text, PolyNode next ) {
    // Holds no expression, only the parse error, its line and its text.
    super( null, line, text, next );
    exception = pe;
  }

  /**
   * Return the error message
   *
   * @return a <code>String</code> value
   */
  public String getErrorMessage() {
    return exception.getMessage();
  }

  /**
   * Return the methodname is this is PolynomParameterException
   *
   * @return a <code>String</code> value
   */
  public String getMethodName() {
    return exception.getMethodName();
  }

  /**
   * Return the list with options is this is PolynomParameterException
   *
   * @return a <code>List</code> value
   */
  public List getOptionList() {
    return exception.getOptionList();
  }

  /**
   * Return the class of this variable is this is PolynomExpection
   *
   * @return a <code>Class</code> value
   */
  public Class getVariableClass() {
    return exception.getVariableClass();
  }

  /**
   * Check if this is a parameter problem
   *
   * @return a <code>boolean</code> value
   */
  public boolean isParameterType() {
    // A method name marks a parameter error; other errors return null here.
    return getMethodName() != null;
  }
}
