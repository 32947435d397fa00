/*
 * Loads scanner parameter definitions from an XML file into the static map paramGroups, and also
 * serves as the record type for a single parameter. LoadSettings picks a resource directory by
 * operating system, reads the file line by line, parses it with a validating DOM parser and walks
 * every RsmConfigEntries element. Each child element is a group whose comma-separated name
 * attribute gives one or more keys, and each key maps to its own map from parameter name to
 * ScannerSettings. paramGroups is shared by all callers and is rebuilt on each successful parse.
 */
package com.zebra.jpos.service.scanner;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ScannerSettings {
	public String propName;
	public String propVal;
	public String propDesc;
	public String propType;
	public int propID;
	public String defaultValue;
	/**
	 * Keys are upper-cased group names; values are maps from parameter name to ScannerSettings.
	 */
	public static Map paramGroups = new HashMap();
	
	
	public final static String SCANNER_ATTRIB_DEF_FILE = "rsm-id.xml";
	public final static String WIN_RESOURCES_FILE_PATH = "C:\\Program Files\\Zebra Technologies\\Barcode Scanners\\Scanner SDK\\JPOS\\bin\\";
	public final static String LINUX_RESOURCES_FILE_PATH = "/usr/share/zebra-scanner/javapos/config/";

	public static void LoadSettings(String filePath) throws Exception {
		InputStream is = null; 
		DataInputStream dis = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setValidating(true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// The handler only prints each problem and does not rethrow, so validation errors
			// alone do not stop the parse.
			db.setErrorHandler(new ErrorHandler() {
				public void error(SAXParseException exception) throws SAXException {
					exception.printStackTrace();
				}

				public void fatalError(SAXParseException exception) throws SAXException {
					exception.printStackTrace();
				}

				public void warning(SAXParseException exception) throws SAXException {
					exception.printStackTrace();
				}
			});

			// Any os.name starting with "win", in any letter case, selects the Windows directory
			// and every other system uses the Linux one; filePath is relative to that directory.
			if(System.getProperty("os.name").toLowerCase().startsWith("win")){
				is = new FileInputStream(WIN_RESOURCES_FILE_PATH+filePath);
			}else{
				//non-Windows OS
				is = new FileInputStream(LINUX_RESOURCES_FILE_PATH+filePath);
			}
			dis = new DataInputStream(is);
			String line = "";
			StringBuffer sb = new StringBuffer();
			// readLine drops line endings, so the lines are joined with nothing between them
			// before parsing.
			while ((line = dis.readLine()) != null) {
				sb.append(line);
			}			
			Document doc = db.parse(new ByteArrayInputStream(sb.toString().getBytes()));
			doc.getDocumentElement().normalize();
			NodeList props = doc.getElementsByTagName("RsmConfigEntries");

			// The map is cleared only after the file has been read and parsed, so a missing or
			// unparsable file leaves the previous contents in place.
			paramGroups.clear();
			for (int s = 0; s < props.getLength(); s++) {
				Node profileNode = props.item(s);
				NodeList group = profileNode.getChildNodes();

				for (int i = 0; i < group.getLength(); i++) {
					Node elementNode1 = group.item(i);
					if (elementNode1.getNodeType() == Node.ELEMENT_NODE) {
						// A name attribute of "a,b" yields the keys "A" and "B", each with its own
						// map holding the same parameter entries.
						String[] names = ((Element) elementNode1).getAttribute("name").split(",");
						for (int j = 0; j < names.length; j++) {
							Map scannerSettings = new HashMap();
							NodeList settings = elementNode1.getChildNodes();
							for (int k = 0; k < settings.getLength(); k++) {
								Node elementNode2 = settings.item(k);
								if (elementNode2.getNodeType() == Node.ELEMENT_NODE) {
									ScannerSettings item = new ScannerSettings();
									// Only name, type, id and default value come from the file;
									// propVal and propDesc stay null here.
									item.propName = ((Element) elementNode2).getAttribute("name");
									item.propType = ((Element) elementNode2).getAttribute("type");
									// A missing or non-numeric id throws NumberFormatException,
									// which the outer catch prints; groups added before it stay in
									// paramGroups.
									item.propID = Integer.parseInt(((Element) elementNode2).getAttribute("id"));
									item.defaultValue = ((Element) elementNode2).getAttribute("default_value");
									scannerSettings.put(item.propName, item);
								}

								
							}
							paramGroups.put(names[j].toUpperCase(), scannerSettings);
						}
					}
				}
			}			
		} catch (Exception e) {
			// Errors from opening or parsing are printed and not passed on, so callers see only
			// failures from closing the streams in the finally block.
			System.out.println(e.toString());
		}finally
		{
			if (dis != null)
				dis.close();
			if (is != null)
				is.close();
		}
	}
}
