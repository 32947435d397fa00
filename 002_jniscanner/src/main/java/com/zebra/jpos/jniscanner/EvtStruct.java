package com.zebra.jpos.jniscanner;

/**
 * Event record. Each polling thread reuses one instance for every pass of its loop.
 */
public final class EvtStruct
{
	/**
	 * PnP event codes: 0 means a scanner was attached, 1 means it was detached.
	 */
	public static final int PNP_SCANNER_ATTACHED = 0;
	public static final int PNP_SCANNER_DETACHED = 1;

	public int type; // int - type of scanner..
	public String outXml; // String with xml-formatted event of the function
							// call. Error
														// and completion codes are returned here
	public byte[] ImageData; // byte[] - encoding of image captured by scanner.
	public int ImageFormat; // int - Format of image: 0: raw bmp 1: gif 2: png.
	public int ImageSize; // int - Size in bytes of returned image.

	public int eventID; // int - Event ID, EVENT_BARCODE or EVENT_PICTURE.
	public int ioData; // int - RFU

	/**
	 * constructor of the class
	 */
	public EvtStruct()
	{
		type = -1;
		outXml = new String();
		// -1 means no format has been set. EventThread instead resets this field to 0 on each
		// pass.
		ImageFormat = -1;
		ImageSize = 0;
		eventID = 0;
		ioData = 0;
	}
}
