/*
 * clearInputProperties empties ScanData and ScanDataLabel and sets ScanDataType to unknown; it
 * needs the device open but not claimed.
 */
package com.zebra.jpos.service.scanner;

import jpos.JposException;
import jpos.ScannerConst;
import jpos.services.ScannerService111;

/**
 * JavaPOS 1.10 adds clearInputProperties; 1.11 adds nothing.
 */
public class ScannerService111Impl extends ScannerService19Impl implements ScannerService111
{
	public synchronized void clearInputProperties() throws JposException
	{
		checkOpened();
		_abScanData = new byte[0];
		_abScanDataLabel = new byte[0];
		_iScanDataType = ScannerConst.SCAN_SDT_UNKNOWN;
	}
}
