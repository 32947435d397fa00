package com.zebra.jpos.service.scanner;

import jpos.events.JposEvent;

/**
 * One scanned label waiting in the ScanEventQueue, with the data the service shows in ScanData,
 * ScanDataLabel and ScanDataType when it delivers the event.
 */
class ScanEventQueueEntry
{
	public static final int EVENT_TYPE_DATA = 0;

	JposEvent _jposEvent;
	int _iEventType;
	byte[] _abScanData;
	int _iDataLength;
	int _iTypeLength;
	boolean _fIsBCD;
	int _iScanType;
	int _iScanZebraSymbologyType;
	String _iScannerID;

	/**
	 * Only the event and its type are set here; the scan fields keep their defaults (null, 0,
	 * false) until assigned.
	 */
	ScanEventQueueEntry(JposEvent jposEvent, int eventType)
	{
		_jposEvent = jposEvent;
		_iEventType = eventType;
	}
}
