package com.zebra.jpos.service.scanner;

import com.zebra.log.scanner.JCoreLogger;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.ScannerService18;

/**
 * JavaPOS 1.4 to 1.7 add nothing to 1.3; 1.8 adds the statistics. The service counts the labels it
 * delivers (GoodScanCount, the one UnifiedPOS statistic it keeps); "U_" names all UnifiedPOS
 * statistics, "M_" the manufacturer ones, of which there are none.
 */
public class ScannerService18Impl extends ScannerService13Impl implements ScannerService18
{
	/**
	 * Matched against the requested names and written as the Name in the statistics XML.
	 */
	static final String GOOD_SCAN_COUNT = "GoodScanCount";

	public boolean getCapStatisticsReporting() throws JposException
	{
		checkOpened();
		return _fCapStatisticsReporting;
	}

	public boolean getCapUpdateStatistics() throws JposException
	{
		checkOpened();
		return _fCapUpdateStatistics;
	}

	/**
	 * Throws unless the device is claimed and enabled and reports statistics.
	 */
	private void checkStatistics() throws JposException
	{
		checkClaimed();
		// The three checks run in this order, so an unclaimed device reports the claim error
		// first.
		if (!_seqEvents._fEnabled)
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_DISABLED, new Object[] { src(), "Device is not enabled" });
		if (!_fCapStatisticsReporting)
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_ILLEGAL, new Object[] { src(), "Statistics Reporting is not supported" });
	}

	/**
	 * True when the comma separated names select GoodScanCount; an unknown name throws.
	 */
	private boolean selectsGoodScanCount(String names) throws JposException
	{
		// An empty name list selects every statistic; "".split(",") yields one empty name, which
		// the loop skips.
		boolean selected = names.isEmpty();
		for (String name : names.split(","))
		{
			String statistic = name.contains("=") ? name.substring(0, name.indexOf('=')) : name;
			// Names are case sensitive and not trimmed: "U_,M_" selects the count, while "
			// GoodScanCount" is undefined; "M_" is accepted but selects nothing.
			if (statistic.equals(GOOD_SCAN_COUNT) || statistic.equals("U_"))
				selected = true;
			else if (!statistic.isEmpty() && !statistic.equals("M_"))
				JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_ILLEGAL, new Object[] { src(), "Named statistic(s) are not defined: " + statistic });
		}
		return selected;
	}

	public synchronized void resetStatistics(String statistics) throws JposException
	{
		checkStatistics();
		if (selectsGoodScanCount(statistics))
			_iGoodScanCount = 0;
	}

	/**
	 * The single array element holds the names going in and the UnifiedPOS statistics XML coming
	 * back.
	 */
	public synchronized void retrieveStatistics(String[] statistics) throws JposException
	{
		// Checked before the device state, so a bad array is reported even on a disabled device.
		if (statistics == null || statistics.length != 1)
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_ILLEGAL, new Object[] { src(), "Invalid input parameters" });
		checkStatistics();
		boolean goodScanCount = selectsGoodScanCount(statistics[0]);
		StringBuilder xml = new StringBuilder();
		xml.append("<UPOSStat>\n");
		xml.append("    <Event>\n");
		// When the count is not selected, the Event element stays empty but Equipment is still
		// written.
		if (goodScanCount)
		{
			xml.append("        <Parameter>\n");
			xml.append("            <Name>" + GOOD_SCAN_COUNT + "</Name>\n");
			xml.append("            <Value>" + _iGoodScanCount + "</Value>\n");
			xml.append("        </Parameter>\n");
		}
		xml.append("    </Event>\n");
		xml.append("    <Equipment>\n");
		xml.append("        <UnifiedPOSVersion>1.12</UnifiedPOSVersion>\n");
		xml.append("        <DeviceCategory UPOS=\"Scanner\"/>\n");
		xml.append("        <ModelName>" + _scnDvc.getModelNumber() + "</ModelName>\n");
		xml.append("        <SerialNumber>" + _scnDvc.getSerialNumber() + "</SerialNumber>\n");
		xml.append("        <FirmwareRevision>" + _scnDvc.getFirmwareVersion() + "</FirmwareRevision>\n");
		xml.append("        <Interface>USB</Interface>\n");
		xml.append("    </Equipment>\n");
		xml.append("</UPOSStat>\n");
		statistics[0] = xml.toString();
	}

	/**
	 * Takes name=value pairs; GoodScanCount (or "U_") is set to the value.
	 */
	public synchronized void updateStatistics(String statistics) throws JposException
	{
		checkStatistics();
		// Unlike in resetStatistics, an empty string is refused here.
		if (!_fCapUpdateStatistics || statistics.isEmpty())
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_ILLEGAL, new Object[] { src(), "Statistics update invalid parameter" });
		for (String pair : statistics.split(","))
		{
			int separator = pair.indexOf('=');
			if (separator < 0)
				JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_ILLEGAL, new Object[] { src(), "Statistic without value: " + pair });
			// An empty name selects everything, so "=5" sets GoodScanCount to 5; "M_=5" is
			// accepted and ignored.
			if (selectsGoodScanCount(pair.substring(0, separator)))
			{
				try
				{
					// Only the value is trimmed; later pairs overwrite earlier ones, so
					// "GoodScanCount=1,U_= 2" leaves 2.
					_iGoodScanCount = Integer.parseInt(pair.substring(separator + 1).trim());
				}
				catch (NumberFormatException nfe)
				{
					JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_ILLEGAL, new Object[] { src(), "Invalid statistic value: " + pair });
				}
			}
		}
	}
}
