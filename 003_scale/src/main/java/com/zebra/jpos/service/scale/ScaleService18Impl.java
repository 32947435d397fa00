/*
 * Adds the UnifiedPOS 1.8 statistics operations to the scale service built on ScaleService17Impl.
 * GoodWeightReadCount is the only statistic these methods report or reset. Each public method
 * first checks state fields inherited from the parent (isOpen, claimed, deviceEnabled and the
 * static SvcAbstractService.state), and it throws a JposException, logged through JCoreLogger, at
 * the first check that fails. Statistic lists are comma-separated strings in which "U_" and an
 * empty entry stand for GoodWeightReadCount, and "M_" is accepted with no effect. Reads and resets
 * go through getRSMAttributes and resetStat with the ArgStruct.SCALE_STABLE_WEIGHT_COUNT attribute
 * id, and retrieval wraps the value in a UPOSStat XML document.
 */
package com.zebra.jpos.service.scale;

import com.zebra.jpos.jniscale.ArgStruct;
import com.zebra.jpos.serviceonscale.SvcAbstractService;
import com.zebra.log.scale.JCoreLogger;

import java.util.LinkedList;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.ScaleService18;

/**
 * Light Scale Service Implementation with applied UnifiedPOS 1.8 modifications
 */
public class ScaleService18Impl extends ScaleService17Impl  implements ScaleService18 {

	/**
	 * Requires an open service and connected hardware, checked in that order; claim and enable are
	 * not needed. Returns the inherited capStatisticsReporting flag, which also gates
	 * resetStatistics, retrieveStatistics and updateStatistics.
	 */
	@Override 
	public synchronized boolean getCapStatisticsReporting() throws JposException {
		// Element 0 of the stack trace is getStackTrace itself, so element 1 gives this method's
		// own name for the entry, error and exit log lines.
		String sFunctionName =  Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', sFunctionName, false);
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "getCapStatisticsReporting");
		
        if(!isOpen) {
			JposException jposex = new JposException(JposConst.JPOS_E_CLOSED, "Device not opened");
			JCoreLogger.Log('*', sFunctionName, false, jposex);
			throw jposex;
		}
		
    	// Check if the device is connected
    	if(SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE)
    	{
    		JposException jposex = new JposException(JposConst.JPOS_E_NOHARDWARE, "Device not connected");
    		JCoreLogger.Log('*', sFunctionName, false, jposex);
    		throw jposex;
    	}   
		
		JCoreLogger.Log('-', sFunctionName, false, capStatisticsReporting);
		
		return capStatisticsReporting;
	}

	/**
	 * Runs the same open and connected checks as getCapStatisticsReporting and returns the
	 * inherited capUpdateStatistics flag; updateStatistics does not consult this flag.
	 */
	@Override
	public synchronized boolean getCapUpdateStatistics() throws JposException {
		String sFunctionName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', sFunctionName, false);
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "getCapUpdateStastistics");
		
        if(!isOpen) {
			JposException jposex = new JposException(JposConst.JPOS_E_CLOSED, "Device not opened");
			JCoreLogger.Log('*', sFunctionName, false, jposex);
			throw jposex;
		}
		
    	// Check if the device is connected
    	if(SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE)
    	{
    		JposException jposex = new JposException(JposConst.JPOS_E_NOHARDWARE, "Device not connected");
    		JCoreLogger.Log('*', sFunctionName, false, jposex);
    		throw jposex;
    	}    
    	
		JCoreLogger.Log('-', sFunctionName, false, capUpdateStatistics);
		return capUpdateStatistics;

	}

    /**
     * Checks run in the order open, claimed, connected, enabled, then capStatisticsReporting, so a
     * closed and unclaimed service reports JPOS_E_CLOSED. sStatistics must be non-null.
     */
    @Override
	public synchronized void resetStatistics(String sStatistics) throws JposException {
		String sFunctionName =  Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', sFunctionName, false);
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "resetStatistics");
		
        if(!isOpen) {
			JposException jposex = new JposException(JposConst.JPOS_E_CLOSED, "Device not opened");
			JCoreLogger.Log('*', sFunctionName, false, jposex);
			throw jposex;
		}
		
		if(false == claimed)
		{
    		JposException jposex = new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device not Claimed");
    		JCoreLogger.Log('*', sFunctionName, false, jposex);
    		throw jposex;
		}
		
    	// Check if the device is connected
    	if(SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE)
    	{
    		JposException jposex = new JposException(JposConst.JPOS_E_NOHARDWARE, "Device not connected");
    		JCoreLogger.Log('*', sFunctionName, false, jposex);
    		throw jposex;
    	}    

		
		if(false == deviceEnabled)
		{
    		JposException jposex = new JposException(JposConst.JPOS_E_DISABLED, "Device not Enabled");
    		JCoreLogger.Log('*', sFunctionName, false, jposex);
    		throw jposex;
		}
		
		if(!capStatisticsReporting)
		{
    		JposException jposex = new JposException(JposConst.JPOS_E_ILLEGAL, "Statistics Reporting not supported");
    		JCoreLogger.Log('*', sFunctionName, false, jposex);
    		throw jposex;
		}		
    	// Every name is validated before anything is reset, so one unknown name rejects the whole
    	// call with no reset done. Example: for "GoodWeightReadCount,Foo", the first entry sets
    	// bResetGoodWeight, then Foo clears bStatisticsValid, and the call throws before resetStat
    	// runs.
    	boolean bStatisticsValid = true;
    	boolean bResetGoodWeight = false;
    	// An empty list selects every statistic the service knows, which here means
    	// GoodWeightReadCount.
    	if(sStatistics.isEmpty())
    		bResetGoodWeight = bStatisticsValid = true;
    	else    	
    	{
    		// U_ selects the same counter as its full name, and M_ is accepted but maps to
    		// nothing. Empty entries from doubled commas are ignored rather than rejected.
    		for(String sStat: sStatistics.split(","))
    		{
    			if(sStat.equals("GoodWeightReadCount"))
    				bResetGoodWeight = true;
    			else
    				if(sStat.equals("M_"))
    				{
    				}
    				else
    					if(sStat.equals("U_"))
    						bResetGoodWeight = true;
    					else
    						if(!sStat.isEmpty())
    							bStatisticsValid = false;
    		}
    	}
    	
    	if(!bStatisticsValid)
    	{
			JposException jposex = new JposException(JposConst.JPOS_E_ILLEGAL, "Named Statistic(s) is(are) not defined");
			JCoreLogger.Log('*', sFunctionName, false, jposex);
			throw jposex;
    	}
    	if(bResetGoodWeight)
    	{
    		// RSM attribute id of GoodWeightReadCount
    		resetStat(ArgStruct.SCALE_STABLE_WEIGHT_COUNT);
    	}
		JCoreLogger.Log('-', sFunctionName, false);
    }
    
    /**
     * Sends a one-element request list with the attribute id to getRSMAttributes, then reads
     * intValue from the list's first element, or 0 if that element is null. Only
     * retrieveStatistics uses it, for logging, so it makes a second device read after the XML is
     * built.
     */
    private int getGoodWeightReadCount()
    {
    	List<ScaleServiceImpl.ScaleRSMValue> vRSMValues;
    	ScaleServiceImpl.ScaleRSMValue rsmvalue = new ScaleServiceImpl.ScaleRSMValue();
    	// RSM attribute id of GoodWeightReadCount
    	rsmvalue.iAttrId = ArgStruct.SCALE_STABLE_WEIGHT_COUNT;
    	vRSMValues = new LinkedList<ScaleServiceImpl.ScaleRSMValue> ();
    	vRSMValues.add(rsmvalue);
    	getRSMAttributes(vRSMValues);
    	return vRSMValues.get(0) != null? vRSMValues.get(0).intValue: 0;
    }

	/**
	 * asStatistics is an in-out parameter: element 0 holds the comma-separated names on entry and
	 * is replaced by the XML on return, so the array must have exactly one element. This argument
	 * check runs before the open, claimed, connected and enabled checks, so a wrong array fails
	 * with JPOS_E_ILLEGAL even on a closed service.
	 */
	@Override
	public void retrieveStatistics(String[] asStatistics) throws JposException {
		String sFunctionName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', sFunctionName, false, (Object[]) asStatistics);
		
		if(asStatistics == null || asStatistics.length != 1)
		{
			JCoreLogger.Log(false, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_ILLEGAL, "RetrieveStatistics", "The input buffer is null or empty.");
    		JposException jposex = new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid input parameters");
    		JCoreLogger.Log('*', sFunctionName, false, "RetrieveStatistics : Invalid input parameters.");
    		throw jposex;
		}
		else
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "RetrieveStatistics started.");
		
		if(!isOpen)
		{
    		JposException jposex = new JposException(JposConst.JPOS_E_CLOSED, "Device is not opened");
    		JCoreLogger.Log('*', sFunctionName, false, "RetrieveStatistics : Device is not opened.");
    		throw jposex;
		}
		
		if(false == claimed)
		{
    		JposException jposex = new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
    		JCoreLogger.Log('*', sFunctionName, false, "RetrieveStatistics : Device is not claimed.");
    		throw jposex;
		}
		
		if(SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE)
		{
    		JposException jposex = new JposException(JposConst.JPOS_E_NOHARDWARE, "Device is not connected");
    		JCoreLogger.Log('*', sFunctionName, false, "RetrieveStatistics : Device is not connected.");
    		throw jposex;
		}

		
		if(false == deviceEnabled)
		{
    		JposException jposex = new JposException(JposConst.JPOS_E_DISABLED, "Device is disabled");
    		JCoreLogger.Log('*', sFunctionName, false, "RetrieveStatistics : Device is disabled.");
    		throw jposex;
		}
		
		if(!capStatisticsReporting)
		{
    		JposException jposex = new JposException(JposConst.JPOS_E_ILLEGAL, "Statistics Reporting is not supported");
    		JCoreLogger.Log('*', sFunctionName, false, "RetrieveStatistics : Statistics Reporting is not supported.");
    		throw jposex;
		}
		
		// If the XML builder throws, asStatistics[0] keeps its input text.
		asStatistics[0] = generateRetrieveStastisticsOutputXML(asStatistics[0]);
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "Name: GoodWeightReadCount");
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "Value: " + getGoodWeightReadCount());
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "RetrieveStatistics completed.");

		JCoreLogger.Log('-', sFunctionName, false);
	}
	
	/**
	 * Reads GoodWeightReadCount once, then validates the requested names and builds the UPOSStat
	 * XML with an Event section and an Equipment section.
	 */
	private String generateRetrieveStastisticsOutputXML(String in_sStastistics) throws JposException
	{	
		List<ScaleServiceImpl.ScaleRSMValue> vRSMValues;
		ScaleServiceImpl.ScaleRSMValue rsmvalue = new ScaleServiceImpl.ScaleRSMValue();
		
		rsmvalue.clean();
		// RSM attribute id of GoodWeightReadCount
		rsmvalue.iAttrId = ArgStruct.SCALE_STABLE_WEIGHT_COUNT;
		vRSMValues = new LinkedList<ScaleServiceImpl.ScaleRSMValue> ();
		vRSMValues.add(rsmvalue);
		getRSMAttributes(vRSMValues);
		int iGoodWeightReadCount = vRSMValues.get(0).intValue;		
		
		String sStat[];
		List<String> vsUnknown = new LinkedList<String>();
		// GoodWeightReadCount is reported when named explicitly, via "U_" or via an empty entry
		boolean bDefinedStat = false;

		// split keeps a single empty entry for an empty input, so "" selects GoodWeightReadCount.
		// Trailing empty entries are dropped, so "M_," yields only "M_".
		sStat = in_sStastistics.split(",");
		
		for(String sStatSpecified : sStat)
		{
			// The pattern allows only letters and digits, and an empty entry also matches. The
			// underscore names U_ and M_ therefore need their own exceptions, and anything else,
			// such as "Good-Weight", is rejected at once.
			if(!sStatSpecified.matches("^[a-zA-Z0-9]*$") && !sStatSpecified.equals("U_") && !sStatSpecified.equals("M_"))
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid statistics");
			if(sStatSpecified.equals("GoodWeightReadCount"))
			{
				bDefinedStat = true;
			}
			else
				if(sStatSpecified.equals("U_"))
				{
					bDefinedStat = true;
				}
				else
					if(sStatSpecified.equals(""))
					{
						bDefinedStat = true;
					}
					else
					if(sStatSpecified.equals("M_"))
					{
					}
					else
						vsUnknown.add(sStatSpecified);
		}
		// Unknown names are collected rather than thrown in the loop. The check after the
		// Parameter block throws before anything is returned, so no partial XML leaves this
		// method. With only "M_", the Event element is emitted with no Parameter.
		StringBuilder sb = new StringBuilder();
		sb.append("<UPOSStat>\n");
		sb.append("    <Event>\n");
		if(bDefinedStat)
		{
			sb.append("        <Parameter>\n");
			sb.append("            <Name>GoodWeightReadCount</Name>\n");
			sb.append("            <Value>" + iGoodWeightReadCount + "</Value>\n");
			sb.append("        </Parameter>\n");
		}
		
		if(!vsUnknown.isEmpty())
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Named statistic(s) are not defined");
		}
		// ModelName, SerialNumber and FirmwareRevision come from inherited fields.
		String sUposVersion = getUposServiceVersionText(getDeviceServiceVersion());
		sb.append("    </Event>\n");
		sb.append("    <Equipment>\n");
		sb.append("        <UnifiedPOSVersion>" + sUposVersion + "</UnifiedPOSVersion>\n");
		sb.append("         <DeviceCategory UPOS=\"Scale\"/>\n");
		sb.append("         <ManufacturerName>Acme Devices</ManufacturerName>\n");
		sb.append("         <ModelName>" + modelNumber + "</ModelName>\n");
		sb.append("         <SerialNumber>" + serialNumber + "</SerialNumber>\n");
		sb.append("         <FirmwareRevision>" + firmwareVersion + "</FirmwareRevision>\n");
		sb.append("         <Interface>USB</Interface>\n"); 
		sb.append("     </Equipment>\n");
		sb.append("</UPOSStat>\n"); 
		return sb.toString();
	}
	
	/**
	 * Splits a packed version number into major.minor.revision; minor and revision are computed
	 * after subtracting a fixed 1000000. Example: 1014001 gives major 1, minor 14001/1000 = 14 and
	 * revision (1014001-1000000-14000)/10 = 0, so the result is "1.14.0".
	 */
	private String getUposServiceVersionText (int uPOSversion)
	{
		int iMajor = uPOSversion / 1000000;
		int iMinor = (uPOSversion - 1000000) / (1000);
		int iRevision = (uPOSversion - 1000000 - 1000 * iMinor ) / 10;
		return iMajor + "." + iMinor + "." + iRevision;
	}

	/**
	 * Uses the same check order as resetStatistics, then validates name=value entries;
	 * capUpdateStatistics is not checked. sStatistics must be non-null and non-empty.
	 */
	@Override
	public void updateStatistics(String sStatistics)
			throws JposException {
		String sFunctionName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', sFunctionName, false, sStatistics);
		
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "updateStatistics");
		
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "retrieveStatistics");
		
        if(!isOpen) {
			JposException jposex = new JposException(JposConst.JPOS_E_CLOSED, "Device not opened");
			JCoreLogger.Log('*', sFunctionName, false, jposex);
			throw jposex;
		}
		
		if(false == claimed)
		{
    		JposException jposex = new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device not Claimed");
    		JCoreLogger.Log('*', sFunctionName, false, jposex);
    		throw jposex;
		}
		
    	// Check if the device is connected
    	if(SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE)
    	{
    		JposException jposex = new JposException(JposConst.JPOS_E_NOHARDWARE, "Device not connected");
    		JCoreLogger.Log('*', sFunctionName, false, jposex);
    		throw jposex;
    	}    
		if(false == deviceEnabled)
		{
    		JposException jposex = new JposException(JposConst.JPOS_E_DISABLED, "Device not Enabled");
    		JCoreLogger.Log('*', sFunctionName, false, jposex);
    		throw jposex;
		}
		
		if(!capStatisticsReporting)
		{
    		JposException jposex = new JposException(JposConst.JPOS_E_ILLEGAL, "Statistics Reporting not supported");
    		JCoreLogger.Log('*', sFunctionName, false, jposex);
    		throw jposex;
		}	
    	if (sStatistics.isEmpty())
    	{
    		JposException jposex = new JposException(JposConst.JPOS_E_ILLEGAL, "Stastistics invalid parameter");
    		JCoreLogger.Log('*', sFunctionName, false, jposex);
    		throw jposex; 
    	}
    	
    	// Input that starts with two double quotes followed by = is rejected with its own message
    	// before the entries are parsed.
    	if(sStatistics.startsWith("\"\"="))
    	{
    		JposException jposex = new JposException(JposConst.JPOS_E_ILLEGAL, "Statistics update does not support for GoodReadWeightCount");
    		JCoreLogger.Log('*', sFunctionName, false, jposex);
    		throw jposex; 
    	}
    	// Both flags are gathered over all entries before any decision. GoodWeightReadCount= and
    	// U_= mark the list as not updatable, M_= passes, and any other non-empty entry marks it
    	// as undefined.
    	boolean bStatUpdatable = true;
    	boolean bStatDefined = true;
		String sStat[] = null;

		sStat = sStatistics.split(",");
		for(String sStatWithValue : sStat)
		{
			if(sStatWithValue.startsWith("GoodWeightReadCount="))
				bStatUpdatable = false;
			else
				if(sStatWithValue.startsWith("M_="))
				{
				}
				else
					if(sStatWithValue.startsWith("U_="))
						bStatUpdatable = false;
					else
						if(!sStatWithValue.isEmpty())
							bStatDefined = false;
		}
		// An undefined name takes precedence: "GoodWeightReadCount=5,Foo=1" clears both flags but
		// reports "not defined". A list made only of M_= entries passes every check, and the
		// method returns after logging.
		if(!bStatUpdatable || !bStatDefined)
		{
			if(!bStatDefined)
			{
				JposException jposex = new JposException(JposConst.JPOS_E_ILLEGAL, "Named statistic(s) are not defined");	    		
				JCoreLogger.Log('*', sFunctionName, false, jposex);
				throw jposex;
			}
			else
				if(!bStatUpdatable)
				{
					JposException jposex = new JposException(JposConst.JPOS_E_ILLEGAL, "Named statistic(s) cannot be updated");	    		
					JCoreLogger.Log('*', sFunctionName, false, jposex);
					throw jposex;
				}				
		}
		
		JCoreLogger.Log('-', sFunctionName, false);
	}	
}
