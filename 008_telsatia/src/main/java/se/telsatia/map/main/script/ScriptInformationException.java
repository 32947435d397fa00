/*
 * Checked exception that carries only its message.
 */
package se.telsatia.map.main.script;

public class ScriptInformationException extends Exception
{

	public ScriptInformationException(String localizedMessage)
	{
		super(localizedMessage);
	}

}
