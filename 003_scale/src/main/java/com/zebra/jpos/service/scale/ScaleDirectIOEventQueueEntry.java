/*
 * Node of the direct-IO queue. It holds one JposEvent, a type code and the power state given by
 * the queue, plus next and previous links that the queue rewrites on append and removal.
 */
package com.zebra.jpos.service.scale;

import com.zebra.log.scale.JCoreLogger;

import jpos.events.JposEvent;

class ScaleDirectIOEventQueueEntry
{


	protected ScaleDirectIOEventQueueEntry entrySeqNext, entrySeqPrevious;
	protected JposEvent jposEvent;
	protected int eventType;
	public static final int EVENT_TYPE_DIRECT_IO = 1;
	public int powState;

	protected ScaleDirectIOEventQueueEntry(JposEvent jposEvent, int evtType, int state )
	{
		String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();

		JCoreLogger.Log('#',methodName,false,"ScaleDirectIOEventQueueEntry eventType : "+evtType," powState : "+state);
		this.jposEvent = jposEvent;
		this.eventType = evtType;
		this.entrySeqNext = this.entrySeqPrevious = null;
		this.powState = state;
	}

}
