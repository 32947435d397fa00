/*
 * JavaPOS 1.12 scanner service level, which adds the service version reported to applications.
 */
package com.zebra.jpos.service.scanner;

import com.zebra.log.scanner.JCoreLogger;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.ScannerService112;

public class SymScannerSvc112 extends ScannerService111Impl implements
		ScannerService112 {
	
	/**
	 * Follows the UnifiedPOS encoding major*1000000 + minor*1000 + build, so 1012000 reads as
	 * 1.12.0.
	 */
	protected int _iServiceVer = 1012000;


	public int getDeviceServiceVersion() throws JposException {
		// The version is logged before the open check, and the value is returned after it.
		JCoreLogger.Log('+',Thread.currentThread().getStackTrace()[1].getMethodName(),false, new Object[] { _ecbs.getEventSource(),"getDeviceServiceVersion : " + _iServiceVer});

        if( !_fOpened )
            JCoreLogger.Log( true,JCoreLogger.JCL_ERROR,JposConst.JPOS_E_CLOSED,new Object[] { _ecbs.getEventSource() ,"Service is not open"});

		return(_iServiceVer);
	}

}
