package com.zebra.jpos.jniscanner;

/**
 * Argument block passed to JCoreScanner's native Close, ExecCommand and ExecCommandAsync, so its
 * field names and types are what the native code sees. Keep them unchanged.
 */
public final class ArgStruct
{
	/**
	 * Each subscription value is a single bit, so values can be ORed into one mask, e.g.
	 * SUBSCRIBE_BARCODE | SUBSCRIBE_PNP = 1 | 16 = 17. The same values are defined in
	 * JCoreScanner, so keep both copies equal.
	 */
	static int SUBSCRIBE_BARCODE = 1; // Subscribe for barcode data.
	static int SUBSCRIBE_IMAGE = 2; // Subscribe for image.
	static int SUBSCRIBE_VIDEO = 4; // Subscribe for video.
	static int SUBSCRIBE_RMD = 8; // Subscribe for remote mobile device events.
	static int SUBSCRIBE_PNP = 16; // Subscriber for device attach and detach events.
	static int SUBSCRIBE_CMD_RESPONSE = 32; // Subscriber for command response data.

	public static int STATUS_SUCCESS = 0; // Success
	public static int STATUS_LOCKED = 10; // Scanner Locked

	/**
	 * Opcodes are grouped by range: 1000s general, 1500s device claim, 2000s device control, 3000s
	 * image, 4000s video, 5000s attributes and topology, 6000s actions and host mode, 7000s scale.
	 */
	public static int GET_VERSION = 1000; // Get the version number of CoreScanner
	public static int REGISTER_FOR_EVENTS = 1001; // Subscribe to receive Corescanner events
	public static int UNREGISTER_FOR_EVENTS = 1002; // UnSubscribe to receive Corescanner events
	public static int CLAIM_DEVICE = 1500; // Register for exclusive access to a scanner device.
	public static int RELEASE_DEVICE = 1501; // Unregister for exclusive access to a scanner device.
	public static int DEVICE_ABORT_MACROPDF = 2000; // Aborts unsent PDF macro.
	public static int DEVICE_ABORT_UPDATE_FIRMWARE = 2001; // Aborts Scanner’s firmware update.
	public static int DEVICE_AIM_OFF = 2002; // Turns Scanner’s aiming beam off.
	public static int DEVICE_AIM_ON = 2003; // Turns Scanner’s aiming beam on.
	public static int DEVICE_ENTER_LOW_POWER_MODE = 2004; // Sets Scanner’s low power mode on or off.
	public static int DEVICE_FLUSH_MACROPDF = 2005; // Flushes PDF Macro buffer.
	public static int DEVICE_GET_PARAMETERS = 2007; // Gets Scanner’s decode parameters.
	public static int DEVICE_GET_SCANNER_CAPABILITIES = 2008; // Gets Scanner’s capabilities.
	public static int DEVICE_LED_OFF = 2009; // Switches off Scanner’s LED.
	public static int DEVICE_LED_ON = 2010; // Switches on Scanner’s LED.
	public static int DEVICE_PULL_TRIGGER = 2011; // Performs a scanner’s software scan trigger.
	public static int DEVICE_RELEASE_TRIGGER = 2012; // Releases a scanner’s software scan trigger.
	public static int DEVICE_SCAN_DISABLE = 2013; // Disables Scanner’s scanning.
	public static int DEVICE_SCAN_ENABLE = 2014; // Enables Scanner’s scanning.
	public static int DEVICE_SET_PARAMETER_DEFAULTS = 2015; // Sets Scanner’s decode parameter to default values.
	public static int DEVICE_SET_PARAMETERS = 2016; // Sets Scanner’s decode parameters.
	public static int DEVICE_SET_PARAMETER_PERSISTANCE = 2017; // Configures whether or not device will save params to permanent memory
	public static int DEVICE_BEEP_CONTROL = 2018; // Control beep sound
	public static int REBOOT_SCANNER = 2019; // Reboot the scanner
	public static int DEVICE_CAPTURE_IMAGE = 3000; // Sends the request to the device to capture image.
	public static int DEVICE_ABORT_IMAGE_XFER = 3001; // Sends the request to the device to abort image transfer.
	public static int DEVICE_CAPTURE_VIDEO = 4000; // Sends the request to the device to capture video.
	public static int RSM_ATTR_GETALL = 5000; // Returns all scanner attributes
	public static int RSM_ATTR_GET = 5001; // Gets scanner attribute value by ID
	public static int RSM_ATTR_GETNEXT = 5002; // Gets scanner attribute in a set
	public static int RSM_ATTR_GETOFFSET = 5003; // Provides good-read counter in a set
	public static int RSM_ATTR_SET = 5004; // Sets scanner attribute value by ID
	public static int RSM_ATTR_STORE = 5005; // Stores ALL scanner attribute values
	public static int GET_DEVICE_TOPOLOGY = 5006; // Returns host & scnr component version info of all scnr conn to host
	public static int REFRESH_TOPOLOGY = 5007; // Scans for available scanners manually
	public static int RSM_GET_PCKTSIZE = 5011; // Get max. packet size of the cable
	public static int START_NEW_FIRMWARE = 5014; // Signals to start new downloaded device firmware
	public static int UPDATE_ATTRIB_META_FILE = 5015; // Update AttribMetaFile dynamically
	public static int DEVICE_UPDATE_FIRMWARE = 5016;
	public static int SET_ACTION = 6000; // Set action to be executed - RSM
	public static int DEVICE_SET_BAUDRATE = 6100; // Set Baudrate
	public static int DEVICE_SWITCH_HOST_MODE = 6200; // Switch Scanner to Hostmode from Configurable SNAPI Mode
	public static int DEVICE_GET_SCN_CAP_PROFILE = 6201; // Get Scanner capability profile
	public static int SCALE_READ_WEIGHT_ENGLISH = 7000; // Reads weight in english
	public static int SCALE_READ_WEIGHT_METRIC = 7001; // Reads weight in metric
	public static int SCALE_ZERO_SCALE = 7002; // Set Zero weight on SCALE device
	public static int SCALE_ENABLE_EXTENDED_BYTE = 7003;
	public static int SCALE_DISABLE_EXTENDED_BYTE = 7004;
	public static int SCALE_CONFIG_OP_MODE = 7005;
	public static int SCALE_CONFIG_DISPLAY = 7006;
	public static int SCALE_CONFIG_WEIGH_MODE = 7007;
	public static int SCALE_CONFIG_ZERO_RETURN = 7008;
	public static int SCALE_CONFIG_VBR_SENSITIVITY = 7009;
	public static int SCALE_CONFIG_WEIGH_NUM_SYSTEM = 7010;
	public static int SCALE_REPORT_CONFIG = 7011;
	public static int SCALE_CLEAR_REMOTE_DISPLAY = 7012;
	public static int SCALE_TEST_REQUEST = 7013;
	public static int SCALE_STATUS_REQUEST = 7014;
	public static int SCALE_SYSTEM_RESET = 7015;
	public static int SCALE_CONFIG_ALL = 7016;
	public static int DETACHE_DEVICE_RESPONSE = 9000;

	/**
	 * Sentinel that clearArgStruct puts in opcode, meaning no command has been set yet.
	 */
	public static int ERROR_OPCODE = -1;

	/**
	 * These RSM scale opcodes are in the 6000 range, apart from the SCALE_* opcodes in the 7000
	 * range.
	 */
	public static int RSM_SCALE_READ_WEIGHT = 6017;
	public static int RSM_SCALE_ZERO = 6018;
	public static int RSM_SCALE_RESET = 6019;

	public String inXml; // String with the xml-formatted command

	public String outXml; // String with xml-formatted response to, or status of, the function call.
												// Error and completion codes are returned here

	public int type; // Type of scanner to CoreScanner.

	/**
	 * clearArgStruct does not reset this. It stays null until assigned, and toString allows for
	 * null.
	 */
	public int[] scannerIDs; // array of integers with attached unique scanner IDs

	/**
	 * Stored as a long. It is -1 after clearArgStruct until a call fills it in.
	 */
	public long status; // 0: supports for configuration, 1: cannot support for configuration,
										// 2: ScannerID not found, 3: Invalid XML Input, 4: SDK Busy, 5: ScannerID Locked

	public int handle; // int - Scanner handle for future API calls

	public int opcode; // current opcode

	/**
	 * clearArgStruct does not reset this either, so a reused instance keeps the last value.
	 */
	public int newEvent; // current event

	/**
	 * constructor of the class
	 */
	public ArgStruct()
	{
		// Fresh and reused instances start from the same state because both go through
		// clearArgStruct.
		clearArgStruct();
	}

	/**
	 * function to clear the struct values
	 */
	public void clearArgStruct()
	{
		// Resets the fields to sentinels: empty strings, type and status -1, handle 0, opcode
		// ERROR_OPCODE. scannerIDs and newEvent keep their values.
		inXml = new String();
		outXml = new String();
		type = -1;
		status = -1;
		handle = 0;
		opcode = ERROR_OPCODE;
	}

	/**
	 * function to print the struct values
	 */
	public String toString()
	{
		// Writes one "name:value" line per field. IDs are space-separated, e.g. {3, 7} gives
		// "Scanner IDs:3 7 ".
		StringBuilder str = new StringBuilder();
		str.append("inXML:").append(inXml).append("\n");
		str.append("outXML:").append(outXml).append("\n");

		str.append("Scanner IDs:");
		if (scannerIDs != null)
			for (int id : scannerIDs)
				str.append(id).append(" ");
		str.append("\n");

		str.append("type:").append(type).append("\n");
		str.append("status:").append(status).append("\n");
		str.append("handle:").append(handle).append("\n");
		str.append("opcode:").append(opcode).append("\n");
		str.append("newEvent:").append(newEvent).append("\n");

		return str.toString();
	}
}
