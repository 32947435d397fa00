package com.zebra.jpos.service.scale;

/**
 * Receives each entry the scale event queue delivers, on the queue thread.
 */
interface ScaleEventSink
{
	/**
	 * The queue thread delivers no further entry until this returns.
	 */
	void scaleEventHandler(ScaleEventQueueEntry eventQueueEntry);
}
