/*
 * One node of the status event list: the JavaPOS event to deliver, its type code, the power state
 * code it was built for, and links to its neighbours.
 */
package com.zebra.jpos.service.scanner;

import jpos.events.JposEvent;

class ScannerStatusEventQueueEntry {
	
	protected JposEvent jposEvent;
	protected int eventType;  
	protected ScannerStatusEventQueueEntry entrySeqNext;
	protected ScannerStatusEventQueueEntry entrySeqPrevious;
    /**
     * Entries with this type are counted in pnpStatusEvents.
     */
    public final static  int EVENT_TYPE_STATUS = 3;
    public int powState;

	protected ScannerStatusEventQueueEntry( JposEvent je, int evType, int powSt) {
		jposEvent = je;
		eventType = evType;
		entrySeqNext = null;
		entrySeqPrevious = null;
		powState = powSt;
	}
}
