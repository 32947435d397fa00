/*
 * Checked exception with a text reason, thrown when no library matches a serial.
 */
package se.telsatia.map.main.extclass;

public class ExtLibException extends Exception {

	public ExtLibException(String reason) {
	    super(reason);
	}
    }
