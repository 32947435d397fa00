/*
 * Holds one queued status event with its type and power state; the next and previous fields link
 * it to its neighbours and start out null.
 */
package com.zebra.jpos.service.scale;

import jpos.events.JposEvent;

/**
 * One node in the linked list owned by ScaleStatusEventQueue.
 */
class ScaleStatusEventQueueEntry
{
	protected JposEvent jposEvent;
	protected int eventType;
	protected ScaleStatusEventQueueEntry entrySeqNext;
	protected ScaleStatusEventQueueEntry entrySeqPrevious;
	public final static int EVENT_TYPE_STATUS = 3;
	public int powState;

	protected ScaleStatusEventQueueEntry(JposEvent je, int evType, int powSt)
	{
		jposEvent = je;
		eventType = evType;
		entrySeqNext = null;
		entrySeqPrevious = null;
		powState = powSt;
	}
}
