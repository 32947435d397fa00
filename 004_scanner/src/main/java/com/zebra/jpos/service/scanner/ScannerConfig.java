/*
 * The constructor reads each property of the JposEntry once; an absent property, or a number that
 * doesn't parse as an int, keeps the field's initial value, so those initial values act as the
 * defaults. ScannerType names map to OpenArgStruct codes.
 */
package com.zebra.jpos.service.scanner;

import com.zebra.jpos.jniscanner.OpenArgStruct;

import jpos.config.JposEntry;

/**
 * Settings of one logical scanner, taken from its JposEntry: which scanners it opens (type, model
 * and serial number prefixes, port and serial line settings) and how it claims them.
 */
class ScannerConfig
{
	int _iScannerType = 0;
	String _strPortName = "";
	int _iBaudRate = 9600;
	int _iParity = 0;
	int _iDataBits = 8;
	int _iStopBits = 1;
	String _jposXmlPropScannerModel = null;
	String _JposXmlPropSerialNumner = null;
	int _jposXmlXclusivClaimLevel = 0;
	String _logicalDeviceName;
	int _jposXmlReportmissingScannersOnEnable = 1;

	ScannerConfig(JposEntry entry, String logicalDeviceName)
	{
		_logicalDeviceName = logicalDeviceName;
		// A missing ScannerType becomes "ALL"; any name that no case matches maps to
		// SCANNER_TYPES_ALL.
		_iScannerType = scannerType(text(entry, "ScannerType", "ALL"));
		_strPortName = text(entry, "Port", "");
		_iBaudRate = number(entry, "BaudRate", _iBaudRate);
		_iParity = number(entry, "Parity", _iParity);
		_iDataBits = number(entry, "DataBits", _iDataBits);
		_iStopBits = number(entry, "StopBits", _iStopBits);
		// ScannerModel and SerialNumber stay null when absent, where Port falls back to an empty
		// string.
		_jposXmlPropScannerModel = text(entry, "ScannerModel", null);
		_JposXmlPropSerialNumner = text(entry, "SerialNumber", null);
		_jposXmlXclusivClaimLevel = number(entry, "ExclusiveClaimLevel", _jposXmlXclusivClaimLevel);
		_jposXmlReportmissingScannersOnEnable = number(entry, "ReportMissingScannersOnEnable", _jposXmlReportmissingScannersOnEnable);
	}

	/**
	 * The OpenArgStruct code of a type name as the core scanner lists it; ALL (0) takes every
	 * scanner.
	 */
	private static int scannerType(String name)
	{
		// The name is trimmed and upper-cased first, and compared in that form with the case
		// labels.
		switch (name.trim().toUpperCase())
		{
		case USBScannerWin32.SCANNER_TYPE_STR_SNAPI:
			return OpenArgStruct.SCANNER_TYPE_SNAPI;
		// Some codes have two labels, e.g. SCANNER_TYPE_STR_IBMHH and its _LINUX label both give
		// SCANNER_TYPE_IBMHID.
		case USBScannerWin32.SCANNER_TYPE_STR_IBMHH:
		case USBScannerWin32.SCANNER_TYPE_STR_IBMHH_LINUX:
			return OpenArgStruct.SCANNER_TYPE_IBMHID;
		case USBScannerWin32.SCANNER_TYPE_STR_SSI:
		case USBScannerWin32.SCANNER_TYPE_STR_SSI_SERIAL:
			return OpenArgStruct.SCANNER_TYPE_SSI;
		case USBScannerWin32.SCANNER_TYPE_STR_IBMTT:
		case USBScannerWin32.SCANNER_TYPE_STR_IBMTT_LINUX:
			return OpenArgStruct.SCANNER_TYPE_IBMTT;
		case USBScannerWin32.SCANNER_TYPE_STR_NIXMODB:
			return OpenArgStruct.SCANNER_TYPE_NIXMODB;
		case USBScannerWin32.SCANNER_TYPE_STR_SSI_BT:
			return OpenArgStruct.SCANNER_TYPE_SSI_BT;
		case USBScannerWin32.SCANNER_TYPE_STR_OPOS:
			return OpenArgStruct.SCANNER_TYPE_USBOPOS;
		case USBScannerWin32.SCANNER_TYPE_STR_VDI:
			return OpenArgStruct.SCANNER_TYPE_VDI;
		default:
			return OpenArgStruct.SCANNER_TYPES_ALL;
		}
	}

	private static String text(JposEntry entry, String name, String fallback)
	{
		JposEntry.Prop prop = entry.getProp(name);
		// getProp gives null for an absent property, which selects the fallback.
		return prop == null ? fallback : prop.getValueAsString();
	}

	private static int number(JposEntry entry, String name, int fallback)
	{
		String value = text(entry, name, null);
		try
		{
			// E.g. BaudRate " 19200 " gives 19200 after trim; "fast" throws NumberFormatException
			// and keeps 9600.
			return value == null ? fallback : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException nfe)
		{
			return fallback;
		}
	}
}
