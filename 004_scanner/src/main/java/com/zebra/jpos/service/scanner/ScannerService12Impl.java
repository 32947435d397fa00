/*
 * Each accessor first checks the device is open; AutoDisable, DataCount and DataEventEnabled are
 * kept by the ScanEventQueue under its own lock, while DecodeData and the scanned label are fields
 * of the service.
 */
package com.zebra.jpos.service.scanner;

import com.zebra.log.scanner.JCoreLogger;

import jpos.JposException;
import jpos.services.ScannerService12;

/**
 * The scanner properties and methods of JavaPOS 1.2: the data event handling and the scanned
 * label.
 */
public abstract class ScannerService12Impl extends SymScannerSvc implements ScannerService12
{
	public boolean getAutoDisable() throws JposException
	{
		checkOpened();
		return _seqEvents.getAutoDisable();
	}

	public void setAutoDisable(boolean autoDisable) throws JposException
	{
		checkOpened();
		_seqEvents.setAutoDisable(autoDisable);
	}

	public int getDataCount() throws JposException
	{
		checkOpened();
		return _seqEvents.getDataCount();
	}

	public boolean getDataEventEnabled() throws JposException
	{
		checkOpened();
		return _seqEvents.getDataEventEnabled();
	}

	public void setDataEventEnabled(boolean dataEventEnabled) throws JposException
	{
		checkOpened();
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, new Object[] { src(), "setDataEventEnabled : " + dataEventEnabled });
		// Setting true wakes the queue thread, which delivers a waiting label and clears the flag
		// again.
		_seqEvents.setDataEventEnabled(dataEventEnabled);
	}

	public boolean getDecodeData() throws JposException
	{
		checkOpened();
		return _fDecodeData;
	}

	public void setDecodeData(boolean decodeData) throws JposException
	{
		checkOpened();
		_fDecodeData = decodeData;
	}

	/**
	 * Synchronized on the service, like clearInputProperties, which replaces these fields.
	 */
	public synchronized byte[] getScanData() throws JposException
	{
		checkOpened();
		return _abScanData;
	}

	public synchronized byte[] getScanDataLabel() throws JposException
	{
		checkOpened();
		return _abScanDataLabel;
	}

	public synchronized int getScanDataType() throws JposException
	{
		checkOpened();
		return _iScanDataType;
	}

	public void clearInput() throws JposException
	{
		// Needs a claim, unlike the getters; only labels still queued are dropped, and ScanData
		// keeps the last delivered one.
		checkClaimed();
		_seqEvents.clear();
	}
}
