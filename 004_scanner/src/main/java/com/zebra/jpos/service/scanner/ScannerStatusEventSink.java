/*
 * Callback through which the status queue's thread hands each dequeued power event to its owner.
 */
package com.zebra.jpos.service.scanner;

interface ScannerStatusEventSink {

	void PowerNotificationEventHandler(ScannerStatusEventQueueEntry nextEvent);

}
