/*
 * Integer type codes for the script language, extending those of PolynomInterface. ScriptLexikator
 * returns them from evaluateToken and ScriptNode tests node types against them. METHOD, VARIABLE,
 * VARIABLEARRAY and TAG mark named items, the 3000 range marks block keywords, and the last three
 * mark expressions, script calls and variable loading.
 */
package se.telsatia.map.main.script;

import se.telsatia.map.common.polynom.PolynomInterface;

public interface ScriptInterface extends PolynomInterface
{
	public static final int ARRAY = 91;
	public static final int SPLIT = 35;
	public static final int CONCAT = 64;
	public static final int INTERVAL = 58;
	public static final int PROPERTY = 123;
	public static final String LINEBREAK = "\n";

	public static final int METHOD = 2001;
	public static final int VARIABLE = 2002;
	public static final int VARIABLEARRAY = 2003;
	public static final int TAG = 2004;

	public static final int IF = 3001;
	public static final int ELSE = 3002;
	public static final int WHILE = 3003;
	public static final int FOREACH = 3004;
	public static final int END = 3005;
	public static final int TRY = 3006;
	public static final int CATCH = 3007;
	public static final int FOREACH_PARALLEL = 3008;
	public static final int FOREACH_PARALLEL_JVM = 3009;

	public static final int EXPRESSION = 4001;
	public static final int CALL_SCRIPT = 5001;
	public static final int LOAD_VARIABLES = 6001;

}
