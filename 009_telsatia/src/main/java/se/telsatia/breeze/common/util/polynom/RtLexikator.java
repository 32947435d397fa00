/*
 * Splits an expression string into tokens one at a time. getTokenID skips whitespace, reads the
 * next token's text into curToken and returns a numeric code, after which getToken, getVariable or
 * getDouble read that text. Matching works on an upper-cased copy of the input, while quoted text
 * and block comments are copied from the original-case string at the same index. setPolynom must
 * be called first and resets pos, the single cursor that each getTokenID call advances past one
 * token. The codes are 0 at end of input, 1 or 2 for malformed numbers and quotes, 3 for numbers,
 * 6 for names, and others for keywords and single characters.
 */
package se.telsatia.breeze.common.util.polynom;

import se.telsatia.breeze.common.util.RtDataFormat;

public class RtLexikator implements RtPolynomInterface {
	/**
	 * Cleared at the start of every getTokenID, except that getErrorToken appends to whatever it
	 * already holds.
	 */
	protected StringBuffer curToken = new StringBuffer();
	private String polynom;
	private String polynomOrigCase;
	private int pos;
	private int size;

	public float getDouble() {
		return RtDataFormat.toNumberFloat(getToken());
	}

	/**
	 * Appends from the current character up to and including the next newline or semicolon, or to
	 * end of input.
	 */
	public String getErrorToken() {
		char ch = tryNextChar();
		curToken.append(ch);
		while (pos <= size && ch != '\n' && ch != ';') {
			curToken.append(nextChar());
			ch = tryNextChar();
		}

		return curToken.toString();
	}

	public String getVariable() {
		return curToken.toString();
	}

	public String getPolynom() {
		return polynom;
	}

	/**
	 * Index of the last character read, since pos already points past it.
	 */
	public int getPos() {
		return this.pos - 1;
	}

	public final String getToken() {
		return curToken.toString();
	}

	public final int getTokenID() {
		curToken.setLength(0);
		char ch;
		boolean foundDec = false;

		while (pos < size) {
			ch = polynom.charAt(pos);
			if (ch == '\n' || ch == '\r' || ch == ' ' || ch == '\t') {
				pos++;
				continue;
			}

			// Block comment, nested comments are kept in the token text
			if (ch == '/' && tryChar(1) == '*') {
				// Nesting depth: an inner open marker raises it and only the close marker that
				// brings it back to zero ends the comment.
				int counter = 1;
				pos++;
				ch = nextCharOrigCase();
				while (pos <= size) {
					if (ch == '/' && tryChar(1) == '*') {
						counter++;
						pos++;
						curToken.append("/*");
					} else if (ch == '*' && tryChar(1) == '/') {
						counter--;
						if (counter == 0)
							break;
						pos++;
						curToken.append("*/");
					} else {
						curToken.append(ch);
					}
					ch = nextCharOrigCase();
				}
				// pos still points at the closing star here, so adding 2 steps past both close
				// characters.
				pos += 2;
				return 1001;
			}

			// Quoted text, case is preserved
			if (ch == '"' || ch == '\'') {
				char stopChar = ch;
				ch = nextCharOrigCase();
				while (pos <= size && ch != stopChar) {
					curToken.append(ch);
					ch = nextCharOrigCase();
				}

				// Input ended before the closing quote, which is reported as code 1.
				if (ch != stopChar)
					return 1;
				pos++;
				return 1002;
			}

			// A number may contain one decimal mark, either a dot or a comma, so 1,5 is read as a
			// single token.
			if (Character.isDigit(ch)) {
				while (pos < size && (Character.isDigit(ch) || isDot(ch))) {
					if (isDot(ch)) {
						if (foundDec) {
							return 1;
						}
						foundDec = true;
					}
					curToken.append(ch);
					ch = nextChar();
				}
				// A number ending in its decimal mark, such as "3." at end of input, gives code 2
				// instead of 3.
				if (isDot(polynom.charAt(pos - 1))) {
					return 2;
				}
				return 3;
			}

			// Any other single character is its own token
			if (!Character.isLetter(ch) && ch != '$' && ch != '_') {
				// The token code is the character's own value, so a plus sign returns 43.
				curToken.setLength(1);
				curToken.setCharAt(0, ch);
				pos++;
				return ch;
			}

			// Names may continue with digits but must start with a letter, $ or _, which the
			// checks above guarantee.
			while (pos <= size && (Character.isLetter(ch) || Character.isDigit(ch) || ch == '$' || ch == '_')) {
				curToken.append(ch);
				ch = nextChar();
			}

			return evaluateToken();
		}

		// End of input
		return 0;
	}

	/**
	 * Both copies have the same length for the later index lookups, since size is taken from the
	 * original text.
	 */
	public void setPolynom(String expr) {
		this.polynom = expr.toUpperCase();
		this.polynomOrigCase = expr;
		pos = 0;
		size = expr.length();
	}

	/**
	 * Maps keyword names to codes, turns TRUE, FALSE and PI into number tokens by replacing the
	 * text, and returns 6 for any other non-empty name.
	 */
	protected int evaluateToken() {
		String str = curToken.toString();

		if (str.equals("TRUE")) {
			curToken = new StringBuffer("1");
			return 3;
		}

		if (str.equals("FALSE")) {
			curToken = new StringBuffer("0");
			return 3;
		}

		if (str.equals("PI")) {
			curToken = new StringBuffer("3.14159265358979323846");
			return 3;
		}

		if (str.equals("SIN"))
			return 4;

		if (str.equals("COS"))
			return 5;

		if (str.equals("LOG"))
			return 10;

		if (str.equals("SQRT"))
			return 12;

		if (str.equals("EXP"))
			return 13;

		if (str.equals("INT") || str.equals("INTEGER"))
			return 14;

		if (str.equals("ROUND"))
			return 15;

		if (str.equals("AVG"))
			return 16;

		if (str.equals("OR"))
			return '|';

		if (str.equals("AND"))
			return '&';

		if (str.equals("INF"))
			return 11;

		if (isVariable(str))
			return 6;
		

		return 2;
	}

	protected boolean isVariable(String str) {
		return str.length() >= 1;
	}

	/**
	 * A comma counts as a decimal mark, matching locales that write 1,5.
	 */
	protected boolean isDot(char ch) {
		return (ch == ',' || ch == '.');
	}

	/**
	 * Peeks relative to pos without moving it, and returns 0 beyond the end so that callers can
	 * stop on it.
	 */
	protected char tryChar(int pos) {
		if ((this.pos + pos) < size)
			return polynom.charAt(this.pos + pos);
		else
			return 0;
	}

	protected char tryNextChar() {
		return tryChar(0);
	}

	private char nextChar() {
		if (++pos < size)
			return polynom.charAt(pos);
		else
			return 0;
	}

	private char nextCharOrigCase() {
		if (++pos < size)
			return polynomOrigCase.charAt(pos);
		else
			return 0;
	}

}
