/*
 * Pairs a method's real name with a description and return class; toString gives the description.
 */
package se.telsatia.map.main.script;

public class ScriptMethod
{
	public ScriptMethod(String token, String desc, Class retClass)
	{
		realName = token;
		description = desc;
		returnClass = retClass;
	}

	public String description;
	public String realName;

	public Class returnClass;

	@Override
	public String toString()
	{
		return description;
	}

}
