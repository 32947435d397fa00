package com.zebra.jpos.jniscanner;

public final class GetScannerArgStruct
{
	public String outXml; // String with xml-formatted GetScanner Response

	public short[] scannerIDs; // array of shorts with unique scanner IDs

	public int scannerCount; // int - Count of found scanners

	public long status; // long - Error code. 0: success, otherwise failure

	/**
	 * Constructor of the class
	 */
	public GetScannerArgStruct()
	{
		outXml = "";
		// scannerCount and status start at -1, so an unfilled struct can be told apart from a
		// result of zero scanners or success.
		scannerCount = -1;
		status = -1;
	}
}
