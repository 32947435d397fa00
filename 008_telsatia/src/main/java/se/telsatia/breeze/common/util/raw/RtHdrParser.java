/*
 * Parses header text of key = value lines into a map keyed by the lowercased key, reading from a
 * UTF-8 file, from a string, or adopting an existing map. Values in braces may span lines and lose
 * their braces, quoted single-line values lose their quotes, and lines without '=' become keys
 * with empty values. Typed getters split values on commas and convert each piece through
 * RtDataFormat.
 */
package se.telsatia.breeze.common.util.raw;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import se.telsatia.breeze.common.util.RtDataFormat;

public class RtHdrParser implements Cloneable
{
	/**
	 * addValue stores keys lowercased, while set() and remove() use the key exactly as given.
	 */
	private HashMap<String, String> header = new HashMap<String, String>();

	public RtHdrParser(File file) throws IOException
	{
		try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
		{
			parseHeader(reader);
		}
	}

	public RtHdrParser(String str)
	{
		try (BufferedReader reader = new BufferedReader(new StringReader(str)))
		{
			parseHeader(reader);
		}
		catch (IOException e)
		{
			// Should never happen with StringReader
			throw new RuntimeException("Unexpected I/O error with StringReader", e);
		}
	}

	/**
	 * Adopts the given map as the backing store rather than copying it.
	 */
	public RtHdrParser(HashMap<String, String> lines)
	{
		this.header = lines;
	}

	public RtHdrParser()
	{
	}

	/**
	 * Runs a two-state loop: state 0 reads key = value lines, and state 1 gathers the lines of an
	 * open brace block until a line ends in '}'. Example: 'wavelength = {', then '400,', then
	 * '500}' store wavelength as '400,' newline '500'.
	 */
	private void parseHeader(BufferedReader reader) throws IOException
	{
		String line;
		String currentKey = null;
		StringBuilder multiLineValue = null;
		int state = 0; // 0 = normal key-value, 1 = multi-line block

		while ((line = reader.readLine()) != null)
		{
			// Trimming here keeps indentation and carriage returns out of keys and values.
			line = line.replace("\r", "").trim();

			if (line.isEmpty())
				continue;

			// While in a block, lines containing '=' are kept as block content rather than
			// starting a new key.
			if (state == 0 && line.contains("="))
			{
				// Handle key = value
				int index = line.indexOf('=');
				currentKey = line.substring(0, index).trim();
				var value = line.substring(index + 1).trim();

				// Check if value starts a multi-line block
				if (value.startsWith("{") && !value.endsWith("}"))
				{
					state = 1;
					multiLineValue = new StringBuilder();
					var v = stripOpenBrace(value);
					if (!v.isEmpty())
						multiLineValue.append(v).append('\n');
				}
				else if (value.startsWith("{") && value.endsWith("}"))
				{
					addValue(currentKey, stripBraces(value));
					currentKey = null;
				}
				else
				{
					addValue(currentKey, stripQuotes(value));
					currentKey = null;
				}
			}
			else if (state == 1)
			{
				// Continue reading multi-line block
				if (line.endsWith("}"))
				{
					state = 0;
					multiLineValue.append(stripCloseBrace(line));
					// trimEnd drops the newline left behind when the closing line holds only '}'.
					addValue(currentKey, trimEnd(multiLineValue.toString(), '\n'));
					currentKey = null;
					multiLineValue = null;
				}
				else
				{
					multiLineValue.append(line).append('\n');
				}
			}
			else
			{
				// Treat as header key without value
				addValue(line, "");
			}
		}
	}

	private static String stripQuotes(String str)
	{
		if (str.startsWith("\"") && str.endsWith("\""))
		{
			return str.substring(1, str.length() - 1).trim();
		}
		else
		{
			return str;
		}
	}

	private static String stripBraces(String str)
	{
		return str.substring(1, str.length() - 1).trim();
	}

	private static String stripOpenBrace(String str)
	{
		return str.substring(1).trim();
	}

	private static String stripCloseBrace(String str)
	{
		return str.substring(0, str.length() - 1).trim();
	}

	private static String trimEnd(String str, char c)
	{
		int i = str.length();

		while (i > 0 && str.charAt(i - 1) == c)
			i--;

		return str.substring(0, i);
	}

	/**
	 * Keys are trimmed and lowercased, and blank keys are dropped; a repeated key replaces the
	 * earlier value.
	 */
	public void addValue(String key, String value)
	{
		key = key.trim().toLowerCase();

		if (!key.isEmpty())
			header.put(key, value);
	}

	public boolean contains(String key)
	{
		// Lowercases the lookup key to match the way addValue stores keys.
		return header.containsKey(key.toLowerCase());
	}

	public String get(String key, String def)
	{
		if (contains(key))
			return get(key);
		else
			return def;
	}

	public String getOrEmpty(String key)
	{
		return get(key, "");
	}

	public String get(String key)
	{
		return header.get(key.toLowerCase());
	}
	
	public void set(String key, String value)
	{
		header.put(key, value);
	}
	
	public void remove(String key)
	{
		header.remove(key);
	}

	public Object getDescription()
	{
		return get("description");
	}
	
	public HashMap<String, String> getHeader()
	{
		return header;
	}

	/**
	 * Splits on commas and trims each piece, so newlines kept inside brace blocks disappear; null
	 * when the key is absent.
	 */
	public String[] getArray(String key)
	{
		var value = get(key);

		return value == null ? null : Arrays.stream(value.split(",")).map(String::trim)
				.toArray(String[]::new);
	}

	public int getInt(String key)
	{
		return RtDataFormat.toNumberInt(get(key));
	}

	public float getFloat(String key)
	{
		return RtDataFormat.toNumberFloat(get(key));
	}

	public long getLong(String key)
	{
		return RtDataFormat.toNumberLong(get(key));
	}

	public double getValue(String key)
	{
		return RtDataFormat.toNumber(get(key));
	}

	public int[] getIntArray(String key)
	{
		var array = getArray(key);

		if (array != null)
		{
			int[] value = new int[array.length];

			for(int i = 0; i < array.length; i++)
				value[i] = RtDataFormat.toNumberInt(array[i]);

			return value;
		}
		else
			return null;
	}

	public float[] getFloatArray(String key)
	{
		var array = getArray(key);

		if (array != null)
		{
			float[] value = new float[array.length];

			for(int i = 0; i < array.length; i++)
				value[i] = RtDataFormat.toNumberFloat(array[i]);

			return value;
		}
		else
			return null;
	}

	@Override
	public RtHdrParser clone()
	{
		// The map is copied shallowly, so the clone can add or remove keys without changing this
		// parser.
		return new RtHdrParser((HashMap<String, String>)this.header.clone());
	}
}
