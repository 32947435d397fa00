/*
 * Adds the UnifiedPOS 1.9 scale members to ScaleService18Impl: the live-weight property, status
 * notification and the firmware capabilities. Firmware comparison and update are reported as
 * unsupported: both capability getters return false and both methods always throw JPOS_E_ILLEGAL.
 * Status notification depends on the inherited capStatusUpdate flag and on scaleEventQueue,
 * readLiveWeight and threadReadLiveWeight, which setStatusNotify changes only while the device is
 * disabled. Unlike the 1.8 getters, the capability getters here check for missing hardware before
 * checking that the service is open.
 */
package com.zebra.jpos.service.scale;

import com.zebra.jpos.serviceonscale.SvcAbstractService;
import com.zebra.log.scale.JCoreLogger;

import java.util.Arrays;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScaleConst;
import jpos.services.ScaleService19;

public class ScaleService19Imp extends ScaleService18Impl implements
        ScaleService19 {

	/**
	 * Hardware is checked before open state, so a closed service with no hardware reports
	 * JPOS_E_NOHARDWARE. The method returns false whenever both checks pass.
	 */
	public boolean getCapCompareFirmwareVersion() throws JposException {
		String sFunctionName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', sFunctionName, false);
		
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "getCapCompareFirmware");
    	// Check if the device is connected
        if(SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE)
        {
    		JposException jposex = new JposException(JposConst.JPOS_E_NOHARDWARE, "Device not connected");
    		JCoreLogger.Log('*', sFunctionName, false, jposex);
    		throw jposex;
        }
        if (!isOpen) {
			JposException jposex = new JposException(JposConst.JPOS_E_CLOSED, "Service not opened");
			JCoreLogger.Log('*', sFunctionName, false, jposex);
			throw jposex;
        } 
		JCoreLogger.Log('-', sFunctionName, false, false);
		return false;	    
	}

	/**
	 * Returns the inherited capStatusUpdate flag, which getStatusNotify and setStatusNotify check
	 * before anything else.
	 */
	public boolean getCapStatusUpdate() throws JposException {
		String sFunctionName;
		sFunctionName =  Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', sFunctionName, false);
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "getCapStatusUpdate");
    	// Check if the device is connected
        if(SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE)
        {
    		JposException jposex = new JposException(JposConst.JPOS_E_NOHARDWARE, "Device not connected");
    		JCoreLogger.Log('*', sFunctionName, false, jposex);
    		throw jposex;
        }
        if (!isOpen) {
			JposException jposex = new JposException(JposConst.JPOS_E_CLOSED, "Service not open");
			JCoreLogger.Log('*', sFunctionName, false, jposex);
			throw jposex;
        }
		JCoreLogger.Log('-', sFunctionName, false, capStatusUpdate);
    	return capStatusUpdate;
	}

	/**
	 * Uses the same checks as getCapCompareFirmwareVersion and likewise returns false, matching
	 * updateFirmware, which always throws.
	 */
	public boolean getCapUpdateFirmware() throws JposException {
		String sFunctionName;
		sFunctionName =  Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', sFunctionName, false);
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "getCapUpdateFirmware");
    	// Check if the device is connected
        if(SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE)
        {
    		JposException jposex = new JposException(JposConst.JPOS_E_NOHARDWARE, "Device not connected");
    		JCoreLogger.Log('*', sFunctionName, false, jposex);
    		throw jposex;
        }
        if (!isOpen) {
			JposException jposex = new JposException(JposConst.JPOS_E_CLOSED, "Service not open");
			JCoreLogger.Log('*', sFunctionName, false, jposex);
			throw jposex;
        }
		JCoreLogger.Log('-', sFunctionName, false, false);
    	return false;
	}

	/**
	 * Requires open, claimed and enabled, in that order, but does not check
	 * SvcAbstractService.state. Returns the inherited scaleLiveWeight, which setStatusNotify
	 * resets to 0 when notification is disabled.
	 */
	public int getScaleLiveWeight() throws JposException {
		String sFunctionName =  Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', sFunctionName, false);
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "getScaleLiveWeight");

    	if (false == isOpen)
    	{
			JposException jposex = new JposException(JposConst.JPOS_E_CLOSED, "Device not Opened");
			JCoreLogger.Log('*', sFunctionName, false, jposex);
			throw jposex;
    	}
		
		if(false == claimed)
		{
    		JposException jposex = new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device not Claimed");
    		JCoreLogger.Log('*', sFunctionName, false, jposex);
    		throw jposex;
		}
		
		if(false == deviceEnabled)
		{
    		JposException jposex = new JposException(JposConst.JPOS_E_DISABLED, "Device not Enabled");
    		JCoreLogger.Log('*', sFunctionName, false, jposex);
    		throw jposex;
		}
		JCoreLogger.Log('-', sFunctionName, false, scaleLiveWeight);
    		
    	return scaleLiveWeight;
	}

	/**
	 * The capability check comes first, so without capStatusUpdate the call fails with
	 * JPOS_E_ILLEGAL even on a closed or disconnected service.
	 */
	public int getStatusNotify() throws JposException {
		String sFunctionName =  Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', sFunctionName, false);
		
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "getStatusNotify");
		
		if (false == capStatusUpdate)
		{
			JposException jposex = new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported yet.");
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
        if (!isOpen) {
			JposException jposex = new JposException(JposConst.JPOS_E_CLOSED, "Service not open");
			JCoreLogger.Log('*', sFunctionName, false, jposex);
			throw jposex;
        }

		JCoreLogger.Log('-', sFunctionName, false, statusNotify);
    	return statusNotify;
	}

	/**
	 * Allowed only while the device is disabled; checks run in the order capability, hardware,
	 * open, enabled. SCAL_SN_ENABLED only turns on status events in scaleEventQueue, while
	 * SCAL_SN_DISABLED also stops the live-weight thread and clears scaleLiveWeight. Any other
	 * value fails with JPOS_E_FAILURE and leaves statusNotify unchanged.
	 */
	public void setStatusNotify(int iStatusNotify) throws JposException {
		String sFunctionName =  Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', sFunctionName, false, iStatusNotify);
	
		int updatedFrequency;
		updatedFrequency = iLiveWeightFrequency;
		
		// Only InterruptedException from the thread join is caught here; the JposExceptions thrown
		// inside the block propagate to the caller.
		try
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "setStatusNotify");
			
			if (false == this.capStatusUpdate)
			{
				JposException jposex = new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported yet.");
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
            // If this method is called when the Device service is not open, 
            // a Closed exception is thrown:
            if (!this.isOpen) {
                JposException jposex = new JposException(JposConst.JPOS_E_CLOSED, "Service not open");
                JCoreLogger.Log('*', sFunctionName, false, jposex);
                throw jposex;
            }
            
            if (this.deviceEnabled)
            {
      			JposException jposex = new JposException(JposConst.JPOS_E_ILLEGAL, "The device is already enabled");
      			JCoreLogger.Log('*', sFunctionName, false, jposex);
      			throw jposex;
      		}
            
	    		switch (iStatusNotify) {
	    		case ScaleConst.SCAL_SN_ENABLED:
	    			this.scaleEventQueue.setbStatusEventEnabled(true);
	    			break;
				case ScaleConst.SCAL_SN_DISABLED:
	    			this.scaleEventQueue.setbStatusEventEnabled(false);
					if (this.readLiveWeight != null )
					{
		          		 JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "Terminating live weight thread StatusNotify set to SCAL_SN_DISABLED");
						 // Termination is requested and joined only if it was not already
						 // requested, but the thread references are cleared in either case.
						 if( !(readLiveWeight.getThreadTerminationRequested()) )
						 {
							 readLiveWeight.terminateTheThread();
							 // join waits for the live-weight thread to finish before the
							 // references are dropped and scaleLiveWeight is zeroed.
							 threadReadLiveWeight.join();
						 }
						 readLiveWeight = null;  
						 threadReadLiveWeight = null;
					}
					
					scaleLiveWeight = 0;
					
					break;
	    		default:
	    			JposException jposex = new JposException(JposConst.JPOS_E_FAILURE, "Invalid value");
	    			JCoreLogger.Log('*', sFunctionName, false, jposex);
	    			throw jposex;
	    		}
	    		// The value is stored only after the switch has accepted it and, for
	    		// SCAL_SN_DISABLED, after the thread has been stopped.
	    		statusNotify = iStatusNotify;
					    	
		}
		catch(InterruptedException  e)
		{
			JCoreLogger.Log('*', sFunctionName, false, e);
			// If join is interrupted, status events are already off in the queue but statusNotify
			// keeps its old value, and the method returns normally with the interrupt flag
			// restored.
			Thread.currentThread().interrupt();
		}
		JCoreLogger.Log('-', sFunctionName, false);			
	}

	/**
	 * Always throws JPOS_E_ILLEGAL without checking device state or writing to result.
	 */
	public void compareFirmwareVersion(String firmwareFileName, int[] result)
			throws JposException {
		String sFunctionName =  Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', sFunctionName, false, firmwareFileName, Arrays.toString(result));
		
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "compareFirmwareVersion");
		JposException jposex = new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported yet.");
		JCoreLogger.Log('*', sFunctionName, false, jposex);
		throw jposex;
    		
	}

	/**
	 * Always throws JPOS_E_ILLEGAL; firmwareFileName is only logged.
	 */
	public void updateFirmware(String firmwareFileName) throws JposException {
		String sFunctionName =  Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', sFunctionName, false, firmwareFileName);
		
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "updateFirmware");

		JposException jposex = new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported yet.");
		JCoreLogger.Log('*', sFunctionName, false, jposex);
		throw jposex;
	    		
	}

}
