/*
 * Holds the shared property values and common getters for a JavaPOS device service, which
 * subclasses complete. The constructor builds the native argument structures, calls Initiate on
 * JCoreScale.jcoreScanner, and marks the service idle but not open. Every getter except getState
 * checks two things first: the static state field, which SvcPnpEventHandle rewrites on attach and
 * detach events, and the isOpen flag. A getter logs an error for missing hardware or a closed
 * device and then returns the stored value anyway. setJposEntry and getJposEntry keep the
 * configuration entry for package code.
 */
package com.zebra.jpos.serviceonscale;

import com.zebra.jpos.jniscale.ArgStruct;
import com.zebra.jpos.jniscanner.GetScannerArgStruct;
import com.zebra.jpos.jniscale.JCoreScale;
import com.zebra.jpos.jniscanner.OpenArgStruct;
import com.zebra.log.scale.JCoreLogger;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

////////////////////////////////////////////////////////////////////////
//
//
//                C O R E     S C A N N E R    L I B R A R Y
//
//
////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////
// FILE: SvcAbstractService.java
//
// DESC:  Defines service instance for the JPOS SCANNER device.
//
///////////////////////////////////////////////////////////////////////
public abstract class SvcAbstractService implements BaseService, JposServiceInstance {
	//***********************************************************************************
	// BaseService properties.
	//***********************************************************************************
	protected boolean capCompareFirmwareVersion = false;

	/**
	 * Has no initializer, so it stays 0 until a subclass sets it. The same holds for outputID,
	 * powerState, deviceControlVersion and powerNotify.
	 */
	protected int capPowerReporting;

	protected boolean capStatisticsReporting = true;

	protected boolean capUpdateFirmware = false;

	protected boolean capUpdateStatistics = true;

	protected String checkHealthText = ""; // opened item

	protected boolean claimed = false;

	protected int dataCount = 0;

	protected int outputID;

	protected int powerState; // opened item

	/**
	 * Static and volatile, so one value is shared by every service instance in the JVM and is
	 * written from the PnP polling thread. It can hold JPOS_E_NOHARDWARE, an error code, as well
	 * as a JposConst state.
	 */
	public static volatile int state = JposConst.JPOS_S_CLOSED;

	protected String deviceControlDescription = "";

	protected int deviceControlVersion;

	protected String deviceServiceDescription = "";

	/**
	 * Uses the JavaPOS version encoding major*1000000 + minor*1000 + build, so 1013000 reads as
	 * 1.13.0.
	 */
	protected int deviceServiceVersion = 1013000;

	protected String physicalDeviceDescription = "";

	protected String physicalDeviceName = "";

	//***********************************************************************************
	// Device state and event properties.
	//***********************************************************************************
	protected EventCallbacks eventCallBacks = null; // opened item

	protected boolean autoDisable = false; // opened Item

	protected boolean dataEventEnabled = false; // opened item

	protected boolean deviceEnabled = false; // opened item

	protected boolean freezeEvents = false; // opened item

	protected int powerNotify; // Opened item

	protected int maxDisplayTextChars = 0;

	protected JposEntry jposEntry = null;

	/**
	 * This and the two structures below are created once by the constructor and reused for the
	 * life of the instance. Only argStruct can be reset, through clearArgStruct.
	 */
	protected OpenArgStruct openArgStruct = null;

	protected ArgStruct argStruct = null;

	protected GetScannerArgStruct getScannerArgStruct = null;

	/**
	 * Set false by the constructor. Each checking getter logs "Device not opened" whenever it is
	 * false.
	 */
	public volatile boolean isOpen;

	//***********************************************************************************
	// Constructors
	//***********************************************************************************
	public SvcAbstractService() {
		// Field initializers have already run and left these fields null, so each structure is
		// created on every construction.
		if(null == openArgStruct)
		{
			openArgStruct = new OpenArgStruct();
		}
		if(null == argStruct)
		{
			argStruct = new ArgStruct();
		}
		if(null == getScannerArgStruct)
		{
			getScannerArgStruct = new GetScannerArgStruct();
		}		
		// Each new instance calls Initiate on the shared static jcoreScanner before it reports
		// itself idle.
		JCoreScale.jcoreScanner.Initiate();
		isOpen = false;
		// Writing the static state resets it for all instances, including a JPOS_E_NOHARDWARE
		// value set by an earlier PnP detach.
		state = JposConst.JPOS_S_IDLE;
        
	} 

	//***********************************************************************************
	// BaseService abstract methods
	//***********************************************************************************
	public String getCheckHealthText() throws JposException {
		// Only logs the condition. Neither check throws, so the current text is returned whatever
		// state and isOpen hold.
		if(state == JposConst.JPOS_E_NOHARDWARE) {
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_NOHARDWARE, "Device not connected");
		}
		if (!isOpen)
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_CLOSED, "Device not opened");
		}
		return checkHealthText;
	}

	public boolean getClaimed() throws JposException {
		// Logs the value at notice level before the checks, so the value is recorded even when the
		// checks log errors.
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "getClaimed : " + claimed);
		if(state == JposConst.JPOS_E_NOHARDWARE) {
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_NOHARDWARE, "Device not connected");
		}
		if (!isOpen)
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_CLOSED, "Device not opened");
		}
		return claimed;
	}

	public boolean getDeviceEnabled() throws JposException {
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "getDeviceEnabled : " + deviceEnabled);
		if(state == JposConst.JPOS_E_NOHARDWARE) {
			JCoreLogger.Log(false, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_NOHARDWARE, "Device not connected");
		}
		if (!isOpen)
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_CLOSED, "Device not opened");
		}
		return deviceEnabled;
	}

	public String getDeviceServiceDescription() throws JposException {
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "getDeviceServiceDescription : " + deviceServiceDescription);
		if(state == JposConst.JPOS_E_NOHARDWARE) {
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_NOHARDWARE, "Device not connected");
		}
		if (!isOpen)
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_CLOSED, "Device not opened");
		}
		return deviceServiceDescription;
	}

	public int getDeviceServiceVersion() throws JposException {
		if(state == JposConst.JPOS_E_NOHARDWARE) {
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_NOHARDWARE, "Device not connected");
		}
		if (!isOpen)
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_CLOSED, "Device not opened");
		}
		return deviceServiceVersion;
	}

	public boolean getFreezeEvents() throws JposException {
		if(state == JposConst.JPOS_E_NOHARDWARE) {
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_NOHARDWARE, "Device not connected");
		}
		if (!isOpen)
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_CLOSED, "Device not opened");
		}
		return freezeEvents;
	}

	public String getPhysicalDeviceDescription() throws JposException {
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "getPhysicalDeviceDescription : " + physicalDeviceDescription);
		if(state == JposConst.JPOS_E_NOHARDWARE) {
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_NOHARDWARE, "Device not connected");
		}
		if (!isOpen)
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_CLOSED, "Device not opened");
		}
		return physicalDeviceDescription;
	}

	public String getPhysicalDeviceName() throws JposException {
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "getPhysicalDeviceName : " + physicalDeviceName);
		if(state == JposConst.JPOS_E_NOHARDWARE) {
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_NOHARDWARE, "Device not connected");
		}
		if (!isOpen)
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_CLOSED, "Device not opened");
		}
		return physicalDeviceName;
	}

	/**
	 * Unlike the other getters, it checks neither state nor isOpen. It can therefore return the
	 * JPOS_E_NOHARDWARE code stored by the PnP thread.
	 */
	public int getState() throws JposException {
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "getState : " + state);
		return state;
	}

	public void deleteInstance() throws JposException {
	}

	//*******************************************************************
	// Method: setJposEntry
	//
	// Description: initialize the JPOS Entry, stored in member 'jposEntry.'
	//
	// Inputs:  jeIn	- JposEntry
	//
	// Returns: None
	//
	//*******************************************************************
	void setJposEntry(JposEntry jeIn) {
		jposEntry = jeIn;
	} 

	//*******************************************************************
	// Method: getJposEntry
	//
	// Description: retrieve JposEntry, stored in data member 'jposEntry.'
	//
	// Inputs: 		None
	//
	// Returns: Object containing the JPOS entry
	//
	//*******************************************************************
	JposEntry getJposEntry() {
		return jposEntry;
	} 

	//*******************************************************************
	// Method: 	clearArgStruct
	//
	// Description:	Calls the function that Resets
	//				structures to their default values.
	//
	// Inputs: 		none
	//
	// Returns: 	None
	//
	//*******************************************************************
	protected void clearArgStruct() {
		// Resets only this instance's argStruct. SvcDirectIO builds its own ArgStruct on each
		// call, so this has no effect there.
		argStruct.clearArgStruct();
	}
}
