/*
 * An unchecked exception for expression errors. It can carry the offending token, and for
 * method-call failures also the method name, the class involved and a list of options. Every
 * constructor except the message-only one chains to the (message, token, cause) constructor. With
 * the message-only constructor, errorToken stays null until setErrorToken is called.
 * printStackTrace writes the token to standard error before the trace.
 */
package se.telsatia.map.common.polynom;

import java.util.List;

public class PolynomException extends RuntimeException {

    private String errorToken = null;
    private String methodName;
    private Class variableClass;
    private List optionList;

    public PolynomException(String str) {
        super(str);
    }

    public PolynomException(String methodName, Class variableClass,
            String str, String errorToken) {
        this(str, errorToken, null);
        this.methodName = methodName;
        this.variableClass = variableClass;
    }

    public PolynomException(String methodName, Class variableClass,
            String str, String errorToken, List optionList) {
        this(methodName, variableClass, str, errorToken);
        this.optionList = optionList;
    }

    public PolynomException(String str, String errorToken) {
        this(str, errorToken, null);
    }

    public PolynomException(String str, String errorToken, Throwable th) {
        super(str, th);
        this.errorToken = errorToken;
    }

    public String getErrorToken() {
        return errorToken;
    }

    public String getMethodName() {
        return methodName;
    }

    public List getOptionList() {
        return optionList;
    }

    public Class getVariableClass() {
        return variableClass;
    }

    public boolean hasErrorToken() {
        return errorToken != null;
    }

    @Override
    public void printStackTrace() {
        System.err.println("Script row: " + errorToken);
        super.printStackTrace();
    }

    public void setErrorToken(String errorToken) {
        this.errorToken = errorToken;
    }
}
