package com.zebra.jpos.service.scanner;

import java.util.Set;

import jpos.JposException;

/**
 * The scanner hardware as the service sees it; USBScannerWin32 reaches it through the core scanner
 * bridge.
 */
interface ScannerDvc
{
	boolean open();

	void close();

	void setPowerState();

	int getScannerCount();

	boolean getEnabled();

	boolean setEnabled(boolean fValue) throws JposException;

	/**
	 * Applies the SetAttribute settings of the JposEntry to the scanners.
	 */
	void SetParam(Set settings);

	/**
	 * These three feed the ModelName, SerialNumber and FirmwareRevision of the statistics XML.
	 */
	String getModelNumber();

	String getSerialNumber();

	String getFirmwareVersion();
}
