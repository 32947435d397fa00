/*
 * Firmware capabilities and operations of the JavaPOS 1.9 scanner interface, the highest level of
 * the service chain in this package. The two capability getters return the superclass flags
 * _fCapCompareFWVer and _fCapUpdateFW after the usual open check and entry and exit logging.
 * compareFirmwareVersion and updateFirmware do no firmware work: each only logs a JPOS_E_ILLEGAL
 * "not supported" error.
 */
package com.zebra.jpos.service.scanner;

import com.zebra.log.scanner.JCoreLogger;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.ScannerService19;

public class ScannerService19Impl  extends ScannerService18Impl implements ScannerService19 {

	@Override
	public boolean getCapCompareFirmwareVersion() throws JposException {
		String func = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+',func,false,new Object[] { _ecbs.getEventSource() });        
        if( !_fOpened )
	        JCoreLogger.Log(true,JCoreLogger.JCL_ERROR,JposConst.JPOS_E_CLOSED,new Object[] { _ecbs.getEventSource(),"Service is not open" });
		
		JCoreLogger.Log('-',func,false, new Object[] {_ecbs.getEventSource(),"getCapCompareFirmwareVersion : " + _fCapCompareFWVer});
		return _fCapCompareFWVer;
	}

	@Override
	public boolean getCapUpdateFirmware() throws JposException {
		String func = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+',func,false,new Object[] { _ecbs.getEventSource() });        
        if( !_fOpened )
	        JCoreLogger.Log(true,JCoreLogger.JCL_ERROR,JposConst.JPOS_E_CLOSED,new Object[] { _ecbs.getEventSource(),"Service is not open" });
		
		JCoreLogger.Log('-',func,false,new Object[] {_ecbs.getEventSource(),"getCapUpdateFirmware : " + _fCapUpdateFW});
		return _fCapUpdateFW;
	}

	/**
	 * The result array is never written, so callers get back whatever values they passed in.
	 */
	@Override
	public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
		
		String func = Thread.currentThread().getStackTrace()[1].getMethodName();		
        JCoreLogger.Log('+',func,false,new Object[] { _ecbs.getEventSource(),firmwareFileName,result});
        
        // No open, claim or enable check comes before this error, so it is reported in every
        // state.
        JCoreLogger.Log(true,JCoreLogger.JCL_ERROR,JposConst.JPOS_E_ILLEGAL,new Object[] { _ecbs.getEventSource(), "Method is not supported by this service"});
        JCoreLogger.Log('-',func,false,new Object[] { _ecbs.getEventSource()});         
		
	}

	@Override
	public void updateFirmware(String firmwareFileName) throws JposException {
		
		String func = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+',func,false,new Object[] { _ecbs.getEventSource(),firmwareFileName});
        // As in compareFirmwareVersion, the file name is logged on entry but the file is never
        // opened.
        JCoreLogger.Log(true,JCoreLogger.JCL_ERROR,JposConst.JPOS_E_ILLEGAL,new Object[] { _ecbs.getEventSource(), "Method is not supported by this service"});
        JCoreLogger.Log('-',func,false,new Object[] { _ecbs.getEventSource()});        

	}
}
