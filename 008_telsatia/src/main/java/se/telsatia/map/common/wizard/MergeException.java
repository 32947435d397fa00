package se.telsatia.map.common.wizard;

/**
 * Checked exception whose message is the text passed as missing.
 */
public class MergeException extends Exception {
	/**
	 * MergeException
	 * @param missing String
	 */
	public MergeException(String missing) {
		super(missing);
	}
}
