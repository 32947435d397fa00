package se.telsatia.map.common.polynom;

public interface PolynomInterface {
    // Tags

    static final String M_PI = "3.14159265358979323846";
    static final String TRUE = "1";
    static final String FALSE = "0";
    static final byte DONE = 0;
    static final byte SYNERROR = 1;
    static final byte ERROR = 2;
    static final byte NUM = 3;
    static final byte SIN = 4;
    static final byte COS = 5;
    static final byte ID = 6;
    static final byte PARANTES = 7;
    static final byte UMINUS = 8;
    static final byte SYNTAX = 9;
    static final byte LOG = 10;
    static final byte INF = 11;
    static final byte SQRT = 12;
    static final byte EXP = 13;
    static final int NEWLINE = 10;
    static final int COMMA = 59;
    static final int COMMENT = 1001;
    static final int STRING = 1002;
    /**
     * Display names indexed by tag, used by evaluateString. Index 9 is the SYNTAX tag, so each
     * entry from LOG on sits at its tag's value.
     */
    String[] values = {"", "synerror", "error", "num", "sin", "cos",
        "id", "(", "-", "syntax", "log", "inf", "sqrt", "exp"};
}
