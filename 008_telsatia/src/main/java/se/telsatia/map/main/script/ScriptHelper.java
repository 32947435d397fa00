/*
 * Static helpers that let script commands read, write and test java.util.Properties. Typed getters
 * lowercase the key and strip its spaces before lookup, and the variants with a default value turn
 * missing keys or bad values into that default. Property files are loaded and stored here, and a
 * file chooser picks among the breeze property files. makeAnonymous parses script text, drops the
 * arguments of every setName call and formats the tree back into text.
 */
package se.telsatia.map.main.script;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.polynom.PolyNode;
import se.telsatia.map.common.polynom.PolynomException;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.script.gui.ScriptEditorPanel;

public class ScriptHelper
{

	/**
	 * The pair is added only when hasKey finds neither the lowercase key nor the exact key, so a
	 * value stored under either spelling is kept.
	 */
	public static void addIfNotExist(Properties props, String key, String value)
	{
		if (!hasKey(props, key))
			props.put(key, value);
	}

	/**
	 * Chop up one line of double values separated by a delimiter specified in
	 * the string delim. For example, if the line is
	 * "12,34,56" and delim is ",", an array with 3 double values will be returned.
	 * 
	 * @param line
	 *            a line of values separated by delim
	 * @return an array of double values
	 */
	public static double[] breakIntoNumberTokens(String line, String delim)
	{
		// countTokens sizes the array before any token is read; adjacent delimiters give no empty
		// token, so "1,,2" yields two values, and a non-numeric token throws NumberFormatException
		// to the caller.
		StringTokenizer st = new StringTokenizer(line, delim);
		double[] retvals = new double[st.countTokens()];
		for (int i = 0; i < retvals.length; i++)
			retvals[i] = Double.parseDouble(st.nextToken());
		return retvals;
	}

	/**
	 * Chop up one line of String values separated by a delimiter specified in
	 * the string delim. For example, if the line is "a,b,c" and delim is ",", an array with
	 * 3 String values will be returned. The values are converted to lower case.
	 * 
	 * @param line
	 *            a line of String values separated by delim
	 * @return an array of String values
	 */
	public static String[] breakIntoTokens(String line, String delim)
	{
		StringTokenizer st = new StringTokenizer(line, delim);
		String[] retvals = new String[st.countTokens()];
		for (int i = 0; i < retvals.length; i++)
			retvals[i] = st.nextToken().toLowerCase();
		return retvals;
	}

	/**
	 * Shows each file's name up to its last dot as a comma-joined option list, then maps the
	 * chosen name back to the File at the same index; cancel, no match or any exception gives
	 * null.
	 */
	public static File chooseFromList(List<File> list)
	{
		try
		{
			StringBuilder liststring = new StringBuilder();
			String[] names = new String[list.size()];
			int nr = 0;
			for (File file : list)
			{
				String fileName = file.getName();
				int extpos = fileName.lastIndexOf(".");
				if(nr > 0)
					liststring.append(",");
				// A name without a dot makes extpos -1, so substring throws and the catch returns
				// null for the whole call.
				String name = fileName.substring(0, extpos);
				liststring.append(name);
				names[nr++] = name;
			}

			// For files a.properties and b.properties the option string is "a,b".
			Object selected = EvinceScriptCommands.showInputDialog(null, "option", "Select properties", liststring.toString());
			if (selected != null)
			{
				for (int i = 0; i < names.length; i++)
				{
					// Matching ignores case, and the first of two files with the same base name
					// wins.
					if (names[i].equalsIgnoreCase(selected.toString()))
					{
						return list.get(i);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Renders the properties as a trailing script argument, e.g. {Color=Red} gives ",
	 * {"color=red"}"; keys and values are lowercased, order follows the hash table, and null or
	 * empty props give "".
	 */
	public static String generateString(Properties props)
	{
		if (props == null || props.isEmpty())
			return "";
		StringBuilder buf = new StringBuilder();
		buf.append(", {");
		Iterator<Map.Entry<Object, Object>> it = props.entrySet().iterator();
		while(it.hasNext()) 
		{
			Map.Entry<Object, Object> entry = it.next();
			buf.append("\"");
			buf.append(entry.getKey().toString().toLowerCase());
			buf.append("=");
			buf.append(entry.getValue().toString().toLowerCase());
			buf.append("\"");
			if(it.hasNext())
				buf.append(", ");
		}
		buf.append("}");
		return buf.toString();
	}

	/**
	 * Searches the custom breeze scripts from ScriptManager, and for each one named breeze.xml
	 * adds every .properties file in the sibling "application" directory.
	 */
	public static List<File> getBreezeProperties()
	{
		ArrayList<ScriptFile> scriptFiles = ScriptManager.getScriptFiles("custom", "breeze");

		List<File> list = new ArrayList<File>();
		for(ScriptFile scriptFile: scriptFiles)
		{
			File file = scriptFile.getFile();
			if(file.getName().equalsIgnoreCase("breeze.xml"))
			{
				File applicationDirectory = new File(file.getParent() + IniManager.getFileSeparator() + "application");
				for(File propertyFile: applicationDirectory.listFiles())
				{
					if(jopensaveDialog.getFileExtension(propertyFile).equalsIgnoreCase("properties"))
						list.add(propertyFile);
				}
			}
		}
		return list;

	}

	/**
	 * The key is lowercased and passed through EvinceScriptCommands.removeSpace, so only keys
	 * stored in that form are found; an absent key throws the unchecked PropertyMissingException.
	 */
	public static String getProperty(Properties props, String key)
	{
		key = EvinceScriptCommands.removeSpace(key.toLowerCase());
		if (props.containsKey(key))
		{
			return props.getProperty(key);
		}
		else
		{
			throw new PropertyMissingException("Required property is missing: " + key);
		}
	}

	public static String getProperty(Properties props, String key, String errorval)
	{
		// hasKey accepts the exact key too, so a key that passes here can still miss after
		// normalising; that PropertyMissingException is swallowed and errorval returned without a
		// report.
		if (props != null && hasKey(props, key))
		{
			try
			{
				return getProperty(props, key);
			}
			catch (PropertyMissingException e)
			{
			}
			catch (Exception e)
			{
				// Any other failure is logged and reported before falling back to errorval.
				ErrorHandler.logAndReportException(e);
			}
		}
		return errorval;
	}

	public static boolean getPropertyBool(Properties props, String key)
	{
		String val = getProperty(props, key);
		// A numeric value is true when non-zero ("0" false, "2" true); a NaN from
		// NiceDataFormat.toNumber sends the text to Boolean.parseBoolean, where only "true" in any
		// case is true.
		double doubleval = NiceDataFormat.toNumber(val);
		if (!Double.isNaN(doubleval))
			return doubleval != 0;
		return Boolean.parseBoolean(val);
	}

	/**
	 * Any exception, a missing key included, yields error without logging.
	 */
	public static boolean getPropertyBool(Properties props, String key, boolean error)
	{
		try
		{
			return getPropertyBool(props, key);
		}
		catch (Exception e)
		{
			return error;
		}
	}

	public static double getPropertyDouble(Properties props, String key)
	{
		// fixNumber turns a decimal comma into a point, so "3,5" parses as 3.5.
		return Double.parseDouble(fixNumber(getProperty(props, key)));
	}

	public static double getPropertyDouble(Properties props, String key, double errorval)
	{
		// A missing key returns errorval silently; a present but unparseable value is reported and
		// then errorval is returned.
		if (hasKey(props, key))
		{
			try
			{
				return getPropertyDouble(props, key);
			}
			catch (Exception e)
			{
				ErrorHandler.logAndReportException(e);
			}
		}
		return errorval;
	}

	public static int getPropertyInt(Properties props, String key)
	{
		// The cast truncates toward zero: "2,9" becomes 2.9 and then 2, and "-1.5" becomes -1.
		return (int) getPropertyDouble(props, key);
	}

	public static int[] getPropertyIntArray(Properties props, String key)
	{
		String val = getProperty(props, key);
		// Commas separate the items, so no decimal-comma fix applies; "1,2,3" gives {1,2,3}, and
		// items are not trimmed, so " 2" throws NumberFormatException.
		String[] chops = val.split(",");
		int[] retval = new int[chops.length];
		for (int i = 0; i < chops.length; i++)
		{
			retval[i] = Integer.parseInt(chops[i]);
		}
		return retval;
	}

	public static boolean hasKey(Properties props, String key)
	{
		// The lowercase form is checked first, then the exact key; null props gives false.
		return props != null && (props.containsKey(key.toLowerCase()) || props.containsKey(key));
	}

	public static boolean hasKeyValue(Properties props, String key, String value)
	{
		try
		{
			// The stored value is lowercased and stripped of spaces but value is compared as
			// given, so it must already be in that form to match; any failure gives false.
			return EvinceScriptCommands.removeSpace(getProperty(props, key).toLowerCase()).equals(value);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static boolean hasValue(Properties props, Object value)
	{
		if(props == null || props.isEmpty())
			return false;

		for(Map.Entry<Object, Object> entry: props.entrySet())
		{
			// Each entry is compared with value.equals, so value must be non-null once props has
			// entries.
			if(value.equals(entry.getValue()))
				return true;
		}
		return false;
	}
	
	public static boolean hasValue(Properties props, String key, String value)
	{
		// The exact key must be present, yet getProperty then reads the normalised key, so a key
		// with capitals or spaces throws PropertyMissingException here.
		if(props.containsKey(key))
		{
			return getProperty(props, key).equals(value);
		}
		return false;
	}

	public static Properties loadProperties(File file)
	{
		// Returns null when the file is absent or reading fails, the failure being reported.
		if (file.exists())
		{
			try
			{
				Properties props = new Properties();
				FileInputStream fin = new FileInputStream(file);
				props.load(fin);
				fin.close();
				return props;
			}
			catch (Exception e)
			{
				ErrorHandler.logAndReportException(e);
			}
		}
		return null;
	}

	public static String makeAnonymous(String code)
	{
		if (code != null)
		{
			ScriptParser parser = new ScriptParser();
			try
			{
				// A parse error is reported and gives null, as does null code.
				PolyNode root = parser.parseScript(code);
				makeAnonymous(root);
				return ScriptEditorPanel.formatPolyNode(root);
			}
			catch (PolynomException e)
			{
				ErrorHandler.logAndReportException(e);
			}
		}
		return null;
	}

	public static void saveProperties(File file, Properties props)
	{
		// Null props deletes an existing file, so a missing file stands for no stored properties.
		if (props != null)
		{
			try
			{
				FileOutputStream fout = new FileOutputStream(file);
				props.store(fout, "Breeze Properties");
				fout.close();
			}
			catch (Exception e)
			{
				ErrorHandler.logAndReportException(e);
			}
		}
		else if (file.exists())
		{
			file.delete();
		}
	}

	public static Object[] splitPropertiesFromParam(Object[] param)
	{
		return splitPropertiesFromParam(param, 0);
	}

	/**
	 * Result [0] holds the non-Properties parameters from offset on in order, and [1] holds the
	 * last Properties seen or null; e.g. {"a", props, 3} gives [{"a", 3}, props].
	 */
	public static Object[] splitPropertiesFromParam(Object[] param, int offset)
	{
		Object[] retval = new Object[2];
		List<Object> normalParams = new ArrayList<Object>();
		Properties props = null;
		for (int i = offset; i < param.length; i++)
		{
			if (param[i] instanceof Properties)
			{
				props = (Properties) param[i];
			}
			else
			{
				normalParams.add(param[i]);
			}
		}
		retval[0] = normalParams.toArray();
		retval[1] = props;
		return retval;
	}

	private static String fixNumber(String str)
	{
		return str.replace(",", ".");
	}

	/**
	 * Walks the whole tree depth-first; a METHOD node whose token is setName in any case loses its
	 * right child before the walk goes on, so nothing below that child is visited.
	 */
	private static void makeAnonymous(PolyNode node)
	{
		if (node != null)
		{
			if (node.getType() == ScriptInterface.METHOD)
			{
				ScriptNode snode = (ScriptNode) node;
				if (snode.getToken().equalsIgnoreCase("setName"))
				{
					node.setRight(null);
				}
			}
			makeAnonymous(node.getLeft());
			makeAnonymous(node.getRight());
		}
	}

	

	/**
	 * Private and unchecked, so outside callers see it only as a RuntimeException; the defaulting
	 * getProperty catches it by type to skip the error report.
	 */
	@SuppressWarnings("serial")
	private static class PropertyMissingException extends RuntimeException
	{
		public PropertyMissingException(String msg)
		{
			super(msg);
		}
	}
	
	
	/**
	 * Key/value pair for the ScriptProperties varargs constructor; its fields are package-private.
	 */
	static public class Property
	{
		public Property(String key, String value)
		{
			this.key = key;
			this.value = value;
		}
		String key;
		String value;
	}

	static public class ScriptProperties extends Properties
	{
		
		public ScriptProperties()
		{
		}

		public ScriptProperties(String... args)
		{
			for(String keyValue: args)
			{
				// Each argument must read "key=value": without "=" split[1] throws
				// ArrayIndexOutOfBoundsException, and "a=b=c" stores a as b; keys keep their case.
				String[] split = keyValue.split("=");
				put(split[0], split[1]);
			}
		}
		
		public ScriptProperties(Property... entries)
		{
			for(Property entry: entries)
			{
				put(entry.key, entry.value);
			}
		}

	}
}
