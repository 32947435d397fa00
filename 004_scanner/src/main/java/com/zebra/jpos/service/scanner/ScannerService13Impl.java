/*
 * Power-reporting properties of the JavaPOS scanner service, built on state kept by the superclass
 * chain: _fOpened, _fClaimed, the enable flag in _seqEvents, the scanner device and the status
 * event queue in _statusEvents. The getters log entry and exit with the calling method's name and
 * report JPOS_E_CLOSED through the logger when the service is not open. setPowerNotify is meant to
 * be called while the device is disabled, and it copies the chosen mode into _statusEvents so that
 * the queue starts or stops accepting power events. getPowerState works out its answer from claim,
 * enable and attached-scanner state on each call instead of caching it.
 */
package com.zebra.jpos.service.scanner;

import com.zebra.log.scanner.JCoreLogger;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.ScannerService13;

public abstract class ScannerService13Impl extends ScannerService12Impl implements ScannerService13{

	public int getCapPowerReporting() throws JposException {
		// Index 1 of the stack trace is the frame of the method running this line, because index 0
		// is getStackTrace itself, so func holds "getCapPowerReporting" for the entry and exit log
		// lines.
		String func = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+',func,false,new Object[] { _ecbs.getEventSource() });
		if( !_fOpened )
	         JCoreLogger.Log( true,JCoreLogger.JCL_ERROR,JposConst.JPOS_E_CLOSED, new Object[] { _ecbs.getEventSource(),"Service is not open"});			
		
		JCoreLogger.Log('-',func,false,new Object[] { _ecbs.getEventSource(), "getCapPowerReporting : "+ _iCapPowerReporting});
		return _iCapPowerReporting;
	}

	
	public int getPowerNotify() throws JposException {
		String func = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+',func,false,new Object[] { _ecbs.getEventSource() });
		if( !_fOpened )
	         JCoreLogger.Log(true,JCoreLogger.JCL_ERROR,JposConst.JPOS_E_CLOSED,new Object[] { _ecbs.getEventSource() , "Service is not open" });
		
		JCoreLogger.Log('-',func,false,new Object[] { _ecbs.getEventSource(),"getPowerNotify : "+_iPowerNotify});
		return _iPowerNotify;
	}

	public void setPowerNotify( int powerNotify ) throws JposException {
		String func = Thread.currentThread().getStackTrace()[1].getMethodName();		

		// The value is checked before the open state, so an out-of-range value such as 5 is
		// rejected with JPOS_E_ILLEGAL even on a closed service.
		if( powerNotify != JposConst.JPOS_PN_ENABLED && powerNotify != JposConst.JPOS_PN_DISABLED )
			throw new JposException( JposConst.JPOS_E_ILLEGAL , "Invalid state");

		if( !_fOpened )
			JCoreLogger.Log(true,JCoreLogger.JCL_ERROR,JposConst.JPOS_E_CLOSED, new Object[] { _ecbs.getEventSource() , "Service is not open" });        

		else if(_seqEvents._fEnabled)        	
			JCoreLogger.Log(true,JCoreLogger.JCL_ERROR,JposConst.JPOS_E_ILLEGAL, new Object[]{ _ecbs.getEventSource() , "Device is already enabled" });        

		else if( ( _iCapPowerReporting == JposConst.JPOS_PR_NONE ) && (powerNotify != JposConst.JPOS_PN_DISABLED) )
			JCoreLogger.Log(true,JCoreLogger.JCL_ERROR,JposConst.JPOS_E_ILLEGAL, new Object[] { _ecbs.getEventSource() , "Service does not support power notifications"});
			
		else
		{	
			_iPowerNotify = powerNotify;

			//Enable PNP status event notification
			_statusEvents.powNotificationEnabled = (_iPowerNotify == JposConst.JPOS_PN_ENABLED);
			
			JCoreLogger.Log(true,JCoreLogger.JCL_NOTICE,0, new Object[] { _ecbs.getEventSource() , "setPowerNotify : " + (powerNotify == JposConst.JPOS_PN_ENABLED)} );
		}
		JCoreLogger.Log('-',func,false,new Object[] { _ecbs.getEventSource() });
	}


     public int getPowerState() throws JposException {
    	    	 
    	 String func = Thread.currentThread().getStackTrace()[1].getMethodName();
    	 JCoreLogger.Log('+',func,false,new Object[] { _ecbs.getEventSource() });

		 // The state stays JPOS_PS_UNKNOWN unless notification is on, the device is claimed and
		 // the device is enabled, all three at once.
		 int powerState = JposConst.JPOS_PS_UNKNOWN;  		 
		 
		 if(_iPowerNotify != JposConst.JPOS_PN_DISABLED && _fClaimed && _seqEvents._fEnabled)
		 {
		 
			 // Once the state is tracked it starts as offline and becomes online only if a scanner
			 // device exists and its AllScanners list has at least one entry; a null or empty list
			 // leaves it offline.
			 powerState = JposConst.JPOS_PS_OFF_OFFLINE; 

			 if( _scnDvc != null)
			 { 
				 // The device object is cast to USBScannerWin32 to reach its list of attached
				 // scanners.
				 USBScannerWin32 uscnr = (USBScannerWin32)_scnDvc;	
				 
				 if( uscnr.AllScanners != null && uscnr.AllScanners.size() != 0){ //scanners attached
					 powerState = JposConst.JPOS_PS_ONLINE; 
				 }
			 }

		}			
		JCoreLogger.Log('-',func,false,new Object[] { _ecbs.getEventSource(),"getPowerState : " + getPowerStateText(powerState)});		
		return powerState;
	}
     
    /**
     * Maps the three power state constants to their names for logging; any other value gives an
     * empty string.
     */
    private String getPowerStateText( int powerStateValue){
		String powerState = new String(""); 
		switch ( powerStateValue){
			case JposConst.JPOS_PS_UNKNOWN:
				powerState = "JPOS_PS_UNKNOWN";
			break;
			case JposConst.JPOS_PS_ONLINE:
				powerState = "JPOS_PS_ONLINE";
			break;	
			case JposConst.JPOS_PS_OFF_OFFLINE:
				powerState = "JPOS_PS_OFF_OFFLINE";
			break;				
		}
		return powerState;
	}

}
