/*
 * Callback that takes one power notification entry of the scale status queue.
 */
package com.zebra.jpos.service.scale;

interface ScaleStatusEventSink
{
	void PowerNotificationEventHandler(ScaleStatusEventQueueEntry nextEvent);
}
