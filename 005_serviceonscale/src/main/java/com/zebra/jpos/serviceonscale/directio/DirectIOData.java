package com.zebra.jpos.serviceonscale.directio;

/**
 * Object argument of the attribute DirectIO commands: the application puts the attribute XML in
 * inXML, the service returns the device's reply in outXml and its status in status.
 */
public class DirectIOData
{
	public String inXML = "";
	public String outXml = "";
	public long status = -1;
}
