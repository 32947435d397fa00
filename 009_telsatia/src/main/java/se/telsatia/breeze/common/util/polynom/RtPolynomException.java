/*
 * Unchecked error raised while parsing or evaluating expressions. It can carry the offending token
 * text and, for method calls, a method name and class. printStackTrace writes that token as the
 * script row before the usual trace.
 */
package se.telsatia.breeze.common.util.polynom;

public class RtPolynomException extends RuntimeException {

	private String errorToken = null;
	private String methodName;
	private Class variableClass;
		
	public RtPolynomException(String s) {
		super(s);
	}

	/**
	 * Delegates to the three-argument constructor with no cause, then records the method details.
	 */
	public RtPolynomException(String methodName, Class variableClass, String s, String errorToken) {
		this(s, errorToken, null);
		this.methodName = methodName;
		this.variableClass = variableClass;
	}

	public RtPolynomException(String s, String errorToken, Throwable t) {
		super(s, t);
		this.errorToken = errorToken;
	}

	public String getErrorToken() {
		return this.errorToken;
	}

	public String getMethodName() {
		return methodName;
	}

	public Class getVariableClass() {
		return variableClass;
	}
		
	public void printStackTrace() {
		System.err.println("Script row: " + errorToken);
		super.printStackTrace();
	}

	public void setErrorToken(String token) {
		errorToken = token;
	}

}
