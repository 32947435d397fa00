/*
 * Bridges scanner device control to a native core-scanner layer reached through JCoreScanner, and
 * turns that layer's XML callbacks into queued device events. open() starts the process-wide core
 * scanner once, lists the attached scanners, filters them by configured type, model and serial
 * prefix into AllScanners, and subscribes to events. setEnabled sends per-scanner scan enable or
 * disable commands. The native callbacks (decode, PnP, RMD, notification) parse event XML and feed
 * the scan, status and direct-IO queues, moving scanners between AllScanners and
 * openedDetachedScannerList on detach and reattach. Static flags and jposInstanceCount let several
 * instances share one core-scanner session, which close() ends only for the last instance.
 */
package com.zebra.jpos.service.scanner;

import com.zebra.jpos.jniscanner.ArgStruct;
import com.zebra.jpos.jniscanner.GetScannerArgStruct;
import com.zebra.jpos.jniscanner.ICSEvents;
import com.zebra.jpos.jniscanner.JCoreScanner;
import com.zebra.jpos.jniscanner.JniXmlElement;
import com.zebra.jpos.jniscanner.OpenArgStruct;
import com.zebra.jpos.serviceonscale.SvcAbstractService;
import com.zebra.log.scanner.JCoreLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * USBScannerWin32 - Represents a single scanner. Uses corescanner API.
 * Handles device attach/detach through PnP event callbacks.
 */
public class USBScannerWin32 implements ScannerDvc, ICSEvents {
	/**
	 * When isWaiting is set, each PnP attach adds the scanner id to rebootedScannerIdsList and
	 * then calls doNotify, so a waiting thread wakes only after the id is recorded.
	 */
	PnpWaitNotify pnpWaitNotify = new PnpWaitNotify();
	/**
	 * Holds the last ScannerData built by processGetScannersXML; insertIntoOpenedScannerList
	 * appends this field, and close removes it from the shared openedScannerList.
	 */
	ScannerData scannerdata;
	//--------------------------------------------
	// Declarations for CoreScanner API
	//--------------------------------------------
	OpenArgStruct openArgStruct;
	/**
	 * Handed to the native Close call when the last instance shuts the core scanner down.
	 */
	ArgStruct ArgStrcuObj;

	/**
	 * Receives one ScanEventQueueEntry per decoded barcode from onDecodeDataEvent.
	 */
	private ScanEventQueue _seq;
	/**
	 * Gets attach events on each reattach, and detach events only when the last active scanner
	 * goes away.
	 */
	private ScannerStatusEventQueue _statusEvents;
	/**
	 * Gets JSON-like text for PnP changes, firmware and config load progress, and notification
	 * events.
	 */
	private ScannerDirectIOEventQueue _directIOEvents;
	public Object _evtSrc;

	/**
	 * Stays true until open() fully succeeds; close() sets it back before anything else.
	 */
	public boolean _fClose;
	/**
	 * Gate for decode callbacks: onDecodeDataEvent drops barcodes while it is false, and
	 * setEnabled changes it before sending any device command.
	 */
	private boolean _fEnabled;
	private boolean _fRunning;
	/**
	 * Zero means this instance is not open; open() sets it to 1, and close() resets it only when
	 * it also shuts the shared core scanner.
	 */
	private int _iDvcHandle;
	/**
	 * Scanner count reported by GetScanners before any filtering; open() needs it nonzero as well
	 * as a nonzero filtered scannerCount.
	 */
	private int _ScannersAvailable;

	/**
	 * Compared with OpenArgStruct type codes when filtering the scanner list, and compared with 1
	 * in setEnabled to choose the command form that can carry serial line settings.
	 */
	private int _iScannerType;

	/**
	 * Copied into every ScannerData that processGetScannersXML builds, where the disable path
	 * reads it back through isExclusivelyClaimed.
	 */
	private int jposXmlPropxclusiveClaimLevel = 0;
	/**
	 * With value 1, setEnabled(true) throws JPOS_E_NOHARDWARE when a listed scanner cannot be
	 * read; any other value skips that scanner.
	 */
	private int jposXmlReportmissingScannersOnEnable = 1;
	/**
	 * Prefix filter on model numbers; null or empty accepts every model.
	 */
	private String jposXmlPropScannerModel;
	/**
	 * Prefix filter on serial numbers; null or empty accepts every serial.
	 */
	private String JposXmlPropSerialNumner;
	public String jposXmlPropLogicalName;
	
	byte[] _bScanData = new byte[4096];
	int _bScanDataLength = 0;

	static int SUBSCRIBE_BARCODE = 0x0001;
	static int SUBSCRIBE_RMD = 0x0008;
	static int SUBSCRIBE_PNP = 0x0010;

	String scannerId[][] = new String[50][2];
	/**
	 * Id from the latest decode event XML; if a later event carries no outArgs id, the previous
	 * value stays and is matched again.
	 */
	String scannerEventId = null;
	/**
	 * Scanners that passed the filters and are currently attached, in open order at first;
	 * reattached scanners are appended at the end.
	 */
	List<Object> AllScanners = new ArrayList<Object>();
	/**
	 * Scanners removed from AllScanners on detach, kept so an attach with the same id can restore
	 * them and so the missing-device report can list them.
	 */
	List<Object> openedDetachedScannerList = new ArrayList<Object>();
	/**
	 * Set once from the filtered list in processGetScannersXML and left unchanged by PnP events,
	 * so loops bounded by it read AllScanners inside try blocks that catch an index past the
	 * current list.
	 */
	int scannerCount = 0;
	/**
	 * Number of outArgs elements found in the last decode event XML.
	 */
	int scannerCountEvent = 0;
	String JPOSXMLPort = "";

	int scannerTypeVal = 0;
	/**
	 * Together with databit, parityBit, stopbit and flowcontrol, sent as one comma list in NIXMODB
	 * enable and disable commands.
	 */
	int baudrate = 0;
	int parityBit = 0;
	int databit = 0;
	int stopbit = 0;
	int flowcontrol = 0;

	int SerialCount = 0;
	/**
	 * Value of the status element in the last PnP event XML; stays -1 until a PnP event has been
	 * parsed.
	 */
	int connectStatus = -1;
	List<Integer> rebootedScannerIdsList = new ArrayList<Integer>();
	/**
	 * Rebuilt from scratch for every PnP event: cleared first in onPnpEvent, then filled by
	 * extractScannerIdsFromPnpEventXml.
	 */
	List<ScannerData> pnpScannerList = new ArrayList<ScannerData>();
	/**
	 * Shared by all instances; replaced by the topology thread started in open() and cleared by
	 * close() of any instance.
	 */
	public static Map<String, ScannerData> scannerInfoMap = new HashMap<String, ScannerData>();
	
	// Status event types
	static final int STATUS_ATTACH = 0;
	/**
	 * Compared with the eventType passed to onPnpEvent; values other than these two leave the
	 * lists untouched.
	 */
	static final int STATUS_DETACH = 1;
	static final int STATUS_NOTIFICATION = 2;
	// RTA Event Type
	static final int RTA_EVENT_TYPE = 2000;
	
	//RMD Firmware Load Events
	private static final int SCANNER_UF_SESS_START = 11;
	
	/**
	 * Firmware events form the range 11 to 16, which onScannerRMDEvent checks as a whole rather
	 * than one by one.
	 */
	private static final int SCANNER_UF_DL_START = 12;
	
	private static final int SCANNER_UF_DL_PROGRESS = 13;
	
	private static final int SCANNER_UF_DL_END = 14;
	
	/**
	 * When this event arrives, the scanner is put into SymScannerSvc.scannerUFList so the next
	 * attach can restore its host mode.
	 */
	private static final int SCANNER_UF_SESS_END = 15;
	
	private static final int SCANNER_UF_STATUS = 16;
	
	//RMD Config Load Events
	private static final int CONFIG_LOAD_START = 17;
	
	/**
	 * Config events form the range 17 to 19, checked as one range in onScannerRMDEvent.
	 */
	private static final int CONFIG_LOAD_PROGRESS = 18;
	
	private static final int CONFIG_LOAD_END = 19;
	
	/**
	 * Reset to an empty string at the start of each RMD event, so a parse that finds no id matches
	 * no scanner.
	 */
	private String RMDEventScannerId = null;
	
	/**
	 * These three lists stay null until processGetScannersXML runs, so their getters throw
	 * NullPointerException before a successful open parse.
	 */
	StringBuilder modelNumbers;
	StringBuilder serialNumbers;
	StringBuilder firmwareVersions;

	static final String DEVICE_CONFIG_SPLITTER = ":";
	static final String SCANNER_TYPE_STR_ALL = "ALL";
	static final String SCANNER_TYPE_STR_SNAPI = "SNAPI";
	static final String SCANNER_TYPE_STR_IBMHH = "USBIBMHID";
	static final String SCANNER_TYPE_STR_IBMHH_LINUX = "IBMHID";
	static final String SCANNER_TYPE_STR_IBMTT = "USBIBMTT";
	static final String SCANNER_TYPE_STR_IBMTT_LINUX = "IBMTT";
	static final String SCANNER_TYPE_STR_OPOS = "USBOPOS";
	static final String SCANNER_TYPE_STR_SSI = "SSI";
	static final String SCANNER_TYPE_STR_SSI_SERIAL = "SSI_SERIAL";
	static final String SCANNER_TYPE_STR_SSI_BT = "SSI_BT";
	static final String SCANNER_TYPE_STR_NIXMODB = "NIXMODB";
	static final String SCANNER_TYPE_STR_VDI = "VDI";

	/**
	 * Process-wide flag: the native Open runs only while it is false, and only the last instance's
	 * close() clears it.
	 */
	static boolean corescannerOpened = false;

	/**
	 * Counts open() calls that passed the native Open; close() decrements it on every call and
	 * shuts the core scanner only when the value is 1 or less.
	 */
	static int jposInstanceCount = 0;
	/**
	 * Shared by every instance and created on first insert; the disable path reads it to detect
	 * exclusive claims held by other logical devices.
	 */
	public static ArrayList<ScannerData> openedScannerList;
	// XML tag names
	private static final String TAG_SCANNER = "scanner";
	private static final String TAG_TYPE = "type";
	private static final String TAG_SCANDATA = "scandata";
	private static final String TAG_SCANNER_ID = "scannerID";
	private static final String TAG_MODEL_NUMBER = "modelnumber";
	private static final String TAG_SERIAL_NUMBER = "serialnumber";
	private static final String TAG_GUID = "GUID";
	
	/**
	 * Only copies configuration and builds the native argument objects; no native call happens
	 * until open().
	 */
	protected USBScannerWin32(ScannerConfig cfg, ScanEventQueue seq,
			ScannerStatusEventQueue statusEvents, ScannerDirectIOEventQueue directIOEvents, Object evtSrc) {
		
		_seq = seq;
		_statusEvents = statusEvents;
		_directIOEvents = directIOEvents;
		_evtSrc = evtSrc;
		_iDvcHandle = 0;

		_fClose = true;
		_fEnabled = false;
		openArgStruct = new OpenArgStruct();
		ArgStrcuObj = new ArgStruct();
		_ScannersAvailable = 0;
		_iScannerType = cfg._iScannerType;
		JPOSXMLPort = cfg._strPortName.trim();
		
        // Eight slots exist but lengthOfArray is 1, so only the first entry, the all-types value,
        // is passed to Open.
        openArgStruct.ScannerTypes = new short[8];
        openArgStruct.ScannerTypes[0] = OpenArgStruct.SCANNER_TYPES_ALL;
        openArgStruct.lengthOfArray = 1;
		
		baudrate = cfg._iBaudRate;
		parityBit = cfg._iParity;
		databit = cfg._iDataBits;
		stopbit = cfg._iStopBits;
		// Flow control is always sent as 0, whatever the configuration holds.
		flowcontrol = 0;
		jposXmlPropScannerModel = cfg._jposXmlPropScannerModel;
		JposXmlPropSerialNumner = cfg._JposXmlPropSerialNumner;
		jposXmlPropxclusiveClaimLevel = cfg._jposXmlXclusivClaimLevel;
		jposXmlPropLogicalName = cfg._logicalDeviceName;
		jposXmlReportmissingScannersOnEnable = cfg._jposXmlReportmissingScannersOnEnable;
	}
	
	/**
	 * Maps a type string from the scanner list to its OpenArgStruct code and compares it with
	 * scannerType; both HID, TT and SSI spellings map to one code each.
	 */
	private boolean compareScannerTypeInt2String(int scannerType, String typeName) {
		boolean result = false;
		short typeCode = 0;
		// An unrecognised name leaves typeCode at 0, so it matches only a scannerType of 0 or the
		// all-types value.
		if (typeName.equals(SCANNER_TYPE_STR_IBMHH) || typeName.equals(SCANNER_TYPE_STR_IBMHH_LINUX))
			typeCode = OpenArgStruct.SCANNER_TYPE_IBMHID;
		else if (typeName.equals(SCANNER_TYPE_STR_SNAPI))
			typeCode = OpenArgStruct.SCANNER_TYPE_SNAPI;
		else if (typeName.equals(SCANNER_TYPE_STR_IBMTT) || typeName.equals(SCANNER_TYPE_STR_IBMTT_LINUX))
			typeCode = OpenArgStruct.SCANNER_TYPE_IBMTT;
		else if (typeName.equals(SCANNER_TYPE_STR_OPOS))
			typeCode = OpenArgStruct.SCANNER_TYPE_USBOPOS;
		else if (typeName.equals(SCANNER_TYPE_STR_SSI) || typeName.equals(SCANNER_TYPE_STR_SSI_SERIAL))
			typeCode = OpenArgStruct.SCANNER_TYPE_SSI;
		else if (typeName.equals(SCANNER_TYPE_STR_SSI_BT))
			typeCode = OpenArgStruct.SCANNER_TYPE_SSI_BT;
		else if (typeName.equals(SCANNER_TYPE_STR_NIXMODB))
			typeCode = OpenArgStruct.SCANNER_TYPE_NIXMODB;
		else if (typeName.equals(SCANNER_TYPE_STR_VDI))
			typeCode = OpenArgStruct.SCANNER_TYPE_VDI;
		// type 0 accepts any scanner type
		if (typeCode == scannerType || scannerType == OpenArgStruct.SCANNER_TYPES_ALL)
			result = true;
		return result;
	}
	
	/**
	 * Reads the GetScanners XML into AllScanners and the comma lists; any exception is printed and
	 * swallowed, and scannerCount then keeps its previous value because its assignment at the end
	 * is skipped.
	 */
	private void processGetScannersXML(String xml) throws Exception {
		
		try {
			String scannerType = null;
			String scannerIdStr = null; // named so it does not hide the member 'scannerId'

			modelNumbers = new StringBuilder();
			serialNumbers = new StringBuilder();
			firmwareVersions = new StringBuilder();

			String port = null;

			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			// getBytes() encodes with the platform default charset before parsing.
			Document document = documentBuilder.parse(new ByteArrayInputStream(xml.getBytes()));    
			document.getDocumentElement().normalize();           

			// getElementsByTagName searches all descendants, so scanner elements nested inside
			// other scanner elements are visited as well.
			NodeList nList_scanner = document.getElementsByTagName(TAG_SCANNER);
			int tempscannercount = nList_scanner.getLength();
			int i = 0;
			String model = "";
			String sn = "";
			
			for (int temp = 0; temp < tempscannercount; temp++) {
				
	            Node nNode_scanner = nList_scanner.item(temp);
	            if(nNode_scanner.getNodeType() == Node.ELEMENT_NODE) {
					
	            	Element nElement_scanner = (Element) nNode_scanner;
	            	// A missing type attribute yields an empty string, which matches only when the
	            	// configured type accepts any scanner.
	            	scannerType = nElement_scanner.getAttribute(TAG_TYPE);
	            	
	            	if (!compareScannerTypeInt2String(_iScannerType, scannerType)) // No match for the type selected, continue
	            		continue;
	    			
					// A scanner without a scannerID element throws here, which aborts the whole
					// parse rather than skipping that one scanner.
					Node nNode_scannerId = nElement_scanner.getElementsByTagName(TAG_SCANNER_ID).item(0);
					Node nNode_scannerId_text = nNode_scannerId.getChildNodes().item(0);
					scannerIdStr = nNode_scannerId_text.getNodeValue().trim();

					// port is declared outside the loop, so a scanner without a port element keeps
					// the port read for an earlier scanner.
					Element elem_port = null;
					NodeList list_port = nElement_scanner.getElementsByTagName("port");
					if (list_port != null && (elem_port = (Element)list_port.item(0)) != null) {
						Node nNode_port = elem_port.getChildNodes().item(0);
						port = nNode_port.getNodeValue().trim();
					}

					// The model is appended before the model filter runs, so modelNumbers lists
					// every type-matching scanner, even those filtered out below.
					model = extractModel(nElement_scanner);
					if (modelNumbers.length() != 0)
						modelNumbers.append(","); // More than 1 scanner, so model numbers are comma separated
					modelNumbers.append(model);
					// Skip scanners not matching the configured model
					if ((jposXmlPropScannerModel != null) && !jposXmlPropScannerModel.isEmpty() && !model.startsWith(jposXmlPropScannerModel))
						continue;
					// serialNumbers holds only scanners that passed the model filter, and
					// firmwareVersions only those passing both filters, so the three lists can
					// have different lengths.
					sn = extractSerialNumber(nElement_scanner);
					if (serialNumbers.length() != 0)
						serialNumbers.append(","); // More than 1 scanner, so serial numbers are comma separated
					serialNumbers.append(sn);
					// Skip scanners not matching the configured serial number
					if ((JposXmlPropSerialNumner != null) && !JposXmlPropSerialNumner.isEmpty() && !sn.startsWith(JposXmlPropSerialNumner))
						continue;
					// Example: with model prefix "AB1", models "AB123" and "CD4" give modelNumbers
					// "AB123,CD4", while serialNumbers and firmwareVersions get only the first
					// scanner's values.
					String fwVer = extractFirmwareVersion(nElement_scanner);
					if (firmwareVersions.length() != 0)
						firmwareVersions.append(","); // More than 1 scanner, so firmware versions are comma separated
					firmwareVersions.append(fwVer);
				}
				
				// Runs for every scanner element that passed the filters; the first scanner whose
				// model starts with "MP7" or "7895" sets VDIScaleID, and VDIScaleSeen keeps later
				// ones from replacing it.
				if(SymScannerSvc.beepOnVDIEvent == 1){
					if(scannerType.equals(SCANNER_TYPE_STR_VDI) && scannerIdStr != null && !scannerIdStr.isEmpty()) {
						SymScannerSvc.VDIScanID = scannerIdStr;
					} 
					if(!SymScannerSvc.VDIScaleSeen && (model.startsWith("MP7") || model.startsWith("7895")) && (scannerIdStr != null && !scannerIdStr.isEmpty() )) {
						SymScannerSvc.VDIScaleID = scannerIdStr;
						SymScannerSvc.VDIScaleSeen = true;
					}
				}	
				
				// Both branches add the scanner; the second only replaces a missing port with "no
				// port" so ScannerData always has a port string.
				if (scannerIdStr != null && scannerType != null && port != null) {
					scannerdata = new ScannerData(scannerIdStr, scannerType, port, model, sn);
					scannerdata.setExclusiveClaimLevel(jposXmlPropxclusiveClaimLevel);
					
					scannerdata.setLogicalDeviceName(jposXmlPropLogicalName);
					
					// i counts only scanners that reached this point, so AllScanners indexes 0 to
					// i-1 line up with scannerCount.
					AllScanners.add(i++, scannerdata);
					insertIntoOpenedScannerList(scannerdata);
				}
				else {
					port = "no port"; // Set to dummy port
					scannerdata = new ScannerData(scannerIdStr, scannerType, port, model, sn);
					scannerdata.setExclusiveClaimLevel(jposXmlPropxclusiveClaimLevel);
					
					scannerdata.setLogicalDeviceName(jposXmlPropLogicalName);
					
					AllScanners.add(i++, scannerdata);
					insertIntoOpenedScannerList(scannerdata);
				}
				
			}
            scannerCount = i; // Number of scanners added to the list.
            
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/*
	 * API to get list of scanners and its details
	 *
	 */
	public static Map<String, ScannerData> getScannerInfoMap(String outXml) throws Exception {
        // Validate the XML string
        if (outXml == null || outXml.trim().isEmpty()) {
            // Rejects null or blank XML before parsing; the topology thread catches this and logs
            // it.
            throw new IllegalArgumentException("XML input cannot be null or empty");
        }

        // Builds a map of all scanners keyed by scannerID; LinkedHashMap keeps insertion order,
        // which is each root followed by its descendants depth first.
        Map<String, ScannerData> scannerMap = new LinkedHashMap<>();
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(outXml));
        Document doc = dBuilder.parse(is);

        doc.getDocumentElement().normalize();
        NodeList scannerNodes = doc.getElementsByTagName(TAG_SCANNER);

        // Populate scanner map with parent-child scanner relationships
        for (int i = 0; i < scannerNodes.getLength(); i++) {
            Node scannerNode = scannerNodes.item(i);
            // Only scanner elements directly under a "scanners" element start a tree; nested ones
            // are reached through the recursion instead.
            if ("scanners".equals(scannerNode.getParentNode().getNodeName())) {
                addScannerInfoToMap(scannerNode, null, scannerMap, "parent");
            }
        }

        return scannerMap;
    }
	 /**
	  * Records one scanner with its level and parent id, then recurses into its direct child
	  * scanners; a duplicate scannerID replaces the earlier map entry.
	  */
	 private static void addScannerInfoToMap(Node scannerNode, String parentId, Map<String, ScannerData> scannerMap, String scannerLevel) {
	        Element scannerElement = (Element) scannerNode;
	        // Retrieve scanner details
	        String scannerID = getTagValue(TAG_SCANNER_ID, scannerElement);
	        String type = scannerElement.getAttribute(TAG_TYPE);
	        // Topology entries carry no port; the port stays null in every ScannerData built here.
	        String port = null;
	        String modelNumber = getTagValue(TAG_MODEL_NUMBER, scannerElement);
	        String serialNumber = getTagValue(TAG_SERIAL_NUMBER, scannerElement);

	        // Create and populate ScannerData object
	        ScannerData scannerData = new ScannerData(scannerID, type, port, modelNumber, serialNumber);
	        scannerData.scannerLevel = scannerLevel;
	        scannerData.parentId = parentId;
	        scannerData.childIds = new ArrayList<String>();

	        // Add the scanner to the map using scannerID as the unique key
	        scannerMap.put(scannerID, scannerData);

	        // Find child scanners of the current scanner node
	        NodeList childScanners = scannerElement.getElementsByTagName(TAG_SCANNER);
	        // getElementsByTagName also returns grandchildren, so the parent check below keeps
	        // each scanner from being added twice.
	        for (int j = 0; j < childScanners.getLength(); j++) {
	            Node childNode = childScanners.item(j);
	            // Add only direct children, check if the parent is the current scanner node
	            if (childNode.getParentNode().isSameNode(scannerNode)) {
	                // The child id is recorded before recursing, so childIds keeps document order.
	                scannerData.childIds.add(getTagValue(TAG_SCANNER_ID, (Element) childNode));
	                // Recursively add child scanners to the map
	                addScannerInfoToMap(childNode, scannerID, scannerMap, "child");
	            }
	        }
	    }


	    /**
	     * Helper function to retrieve the text content of the specified tag.
	     */
	    private static String getTagValue(String tag, Element element) {
	        // Returns the trimmed text of the first matching descendant, or "" when the tag is
	        // missing or empty.
	        NodeList nodeList = element.getElementsByTagName(tag);
	        return (nodeList != null && nodeList.getLength() > 0 && nodeList.item(0).getFirstChild() != null)
	            ? nodeList.item(0).getFirstChild().getNodeValue().trim()
	            : "";
	    }

		/**
		 * Adds the scanner unless an equal entry is already present; it appends the scannerdata
		 * field, which is the same object processGetScannersXML passes in.
		 */
		public void insertIntoOpenedScannerList(ScannerData scannerData) {
			try {
				synchronized (this) { // Synchronization for openedScannerList
					if (openedScannerList == null) {
						openedScannerList = new ArrayList<ScannerData>();
					}
					Iterator<ScannerData> it = openedScannerList.iterator();
					while (it.hasNext()) {
						if (it.next().equals(scannerData)) {
							return;
						}
					}
					openedScannerList.add(scannerdata);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Does nothing except log when the shared list is null or empty; a null argument is
		 * ignored.
		 */
		public void removeFromopenedScannerList(ScannerData scannerData) {
			try {
				synchronized (this) {
					if (openedScannerList == null || openedScannerList.isEmpty()) {
						JCoreLogger.Log('-', "removeFromopenedScannerList", false, _evtSrc, true, "No opened scanners");
						return;
					} 
					
					if (scannerData != null)
						openedScannerList.remove(scannerData);
					
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Returns the shared static list itself, not a copy, and null if no scanner has been
		 * inserted yet.
		 */
		public ArrayList<ScannerData> getOpenedScannerList() {
			return openedScannerList;
		}

	private String extractModel(Element nElement_scanner) throws DOMException {

		return extractTagValue(nElement_scanner, TAG_MODEL_NUMBER);
	}

	/**
	 * Produces one object such as {"type":"SNAPI", "model":"AB123", "serial":"S1" }; values are
	 * inserted as they are, without escaping quotes.
	 */
	private String createScannerInfoJsonString(ScannerData scannerData) {
		String funcName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', funcName, false, _evtSrc);
		
		StringBuilder outstr = new StringBuilder();
		outstr.append("{");	// JSON Starts

		try {
				String type = scannerData.scanType;
				String model = scannerData.scannerModel;
				String serial = scannerData.serialNumber;
				outstr.append("\"type\":\"" + type + "\", ");
				outstr.append("\"model\":\"" + model + "\", ");
				outstr.append("\"serial\":\"" + serial + "\" ");
				
		} catch (Exception ex) {
			JCoreLogger.Log('#', funcName, false, _evtSrc, "scannerId: " + scannerId);
			ex.printStackTrace();
		}

		outstr.append("}");	// JSON Finish
		JCoreLogger.Log('#', funcName, false, _evtSrc, "JSON String: " + outstr.toString());
		return (outstr.toString());
	}

	
	/**
	 * Joins every detached scanner into comma-separated objects, for example {...}, {...} for two;
	 * an empty list gives "{}". Callers add the surrounding brackets.
	 */
	private String createMissingScannerInfoJsonString() {
		String funcName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', funcName, false, _evtSrc);
		JCoreLogger.Log('#', funcName, false, _evtSrc, "openedDetachedScannerList.size: " + openedDetachedScannerList.size());
		
		StringBuilder outstr = new StringBuilder();
		outstr.append("{");	// JSON Starts

		try {
				// Each iteration closes the current object and opens the next, so the final brace
				// appended after the loop closes the last one.
				for(int i=0;i<openedDetachedScannerList.size();i++){
				String type = ((ScannerData) openedDetachedScannerList.get(i)).scanType;
				String model = ((ScannerData)openedDetachedScannerList.get(i)).scannerModel;
				String serial = ((ScannerData)openedDetachedScannerList.get(i)).serialNumber ;
				outstr.append("\"type\":\"" + type + "\", ");
				outstr.append("\"model\":\"" + model + "\", ");
				outstr.append("\"serial\":\"" + serial + "\" ");
				// separator between entries, none after the last one
				if ( (i+1) < openedDetachedScannerList.size()) {
					outstr.append("}, " + "{");
					continue;
				}
	
				}
		} catch (Exception ex) {
			JCoreLogger.Log('#', funcName, false, _evtSrc, "Exception openedDetachedScannerList.size: " + openedDetachedScannerList.size());
			ex.printStackTrace();
		}

		outstr.append("}");	// JSON Finish
		JCoreLogger.Log('#', funcName, false, _evtSrc, "JSON String: " + outstr.toString());
		return (outstr.toString());
	}

	private String extractSerialNumber(Element nElement_scanner) throws DOMException {

		return extractTagValue(nElement_scanner, TAG_SERIAL_NUMBER);
	}
	
	private String extractFirmwareVersion(Element nElement_scanner) throws DOMException {

		return extractTagValue(nElement_scanner, "firmware");
	}

	/**
	 * Reads the first descendant with the tag; a missing tag or one without a child node gives an
	 * empty string instead of null.
	 */
	private String extractTagValue(Element nElement_scanner, String tagName) throws DOMException {
		
		String tagValue = ""; // Empty values so counts are maintained properly.
		NodeList nList = nElement_scanner.getElementsByTagName(tagName);
		if(nList.getLength() > 0){
			Node parent = nList.item(0);
			Node child =  parent.getChildNodes().item(0);
			if (child != null) 
				tagValue = child.getNodeValue().trim();
		}
		return(tagValue);
	}


	/**
	 * Fills pnpScannerList from a PnP event; scanners whose pnp tag is present but not "1" are
	 * skipped, and a parse error leaves whatever was added so far.
	 */
	private void extractScannerIdsFromPnpEventXml(String pnpEventXml) throws Exception {
		
		try {
					
			String pnpEventXmlFormatted = pnpEventXml.replace("</scanner></scanner></scanner>", "</scanner></scanner>"); // Fix malformed closing tags
					
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			// The rewritten string, with one triple closing sequence turned into a double, is what
			// gets parsed.
			Document document = documentBuilder.parse(new ByteArrayInputStream(pnpEventXmlFormatted.getBytes()));    
			document.getDocumentElement().normalize();           

			NodeList nList_scanner = document.getElementsByTagName(TAG_SCANNER);
			
			// The first status element sets connectStatus; if it is missing, the cast throws
			// before any scanner is read.
			Node statusNode = document.getElementsByTagName("status").item(0);
			Node nNode_statusConnectOrDisconnectEvent = ((Element) statusNode).getChildNodes().item(0);
			connectStatus = Integer.parseInt(nNode_statusConnectOrDisconnectEvent.getNodeValue().trim());
			
			int tempscannercount = nList_scanner.getLength();
			String model = null;
			String scanId = null;
			String scanType = null;
			String port = null;
			String serialNumber = null;
			String pnp = "1";
			
			for (int temp = 0; temp < tempscannercount; temp++) {
				
				Node nNode_scanner = nList_scanner.item(temp);
				if(nNode_scanner.getNodeType() == Node.ELEMENT_NODE) {

					Element nElement_scanner = (Element) nNode_scanner;
										
					NodeList nList_pnp = nElement_scanner.getElementsByTagName("pnp");
					String nNode_pnp_value;
					if(nList_pnp.getLength() == 0){
						nNode_pnp_value = "";	
					} else {
						Node parent = nList_pnp.item(0);
						Node child =  parent.getChildNodes().item(0);
						nNode_pnp_value = child.getNodeValue().trim();
					}
					// Only scanners without a pnp tag or with pnp "1" are taken
					if((nNode_pnp_value.isEmpty() != true) && (nNode_pnp_value.equals(pnp) != true)){
					        continue;
					}
					Node nNode_scannerId = nElement_scanner.getElementsByTagName(TAG_SCANNER_ID).item(0);
					Node nNode_scannerId_text = nNode_scannerId.getChildNodes().item(0);
					scanId = (nNode_scannerId_text.getNodeValue().trim());
					
					scanType = nElement_scanner.getAttribute(TAG_TYPE);
					// Here the serial comes from an attribute on the scanner element, not from a
					// child element as in the GetScanners parse.
					serialNumber = nElement_scanner.getAttribute(TAG_SERIAL_NUMBER);
					
					Element elem_port = null;
					NodeList list_port = nElement_scanner.getElementsByTagName("port");
					if (list_port != null && (elem_port = (Element)list_port.item(0)) != null) {
						// The port value is the text under the port element's first child element,
						// one level deeper than in processGetScannersXML.
						Node nNode_port = elem_port.getChildNodes().item(0).getFirstChild();
						port = nNode_port.getNodeValue().trim();
					}
					
					model = extractModel(nElement_scanner);
					pnpScannerList.add(new ScannerData(scanId, scanType, port, model, serialNumber));
				}
				
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sets scannerEventId from the decode event; with several outArgs elements, the last one's
	 * scannerID wins.
	 */
	private void idExtractionforEventReceiveXML(String outScannerEventXml) throws Exception {
		try{
		  DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				  .newInstance();
		  DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		  Document document = documentBuilder.parse(new ByteArrayInputStream(outScannerEventXml.getBytes()));
		  document.getDocumentElement().normalize();           

		  NodeList nList_scanner = document.getElementsByTagName("outArgs");
		  int tempscannercount = nList_scanner.getLength();

		  // Recorded before the loop, so it counts every outArgs element even when reading its id
		  // fails.
		  scannerCountEvent = tempscannercount;
		  
		  String scannerType = null;
		  String scannerIdStr = null;
		  
		  for (int temp = 0; temp < tempscannercount; temp++) {
				Node nNode_scanner = nList_scanner.item(temp);
				if(nNode_scanner.getNodeType() == Node.ELEMENT_NODE) {
					Element nElement_scanner = (Element) nNode_scanner;
					scannerType = nElement_scanner.getAttribute("type");

					Node nNode_scannerId = nElement_scanner.getElementsByTagName("scannerID").item(0);
					Node nNode_scannerId_text = nNode_scannerId.getChildNodes().item(0);
					scannerIdStr = nNode_scannerId_text.getNodeValue().trim(); 

				}
				
				if(scannerIdStr != null) {
					scannerEventId = scannerIdStr;
				}	
		  }
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Same id lookup for RMD events, but exceptions reach the caller, which logs them and drops
	 * the event.
	 */
	private void idExtractionforRMDEventReceiveXML(String outScannerEventXml) throws Exception {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				  .newInstance();
		  DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		  Document document = documentBuilder.parse(new ByteArrayInputStream(outScannerEventXml.getBytes()));
		  document.getDocumentElement().normalize();
		  
		  NodeList nList_scanner = document.getElementsByTagName("outArgs");
		  int tempscannercount = nList_scanner.getLength();
		  
		  String scannerIdStr = null;
		  
		  for (int temp = 0; temp < tempscannercount; temp++) {
				Node nNode_scanner = nList_scanner.item(temp);
				if(nNode_scanner.getNodeType() == Node.ELEMENT_NODE) {
					Element nElement_scanner = (Element) nNode_scanner;
					Node nNode_scannerId = nElement_scanner.getElementsByTagName(TAG_SCANNER_ID).item(0);
					// getTextContent joins all text below scannerID, so nested markup does not
					// stop the id from being read.
					scannerIdStr = ((Element) nNode_scannerId).getTextContent().trim();
				}
				if(scannerIdStr != null) {
					RMDEventScannerId = scannerIdStr;
				}	
		  }
	}
	
	/* Opens the core scanner and registers for events.
	 *  
     *       		"<inArgs><cmdArgs><arg-int>6</arg-int><arg-int>1</arg-int></cmdArgs></inArgs>"
     *        		Set = 	1 Barcode
     *        				2 Image
     *        				4 OCR
     *        				8 RMD
     *        				16 PnP
     *        				32 Reboot
	 */
	@Override
	public boolean open() {
		
		// Callers must call open() before setEnabled or the getters; it returns false, and cleans
		// up through close(), when the native open, the scanner query or the filtering yields
		// nothing.
		String funcName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', funcName, false, _evtSrc); 
		
		boolean result = false;
		
		// All instances lock on the class, which keeps open, close, setEnabled and barcode
		// queueing from overlapping.
		synchronized (USBScannerWin32.class) {
			//Open if not open

			if (_iDvcHandle != 0) {
				JCoreLogger.Log('-', funcName, false, _evtSrc, true, "Already open"); 
				return (true);
			}
			
			try {

				// Registered before any native call so events raised during Initiate or Open reach
				// this instance.
				JCoreScanner.csevents.add(this); // register this as callback

				// On Windows the core scanner is initiated only once
				if(JCoreScanner.isWndowsSystem) {
					if(!corescannerOpened) {
						JCoreScanner.jcoreScanner.Initiate();
					}
				} else {
						JCoreScanner.jcoreScanner.Initiate();	
				}

				//executing open cmd
				if(!corescannerOpened) {
					// Only the first successful open in the process runs the native Open; later
					// instances reuse it.
					JCoreScanner.jcoreScanner.Open(openArgStruct);
					if(openArgStruct.status != 0) {
						JCoreLogger.Log('-', funcName, false, _evtSrc, false, "openArgStruct status != 0"); 
						return false;
					}
					corescannerOpened = true;
				}
				
				// Topology runs on its own thread, so scannerInfoMap may still be empty or stale
				// when open() returns.
				getDeviceTopologyOnOpen();

				// Incremented before the checks below, so their failure paths call close(), which
				// decrements it again.
				jposInstanceCount++;
				
				// JCoreScanner API
				//------------------
				_iDvcHandle = 1;
				
				GetScannerArgStruct getScnArgStruct = new GetScannerArgStruct();
				JCoreScanner.jcoreScanner.GetScanners(getScnArgStruct);
				
				
				if(getScnArgStruct.status != 0){
					JCoreLogger.Log('-', funcName, false, _evtSrc, false, "getScnArgStruct status != 0"); 
					close();
					return false;
				}
				// Raw count of scanners reported by the native layer, before the type, model and
				// serial filters.
				_ScannersAvailable = getScnArgStruct.scannerCount;
				
				try{
					processGetScannersXML(getScnArgStruct.outXml);                           
				}catch(Exception ex){
					ex.printStackTrace();
				}		

				// No scanner survived the filters, so the instance fails even when other scanners
				// are attached.
				if (scannerCount == 0) {
					JCoreLogger.Log('-', funcName, false, _evtSrc, false, "scannerCount == 0"); 
					close();
					return false;
				}
			
				if((_iDvcHandle != 0) && (_ScannersAvailable != 0)) {
					// Devices start disabled; the application enables them later through
					// setEnabled(true).
					setEnabled(false);
					_fClose = false;
					_fRunning = true;
					
					//register for events and form xml
					if(!JCoreScanner.isRegistered) {
						
						// set notification mask
						String inXml = "<inArgs><cmdArgs><arg-int>6</arg-int><arg-int>1,2,4,8,16,32</arg-int></cmdArgs></inArgs>";
						
						// Registration happens once per process, guarded by
						// JCoreScanner.isRegistered, and subscribes to every event set listed
						// above open(); close() clears the flag when the core scanner shuts.
						ArgStruct Args = new ArgStruct();
						Args.inXml = inXml;
						Args.opcode = ArgStruct.REGISTER_FOR_EVENTS;
						JCoreScanner.jcoreScanner.ExecCommand(Args);
						JCoreScanner.isRegistered = true;
					}
					result = true;
				}
	        }
			catch (Exception ex) {
			}

			if (!result) { // no - cleanup
				close();
			}
		}
		
		JCoreLogger.Log('-', funcName, false, _evtSrc, result); 
		return (result);
	}
	
	/**
	 * Starts a background thread that asks the native layer for the device topology and replaces
	 * scannerInfoMap; errors, including empty output, are only logged.
	 */
	public void getDeviceTopologyOnOpen() {
		
		String funcName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', funcName, false, _evtSrc);
		
		new Thread(new Runnable(){
			
			@Override
			public void run() {
				
				ArgStruct ArgsForTopology=new ArgStruct();
				ArgsForTopology.inXml="<inArgs></inArgs>";
				ArgsForTopology.outXml="";
				ArgsForTopology.status = -1;
				ArgsForTopology.opcode = ArgStruct.GET_DEVICE_TOPOLOGY;

				try {
					JCoreScanner.jcoreScanner.ExecCommand(ArgsForTopology);
					
					JCoreLogger.Log('-', funcName, false, _evtSrc, "Topology status: " + ArgsForTopology.status);
					
					scannerInfoMap = getScannerInfoMap(ArgsForTopology.outXml);
					
				} catch (Exception e) {
					JCoreLogger.Log('-', funcName, false, _evtSrc,"Exception occurred while executing topology command: " + e.getMessage());
				}
			}
		}).start();
		JCoreLogger.Log('-', funcName, false, _evtSrc);
	}
	
	/**
	 * Sends an attribute query to each scanner up to scannerCount; the first nonzero status logs
	 * PS_OFF and stops, otherwise the power state from getPowerState is logged.
	 */
	@Override
	public void setPowerState() {
		
		String funcName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', funcName, false, _evtSrc);
			
		for(int i = 0; i < scannerCount; i++) {
			String scannerId = null;
			try {
				// When the index is past AllScanners, scannerId stays null and the query is sent
				// with "null" as the id.
				scannerId = ((ScannerData)AllScanners.get(i)).scanId;
			}
			 catch(Exception ex) {
				 ex.printStackTrace();
			 }
			
		StringBuilder inXml = new StringBuilder();
	
		inXml.append("<inArgs>");
		inXml.append("<scannerID>" + scannerId + "</scannerID>"); 
		inXml.append("<cmdArgs><arg-xml><attrib_list>20001</attrib_list></arg-xml></cmdArgs>");
		inXml.append("</inArgs>");
			
		ArgStruct Args = new ArgStruct();
		Args.inXml = inXml.toString();
		Args.opcode = ArgStruct.RSM_ATTR_GET;	
		
		try {
			JCoreScanner.jcoreScanner.ExecCommand(Args);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		if(Args.status != 0){
			JCoreLogger.Log('-', funcName, false, _evtSrc);
			ScannerCimPropertyLogger.logPowerStateControlServiceVersion(JposConst.JPOS_PS_OFF, SymScannerSvc.SERVICE_VERSION);				
			return;
		}
		}
		
		int powerStateSupport = getPowerState();
		
		ScannerCimPropertyLogger.logPowerStateControlServiceVersion(powerStateSupport, SymScannerSvc.SERVICE_VERSION);
	}
	
	/**
	 * ONLINE while any scanner is in AllScanners, OFF_OFFLINE when the list is null or empty.
	 */
	private int getPowerState() {
		int powerStateSupport = JposConst.JPOS_PS_ONLINE;
		
		if((AllScanners == null) || (AllScanners.size() == 0)) {
			powerStateSupport = JposConst.JPOS_PS_OFF_OFFLINE;
		}
		
		return(powerStateSupport);
	}
	
	
	// return no of scanners detected
	@Override
	public int getScannerCount() {
		// Reports the filtered count from open(); detach and reattach do not change it.
		return scannerCount; // value must be set after open.
	}

	/*
	 * This will close all references.
	 */
	@Override
	public void close() {

		// Every call decrements jposInstanceCount, but the native Close runs only when at most one
		// instance is counted and this one holds a handle.
		String funcName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', funcName, false, _evtSrc); 

        synchronized (USBScannerWin32.class) {
            _fClose = true;

			// close only when no instance is using
			if (_iDvcHandle != 0) {
				// With other instances still counted, this instance keeps a nonzero handle, so a
				// later open() on it returns true at once.
				if (jposInstanceCount <= 1) {
					JCoreScanner.jcoreScanner.Close(ArgStrcuObj);
					JCoreScanner.isRegistered = false;
					removeFromopenedScannerList(scannerdata);
					corescannerOpened = false;
					_iDvcHandle = 0;
				}
			}

			jposInstanceCount--;
		}

		synchronized (JCoreScanner.class) {
			// Removed under the JCoreScanner lock so native callbacks stop reaching this instance.
			JCoreScanner.csevents.remove(this);
		}

		synchronized (USBScannerWin32.class) {
			_fEnabled = false;
		}
		
		// Cleared to enable reattaching scanners
		openedDetachedScannerList.clear();
		// Clearing AllScanners and the detached list means a new open() rebuilds both from a fresh
		// scanner query.
		AllScanners.clear();
		// scannerInfoMap is static, so this also empties the topology seen by any other open
		// instance.
		scannerInfoMap.clear();
		JCoreLogger.Log('-', funcName, false, _evtSrc); 
     }
	
	

	@Override
	public boolean getEnabled() {
		
		String funcName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', funcName, false, _evtSrc); 

		JCoreLogger.Log('-', funcName, false, _evtSrc, _fEnabled); 
		return _fEnabled;
	}

	/*
	 * Note that we do not call Execute Start Barcode Scan. 
	 * 
	 */
	@Override
	public boolean setEnabled(boolean fValue) throws JposException {
		
		// Sets _fEnabled first, then sends an enable or disable command per scanner; the result
		// reflects only the last command sent and is false when none was sent.
		String funcName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', funcName, false, _evtSrc, fValue); 

		boolean result = false;
		
        synchronized (USBScannerWin32.class) {

            if (fValue) {
    			_fEnabled = fValue;
    			// Enable commands are sent only while open; otherwise only the flag changes and
    			// false is returned.
    			if (_iDvcHandle != 0){
    				
    				JCoreLogger.Log('#', funcName, false, _evtSrc, "scanner count: " + scannerCount); 
    				JCoreLogger.Log('#', funcName, false, _evtSrc, "AllScanners size: " + AllScanners.size()); 
    				
    		        // Bounded by scannerCount rather than AllScanners.size(), so after a detach
    		        // the read below can fail and go to the retry path.
    		        for(int i = 0; i<scannerCount;i++) {
    		        	String scanId = null;
    		        	String scanType = null;
    		        	
    		        	JCoreLogger.Log('#', funcName, false, _evtSrc, "scannerCount index: ", i); 
    		        	
    		        	try {
    		        		scanId = ((ScannerData)AllScanners.get(i)).scanId;
    		        		scanType = ((ScannerData)AllScanners.get(i)).scanType;
    		        		
    		        		JCoreLogger.Log('#', funcName, false, _evtSrc, "Scanner Set Enable id: " + scanId, "  Scanner type: " + scanType);
    		            }
        			    catch(Exception ex) {

        			    	try {
        			      		JCoreLogger.Log('#', funcName, false, _evtSrc, "Executing getscanner command on device enable failure");
        					    
        			    		GetScannerArgStruct getScnArgStruct = new GetScannerArgStruct();
        						// wait releases the class monitor for up to 100 ms, so other
        						// synchronized blocks on the class can run during the pause.
        						USBScannerWin32.class.wait(100);
        						
        						// The GetScanners result is not parsed here; AllScanners changes
        						// only if a PnP attach restores the scanner during the wait.
        						JCoreScanner.jcoreScanner.GetScanners(getScnArgStruct);
        						
        					    JCoreLogger.Log('#', funcName, false, _evtSrc, "Retrying scanenable on Scanner id: " + scanId, "  Scanner type: " + scanType);
        						
        					    try {
        					    	scanId = ((ScannerData)AllScanners.get(i)).scanId;
        		            		scanType = ((ScannerData)AllScanners.get(i)).scanType;
        		            		
        		            		JCoreLogger.Log('#', funcName, false, _evtSrc, "Scanner id: " + scanId, "  Scanner type: " + scanType);
        					    }
        					    catch(Exception e) {
        					    	// The report lists every detached scanner, not just the one at
        					    	// this index, wrapped as { "devices": [ ... ] }.
        					    	String scannerOOBData = createMissingScannerInfoJsonString();
        					    	JCoreLogger.Log('*', funcName, false, _evtSrc, "Device not available { \"devices\": [" + scannerOOBData + "] }");
        					    	if(jposXmlReportmissingScannersOnEnable == 1) {
        					    		   	throw new JposException(JposConst.JPOS_E_NOHARDWARE, "Device Not Available { \"devices\": [" + scannerOOBData + "] }");
       					    	}
        					    	
        					    	continue;
        					    }
        					} 
        			    	catch (InterruptedException e) {
        			    		JCoreLogger.Log('*', funcName, false, e);
        						Thread.currentThread().interrupt(); // restore interrupted status
        					}
    		        }
    		        
    		        // Type code 1 uses the form that can carry serial settings; every other type
    		        // sends just the scanner id.
    		        if(_iScannerType != 1) 
        			{	
    		            StringBuilder inXmlbld = new StringBuilder();
    		            inXmlbld.append("<inArgs>");
    		            
    		            // A null id or type ends the whole loop, so scanners at later indexes get
    		            // no command.
    		            if(scanId == null) {
    		                break;
    		            }
    		            
    		            inXmlbld.append("<scannerID>" + scanId + "</scannerID>"); 
    		            if(scanType == null) {
    		                break;
    		            }
    		            
    		            inXmlbld.append("</inArgs>");
            		    
    		            ArgStruct Args = new ArgStruct();
                        Args.inXml = inXmlbld.toString();
                        Args.opcode = ArgStruct.DEVICE_SCAN_ENABLE;
            			try {
                            // result is overwritten on each iteration, so an earlier failure is
                            // hidden by a later success.
                            result = JCoreScanner.jcoreScanner.ExecCommand(Args) == 0;
                            JCoreLogger.Log('#', funcName, false, _evtSrc, "Set Enable ExecCommand Sent "); 
            			}
            			catch (Exception e) {
                   			e.printStackTrace();
                   		}
                        if (Args.status != 0) {
                        }
        			}
        	        else // For NIXMODB EXTERNAL WITH LINUX SCANNERSVC
        			{
        	                StringBuilder inXmlbld = new StringBuilder();
                			inXmlbld.append("<inArgs>");
                			inXmlbld.append("<scannerID>" + scanId + "</scannerID>"); 
                			// Example: baud 9600, data 8, parity 0, stop 1 give the argument list
                			// "9600,8,0,1,0", since flow control is always 0.
                			if(scanType.equals( "NIXMODB"))
                			{
                				inXmlbld.append("<cmdArgs><arg-int>5</arg-int><arg-int>" + baudrate + "," + databit + "," + parityBit + "," + stopbit + "," + flowcontrol + "</arg-int>\t</cmdArgs>");
        			    	}
        			    	inXmlbld.append("</inArgs>");
        		            ArgStruct Args = new ArgStruct();
        		            Args.inXml = inXmlbld.toString();
        		            Args.opcode = ArgStruct.DEVICE_SCAN_ENABLE;
        			    	try{
        					    result = JCoreScanner.jcoreScanner.ExecCommand(Args) == 0;
        			    	}catch (Exception e) {
        				        e.printStackTrace();
        			    	}
        			    	if (Args.status != 0) {
        			    	}
        			}
    			} // scanner count for loop
           }
            }
            else {
    			// Clearing the flag before the commands makes decode events stop at once, even if
    			// a disable command fails.
    			_fEnabled = fValue;
                if (_iDvcHandle != 0){  
                	// With every scanner detached there is nothing to disable, and true is
                	// returned instead of false.
                	if(AllScanners.isEmpty()) {
                		JCoreLogger.Log('#', funcName, false, _evtSrc, "AllScanners list is empty. Returning true to handle device disable scenario when scanner is detached."); 
                		return true;
                	}
                	
        		   // Disable walks the current AllScanners, so detached scanners are not sent a
        		   // command.
        		   for(int i = 0; i<AllScanners.size();i++){
        			   String scanId = null;
        			   String scanType = null;
        			   String serial = null;
        			   
        		        try {
        		           	
        		            scanId = ((ScannerData)AllScanners.get(i)).scanId;
        		            scanType = ((ScannerData)AllScanners.get(i)).scanType;
        		            serial = ((ScannerData)AllScanners.get(i)).serialNumber;

        		            JCoreLogger.Log('#', funcName, false, _evtSrc, "Scanner Set Disable id: " + scanId, "  Scanner type: " + scanType);
        		        }
        			    catch(Exception ex) {
        			    	ex.printStackTrace();
        			    }
        		        
        		        // Skip scanners exclusively claimed by another logical device
        		        boolean isBlockingClaim = false;
        				// Matching is by serial number only; a scanner claimed exclusively under
        				// another logical device name is left enabled.
        				for (ScannerData scannerData : openedScannerList) {
        					if (scannerData.serialNumber.equals(serial)) {
        						if (scannerData.isExclusivelyClaimed() && (!scannerData.getLogicalDeviceName().equals(jposXmlPropLogicalName))) {
        							isBlockingClaim = true;
        							break;            
        						}
        					}
        				}

        				if (!isBlockingClaim) {
        						if(_iScannerType != 1) 
        						{
        							StringBuilder inXmlbld = new StringBuilder();
        				            inXmlbld.append("<inArgs>");
        				            
        				            if(scanId == null) {
        				                break;
        				            }
        				            
        				            inXmlbld.append("<scannerID>" + scanId + "</scannerID>"); 
        				            if(scanType == null) {
        				                break;
        				            }
        				            
        				            inXmlbld.append("</inArgs>");
        		            		    
        				            ArgStruct Args = new ArgStruct();
        				            Args.inXml = inXmlbld.toString();
        				            Args.opcode = ArgStruct.DEVICE_SCAN_DISABLE;
        		            		
        				            try {
        				            	// As with enable, result holds the outcome of the last
        				            	// command sent.
        				            	result = JCoreScanner.jcoreScanner.ExecCommand(Args) == 0;
        				            	JCoreLogger.Log('#', funcName, false, _evtSrc, "Set Diable ExecCommand Sent "); 
        				            }
        				            catch (Exception e) {
        				            	e.printStackTrace();
        		                    }
        				            if (Args.status != 0) {
        				            }
        				            
        						}
        					    else // For NIXMODB EXTERNAL WITH LINUX SCANNERSVC
        						{
        						    	
        				                StringBuilder inXmlbld = new StringBuilder();
        				    		    inXmlbld.append("<inArgs>");
        				    		    inXmlbld.append("<scannerID>" + scanId + "</scannerID>"); 
        			    				if(scanType.equals( "NIXMODB"))
        			    				{
        			    					inXmlbld.append("<cmdArgs><arg-int>5</arg-int><arg-int>" + baudrate + "," + databit + "," + parityBit + "," + stopbit + "," + flowcontrol + "</arg-int>\t</cmdArgs>");
        				    				    }
        			    				inXmlbld.append("</inArgs>");
        			    		            ArgStruct Args = new ArgStruct();
        			    		            Args.inXml = inXmlbld.toString();
        			    		            Args.opcode = ArgStruct.DEVICE_SCAN_DISABLE;
        			    				try{
        			    					result = JCoreScanner.jcoreScanner.ExecCommand(Args) == 0;
        			    					}catch (Exception e) {
        			    					e.printStackTrace();
        			                    }

        				    		    if (Args.status != 0) {
        				    	        }
                   	
        						}
        			         }

               			 }
                     }
                 }
        }
		
		JCoreLogger.Log('-', funcName, false, _evtSrc, result); 
		return (result);
	}

	/**
	 * Hands the caller's ArgStruct to ExecCommand as is, so any status or output the native call
	 * sets ends up in the caller's object; exceptions are printed only.
	 */
	public void SendRSMCommnad(ArgStruct Args) {
		String funcName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', funcName, false, _evtSrc, Args);
		
		try {
			JCoreScanner.jcoreScanner.ExecCommand(Args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		JCoreLogger.Log('-', funcName, false, _evtSrc);
	}
	
	
	
	/**
	 * Applies settings whose propName splits on ":" into "SetAttribute", an attribute id and an
	 * optional model prefix, to each scanner up to scannerCount.
	 */
	@Override
	public void SetParam(Set settings) {
		String funcName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', funcName, false, _evtSrc, settings);
		
		// Loop through all scanners
		for(int i = 0; i<scannerCount;i++) {
			String scanId = null;
			String model = "";
			try
			{
				// If the index is past AllScanners, scanId stays null and model stays "", so
				// prefixed settings are skipped and unprefixed ones are sent with a null id.
				scanId = ((ScannerData)AllScanners.get(i)).scanId;
				model = ((ScannerData)AllScanners.get(i)).scannerModel;
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			Iterator<ScannerSettings> it = (Iterator<ScannerSettings>) settings.iterator();
			while(it.hasNext()) {
				ScannerSettings setting = it.next();
				String settingsName[] = setting.propName.split(":"); // {"SetAttribute", "attrId", ["scannerModel"]};
				if (!settingsName[0].equals("SetAttribute"))
					continue;
				if (settingsName.length == 3) {
					// apply only to scanners whose model matches
					if (model.matches("^" + settingsName[2] + ".*$")) {
						String settingsVal[] = setting.propVal.split(":"); // {dataType, attrVal};
						// Example: propVal "A:1,0,0,1,0" splits into type "A" and value
						// "1,0,0,1,0"; a value with another colon gives three parts and is skipped
						// here.
						if (settingsVal.length == 2) {
							setToDevice(scanId, settingsName[1], settingsVal[0], settingsVal[1]);
						}
					}
				}
				else if (settingsName.length == 2){
					// In this branch a value without a colon makes settingsVal[1] throw out of
					// SetParam, while "A:1:2" sends only "1".
					String settingsVal[] = setting.propVal.split(":"); // {dataType, attrVal};
					setToDevice(scanId, settingsName[1], settingsVal[0], settingsVal[1]);
				}
			}
		}
	
		JCoreLogger.Log('-', funcName, false, _evtSrc);
	}
	
	/**
	 * Builds one RSM_ATTR_SET request for a single attribute; the data type is upper-cased, the
	 * value is inserted unescaped and the command status is not checked.
	 */
	private void setToDevice(String scanId, String attrId, String attrDataType, String attrVal) {
		StringBuilder inXmlbld = new StringBuilder();
		inXmlbld.append(JniXmlElement.ELEMENT_INARGS);
		inXmlbld.append(JniXmlElement.ELEMENT_SCANNER_ID + scanId + JniXmlElement.ELEMENT_SCANNER_ID_E);  	//"<scannerID>...</scannerID>"
		inXmlbld.append(JniXmlElement.ELEMENT_CMDARGS);
		inXmlbld.append(JniXmlElement.ELEMENT_ARGXML);
		inXmlbld.append(JniXmlElement.ELEMENT_ATTR_LIST);	//"<attrib_list>"
		inXmlbld.append(JniXmlElement.ELEMENT_ATTR);		//"<attr>"
		inXmlbld.append(JniXmlElement.ELEMENT_ATTR_ID); 	//"<id>"
		inXmlbld.append(attrId);							//101
		inXmlbld.append(JniXmlElement.ELEMENT_ATTR_ID_E);	//"</id>"
		inXmlbld.append(JniXmlElement.ELEMENT_DATATYPE);	//"<datatype>"
		inXmlbld.append(attrDataType.toUpperCase());		//A
		inXmlbld.append(JniXmlElement.ELEMENT_ATTR_DATATYPE_E);//"</datatype>"
		inXmlbld.append(JniXmlElement.ELEMENT_ATTR_VALUE);	//"<value>"
		inXmlbld.append(attrVal);							//1,0,0,1,0
		inXmlbld.append(JniXmlElement.ELEMENT_ATTR_VALUE_E);	//"</value>"
		inXmlbld.append(JniXmlElement.ELEMENT_ATTR_E);		//"</attr>"
		inXmlbld.append(JniXmlElement.ELEMENT_ATTR_LIST_E);	//"</attrib_list>"
		inXmlbld.append(JniXmlElement.ELEMENT_ARGXML_E);
		inXmlbld.append(JniXmlElement.ELEMENT_CMDARGS_E);
		inXmlbld.append(JniXmlElement.ELEMENT_INARGS_E);
			
		ArgStruct Args = new ArgStruct();
		Args.inXml = inXmlbld.toString();
		Args.opcode = ArgStruct.RSM_ATTR_SET;

		try {
			JCoreScanner.jcoreScanner.ExecCommand(Args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public String getModelNumber() {
		String funcName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', funcName, false, _evtSrc); 

		JCoreLogger.Log('-', funcName, false, _evtSrc, modelNumbers.toString()); 
		return (modelNumbers.toString());
	}

	@Override
	public String getSerialNumber() {
		String funcName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', funcName, false, _evtSrc); 

		JCoreLogger.Log('-', funcName, false, _evtSrc, serialNumbers.toString()); 
		return (serialNumbers.toString());
	}

	@Override
	public String getFirmwareVersion() {
		String funcName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', funcName, false, _evtSrc); 

		JCoreLogger.Log('-', funcName, false, _evtSrc, firmwareVersions.toString()); 
		return (firmwareVersions.toString());
	}


	/**
	 * Handles attach and detach callbacks: each scanner in the event either returns from the
	 * detached list to AllScanners or moves the other way, with direct-IO and status events
	 * queued.
	 */
	public void onPnpEvent(int eventType,  String pnpEventXml) {
		
		String funcName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', funcName, false, _evtSrc, eventType, pnpEventXml);
		pnpScannerList.clear();
		
		try {
			extractScannerIdsFromPnpEventXml(pnpEventXml);
		}
		catch(Exception ex) {	
			ex.printStackTrace();
		}
		//Pnp Data Event structure
		//{ "devices": [{"type":"USB15", "model":[Model #], "serial":[SerialNumber]}, {"type":"USB25", "model":[Model #], "serial":[SerialNumber]}]}
		StringBuilder data = new StringBuilder();
		for(int i=0; i<pnpScannerList.size(); i++) {
			
			String scannerIdString = pnpScannerList.get(i).scanId;
			JCoreLogger.Log('-', funcName, false, _evtSrc, "pnpScannerId: ", scannerIdString);
			// The buffer is reset per scanner so each queued message describes a single device.
			data.setLength(0);
			if(eventType == STATUS_ATTACH) {
			
				if (pnpWaitNotify.isWaiting) {
					// A non-numeric scanner id makes parseInt throw here, which ends the handling
					// of the whole event.
					rebootedScannerIdsList.add(Integer.parseInt(scannerIdString)); 
					pnpWaitNotify.doNotify();
				}
				// Move a reattached scanner back to the active list
				for(int j = 0; j < openedDetachedScannerList.size(); j++) {
					
					if (((ScannerData)openedDetachedScannerList.get(j)).scanId.equals(scannerIdString) == true) {
						
					_statusEvents.AddTail(_evtSrc, eventType);
					data.append("{ \"devices\": [");
					data.append(createScannerInfoJsonString((ScannerData)openedDetachedScannerList.get(j)));
					data.append("]}");
					
					_directIOEvents.AddTail(_evtSrc, eventType, data.toString());
					JCoreLogger.Log('-', funcName, false, _evtSrc, "Adding scannerId: ", scannerIdString);
					// The reattached scanner goes to the end of AllScanners; an attach for an id
					// not in the detached list adds nothing.
					AllScanners.add(openedDetachedScannerList.remove(j));
					break;
					}
				}
				
				// Restore the host mode of scanners that went through a firmware update
				for (Map.Entry<ScannerData, Boolean> entry : SymScannerSvc.scannerUFList.entrySet()) {
					// A firmware-updated non-SNAPI scanner takes two attaches: the first switches
					// it to SNAPI and sets its flag, and the next one switches it back to its
					// recorded type and drops the entry.
					if (entry.getKey().scanId.equals(scannerIdString)) {
						if ((entry.getKey().scanType.equals("SNAPI")) || (entry.getKey().isSwitchHostMode() == true)) {
							JCoreLogger.Log('-', funcName, false, _evtSrc, "Switch back to " + entry.getKey().scanType + " for ScannerId: " + scannerIdString);
							switchHostMode(entry.getKey().scanType, entry.getKey().scanId);
							// Removing during the entry-set iteration is followed at once by
							// break, so the iteration does not continue over the changed map.
							SymScannerSvc.scannerUFList.remove(entry.getKey());
						} else {
							JCoreLogger.Log('-', funcName, false, _evtSrc, "Switch back to SNAPI mode for ScannerId: " + scannerIdString);
							switchHostMode("SNAPI", entry.getKey().scanId);
							entry.getKey().setSwitchHostMode(true);
						}
						
						break;
					}
				}
				
				// Any attach event, known scanner or not, sets the service state back to idle.
				SvcAbstractService.state = JposConst.JPOS_S_IDLE;
			} else 
					if(eventType == STATUS_DETACH) {
						
				for (int j = 0; j < AllScanners.size(); j++) {
					
					if (((ScannerData)AllScanners.get(j)).scanId.equals(scannerIdString) == true) {
						JCoreLogger.Log('-', funcName, false, _evtSrc, "Removing scannerId: ", scannerIdString);
						data.append("{ \"devices\": [");
						data.append(createScannerInfoJsonString((ScannerData)(AllScanners.get(j))));
						data.append("]}");
						_directIOEvents.AddTail(_evtSrc, eventType, data.toString());
						
						// Keep the detached scanner so it can be reattached
						openedDetachedScannerList.add(AllScanners.remove(j));
						
						// A detach status event and the no-hardware state arise only when the last
						// active scanner is gone.
						if (AllScanners.size() == 0) {
							_statusEvents.AddTail(_evtSrc, eventType);
							SvcAbstractService.state = JposConst.JPOS_E_NOHARDWARE;
						}
						
						break;
					}
				}
			}
		}
		JCoreLogger.Log('-', funcName, false, _evtSrc); 
	}
	
	
	// Other Events
	public void OnScannerNotificationEvent(int eventType, String rtaXml) {

		// Forwards notification events whose type is RTA_EVENT_TYPE; format problems are logged
		// but the event is still queued with its raw XML.
		String funcName = Thread.currentThread().getStackTrace()[1].getMethodName();

		if (eventType != RTA_EVENT_TYPE) {
			JCoreLogger.Log('-', funcName, false, _evtSrc, "Not a RTA event"); 
			return;
		}
		
		try {	
			JCoreLogger.Log('+', funcName, true, _evtSrc, eventType, rtaXml); 
			
			// Validation problems are only logged
			validateOutXmlFormat(rtaXml);
			
			// The XML is placed inside the brackets unescaped, so the message is JSON-like text,
			// not strict JSON.
			StringBuilder data = new StringBuilder();
			data.append("{ \"RTA Event\": [");
			data.append(rtaXml);	
			data.append("]}");
			_directIOEvents.AddEventToTail(_evtSrc, eventType, data.toString());
			
		} catch(Exception ex) {
			JCoreLogger.Log('-', funcName, false, _evtSrc, ex.getMessage());
		}	
	}
	
	//RTA Out XML validation
	private void validateOutXmlFormat(String rtaXml) throws Exception {
		
		// Logs the first missing required element; checking stops there because checkElementExists
		// throws and the catch below logs it.
		String funcName = Thread.currentThread().getStackTrace()[1].getMethodName();
		
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.parse(new ByteArrayInputStream(rtaXml.getBytes()));
			document.getDocumentElement().normalize();

			// Check for required elements
			checkElementExists(document.getDocumentElement(), TAG_SCANNER_ID);
			checkElementExists(document.getDocumentElement(), TAG_MODEL_NUMBER);
			checkElementExists(document.getDocumentElement(), TAG_SERIAL_NUMBER);
			checkElementExists(document.getDocumentElement(), "rta");

			NodeList rtaNodes = document.getElementsByTagName("rta");
			if (rtaNodes.getLength() > 0) {

				Element rtaElement = (Element) rtaNodes.item(0);
				checkElementExists(rtaElement, "id");
				checkElementExists(rtaElement, "type");
				checkElementExists(rtaElement, "data-1");
				checkElementExists(rtaElement, "data-2");
				checkElementExists(rtaElement, "raw-data");
				
			} else {
				JCoreLogger.Log('-', funcName, false, _evtSrc, "Missing <rta> element.");
			}  
			     
		} catch(Exception ex) {
			JCoreLogger.Log('-', funcName, false, _evtSrc, "XML format is invalid: " + ex.getMessage());
		}
	}
	
	/**
	 * Throws when no descendant with the tag exists anywhere below the given element.
	 */
	private void checkElementExists(Element parentElement, String tagName) throws Exception {
		 if (parentElement.getElementsByTagName(tagName).getLength() == 0) {
			 throw new Exception("Missing <" + tagName + "> element.");
		 }
	}
	
	/**
	 * Queues firmware and config load events only for scanners in AllScanners; events from other
	 * ids or with an unreadable id are dropped.
	 */
	public void onScannerRMDEvent(int eventType, String rmdEventXml) {
		
		String funcName = Thread.currentThread().getStackTrace()[1].getMethodName();
		
		RMDEventScannerId = "";
		
		try{
		idExtractionforRMDEventReceiveXML(rmdEventXml);
		}catch(Exception ex){
			JCoreLogger.Log('-', funcName, false, _evtSrc, ex);
			return;
		}
		
		for(int i = 0; i<AllScanners.size();i++){
 			if (((ScannerData)AllScanners.get(i)).scanId.equals(RMDEventScannerId)){
 				
 				JCoreLogger.Log('+', funcName, true, _evtSrc, eventType, rmdEventXml); 
 				
 				//RMD Firmware Event Handling
 				if((eventType >= SCANNER_UF_SESS_START) && (eventType <= SCANNER_UF_STATUS)) {
 					
 					//data event --
 					//{"Firmware Load Event": [<event xml>]} 
 					
 					StringBuilder data = new StringBuilder();
 					data.append("{ \"Firmware Load Event\": [");
 					data.append(rmdEventXml);
 					data.append("]}");
 					_directIOEvents.AddEventToTail(_evtSrc, eventType, data.toString());
 					
 					// Recording the scanner here is what lets the next attach in onPnpEvent switch
 					// its host mode back.
 					if(eventType == SCANNER_UF_SESS_END) {
						SymScannerSvc.scannerUFList.put(((ScannerData)AllScanners.get(i)), false);
 					}
 				//RMD Config Event Handling
 				} else if ((eventType >= CONFIG_LOAD_START) && (eventType <= CONFIG_LOAD_END)) { 			
 					
 					//data event --
 					//{"Config Load Event": [<event xml>]} 
 					
 					StringBuilder data = new StringBuilder();
 					data.append("{ \"Config Load Event\": [");
 					data.append(rmdEventXml);
 					data.append("]}");
 					_directIOEvents.AddEventToTail(_evtSrc, eventType, data.toString());
 					
 				} else {	
 					JCoreLogger.Log('-', funcName, false, _evtSrc, "Not a valid RMD event"); 
 					return;
 				}	
 				break;
 			}
 		}
	}

	/**
	 * Turns a decode callback into a ScanEventQueueEntry for a scanner in AllScanners; nothing
	 * happens while disabled or when the event id is not listed.
	 */
	public void onDecodeDataEvent(int eventType, String barcodeReceiveXML) {
		
		String funcName = Thread.currentThread().getStackTrace()[1].getMethodName();
		
		if (!_fEnabled)
			return;
		
		try {
			idExtractionforEventReceiveXML(barcodeReceiveXML);
		}
		catch(Exception ex) {
		}
		
		boolean found = false;
		for(int i = 0; i<AllScanners.size();i++) {
			String scnIdTmp = null;
			try{
				scnIdTmp = ((ScannerData)AllScanners.get(i)).scanId;
			}catch(Exception e){
				e.printStackTrace();
			}	
			if(scnIdTmp.equals(scannerEventId)){
				
				JCoreLogger.Log('+', funcName, true, _evtSrc, eventType, barcodeReceiveXML); 
				// Logs only; no value from that parse feeds the queued entry.
				GetScannerData(barcodeReceiveXML);
				found = true;
				break;
			}	
		}	
		
		// Building and queueing the entry under the class lock keeps it from interleaving with
		// open, close and setEnabled.
		synchronized (USBScannerWin32.class) {
				
        	if(found) {
				
			DocumentBuilderFactory DBF = DocumentBuilderFactory.newInstance();
			DocumentBuilder db;
			
			try { 
				db = DBF.newDocumentBuilder();
				ByteArrayInputStream is = null;
				
				try {
					is = new ByteArrayInputStream(barcodeReceiveXML.getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					
				}
				
				Document dom = null;
				try {
					dom = db.parse(is);
				} catch (SAXException e) {
					
				} catch (IOException e) {
					
				}
				
				Element docEle = dom.getDocumentElement();
				NodeList datalabel = docEle.getElementsByTagName("datalabel");
				NodeList dataType = docEle.getElementsByTagName("datatype");
				String barcodeData = null;
				String type = null;
				int decodedSymbology = 6000; // default symbology
				
				// Uses the first datalabel and datatype elements; the label text is a hex byte
				// list decoded by GetDataString.
				barcodeData = datalabel.item(0).getChildNodes().item(0).getNodeValue();
				type= dataType.item(0).getChildNodes().item(0).getNodeValue().trim();

				try
				{
					// When the lookup or the parse of type throws, decodedSymbology keeps its
					// starting value of 6000.
					decodedSymbology = ZebraScannerSymbologies.getUPOSSymbology(Integer.parseInt(type),_evtSrc);
				}
				catch (Exception e) {
					e.printStackTrace();
					System.out.println(e.toString());
				}
				String uposType = decodedSymbology + "";
				DataEvent dataEvent = new DataEvent(_evtSrc, 0);
	
		
				ScanEventQueueEntry kWE = new ScanEventQueueEntry(dataEvent, ScanEventQueueEntry.EVENT_TYPE_DATA);
				barcodeData = GetDataString(barcodeData);
				kWE._iDataLength = barcodeData.length();
				kWE._iTypeLength = 1;			//no. of bytes used to store symbology: always 1
				kWE._fIsBCD = false;
				try{ 
					// Example: datatype "X" fails the lookup, so _iScanType is first set to 6000,
					// then parseInt("X") throws and it becomes 211.
					kWE._iScanType = Integer.parseInt(uposType.trim());
					kWE._iScanZebraSymbologyType = Integer.parseInt(type);
				} catch(Exception e){
					kWE._iScanType = 211;
				}
				kWE._abScanData = new byte[barcodeData.length()];
	
				for (int i = 0; i < barcodeData.length(); i++) {
					// GetDataString yields chars from 0 to 255, so the byte cast keeps each
					// value's low 8 bits unchanged.
					kWE._abScanData[i] = (byte)barcodeData.charAt(i);
				}
	
				kWE._iScannerID = (scannerEventId != null) ? scannerEventId : "";
	
				_seq.AddTail(kWE);
	
			} 
			catch (ParserConfigurationException e1) {
			}
        }
		}
		JCoreLogger.Log('-', funcName, false, _evtSrc); 
	}
	
	/**
	 * Parses the decode XML again to log the scanner id, model, serial and GUID; only logging
	 * happens and nothing is returned.
	 */
	public void GetScannerData(String xmlString) {
		
		String funcName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', funcName, false, _evtSrc); 
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		Document document = null;

		try {
			builder = factory.newDocumentBuilder();
			document = builder.parse(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));
		} catch (Exception ex) {
			Logger.getLogger(USBScannerWin32.class.getName()).log(Level.SEVERE, ex.getClass().getSimpleName(), ex);
		}

		if (document != null) {
			Element eleStreamer = document.getDocumentElement();

			NodeList scandata = eleStreamer.getElementsByTagName(TAG_SCANDATA);
			Element eleCabLoc = null;
			if(scandata != null && scandata.getLength() > 0 && (eleCabLoc = (Element) scandata.item(0)) != null)  {
				// The id is searched in the whole document, while model, serial and GUID are read
				// from the first scandata element only.
				GetTagValue(eleStreamer, TAG_SCANNER_ID, funcName, _evtSrc);
				GetTagValue(eleCabLoc, TAG_MODEL_NUMBER, funcName, _evtSrc);
				GetTagValue(eleCabLoc, TAG_SERIAL_NUMBER, funcName, _evtSrc);
				GetTagValue(eleCabLoc, TAG_GUID, funcName, _evtSrc);
			}
		}
		
		JCoreLogger.Log('-', funcName, false, _evtSrc); 
	}
	
	/**
	 * Logs the first matching descendant's trimmed text, or "not found" when the tag is missing or
	 * empty.
	 */
	private void GetTagValue(Element nElement, String tagNameStr, String functionName, Object eventSrc) {
		
		NodeList list = nElement.getElementsByTagName(tagNameStr);
		Element vNode = null;
		String tagValue = null;
		
		if (list != null && list.getLength() > 0 && (vNode = (Element) list.item(0)) != null) {
			tagValue = vNode.getTextContent().trim();
		}
		
		JCoreLogger.Log('#', functionName, false, eventSrc, tagNameStr + ": " + ((tagValue != null && tagValue.length() > 0) ? tagValue : "not found"));
	}
	
	/**
	 * Turns a hex byte list into a string with one char per byte; the expected format depends on
	 * the OS name.
	 */
	public String GetDataString(String barcodeData) {
		
		String funcName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', funcName, true, _evtSrc, "datalabel: " +barcodeData); 
		
		int indexvalue = 0;
		String scanData = "";
		int data = 0;
		String os_name = System.getProperty("os.name");
		
		if(os_name.toLowerCase().startsWith("win")){
			// datalabel is a list of "0xNN" hex bytes
			do
			{	indexvalue = barcodeData.indexOf("0x", indexvalue);
				if(indexvalue < 0 ) 
					break;
				data = Integer.parseInt(barcodeData.substring(indexvalue + 2, indexvalue + 4),16);
				scanData = scanData + (char)data;
				indexvalue = indexvalue + 4;
				
			}while(indexvalue > 0);
		} else {
			// datalabel is a whitespace separated list of hex bytes
			String[] stringArr = barcodeData.split("\\s");
			for(int i=0;i<Array.getLength(stringArr);i++)
			{
				data = Integer.parseInt(stringArr[i],16);
				scanData = scanData + (char)data;
			}
		}
		
		JCoreLogger.Log('-', funcName, true, _evtSrc, "scanData: " + scanData); 
		return scanData;
	}
	
	/**
	 * Sends a host-mode switch for one scanner and logs success or failure from the status; an
	 * unknown host mode still sends the command with an empty mode string.
	 */
	private void switchHostMode(String hostMode, String scannerId) {
		
		String funcName = Thread.currentThread().getStackTrace()[1].getMethodName();
		
		String modeType = "";
		
		if (hostMode.equals("SNAPI")) {
			
			modeType = "XUA-45001-9";
			
		} else if (hostMode.equals("USBIBMHID")) {
			
			modeType = "XUA-45001-1";
			
		} else if (hostMode.equals("USBIBMTT")) {
			
			modeType = "XUA-45001-2";
			
		} else if (hostMode.equals("USBOPOS")) {
			
			modeType = "XUA-45001-8";
			
		}
		
		String inXml = "<inArgs><scannerID>" + scannerId + "</scannerID><cmdArgs><arg-string>" + modeType + "</arg-string><arg-bool>FALSE</arg-bool><arg-bool>TRUE</arg-bool></cmdArgs></inArgs>";
		
		ArgStruct cmdExcArgs = new ArgStruct();
		// status is set to 0 before the call, so the success log relies on the native layer
		// changing it on failure.
		cmdExcArgs.status = 0;
		cmdExcArgs.inXml = inXml;
		cmdExcArgs.opcode = ArgStruct.DEVICE_SWITCH_HOST_MODE;
		
		try {
			
			JCoreScanner.jcoreScanner.ExecCommand(cmdExcArgs);
			if (cmdExcArgs.status == 0) {
				
				JCoreLogger.Log('+', funcName, false, _evtSrc, "switchHostMode is success for scannerId : "+ scannerId + " and host mode : " + hostMode);
			
			} else {
				
				JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_FAILURE, _evtSrc, "switchHostMode is failed for scannerId : "+ scannerId + " and host mode : " + hostMode);
			
			}
			
		} catch (Exception ex) {
			
			ex.printStackTrace();
	    }
	}
}
