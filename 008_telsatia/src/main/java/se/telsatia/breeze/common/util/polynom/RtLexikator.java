/*
 * Splits an expression into tokens on demand: setPolynom loads the text and resets the cursor, and
 * each getTokenID call skips whitespace, reads one token into curToken and returns its id.
 * Scanning runs on an upper-cased copy, so keywords and names are case-insensitive, while quoted
 * strings and comments are read from the original-case copy. Token text must be read after
 * getTokenID and before the next call, which clears it.
 */
package se.telsatia.breeze.common.util.polynom;

import se.telsatia.breeze.common.util.RtDataFormat;

public class RtLexikator implements RtPolynomInterface {
    protected StringBuffer curToken = new StringBuffer();
    private String polynom;
    private int size;
    private int pos;
    private String polynomOrigCase;

    public RtLexikator() {

    }

    public float getDouble() {
	return RtDataFormat.toNumberFloat(getToken());
    }

    /**
     * Appends the rest of the upper-cased input, up to a newline or semicolon, to the current
     * token text.
     */
    public String getErrorToken() {
	char c = tryNextChar();
	curToken.append(c);
	while (pos <= size && c != '\n' && c != ';') {
	    curToken.append(nextChar());
	    c = tryNextChar();
	}
	return curToken.toString();
    }

    public String getVariable() {
	return curToken.toString();
    }

    public String getPolynom() {
	return this.polynom;
    }

    public int getPos() {
	// Index of the last character consumed, since pos already points past it.
	return pos - 1;
    }

    public final String getToken() {
	return curToken.toString();
    }

    public final int getTokenID() {
	curToken.setLength(0);
	char lastChar;
	char c;
	boolean foundDot = false;
	while (pos < size) {
	    c = polynom.charAt(pos);
	    if (c == 10 || c == 13 || c == 32 || c == 9) {
		pos++;
	    } else {

		// Block comments nest: depth rises on each inner opening and the scan stops only when it
		// returns to zero; inner markers are kept in the token text.
		if (c == '/' && tryChar(1) == '*') {
		    int nest = 1;
		    pos++;
		    c = nextCharOrigCase();
		    while (pos <= size) {
			if (c == '/' && tryChar(1) == '*') {
			    pos++;
			    nest++;
			    curToken.append("/*");
			} else if (c == '*' && tryChar(1) == '/') {
			    nest--;
			    if (nest == 0) {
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
		    return COMMENT;// comment
		}
		// String
		if (c == '"' || c == '\'') {
		    lastChar = c;
		    c = nextCharOrigCase();
		    while (pos <= size && c != lastChar) {
			curToken.append(c);
			c = nextCharOrigCase();
		    }
		    if (c != lastChar) {
			return SYNERROR;
		    } else {
			pos++;
			return STRING;
		    }
		} else if (Character.isDigit(c)) {
		    // Comma and period both count as the decimal separator, allowed once: "1.2.3" gives
		    // SYNERROR, "5." gives ERROR, and "3,5" yields NUM with text "3,5".
		    while (pos < size && (Character.isDigit(c) || isDot(c))) {
			if (isDot(c)) {
			    if (foundDot) {
				return SYNERROR;
			    }
			    foundDot = true;
			}
			curToken.append(c);
			c = nextChar();
		    }
		    if (isDot(polynom.charAt(pos - 1))) {
			return ERROR;
		    }
		    return NUM;
		} else if (Character.isLetter(c) || c == '$' || c == '_') {
		    while (pos <= size && (Character.isLetter(c) || Character.isDigit(c) || c == '$' || c == '_')) {
			curToken.append(c);
			c = nextChar();
		    }
		    return evaluateToken();
		} else {
		    // Any other character is a one-character token whose char code is the id, so '+'
		    // returns '+'.
		    curToken.setLength(1);
		    curToken.setCharAt(0, c);
		    pos++;
		    return c;
		}
	    }
	}
	return DONE;
    }

    public void setPolynom(String polynom) {
	this.polynom = polynom.toUpperCase();
	this.polynomOrigCase = polynom;
	pos = 0;
	size = polynom.length();
    }

    /**
     * Maps an upper-cased word to its id: TRUE, FALSE and PI become NUM with their numeric text,
     * OR and AND become the '|' and '&' operator ids, INT and INTEGER are synonyms, and any other
     * non-empty word is ID.
     */
    protected int evaluateToken() {
	int id;
	String token = curToken.toString();
	if (token.equals("TRUE")) {
	    curToken = new StringBuffer(TRUE);
	    id = NUM;
	} else if (token.equals("FALSE")) {
	    curToken = new StringBuffer(FALSE);
	    id = NUM;
	} else if (token.equals("PI")) {
	    curToken = new StringBuffer(M_PI);
	    id = NUM;
	} else if (token.equals("SIN")) {
	    id = SIN;
	} else if (token.equals("COS")) {
	    id = COS;
	} else if (token.equals("LOG")) {
	    id = LOG;
	} else if (token.equals("SQRT")) {
	    id = SQRT;
	} else if (token.equals("EXP")) {
	    id = EXP;
	} else if (token.equals("INT") || token.equals("INTEGER")) {
	    id = INTEGER;
	} else if (token.equals("ROUND")) {
	    id = ROUND;
	} else if (token.equals("AVG")) {
	    id = AVG;
	} else if (token.equals("OR")) {
	    id = '|';
	} else if (token.equals("AND")) {
	    id = '&';
	} else if (token.equals("INF")) {
	    id = INF;
	} else {
	    if (isVariable(token)) {
		id = ID;
	    } else {
		id = ERROR;
	    }
	}
	return id;
    }

    protected boolean isVariable(String string) {
	return string.length() >= 1;
    }

    protected boolean isDot(char ch) {
	return ch == ',' || ch == '.';
    }

    /**
     * Looks ahead ofs characters without consuming; returns 0 past the end.
     */
    protected char tryChar(int ofs) {
	int pos = this.pos + ofs;
	if (pos < this.size) {
	    return polynom.charAt(pos);
	}
	return 0;
    }

    protected char tryNextChar() {
	return tryChar(0);
    }

    private char nextChar() {
	pos++;
	if (pos < this.size) {
	    return polynom.charAt(pos);
	}
	return 0;
    }

    private char nextCharOrigCase() {
	pos++;
	if (pos < this.size) {
	    return polynomOrigCase.charAt(pos);
	}
	return 0;
    }
}
