/*
 * Calls the scale service's static DirectIO entry with a null or an empty data array and expects
 * the commands to succeed without one.
 */
package com.zebra.jpos.serviceonscale;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.zebra.jpos.jniscale.JCoreScale;
import com.zebra.jpos.serviceonscale.directio.DirectIOCommand;

/**
 * Runs against the simulated scale of libcs-jniscale.so.
 */
public class SvcDirectIOTest
{
	@Test
	public void getScannersWithoutDataArraySucceeds() throws Exception
	{
		StringBuffer nullData = new StringBuffer();
		// A null array and an empty array must both still fill the buffer with the device list.
		SvcDirectIO.directIO(DirectIOCommand.DIO_GET_SCANNERS, null, 0, nullData);
		assertTrue(nullData.toString().contains("<scanners>"));

		StringBuffer emptyData = new StringBuffer();
		SvcDirectIO.directIO(DirectIOCommand.DIO_GET_SCANNERS, new int[0], 0, emptyData);
		assertTrue(emptyData.toString().contains("<scanners>"));
	}

	@Test
	public void commandWithoutDataArraySucceeds() throws Exception
	{
		// The scale library is initiated before the store command is sent.
		JCoreScale.jcoreScanner.Initiate();
		SvcDirectIO.directIO(DirectIOCommand.DIO_RSM_ATTR_STORE, null, 0, new StringBuffer());
		SvcDirectIO.directIO(DirectIOCommand.DIO_RSM_ATTR_STORE, new int[0], 0, new StringBuffer());
	}
}
