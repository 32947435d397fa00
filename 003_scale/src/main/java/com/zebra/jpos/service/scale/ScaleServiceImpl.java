/*
 * Implements a JavaPOS scale device service on top of a native core, reached through
 * JCoreScale.jcoreScanner, by sending XML command strings in an ArgStruct and parsing the XML
 * replies. open looks up the logical entry and opens the core for all device types. It then picks
 * the first enumerated device whose present and enabled attributes both read 1, registers for
 * events, reads properties and asset data, and starts the worker threads; claim, setDeviceEnabled,
 * release and close then follow the JavaPOS lifecycle. Data, error and status entries go into
 * ScaleEventQueue, whose polling thread hands the head entry to scaleEventHandler and from there
 * to the application callbacks; status and direct IO events have their own queues. The shared
 * argStruct, the static scaleIndex and the static event lists are touched by many methods, so most
 * public methods synchronize on the service.
 */
package com.zebra.jpos.service.scale;

import com.zebra.jpos.jniscale.ArgStruct;
import com.zebra.jpos.jniscanner.GetScannerArgStruct;
import com.zebra.jpos.jniscale.JCoreScale;
import com.zebra.jpos.jniscanner.JniXmlElement;
import com.zebra.jpos.jniscanner.OpenArgStruct;
import com.zebra.jpos.serviceonscale.SvcAbstractService;
import com.zebra.jpos.serviceonscale.SvcDirectIO;
import com.zebra.jpos.serviceonscale.SvcPnpEventHandle;
import com.zebra.jpos.serviceonscale.directio.DirectIOCommand;
import com.zebra.jpos.serviceonscale.directio.DirectIOData;
import com.zebra.log.scale.JCoreLogger;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScaleConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The service is its own event sink: the constructor passes this to ScaleEventQueue as both the
 * delivery sink and the async error receiver, and to the status and direct IO queues as their
 * handler.
 */
public class ScaleServiceImpl extends SvcAbstractService implements ScaleEventSink, ReceiveAsyncErrorResponse, ScaleStatusEventSink,ScaleDirectIOEventSink {

	/**
	 * Set in open from the SyncReadWeightOnZeroTimeout entry property; it stays false when the
	 * property is absent.
	 */
	boolean bSyncReadWeightOnZeroTimeout = false;

	/**
	 * Value of scaleIndex until setScaleDetails stores a real device id; retrieveScaleAssetInfo
	 * refuses to run while it is still -1.
	 */
	private static final int INVALID_SCALE_ID = -1;

	/**
	 * Fragments used to build RSM attribute requests of the form
	 * <inArgs><scannerID>id</scannerID><cmdArgs><arg-xml><attrib_list>ids</attrib_list></arg-xml></cmdArgs></inArgs>.
	 */
	private static final String XML_OPEN_INARGS = "<inArgs>";
	private static final String XML_OPEN_SCANNER_ID = "<scannerID>";
	private static final String XML_CLOSE_SCANNER_ID = "</scannerID>";
	private static final String XML_OPEN_CMDARGS = "<cmdArgs>";
	private static final String XML_OPEN_ARG_XML = "<arg-xml>";
	private static final String XML_OPEN_ATTRIBUTE_LIST = "<attrib_list>";
	private static final String XML_CLOSE_ATTRIBUTE_LIST = "</attrib_list>";
	private static final String XML_CLOSE_ARG_XML = "</arg-xml>";
	private static final String XML_CLOSE_CMDARGS = "</cmdArgs>";
	private static final String XML_CLOSE_INARGS = "</inArgs>";
	/**
	 * Joins attribute ids inside attrib_list, and joins the subscription ids in the register
	 * command sent by open.
	 */
	private static final String XML_ATTRIBUTE_SEPERATOR = ",";
	/**
	 * Count sent ahead of the subscription list in open; it has to match the three ids appended
	 * there.
	 */
	private static final String NO_OF_SUBSCRIPTIONS = "3";

	/**
	 * Poll interval handed to LiveWeightThread; open overwrites it from LiveWeightFrequency and
	 * resets it to 500 when the property is absent.
	 */
	protected int iLiveWeightFrequency = 500;
	/**
	 * Timeouts for the live weight, status and direct direct IO commands; each keeps 150 when its
	 * property is missing or not a number, and directIO rejects any value below JPOS_FOREVER at
	 * call time.
	 */
	private int NcrScaleReadWeightTimeout = 150;
	private int NcrScaleStatusTimeout = 150; 
	private int NcrScaleDIODirectTimeout = 150;

	/**
	 * Live weight worker and its thread, created lazily by setDeviceEnabled(true), started only
	 * when statusNotify is SCAL_SN_ENABLED, and nulled again when disable or close stop them.
	 */
	protected LiveWeightThread readLiveWeight = null;
	protected Thread threadReadLiveWeight = null;
	/**
	 * Plug-and-play handler thread: started near the end of open and stopped by close and
	 * finalize.
	 */
	protected SvcPnpEventHandle svcPnpEvenHandleThread = null;

	private final int healthCheckBeepPattern = 0x0C;
	/**
	 * Monitor shared by the ScaleEventQueue methods: it guards _queue and weightEventStatusQueue
	 * together, every state setter bumps iNotificationCount and calls notify on it, and release
	 * takes it to clear both lists at once.
	 */
	final Object statusEventLock = new Object();

	/**
	 * Static error codes filled from entry properties on each open; every instance in the JVM sees
	 * the values from the latest open.
	 */
	public static int errorCode = 0;
	public static int extErrorOverWeight = 0;
	public static int extErrorUnderZero = 0;
	public static int extErrorSameWeight = 0;
	public static int extErrorNonStableWeight = 0;
	public static int extErrorStableZeroWeight = 0;

	/**
	 * Masks ORed into bytes 2 and 3 of the four-byte reply built for the scale status direct IO
	 * command.
	 */
	private final byte weightUnitKgFlag = 0x01; //KG flagged with bit 0
	private final byte weightUnitPoundFlag = 0x04; // Pound flagged with bit2
	private final byte stableWeightUnderZeroFlag = 0x02; //underzero flagged with bit 1
	private final byte stableWeightOverLimitFlag = 0x04; //overlimit flagged with bit 2
	private final byte stableZeroWeightFlag = 0x08; //zeroweight flagged with bit 3
	private final byte scaleReqZeroingFlag = 0x16; //flagged with bit 1,2 and 4
	/**
	 * Length of that reply; each byte is formatted as two hex digits plus a space, so the string
	 * is always 12 characters, for example "04 04 05 08 ".
	 */
	private final byte scaleStatusLength = 0x04;
	private final byte scaleStatusBitTwoDefault = 0x04;
	private final byte scaleStatusBitFourDefault = 0x00;

	/**
	 * Values directIO writes to data[0] for the status command and for get or set opcodes of the
	 * direct command.
	 */
	private static final int DIO_STATUS_SUCCESS = 0;
	private static final int DIO_STATUS_FAIL = 1;

	/**
	 * Status and direct IO event queues: built in the constructor, their threads started in open,
	 * and stopped in close by setting stopThread and notifying.
	 */
	public ScaleStatusEventQueue scaleStatusEvents = null;
	protected ScaleDirectIOEventQueue scaleDirectIOEvents = null;

	//Object for status event enqueue/dequeue
	public static LinkedList<ScaleEventQueueEntry> _queue;
	/**
	 * Kept index-aligned with _queue: every insert into _queue inserts entry.getWeightStatus() at
	 * the same position, and removeEntry and release remove or clear both together, so the head
	 * here is the weight status of the head event.
	 */
	public static LinkedList<Integer> weightEventStatusQueue;

	public static boolean isAsyncTimeoutExceeded = false;
	public static boolean isReadWeightInProgress = false;
	public static boolean isZeroScale =false;
	//Clears the scale event queue on device release
	private int clearScaleQueueOnRelease = 0;

	/**
	 * Called by the status event queue thread; exceptions, including a NullPointerException once
	 * close has cleared eventCallBacks, are printed and swallowed so that thread keeps running.
	 */
	@Override
	public void PowerNotificationEventHandler(ScaleStatusEventQueueEntry scsee) {
		try{
			eventCallBacks.fireStatusUpdateEvent((StatusUpdateEvent) scsee.jposEvent);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Direct IO counterpart of the handler above; the null check skips delivery after close has
	 * cleared eventCallBacks.
	 */
	@Override
	public void ScaleDirectIOEventHandler(ScaleDirectIOEventQueueEntry scsde) {
		try {
			if(eventCallBacks != null)
			{
				eventCallBacks.fireDirectIOEvent((DirectIOEvent)scsde.jposEvent);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Holder for one RSM attribute: the caller sets iAttrId, then searchForScaleAttributes fills
	 * rawValue and chType and, by chType, one of the typed fields.
	 */
	public class ScaleRSMValue {

		int iAttrId;
		char chType;
		String rawValue;
		String strValue;
		byte byteValue;
		char charValue;
		boolean booleanValue;
		int intValue;
		short shortValue;
		byte[] byteArrayValue;

		/**
		 * Resets id, type, raw text and byte array only; the typed scalar fields keep their last
		 * values.
		 */
		public void clean() {
			iAttrId = 0;
			chType = (char) -1;
			rawValue = null;
			byteArrayValue = null;
		}
	}

	/**
	 * Runs on the ScaleEventQueue thread, after run has checked that the head entry's type is
	 * currently allowed; unknown types are ignored.
	 */
	@Override
	public void scaleEventHandler(ScaleEventQueueEntry scsee)
	{
		switch(scsee.iEventType)
		{
		case ScaleEventQueueEntry.EVENT_TYPE_DATA: // data event
		{
			int iWeight = scsee.iWeight; 
			// A new DataEvent is built with the stored event's source, and iWeight becomes its
			// status value.
			eventCallBacks.fireDataEvent(new DataEvent(scsee.jpe.getSource(),iWeight));
			break;
		}
		case ScaleEventQueueEntry.EVENT_TYPE_ERROR: // error event
		{
			ErrorEvent ee = (ErrorEvent)scsee.jpe;
			eventCallBacks.fireErrorEvent(ee);
			break;
		}
		case ScaleEventQueueEntry.EVENT_TYPE_STATUS: // status update event
		{
			StatusUpdateEvent sue = (StatusUpdateEvent)scsee.jpe;
			eventCallBacks.fireStatusUpdateEvent(sue);
			break;
		}
		default:
		{
			break;
		}
		}
	}

	/**
	 * Forwards to the async read thread; readWeightAsyncModeThread exists only after open has
	 * created it.
	 */
	@Override
	public void receiveAsyncErrorResponse(long id, int status) {
		readWeightAsyncModeThread.receiveAsyncErrorResponse(id, status);
	}

	// Weight status of the event at the head of the queue, 0 if there is none
	public static int getAsyncScaleErrors() {
		// Reads the head of the status list, which is the status of the entry at the head of
		// _queue; an empty or unset list gives 0.
		if(weightEventStatusQueue != null && !weightEventStatusQueue.isEmpty())
		{
			return weightEventStatusQueue.getFirst();
		}
		return 0;
	}

	/**
	 * Event dispatcher: startEventQueue runs this object on a separate threadObject, producers
	 * call enqueue, and run polls every 5 ms and hands the head entry to the sink once its type is
	 * permitted.
	 */
	public class ScaleEventQueue extends Thread{

		ScaleEventSink _eventSink;
		ReceiveAsyncErrorResponse _receiveAsyncErrorResponse;
		/**
		 * run copies these flags under this object's lock once per poll, so a change takes effect
		 * within one 5 ms cycle.
		 */
		boolean bFreezeEvents = false;
		volatile boolean bTerminateEventQueue = false;
		Thread threadObject = null;
		boolean bDataEventEnabled = false;
		boolean bStatusEventEnabled = false;
		boolean bDeviceEnabled = false;
		/**
		 * Incremented on every state change and every enqueue.
		 */
		int iNotificationCount = 0;
		/**
		 * Called by setDeviceEnabled on both the enable and the disable path.
		 */
		public void setbDeviceEnabled(boolean bDeviceEnabled) {
			synchronized(this)
			{
				this.bDeviceEnabled = bDeviceEnabled;
			}
		}

		public boolean isbStatusEventEnabled() {
			boolean result = false;
			synchronized(this)
			{
				result = bStatusEventEnabled;
			}
			return result;
		}

		/**
		 * Gates delivery of status entries in run.
		 */
		public void setbStatusEventEnabled(boolean bStatusEventEnabled) {
			synchronized(statusEventLock)
			{
				this.bStatusEventEnabled = bStatusEventEnabled;
				iNotificationCount++; //added to avoid notification lost.
				try{
					statusEventLock.notify();
				}
				catch(IllegalMonitorStateException ex)
				{
					System.out.println("Exception in notifying status event enable for scale queue");
				}
			}
		}

		/**
		 * While frozen, run delivers nothing and entries pile up in order; unfreezing resumes
		 * delivery from the head without dropping anything.
		 */
		void requestFreeze() throws JposException
		{
			synchronized(statusEventLock)
			{
				bFreezeEvents = true;
				iNotificationCount++; //added to avoid notification lost.
				try{
					statusEventLock.notify();
				}
				catch(IllegalMonitorStateException ex)
				{
					JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, JposConst.JPOS_E_FAILURE, "setFreezeEvents failed");
				}
			}
		}

		public boolean getDataEventEnabled() {
			boolean dataEventEnabled = false;
			synchronized (this) {
				dataEventEnabled = bDataEventEnabled;
			}
			return dataEventEnabled;
		}

		/**
		 * Gates delivery of both data and error entries; run clears the flag after each delivered
		 * data event, so the application has to re-enable it before the next one.
		 */
		public void setDataEvent(boolean bDataEventEnabled) {
			synchronized(statusEventLock)
			{
				this.bDataEventEnabled = bDataEventEnabled;
				iNotificationCount++; //added to avoid notification lost.
				try{
					statusEventLock.notify();
				}
				catch(IllegalMonitorStateException ex)
				{
				}
			}
		}

		void requestUnFreeze() throws JposException
		{
			synchronized(statusEventLock)
			{
				bFreezeEvents = false;
				iNotificationCount++; //added to avoid notification lost.
				try{
					statusEventLock.notify();
				}
				catch(IllegalMonitorStateException ex)
				{
					JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, JposConst.JPOS_E_FAILURE, "setFreezeEvents failed");
				}
			}
		}

		/**
		 * Starts only when no thread object exists; close nulls threadObject once the thread has
		 * ended, so a later open can start a new one, and the terminate flag is reset first so an
		 * earlier requestTerminate does not stop the new thread at once.
		 */
		void startEventQueue()
		{
			if(threadObject == null)
			{
				bTerminateEventQueue = false;
				threadObject = new Thread(this);
				threadObject.start();
			}
		}

		/**
		 * run sees the flag at its next poll, at most about 5 ms later, and returns.
		 */
		void requestTerminate()
		{
			synchronized(statusEventLock)
			{
				bTerminateEventQueue = true;
				iNotificationCount++; //added to avoid notification lost.
				try{
					statusEventLock.notify();
				}
				catch(IllegalMonitorStateException ex)
				{
				}
			}
		}

		/**
		 * The lists are static, so building a queue, as each service constructor does, replaces
		 * the lists used by every instance.
		 */
		private ScaleEventQueue(ScaleEventSink eventSink, ReceiveAsyncErrorResponse receiveAsyncErrorResponse)
		{
			_queue = new LinkedList<ScaleEventQueueEntry>();
			weightEventStatusQueue = new LinkedList<Integer>();
			_eventSink = eventSink;
			_receiveAsyncErrorResponse = receiveAsyncErrorResponse;
		}

		public boolean isEventQueueEmpty()
		{
			boolean bReturn = false;
			synchronized(this)
			{
				if(_queue.isEmpty())
				{
					bReturn = true;
				}
			}
			return bReturn;
		}

		/**
		 * Ordering rules: status entries go to the front, data entries and non-input-data errors
		 * go to the back, and input-data errors go just after the run of errors already at the
		 * head. For example, with [E1, E2, D1] a new input-data error becomes [E1, E2, Enew, D1];
		 * with [D1] it becomes [Enew, D1].
		 */
		public void enqueue (ScaleEventQueueEntry entry)
		{
			synchronized(statusEventLock)
			{			
				if(entry.iEventType == ScaleEventQueueEntry.EVENT_TYPE_ERROR)
				{
					// Input data errors go right after the errors already at the head of the queue
					if(((ErrorEvent) entry.jpe).getErrorLocus() == JposConst.JPOS_EL_INPUT_DATA)
					{
						if(!_queue.isEmpty() && _queue.getFirst().iEventType == ScaleEventQueueEntry.EVENT_TYPE_ERROR)
						{
							// Start at 1 because the head is already known to be an error, and
							// stop at the first non-error or at the end of the list.
							int iIndex = 1;
							boolean bErrorLoop = true;
							while(bErrorLoop)
							{
								if(iIndex < _queue.size() && _queue.get(iIndex).iEventType == ScaleEventQueueEntry.EVENT_TYPE_ERROR)
									iIndex++;
								else
									bErrorLoop = false;
							}
							_queue.add(iIndex, entry);
							// Same index in the status list keeps the two lists aligned.
							weightEventStatusQueue.add(iIndex, entry.getWeightStatus());
						}
						else
						{
							_queue.addFirst(entry);
							weightEventStatusQueue.addFirst(entry.getWeightStatus());
						}
					}
					else
					{
						_queue.addLast(entry);
						weightEventStatusQueue.addLast(entry.getWeightStatus());
					}
				}
				else if(entry.iEventType == ScaleEventQueueEntry.EVENT_TYPE_STATUS)
				{
					// Status entries jump ahead of everything, including pending errors.
					_queue.addFirst(entry);
					weightEventStatusQueue.addFirst(entry.getWeightStatus());
				}
				else
				{
					_queue.addLast(entry);
					weightEventStatusQueue.addLast(entry.getWeightStatus());
				}

				iNotificationCount++; //added to avoid notification lost.
				try{
					statusEventLock.notify();
				}
				catch(IllegalMonitorStateException ex)
				{
				}
			}
			// Runs after statusEventLock is released; setDeviceEnabled synchronizes on the
			// service, so a producer thread waits here while another thread holds the service.
			if(autoDisable && entry.iEventType != ScaleEventQueueEntry.EVENT_TYPE_STATUS)
			{
				try {
					setDeviceEnabled(false);
				} catch (JposException e) {
					System.out.println("Failed to enable the device");
				}
			}
		}

		/**
		 * Finds the entry by indexOf and removes the same position from both lists; the size check
		 * skips the status list if it is shorter than _queue.
		 */
		private void removeEntry(ScaleEventQueueEntry entry)
		{
			synchronized(statusEventLock)
			{
				int iIndex = _queue.indexOf(entry);
				if(iIndex >= 0)
				{
					_queue.remove(iIndex);
					if(iIndex < weightEventStatusQueue.size())
						weightEventStatusQueue.remove(iIndex);
				}
			}
		}

		/**
		 * Each pass sleeps 5 ms, snapshots the flags, returns on terminate, and does nothing while
		 * frozen; otherwise it peeks at the head and delivers it only if its type is enabled. A
		 * head that is not deliverable blocks everything behind it: with a data entry at the head
		 * and data events off, an error queued behind it waits too.
		 */
		@Override
		public void run() {
			while(true)
			{
				try{
					Thread.sleep(5); //Short pause between polls of the event queue
				}
				catch(InterruptedException ie)
				{
					// An interrupt ends the thread and restores the interrupt flag.
					JCoreLogger.Log('*', Thread.currentThread().getStackTrace()[1].getMethodName(), false, new Object[]{ie});
					Thread.currentThread().interrupt();
					return;
				}
				ScaleEventQueueEntry scaleEventElement = null;
				boolean premitDeviceEvent = false;
				boolean bEventFrozen;
				boolean bEventQueueTerminate;
				boolean bDataEvent;
				boolean bStatusEvent;
				boolean bScaleDeviceEnabled;
				synchronized(this)
				{
					bEventFrozen = bFreezeEvents;
					bEventQueueTerminate = bTerminateEventQueue;
					bDataEvent = bDataEventEnabled;
					bStatusEvent = bStatusEventEnabled;
					bScaleDeviceEnabled = bDeviceEnabled;
				}
				if(bEventQueueTerminate)
				{
					return;
				}
				if(bEventFrozen)
				{
					//events are frozen, nothing is delivered
				}
				else
				{
					premitDeviceEvent = true; 
					if(premitDeviceEvent)
					{	
						synchronized(statusEventLock)
						{
							// An empty queue leaves nothing to deliver this pass.
							if(_queue.isEmpty())
							{
								premitDeviceEvent = false;
							}
							else
							{
								scaleEventElement = _queue.getFirst();
							}
						}
						if(premitDeviceEvent && bStatusEvent && scaleEventElement.iEventType == ScaleEventQueueEntry.EVENT_TYPE_STATUS)
						{
							// The handler runs without statusEventLock held, so a listener may
							// call enqueue or other queue methods, and the entry is removed only
							// after the handler returns.
							_eventSink.scaleEventHandler(scaleEventElement);
							removeEntry(scaleEventElement);
							scaleEventElement = null;
						}
						else if(premitDeviceEvent && bDataEvent && scaleEventElement.iEventType == ScaleEventQueueEntry.EVENT_TYPE_DATA)
						{
							_eventSink.scaleEventHandler(scaleEventElement);
							removeEntry(scaleEventElement);
							scaleEventElement = null;
							// Delivering a data event turns data events off; the field is written
							// directly, without the setter's lock or notify.
							bDataEventEnabled = false;
						}
						else if(premitDeviceEvent && bDataEvent && scaleEventElement.iEventType == ScaleEventQueueEntry.EVENT_TYPE_ERROR)
						{
							_eventSink.scaleEventHandler(scaleEventElement);
							removeEntry(scaleEventElement);
							// The error response chosen by the listener on the ErrorEvent is
							// passed, with the event's sequence number, to the async read thread
							// through receiveAsyncErrorResponse.
							_receiveAsyncErrorResponse.receiveAsyncErrorResponse(scaleEventElement.jpe.getSequenceNumber(), ((ErrorEvent) scaleEventElement.jpe).getErrorResponse());
							scaleEventElement = null;
						}
					}
				}
			}
		}
	}

	protected static ScaleServiceImpl scale = null;
	protected boolean capDisplayText = false;
	protected boolean capPriceCalculating = false;
	protected boolean capStatusUpdate = true;
	protected boolean capTareWeight = false;
	protected boolean capZeroScale = true;
	protected boolean asyncMode = false;
	/**
	 * Static power state; setDeviceEnabled(false) sets it to JPOS_PS_OFF_OFFLINE.
	 */
	protected static int powerState = JposConst.JPOS_PS_UNKNOWN;
	protected int maxDisplayTextChars = 0;
	protected int maximumWeight;
	protected long salesPrice = 0;
	protected int scaleLiveWeight = 0;
	protected int statusNotify;
	protected int tareWeight = 0;
	protected long unitPrice = 0L;
	/**
	 * Weight unit parsed by getWeightUnit in setScaleDetails; it becomes 0 when the reply cannot
	 * be parsed.
	 */
	protected int weightUnit = -1;
	/**
	 * Passed to ScaleWeight.readWeight by the live weight direct IO command; open resets it to
	 * false.
	 */
	protected boolean zeroValid = false;
	/**
	 * Static device id used in every command this service builds; setScaleDetails sets it to the
	 * chosen device, and it is shared by all instances.
	 */
	protected static int scaleIndex = INVALID_SCALE_ID;
	private JposEntry.Prop jpeProp;
	protected String serialNumber = "";
	protected String modelNumber = "";
	protected String dateOfManufacture = "";
	protected String systemUpTime = "";
	protected String lastServiceDate = "";
	protected String firmwareVersion = "";
	/**
	 * Async read worker and its thread: built and started in open, and stopped in close by
	 * repeated termination requests.
	 */
	protected ReadWeightAsyncModeThread readWeightAsyncModeThread = null;
	protected Thread threadReadWeightAsyncMode = null;
	protected ScaleEventQueue scaleEventQueue = null;

	protected static final String uposDeviceCategory = "Scale";
	protected static final String uposVersion = "1.14";
	protected static final String uposManifactureName = "Example Devices";
	protected static final String uposInterface = "USB";

	/**
	 * Builds the three queues but starts none of their threads; open starts them.
	 */
	public ScaleServiceImpl() {
		deviceServiceDescription = "UnifiedPOS Compatible Scale Driver, \u00A9 2026 Example Devices Corp. and/or its affiliates. All rights reserved. ";
		physicalDeviceDescription = "";
		scaleEventQueue = new ScaleEventQueue(this, this);
		scaleStatusEvents = new ScaleStatusEventQueue(this);
		scaleDirectIOEvents =  new ScaleDirectIOEventQueue(this);
	}
	
	/**
	 * Also asks the event queue and the plug-and-play thread to stop; the latter exists only after
	 * open.
	 */
	@Override
	public void finalize() throws Throwable{
		super.finalize();
		scaleEventQueue.requestTerminate();
		svcPnpEvenHandleThread.StopThread();
	}

	/**
	 * Two steps on the shared argStruct: one RSM get for every id in the list, then each entry is
	 * filled from argStruct.outXml. Parse failures are logged and leave the entries as they were.
	 */
	protected void getRSMAttributes(List<ScaleRSMValue> attrList) {
		invokeRSMGetAttr(attrList);
		try {
			parseRSMGetAttrOutXML(argStruct, attrList);
		} catch (SAXException ex) {
			Logger.getLogger(ScaleServiceImpl.class.getName()).log(Level.SEVERE,
					null, ex);
		} catch (IOException ex) {
			Logger.getLogger(ScaleServiceImpl.class.getName()).log(Level.SEVERE,
					null, ex);
		} catch (JposException ex) {
			Logger.getLogger(ScaleServiceImpl.class.getName()).log(Level.SEVERE,
					null, ex);
		}
	}

	/**
	 * Sends an RSM attribute set of one fixed attribute with mode as its value, on the shared
	 * argStruct without clearing it first; the result stays in argStruct.
	 */
	protected void resetStat(int mode)
	{
		StringBuffer inXml = new StringBuffer();
		inXml.append(XML_OPEN_INARGS);
		inXml.append("    <scannerID>"+scaleIndex+"</scannerID>");
		inXml.append("    <cmdArgs>");
		inXml.append("        <arg-xml>");
		inXml.append("            <attrib_list>");
		inXml.append("                <attribute>");
		inXml.append("                    <id>5006</id>");
		inXml.append("                    <datatype>W</datatype>");
		inXml.append("                    <value>"+mode+"</value>");
		inXml.append("                </attribute>");
		inXml.append("            </attrib_list>");
		inXml.append("        </arg-xml>");
		inXml.append("    </cmdArgs>");
		inXml.append("</inArgs>");
		argStruct.inXml = inXml.toString();
		argStruct.opcode = ArgStruct.RSM_ATTR_SET;
		JCoreScale.jcoreScanner.ExecCommand(argStruct);
	}

	/**
	 * Joins the ids with commas and no trailing separator, e.g. ids 10 and 20 give
	 * <attrib_list>10,20</attrib_list>; an empty list sends an empty attrib_list.
	 */
	private void invokeRSMGetAttr(List<ScaleRSMValue> attrList) {
		argStruct.clearArgStruct();
		StringBuilder inXml = new StringBuilder();
		inXml.append(XML_OPEN_INARGS);
		inXml.append(XML_OPEN_SCANNER_ID + scaleIndex
				+ XML_CLOSE_SCANNER_ID);
		inXml.append(XML_OPEN_CMDARGS);
		inXml.append(XML_OPEN_ARG_XML);
		inXml.append(XML_OPEN_ATTRIBUTE_LIST);
		for (int i = 0; i < attrList.size(); i++) {
			inXml.append(attrList.get(i).iAttrId);
			if (i != (attrList.size() - 1)) {
				inXml.append(XML_ATTRIBUTE_SEPERATOR);
			}
		}
		inXml.append(XML_CLOSE_ATTRIBUTE_LIST);
		inXml.append(XML_CLOSE_ARG_XML);
		inXml.append(XML_CLOSE_CMDARGS);
		inXml.append(XML_CLOSE_INARGS);
		argStruct.inXml = inXml.toString();
		argStruct.opcode = ArgStruct.RSM_ATTR_GET;
		JCoreScale.jcoreScanner.ExecCommand(argStruct);
	}

	/**
	 * A null struct or an empty reply returns without touching the list; otherwise the whole reply
	 * is parsed again for each attribute, looking up that attribute's id.
	 */
	private void parseRSMGetAttrOutXML(ArgStruct argStruct,
			List<ScaleRSMValue> attrList) throws SAXException, IOException,
			JposException {
		if (argStruct == null) {
			return;
		}
		if (null == argStruct.outXml || argStruct.outXml.equals("")) {
			return;
		}
		StringBuffer ioXmlBuffer = new StringBuffer(argStruct.outXml);
		for (int i = 0; i < attrList.size(); i++) {
			ScaleRSMValue value = attrList.get(i);
			searchForScaleAttributes(ioXmlBuffer, value, value.iAttrId);
			attrList.set(i, value);
		}
	}

	/**
	 * Asks for six asset attributes in one RSM get and stores each reply value in its string
	 * field. It needs scaleIndex from findScale; if a lookup throws, that field and the ones after
	 * it keep their previous values.
	 */
	private void retrieveScaleAssetInfo() {
		try {
			if (scaleIndex == INVALID_SCALE_ID) {
				JCoreLogger
				.Log(true,
						JCoreLogger.JCL_NOTICE,
						0,
						"retrieveScaleAssetInfo failed: Invalid Scale ID "
								+ scaleIndex);
				return;
			}
			argStruct.clearArgStruct();

			StringBuilder inXml = new StringBuilder();
			inXml.append(XML_OPEN_INARGS);
			inXml.append(XML_OPEN_SCANNER_ID);
			inXml.append(scaleIndex);
			inXml.append(XML_CLOSE_SCANNER_ID);
			inXml.append(XML_OPEN_CMDARGS);
			inXml.append(XML_OPEN_ARG_XML);
			inXml.append(XML_OPEN_ATTRIBUTE_LIST);
			inXml.append(ArgStruct.SCALE_DATE_OF_MANUFACTURER);
			inXml.append(XML_ATTRIBUTE_SEPERATOR);
			inXml.append(ArgStruct.SCALE_LAST_SERVICE_DATE);
			inXml.append(XML_ATTRIBUTE_SEPERATOR);
			inXml.append(ArgStruct.SCALE_MODEL_NUM);
			inXml.append(XML_ATTRIBUTE_SEPERATOR);
			inXml.append(ArgStruct.SCALE_SERIAL_NUM);
			inXml.append(XML_ATTRIBUTE_SEPERATOR);
			inXml.append(ArgStruct.SCALE_SYSTEM_UP_TIME);
			inXml.append(XML_ATTRIBUTE_SEPERATOR);
			inXml.append(ArgStruct.SCALE_FIRMWARE_VERSION);
			inXml.append(XML_CLOSE_ATTRIBUTE_LIST);
			inXml.append(XML_CLOSE_ARG_XML);
			inXml.append(XML_CLOSE_CMDARGS);
			inXml.append(XML_CLOSE_INARGS);

			argStruct.inXml = inXml.toString();
			argStruct.opcode = ArgStruct.RSM_ATTR_GET;
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,"Input XML for retrieveScaleAssetInfo: "+argStruct.inXml);
			JCoreScale.jcoreScanner.ExecCommand(argStruct);
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,"Output XML for retrieveScaleAssetInfo: "+argStruct.outXml);
			// Status of ExecCommand is not checked; the output XML is parsed directly.
			dateOfManufacture = XmlProcessor.getAttributeValue(
					argStruct.outXml, ArgStruct.SCALE_DATE_OF_MANUFACTURER);
			lastServiceDate = XmlProcessor.getAttributeValue(argStruct.outXml,
					ArgStruct.SCALE_LAST_SERVICE_DATE);
			modelNumber = XmlProcessor.getAttributeValue(argStruct.outXml, ArgStruct.SCALE_MODEL_NUM);
			serialNumber = XmlProcessor.getAttributeValue(argStruct.outXml, ArgStruct.SCALE_SERIAL_NUM);
			systemUpTime = XmlProcessor.getAttributeValue(argStruct.outXml, ArgStruct.SCALE_SYSTEM_UP_TIME);
			firmwareVersion = XmlProcessor.getAttributeValue(argStruct.outXml, ArgStruct.SCALE_FIRMWARE_VERSION);
		} catch (JposException ex) {
			Logger.getLogger(ScaleServiceImpl.class.getName()).log(Level.SEVERE,
					null, ex);
		}
	}

	/**
	 * The order of steps matters: entry lookup and logger setup, refusal if already open, core
	 * open, device enumeration, findScale to set scaleIndex, event registration, properties, asset
	 * info that needs scaleIndex, then the worker threads. After the core is opened, a missing
	 * device or scale closes it again before throwing.
	 */
	public synchronized void open(String deviceName, EventCallbacks callBack)
			throws JposException 
	{
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "[debug][open]start to open the scale..."+"logicalName: "+deviceName);
		JposEntry jposEntry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry(deviceName);
		if(null == jposEntry)
		{
			throw new JposException(JposConst.JPOS_E_NOEXIST, "Logical device could not be found");
		}
		JCoreLogger.SetLogEntries(jposEntry);
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "[debug][open]JposEntry was taken ");
		// The already-open check comes after the logger has been configured from the entry, so a
		// second open still reapplies the log settings before being refused.
		if(isOpen)
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "[debug][open] Scale is already OPEN ");
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Service is already open");
		}
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "open openArgStruct.status = " +openArgStruct.status);

		// A nonzero status left in openArgStruct by an earlier attempt makes the service close the
		// core before opening it again.
		if(0 != openArgStruct.status)
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "open. Closing before call open.");
			JCoreScale.jcoreScanner.Close(argStruct);
		}

		this.jposEntry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry(deviceName);
		if(null == this.jposEntry)
		{
			throw new JposException(JposConst.JPOS_E_NOEXIST, "Logical device could not be found");
		}

		// Only the first of the eight slots is filled, and lengthOfArray is set to 1 to match.
		openArgStruct.ScannerTypes = new short[8];
		openArgStruct.lengthOfArray = 1;
		// open all the devices
		openArgStruct.ScannerTypes[0] = OpenArgStruct.SCANNER_TYPES_ALL;		
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "[debug][open] before open the controller...");
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "[debug][open] OpenArgStruct.SCANNER_TYPES_ALL: "+OpenArgStruct.SCANNER_TYPES_ALL);
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "[debug][open] this.openArgStruct.ScannerTypes[0]: "+openArgStruct.ScannerTypes[0]);
		// Stored before the core is opened; ScaleWeight below and setDeviceEnabled read the event
		// source from it.
		this.eventCallBacks = callBack;
		JCoreScale.jcoreScanner.Open(openArgStruct);
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "[debug][open] after open the controller...");
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "open openArgStruct.status after Open = " +openArgStruct.status);		

		if(0 != openArgStruct.status)
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "[debug][open] openArgStruct.status != 0"+openArgStruct.status);
			throw new JposException(4, "Error opening Scale");
		}

		// Fills getScannerArgStruct with the device count and ids; findScale and claim work from
		// this list, which is not refreshed until the next open.
		JCoreScale.jcoreScanner.GetScanners(getScannerArgStruct);
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "after GetScanners-scannercount: "+getScannerArgStruct.scannerCount);
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "after GetScanners-outxml: "+getScannerArgStruct.outXml);
		if(getScannerArgStruct.scannerCount <= 0)
		{
			JCoreScale.jcoreScanner.Close(argStruct);
			throw new JposException(JposConst.JPOS_E_NOHARDWARE, "No Device Detected");
		}
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "calling to findScale");
		// On success findScale has already set scaleIndex and weightUnit for the first device that
		// is both present and enabled.
		if(true == findScale())
        {
        	JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "findScale: success");
        }
		else
		{
			JCoreScale.jcoreScanner.Close(argStruct);
			throw new JposException(JposConst.JPOS_E_NOHARDWARE, "No Scale Detected");
		}

		// With status notify disabled, setDeviceEnabled(true) creates the live weight worker but
		// does not start it.
		statusNotify = ScaleConst.SCAL_SN_DISABLED;
		argStruct.clearArgStruct();
		// Registration payload: one element holding the count 3, then one element with the command
		// response, plug-and-play and RMD subscription ids joined by commas.
		StringBuilder inXml = new StringBuilder();
		inXml.append(JniXmlElement.ELEMENT_INARGS);
		inXml.append(JniXmlElement.ELEMENT_CMDARGS);
		inXml.append(JniXmlElement.ELEMENT_ARGINT);
		inXml.append(NO_OF_SUBSCRIPTIONS);
		inXml.append(JniXmlElement.ELEMENT_ARGINT_E);
		inXml.append(JniXmlElement.ELEMENT_ARGINT);
		inXml.append(JCoreScale.SUBSCRIBE_CMD_RESPONSE);
		inXml.append(XML_ATTRIBUTE_SEPERATOR);
		inXml.append(JCoreScale.SUBSCRIBE_PNP);
		inXml.append(XML_ATTRIBUTE_SEPERATOR);
		inXml.append(JCoreScale.SUBSCRIBE_RMD);
		inXml.append(JniXmlElement.ELEMENT_ARGINT_E);

		inXml.append(JniXmlElement.ELEMENT_CMDARGS_E);
		inXml.append(JniXmlElement.ELEMENT_INARGS_E);
		argStruct.inXml = inXml.toString();
		argStruct.opcode = ArgStruct.REGISTER_FOR_EVENTS;
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "[debug][open] calling to REGISTER_FOR_EVENTS");
		// Register for scan events
		ScaleWeight scaleDataEvents = new ScaleWeight(scaleStatusEvents, this.eventCallBacks.getEventSource(), scaleDirectIOEvents);
		scaleDataEvents.initScaleEvents();

		JCoreScale.jcoreScanner.ExecCommand(argStruct);
		if(0 != argStruct.status)
		{
			System.out.println("error registering events");
			throw new JposException(4, "Error Registering for Events");
		}

		jpeProp = this.jposEntry.getProp("productDescription");
		if (null != jpeProp)
		{
			physicalDeviceDescription = jpeProp.getValueAsString();
		}

		jpeProp = this.jposEntry.getProp("productName");
		if (null != jpeProp)
		{
			physicalDeviceName = jpeProp.getValueAsString();
		}
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "[debug][open] calling to retrieveScaleAssertInfo()...");
		// Must come after findScale, because the asset request is addressed to scaleIndex.
		retrieveScaleAssetInfo();

		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "[debug][open] creating SvcPnpEventHandle()..");
		svcPnpEvenHandleThread = new SvcPnpEventHandle();
		svcPnpEvenHandleThread.StartThread();

		capPowerReporting = JposConst.JPOS_PR_STANDARD;
		state = JposConst.JPOS_S_IDLE;
		// Marks the device attached so setDeviceEnabled(true) is allowed.
		ScaleWeight.deviceAttached = true;

		isOpen = true;

		// Cleared before it is passed to ReadWeightAsyncModeThread, which receives the same
		// argStruct the service uses.
		argStruct.clearArgStruct();
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "[debug][open] end calling to findScale()...");
		asyncMode = false;
		zeroValid = false;

		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "[debug][open] create threads : ReadWeightAsyncModeThread and start");
		readWeightAsyncModeThread = new ReadWeightAsyncModeThread(argStruct, scaleIndex,
						this, eventCallBacks);
		threadReadWeightAsyncMode = new Thread(readWeightAsyncModeThread);
		threadReadWeightAsyncMode.start();

		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "[debug][open] start startEventQueue ");
		// The dispatcher starts with data and status delivery off; the application turns them on
		// later.
		scaleEventQueue.startEventQueue();
		scaleEventQueue.setDataEvent(false);
		scaleEventQueue.setbStatusEventEnabled(false);
		scaleStatusEvents.stopThread = false;
		scaleStatusEvents.start();
		scaleDirectIOEvents.stopThread = false;
		scaleDirectIOEvents.start();
		
		jpeProp = jposEntry.getProp("SyncReadWeightOnZeroTimeout");
		if(null != jpeProp)
		{
			// Boolean.parseBoolean gives true only for "true" in any letter case; any other text
			// gives false.
			bSyncReadWeightOnZeroTimeout = Boolean.parseBoolean(jpeProp.getValueAsString());
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
					"Property bSyncReadWeightOnZeroTimeout = " + bSyncReadWeightOnZeroTimeout);
		}
		
		jpeProp = jposEntry.getProp("LiveWeightFrequency");
		if(null != jpeProp)
		{
			// Unlike the properties below, a non-numeric value here is not caught, so
			// NumberFormatException leaves open at this point.
			iLiveWeightFrequency = Integer.parseInt(jpeProp.getValueAsString());
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
					"Property LiveWeightFrequency =  " + iLiveWeightFrequency);
		}
		else
		{
			iLiveWeightFrequency = 500;
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
					"Property LiveWeightFrequency is not found in jpos.xml, default value" + iLiveWeightFrequency);
		}

		//Read error codes from Jpos.xml file
		try{
			// A missing property makes getProp return null, and the NullPointerException branch
			// supplies the default; each error code below follows the same pattern.
			errorCode = Integer.parseInt(jposEntry.getProp("ErrorCode").getValueAsString());
		}catch(NullPointerException ne){
			errorCode = JposConst.JPOS_E_EXTENDED;
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
					"ErrorCode is not defined. Proceeding with the default error code");
		}catch(NumberFormatException nfe){
			errorCode = JposConst.JPOS_E_EXTENDED;
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
					"ErrorCode is not valid. Proceeding with the default error code");
		}
		try{
			extErrorOverWeight = Integer.parseInt(jposEntry.getProp("ExtErrorOverWeight").getValueAsString());
		}catch(NullPointerException ne){
			extErrorOverWeight = ScaleConst.JPOS_ESCAL_OVERWEIGHT;
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
					"ExtErrorOverWeight is not defined. Proceeding with the default error code");
		}catch(NumberFormatException nfe){
			extErrorOverWeight = ScaleConst.JPOS_ESCAL_OVERWEIGHT;
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
					"ExtErrorOverWeight is not valid. Proceeding with the default error code");
		}

		try{
			extErrorUnderZero = Integer.parseInt(jposEntry.getProp("ExtErrorUnderZero").getValueAsString());
		}catch(NullPointerException ne){
			extErrorUnderZero = ScaleConst.JPOS_ESCAL_UNDER_ZERO;
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
					"ExtErrorUnderZero is not defined. Proceeding with the default error code");
		}catch(NumberFormatException nfe){
			extErrorUnderZero = ScaleConst.JPOS_ESCAL_UNDER_ZERO;
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
					"ExtErrorOverWeight is not valid. Proceeding with the default error code");
		}

		try{
			extErrorSameWeight = Integer.parseInt(jposEntry.getProp("ExtErrorSameWeight").getValueAsString());
		}catch(NullPointerException ne){
			extErrorSameWeight = ScaleConst.JPOS_ESCAL_SAME_WEIGHT;
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
					"ExtErrorSameWeight is not defined. Proceeding with the default error code");
		}catch(NumberFormatException nfe){
			extErrorSameWeight = ScaleConst.JPOS_ESCAL_SAME_WEIGHT;
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
					"ExtErrorOverWeight is not valid. Proceeding with the default error code");
		}

		try{
			extErrorNonStableWeight = Integer.parseInt(jposEntry.getProp("ExtErrorNonStableWeight").getValueAsString());
		}catch(NullPointerException ne){
			// Missing or invalid values fall back to a fixed code, the same for both this and the
			// stable zero weight code.
			extErrorNonStableWeight = 112;
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
					"ExtErrorNonStableWeight is not defined. Proceeding with the default error code");
		}catch(NumberFormatException nfe){
			extErrorNonStableWeight = 112;
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
					"ExtErrorNonStableWeight is not valid. Proceeding with the default error code");
		}
		try{
			extErrorStableZeroWeight = Integer.parseInt(jposEntry.getProp("ExtErrorStableZeroWeight").getValueAsString());
		}catch(NullPointerException ne){
			extErrorStableZeroWeight = 112;
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
					"ExtErrorStableZeroWeight is not defined. Proceeding with the default error code");
		}catch(NumberFormatException nfe){
			extErrorStableZeroWeight = 112;
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
					"ExtErrorStableZeroWeight is not valid. Proceeding with the default error code");
		}
		
		//Read time outs from Jpos.xml file
		try{
			// Unlike the error codes, a missing or invalid timeout keeps the field's initial
			// value, 150, untouched.
			NcrScaleReadWeightTimeout = Integer.parseInt(jposEntry.getProp("NcrScaleReadWeightTimeout").getValueAsString());
		}catch(NumberFormatException nfe){
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
					"Invalid Read Weight Time Out value. Proceeding with the default value");
		}catch(NullPointerException ne){
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
					"NcrScaleReadWeightTimeout is not defined. Proceeding with the default value");
		}

		try{
			NcrScaleStatusTimeout = Integer.parseInt(jposEntry.getProp("NcrScaleStatusTimeout").getValueAsString());
		}catch(NumberFormatException nfe){
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
					"Invalid Status Time Out value. Proceeding with the default value");
		}catch(NullPointerException ne){
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
					"NcrScaleStatusTimeout is not defined. Proceeding with the default value");
		}
		
		try{
			NcrScaleDIODirectTimeout = Integer.parseInt(jposEntry.getProp("NcrScaleDIODirectTimeout").getValueAsString());
		}catch(NumberFormatException nfe){
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
					"Invalid DIO Direct Time Out value. Proceeding with the default value");
		}catch(NullPointerException ne){
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
					"NcrScaleDIODirectTimeout is not defined. Proceeding with the default value");
		}
		
		// Whether the event queue is cleared on release
		try{
			// Only the value 1 makes release clear the event queue; any other number, or no
			// property, keeps queued entries.
			clearScaleQueueOnRelease = Integer.parseInt(jposEntry.getProp("ClearQueueOnRelease").getValueAsString());
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
					"Value of ClearQueueOnRelease =  " + clearScaleQueueOnRelease);
		}catch(NullPointerException ne){
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
					"ClearQueueOnRelease is not defined. Proceeding with the default value");
		}catch(NumberFormatException nfe){
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
					"ClearQueueOnRelease is not valid. Proceeding with the default value");
		}

	} // End of open()

	/**
	 * Shutdown order: release if claimed, reset the JavaPOS properties, stop the async read and
	 * live weight threads, close the core, then stop the status, direct IO, plug-and-play and
	 * event queue threads. Each wait(10) releases the service monitor so worker threads blocked on
	 * synchronized service methods can finish.
	 */
	public synchronized void close()
			throws JposException {

		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "close");

		// release runs before the open check; claimed can only be true after a successful open.
		if(true == claimed)
		{
			release();
		}

		if(false == isOpen)
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device not opened");
		}
		checkHealthText = "";
		claimed = false;
		deviceEnabled = false;
		deviceServiceDescription = "UnifiedPOS Compatible Scale Service Driver, \u00A9 2026 Example Devices Corp. and/or its affiliates. All rights reserved. ";
		freezeEvents = false;
		physicalDeviceDescription = "";
		physicalDeviceName = "";

		state = JposConst.JPOS_S_CLOSED;

		eventCallBacks = null;
		argStruct.clearArgStruct();
		StringBuilder inXml = new StringBuilder();
		inXml.append(JniXmlElement.ELEMENT_INARGS);
		inXml.append(JniXmlElement.ELEMENT_CMDARGS);
		inXml.append(JniXmlElement.ELEMENT_ARGINT);
		// The close payload carries a count of 1 and only the command response subscription id.
		inXml.append("1");
		inXml.append(JniXmlElement.ELEMENT_ARGINT_E);
		inXml.append(JniXmlElement.ELEMENT_ARGINT);
		inXml.append(JCoreScale.SUBSCRIBE_CMD_RESPONSE);
		inXml.append(JniXmlElement.ELEMENT_ARGINT_E);

		inXml.append(JniXmlElement.ELEMENT_CMDARGS_E);
		inXml.append(JniXmlElement.ELEMENT_INARGS_E);
		argStruct.inXml = inXml.toString();

		try {
			// Termination is requested again every 10 ms until the thread has actually ended.
			while (threadReadWeightAsyncMode.isAlive()) {
				readWeightAsyncModeThread.requestTerminateThread();
				wait(10); // lets go of the service, which the read thread may wait for when it auto-disables
			}
		} catch (InterruptedException ie) {
			JCoreLogger.Log('*', Thread.currentThread().getStackTrace()[1].getMethodName(), false, new Object[]{ie});
			Thread.currentThread().interrupt();
		}

		if(null != readLiveWeight && !readLiveWeight.getThreadTerminationRequested()){
			try{
				readLiveWeight.terminateTheThread();
				while (threadReadLiveWeight.isAlive())
					wait(10); // lets go of the service, which the live weight thread may wait for in ReadWeight
			}catch(InterruptedException ie)
			{
				JCoreLogger.Log('*', Thread.currentThread().getStackTrace()[1].getMethodName(), false, new Object[]{ie});
				Thread.currentThread().interrupt();
			}
			readLiveWeight = null;
			threadReadLiveWeight = null;
		}

		JCoreScale.jcoreScanner.Close(argStruct);
		synchronized (scaleStatusEvents.statusEventLock) {
			scaleStatusEvents.stopThread = true;
			scaleStatusEvents.statusEventLock.notify();
		}
		synchronized (scaleDirectIOEvents) {
			scaleDirectIOEvents.stopThread = true;	
			scaleDirectIOEvents.notifyEvent();
		}
		
		svcPnpEvenHandleThread.StopThread();
		
		scaleEventQueue.requestTerminate();
		try {
			// The wait is skipped when close runs on the event queue thread itself, for example
			// from a listener, because that thread would otherwise wait for its own end forever.
			while (null != scaleEventQueue.threadObject && scaleEventQueue.threadObject != Thread.currentThread() && scaleEventQueue.threadObject.isAlive())
				wait(10); // lets go of the service, which an event listener may call into
			scaleEventQueue.threadObject = null;
		} catch (InterruptedException ie) {
			JCoreLogger.Log('*', Thread.currentThread().getStackTrace()[1].getMethodName(), false, new Object[]{ie});
			Thread.currentThread().interrupt();
		}

		// Leaves delivery off so the next open starts from the same state.
		scaleEventQueue.setDataEvent(false);
		scaleEventQueue.setbStatusEventEnabled(false);

	} // End of close()

	/**
	 * Retries findScale every 500 ms until it succeeds or the timeout has passed; JPOS_FOREVER
	 * retries without limit and 0 allows one attempt. With timeout 1200, attempts run at about 0,
	 * 500 and 1000 ms, the check at about 1500 ms fails, and NOHARDWARE is thrown.
	 */
	public synchronized void claim(int timeout)
			throws JposException {
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "claim");
		long startTime = System.currentTimeMillis();
		if(false == isOpen)
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device not Opened");
		}

		if(JposConst.JPOS_E_NOHARDWARE == state)
		{
			if(timeout!=JposConst.JPOS_FOREVER && (System.currentTimeMillis() - startTime > timeout))
			{
				throw new JposException(JposConst.JPOS_E_NOHARDWARE, "Device not connected");
			}

		}

		if(true == claimed)
		{
			throw new JposException(JposConst.JPOS_E_CLAIMED, "Device Already Claimed");
		}
		// Any timeout below JPOS_FOREVER is illegal; this is checked only after the open and
		// claimed checks.
		if(timeout < JposConst.JPOS_FOREVER)
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid timeout");
		}

		while(true)
		{
			if(timeout == JposConst.JPOS_FOREVER || (System.currentTimeMillis() - startTime <= timeout))
			{
				// findScale re-reads the present and enabled attributes for the devices enumerated
				// in open; the device list itself is not refreshed here.
				if(true != findScale() || getScannerArgStruct.scannerCount <= 0)
				{
					try {
						// wait, not sleep, so the service monitor is free while claim polls.
						wait(500); // 500 ms wait
					} catch (InterruptedException ie) {
						JCoreLogger.Log('*', Thread.currentThread().getStackTrace()[1].getMethodName(), false, new Object[]{ie});
						Thread.currentThread().interrupt();
					}
					continue;
				}
				else
				{
					// The status and direct IO queues get their own claimed flags.
					claimed = true;
					scaleStatusEvents.deviceClaimed = true;
					scaleDirectIOEvents.deviceClaimed = true;
					break;
				}
			}
			else
			{
				break;
			}
		}

		if(!claimed)
		{
			throw new JposException(JposConst.JPOS_E_NOHARDWARE, "Device not connected");
		}

	} // End of claim()

	public synchronized void release()
			throws JposException {

		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "release");

		if(false == isOpen)
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device not Opened");
		}
		if(false == claimed)
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device Not Claimed");
		}

		// Disabling first stops the live weight worker before the claim is dropped.
		setDeviceEnabled(false);
		claimed = false;
		if(clearScaleQueueOnRelease == 1){
			// Taken so both static lists are cleared together and stay aligned.
			synchronized(statusEventLock) {
				_queue.clear();
				weightEventStatusQueue.clear();
			}
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE,
					0, "Queue is cleared");
		}


	} // End of release()

	/**
	 * Enabling needs the device attached and claimed; it builds the live weight worker if needed
	 * and turns on the queues. Disabling stops the worker when one is running under status notify,
	 * clears the queues' enabled flags, and sets the power state offline.
	 */
	public synchronized void setDeviceEnabled(boolean fEnable)
			throws JposException {

		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "setDeviceEnabled fEnable : "+fEnable);

		if(false == isOpen)
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device not opened");
		}
		
		// A NOHARDWARE state is only logged; enabling is refused below only through
		// ScaleWeight.deviceAttached.
		if(state == JposConst.JPOS_E_NOHARDWARE)
		{
			JCoreLogger.Log(false, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_NOHARDWARE, "Device not connected");
		}
		//Add connect flag check
		if(!ScaleWeight.deviceAttached && fEnable)
		{
			throw new JposException(JposConst.JPOS_E_NOHARDWARE, "Device not connected");
		}
		// The shared argStruct is cleared even though neither path sends a command with it.
		argStruct.clearArgStruct();

		if(fEnable)
		{
			if(false == claimed) {
				throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device not claimed");
			}
			deviceEnabled = fEnable;
			// With the worker already running, the call returns here and the queue flags and the
			// status entry below are not updated.
			if(null != readLiveWeight && null != threadReadLiveWeight && threadReadLiveWeight.isAlive())
				return;

			if(null == readLiveWeight)
				readLiveWeight = new LiveWeightThread(iLiveWeightFrequency, scaleIndex, this, eventCallBacks);

			// A Java Thread can be started only once, which is why the disable path nulls both
			// references and the next enable builds new ones.
			if(null == threadReadLiveWeight)
				threadReadLiveWeight = new Thread(readLiveWeight);

			if(ScaleConst.SCAL_SN_ENABLED == statusNotify)
			{
				JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "Starting live weight thread");
				threadReadLiveWeight.start();
			}
			
			scaleEventQueue.setbDeviceEnabled(fEnable);
			scaleStatusEvents.deviceEnabled = deviceEnabled;
			// Queues a status entry with the value 0 for the event source each time the device is
			// enabled.
			scaleStatusEvents.AddTail(eventCallBacks.getEventSource(), 0);
			scaleDirectIOEvents.deviceEnabled = deviceEnabled;
		}
		else
		{
			deviceEnabled = fEnable;
			// Skipped when termination was already requested, for example by close.
			if(ScaleConst.SCAL_SN_ENABLED == statusNotify && null != readLiveWeight && !readLiveWeight.getThreadTerminationRequested())
			{
				JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "Terminating live weight thread");
				readLiveWeight.terminateTheThread();
				try{
					while (threadReadLiveWeight.isAlive())
						wait(10); // lets go of the service, which the live weight thread may wait for in ReadWeight
				}catch(InterruptedException ie)
				{
					JCoreLogger.Log('*', Thread.currentThread().getStackTrace()[1].getMethodName(), false, new Object[]{ie});
					Thread.currentThread().interrupt();
				}
				readLiveWeight = null;
				threadReadLiveWeight = null;
			}
			scaleStatusEvents.deviceEnabled = deviceEnabled;
			scaleEventQueue.setbDeviceEnabled(fEnable);
			powerState = JposConst.JPOS_PS_OFF_OFFLINE;
			scaleDirectIOEvents.deviceEnabled = deviceEnabled;
		}

	} // End of setDeviceEnabled()


	/**
	 * A closed service is only logged; the last health text is still returned.
	 */
	public String getCheckHealthText() throws JposException{
		if(!isOpen)
		{
			com.zebra.log.scanner.JCoreLogger.Log(true, com.zebra.log.scanner.JCoreLogger.JCL_ERROR, JposConst.JPOS_E_CLOSED, new Object[]{
					"Service is not open" });
		}
		if(!checkHealthText.isEmpty())
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "CheckHealth: " + checkHealthText);

		}
		return checkHealthText;
	}

	/**
	 * The not-claimed, not-enabled and no-hardware checks only set text and log; the level branch
	 * below always overwrites checkHealthText, so the final text depends only on the level.
	 * Nothing is thrown, even for an unsupported level.
	 */
	public synchronized void checkHealth(int level)
			throws JposException{

		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "checkHealth");

		if(!isOpen)
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_CLOSED, "Service is not open");
		}
		if(!claimed)
		{
			checkHealthText = "Device Not claimed";
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_NOTCLAIMED, "Device is not claimed");
		}
		if(!deviceEnabled)
		{
			checkHealthText = "Device Not Enabled";
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_DISABLED, "Device is not enabled");
		}
		// findScale can change scaleIndex and weightUnit as a side effect.
		if(!findScale())
		{
			checkHealthText = "No Hardware";
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_NOHARDWARE, "No Device Detected");
		}

		if (level == JposConst.JPOS_CH_INTERNAL) // internal
		{
			checkHealthText = "Internal HCheck: Successful";
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "CheckHealth: Internal HCheck: Successful");
		}
		else if (level == JposConst.JPOS_CH_EXTERNAL) // external
		{
			// External passes when a read weight attribute get returns status 0.
			if (isExternalHealthCheckSuccess())
			{
				checkHealthText = "External HCheck: Successful";
				JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "CheckHealth: External HCheck: Successful");

			}
			else
			{
				checkHealthText = "External HCheck: Failed";
				JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, 0, "CheckHealth: External HCheck: failed");
			}
		}
		else
		{
			checkHealthText = "Interactive HCheck: NOT Supported";
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_ILLEGAL, "CheckHealth: Health check level not supported");
		}
	}

	/**
	 * Enumerates devices again and sends the same attribute set with the given pattern to each
	 * one; result[0] receives the enumeration status, and the status of each set is not collected.
	 */
	private void executeBeepCommnad(int patternValue, int[] result)
	{
		GetScannerArgStruct getScannerArgumentStructure = new GetScannerArgStruct();
		JCoreScale.jcoreScanner.GetScanners(getScannerArgumentStructure);
		result[0] =(int) getScannerArgumentStructure.status;
		{
			for(int index=0; index < getScannerArgumentStructure.scannerCount; index++){
				String inXml = "<inArgs><scannerID>" + getScannerArgumentStructure.scannerIDs[index] +
						"</scannerID><cmdArgs><arg-xml><attrib_list><attribute><id>" +
						6000 + "</id><datatype>" + 'X' + "</datatype><value>" +
						patternValue + "</value></attribute></attrib_list></arg-xml></cmdArgs></inArgs>";
				ArgStruct argumentStructure = new ArgStruct();
				argumentStructure.status = 0;
				argumentStructure.inXml = inXml;
				argumentStructure.opcode = ArgStruct.RSM_ATTR_SET;
				JCoreScale.jcoreScanner.ExecCommand(argumentStructure);
			}
		}
	}

	/**
	 * Uses the shared argStruct; a nonzero status or any exception counts as failure.
	 */
	private boolean isExternalHealthCheckSuccess()
	{
		argStruct.clearArgStruct();
		argStruct.inXml = buildScaleReadWeightXml(scaleIndex);
		argStruct.opcode = ArgStruct.RSM_ATTR_GET;
		try
		{
			JCoreScale.jcoreScanner.ExecCommand(argStruct);
			if(0 == argStruct.status)
			{
				return true;
			}
		}
		catch(Exception e)
		{
			return false;
		}
		return false;
	}
	
	/**
	 * Builds an RSM get for the read weight attribute of the given device id; it is static and
	 * touches no shared state.
	 */
	private static String buildScaleReadWeightXml(int scannerId)
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append(JniXmlElement.ELEMENT_INARGS);
		buffer.append(JniXmlElement.ELEMENT_SCANNER_ID);
		buffer.append(scannerId);
		buffer.append(JniXmlElement.ELEMENT_SCANNER_ID_E);
		buffer.append(JniXmlElement.ELEMENT_CMDARGS);
		buffer.append(JniXmlElement.ELEMENT_ARGXML);
		buffer.append(JniXmlElement.ELEMENT_ATTR_LIST);
		buffer.append(ArgStruct.RSM_SCALE_READ_WEIGHT);
		buffer.append(JniXmlElement.ELEMENT_ATTR_LIST_E);
		buffer.append(JniXmlElement.ELEMENT_ARGXML_E);
		buffer.append(JniXmlElement.ELEMENT_CMDARGS_E);
		buffer.append(JniXmlElement.ELEMENT_INARGS_E);
		return buffer.toString();
	}
	
	/**
	 * Dispatches on the command: live weight, scale status, a direct command carrying its own
	 * opcode in XML, and any other command passed straight through. Assigning to object only
	 * rebinds the local parameter, so the caller sees results through data[0] or through a
	 * StringBuffer changed in place.
	 */
	public synchronized void directIO(int command, int[] data, Object object) throws JposException
	{
		String sMethodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		
		JCoreLogger.Log('#', sMethodName, false, new Object[]{ "Calling Direct IO : "+SvcDirectIO.directIOToString(command), object});
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "directIO");
		{
			if(false == isOpen)
			{
				throw new JposException(JposConst.JPOS_E_CLOSED, "Device not Opened");
			}
			// Read weight
			if(command == DirectIOCommand.NCR_DIO_SCALE_LIVE_WEIGHT)
			{
				//Initialize buffer to empty
				if (object instanceof StringBuffer)
				{
					((StringBuffer)object).setLength(0);
				}
				if( false == claimed )
				{
					throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device not Claimed");
				}
	
				if( false == deviceEnabled )
				{
					throw new JposException(JposConst.JPOS_E_DISABLED, "Device not Enabled");
				}
				int[] _readWeightStatus = new int[1];
				// data must have at least one slot, because the result is written to data[0].
				if( data.length <= 0)
				{
					throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid arguments");
				}
				// The timeout is checked here, at call time, because the property value may be
				// negative.
				if(NcrScaleReadWeightTimeout < JposConst.JPOS_FOREVER)
				{
					JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, JposConst.JPOS_E_ILLEGAL, "readWeight Invalid timeout");
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid timeout");
				}
				try {
					// readWeight fills _readWeightStatus[0]; on failure its error code is copied
					// to data[0] before the exception is rethrown.
					ScaleWeight.readWeight(scaleIndex, _readWeightStatus, NcrScaleReadWeightTimeout, zeroValid, ScaleWeight.NCR_LIVE_READ_WEIGHT_TYPE);
					data[0] = _readWeightStatus[0];
					object = _readWeightStatus[0];
				}
				catch(JposException je) {
					data[0] = je.getErrorCode();
					throw je;
				}
	
			}
			// Scale status
			else if(command == DirectIOCommand.NCR_DIO_SCALE_STATUS)
			{
				if(NcrScaleStatusTimeout < JposConst.JPOS_FOREVER)
				{
					JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, JposConst.JPOS_E_ILLEGAL, "readWeight Invalid timeout");
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid timeout");
				}

				// Refreshes the static ScaleWeight.readWeightStatus that the byte tests below
				// read.
				ScaleWeight.readWeightForNCRStatus(scaleIndex, data, NcrScaleStatusTimeout, command);
				
				// Byte 2 gains 0x01 for kilograms, and byte 3 gains one flag per status. For
				// example, kilograms with a stable zero weight give 04 04 05 08, and a non-stable
				// weight in another unit gives 04 04 04 16.
				byte[] CJPOSStatus = new byte[scaleStatusLength];
	
				//Status header bytes
				CJPOSStatus[0] = 0x04;
				CJPOSStatus[1] = 0x04;
				CJPOSStatus[2] =  scaleStatusBitTwoDefault;
				CJPOSStatus[3] =  scaleStatusBitFourDefault;
				
				//If it is KG then set first bit LSB
				if(ScaleWeight.getUnit() == ScaleConst.SCAL_WU_KILOGRAM)
				{
					CJPOSStatus[2] |= weightUnitKgFlag;
				}
	
				//Stable weight under zero
				if(ScaleWeight.readWeightStatus == ScaleWeight.STABLE_WEIGHT_UNDER_ZERO)
				{
					CJPOSStatus[3] |= stableWeightUnderZeroFlag;
				}
	
				//Stable weight over limit
				if(ScaleWeight.readWeightStatus == ScaleWeight.STABLE_WEIGHT_OVER_LIMIT)
				{
					CJPOSStatus[3] |= stableWeightOverLimitFlag;
				}
	
				//Stable zero weight
				if(ScaleWeight.readWeightStatus == ScaleWeight.STABLE_ZERO_WEIGHT)
				{
					CJPOSStatus[3] |= stableZeroWeightFlag;
				}
	
				//Any other weight status requests zeroing
				if(ScaleWeight.readWeightStatus == ScaleWeight.NON_STABLE_WEIGHT ||
						ScaleWeight.readWeightStatus == ScaleWeight.STABLE_NON_ZERO_WEIGHT ||
						ScaleWeight.readWeightStatus == ScaleWeight.SCALE_NOT_READY ||
						ScaleWeight.readWeightStatus == ScaleWeight.SCALE_NOT_ENABLE)
				{
					CJPOSStatus[3] |= scaleReqZeroingFlag;
				}
				StringBuilder StringdioDirectStatus = new StringBuilder();
	
				//Converts the byte array to a hex string in the format xx xx xx xx
				for (byte bit : CJPOSStatus) {
					StringdioDirectStatus.append(String.format("%02X ", bit));
				}
				//Initialize buffer to empty
				if (object instanceof StringBuffer)
				{
					((StringBuffer)object).setLength(0);
					object = ((StringBuffer)object).append(StringdioDirectStatus);
				}
				else object =  StringdioDirectStatus.toString();
				data[0] = DIO_STATUS_SUCCESS;
			}
			// Execute command
			else if(command == DirectIOCommand.NCR_DIO_SCALE_DIRECT)
			{
				if(NcrScaleDIODirectTimeout < JposConst.JPOS_FOREVER)
				{
					JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, JposConst.JPOS_E_ILLEGAL, "readWeight Invalid timeout");
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid timeout");
				}
				// The opcode is read from the opcode element under inArgs, then that element is
				// removed and the buffer's content is replaced with the rewritten XML before it is
				// sent. The identity Transformer's default output starts with an XML declaration.
				if(object instanceof StringBuffer)
				{
					//Find the opcode value in xml
					int opCode = getElementValueFromXml(object.toString(), "/inArgs");
					
					//Remove the opcode from the inXml before executing the command
					StringBuffer inXmlUpdated = new StringBuffer();
					String inXmlRaw = removeElementFromXml(object.toString(), "/inArgs/opcode");
					inXmlUpdated.append(inXmlRaw);
					((StringBuffer)object).delete(0, ((StringBuffer)object).length());
					((StringBuffer)object).append(inXmlUpdated);
					
					SvcDirectIO.directIO(opCode, data, NcrScaleDIODirectTimeout, object);
					// data[0] is overwritten after the call: get, get-all and get-next opcodes
					// report DIO_STATUS_FAIL, set and store report DIO_STATUS_SUCCESS, and other
					// opcodes keep what SvcDirectIO left.
					if(opCode == DirectIOCommand.DIO_RSM_ATTR_GETALL || opCode == DirectIOCommand.DIO_RSM_ATTR_GET || opCode == DirectIOCommand.DIO_RSM_ATTR_GETNEXT)
					{	
						data[0] = DIO_STATUS_FAIL;
					}
					else if(opCode == DirectIOCommand.DIO_RSM_ATTR_SET || opCode == DirectIOCommand.DIO_RSM_ATTR_STORE)
					{
						data[0] = DIO_STATUS_SUCCESS;
					}
				}
				else
				{
					// Any argument that is not a StringBuffer is cast to DirectIOData, so another
					// type ends in ClassCastException.
					DirectIOData dioData = (DirectIOData) object;
					int opCode = getElementValueFromXml(dioData.inXML, "/inArgs");
					//Remove the opcode from the inXml before executing the command
					dioData.inXML = removeElementFromXml(dioData.inXML, "/inArgs/opcode");
					SvcDirectIO.directIO(opCode, data, NcrScaleDIODirectTimeout, object);
					if(opCode == DirectIOCommand.DIO_RSM_ATTR_GETALL || opCode == DirectIOCommand.DIO_RSM_ATTR_GET || opCode == DirectIOCommand.DIO_RSM_ATTR_GETNEXT)
					{	
						data[0] = DIO_STATUS_FAIL;
					}
					else if(opCode == DirectIOCommand.DIO_RSM_ATTR_SET || opCode == DirectIOCommand.DIO_RSM_ATTR_STORE)
					{
						data[0] = DIO_STATUS_SUCCESS;
					}
				}
			}
			else
			{
				SvcDirectIO.directIO(command, data, NcrScaleDIODirectTimeout, object);
			}
		}
		
        JCoreLogger.Log('#', sMethodName, false, new Object[]{ "OutXML for "+SvcDirectIO.directIOToString(command)+" : "+object });
	}
	
	/**
	 * Parses the XML, evaluates tagPath, and returns the integer text of the first opcode element
	 * under the first matching element. Every failure, including the explicit not-found exception
	 * thrown inside the try, is caught and rethrown as JPOS_E_ILLEGAL with one generic message.
	 */
	private int getElementValueFromXml(String inXml, String tagPath) throws JposException
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// With disallow-doctype-decl set, the parser rejects any document that contains a
			// DOCTYPE.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(inXml));
			Document doc = db.parse(is);
			doc.getDocumentElement().normalize();
			XPath xPath = XPathFactory.newInstance().newXPath();
			NodeList nodeList = (NodeList) xPath.compile(tagPath).evaluate(doc, XPathConstants.NODESET);
			for(int i = 0; i < nodeList.getLength(); i++)
			{
				Node node = nodeList.item(i);
				if(node.getNodeType() == Node.ELEMENT_NODE)
				{
					Element eElement = (Element) node;
					return Integer.parseInt(eElement.getElementsByTagName("opcode").item(0).getTextContent().trim());
				}
			}
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Opcode not found in inXml");
		}
		catch (Exception e)
		{
			com.zebra.log.scanner.JCoreLogger.Log(true, com.zebra.log.scanner.JCoreLogger.JCL_ERROR, JposConst.JPOS_E_FAILURE, new Object[]{ 
					"Failed to pass the XML" });
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Failed to pass the XML");
		}
	}
	
	/**
	 * Removes the first matched node named opcode and serializes the document back to text; on any
	 * failure it logs and returns an empty string, which the caller then sends as the XML.
	 */
	private String removeElementFromXml(String xml, String inputTag) throws JposException
	{
		try
		{
			// Parse the XML string
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			Document doc = db.parse(is);
			doc.getDocumentElement().normalize();
	
			// XPath to find the element to be removed
			XPath xPath = XPathFactory.newInstance().newXPath();
			NodeList nodeList = (NodeList) xPath.compile(inputTag).evaluate(doc, XPathConstants.NODESET);
	
			// If the element exists, remove it
			for (int i = 0; i < nodeList.getLength(); i++)
			{
				Node node = nodeList.item(i);
				// Only a node actually named opcode is removed, and only the first one found.
				if (node.getNodeName().equals("opcode"))
				{
					node.getParentNode().removeChild(node);
					break;
				}
			}
	
			// Convert the modified XML document back to a string
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			return writer.toString();
		}
		catch (Exception e)
		{
			com.zebra.log.scanner.JCoreLogger.Log(true, com.zebra.log.scanner.JCoreLogger.JCL_ERROR, JposConst.JPOS_E_FAILURE, new Object[]{ 
					"Failed to pass the XML" });
		}
		return "";
	}

	/**
	 * Enabling/disabling weight reading; event queue freeze
	 * @param fFreeze true to freeze the event queue, false to release it
	 * @throws JposException
	 */
	public synchronized void setFreezeEvents(boolean fFreeze)
			throws JposException {


		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "setFreezeEvents fFreeze : "+fFreeze);

		if(!isOpen)
		{
			com.zebra.log.scanner.JCoreLogger.Log(true, com.zebra.log.scanner.JCoreLogger.JCL_ERROR, JposConst.JPOS_E_CLOSED, new Object[]{
					"Service is not open" });
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device not open");
		}

		// Freezing only stops delivery; entries stay queued in order until unfreeze.
		if(true == fFreeze) {
			scaleEventQueue.requestFreeze();
		}
		else
		{
			scaleEventQueue.requestUnFreeze();
		}
	} // end of setFreezeEvents

	public boolean getFreezeEvents() throws JposException
	{
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "getFreezeEvents : "+scaleEventQueue.bFreezeEvents);

		// A closed service is only logged; the frozen flag is still returned.
		if(!isOpen)
		{
			com.zebra.log.scanner.JCoreLogger.Log(true, com.zebra.log.scanner.JCoreLogger.JCL_ERROR, JposConst.JPOS_E_CLOSED, new Object[]{
					"Service is not open" });
		}

		return scaleEventQueue.bFreezeEvents;
	}
	
	/**
	 * Walks the device ids from the last enumeration and checks present and then enabled, each up
	 * to twice; the first device passing both is handed to setScaleDetails. Each check reuses the
	 * shared argStruct and overwrites its reply.
	 */
	private boolean findScale() throws JposException
	{
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
				"[debug][findScale] calling to this.getScannerArgStruct.scannerCount :" +getScannerArgStruct.scannerCount);
		if(getScannerArgStruct.scannerCount > 0)
		{
			for(int i=0; i<getScannerArgStruct.scannerCount; i++)
			{
				// A separate local is needed because the lambdas below may capture only
				// effectively final variables.
				short scannerIndex = getScannerArgStruct.scannerIDs[i];
				boolean b_isScalePresent = retryTwice(() -> isScalePresent(scannerIndex), "b_isScalePresent" );
				boolean b_isScaleEnabled = retryTwice(() -> isScaleEnabled(scannerIndex), "b_isScaleEnabled" );
				if(b_isScalePresent && b_isScaleEnabled)
				{
					setScaleDetails(scannerIndex);
					JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
							"[debug][findScale] scale is present and enabled. returning true");
					return true;
				}
			}
		}
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
				"[debug][findScale] returning false");
		return false;
	}
	
	// Runs the check, and once more if the first try fails
	private boolean retryTwice(scaleCheck action, String actionName) throws JposException 
	{
		int i = 0;
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
				"[debug][findScale]["+actionName+"] "+(i+1)+"st Try");
		boolean result = false;
		// A JposException from the check leaves the method without a second try; only a false
		// result is retried.
		result = action.check(); 
		if(result != true)
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
					"[debug][findScale]["+actionName+"] "+(i+1)+"st Try Failed");

			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
					"[debug][findScale]["+actionName+"] "+(i+2)+"nd Try");

			result = action.check();

			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
					"[debug][findScale]["+actionName+"] "+(i+2)+"nd Try response : "+ result);
		}
		return result;
	}
	
	/**
	 * A custom interface, rather than Supplier<Boolean>, lets the lambda throw the checked
	 * JposException.
	 */
	@FunctionalInterface
	private interface scaleCheck
	{
		public boolean check() throws JposException;
	}
	
	/**
	 * Sends an RSM get for the present attribute; a reply value of exactly 1 means present, while
	 * 0, any other number or unparsable XML gives false, and parse errors are logged rather than
	 * thrown.
	 */
	private boolean isScalePresent(int scannerIndex) throws JposException
	{	
		String sMethodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', sMethodName, true, new Object[]{ scannerIndex });
		
		argStruct.clearArgStruct();
		StringBuilder sbInXMLBuff = new StringBuilder();
		sbInXMLBuff.append(XML_OPEN_INARGS + XML_OPEN_SCANNER_ID + scannerIndex + XML_CLOSE_SCANNER_ID + XML_OPEN_CMDARGS + XML_OPEN_ARG_XML
				+ XML_OPEN_ATTRIBUTE_LIST + ArgStruct.SCALE_PRESENT + XML_CLOSE_ATTRIBUTE_LIST + XML_CLOSE_ARG_XML
				+ XML_CLOSE_CMDARGS + XML_CLOSE_INARGS);
		argStruct.inXml = sbInXMLBuff.toString();
		argStruct.opcode = ArgStruct.RSM_ATTR_GET;
		JCoreScale.jcoreScanner.ExecCommand(argStruct);
		
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
		 		"[debug][isScalePresent] RSM_ATTR_GET executed. Response = "+argStruct.outXml);
		try
		{
			XmlProcessor xp = new XmlProcessor();
			JCoreLogger.Log('-', sMethodName, false, new Object[]{ Integer.parseInt(xp.getAttributeValue(argStruct.outXml))});
			if(Integer.parseInt(xp.getAttributeValue(argStruct.outXml)) == 1)
			{
				JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
				 		"[debug][isScalePresent] Scale is present. Response = true");
				return true;
			}
			else
			{
				JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
				 		"[debug][isScalePresent] Scale is not present. Response = false");
				return false;
			}
		}
		catch(Exception e)
		{
			JposException jpe = new JposException(JposConst.JPOS_E_ILLEGAL, "[debug][isScalePresent] XML parsing error. Response = false");
			JCoreLogger.Log('*', sMethodName, false, new Object[]{ jpe });
			return false;
		}
	}
	
	/**
	 * Same as isScalePresent, but asking for the enabled attribute.
	 */
	private boolean isScaleEnabled(int scannerIndex) throws JposException
	{
		String sMethodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', sMethodName, true, new Object[]{ scannerIndex });
		
		argStruct.clearArgStruct();
		StringBuilder sbInXMLBuff = new StringBuilder();
		sbInXMLBuff.append(XML_OPEN_INARGS + XML_OPEN_SCANNER_ID + scannerIndex + XML_CLOSE_SCANNER_ID + XML_OPEN_CMDARGS + XML_OPEN_ARG_XML
				+ XML_OPEN_ATTRIBUTE_LIST + ArgStruct.SCALE_ENABLED + XML_CLOSE_ATTRIBUTE_LIST + XML_CLOSE_ARG_XML
				+ XML_CLOSE_CMDARGS + XML_CLOSE_INARGS);
		argStruct.inXml = sbInXMLBuff.toString();
		argStruct.opcode = ArgStruct.RSM_ATTR_GET;
		JCoreScale.jcoreScanner.ExecCommand(argStruct);
		
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
		 		"[debug][isScaleEnabled] RSM_ATTR_GET executed. Response = "+argStruct.outXml);
		try
		{
			XmlProcessor xp = new XmlProcessor();
			JCoreLogger.Log('-', sMethodName, false, new Object[]{ Integer.parseInt(xp.getAttributeValue(argStruct.outXml))});
			if(Integer.parseInt(xp.getAttributeValue(argStruct.outXml)) == 1)
			{
				JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
				 		"[debug][isScaleEnabled] Scale is enabled. Response = true");
				return true;
			}
			else
			{
				JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
				 		"[debug][isScaleEnabled] Scale is not enabled. Response = false");
				return false;
			}
		}
		catch(Exception e)
		{
			JposException jpe = new JposException(JposConst.JPOS_E_ILLEGAL, "[debug][isScaleEnabled] XML parsing error. Response = false");
			JCoreLogger.Log('*', sMethodName, false, new Object[]{ jpe });
			return false;
		}
	}
	
	/**
	 * Reads the read weight attribute and retries once if the reply is empty. Only a non-empty
	 * reply updates scaleIndex and weightUnit; an empty second reply leaves both unchanged and
	 * returns without error.
	 */
	private void setScaleDetails(int scannerIndex) throws JposException
	{
		String sMethodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', sMethodName, true, new Object[]{ scannerIndex });
		
		argStruct.clearArgStruct();
		StringBuilder sbInXMLBuff = new StringBuilder();
		sbInXMLBuff.append(XML_OPEN_INARGS + XML_OPEN_SCANNER_ID + scannerIndex + XML_CLOSE_SCANNER_ID + XML_OPEN_CMDARGS + XML_OPEN_ARG_XML
				+ XML_OPEN_ATTRIBUTE_LIST + ArgStruct.RSM_SCALE_READ_WEIGHT + XML_CLOSE_ATTRIBUTE_LIST + XML_CLOSE_ARG_XML
				+ XML_CLOSE_CMDARGS + XML_CLOSE_INARGS);
		argStruct.inXml = sbInXMLBuff.toString();
		argStruct.opcode = ArgStruct.RSM_ATTR_GET;
		
		JCoreScale.jcoreScanner.ExecCommand(argStruct);
		
		JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
		 		"[debug][setScaleInfo] RSM_ATTR_GET executed. Response = "+argStruct.outXml);
		
		if(null == argStruct.outXml || "".equals(argStruct.outXml))
		{
			JCoreScale.jcoreScanner.ExecCommand(argStruct);
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
			 		"[debug][setScaleInfo][retry] RSM_ATTR_GET retry executed. retry Response = "+argStruct.outXml);
		}
		
		
		try
		{
			if(null != argStruct.outXml && !"".equals(argStruct.outXml))
			{
				ScaleServiceImpl.scaleIndex = scannerIndex;
				weightUnit = getWeightUnit(argStruct.outXml);
				JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
				 		"[debug][setScaleInfo] returning true. Weight Unit = "+weightUnit+" Scale ID: "+ScaleServiceImpl.scaleIndex);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0,
			 		"[debug][setScaleInfo] Exception while parsing xml");
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "XML parsing error");
		}
	}
	
	private boolean isScaleAvailable(String outXml){
		String response = null;
		try
		{
			response = argStruct.outXml.substring(argStruct.outXml.indexOf("value") + 6);
			response = response.substring(0, response.indexOf("value") - 2);
			String[] split = response.split(" ");
			if (split.length <= 1)//No available scale scanned list
				return false;
			return true;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	
	/**
	 * Takes the text from after the first "value" plus 6 characters, skipping "value>", up to 2
	 * characters before the next "value", dropping "</". It then splits on spaces and parses the
	 * second token without its "0x" as a decimal number. For example "0x00 0x02 0x10" gives "02"
	 * and then 2; a single token, or a hex digit A to F, gives 0.
	 */
	private int getWeightUnit(String outXml){
		String response = null;
		try
		{
			// Reads argStruct.outXml; at the only caller the parameter holds the same string.
			response = argStruct.outXml.substring(argStruct.outXml.indexOf("value") + 6);
			response = response.substring(0, response.indexOf("value") - 2);
			String[] split = response.split(" ");
			if (split.length <= 1)//No available scale scanned list
				return 0;
			String strWtUnit = split[1];
			strWtUnit = strWtUnit.replace("0x", "");
			return Integer.parseInt(strWtUnit);
		}
		catch(Exception ex)
		{
			return 0;
		}
	}

	/**
	 * Finds the first attribute under /outArgs/arg-xml/response/attrib_list whose id text equals
	 * id, stores its value and datatype, then fills the typed field for that datatype. If the id
	 * is absent, rawValue and chType keep their previous values and the switch works on those;
	 * failures are logged, not thrown.
	 */
	private void searchForScaleAttributes(StringBuffer scaleAttribXML, ScaleRSMValue scaleRSMValue, int id)
			throws JposException
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db;

			db = dbf.newDocumentBuilder();

			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(scaleAttribXML.toString()));
			Document doc = db.parse(is);
			doc.getDocumentElement().normalize();
			XPath xPath =  XPathFactory.newInstance().newXPath();
			String expression = "/outArgs/arg-xml/response/attrib_list/attribute";
			NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(doc, XPathConstants.NODESET);
			for(int index = 0; index < nodeList.getLength(); index++){

				Node node = nodeList.item(index);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) node;
					if ((eElement.getElementsByTagName("id").item(0).getTextContent().trim().equals(String.valueOf(id)))) {
						scaleRSMValue.rawValue = eElement.getElementsByTagName("value").item(0).getTextContent().trim();
						scaleRSMValue.chType = eElement.getElementsByTagName("datatype").item(0).getTextContent().trim().charAt(0);
						break;
					}
				}
			}
			switch(scaleRSMValue.chType)
			{
			case 'C' :
				scaleRSMValue.charValue = scaleRSMValue.rawValue.charAt(0);
				break;
			case 'S' :
				scaleRSMValue.strValue = scaleRSMValue.rawValue;
				break;
			case 'I' :
				scaleRSMValue.shortValue = Short.parseShort(scaleRSMValue.rawValue);
				break;
			case 'L' :
				scaleRSMValue.intValue = Integer.parseInt(scaleRSMValue.rawValue);
				break;
			case 'B' :
				scaleRSMValue.byteValue = Byte.parseByte(scaleRSMValue.rawValue);
				break;
			case 'D' :
				scaleRSMValue.intValue = Integer.parseInt(scaleRSMValue.rawValue);
				break;
			case 'F' :
				// Case-sensitive: only "True" sets true, so "true" gives false.
				scaleRSMValue.booleanValue = scaleRSMValue.rawValue.equals("True");
				break;
			default :
				break;
			}

		}
		catch (Exception e)
		{
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_FAILURE, "Failed to pass the XML");
		}
	}
	
	//Reads the weight by sending XML; returns the weight if the response is valid, else null.
	public synchronized ScaleWeight ReadWeight( int timeout )
	{
		String sMethodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', sMethodName, false, new Object[]{ timeout});	
		
		ArgStruct argReadWeight = new ArgStruct();
		
		argReadWeight.clearArgStruct();
		
		// 1. Prepare XML
		argReadWeight.inXml = buildScaleReadWeightXml(scaleIndex);
		argReadWeight.opcode = ArgStruct.RSM_ATTR_GET;
		
		// 2. Execute command
		JCoreScale.jcoreScanner.ExecCommand(argReadWeight);
		
		
		if ( argReadWeight == null || argReadWeight.outXml == null || argReadWeight.outXml.isEmpty() )
		{
			JCoreLogger.Log('-', sMethodName, false, new Object[]{ "Exec:ReadWeight.Returned an error" });
			return null;
		}
		JCoreLogger.Log('-', sMethodName, false, new Object[]{ "Exec:ReadWeight success status: "+argReadWeight.status});
		
		// 3. Parse response
		String sAttributeValue = new XmlProcessor().getAttributeValue(argReadWeight.outXml);
		
		if ( sAttributeValue == null )
		{
			JCoreLogger.Log('-', sMethodName, false, new Object[]{ "No weight read" });
			return null;
		}

		// This builds a separate ScaleWeight just for the log line; the one returned below is
		// built again from the same value.
		JCoreLogger.Log('-', sMethodName, false, new Object[]{ ScaleWeight.createFromAttributeValue(sAttributeValue) });
		
		return ScaleWeight.createFromAttributeValue(sAttributeValue);
	}	
	
	public void setScaleLiveWeight(int scaleLiveWeight) {
		this.scaleLiveWeight = scaleLiveWeight;
	}
	
}
