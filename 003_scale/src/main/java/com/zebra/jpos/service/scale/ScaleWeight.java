/*
 * Connects the native scale core to the JavaPOS scale service through event callbacks and polled
 * weight reads. The callbacks (PnP, RTA notification and RMD) parse the XML the core sends, keep
 * only the scale whose id equals ScaleServiceImpl.scaleIndex, and queue status or DirectIO events
 * on the queues passed to the constructor. The static read methods send an attribute-get command
 * through one shared ArgStruct and retry until a reply parses or waitTime runs out. The status
 * byte and unit from the latest parse go into the static fields readWeightStatus and unit, which
 * the exception generators read afterwards. initScaleEvents must run before any callback reaches
 * an instance.
 */
package com.zebra.jpos.service.scale;

import com.zebra.jpos.jniscale.ArgStruct;
import com.zebra.jpos.jniscale.ICSEvents;
import com.zebra.jpos.jniscale.JCoreScale;
import com.zebra.jpos.jniscanner.JniXmlElement;
import com.zebra.jpos.serviceonscale.SvcAbstractService;
import com.zebra.jpos.serviceonscale.SvcDirectIO;
import com.zebra.log.scale.JCoreLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jpos.JposConst;
import jpos.JposException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Receives native callbacks through ICSEvents once initScaleEvents has stored the instance in the
 * core; each instance also carries its own status and weight when built from an attribute value.
 */
class ScaleWeight implements ICSEvents {

	/**
	 * These seven values are compared directly against the raw device status byte in
	 * readWeightStatus, so they must stay equal to the bytes 0x00 to 0x06 that getWeightStatus
	 * switches on.
	 */
	public static final int SCALE_NOT_ENABLE            = 0;
	public static final int SCALE_NOT_READY             = 1;
	public static final int STABLE_WEIGHT_OVER_LIMIT    = 2;
	public static final int STABLE_WEIGHT_UNDER_ZERO    = 3;
	public static final int NON_STABLE_WEIGHT           = 4;
	public static final int STABLE_ZERO_WEIGHT          = 5;
	public static final int STABLE_NON_ZERO_WEIGHT      = 6;

	/**
	 * onPnpEvent acts only on the attach and detach types, and OnScannerNotificationEvent forwards
	 * only opcode 2000.
	 */
	static final int STATUS_ATTACH                        = 0;
	static final int STATUS_DETACH                        = 1;
	static final int RTA_EVENT_TYPE                       = 2000;

	/**
	 * GetWeightNoDom routes type 1 to the NCR exception generator and every other value to the
	 * UPOS one.
	 */
	public static final int NCR_LIVE_READ_WEIGHT_TYPE	= 1;
	public static final int UPOS_READ_WEIGHT_TYPE		= 2;

	static final int NON_EXTENDED_ERROR_CODE_VALUE = 0;

	/**
	 * getWeightUnitInString uses the string forms below to turn a ScaleConst unit back into "kg"
	 * or "lb".
	 */
	public static final int WEIGHING_UNIT_KG                            = 0;
	public static final int WEIGHING_UNIT_POUND                         = 1;

	public static final String WEIGHING_UNIT_KG_STRING   = "kg";
	public static final String WEIGHING_UNIT_POUND_STRING = "lb";

	private static final int NCR_ESCAL_UNSTABLE         = 202;
	private static final int NCR_ESCAL_UNDERZERO        = 203;
	private static final int NCR_ESCAL_ZEROWEIGHT       = 204;
	private static final int JPOS_ESCAL_OVERWEIGHT      = 205;
	private static final int NCR_ESCAL_NOTREADY         = 206;

	/**
	 * Tokens are given this prefix so that Byte.decode and Long.decode read them as hexadecimal;
	 * without it "10" would decode as ten instead of sixteen.
	 */
	private static final String HEX_REPRESENTATION = "0x";

	/**
	 * Static, so it is shared by every instance; onPnpEvent sets it on attach and clears it on
	 * detach for the selected scale.
	 */
	protected static boolean deviceAttached = false;
	/**
	 * Raw status byte from the most recent parsed reply, written by both read paths and read
	 * afterwards by the exception generators; a concurrent read can overwrite it between the write
	 * and the check.
	 */
	public static byte readWeightStatus = 0;

	private int status;
	private int weight;
	/**
	 * Static even though the instance constructor writes it, so building an object from an
	 * attribute value also changes the unit that getUnit reports to everyone.
	 */
	private static int unit;

	// Create an ArgStruct for the live weight call and reuse it with every call.
	private static ArgStruct argStruct = null; 

	/**
	 * Returns the unit from whichever parse ran last: constructor, readWeight or
	 * readWeightForNCRStatus.
	 */
	public static int getUnit() {
		final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', methodName, false);
		JCoreLogger.Log('-', methodName, true, "unit", unit);
		return unit;
	}

	public int getWeight() {
		final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', methodName, false);
		JCoreLogger.Log('-', methodName, true, "weight", weight);
		return weight;
	}

	public int getStatus() {
		final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', methodName, false);
		JCoreLogger.Log('-', methodName, false, "status", status);
		return status;
	}

	/**
	 * Stays -1 until a PnP XML with a status element has been parsed.
	 */
	int connectStatus = -1;

	/**
	 * Rebuilt on each PnP event; holds only scanners whose pnp flag is absent, empty or "1".
	 */
	List<ScaleData> pnpScaleList = new ArrayList<ScaleData>();
	/**
	 * Holds the scannerID text of the last outArgs element in an RMD event.
	 */
	private String RMDEventScaleId = null;

	private ScaleStatusEventQueue scaleStatusEvents;
	private ScaleDirectIOEventQueue scaleDirectIOEvents;
	private Object eventSource;

	/**
	 * Events go to the two queues tagged with eventSource; the object receives no native callbacks
	 * until initScaleEvents is called.
	 */
	public ScaleWeight(ScaleStatusEventQueue scaleStatusEvents, Object eventSource, ScaleDirectIOEventQueue scaleDirectIOEvents) {
		this.scaleStatusEvents = scaleStatusEvents;
		this.eventSource = eventSource;
		this.scaleDirectIOEvents = scaleDirectIOEvents;
	}

	/**
	 * Expects six space-separated tokens: status, unit, then four big-endian weight bytes. For "06
	 * 00 00 00 01 F4" each token gets "0x", status becomes SCAL_SUE_STABLE_WEIGHT, the weight is
	 * 0x01*256 + 0xF4 = 500, and the unit is kilogram. Any other token count sets NOT_READY and
	 * leaves weight at 0 and the shared unit unchanged.
	 */
	private ScaleWeight(String att_val) {
		String[] sValues = att_val.split(" ");
		// If not 6 (status, unit and 4 bytes for the weight)
		if (sValues.length != 6) {
			status = jpos.ScaleConst.SCAL_SUE_NOT_READY;
		}
		else {
			// Only the first token is checked; when it already has "0x", all others are assumed to
			// have it too.
			if (!sValues[0].startsWith(HEX_REPRESENTATION)) {
				for (int i = 0; i < sValues.length; i++) {
					sValues[i] = HEX_REPRESENTATION + sValues[i];
				}
			}
			// Byte.decode accepts only -128 to 127, so a status or unit token above 0x7F throws
			// NumberFormatException out of the constructor.
			status = getWeightStatus(Byte.decode(sValues[0]));
			weight = getWeightValue(sValues);
			unit = getUnit(Byte.decode(sValues[1]));
		}
	}

	static ScaleWeight createFromAttributeValue(String att_val){
		return new ScaleWeight(att_val);
	}

	/**
	 * Plain field assignment, so the last instance registered replaces any earlier one as the
	 * receiver of core events.
	 */
	public void initScaleEvents() {
		JCoreScale.jcoreScanner.csevents = this;
	}

	@Override
	public void onDecodeDataEvent(int id, String strXml) {
		// The event is only logged; a JposException from the logger is swallowed so the native
		// caller never sees it.
		try {
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "Scale onDecodeDataEvent invoked");
		} catch (JposException e) {
		}
	}

	/**
	 * Rebuilds pnpScaleList from the event XML, then acts on the first entry matching the selected
	 * scale. For an attach it marks the device present, queues a status event and a DirectIO event
	 * whose JSON lists that one scale, and sets the service state to idle. For a detach it queues
	 * the same JSON, clears the flag, queues the status event and sets the no-hardware state. A
	 * type other than attach or detach does nothing.
	 */
	public void onPnpEvent(int type, String strXml) {
		final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', methodName, false, type, strXml);

		// Cleared first so entries from an earlier event cannot match this one.
		pnpScaleList.clear();

		StringBuilder jsonStrBuilder = new StringBuilder();

		try {
			// The parser catches its own errors, so an XML fault only shortens the list; this
			// catch rarely fires.
			extractScaleIdsFromPnpEventXml(strXml);
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (int index = 0; index < pnpScaleList.size(); index++) {
			int pnpScaleId = pnpScaleList.get(index).scaleId;
			JCoreLogger.Log('-', methodName, false, "pnpScaleId: ", pnpScaleList.get(index).scaleId);
			// Events for scales other than the one opened by the service are skipped.
			if(pnpScaleList.get(index).scaleId != ScaleServiceImpl.scaleIndex)
				continue;

			if (type == STATUS_ATTACH) {
				deviceAttached = true;
				scaleStatusEvents.AddTail(eventSource, type);
				jsonStrBuilder = new StringBuilder();
				jsonStrBuilder.append("{ \"devices\": [");
				jsonStrBuilder.append(createScaleInfoJsonString(pnpScaleList.get(index)));
				jsonStrBuilder.append("]}");
				scaleDirectIOEvents.AddTail(eventSource, type, jsonStrBuilder.toString());
				JCoreLogger.Log('-', methodName, false, "Adding scaleId: ", pnpScaleId);
				SvcAbstractService.state = JposConst.JPOS_S_IDLE;
			} else if (type == (STATUS_DETACH)) {
				JCoreLogger.Log('-', methodName, false, "Removing scaleId: ", pnpScaleId);
				jsonStrBuilder = new StringBuilder();
				jsonStrBuilder.append("{ \"devices\": [");
				jsonStrBuilder.append(createScaleInfoJsonString(pnpScaleList.get(index)));
				jsonStrBuilder.append("]}");
				scaleDirectIOEvents.AddTail(eventSource, type, jsonStrBuilder.toString());
				deviceAttached = false;
				scaleStatusEvents.AddTail(eventSource, type);
				SvcAbstractService.state = JposConst.JPOS_E_NOHARDWARE;
			}
			// Stops after the first matching entry, so a duplicate id in one event is acted on
			// only once.
			break;
		}
	}

	@Override
	public void OnScannerNotificationEvent(int opcode,String strXml) {   
		final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		if(opcode!= RTA_EVENT_TYPE) {
			JCoreLogger.Log('-', methodName, false, "Not a RTA event");
			return;
		}
		try {
			JCoreLogger.Log('+', methodName, true, opcode, strXml);
			validateOutXmlFormat(strXml);
			StringBuilder jsonStrBuilder = new StringBuilder();
			jsonStrBuilder.append("{ \"RTA Event\": [");
			jsonStrBuilder.append(strXml);
			jsonStrBuilder.append("]}");
			scaleDirectIOEvents.AddEventToTail(eventSource, opcode, jsonStrBuilder.toString());
		} catch (Exception e) {
			JCoreLogger.Log('-', methodName, false, e.getMessage());
			return;
		}
	}

	/**
	 * Tag names that an RTA event's XML must contain; the last five are looked up under the first
	 * rta element.
	 */
	private static final String RTA_XML_TAG_SCANNER_ID = "scannerID";
	private static final String RTA_XML_TAG_MODEL_NUMBER = "modelnumber";
	private static final String RTA_XML_TAG_SERIAL_NUMBER = "serialnumber";
	private static final String RTA_XML_TAG_RTA = "rta";
	private static final String RTA_XML_TAG_ID = "id";
	private static final String RTA_XML_TAG_TYPE = "type";
	private static final String RTA_XML_TAG_DATA1 = "data-1";
	private static final String RTA_XML_TAG_DATA2 = "data-2";
	private static final String RTA_XML_TAG_RAW_DATA = "raw-data";

	@SuppressWarnings("unused")
	private void validateOutXmlFormat(String strXml) throws Exception {
		final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		DocumentBuilderFactory docFactory = null;
		DocumentBuilder docBuilder = null;
		InputStream is = null;
		Document docXml = null;
		try {
			docFactory = DocumentBuilderFactory.newInstance();
			docBuilder = docFactory.newDocumentBuilder();
			is = new ByteArrayInputStream(strXml.getBytes());
			docXml = docBuilder.parse(is);
			docXml.getDocumentElement().normalize();	  

			// getElementsByTagName searches all descendants, so these tags may sit at any depth
			// below the root element.
			checkElementExists(docXml.getDocumentElement(), RTA_XML_TAG_SCANNER_ID);
			checkElementExists(docXml.getDocumentElement(), RTA_XML_TAG_MODEL_NUMBER);
			checkElementExists(docXml.getDocumentElement(), RTA_XML_TAG_SERIAL_NUMBER);
			checkElementExists(docXml.getDocumentElement(), RTA_XML_TAG_RTA);
			NodeList rtaList = docXml.getElementsByTagName(RTA_XML_TAG_RTA);
			if (rtaList.getLength() > 0) {
				Element rtaElement = (Element) rtaList.item(0);

				checkElementExists(rtaElement, RTA_XML_TAG_ID);
				checkElementExists(rtaElement, RTA_XML_TAG_TYPE);
				checkElementExists(rtaElement, RTA_XML_TAG_DATA1);
				checkElementExists(rtaElement, RTA_XML_TAG_DATA2);
				checkElementExists(rtaElement, RTA_XML_TAG_RAW_DATA);
			} else {
				JCoreLogger.Log('-', methodName, false, "Missing <rta> element.");
			}
		} catch (Exception e) {
			JCoreLogger.Log('-', methodName, false, "XML format is invalid: " + e.getMessage());
		}
	}

	/**
	 * Throws when no descendant of parentElement has the tag; a match anywhere below it is enough.
	 */
	private void checkElementExists(Element parentElement, String tagName) throws Exception {
		NodeList nodeList = parentElement.getElementsByTagName(tagName);
		if (nodeList.getLength() == 0) {
			throw new Exception("Missing <" + tagName + "> element.");
		}
	}

	private String extractModel(Element e) throws DOMException {
		return extractTagValue(e, RTA_XML_TAG_MODEL_NUMBER) ;
	}

	private String extractSerialNumber(Element e) throws DOMException {
		return extractTagValue(e, RTA_XML_TAG_SERIAL_NUMBER) ;
	}

	/**
	 * Returns the trimmed text of the first child of the first matching descendant, or "" when the
	 * tag is absent or the element has no children.
	 */
	private String extractTagValue(Element e, String tagName) throws DOMException {
		Node node; 
		String tagValue = "";
		NodeList nodeList = e.getElementsByTagName(tagName);
		if (nodeList.getLength() > 0) {
			node = nodeList.item(0);
			node = node.getChildNodes().item(0);
			if (null != node)
				tagValue = node.getNodeValue().trim();
		}
		return tagValue;
	}

	/**
	 * Builds one object such as {"type":"USB", "model":"M1", "serial":"S1" } from the ScaleData
	 * getters. Values are inserted without escaping. If a getter throws, the fields written so far
	 * are kept and the closing brace is still added, so the caller always gets a braced string.
	 */
	private String createScaleInfoJsonString(ScaleData scaleData) {
		final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', methodName, false);
		StringBuilder jsonStrBuilder = new StringBuilder();
		jsonStrBuilder.append("{");
		try {
			jsonStrBuilder.append("\"type\":\"" + scaleData.getScaleType() + "\", ");				
			jsonStrBuilder.append("\"model\":\"" + scaleData.getScaleModel() + "\", ");
			jsonStrBuilder.append("\"serial\":\"" + scaleData.getScaleSerial() + "\" ");
		} catch (Exception e) {
			JCoreLogger.Log('#', methodName, false, "scaleId: " + ScaleServiceImpl.scaleIndex);
			e.printStackTrace();
		}
		jsonStrBuilder.append("}");

		JCoreLogger.Log('#', methodName, false, "JSON String: " + jsonStrBuilder.toString() );
		return jsonStrBuilder.toString();
	}

	/**
	 * Callback method relaying RMD events to the scale module for processing.
	 * @param opcode - opcode from the callback.
	 * @param outXML - The xml data for the Event which gives the scannerID.
	 */
	public void onScaleRMDEvent(int opcode, String outXML) {
		final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		// Reset first, so an id from an earlier event cannot pass the scale filter below.
		RMDEventScaleId = "";
		try {
			extractScaleIdsFromRMDEventXml(outXML);
		} catch (Exception e) {
			JCoreLogger.Log('-', methodName, false, e);
			return;
		} 
		// Only events for the scale selected by the service continue past this point.
		if(ScaleServiceImpl.scaleIndex != Integer.parseInt(RMDEventScaleId)) 
			return;
		JCoreLogger.Log('+', methodName, true, opcode, outXML);
		// Opcodes 11 to 16 are dropped silently; 17 to 19 are wrapped with the raw XML and queued
		// as DirectIO events; any other opcode is only logged.
		if (opcode >= SCALE_UF_SESS_START && opcode <= SCALE_UF_STATUS) {
			// Firmware update events are ignored
		} else if (opcode >= CONFIG_LOAD_START && opcode <= CONFIG_LOAD_END) {
			StringBuilder xml = new StringBuilder();
			xml.append("{ \"Config Load Event\": [");
			xml.append(outXML);
			xml.append("]}");
			scaleDirectIOEvents.AddEventToTail(eventSource, opcode, xml.toString());
		} else {
			JCoreLogger.Log('-', methodName, false, "Not a valid RMD event");
		}
	}

	/**
	 * Only the range bounds 11, 16, 17 and 19 are compared in onScaleRMDEvent; the values in
	 * between fall inside those ranges.
	 */
	private static final int SCALE_UF_SESS_START        = 11;
	private static final int SCALE_UF_DL_START          = 12;
	private static final int SCALE_UF_DL_PROGRESS       = 13;
	private static final int SCALE_UF_DL_END            = 14;
	private static final int SCALE_UF_SESS_END          = 15;
	private static final int SCALE_UF_STATUS            = 16;
	private static final int CONFIG_LOAD_START          = 17;
	private static final int CONFIG_LOAD_PROGRESS       = 18;
	private static final int CONFIG_LOAD_END            = 19;

	/**
	 * Maps the device status byte to the ScaleConst SCAL_SUE_ status codes. 0x00, 0x01 and any unlisted byte
	 * all map to 15.
	 */
	private int getWeightStatus(Byte statusByte) {
		switch(statusByte) {
		case 0x06:
			return jpos.ScaleConst.SCAL_SUE_STABLE_WEIGHT;
		case 0x05:
			return jpos.ScaleConst.SCAL_SUE_WEIGHT_ZERO;
		case 0x04:
			return jpos.ScaleConst.SCAL_SUE_WEIGHT_UNSTABLE;
		case 0x03:
			return jpos.ScaleConst.SCAL_SUE_WEIGHT_UNDER_ZERO;
		case 0x02:
			return jpos.ScaleConst.SCAL_SUE_WEIGHT_OVERWEIGHT;
		case 0x01:
			return jpos.ScaleConst.SCAL_SUE_NOT_READY;
		case 0x00:
			return jpos.ScaleConst.SCAL_SUE_NOT_READY;
		default:
			return jpos.ScaleConst.SCAL_SUE_NOT_READY;
		}
	}

	/**
	 * Combines tokens 2 to 5 big-endian: 0x00 0x00 0x01 0xF4 gives 256 + 244 = 500. Each product
	 * is an int, so a first weight byte of 0x80 or more wraps the sum to a negative value.
	 */
	private int getWeightValue(String[] sValues) {
		return (int) Long.decode(sValues[2]).longValue() * (1<<24)
				+ (int) Long.decode(sValues[3]).longValue() * (1<<16)
				+ (int) Long.decode(sValues[4]).longValue() * (1<<8)
				+ (int) Long.decode(sValues[5]).longValue();
	}

	/**
	 * Byte 1 maps to pound and byte 0 to kilogram; any other byte yields 0 rather than a named
	 * unit.
	 */
	private static int getUnit(Byte byteValue) {
		switch(byteValue) {
		case 0x01:
			return jpos.ScaleConst.SCAL_WU_POUND;
		case 0x00:
			return jpos.ScaleConst.SCAL_WU_KILOGRAM;
		default:
			return 0;
		}
	}

	/**
	 * Reverse of getUnit for display; an unknown unit yields "".
	 */
	private static String getWeightUnitInString(int unitVal) {
		switch (unitVal) {
		case jpos.ScaleConst.SCAL_WU_KILOGRAM:
			return WEIGHING_UNIT_KG_STRING;
		case jpos.ScaleConst.SCAL_WU_POUND:
			return WEIGHING_UNIT_POUND_STRING;
		default: 
			return "";
		}
	}

	/**
	 * Polls the scale's read-weight attribute until the reply parses, keeping only the status byte
	 * and unit; the weight bytes are ignored. Unlike readWeight, it does not pause between
	 * attempts. With waitTime 0 or -1 a parse failure ends the call at once. An empty reply with
	 * waitTime -1 ends in JPOS_E_TIMEOUT on the first pass because elapsed time is always above
	 * -1. statusValue[0] receives the core's command status after each attempt.
	 */
	public static void readWeightForNCRStatus(int scaleId, int[] statusValue, int waitTime, int directIOCommand) throws JposException {
		final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', methodName, false, scaleId, waitTime, SvcDirectIO.directIOToString(directIOCommand), statusValue[0]);

		String outXml;
		boolean weightFound = false;

		long date1 = (new Date()).getTime();
		long date2 = 0;

		StringBuilder strBuilder = null;

		// Both read methods reuse this one static object and clear it at the start of each
		// attempt, so calls from two threads would overwrite each other's inXml and outXml.
		if (argStruct == null) {
			argStruct = new ArgStruct();
		}

		while (!weightFound) {

			argStruct.clearArgStruct();

			strBuilder = new StringBuilder();
			// Nests the scale id and the read-weight attribute id inside the element constants,
			// closing each element in reverse order of opening.
			strBuilder.append(JniXmlElement.ELEMENT_INARGS);
			strBuilder.append(JniXmlElement.ELEMENT_SCANNER_ID);
			strBuilder.append(scaleId);
			strBuilder.append(JniXmlElement.ELEMENT_SCANNER_ID_E);
			strBuilder.append(JniXmlElement.ELEMENT_CMDARGS);
			strBuilder.append(JniXmlElement.ELEMENT_ARGXML);
			strBuilder.append(JniXmlElement.ELEMENT_ATTR_LIST);
			strBuilder.append(ArgStruct.RSM_SCALE_READ_WEIGHT);
			strBuilder.append(JniXmlElement.ELEMENT_ATTR_LIST_E);
			strBuilder.append(JniXmlElement.ELEMENT_ARGXML_E);
			strBuilder.append(JniXmlElement.ELEMENT_CMDARGS_E);
			strBuilder.append(JniXmlElement.ELEMENT_INARGS_E);
			argStruct.inXml = strBuilder.toString();
			argStruct.opcode = ArgStruct.RSM_ATTR_GET;

			// The core fills argStruct.outXml and argStruct.status; an empty outXml skips parsing
			// and goes straight to the timeout check.
			JCoreScale.jcoreScanner.ExecCommand(argStruct);
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "readWeightStatus ExecCommand completed outXml = " + argStruct.outXml);
			try {
				outXml = argStruct.outXml;
				if (!"".equals(outXml)) {
					try {
						// Value would be between (value) and (value) tag.
						String subString = outXml.substring(outXml.indexOf("value")+"value".length()+1);  
						subString = subString.substring(0, subString.indexOf("value")-2);
						String[] sValues = subString.split(" ");
						if (!subString.startsWith(HEX_REPRESENTATION)) {
							for (int i = 0; i < sValues.length; i++) {
								sValues[i] = HEX_REPRESENTATION + sValues[i];
							}
						}
						unit = getUnit(Byte.decode(sValues[1]));
						readWeightStatus = Byte.decode(sValues[0]);
						weightFound = true;
						JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "readWeightStatus Valid status recieved");
					} catch (Exception ex) {    				    					
						// A parse failure is retried until waitTime has elapsed; the rethrown
						// exception is turned into JPOS_E_ILLEGAL "XML parsing error" by the outer
						// catch.
						if (waitTime == -1 || waitTime == 0) { //Do not retry, QUICK return desired !!
							throw ex;
						}
						//Return from here if timeout has expired.
						if ((System.currentTimeMillis() - date1) > waitTime) {
							JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "readWeightStatus Timeout exceeded");
							throw ex;
						}
					}
				}
				// Written on every pass, so after a timeout it holds the status of the last failed
				// attempt.
				statusValue[0] = (int) argStruct.status;

				//Return from here if timeout has expired.
				date2 = (new Date()).getTime();
				// Reached only when nothing parsed; the error message carries the core's status
				// code.
				if (((date2 - date1) > waitTime) && (weightFound == false)) {
					JposException je = new JposException(JposConst.JPOS_E_TIMEOUT, "Direct IO Command " + SvcDirectIO.directIOToString(directIOCommand) + " failed. Error code : " + argStruct.status);
					JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "readWeightStatus Timeout exceeded");
					throw je;
				}
			}
			catch (JposException e) {
				// JposExceptions pass through unchanged; anything else becomes JPOS_E_ILLEGAL.
				JCoreLogger.Log('*', methodName, false, e);
				throw e;
			} catch (Exception e) {
				JposException ee = new JposException(JposConst.JPOS_E_ILLEGAL, "XML parsing error");
				JCoreLogger.Log('*', methodName, false, ee);
				throw ee;
			}
		}
	}

	/**
	 * Same command loop as readWeightForNCRStatus, but it parses the full weight through
	 * GetWeightNoDom. The status checks there throw for non-stable, not-ready or zero readings, so
	 * those states are retried every 100 ms until waitTime elapses and the last exception is
	 * rethrown. With waitTime 0 or -1 the first such JposException reaches the caller unchanged.
	 * weight[0] holds the last parsed value even when an exception is thrown.
	 */
	public static void readWeight(int scaleId, int[] weight, int waitTime, boolean skipZeroCheck, int readWeightType) throws JposException {
		final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', methodName, false, scaleId, Arrays.toString(weight), waitTime, skipZeroCheck, readWeightType);

		String outXml;
		boolean weightFound = false;

		long date1 = (new Date()).getTime();
		long date2 = 0;

		StringBuilder strBuilder = null;

		if (argStruct == null) {
			argStruct = new ArgStruct();
		}

		while (weightFound == false) {
			argStruct.clearArgStruct();
			strBuilder = new StringBuilder();
			strBuilder.append(JniXmlElement.ELEMENT_INARGS);
			strBuilder.append(JniXmlElement.ELEMENT_SCANNER_ID);
			strBuilder.append(scaleId);
			strBuilder.append(JniXmlElement.ELEMENT_SCANNER_ID_E);
			strBuilder.append(JniXmlElement.ELEMENT_CMDARGS);
			strBuilder.append(JniXmlElement.ELEMENT_ARGXML);
			strBuilder.append(JniXmlElement.ELEMENT_ATTR_LIST);
			strBuilder.append(ArgStruct.RSM_SCALE_READ_WEIGHT);
			strBuilder.append(JniXmlElement.ELEMENT_ATTR_LIST_E);
			strBuilder.append(JniXmlElement.ELEMENT_ARGXML_E);
			strBuilder.append(JniXmlElement.ELEMENT_CMDARGS_E);
			strBuilder.append(JniXmlElement.ELEMENT_INARGS_E);
			argStruct.inXml = strBuilder.toString();
			argStruct.opcode = ArgStruct.RSM_ATTR_GET;

			JCoreScale.jcoreScanner.ExecCommand(argStruct);
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "readWeight ExecCommand completed outXml = " + argStruct.outXml);
			try {
				outXml = argStruct.outXml;
				if (!"".equals(outXml)) {
					try {
						// Throws JposException for unusable readings, which the catch below treats
						// the same way as a parse failure.
						GetWeightNoDom(outXml, weight, skipZeroCheck, waitTime, readWeightType);
						weightFound = true;
						JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "readWeight Valid weight value received");
					} catch (Exception ex) {
						if (waitTime == -1 || waitTime == 0) {//Do not retry, QUICK return desired !!
							throw ex;
						}
						//Return from here if timeout has expired.
						if ((System.currentTimeMillis() - date1) > waitTime) {
							JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "readWeight Timeout exceeded");
							throw ex;
						}
					}
				}

				//Return from here if timeout has expired.
				date2 = (new Date()).getTime();
				if (((date2 - date1) > waitTime) && (weightFound == false)) {
					JposException ex = new JposException(JposConst.JPOS_E_TIMEOUT, "Timeout exceeded");
					JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "readWeight Timeout exceeded");
					throw ex;
				}
			}
			catch (JposException e) {
				// Keeps the status-specific error code from logExceptions instead of mapping it to
				// JPOS_E_ILLEGAL.
				throw e;
			} catch (Exception e) {
				JposException ee = new JposException(JposConst.JPOS_E_ILLEGAL, "XML parsing error");
				JCoreLogger.Log('*', methodName, false, ee);
				throw ee;
			}    		
			try {
				// The pause also runs after a successful attempt, before the loop test ends the
				// loop; an interrupt is re-flagged and polling continues.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				JCoreLogger.Log('*', methodName, false, e);
				Thread.currentThread().interrupt();
			}
		}
		JCoreLogger.Log('-', methodName, false);
	}

	/**
	 * Parses the value text into weight[0], the shared unit and the shared status byte, then lets
	 * the selected generator throw for unusable readings. Tokens are optional by count: missing
	 * trailing tokens leave their share of the weight at 0. For "04 00 00 00 01 F4" weight[0]
	 * becomes 500, the unit kilogram and the status 4, so a non-stable exception follows. Unit and
	 * status errors are logged as JPOS_E_ILLEGAL but thrown as JPOS_E_FAILURE.
	 */
	public static void GetWeightNoDom(String outXml, int[] weight, boolean skipZeroCheck, int waitTime, int readWeightType)
			throws JposException {
		final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', methodName, false, outXml, Arrays.toString(weight), skipZeroCheck, waitTime, readWeightType);
		// Reset so a failed parse never leaves a weight from an earlier call in the caller's
		// array.
		weight[0] = 0;
		String subString = outXml.substring(outXml.indexOf("value") + "value".length() + 1);
		subString = subString.substring(0, subString.indexOf("value") - 2);
		String[] sValues = subString.split(" ");
		if (!subString.startsWith(HEX_REPRESENTATION)) {
			for (int i = 0; i < sValues.length; i++) {
				sValues[i] = HEX_REPRESENTATION + sValues[i];
			}
		}
		if (sValues.length > 2)
			weight[0] = (int) Long.decode(sValues[2]).longValue() * (1<<24);
		if (sValues.length > 3)
			weight[0] += (int) Long.decode(sValues[3]).longValue() * (1<<16);
		if (sValues.length > 4)
			weight[0] += (int) Long.decode(sValues[4]).longValue() * (1<<8);
		if (sValues.length > 5) {
			long lTemp =  Long.decode(sValues[5]);
			// Only the lowest token gets a range check; the higher tokens are cast with
			// wrap-around.
			if (lTemp < java.lang.Integer.MIN_VALUE || lTemp > java.lang.Integer.MAX_VALUE) {
				throw new ArithmeticException("Value out of range for int: " + lTemp);
			}
			weight[0] += (int) lTemp;
		}
		if (sValues.length > 1)
			try {
				unit = getUnit(Byte.decode(sValues[1]));
			} catch (NumberFormatException e) {
				// Log the exception message and cause
				JposException je= new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid byte format in tokens[1]: " + sValues[1], e);
				JCoreLogger.Log('*', methodName, false, je);
				throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid byte format in tokens[1]", e);
			}
		if (sValues.length > 0)
			try {
				readWeightStatus = Byte.decode(sValues[0]);
			} catch (NumberFormatException e) {
				// Log the exception message and cause
				JposException je = new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid byte format in tokens[0]: " + sValues[0], e);
				JCoreLogger.Log('*', methodName, false, je);
				throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid byte format in tokens[0]", e);
			}

		// Throw the appropriate JposException for the read weight type
		if (readWeightType == NCR_LIVE_READ_WEIGHT_TYPE) {
			generateNcrReadWeightException(weight[0],skipZeroCheck,waitTime);
		} else {
			generateUposReadWeightException(weight[0],skipZeroCheck,waitTime);
		}

		JCoreLogger.Log('-', methodName, true, "weight", Arrays.toString(weight), "unit", unit);
	}  

	/**
	 * Generate the proper Exception when Weight is called on NCR Scale
	 */
	private static void generateNcrReadWeightException(int weightInGrams,boolean skipZeroCheck,int waitTime) throws JposException {

		if (readWeightStatus == STABLE_WEIGHT_OVER_LIMIT) {
			logExceptions(ScaleServiceImpl.errorCode, ScaleServiceImpl.extErrorOverWeight,"Stable weight is over limit.");
		}
		if (readWeightStatus == STABLE_WEIGHT_UNDER_ZERO) {
			logExceptions(ScaleServiceImpl.errorCode, ScaleServiceImpl.extErrorUnderZero,"Stable weight is under zero.");
		}
		if (readWeightStatus == SCALE_NOT_READY) {
			if (waitTime == 0) {//Quick returns required
				logExceptions(ScaleServiceImpl.errorCode, ScaleServiceImpl.extErrorNonStableWeight,"Scale not ready.");
			} else {
				logExceptions(JposConst.JPOS_E_TIMEOUT, ScaleServiceImpl.extErrorNonStableWeight, "Timed out with Scale not ready.");
			}
		}
		if(readWeightStatus == NON_STABLE_WEIGHT) {
			if (waitTime == 0) { //Quick returns required
				logExceptions(ScaleServiceImpl.errorCode, ScaleServiceImpl.extErrorNonStableWeight,"Non-stable weight.");
			} else {
				logExceptions(JposConst.JPOS_E_TIMEOUT,ScaleServiceImpl.extErrorNonStableWeight, "Timed out with Non-stable weight.");
			}
		}

		// Both waitTime branches use JPOS_E_TIMEOUT; only the message differs.
		if (readWeightStatus == STABLE_ZERO_WEIGHT  && weightInGrams == 0) {
			if (skipZeroCheck == false && !ScaleServiceImpl.isZeroScale) {
				if (waitTime == 0 ) { //Quick returns required
					logExceptions(JposConst.JPOS_E_TIMEOUT, ScaleServiceImpl.extErrorStableZeroWeight,"Zero stable weight.");
				} else {
					logExceptions(JposConst.JPOS_E_TIMEOUT, ScaleServiceImpl.extErrorStableZeroWeight, "Timed out with zero stable weight.");
				}
			}
		}
	}

	/**
	 * Generate the proper Exception when Weight is called on UPOS Scale
	 *
	 */
	private static void generateUposReadWeightException(int weightInGrams,boolean skipZeroCheck,int waitTime) throws JposException {

		if (readWeightStatus == STABLE_WEIGHT_OVER_LIMIT) {
			logExceptions(ScaleServiceImpl.errorCode, ScaleServiceImpl.extErrorOverWeight,"Stable weight is over limit.");
		}
		if (readWeightStatus == STABLE_WEIGHT_UNDER_ZERO) {
			logExceptions(ScaleServiceImpl.errorCode, ScaleServiceImpl.extErrorUnderZero,"Stable weight is under zero.");
		}
		if (readWeightStatus == SCALE_NOT_READY) {
			if (waitTime == 0) {//Quick returns required
				logExceptions(ScaleServiceImpl.errorCode, ScaleServiceImpl.extErrorNonStableWeight,"Scale not ready.");
			} else {
				logExceptions(JposConst.JPOS_E_TIMEOUT, ScaleServiceImpl.extErrorNonStableWeight, "Timed out with Scale not ready.");
			}
		}
		if(readWeightStatus == NON_STABLE_WEIGHT) {
			if (waitTime == 0) { //Quick returns required
				logExceptions(ScaleServiceImpl.errorCode, ScaleServiceImpl.extErrorNonStableWeight,"Non-stable weight.");
			} else {
				logExceptions(JposConst.JPOS_E_TIMEOUT,ScaleServiceImpl.extErrorNonStableWeight, "Timed out with Non-stable weight.");
			}
		}

		if (readWeightStatus == STABLE_ZERO_WEIGHT && weightInGrams == 0) {
			if (skipZeroCheck == false && !ScaleServiceImpl.isZeroScale) {
				if (waitTime == 0 ) { //Quick returns required
					logExceptions(JposConst.JPOS_E_TIMEOUT, ScaleServiceImpl.extErrorStableZeroWeight,"Zero stable weight.");
				} else {
					logExceptions(JposConst.JPOS_E_TIMEOUT, ScaleServiceImpl.extErrorStableZeroWeight, "Timed out with zero stable weight.");
				}
			}
		}
	}

	/**
	 * Logs and throws the JposException for a read weight that is out of range or not ready.
	 * Timeouts are thrown without an extended error code.
	 */
	private static void logExceptions(int exceptionCode,int extErrorCode,String msg) throws JposException {
		// Always throws; callers rely on this to end the status checks at the first match.
		JposException jposException = null;

		if (exceptionCode == JposConst.JPOS_E_TIMEOUT) {
			jposException= new JposException(exceptionCode,msg);
		} else {
			jposException= new JposException(exceptionCode, extErrorCode,msg);
		}

		// Logs at error level with the message and both codes before throwing.
		com.zebra.log.scale.JCoreLogger.Log(false, com.zebra.log.scale.JCoreLogger.JCL_ERROR, exceptionCode, com.zebra.log.scale.JCoreLogger.instance+" Exception: "+jposException.getMessage()+" Error: "+jposException.getErrorCode()+" ExtError: "+jposException.getErrorCodeExtended());
		throw jposException; 
	}

	/**
	 * Parses PnP XML into pnpScaleList and connectStatus. Null, empty or non-'<' input adds
	 * nothing. Any parse or lookup error is caught here and stops the loop, keeping the entries
	 * added before it. For example, a scanner with no scannerID makes Integer.parseInt("") throw,
	 * so that scanner and all later ones are dropped.
	 */
	private void extractScaleIdsFromPnpEventXml(String xmlStr) throws Exception {
		// create the factory
		DocumentBuilderFactory factory = null;
		// use the factory to create the document builder
		DocumentBuilder builder = null;
		// create the document from the string with the builder
		Document doc = null;
		try {
			if (xmlStr == null || xmlStr.isEmpty()) {
				return;
			}
			xmlStr = xmlStr.trim();
			if (!xmlStr.startsWith("<")) {
				return;
			}
			factory = DocumentBuilderFactory.newInstance();
			builder = factory.newDocumentBuilder();
			doc = builder.parse(new ByteArrayInputStream(xmlStr.getBytes()));
			// normalize it
			doc.getDocumentElement().normalize();
			// define some objects we'll need and fill them
			NodeList nl = null;
			Node n = null;
			Element e = null;
			String scannerIDStr = null;
			String type = null;
			Element port_element = null;
			String port = null;
			String modelNo = null;
			String serialNo = null;

			final String PNP_ENABLED = "1";
			
			nl = doc.getElementsByTagName("scanner");   
			// Takes the first status element anywhere in the document; if there is none, the null
			// element throws before any scanner is read, leaving the list empty.
			e = (Element) doc.getElementsByTagName("status").item(0);
			n = e.getChildNodes().item(0);
			String connectStatusStr = n.getNodeValue().trim();
			connectStatus = Integer.parseInt(connectStatusStr);

			// loop through each Tag
			for (int i = 0; i < nl.getLength(); i++) {
				// get the scanner element
				n = nl.item(i);

				if (n.getNodeType() == Node.ELEMENT_NODE) {
					// scanner element
					e = (Element) n;
					n = e.getElementsByTagName("pnp").item(0);
					String pnp = "";
					if(n==null) {
						pnp = "";
					} else {
						n = n.getChildNodes().item(0);
						pnp = n.getNodeValue().trim();
					}
					// A scanner is kept when its pnp flag is missing, empty or "1"; any other
					// value skips it.
					if ((pnp.isEmpty()) || (pnp.equals(PNP_ENABLED))) {//Add scale only if it is pnp enabled
						// get the ScannerId element, get the text and trim it
						n = e.getElementsByTagName("scannerID").item(0);
						if(n==null) {
							scannerIDStr="";
						} else {
							n = n.getChildNodes().item(0);
							scannerIDStr= n.getNodeValue().trim();
						}
						type = e.getAttribute("type");
						
						NodeList portNodeList = e.getElementsByTagName("port");
						if(portNodeList!=null){
							port_element = (Element) portNodeList.item(0);
							if(port_element!=null){
								// The port text is read one level down, from the first child of
								// the port element's first child.
								port = port_element.getChildNodes().item(0).getFirstChild().getNodeValue().trim();
							}
						}

						modelNo = extractModel(e);
						serialNo = extractSerialNumber(e);
						// The scanner id must be decimal text; ScaleData is built with the type
						// attribute and the extracted port, model and serial.
						ScaleData sd = new ScaleData(Integer.parseInt(scannerIDStr), type, port, modelNo, serialNo);
						pnpScaleList.add(sd);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sets RMDEventScaleId from the scannerID of each outArgs element, so the last one wins.
	 * Unlike the PnP parser this method has no catch: a parse error, or an outArgs without
	 * scannerID, propagates to onScaleRMDEvent, which logs it and returns. Null, empty or non-'<'
	 * input returns without touching the id.
	 */
	private void extractScaleIdsFromRMDEventXml(String xmlStr) throws Exception {
		// create the factory
		DocumentBuilderFactory factory = null;
		// use the factory to create the document builder
		DocumentBuilder builder = null;
		// create the document from the string with the builder
		Document doc = null;
		if (xmlStr == null || xmlStr.isEmpty()) {
			return;
		}
		xmlStr = xmlStr.trim();
		if (!xmlStr.startsWith("<")) {
			return;
		}
		factory = DocumentBuilderFactory.newInstance();
		builder = factory.newDocumentBuilder();
		doc = builder.parse(new ByteArrayInputStream(xmlStr.getBytes()));
		// normalize it
		doc.getDocumentElement().normalize();
		// define some objects we'll need and fill them
		NodeList nl = null;
		Node n = null;
		Element e = null;
		String scannerIDStr = null;

		nl = doc.getElementsByTagName("outArgs");
		// loop through each Tag
		for (int i = 0; i < nl.getLength(); i++) {
			// get the outArgs element
			n = nl.item(i);

			if (n.getNodeType() == Node.ELEMENT_NODE) {
				e = (Element) n;
				n = e.getElementsByTagName("scannerID").item(0);
				scannerIDStr = n.getTextContent().trim();
			}
			if(scannerIDStr != null)
				RMDEventScaleId = scannerIDStr;
		}
	}

	@Override
	public String toString() {
		StringBuilder valueBuilder = new StringBuilder();
		valueBuilder.append("status:");
		valueBuilder.append(status);
		valueBuilder.append("\n");
		valueBuilder.append("weight:");
		valueBuilder.append(weight);
		valueBuilder.append("\n");
		valueBuilder.append("unit:");
		valueBuilder.append(unit);
		valueBuilder.append("\n");
		return valueBuilder.toString();
	}
}
