/*
 * Constants shared by lexer and parser: token ids, the text substituted for TRUE, FALSE and PI,
 * and display names. Ids from DONE to AVG index values, so values[UMINUS] is "-"; single-character
 * operators use their own char code, which lies above those ids, and COMMENT through VARIABLE sit
 * above the operator characters.
 */
package se.telsatia.breeze.common.util.polynom;

public interface RtPolynomInterface {

    public static final String M_PI = "3.14159265358979323846";
    public static final String TRUE = "1";
    public static final String FALSE = "0";

    public static final byte DONE = 0;
    public static final byte SYNERROR = 1;
    public static final byte ERROR = 2;
    public static final byte NUM = 3;
    public static final byte SIN = 4;
    public static final byte COS = 5;
    public static final byte ID = 6;
    public static final byte PARANTES = 7;
    public static final byte UMINUS = 8;
    public static final byte LOG = 9;
    public static final byte INF = 10;
    public static final byte SQRT = 11;
    public static final byte EXP = 12;
    public static final byte INTEGER = 13;
    public static final byte ROUND = 14;
    public static final byte AVG = 15;
    public static final int COMMENT = 1001;
    public static final int STRING = 1002;
    public static final int METHOD = 2001;
    public static final int VARIABLE = 2002;
    public final static String values[] = { "", "synerror", "error", "num", "sin", "cos", "id", "(", "-", "log", "inf",
	    "sqrt", "exp", "integer", "round", "avg" };
}
