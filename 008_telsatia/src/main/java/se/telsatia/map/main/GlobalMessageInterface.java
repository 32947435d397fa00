/*
 * Shared byte codes for global messages (0 to 6) and results; several codes in different groups
 * equal 0.
 */
package se.telsatia.map.main;

public interface GlobalMessageInterface {
	byte GLOBALMESSAGE_PURGE = 0;
	byte GLOBALMESSAGE_ZOOMTOOLBAR = 1;
	byte GLOBALMESSAGE_SELECTIONTOOLBAR = 2;
	byte GLOBALMESSAGE_LAYOUTTOOLBAR = 3;
	byte GLOBALMESSAGE_3DTOOLBAR = 4;
	byte GLOBALMESSAGE_RENAME = 5;
	byte GLOBALMESSAGE_STATISTICS = 6;
	
	byte NONEMESSAGE = 0;

	// results
	byte ABORT_RESULT = 0;
	byte OK_RESULT = 1;
	byte PURGE_RESULT = 2;
}
