/*
 * Holds literal XML tag strings, each opening tag paired with a closing constant of the same name
 * ending in _E, so XML text can be built by plain string concatenation. Nothing here escapes or
 * checks content: whatever goes between a pair is inserted as-is, so text holding < or & has to be
 * escaped by the code building the string. Two tag texts, datatype and rawdata, are each shared by
 * two constants.
 */
package com.zebra.jpos.jniscanner;

public final class JniXmlElement
{

	/**
	 * XML declaration, not an element: it has no closing constant and, if used, must come first,
	 * ahead of the root element such as inArgs.
	 */
	public static String ELEMENT_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	/**
	 * Pairing example: ELEMENT_INARGS + ELEMENT_SCANNER_ID + "1" + ELEMENT_SCANNER_ID_E +
	 * ELEMENT_INARGS_E yields <inArgs><scannerID>1</scannerID></inArgs>.
	 */
	public static String ELEMENT_INARGS = "<inArgs>";
	public static String ELEMENT_CMDARGS = "<cmdArgs>";
	public static String ELEMENT_OUTARGS = "<outArgs>";
	/**
	 * Each arg-* opening tag here has its closing twin among the _E constants below, with the same
	 * name plus the suffix.
	 */
	public static String ELEMENT_ARGXML = "<arg-xml>";
	public static String ELEMENT_ARGINT = "<arg-int>";
	public static String ELEMENT_ARGSTR = "<arg-string>";
	public static String ELEMENT_ARGHEXSTR = "<arg-hex-string>";
	public static String ELEMENT_ARGBOOL = "<arg-bool>";
	/**
	 * scanners and scanner are different elements that differ by one letter; pairing
	 * ELEMENT_SCANNERS with ELEMENT_SCANNER_E would produce mismatched tags.
	 */
	public static String ELEMENT_SCANNERS = "<scanners>";
	public static String ELEMENT_SCANNER = "<scanner>";
	public static String ELEMENT_SCANNER_ID = "<scannerID>";
	public static String ELEMENT_SCANNER_SERIALNUMBER = "<serialnumber>";
	public static String ELEMENT_SCANNER_MODELNUMBER = "<modelnumber>";
	public static String ELEMENT_SCANNER_GUID = "<GUID>";
	public static String ELEMENT_SCANNER_PID = "<PID>";
	public static String ELEMENT_SCANNER_VID = "<VID>";
	public static String ELEMENT_SCANNER_DATEOFMANF = "<DoM>";
	public static String ELEMENT_SCANNER_FIRMWARE = "<firmware>";
	public static String ELEMENT_SCANNER_PORT = "<port>";
	public static String ELEMENT_SCANNER_BAUD = "<baud>";
	public static String ELEMENT_SCANNER_TYPE = "<type>";
	public static String ELEMENT_SCANNER_STATUS = "<status>";
	public static String ELEMENT_SCANNER_PNP = "<pnp>";
	public static String ELEMENT_OPCODE = "<opcode>";
	public static String ELEMENT_RESPONSE = "<response>";
	public static String ELEMENT_PARAMID = "<paramID>";
	public static String ELEMENT_PARAMVALUE = "<paramValue>";
	public static String ELEMENT_SCANDATA = "<scandata>";
	/**
	 * Same text as ELEMENT_ATTR_DATATYPE; either constant produces an identical tag, and editing
	 * one leaves the other unchanged.
	 */
	public static String ELEMENT_DATATYPE = "<datatype>";
	public static String ELEMENT_DATALABEL = "<datalabel>";
	/**
	 * Same text as ELEMENT_WEIGHT_RAWDATA; the two produce identical tags, so only the surrounding
	 * element tells them apart in the output.
	 */
	public static String ELEMENT_RAWDATA = "<rawdata>";
	public static String ELEMENT_SESS_INFO = "<sess_info>";
	public static String ELEMENT_SESS_START = "<sess_start>";
	public static String ELEMENT_SESS_END = "<sess_end>";
	public static String ELEMENT_DL_START = "<dl_start>";
	public static String ELEMENT_DL_PROGRESS = "<dl_progress>";
	public static String ELEMENT_DL_END = "<dl_end>";
	public static String ELEMENT_MAXCOUNT = "<maxcount>";
	public static String ELEMENT_SW_COMP = "<software_component>";
	public static String ELEMENT_WRITTEN_SIZE = "<size>";
	public static String ELEMENT_ATTR_LIST = "<attrib_list>";
	public static String ELEMENT_ATTR = "<attribute>";
	public static String ELEMENT_ATTR_ID = "<id>";
	public static String ELEMENT_ATTR_NAME = "<name>";
	public static String ELEMENT_ATTR_DATATYPE = "<datatype>";
	public static String ELEMENT_ATTR_PERM = "<permission>";
	public static String ELEMENT_ATTR_VALUE = "<value>";
	/**
	 * ELEMENT_WEIGHT_MODE_ENGLISH and ELEMENT_WEIGHT_MODE_METRIC below are element names of their
	 * own, not text values placed inside weight_mode.
	 */
	public static String ELEMENT_WEIGHT = "<weight>";
	public static String ELEMENT_WEIGHT_MODE = "<weight_mode>";
	public static String ELEMENT_WEIGHT_DIGTS = "<weight_digits>";
	public static String ELEMENT_WEIGHT_MODE_ENGLISH = "<English>";
	public static String ELEMENT_WEIGHT_MODE_METRIC = "<Metric>";
	public static String ELEMENT_WEIGHT_RAWDATA = "<rawdata>";

	/**
	 * Closing tags start here; each keeps its opening twin's name with _E appended, so renaming
	 * one tag means updating both constants, or the result is malformed XML.
	 */
	public static String ELEMENT_INARGS_E = "</inArgs>";
	public static String ELEMENT_CMDARGS_E = "</cmdArgs>";
	public static String ELEMENT_ARGXML_E = "</arg-xml>";
	public static String ELEMENT_ARGINT_E = "</arg-int>";
	public static String ELEMENT_ARGSTR_E = "</arg-string>";
	public static String ELEMENT_ARGHEXSTR_E = "</arg-hex-string>";
	public static String ELEMENT_ARGBOOL_E = "</arg-bool>";
	public static String ELEMENT_SCANNERS_E = "</scanners>";
	public static String ELEMENT_SCANNER_E = "</scanner>";
	public static String ELEMENT_SCANNER_ID_E = "</scannerID>";
	public static String ELEMENT_SCANNER_SERIALNUMBER_E = "</serialnumber>";
	public static String ELEMENT_SCANNER_MODELNUMBER_E = "</modelnumber>";
	public static String ELEMENT_SCANNER_GUID_E = "</GUID>";
	public static String ELEMENT_SCANNER_PID_E = "</PID>";
	public static String ELEMENT_SCANNER_VID_E = "</VID>";
	public static String ELEMENT_SCANNER_DATEOFMANF_E = "</DoM>";
	public static String ELEMENT_SCANNER_FIRMWARE_E = "</firmware>";
	public static String ELEMENT_SCANNER_PORT_E = "</port>";
	public static String ELEMENT_SCANNER_BAUD_E = "</baud>";
	public static String ELEMENT_SCANNER_TYPE_E = "</type>";
	public static String ELEMENT_SCANNER_STATUS_E = "</status>";
	public static String ELEMENT_SCANNER_PNP_E = "</pnp>";
	public static String ELEMENT_OPCODE_E = "</opcode>";
	public static String ELEMENT_RESPONSE_E = "</response>";
	public static String ELEMENT_PARAMID_E = "</paramID>";
	public static String ELEMENT_PARAMVALUE_E = "</paramValue>";
	public static String ELEMENT_SCANDATA_E = "</scandata>";

	public static String ELEMENT_DATATYPE_E = "</datatype>";
	public static String ELEMENT_DATALABEL_E = "</datalabel>";
	public static String ELEMENT_RAWDATA_E = "</rawdata>";
	public static String ELEMENT_SESS_INFO_E = "</sess_info>";
	public static String ELEMENT_SESS_START_E = "</sess_start>";
	public static String ELEMENT_SESS_END_E = "</sess_end>";
	public static String ELEMENT_DL_START_E = "</dl_start>";
	public static String ELEMENT_DL_PROGRESS_E = "</dl_progress>";
	public static String ELEMENT_DL_END_E = "</dl_end>";
	public static String ELEMENT_MAXCOUNT_E = "</maxcount>";
	public static String ELEMENT_SW_COMP_E = "</software_component>";
	public static String ELEMENT_WRITTEN_SIZE_E = "</size>";
	public static String ELEMENT_ATTR_LIST_E = "</attrib_list>";
	public static String ELEMENT_ATTR_E = "</attribute>";
	public static String ELEMENT_ATTR_ID_E = "</id>";
	public static String ELEMENT_ATTR_NAME_E = "</name>";
	/**
	 * Same text as ELEMENT_DATATYPE_E, matching the shared opening text of ELEMENT_DATATYPE and
	 * ELEMENT_ATTR_DATATYPE.
	 */
	public static String ELEMENT_ATTR_DATATYPE_E = "</datatype>";
	public static String ELEMENT_ATTR_PERM_E = "</permission>";
	public static String ELEMENT_ATTR_VALUE_E = "</value>";
	public static String ELEMENT_WEIGHT_E = "</weight>";
	public static String ELEMENT_WEIGHT_MODE_E = "</weight_mode>";
	public static String ELEMENT_WEIGHT_DIGTS_E = "</weight_digits>";
	public static String ELEMENT_WEIGHT_MODE_ENGLISH_E = "</English>";
	public static String ELEMENT_WEIGHT_MODE_METRIC_E = "</Metric>";
	/**
	 * Same text as ELEMENT_RAWDATA_E, so either rawdata opener can be closed by either of the two
	 * constants.
	 */
	public static String ELEMENT_WEIGHT_RAWDATA_E = "</rawdata>";
	
}
