package com.zebra.jpos.jniscanner;

public final class OpenArgStruct
{
	public short[] ScannerTypes; // array of shorts with scanner types

	/**
	 * Should equal ScannerTypes.length. The constructor leaves ScannerTypes null with a length of
	 * 0.
	 */
	public int lengthOfArray; // int - length of short array ScannerTypes.

	public long status; // long - reserved for future JPOS_E_* status codes.

	/**
	 * Type codes are not contiguous (0 to 4, then 7, 8, 11, 14, 16), so they cannot be used as
	 * array indexes.
	 */
	public static short SCANNER_TYPES_ALL = 0; // 0 - All type of scanners.

	public static short SCANNER_TYPE_SNAPI = 1; // 1 - Scanners using Motorola SNAPI protocol, includes SSI, Symbol and SNAPI USB devices.

	public static short SCANNER_TYPE_IBMHID = 2; // 2 - Scanners using IBM HID OPOS protocol.

	public static short SCANNER_TYPE_SSI = 3;

	public static short SCANNER_TYPE_IBMTT = 4;

	public static short SCANNER_TYPE_NIXMODB = 7;

	public static short SCANNER_TYPE_HIDKB = 8; // 8 - USB HID Keyboard POS scanners.

	public static short SCANNER_TYPE_SSI_BT = 11; // 11 - Bluetooth trigger lock scanners.

	public static short SCANNER_TYPE_USBOPOS = 14; // 14 - USB OPOS scanners.

	public static short SCANNER_TYPE_VDI = 16; // 16 - 2D Scanner(VDI) dependent scanners.

	/**
	 * Constructor of the class
	 */
	public OpenArgStruct()
	{
		lengthOfArray = 0;
		status = -1;
	}
}
