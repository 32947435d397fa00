/*
 * Extends the 1.12 scale service to report service version 1.13 and to read and write the
 * zeroValid property. Each accessor checks the inherited isOpen flag and the shared
 * SvcAbstractService.state before it touches data. The zeroValid accessors are synchronized on the
 * service instance.
 */
package com.zebra.jpos.service.scale;

import com.zebra.jpos.serviceonscale.SvcAbstractService;
import com.zebra.log.scale.JCoreLogger;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.ScaleService113;

public class ScaleService113Impl extends ScaleService112Impl implements ScaleService113
{
	protected int deviceServiceVersion;
	
	public ScaleService113Impl()
	{
		// JavaPOS encodes versions as major*1000000 + minor*1000 + build, so 1013000 reads as
		// 1.13.0.
		deviceServiceVersion = 1013000;
	}
	
    @Override
    public int getDeviceServiceVersion() throws JposException
    {
    	
    	String methodName = Thread.currentThread( ).getStackTrace( )[1].getMethodName( );
		JCoreLogger.Log('+',methodName,false);

		
		// These conditions are passed to JCoreLogger.Log rather than thrown here, and the
		// no-hardware check comes before the closed check.
		if ( SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE )
			JCoreLogger.Log( true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_NOHARDWARE, "Device not connected" );
		if ( !isOpen )
			JCoreLogger.Log( true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_CLOSED, "Device not opened" );
		

		JCoreLogger.Log('-',methodName,false,"getDeviceServiceVersion : "+deviceServiceVersion);
		
        return deviceServiceVersion;
    }
    
	public synchronized boolean getZeroValid() throws JposException 
	{
		String methodName = Thread.currentThread( ).getStackTrace( )[1].getMethodName( );
		JCoreLogger.Log('+',methodName,false);

		JCoreLogger.Log(false, JCoreLogger.JCL_NOTICE, 2, "getZeroValid");

		// Closed is checked before no-hardware, so a closed service with no hardware reports
		// JPOS_E_CLOSED.
		if( !isOpen ) {
			JposException ex = new JposException( JposConst.JPOS_E_CLOSED, "Device not opened" );
			JCoreLogger.Log('*',methodName,false,ex );
			throw ex;
		}
		if ( SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE ) {
			JposException ex = new JposException( JposConst.JPOS_E_NOHARDWARE, "Device not connected" );
			JCoreLogger.Log('*',methodName,false,ex );
			throw ex;
		}
		
		JCoreLogger.Log('-',methodName,false,zeroValid);

		return zeroValid;
	}

	public synchronized void setZeroValid(boolean zeroValid) throws JposException 
	{	
		String methodName = Thread.currentThread( ).getStackTrace( )[1].getMethodName( );
		JCoreLogger.Log('+',methodName,false,zeroValid );

		JCoreLogger.Log(false, JCoreLogger.JCL_NOTICE, 2, "setZeroValid");
		if( !isOpen ) {
			JposException ex = new JposException( JposConst.JPOS_E_CLOSED, "Device not opened" );
			JCoreLogger.Log('*',methodName,false,ex );
			throw ex;
		}
		if ( SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE ) {
			JposException ex = new JposException( JposConst.JPOS_E_NOHARDWARE, "Device not connected" );
			JCoreLogger.Log('*',methodName,false,ex);
			throw ex;
		}

		// Stored only after both checks pass; zeroValid is an inherited field, and getZeroValid
		// returns this value.
		this.zeroValid = zeroValid;
		JCoreLogger.Log('-',methodName,false );
	}
	
	
}
