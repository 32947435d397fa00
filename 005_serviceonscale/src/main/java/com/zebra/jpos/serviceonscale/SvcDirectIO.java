/*
 * Passes JavaPOS directIO requests to the native core for scanner discovery and for attribute and
 * RTA commands, retrying until success or until a timeout passes. The Object overload hands a
 * StringBuffer to the StringBuffer overload. Otherwise it requires a DirectIODeviceData for
 * DIO_GET_SCANNERS or a DirectIOData for the other commands, builds the input XML from data[0] and
 * the object's inXML, and for the GET commands extracts the attrib_list element from the reply.
 * Both overloads call GetScanners or ExecCommand on JCoreScale.jcoreScanner using only local
 * variables, and they throw JPOS_E_ILLEGAL for unsupported opcodes or failures past the timeout.
 */
package com.zebra.jpos.serviceonscale;

import com.zebra.jpos.jniscale.ArgStruct;
import com.zebra.jpos.jniscanner.GetScannerArgStruct;
import com.zebra.jpos.jniscale.JCoreScale;
import com.zebra.jpos.jniscanner.JniXmlElement;
import com.zebra.jpos.serviceonscale.directio.DirectIOCommand;
import com.zebra.jpos.serviceonscale.directio.DirectIOData;
import com.zebra.jpos.serviceonscale.directio.DirectIODeviceData;
import com.zebra.log.scale.JCoreLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Date;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jpos.JposConst;
import jpos.JposException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

////////////////////////////////////////////////////////////////////////
//
//
//                C O R E     S C A N N E R    L I B R A R Y
//
//
////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////
// FILE: SvcDirectIO.java
//
// DESC:  Direct IO command handling for the JPOS SCANNER device.
//
///////////////////////////////////////////////////////////////////////
public class SvcDirectIO 
{
	/////////////////////////////////////////////////////////////
	//			directIO(int,int[],int,StringBuffer) Implementation
	////////////////////////////////////////////////////////////
	public static void directIO(int command, int [] data, int timeout, StringBuffer sbuf1) throws JposException {
		// Element 0 of the stack trace is getStackTrace itself, so element 1 gives this method's
		// name. That name tags the '+' entry, '*' error and '-' exit log records.
		String strMethodName = Thread.currentThread().getStackTrace()[1].getMethodName();	
		// data[0] is logged only when the array has an element. Together with the guarded write of
		// the status, this lets this overload accept a null or empty data array.
		if (null == data || data.length == 0) {
			JCoreLogger.Log('+', strMethodName, false, 
					new Object[]{command, sbuf1});
		} else {
			JCoreLogger.Log('+', strMethodName, false, 
					new Object[]{command, data[0], sbuf1});	
		}
		// The caller's buffer is copied before the loop because sbuf1 is overwritten with the
		// reply on every attempt. Each retry therefore resends the original input XML.
		StringBuffer sbufInXml = new StringBuffer();
		sbufInXml.append(sbuf1);
		boolean doOnce = true;
		ArgStruct argStruct = new ArgStruct();
		// Date.getTime() and System.currentTimeMillis() both return epoch milliseconds, so the
		// elapsed-time checks below measure from here.
		long startTime = (new Date()).getTime();

		if(command == DirectIOCommand.DIO_GET_SCANNERS)
		{
			GetScannerArgStruct getScannerArgStruct = new GetScannerArgStruct();
			// Repeats while doOnce is true. With timeout 0 or -1, one completed call ends the
			// loop. Otherwise it repeats until the status is 0 or more than timeout milliseconds
			// have passed. For example, with timeout 500, a failure at 200 ms retries and a
			// failure at 600 ms throws.
			for(;doOnce;)
			{
				argStruct.clearArgStruct();
				argStruct.status = 0;
				try {
					JCoreScale.jcoreScanner.GetScanners(getScannerArgStruct);
					sbuf1.setLength(0);
					if(null != getScannerArgStruct.outXml)
					{
						sbuf1.append(getScannerArgStruct.outXml);						
					}
					// The status is written to data[0] before being checked, so the caller sees it
					// even when an exception is thrown. A null or empty data array gets no status.
					if (null != data && data.length > 0) data[0] = (int) getScannerArgStruct.status;
					// Only a single attempt is made if timeout value is 0 or -1.
					if (timeout == -1 || timeout == 0)
					{
						doOnce = false;
					}
					// With timeout -1, any nonzero status throws at once because elapsed time is
					// never below 0. With timeout 0, it throws only once a millisecond has passed;
					// otherwise the loop ends without an exception and the status stays in
					// data[0].
					if (getScannerArgStruct.status != 0)
					{		
						if( (System.currentTimeMillis( ) - startTime) > timeout)
						{
							doOnce = false;
							JposException jpe = new JposException(JposConst.JPOS_E_ILLEGAL, "Direct IO DIO_GET_SCANNERS failed. Error code : " + getScannerArgStruct.status);
							JCoreLogger.Log('*', strMethodName, false, 
									new Object[]{jpe.getMessage()});
							// This throw is inside the try, so the catch below receives it.
							// Because the limit has passed, the catch rethrows it as a new
							// JposException whose message adds the "error :" prefix.
							throw jpe;
						}
					}
					else
					{
						doOnce = false;
						JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "Direct IO DIO_GET_SCANNERS success");
					}
					
					// A nonzero status that arrived before the limit but finds the limit passed
					// here only logs a timeout notice and ends the loop without throwing. The
					// failing status stays in data[0].
					if( (System.currentTimeMillis( ) - startTime) > timeout)
					{
						if (doOnce) {	// Skip message if this is the last iteration
							doOnce = false;
							JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, JposConst.JPOS_E_TIMEOUT, "Direct IO DIO_GET_SCANNERS Timeout exceeded");
						}	// end of error logging if
					}	// end of timeout if
				} catch (Exception ex) {
					// An exception before the limit is dropped and the loop tries again. After the
					// limit it is rethrown as JPOS_E_ILLEGAL, so with timeout -1 the first
					// exception is always rethrown.
					if( (System.currentTimeMillis( ) - startTime) > timeout)
					{
						doOnce = false;
						JposException ex1 = new JposException(JposConst.JPOS_E_ILLEGAL, "Direct IO DIO_GET_SCANNERS error : " + ex.getMessage());
						JCoreLogger.Log('*', strMethodName, false, 
								new Object[]{ex1.getMessage()});
						throw ex1;
					}
				}
			}	// end of for loop
		}	// end of DIO_GET_SCANNER if
		else if ((command == DirectIOCommand.DIO_RSM_ATTR_GETALL) 
				|| (command == DirectIOCommand.DIO_RSM_ATTR_GET) ||(command == DirectIOCommand.DIO_RSM_ATTR_GETNEXT) || (command == DirectIOCommand.DIO_RSM_ATTR_SET) 
				|| (command == DirectIOCommand.DIO_RSM_ATTR_STORE) || (command == DirectIOCommand.DIO_SCANNER_LOAD_CONFIG) 
				|| (command == DirectIOCommand.DIO_RTA_GET_SUPPORTED) || (command == DirectIOCommand.DIO_RTA_REGISTER) || (command == DirectIOCommand.DIO_RTA_UNREGISTER)
				|| (command == DirectIOCommand.DIO_RTA_GET_EVENT_STATUS) || (command == DirectIOCommand.DIO_RTA_SET_EVENT_STATUS) || (command == DirectIOCommand.DIO_RTA_SUSPEND)|| (command == DirectIOCommand.DIO_RTA_GETSTATE))
		{
			// Follows the same retry rules as DIO_GET_SCANNERS, but calls ExecCommand. Here the
			// status check sits outside the try, so a failed status past the limit is thrown
			// without the extra wrapping.
			for(;doOnce;)
			{
				argStruct.clearArgStruct();
				argStruct.status = 0;		
				// clearArgStruct runs at the start of each attempt, so opcode and inXml must be
				// set again on every pass.
				argStruct.opcode = command;

				argStruct.inXml = sbufInXml.toString();
				try {
					JCoreScale.jcoreScanner.ExecCommand(argStruct);
					sbuf1.setLength(0);
					sbuf1.append(argStruct.outXml);
					if (null != data && data.length > 0) data[0] = (int) argStruct.status;
					// Only a single attempt is made if timeout value is 0 or -1.
					if (timeout == -1 || timeout == 0)
					{
						doOnce = false;
					}
				} catch (Exception ex) {
					if( (System.currentTimeMillis( ) - startTime) > timeout)
					{
						doOnce = false;
						JposException ex1 = new JposException(JposConst.JPOS_E_ILLEGAL, "Direct IO " + directIOToString(command) + " error : " + ex.getMessage());
						JCoreLogger.Log('*', strMethodName, false, 
								new Object[]{ex1.getMessage()});
						throw ex1;
					}
					// Skips the status checks for a call that threw. Without it, the status could
					// still hold the 0 set at the start of the attempt and would be read as
					// success.
					continue;
				}
				if (argStruct.status != 0)
				{		
					if( (System.currentTimeMillis( ) - startTime) > timeout)
					{
						doOnce = false;
						JposException jpe = new JposException(JposConst.JPOS_E_ILLEGAL, "Direct IO Command " + directIOToString(command) + " failed. Error code : " + argStruct.status);
    					JCoreLogger.Log('*', strMethodName, false, 
    							new Object[]{jpe.getMessage()});
						throw jpe;
					}
				}
				else
				{
					doOnce = false;
					JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, 
							"Direct IO Command " + directIOToString(command) + " success");				
				}
				
				if( (System.currentTimeMillis( ) - startTime) > timeout)
				{
					if (doOnce) {	// Skip message if this is the last iteration
						doOnce = false;
						JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, JposConst.JPOS_E_TIMEOUT, 
								"Direct IO Command " + directIOToString(command) + " Timeout exceeded");
					}	// end of error logging if
				}	// end of timeout if
			}	// end of for loop
		}	// end of DIO_RSM_ATTR if
		else
		{
			// Any opcode outside the two accepted groups is rejected at once without calling the
			// native core, including the NCR scale codes that directIOToString can name.
			JposException ex1 = new JposException(JposConst.JPOS_E_ILLEGAL, "OpCode: " + String.valueOf(command) + " not supported over Direct IO");	
			JCoreLogger.Log('*', strMethodName, false, 
					new Object[]{ex1.getMessage()});
			throw ex1;
		}

	JCoreLogger.Log('-', strMethodName, false, new Object[]{});
}

	/////////////////////////////////////////////////////////////
	//			directIO(int,int[],int,Object) Implementation
	////////////////////////////////////////////////////////////
	public static void directIO(int command, int [] data, int timeout, Object sbuf2) throws JposException {
		// Logs under the same method name as the other overload. When sbuf2 is a StringBuffer,
		// both overloads write an entry and an exit record.
		String strMethodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		if (null == data || data.length == 0) {
			JCoreLogger.Log('+', strMethodName, false, 
					new Object[]{command, sbuf2});
		} else {
			JCoreLogger.Log('+', strMethodName, false, 
					new Object[]{command, data[0], sbuf2});	
		}

	// A StringBuffer is routed to the string overload, where data only receives the returned
	// status.
	if (sbuf2 instanceof StringBuffer)
	{
		directIO(command, data, timeout, (StringBuffer) sbuf2);
	}
	else
	{
		boolean doOnce = true;
		ArgStruct argStruct = new ArgStruct();
		long startTime = (new Date()).getTime();

		if(command == DirectIOCommand.DIO_GET_SCANNERS)
		{
			GetScannerArgStruct getScannerArgStruct = new GetScannerArgStruct();
			for(;doOnce;)
			{
				argStruct.clearArgStruct();
				argStruct.status = 0;
				// The type check sits before the try, so a wrong argument type throws
				// JPOS_E_ILLEGAL directly instead of being retried.
				if(!(sbuf2 instanceof DirectIODeviceData)){
					JposException ex = new JposException(JposConst.JPOS_E_ILLEGAL, "Incorrect parameter type, required DirectIODeviceData object");
					JCoreLogger.Log('*', strMethodName, false,new Object[]{ex.getMessage()});
					throw ex;
				}
				try {			
					DirectIODeviceData ddd = (DirectIODeviceData)sbuf2;					
					JCoreScale.jcoreScanner.GetScanners(getScannerArgStruct);					
					ddd.outXml = getScannerArgStruct.outXml;					
					// Results go only into the DirectIODeviceData; data is not written in this
					// branch.
					ddd.status = getScannerArgStruct.status;						
					ddd.scannerCount=getScannerArgStruct.scannerCount;
					// The IDs are copied into a new array of exactly scannerCount entries; for
					// example, scannerCount 3 copies scannerIDs[0] to [2]. The native array must
					// hold at least that many entries, and any exception here counts as a failed
					// attempt in the catch.
					ddd.scannerIDs = new int[getScannerArgStruct.scannerCount];
					for(int i = 0 ; i< getScannerArgStruct.scannerCount;i++){
						ddd.scannerIDs[i] = getScannerArgStruct.scannerIDs[i];
					}
					// Only a single attempt is made if timeout value is 0 or -1.
					if (timeout == -1 || timeout == 0)
					{
						doOnce = false;
					}
				} catch (Exception ex) {	
					if( (System.currentTimeMillis( ) - startTime) > timeout)
					{
						doOnce = false;
						JposException ex1 = new JposException(JposConst.JPOS_E_ILLEGAL, "Direct IO DIO_GET_SCANNERS error : " + ex.getMessage());
						JCoreLogger.Log('*', strMethodName, false, 
								new Object[]{ex1.getMessage()});
						throw ex1;
					}
					// Skips the status checks for a call that threw. Without it, the status could
					// still hold the 0 set at the start of the attempt and would be read as
					// success.
					continue;
				}
				if (getScannerArgStruct.status != 0)
				{		
					if( (System.currentTimeMillis( ) - startTime) > timeout)
					{
						doOnce = false;
						JposException jpe = new JposException(JposConst.JPOS_E_ILLEGAL, "Direct IO DIO_GET_SCANNERS failed. Error code : " + getScannerArgStruct.status);
						JCoreLogger.Log('*', strMethodName, false, 
								new Object[]{jpe.getMessage()});
						throw jpe;
					}
				}
				else
				{
					doOnce = false;
					JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, 
							"Direct IO DIO_GET_SCANNERS success");
				}

				if( (System.currentTimeMillis( ) - startTime) > timeout)
				{
					if (doOnce) {	// Skip message if this is the last iteration
						doOnce = false;
						JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, JposConst.JPOS_E_TIMEOUT, 
								"Direct IO DIO_GET_SCANNERS Timeout exceeded");
					}
				}
			}
		}
		else if ((command == DirectIOCommand.DIO_RSM_ATTR_GETALL) 
				|| (command == DirectIOCommand.DIO_RSM_ATTR_GET) ||(command == DirectIOCommand.DIO_RSM_ATTR_GETNEXT) 
				|| (command == DirectIOCommand.DIO_RSM_ATTR_SET) || (command == DirectIOCommand.DIO_RSM_ATTR_STORE) 
				|| (command == DirectIOCommand.DIO_SCANNER_LOAD_CONFIG)|| (command == DirectIOCommand.DIO_RTA_GET_SUPPORTED)
				 || (command == DirectIOCommand.DIO_RTA_REGISTER) || (command == DirectIOCommand.DIO_RTA_UNREGISTER)
				 || (command == DirectIOCommand.DIO_RTA_GET_EVENT_STATUS) || (command == DirectIOCommand.DIO_RTA_SET_EVENT_STATUS) 
				 || (command == DirectIOCommand.DIO_RTA_SUSPEND)|| (command == DirectIOCommand.DIO_RTA_GETSTATE))
		{
			// Checked once before the loop and outside the try, so a wrong type fails immediately
			// without retries.
			if(!(sbuf2 instanceof DirectIOData))
			{
				JposException ex = new JposException(JposConst.JPOS_E_ILLEGAL, "Incorrect parameter type, required DirectIOData object");
				JCoreLogger.Log('*', strMethodName, false, 
						new Object[]{ex.getMessage()});
				throw ex;
			}
			for(;doOnce;)
			{
				argStruct.clearArgStruct();
				argStruct.status = 0;
				try {
					DirectIOData dirObj = (DirectIOData)sbuf2;
					//create the sbufInXml and make the DocumentBuilderFactory.
					int scannerID = data[0];
					StringBuffer sbufInXml = new StringBuffer();
					sbufInXml.append(JniXmlElement.ELEMENT_INARGS);	
					sbufInXml.append(JniXmlElement.ELEMENT_SCANNER_ID + scannerID + JniXmlElement.ELEMENT_SCANNER_ID_E);
					//Currently we don't need to parse the Inxml in case of DIO_RSM_ATTR_GETALL
					if(command != DirectIOCommand.DIO_RSM_ATTR_GETALL){
						sbufInXml.append(JniXmlElement.ELEMENT_CMDARGS);						
						sbufInXml.append(JniXmlElement.ELEMENT_ARGXML);
						sbufInXml.append(dirObj.inXML);						
						sbufInXml.append(JniXmlElement.ELEMENT_ARGXML_E);	
						sbufInXml.append(JniXmlElement.ELEMENT_CMDARGS_E);

					}
					sbufInXml.append(JniXmlElement.ELEMENT_INARGS_E);
					argStruct.inXml = sbufInXml.toString();
					argStruct.opcode = command;

					JCoreScale.jcoreScanner.ExecCommand(argStruct);
					// DIO_RSM_ATTR_GETALL, DIO_RSM_ATTR_GET and DIO_RSM_ATTR_GETNEXT
					if(!((command == DirectIOCommand.DIO_RSM_ATTR_GETALL) ||(command == DirectIOCommand.DIO_RSM_ATTR_GET)||(command == DirectIOCommand.DIO_RSM_ATTR_GETNEXT))){
						//for all other Commands just set the outXML as given by the Core SRC SDK.		
						dirObj.outXml = argStruct.outXml;
					} else {
						//For all GET related APIs, we need to parse the output XML and format that in a final string.
						DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
						docBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
						DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

						//preparing a Document object from the InputStream of byte [] of the outXml String.
						InputStream inputStream = new ByteArrayInputStream(argStruct.outXml == null ? new byte[0] : argStruct.outXml.getBytes("UTF-8"));
						// A null or empty reply is passed through unchanged rather than parsed.
						if(argStruct.outXml == null || argStruct.outXml.equals("")){
							dirObj.outXml = argStruct.outXml;					
						}
						else{
							// Each lookup takes the first match of its tag under the previous
							// element: outArgs, then arg-xml, then response, then attrib_list. If
							// outArgs, arg-xml or response is absent, item(0) returns null and the
							// next lookup throws. The catch then treats this as a failed attempt.
							Document xmlDoc = docBuilder.parse(inputStream);
							Element element = (Element) xmlDoc.getElementsByTagName("outArgs").item(0);
							Element element1 = (Element) element.getElementsByTagName("arg-xml").item(0);
							Element element2 = (Element) element1.getElementsByTagName("response").item(0);
							Node element3 = element2.getElementsByTagName("attrib_list").item(0);
							//Formating the required part.
							StringBuffer formattedXML = new StringBuffer();
							// Serializes only the attrib_list subtree, indented and without an XML
							// declaration. dirObj.outXml therefore holds that element alone rather
							// than the whole reply.
							Transformer transformer = TransformerFactory.newInstance().newTransformer();
							transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
							transformer.setOutputProperty(OutputKeys.INDENT, "yes");
							StringWriter stringWriter = new StringWriter();
							StreamResult streamResult = new StreamResult(stringWriter);
							DOMSource domSource = new DOMSource(element3);
							transformer.transform(domSource, streamResult);
							formattedXML.append(stringWriter.toString());							
							dirObj.outXml = formattedXML.toString();
							stringWriter.close();
						}
						inputStream.close();
					}
					// The status is copied after outXml; in this overload, data is only read and
					// never written.
					dirObj.status = argStruct.status;
					// Only a single attempt is made if timeout value is 0 or -1.
					if (timeout == -1 || timeout == 0)
					{
						doOnce = false;
					}
				} catch (Exception ex) {	
					if( (System.currentTimeMillis( ) - startTime) > timeout)
					{
						doOnce = false;
						JposException ex1 = new JposException(JposConst.JPOS_E_ILLEGAL, "Direct IO " + directIOToString(command) + " error : " + ex.getMessage());
						JCoreLogger.Log('*', strMethodName, false, 
								new Object[]{ex1.getMessage()});
						throw ex1;
					}	
					continue;
				}
				// Sits outside the try, so a failed status past the limit is thrown as is and not
				// wrapped a second time.
				if (argStruct.status != 0)
				{			
					if( (System.currentTimeMillis( ) - startTime) > timeout)
					{
						doOnce = false;
						JposException jpe = new JposException(JposConst.JPOS_E_ILLEGAL, "Direct IO " + directIOToString(command) + " command failed. Error code : " + argStruct.status);
						JCoreLogger.Log('*', strMethodName, false, 
								new Object[]{jpe.getMessage()});
						throw jpe;
					}
				}
				else
				{
					doOnce = false;
					JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, 
							"Direct IO " + directIOToString(command) + " Command success");
				}

				// As in the string overload, a failure whose limit passes at this point ends with
				// a notice log and no exception. The failing code stays in dirObj.status.
				if( (System.currentTimeMillis( ) - startTime) > timeout)
				{
					if (doOnce) {	// Skip message if this is the last iteration
						doOnce = false;
						JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, JposConst.JPOS_E_TIMEOUT, 
								"Direct IO " + directIOToString(command) + " Command Timeout exceeded");
					}
				}
			}
		}
		else
		{
			JposException ex1 = new JposException(JposConst.JPOS_E_ILLEGAL, "OpCode: " + String.valueOf(command) + " not supported over Direct IO");
			JCoreLogger.Log('*', strMethodName, false, 
					new Object[]{ex1.getMessage()});	
			throw ex1;
		}
	}		
	JCoreLogger.Log('-', strMethodName, false, 
			new Object[]{});
} 

	/////////////////////////////////////////////////////////////
	//			directIOToString Implementation
	////////////////////////////////////////////////////////////
	public static String directIOToString(int command)
	{
		// Used only to build log and exception text; any code without a case gives DIO_UNKNOWN.
		// The NCR_DIO_SCALE_* cases have names here even though neither directIO overload accepts
		// those commands.
		switch(command)
		{
		case DirectIOCommand.DIO_GET_SCANNERS:
			return "DIO_GET_SCANNERS";
		case DirectIOCommand.DIO_RSM_ATTR_GETALL:
			return "DIO_RSM_ATTR_GETALL";
		case DirectIOCommand.DIO_RSM_ATTR_GET:
			return "DIO_RSM_ATTR_GET";
		case DirectIOCommand.DIO_RSM_ATTR_GETNEXT:
			return "DIO_RSM_ATTR_GETNEXT";
		case DirectIOCommand.DIO_RSM_ATTR_SET:
			return "DIO_RSM_ATTR_SET";
		case DirectIOCommand.DIO_RSM_ATTR_STORE:
			return "DIO_RSM_ATTR_STORE";
		case DirectIOCommand.DIO_SCANNER_LOAD_CONFIG:
			return "DIO_SCANNER_LOAD_CONFIG";
		case DirectIOCommand.NCR_DIO_SCALE_STATUS:
			return "NCR_DIO_SCALE_STATUS";
		case DirectIOCommand.NCR_DIO_SCALE_LIVE_WEIGHT:
			return "NCR_DIO_SCALE_LIVE_WEIGHT";
		case DirectIOCommand.NCR_DIO_SCALE_DIRECT:
			return "NCR_DIO_SCALE_DIRECT";
		case DirectIOCommand.DIO_RTA_GET_SUPPORTED:
			return "DIO_RTA_GET_SUPPORTED";
		case DirectIOCommand.DIO_RTA_REGISTER:
			return "DIO_RTA_REGISTER";
		case DirectIOCommand.DIO_RTA_UNREGISTER:
			return "DIO_RTA_UNREGISTER";
		case DirectIOCommand.DIO_RTA_GET_EVENT_STATUS:
			return "DIO_RTA_GET_EVENT_STATUS";
		case DirectIOCommand.DIO_RTA_SET_EVENT_STATUS:
			return "DIO_RTA_SET_EVENT_STATUS";
		case DirectIOCommand.DIO_RTA_SUSPEND:
			return "DIO_RTA_SUSPEND";
		case DirectIOCommand.DIO_RTA_GETSTATE:
			return "DIO_RTA_GETSTATE";
		default:
			return "DIO_UNKNOWN";
		}
	}
}

// End of class SvcDirectIO
