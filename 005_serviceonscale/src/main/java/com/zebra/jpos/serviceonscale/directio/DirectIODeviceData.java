package com.zebra.jpos.serviceonscale.directio;

/**
 * Object argument of DIO_GET_SCANNERS: the service returns the device list XML, its status and the
 * ids of the connected devices.
 */
public class DirectIODeviceData
{
	public String outXml = "";
	public long status = -1;
	public int scannerCount = 0;
	public int[] scannerIDs = new int[0];
}
