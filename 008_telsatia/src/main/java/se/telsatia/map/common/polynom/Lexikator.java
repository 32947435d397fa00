package se.telsatia.map.common.polynom;

/**
 * Tokenizer for expression text. It scans an upper-cased copy for keywords and numbers, but reads
 * comment and string bodies from the original-case copy so their text keeps its case.
 */
public class Lexikator implements PolynomInterface {

    protected StringBuffer curToken = new StringBuffer();
    private String polynom;
    private String polynomOrigCase;
    private int pos;
    private int size;

    /**
     * Assumes that the current token is a number.
     * @return The requested number
     */
    public double getDouble() {
        return Double.parseDouble(getToken());
    }

    /**
     * Appends the rest of the current line, up to a newline or ';', to the
     * current token. The return will always be considered as an error.
     * @return The current token followed by the remaining part of the line.
     */
    public String getErrorToken() {
        char c = tryNextChar();
        curToken.append(c);
        // The loop stops before a newline or ';', so that terminator is never appended. At the end
        // of input tryNextChar returns 0, and the bound on pos ends the loop.
        while (pos <= size && c != '\n' && c != ';') {
            c = nextChar();
            curToken.append(c);
            c = tryNextChar();
        }
        return curToken.toString();
    }

    /**
     * @return The current variable.
     */
    public String getVariable() {
        return curToken.toString();
    }

    /**
     *
     * @return The polynom being parsed, in upper case.
     */
    public String getPolynom() {
        return polynom;
    }

    /**
     * @return The position in the string.
     */
    public int getPos() {
        // pos already points past the token that was just read, so one less gives a position
        // inside that token.
        return pos - 1;
    }

    /**
     * @return The current token.
     */
    public final String getToken() {
        return curToken.toString();
    }

    /**
     * Parses through the next token and returns its id. The default ids are
     * listed in the interface but the caller can create new ones in subclasses.
     * @return The id of the token.
     */
    public final int getTokenID() {
        boolean dot = false;
        char c;
        char stringStartChar;

        // Each call starts a fresh token. The evaluateToken keywords replace curToken with a new
        // buffer, so callers must not keep a reference to the old buffer.
        curToken.setLength(0);

        while (pos < size) {
            c = polynom.charAt(pos);
            // Spaces (32), tabs (9), CR and LF separate tokens and are skipped.
            if (c != '\n' && c != '\r' && c != 32 && c != 9) {
                // Comment
                if (c == '/' && tryChar(1) == '*') {
                    pos++;
                    int nestedComment = 1;
                    c = nextCharOrigCase();
                    // If the comment never closes, the loop runs past the end of input and the
                    // text is still returned as a COMMENT.
                    while (pos <= size) {
                        if (c == '/' && tryChar(1) == '*') {
                            pos++;
                            nestedComment++;
                            curToken.append("/*");
                        } else if (c == '*' && tryChar(1) == '/') {
                            nestedComment--;
                            if (nestedComment == 0) {
                                break;
                            }
                            pos++;
                            curToken.append("*/");
                        } else {
                            curToken.append(c);
                        }
                        c = nextCharOrigCase();
                    }
                    pos = pos + 2;
                    return COMMENT;
                } else if (c == 34 || c == '\'') { // String
                    stringStartChar = c;
                    c = nextCharOrigCase();

                    while (pos <= size && c != stringStartChar) {
                        curToken.append(c);
                        c = nextCharOrigCase();
                    }

                    if (c != stringStartChar) { // No end found, syntax error.
                        return SYNERROR;
                    }

                    // Steps past the closing quote.
                    pos = pos + 1;
                    return STRING;
                } // Number
                else if (Character.isDigit(c)) {
                    // Both ',' and '.' count as the decimal point. A digit that is the last
                    // character of the input ends this loop without being appended.
                    while (pos < size
                            && (Character.isDigit(c) || isDot(c))) {
                        if (isDot(c)) {
                            if (dot) { // Two dots, an error
                                return SYNERROR;
                            }
                            dot = true;
                        }
                        curToken.append(c);
                        c = nextChar();
                    }
                    // A trailing point such as "3." is reported as ERROR, not as a number.
                    if (isDot(polynom.charAt(pos - 1))) {
                        return ERROR;
                    } else {
                        return NUM;
                    }
                } // Keyword or variable.
                else if (Character.isLetter(c) || c == '$'
                        || c == '_') {
                    // Identifiers may hold letters, digits, '$' and '_', but may not start with a
                    // digit.
                    while (pos <= size
                            && (Character.isLetter(c)
                            || Character.isDigit(c)
                            || c == '$' || c == '_')) {
                        curToken.append(c);
                        c = nextChar();
                    }
                    return evaluateToken();
                } else {
                    // Any other character is returned as its own char code. That is why operators
                    // are compared as char values such as '+' or 124.
                    curToken.setLength(1);
                    curToken.setCharAt(0, c);
                    pos++;
                    return c;
                }
            } else {
                pos++;
            }
        }
        return DONE;
    }

    /**
     * Inserts a string after the current position.
     * @param str The string to insert.
     */
    public final void insertString(String str) {
        // The text goes in after the character at pos, in both copies, so that the two strings
        // stay aligned index for index.
        polynom = polynom.substring(0, pos + 1)
                + str.toUpperCase() + polynom.substring(pos + 1);

        polynomOrigCase = polynomOrigCase.substring(0, pos + 1)
                + str + polynomOrigCase.substring(pos + 1);

        size = polynom.length();
    }

    /**
     * Set the string to parse.
     * @param str The string to parse.
     */
    public void setPolynom(final String str) {
        // Keywords are matched case-insensitively because only the upper-cased copy is scanned.
        polynom = str.toUpperCase();
        polynomOrigCase = str;
        pos = 0;
        size = str.length();
    }

    /**
     * TRUE, FALSE and PI become NUM tokens whose text is the number. OR and AND return the codes
     * of '|' (124) and '&' (38), so the parser can treat them like one-character operators.
     */
    protected int evaluateToken() {
        String tmp = curToken.toString();
        if (tmp.equals("TRUE")) {
            curToken = new StringBuffer(TRUE);
            return NUM;
        } else if (tmp.equals("FALSE")) {
            curToken = new StringBuffer(FALSE);
            return NUM;
        } else if (tmp.equals("PI")) {
            curToken = new StringBuffer(M_PI);
            return NUM;
        }else if (tmp.equals("SIN")) {
            return SIN;
        } else if (tmp.equals("COS")) {
            return COS;
        } else if (tmp.equals("LOG")) {
            return LOG;
        } else if (tmp.equals("SQRT")) {
            return SQRT;
        } else if (tmp.equals("EXP")) {
            return EXP;
        } else if (tmp.equals("OR")) {
            return 124;
        } else if (tmp.equals("AND")) {
            return 38;
        } else if (tmp.equals("INF")) {
            return INF;
        } else if (isVariable(tmp)) {
            return ID;
        } else {
            return ERROR;
        }
    }

    protected boolean isVariable(String str) {
        return str.length() >= 1;
    }

    protected boolean isDot(char c) {
        return c == ',' || c == '.';
    }

    /**
     * Returns 0 at or past the end of input. Callers treat 0 as "no character".
     */
    protected char tryChar(int skip) {
        if (pos + skip < size) {
            return polynom.charAt(pos + skip);
        } else {
            return 0;
        }
    }

    protected char tryNextChar() {
        return tryChar(0);
    }

    private char nextChar() {
        pos++;
        if (pos < size) {
            return polynom.charAt(pos);
        } else {
            return 0;
        }
    }

    private char nextCharOrigCase() {
        pos++;
        if (pos < size) {
            return polynomOrigCase.charAt(pos);
        } else {
            return 0;
        }
    }
}
