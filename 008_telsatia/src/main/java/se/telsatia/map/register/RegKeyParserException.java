/*
 * Checked exception for license-file parsing failures; the no-argument form carries a fixed
 * "corrupt" message.
 */
package se.telsatia.map.register;

public class RegKeyParserException extends Exception {

	public RegKeyParserException() {
		super("The license file is corrupt");

	}

	public RegKeyParserException(String string) {
		super(string);

	}

}
