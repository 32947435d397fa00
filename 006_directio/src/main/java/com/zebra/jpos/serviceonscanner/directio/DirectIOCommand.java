/*
 * Defines fixed integer command codes as public static final constants, grouped by name prefix,
 * with deprecated aliases that hold the same values under older names. Each alias is assigned from
 * its current constant rather than a literal, so the two names always compare equal and code using
 * either spelling is matched by the same check.
 */
package com.zebra.jpos.serviceonscanner.directio;

public class DirectIOCommand {
	public static final int DIO_GET_SCANNERS = 1;

	
	/**
	 * These five codes are not contiguous: after 5002 the next is 5004, so a range check such as
	 * 5000 to 5005 would also admit 5003, which has no name here.
	 */
	public static final int DIO_RSM_ATTR_GETALL		= 5000;
	public static final int DIO_RSM_ATTR_GET		= 5001;
	public static final int DIO_RSM_ATTR_GETNEXT    = 5002;
	public static final int DIO_RSM_ATTR_SET		= 5004;
	public static final int DIO_RSM_ATTR_STORE		= 5005;
	

	/**
	 * Codes prefixed NCR occupy the 500s, separate from the single-digit codes just below and from
	 * the 5000s.
	 */
	public static final int NCR_DIO_SCANNER_TONE =  501;
	public static final int NCR_DIO_SCANNER_NOT_ON_FILE = 508;
	/**
	 * Three distinct not-on-file style values exist (508, 4 and 12), so a handler checking one of
	 * them does not match the others.
	 */
	public static final int DIO_SCANNER_NOT_ON_FILE = 4;
	public static final int DIO_SCANNER_NOF = 12;
	public static final int NCR_DIO_SCANNER_RESET = 502;
	public static final int NCR_DIO_SCANNER_STATUS = 503;


	public static final int NCR_DIO_SCANNER_DIRECT = 507;

	public static final int DIO_GET_CRADLE_CONTACT_STATUS	= 5200;

	/**
	 * Seven consecutive codes run from 5500 to 5506 with no gap.
	 */
	public static final int DIO_RTA_GET_SUPPORTED = 5500;
	public static final int DIO_RTA_REGISTER = 5501;
	public static final int DIO_RTA_UNREGISTER = 5502;
	public static final int DIO_RTA_GET_EVENT_STATUS = 5503;
	public static final int DIO_RTA_SET_EVENT_STATUS = 5504;
	public static final int DIO_RTA_SUSPEND = 5505;
	public static final int DIO_RTA_GETSTATE = 5506;

	/**
	 * Declared out of numeric order: 5020 comes before 5017 and 5016.
	 */
	public static final int DIO_SCANNER_LOAD_CONFIG = 5020;
	public static final int DIO_SCANNER_UPDATE_FW_PLUGIN = 5017;
	public static final int DIO_SCANNER_UPDATE_FW_DAT = 5016;

	
	/**
	 * Because these are compile-time constants, callers inline the values; changing a primary
	 * constant requires recompiling callers for them and their aliases to see the new number.
	 */
	@Deprecated
	public static final int GET_SCANNERS		            = DIO_GET_SCANNERS;
	@Deprecated
	public static final int RSM_ATTR_GETALL					= DIO_RSM_ATTR_GETALL;
	@Deprecated
	public static final int RSM_ATTR_GET					= DIO_RSM_ATTR_GET;
	@Deprecated
	public static final int RSM_ATTR_GETNEXT          		= DIO_RSM_ATTR_GETNEXT;
	@Deprecated
	public static final int RSM_ATTR_SET					= DIO_RSM_ATTR_SET;
	@Deprecated
	public static final int RSM_ATTR_STORE					= DIO_RSM_ATTR_STORE;
	@Deprecated
	public static final int DIO_NCR_SCAN_TONE	            = NCR_DIO_SCANNER_TONE;
	@Deprecated
	public static final int DIO_NCR_SCANNER_NOF	            = NCR_DIO_SCANNER_NOT_ON_FILE;
	@Deprecated
	public static final int DIO_SCANNER_DIO_NOF 	        = DIO_SCANNER_NOF;
	@Deprecated
	public static final int NCRDIO_SCAN_RESET		        = NCR_DIO_SCANNER_RESET;
	@Deprecated
	public static final int NCRDIO_SCAN_STATUS		        = NCR_DIO_SCANNER_STATUS;

	@Deprecated
	public static final int NCRDIO_SCAN_DIRECT		        = NCR_DIO_SCANNER_DIRECT;
	@Deprecated
	public static final int RETRIEVE_CRADLE_CONTACT_STATE_OF_HEALTH       = DIO_GET_CRADLE_CONTACT_STATUS;

	@Deprecated
	public static final int CMD_RTA_SUPPORTED_GET				= DIO_RTA_GET_SUPPORTED;
	@Deprecated
	public static final int CMD_RTA_REGISTER 					= DIO_RTA_REGISTER;
	@Deprecated
	public static final int CMD_RTA_UNREGISTER 					= DIO_RTA_UNREGISTER;
	@Deprecated
	public static final int CMD_RTA_ALERT_STATUS_GET 			= DIO_RTA_GET_EVENT_STATUS;
	@Deprecated
	public static final int CMD_RTA_ALERT_STATUS_SET 			= DIO_RTA_SET_EVENT_STATUS;
	@Deprecated
	public static final int CMD_RTA_SUSPEND 		 			= DIO_RTA_SUSPEND;
	@Deprecated
	public static final int CMD_RTA_STATE 		 				= DIO_RTA_GETSTATE;
	@Deprecated
	public static final int CMD_LOAD_CONFIGURATION	 			= DIO_SCANNER_LOAD_CONFIG;
	@Deprecated
	public static final int CMD_DEVICE_UPDATE_FIRMWARE_FROM_PLUGIN 	= DIO_SCANNER_UPDATE_FW_PLUGIN;
	/**
	 * Like every alias above, equals its current name, here 5016.
	 */
	@Deprecated
	public static final int CMD_DEVICE_UPDATE_FIRMWARE_DAT 	    = DIO_SCANNER_UPDATE_FW_DAT;
	

	
}
