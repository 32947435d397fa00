/*
 * Reads a key = value text header into a map with lower-case keys and answers typed lookups from
 * it. Each constructor fills or adopts the map once, with parseHeader as the path for file and
 * string input. After that, get, getArray and the numeric getters all read that same map,
 * lowercasing the key they are given. Values in braces may span several lines, and comma lists
 * inside them are split by getArray.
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
	private HashMap<String, String>
		header;

	public RtHdrParser(File path) throws IOException
	{
		this.header = new HashMap<String, String>();

		try(BufferedReader reader = Files.newBufferedReader(path.toPath(), StandardCharsets.UTF_8))
		{
			parseHeader(reader);
		}
	}

	public RtHdrParser(String header)
	{
		this.header = new HashMap<String, String>();

		try(BufferedReader reader = new BufferedReader(new StringReader(header)))
		{
			parseHeader(reader);
		}
		catch(IOException e)
		{
			throw new RuntimeException("Unexpected I/O error with StringReader", e);
		}
	}
	
	/**
	 * Keeps the given map itself, not a copy, so later changes made through either side show in
	 * both.
	 */
	public RtHdrParser(HashMap<String, String> map)
	{
		header = map;
	}
	
	public RtHdrParser()
	{
		header = new HashMap<String, String>();
	}

	/**
	 * State 0 reads new entries, and state 1 collects the lines of a braced value in sb under key
	 * until a line ends with '}'; for 'bands = {' then 'a,' then 'b}' the stored value is 'a,\nb'.
	 * While in state 1, lines containing '=' are plain content, and a brace still open at end of
	 * input leaves that value unstored.
	 */
	private void parseHeader(BufferedReader reader) throws IOException
	{
		String key = null;
		StringBuilder sb = null;
		int state = 0;
		String line;
		
		while((line = reader.readLine()) != null)
		{
			line = line.replace("\r", "").trim();
		
			// Ignore empty lines
			if(line.isEmpty())
				continue;

			if(state == 0 && line.contains("="))
			{
				// key = value string
				int index = line.indexOf('=');
				
				key = line.substring(0, index).trim();
				String value = line.substring(index+1).trim();
				
				if(value.startsWith("{") && !value.endsWith("}"))
				{
					// value continues on the following lines until '}'
					state = 1;
					sb = new StringBuilder();

					value = stripOpenBrace(value);
					
					if(!value.isEmpty())
					{
						sb.append(value);
						sb.append('\n');
					}
				}
				else if(value.startsWith("{") && value.endsWith("}"))
				{
					value = stripBraces(value);
					addValue(key, value);
					key = null;
				}
				else
				{
					value = stripQuotes(value);
					addValue(key, value);
					key = null;
				}
			}
			else if(state != 0)
			{
				if(line.endsWith("}"))
				{
					state = 0;
					
					line = stripCloseBrace(line);
					
					sb.append(line);
					// The closing line's text is appended without a newline, and trimEnd then
					// drops any newlines left when that text was empty, as with a lone '}'.
					addValue(key, trimEnd(sb.toString(), '\n'));
					key = null;
					sb = null;
				}
				else
				{
					sb.append(line);
					sb.append('\n');
				}
			}
			else
			{
				// line without '=' is stored as a key with an empty value
				addValue(line, "");
			}
		}
	}
	
	private static String stripQuotes(String str)
	{
		if(str.startsWith("\"") && str.endsWith("\""))
		{
			return str.substring(1, str.length()-1).trim();
		}
		else
		{
			return str;
		}
	}

	private static String stripBraces(String str)
	{
		return str.substring(1, str.length()-1).trim();
	}
	
	private static String stripOpenBrace(String str)
	{
		return str.substring(1).trim();
	}
	
	private static String stripCloseBrace(String str)
	{
		return str.substring(0, str.length() - 1).trim();
	}
	
	private static String trimEnd(String str, char character)
	{
		int i = str.length();
		while(i > 0 && str.charAt(i - 1) == character)
			i--;
		return str.substring(0, i);
	}

	/**
	 * Keys are trimmed and lowercased so lookups ignore case; a key that is empty after trimming
	 * is dropped.
	 */
	public void addValue(String key, String value)
	{
		key = key.trim().toLowerCase();
		
		if(!key.isEmpty())
			header.put(key, value);
	}

	public boolean contains(String key)
	{
		return header.containsKey(key.toLowerCase());
	}
	
	public String get(String key, String value)
	{
		if(contains(key))
			return get(key);
		else
			return value;
	}
	
	public String getOrEmpty(String key)
	{
		return get(key, "");
	}

	public String get(String key)
	{
		return header.get(key.toLowerCase());
	}
	
	/**
	 * Stores the key exactly as given, while get lowercases its key, so only lower-case keys set
	 * here can be read back.
	 */
	public void set(String key, String value)
	{
		header.put(key, value);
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
	 * Splits on every comma and trims each part, so '1, 2,3' gives three entries and newlines left
	 * by a multi-line value are removed; a missing key gives null.
	 */
	public String[] getArray(String key)
	{
		String str = get(key);
		if(str == null)
			return null;
		else
			return Arrays.stream(str.split(",")).map(String::trim).toArray(String[]::new);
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
	
	/**
	 * Each part from getArray is converted on its own, and null for a missing key is passed on.
	 */
	public int[] getIntArray(String key)
	{
		String[] entries = getArray(key);
		if(entries != null)
		{
			int[] result = new int[entries.length];
			
			for(int i = 0; i < entries.length; i++)
			{
				result[i] = RtDataFormat.toNumberInt(entries[i]);
			}
			
			return result;
		}
		else
		{
			return null;
		}
	}
	
	public float[] getFloatArray(String key)
	{
		String[] entries = getArray(key);
		if(entries != null)
		{
			float[] result = new float[entries.length];
			
			for(int i = 0; i < entries.length; i++)
			{
				result[i] = RtDataFormat.toNumberFloat(entries[i]);
			}
			
			return result;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Copying the HashMap gives the clone its own map, so entries added to one parser do not reach
	 * the other; the String values themselves are shared.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public RtHdrParser clone()
	{
		return new RtHdrParser((HashMap<String, String>) header.clone());
	}
}
