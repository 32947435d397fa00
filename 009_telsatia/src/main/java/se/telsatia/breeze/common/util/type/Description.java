package se.telsatia.breeze.common.util.type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helper class for the Description field in report, A Description is a collection 
 * of key/value pairs (similar to a read ini-file, where the [HeaderName] is replace by Breeze Record)
 *<br> <br>
 * This class will preserve the order that fields are originally added or insert in the description.
 * This class will also preserve the case for any field originally defined in the description. It
 * will however treat all key field as case insensitive in its methods to try to minimize duplicate
 * keys that can lead to issues...
 * <br> <br>
 * this class will also try to normalize both key and value fields. With normalized meaning:
 * key is written as original (i.e. Mirror mode will final be Mirror mode) <br>
 * value is written as original (i.e. no trailing spaces etc.)
 *<br> <br>
 * Saved strings are normalized similar to a ini-file (though double spaces instead of tap is used)
 *<br>
 *	Breeze Record <br>
 * 	Mirror mode = ImageAid <br>
 *	Lens = {axon minis x8} <br>
 * 	Microscope = Axon mini <br>
 *<br>
 */
public class Description {
	
	/**
	 * Keys here are always lower-cased with Locale.ROOT, so "Mirror mode" and "MIRROR MODE" share
	 * one entry.
	 */
	private final Map<String, String> data = new HashMap<>();
	/**
	 * Holds each key once in its first-seen casing and fixes the output order; every key here has
	 * a lower-cased twin in data.
	 */
	private final List<String> keyOrder = new ArrayList<>();
		
	
	/**
	 * SHould be created with the existing string (simply pass a empty string on creation)
	 * @param desc
	 */
	public Description(String desc){
		parse(desc);
	}
	
	/**
	 * Parse an already existing string to the current internal representation
	 * @param text
	 */
	private void parse(String text) {
	    if (text == null || text.isBlank()) {
	    	//skip calling any validation for an empty string 
	        return;
	    }

	    // Split by any system-specific line break sequence
	    String[] lines = text.split("\\R");
	    
	    // A later line with the same key, in any case, overwrites the value but keeps the first
	    // line's casing and position.
	    for (String l : lines) {
	        String line = l.trim();
	        if (line.isEmpty()) {
	        	//for parsing just skip any empty lines 
	            continue;
	        }
	        
	        if (line.contains("=")) {
				// The limit of 2 splits only at the first "=", so "a = b = c" gives key "a" and
				// value "b = c".
				String[] parts = line.split("=", 2);
				String key = parts[0].trim();
				String val = (parts.length > 1) ? parts[1].trim() : "";
				// A blank key such as from "= x" is not filtered here, unlike in set, and is
				// stored as an empty key.
				setKeyValue(key, val);
				
	        } else {
	            // Line has no "=" sign; treat the whole line as a key. Data should not include any = character!
	            String key = line.trim();
	            setKeyValue(key, "");
	        }
	    }
	}
	
	/**
	 * Set the value in key to value. A new key will be added if it does not exist, otherwise its existing value will be overwrite with the new value
	 * @param key - the key is treated as case insensitive
	 * @param value - the value is stored as is, null is stored as an empty string
	 */
	public void set(String key, String value) {
	    // Null or blank keys are ignored silently so no empty key is added through the public API.
	    if (key == null || key.isBlank()) {
	        return;
	    }
	    setKeyValue(key, value);
	}
	
	/***
	 * Remove a key/value pair.
	 * @param key
	 */
	public void remove(String key) {
		if (key == null) {
	        return;
	    }
		
		String chkKey = key.toLowerCase(Locale.ROOT);
		data.remove(chkKey);
		 // chkKey is already lower case, so the case-insensitive match removes the entry whatever
		 // casing it was stored with.
		 keyOrder.removeIf(existingKey -> existingKey.equalsIgnoreCase(chkKey));
	}
	
	/**
	 * Append an existing Description to the current description, only
	 * missing values will be added to the description. Only new key/value
	 * pair's are appending.
	 * 
	 * @param desc
	 */
	public void append(Description desc) {
		if (desc == null) {
			return;
		}
		
		
		//Here we must use keyOrder, as a regular forEach on data will use iterator
		//and data is a Map object which does not guarantee order
		for(var k:desc.keyOrder) {
			//data is a internal HashMap which is using key3 as keyset
			var key3 = k.toLowerCase(Locale.ROOT);
			
			// Existing keys win: a key already present in any case keeps its current value and
			// position.
			if(!data.containsKey(key3)) {
				setKeyValue(k, desc.data.get(key3));
			}
		}
	}
	
	/**
	 * Get the value associated with Key if it exists, null otherwise
	 * @param key
	 * @return the value or null
	 */
	public String get(String key) {
		if(key == null) {
			return null;
		}
		
		return data.get(key.toLowerCase(Locale.ROOT));
	}
	

	/**
	 * Check if only a key exists in the description
	 * @param key
	 * @return true if the key exist in the description
	 */
	public boolean hasKey(String key) {
		if (key == null) {
	        return false;
	    }
		
		return data.containsKey(key.toLowerCase(Locale.ROOT));
	}
	
	/**
	 * Internal private method to set a user defined key and value pair to the internal data 
	 * @param key - the key is internally handled as a  case insensitive key, value however will be kept as is
	 * @param value - the value is stored as is, null is stored as an empty string
	 */
    private void setKeyValue(String key, String value) {
    	//the internal hash map should only hold lower case keys
        String chkKey = key.toLowerCase(Locale.ROOT);
        
        // Only a new key is appended to keyOrder; updating an existing key never moves it or
        // changes its casing.
        if (!data.containsKey(chkKey)) {
        	//Keep a record of the order that the key's was added to the description
        	//but use the original case of the key argument
            keyOrder.add(key);
        }
        
        // Null becomes "" so toString can call isEmpty on every value without a null check.
        data.put(chkKey, (value != null) ? value : "");
    }
	
    
    /**
     * Overridden method that will print the description using two spaces
     * as indentation and using the format key = value (only the key for empty values),
     * extra newline (\n) characters will be replace with two spaces as well to avoid complicate nested descriptions...
     */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		//use the keys in given order to return the data
		for(var key:keyOrder) {			
			String value = data.get(key.toLowerCase(Locale.ROOT));
			sb.append("  ").append(key);
			
			// Empty values print as a bare key, which parse reads back as a key with value "".
			if (!value.isEmpty()) {
				sb.append(" = ").append(formatValue(value));
			}
			
			sb.append(System.lineSeparator());
		}
		
		return sb.toString();
	}

	/**
	 * Helper method to replace any \n(newline character) with two empty spaces in a string to make it single line
	 * @param val
	 * @return the value on a single line
	 */
	private String formatValue(String val) {		
		// Collapses every line break kind (\n, \r\n, \r) so a value cannot split into lines that
		// parse would read as new keys.
		return val.replaceAll("\\R", "  ");
	}
	
	
	/**
	 * Helper method to add or set a key/value pair to an already existing string
	 * @param inputDesc
	 * @param key
	 * @param val
	 * @return the formatted description
	 */
	public static String replaceKeyValue(String inputDesc, String key, String val) {
		//Create the internal data
		Description descObj = new Description(inputDesc);
		
		//add/replace the value
		descObj.set(key, val);
		
		//return the formatted description as a string
		return descObj.toString();
	}

    


}
