/*
 * Defines the opcode, status, attribute id and subscription constants for the scale bridge, plus a
 * mutable record that is the argument type of JCoreScale's native Close, ExecCommand and
 * ExecCommandAsync. A caller fills opcode and inXml, passes the object to one of those calls, and
 * status and outXml are the fields named for the result. The constructor and clearArgStruct put
 * the fields back to a known empty state, so one instance can be reused across calls.
 */
package com.zebra.jpos.jniscale;

public final class ArgStruct {
	/**
	 * Status codes to compare against the status field; the long status compares with these int
	 * values by widening.
	 */
	public static int STATUS_SUCCESS			= 0;
	public static int STATUS_LOCKED			= 10;

	/**
	 * Opcodes are grouped by thousands: 1000s for session and event registration, 1500s for
	 * claiming, 2000s for device control, 3000s for images, 5000s for attributes and firmware,
	 * 6000s for transport and host, 7000s for scale commands.
	 */
	public static int GET_VERSION            	= 1000;
	public static int REGISTER_FOR_EVENTS    	= 1001;
	public static int UNREGISTER_FOR_EVENTS  	= 1002;

	public static int CLAIM_DEVICE           	= 1500;
	public static int RELEASE_DEVICE         	= 1501;


	public static int DEVICE_ABORT_MACROPDF           	= 2000;
	public static int DEVICE_ABORT_UPDATE_FIRMWARE    	= 2001;
	public static int DEVICE_AIM_OFF                  	= 2002;
	public static int DEVICE_AIM_ON                   	= 2003;
	public static int DEVICE_ENTER_LOW_POWER_MODE     	= 2004;
	public static int DEVICE_FLUSH_MACROPDF           	= 2005;
	public static int DEVICE_GET_PARAMETERS           	= 2007;
	public static int DEVICE_GET_SCANNER_CAPABILITIES 	= 2008;
	public static int DEVICE_LED_OFF                  	= 2009;
	public static int DEVICE_LED_ON                   	= 2010;
	public static int DEVICE_PULL_TRIGGER             	= 2011;
	public static int DEVICE_RELEASE_TRIGGER          	= 2012;
	public static int DEVICE_SCAN_DISABLE             	= 2013;
	public static int DEVICE_SCAN_ENABLE              	= 2014;
	public static int DEVICE_SET_PARAMETER_DEFAULTS   	= 2015;
	public static int DEVICE_SET_PARAMETERS           	= 2016;
	public static int DEVICE_SET_PARAMETER_PERSISTANCE	= 2017;
	public static int DEVICE_BEEP_CONTROL        	  	= 2018;
	public static int REBOOT_SCANNER                  	= 2019;

	public static int DEVICE_CAPTURE_IMAGE            	= 3000;
	public static int DEVICE_ABORT_IMAGE_XFER		  	= 3001;

	//RSM imager related ops
	public static int DEVICE_CAPTURE_VIDEO            	= 4000;


	//Device topology Ops
	public static int RSM_ATTR_GETALL                 	= 5000;
	public static int RSM_ATTR_GET                    	= 5001;
	public static int RSM_ATTR_GETNEXT                	= 5002;
	public static int RSM_ATTR_GETOFFSET              	= 5003;
	public static int RSM_ATTR_SET                    	= 5004;
	public static int RSM_ATTR_STORE                  	= 5005;
	public static int GET_DEVICE_TOPOLOGY             	= 5006;
	public static int REFRESH_TOPOLOGY                	= 5007;
	public static int RSM_GET_PCKTSIZE                	= 5011;

	//FW update ops
	public static int START_NEW_FIRMWARE              	= 5014;
 	public static int UPDATE_ATTRIB_META_FILE         	= 5015;
	public static int DEVICE_UPDATE_FIRMWARE          	= 5016;

	//Connection/Transport ops
	public static int DEVICE_SET_BAUDRATE				= 6100;

	//Comm.host related ops
	public static int DEVICE_SWITCH_HOST_MODE			= 6200;
	public static int DEVICE_GET_SCN_CAP_PROFILE      	= 6201;

	//Scale opcodes related to main/proprietary interface
	public static int SCALE_READ_WEIGHT_ENGLISH				= 7000;
	public static int SCALE_READ_WEIGHT_METRIC				= 7001;
	public static int SCALE_ZERO_SCALE						= 7002;
	public static int SCALE_ENABLE_EXTENDED_BYTE			= 7003;
	public static int SCALE_DISABLE_EXTENDED_BYTE			= 7004;
	public static int SCALE_CONFIG_OP_MODE					= 7005;
	public static int SCALE_CONFIG_DISPLAY					= 7006;
	public static int SCALE_CONFIG_WEIGH_MODE				= 7007;
	public static int SCALE_CONFIG_ZERO_RETURN				= 7008;
	public static int SCALE_CONFIG_VBR_SENSITIVITY			= 7009;
	public static int SCALE_CONFIG_WEIGH_NUM_SYSTEM			= 7010;
	public static int SCALE_REPORT_CONFIG					= 7011;
	public static int SCALE_CLEAR_REMOTE_DISPLAY			= 7012;
	public static int SCALE_TEST_REQUEST					= 7013;
	public static int SCALE_STATUS_REQUEST					= 7014;
	public static int SCALE_SYSTEM_RESET					= 7015;
	public static int SCALE_CONFIG_ALL						= 7016;

	//Scale control opcodes
	public static int DETACHE_DEVICE_RESPONSE       		= 9000;
	/**
	 * A cleared struct carries this opcode, so it holds no real command until a caller sets one.
	 */
	public static int ERROR_OPCODE                  		= -1;


	//SSI Standard Scale Tag
	public static int RSM_SCALE_READ_WEIGHT			= 6017;
	public static int RSM_SCALE_RESET           	= 6019;
	public static int RSM_SCALE_ZERO           	= 6018;

	//	Scale attribute ids
	public static final int SCALE_SERIAL_NUM      		= 0x0216;  	  //"534"
	public static final int SCALE_MODEL_NUM       		= 0x0215;  	  //"533"
	public static final int SCALE_DATE_OF_MANUFACTURER  = 0x0217;// "535"
	public static final int SCALE_SYSTEM_UP_TIME        = 0x271C;
	public static final int SCALE_LAST_SERVICE_DATE     = 0X0218;	// "536"
	public static final int SCALE_FIRMWARE_VERSION      = 0x4E24;
	public static final int SCALE_STABLE_WEIGHT_COUNT   = 0x3B73;
	public static final int SCALE_STATS_RESET           = 0x138E;
	public static final int SCALE_MAX_WEIGHT            = 0x61AE;
	public static final int SCALE_MIN_WEIGHT            = 0x61AD;
	public static final int SCALE_PRESENT             	= 0x03C5;
	public static final int SCALE_ENABLED             	= 0x04AD;

	public static final int SCALE_READ_WEIGHT= 0x1781;

	/**
	 * Each flag is a separate bit, so flags combine with |; for example SUBSCRIBE_BARCODE |
	 * SUBSCRIBE_RMD is 1 + 8 = 9. These match the first five public flags in JCoreScale, which
	 * adds 32, 64 and 128.
	 */
	static int SUBSCRIBE_BARCODE     = 1;
    static int SUBSCRIBE_IMAGE       = 2;
    static int SUBSCRIBE_VIDEO       = 4;
    static int SUBSCRIBE_RMD         = 8;
    static int SUBSCRIBE_PNP         = 16;
	/**
	 * Both XML fields start as empty strings rather than null after a clear, so string operations
	 * on them do not throw.
	 */
	public String		inXml;
	public String		outXml;
	/**
	 * Reset to -1 rather than STATUS_SUCCESS (0), so a struct that no call has filled does not
	 * read as a success.
	 */
	public long 		status;
	public int 			opcode;
	public int 			type;
	public int			handle;
	public int 			newEvent;
	/**
	 * No default is set here or in clearArgStruct, so this stays null unless a caller or native
	 * code assigns it.
	 */
	public int[]        	scannerIDs;

	public ArgStruct() {
		clearArgStruct();
	}

	/**
	 * Resets six fields; newEvent and scannerIDs keep whatever values they already hold.
	 */
	public void clearArgStruct () {
		inXml	= "";
		outXml	= "";
		type	= -1;
		status  = -1;
		handle	= 0;
		opcode	= ERROR_OPCODE;
	}
}
