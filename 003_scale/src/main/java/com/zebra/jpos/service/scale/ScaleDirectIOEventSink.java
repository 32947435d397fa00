/*
 * Callback that the queue's thread invokes with each dequeued entry, running on that thread.
 */
package com.zebra.jpos.service.scale;

interface ScaleDirectIOEventSink
{
	void ScaleDirectIOEventHandler( ScaleDirectIOEventQueueEntry eventQueueEntry);
}
