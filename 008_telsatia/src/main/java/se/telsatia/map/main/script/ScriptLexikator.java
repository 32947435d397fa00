/*
 * Extends the polynomial lexer so that name-like tokens get script types: keywords map to their
 * ScriptInterface codes, a name followed by "(" becomes a method or special call, NULL becomes a
 * string token "null", and any other name becomes a variable.
 */
package se.telsatia.map.main.script;

import se.telsatia.map.common.polynom.Lexikator;

public class ScriptLexikator extends Lexikator implements ScriptInterface
{

	
	@Override
	public int evaluateToken()
	{
		int toktype = super.evaluateToken();
		// token types 2 and 6 from the base lexer, plus '|' and '&', may be script keywords
		if (toktype == 2 || toktype == 6 || toktype == '|' || toktype == '&')
		{
			// The next character is peeked, not consumed: "foo(" gives METHOD while "foo" gives
			// VARIABLE.
			char nextChar = tryNextChar();
			String str = getToken();

			// Keyword tests are case-sensitive, so "if" is treated as an ordinary name.
			if (str.equals("IF"))
				return IF;
			if (str.equals("ELSE"))
				return ELSE;
			if (str.equals("WHILE"))
				return WHILE;
			if (str.equals("FOREACH"))
				return FOREACH;
			if (str.equals("FOREACH_PARALLEL"))
				return FOREACH_PARALLEL;
			if (str.equals("FOREACH_PARALLEL_JVM"))
				return FOREACH_PARALLEL_JVM;
			if (str.equals("END"))
				return END;
			if (str.equals(";"))
				return ';';
			if (str.startsWith("$"))
				return TAG;
			if (str.equals("TRY"))
				return TRY;
			if (str.equals("CATCH"))
				return CATCH;

			if (nextChar == '(')
			{
				if (str.equals("CALL_SCRIPT"))
					return CALL_SCRIPT;
				if (str.equals("LOAD_VARIABLES"))
					return LOAD_VARIABLES;
				return METHOD;
			}
			else
			{
				if (str.equals("NULL"))
				{
					curToken = new StringBuffer("null");
					return 1002;
				}
				return VARIABLE;
			}
		}
		return toktype;
	}

	@Override
	protected boolean isDot(char nextChar)
	{
		// Only '.' counts as a dot for the base lexer.
		return nextChar == '.';
	}
}
