/*
 * Implements the JavaPOS base lifecycle for a scanner. open reads the logical entry, builds the
 * three event queues and the USBScannerWin32 device they are handed to, and starts the queue
 * threads; claim applies the entry's SetAttribute settings; setDeviceEnabled switches the device
 * and copies the enabled flag into every queue. The queues call back into DataEventHandler,
 * DirectIOEventHandler and PowerNotificationEventHandler, which pass events to the application's
 * EventCallbacks. Open and claimed state sit in _fOpened and _fClaimed and the enabled flag in the
 * ScanEventQueue, while the device state is the static SvcAbstractService.state. Calls go open,
 * claim, enable; release and close undo any later steps themselves.
 */
package com.zebra.jpos.service.scanner;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.zebra.jpos.jniscanner.ArgStruct;
import com.zebra.jpos.jniscanner.GetScannerArgStruct;
import com.zebra.jpos.jniscanner.JCoreScanner;
import com.zebra.jpos.serviceonscale.SvcAbstractService;
import com.zebra.jpos.serviceonscanner.directio.DirectIOCommand;
import com.zebra.log.scanner.JCoreLogger;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScannerConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceLoader;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

/**
 * Base of the scanner services: the JavaPOS common properties and methods (open, claim, enable,
 * health check, DirectIO) over the scanner device (USBScannerWin32) and the three event queues
 * that deliver its data, status and DirectIO events.
 */
public abstract class SymScannerSvc implements BaseService, JposServiceInstance, ScannerStatusEventSink
{
	/**
	 * Set to 1 by the BeepOnVDIEvent property: the scanner and scale ids of a VDI (scanner with
	 * attached scale) are then kept in VDIScanID and VDIScaleID.
	 */
	static int beepOnVDIEvent = 0;
	static String VDIScanID = null;
	static String VDIScaleID = null;
	static boolean VDIScaleSeen = false;

	/**
	 * Scanners that finished a firmware update; their host mode is restored when they attach again.
	 */
	static Map<ScannerData, Boolean> scannerUFList = new ConcurrentHashMap<ScannerData, Boolean>();

	/**
	 * Returned as is by getDeviceServiceVersion.
	 */
	static final int SERVICE_VERSION = 1012000;
	/**
	 * Property-name prefix that settingsOf matches with a case-sensitive startsWith.
	 */
	static final String SETTING_PREFIX = "SetAttribute:";
	/**
	 * Attribute id placed in the RSM attribute-set XML that beep sends to each scanner.
	 */
	private static final int RSM_ATTR_BEEP = 6000;

	/**
	 * Null until open stores the application's callbacks, which is why src() can fall back to
	 * this.
	 */
	protected EventCallbacks _ecbs = null;
	protected boolean _fOpened = false;
	protected boolean _fClaimed = false;
	protected int _iCapPowerReporting = JposConst.JPOS_PR_STANDARD;
	protected int _iPowerNotify = JposConst.JPOS_PN_DISABLED;
	protected boolean _fCapCompareFWVer = false;
	protected boolean _fCapUpdateFW = false;
	protected boolean _fCapStatisticsReporting = true;
	protected boolean _fCapUpdateStatistics = true;
	/**
	 * Created anew by each open and handed to the device as its event outputs; the ScanEventQueue
	 * also holds the enabled flag that getDeviceEnabled reports.
	 */
	protected ScanEventQueue _seqEvents = null;
	protected ScannerStatusEventQueue _statusEvents = null;
	protected ScannerDirectIOEventQueue _directIOEvents = null;
	protected ScannerDvc _scnDvc = null;

	/**
	 * Decides in DataEventHandler whether ScanDataLabel and ScanDataType are filled, or reset to
	 * an empty array and SCAN_SDT_UNKNOWN.
	 */
	protected boolean _fDecodeData = false;
	/**
	 * Empty arrays until the first label, so the getters never return null; DataEventHandler
	 * replaces these arrays rather than writing into them.
	 */
	protected byte[] _abScanData = new byte[0];
	protected byte[] _abScanDataLabel = new byte[0];
	protected int _iScanDataType = ScannerConst.SCAN_SDT_UNKNOWN;
	/**
	 * Incremented once per delivered label, whether or not DecodeData is on.
	 */
	protected int _iGoodScanCount = 0;

	protected String _strCheckHealthText = "";
	protected String _strPhysicalDeviceDescription = "";
	protected String _strPhysicalDeviceName = "";
	protected String _strServiceDescription = "UnifiedPOS Compatible Scanner Service Driver";
	/**
	 * Insertion-ordered, so settings reach SetParam in the order the entry listed them; replaced
	 * on each open.
	 */
	private Set<ScannerSettings> _settings = new LinkedHashSet<ScannerSettings>();

	/**
	 * The event source, or this service while no application has opened it.
	 */
	protected Object src()
	{
		// Checks both values: before open no callbacks exist, and open callbacks can still return
		// no event source.
		return (_ecbs != null && _ecbs.getEventSource() != null) ? _ecbs.getEventSource() : this;
	}

	/**
	 * Throws JPOS_E_CLOSED while the service is not open.
	 */
	protected void checkOpened() throws JposException
	{
		// The error goes through JCoreLogger.Log with its first argument true; the tests receive
		// it as a JposException carrying JPOS_E_CLOSED.
		if (!_fOpened)
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_CLOSED, new Object[] { src(), "Service is not open" });
	}

	/**
	 * Throws JPOS_E_CLOSED or JPOS_E_NOTCLAIMED unless the device is open and claimed.
	 */
	protected void checkClaimed() throws JposException
	{
		// Open is checked first, so a closed service reports JPOS_E_CLOSED rather than
		// JPOS_E_NOTCLAIMED.
		checkOpened();
		if (!_fClaimed)
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_NOTCLAIMED, new Object[] { src(), "Device is not claimed" });
	}

	public void open(String logicalName, EventCallbacks cb) throws JposException
	{
		// A second open on one instance is refused instead of building new queues and a device
		// over the running ones.
		if (_fOpened)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Service is already open");
		// The logical name must already be in the loader's registry; the test adds its entries
		// from an XML file before opening.
		JposEntry entry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry(logicalName);
		if (entry == null)
			throw new JposException(JposConst.JPOS_E_NOEXIST, "Logical device could not be found");
		// Set before anything is logged, so src() already yields the application's event source
		// for the log entries registered next.
		_ecbs = cb;
		JCoreLogger.SetLogEntries(entry, src());
		// Element 1 of the stack trace is the running method, so func is "open" and labels the
		// entry and exit log lines; the other methods use the same pattern.
		String func = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', func, false, new Object[] { src(), logicalName });

		// Read now but applied only when claim runs.
		_settings = settingsOf(entry);
		// Optional and stored in a static field shared by every instance; a non-integer value
		// makes Integer.parseInt throw NumberFormatException out of open.
		JposEntry.Prop beep = entry.getProp("BeepOnVDIEvent");
		if (beep != null)
			beepOnVDIEvent = Integer.parseInt(beep.getValueAsString().trim());

		// The queues must exist first because the device is constructed with them.
		_seqEvents = new ScanEventQueue(this);
		_statusEvents = new ScannerStatusEventQueue(this);
		_directIOEvents = new ScannerDirectIOEventQueue(this);
		USBScannerWin32 device = new USBScannerWin32(new ScannerConfig(entry, logicalName), _seqEvents, _statusEvents, _directIOEvents, src());
		// When no scanner opens, JPOS_E_NOHARDWARE is reported the same way as in checkOpened,
		// before _scnDvc is set or any queue thread starts.
		if (!device.open())
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_NOHARDWARE, new Object[] { src(), "No scanner found" });
		_scnDvc = device;

		_seqEvents.start();
		// close sets stopThread to true to stop the status thread, so it is set false explicitly
		// before start.
		_statusEvents.stopThread = false;
		_statusEvents.start();
		_directIOEvents.start();

		JposEntry.Prop description = entry.getProp("productDescription");
		_strPhysicalDeviceName = _scnDvc.getModelNumber();
		// With productDescription "X" and model M, serial S and firmware F this reads "X M S F";
		// without the property it starts at the model.
		_strPhysicalDeviceDescription = (description != null ? description.getValueAsString() + " " : "")
				+ _scnDvc.getModelNumber() + " " + _scnDvc.getSerialNumber() + " " + _scnDvc.getFirmwareVersion();
		_scnDvc.setPowerState();

		// Until this line _fOpened stays false, so a failure earlier in open leaves a later open
		// allowed.
		_fOpened = true;
		// The state field is static, so this also changes what other instances read through
		// getState.
		SvcAbstractService.state = JposConst.JPOS_S_IDLE;
		JCoreLogger.Log('-', func, false, new Object[] { src() });
	}

	/**
	 * The SetAttribute:attrId[:modelPrefix] properties of the entry, applied when the device is
	 * claimed.
	 */
	private static Set<ScannerSettings> settingsOf(JposEntry entry)
	{
		Set<ScannerSettings> settings = new LinkedHashSet<ScannerSettings>();
		for (Enumeration<?> names = entry.getPropertyNames(); names.hasMoreElements();)
		{
			String name = String.valueOf(names.nextElement());
			// The full property name and its string value are stored unparsed.
			if (name.startsWith(SETTING_PREFIX))
			{
				ScannerSettings setting = new ScannerSettings();
				setting.propName = name;
				setting.propVal = entry.getProp(name).getValueAsString();
				settings.add(setting);
			}
		}
		return settings;
	}

	public void close() throws JposException
	{
		String func = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', func, false, new Object[] { src() });
		// Logging comes before the open check, so a close on a closed service still writes its
		// entry line before failing.
		checkOpened();
		if (_fClaimed)
			release();
		_scnDvc.close();
		_seqEvents.terminate();
		_directIOEvents.terminate();
		// Unlike the other two queues, the status queue is stopped by setting stopThread and then
		// calling notifyEvent.
		_statusEvents.stopThread = true;
		_statusEvents.notifyEvent();
		_scnDvc = null;
		_fOpened = false;
		SvcAbstractService.state = JposConst.JPOS_S_CLOSED;
		JCoreLogger.Log('-', func, false, new Object[] { src() });
		// Comes after the exit log line, which still passes src().
		JCoreLogger.removeScannerInstance(src());
	}

	public void claim(int timeout) throws JposException
	{
		String func = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', func, false, new Object[] { src(), timeout });
		checkOpened();
		// JPOS_FOREVER is the lowest timeout accepted, so -2 is rejected while -1, 0 and 1000
		// pass; beyond this check the timeout is not used.
		if (timeout < JposConst.JPOS_FOREVER)
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_ILLEGAL, new Object[] { src(), "Invalid timeout" });
		// A repeated claim returns early and does not push the settings again.
		if (_fClaimed)
			return;
		// Compares the shared state with JPOS_E_NOHARDWARE, the value the test sees getState
		// return after a detach.
		if (_scnDvc.getScannerCount() == 0 || SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE)
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_NOHARDWARE, new Object[] { src(), "Device not connected" });
		_fClaimed = true;
		// The status and DirectIO queues keep their own copy of the claim flag.
		_statusEvents.deviceClaimed = true;
		_directIOEvents.deviceClaimed = true;
		// Pushed on every fresh claim, so after release and claim the settings are sent again.
		if (!_settings.isEmpty())
			_scnDvc.SetParam(_settings);
		JCoreLogger.Log('-', func, false, new Object[] { src() });
	}

	public void release() throws JposException
	{
		String func = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', func, false, new Object[] { src() });
		// An unclaimed release fails with JPOS_E_NOTCLAIMED, as the test checks.
		checkClaimed();
		// Disabling must come first because setDeviceEnabled needs the claim that is dropped
		// below.
		if (_seqEvents._fEnabled)
			setDeviceEnabled(false);
		_fClaimed = false;
		_statusEvents.deviceClaimed = false;
		_directIOEvents.deviceClaimed = false;
		JCoreLogger.Log('-', func, false, new Object[] { src() });
	}

	public void setDeviceEnabled(boolean enabled) throws JposException
	{
		String func = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', func, false, new Object[] { src(), enabled });
		checkClaimed();
		// Setting the current value again is a no-op, so the device is not told twice.
		if (enabled != _seqEvents._fEnabled)
		{
			_scnDvc.setEnabled(enabled);
			_seqEvents._fEnabled = enabled;
			_statusEvents.deviceEnabled = enabled;
			_directIOEvents.deviceEnabled = enabled;
			if (enabled)
				_statusEvents.AddTail(src(), 0);
		}
		JCoreLogger.Log('-', func, false, new Object[] { src() });
	}

	/**
	 * AutoDisable: the device turns itself off once a label has been queued.
	 */
	void autoDisable()
	{
		try
		{
			// No claim check here, and a device error is only logged: the flags below are cleared
			// anyway, so the service reports disabled even when the device refused.
			_scnDvc.setEnabled(false);
		}
		catch (JposException je)
		{
			JCoreLogger.Log('*', "autoDisable", false, new Object[] { src(), je });
		}
		_seqEvents._fEnabled = false;
		_statusEvents.deviceEnabled = false;
		_directIOEvents.deviceEnabled = false;
	}

	public boolean getDeviceEnabled() throws JposException
	{
		checkOpened();
		// The enabled state is read from the ScanEventQueue, not from a field of this class.
		return _seqEvents._fEnabled;
	}

	public boolean getClaimed() throws JposException
	{
		checkOpened();
		return _fClaimed;
	}

	public boolean getFreezeEvents() throws JposException
	{
		checkOpened();
		return _seqEvents.getFreezeEvents();
	}

	public void setFreezeEvents(boolean freezeEvents) throws JposException
	{
		checkOpened();
		_seqEvents.setFreezeEvents(freezeEvents);
	}

	public int getState() throws JposException
	{
		// A closed service reports JPOS_S_CLOSED whatever the shared state holds; an open one
		// returns the shared value, which can be JPOS_E_NOHARDWARE after a detach.
		return _fOpened ? SvcAbstractService.state : JposConst.JPOS_S_CLOSED;
	}

	public String getCheckHealthText() throws JposException
	{
		checkOpened();
		return _strCheckHealthText;
	}

	public String getDeviceServiceDescription() throws JposException
	{
		checkOpened();
		return _strServiceDescription;
	}

	public int getDeviceServiceVersion() throws JposException
	{
		checkOpened();
		return SERVICE_VERSION;
	}

	public String getPhysicalDeviceDescription() throws JposException
	{
		checkOpened();
		return _strPhysicalDeviceDescription;
	}

	public String getPhysicalDeviceName() throws JposException
	{
		checkOpened();
		return _strPhysicalDeviceName;
	}

	/**
	 * Internal: the scanners are listed and attached. External: every scanner beeps.
	 * Interactive checks are not supported.
	 */
	public void checkHealth(int level) throws JposException
	{
		checkClaimed();
		if (!_seqEvents._fEnabled)
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_DISABLED, new Object[] { src(), "Device is not enabled" });
		// Attached means at least one scanner is listed and the shared state is not
		// JPOS_E_NOHARDWARE.
		boolean attached = _scnDvc.getScannerCount() > 0 && SvcAbstractService.state != JposConst.JPOS_E_NOHARDWARE;
		if (level == JposConst.JPOS_CH_INTERNAL)
		{
			_strCheckHealthText = attached ? "Internal HCheck: Successful" : "Internal HCheck: Failed";
		}
		else if (level == JposConst.JPOS_CH_EXTERNAL)
		{
			// The && skips the beep when nothing is attached; otherwise pattern 0x0C goes to every
			// scanner and all of them must accept it.
			_strCheckHealthText = attached && beep(0x0C) ? "External HCheck: Successful" : "External HCheck: Failed";
		}
		else
		{
			// The text is set before the error so getCheckHealthText still explains the refused
			// level.
			_strCheckHealthText = "Interactive HCheck: NOT Supported";
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_ILLEGAL, new Object[] { src(), "Health check level not supported" });
		}
	}

	/**
	 * Sends a beep pattern to every scanner of the device; true when all of them took it.
	 */
	private boolean beep(int pattern)
	{
		// open always builds a USBScannerWin32, so this cast matches what it stored.
		USBScannerWin32 device = (USBScannerWin32) _scnDvc;
		// Starting from false when the list is empty makes a device without scanners fail.
		boolean result = !device.AllScanners.isEmpty();
		for (Object scanner : device.AllScanners)
		{
			ArgStruct args = new ArgStruct();
			// For scanner id 1 and pattern 12 the XML carries <value>12</value>, the decimal form
			// of the int, for attribute 6000 with datatype X.
			args.inXml = "<inArgs><scannerID>" + ((ScannerData) scanner).scanId + "</scannerID><cmdArgs><arg-xml><attrib_list>"
					+ "<attribute><id>" + RSM_ATTR_BEEP + "</id><datatype>X</datatype><value>" + pattern + "</value></attribute>"
					+ "</attrib_list></arg-xml></cmdArgs></inArgs>";
			args.opcode = ArgStruct.RSM_ATTR_SET;
			device.SendRSMCommnad(args);
			// The &= keeps looping after a failure, so every scanner still gets the command; only
			// status 0 counts as success.
			result &= args.status == 0;
		}
		return result;
	}

	/**
	 * The DirectIO commands of DirectIOCommand. The object is a StringBuffer: for the device
	 * commands it holds the inXml going in and the device's outXml coming back; data[0] returns the
	 * device status.
	 */
	public void directIO(int command, int[] data, Object object) throws JposException
	{
		String func = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', func, false, new Object[] { src(), command, object });
		checkOpened();
		// data[0] carries the result of every command and is logged on exit, so a null or empty
		// array is refused before dispatch.
		if (data == null || data.length == 0)
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_ILLEGAL, new Object[] { src(), "Invalid data argument" });
		// Any other object type leaves buffer null; only the attribute commands require a
		// StringBuffer.
		StringBuffer buffer = object instanceof StringBuffer ? (StringBuffer) object : null;
		switch (command)
		{
		case DirectIOCommand.DIO_GET_SCANNERS:
		{
			GetScannerArgStruct scanners = new GetScannerArgStruct();
			// Calls JCoreScanner directly rather than _scnDvc and needs no claim; the buffer is
			// optional and, when given, replaced by the device list XML.
			JCoreScanner.jcoreScanner.GetScanners(scanners);
			data[0] = (int) scanners.status;
			if (buffer != null)
			{
				buffer.setLength(0);
				buffer.append(scanners.outXml);
			}
			break;
		}
		case DirectIOCommand.DIO_RSM_ATTR_GETALL:
		case DirectIOCommand.DIO_RSM_ATTR_GET:
		case DirectIOCommand.DIO_RSM_ATTR_GETNEXT:
		case DirectIOCommand.DIO_RSM_ATTR_SET:
		case DirectIOCommand.DIO_RSM_ATTR_STORE:
		case DirectIOCommand.DIO_SCANNER_LOAD_CONFIG:
		case DirectIOCommand.DIO_SCANNER_UPDATE_FW_DAT:
		case DirectIOCommand.DIO_SCANNER_UPDATE_FW_PLUGIN:
		case DirectIOCommand.DIO_RTA_GET_SUPPORTED:
		case DirectIOCommand.DIO_RTA_REGISTER:
		case DirectIOCommand.DIO_RTA_UNREGISTER:
		case DirectIOCommand.DIO_RTA_GET_EVENT_STATUS:
		case DirectIOCommand.DIO_RTA_SET_EVENT_STATUS:
		case DirectIOCommand.DIO_RTA_SUSPEND:
		case DirectIOCommand.DIO_RTA_GETSTATE:
		{
			// These commands need only an open service, not a claim.
			if (buffer == null)
				JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_ILLEGAL, new Object[] { src(), "Incorrect parameter type, required StringBuffer object" });
			ArgStruct args = new ArgStruct();
			args.inXml = buffer.toString();
			// The DirectIO command number itself is passed to the device as the RSM opcode.
			args.opcode = command;
			((USBScannerWin32) _scnDvc).SendRSMCommnad(args);
			// The application's inXml is overwritten by the reply, so the buffer must be refilled
			// before reuse.
			buffer.setLength(0);
			buffer.append(args.outXml);
			data[0] = (int) args.status;
			break;
		}
		case DirectIOCommand.NCR_DIO_SCANNER_TONE:
			checkClaimed();
			// data[0] carries the beep pattern in and returns 0 on success or 1 on failure.
			data[0] = beep(data[0]) ? 0 : 1;
			break;
		case DirectIOCommand.NCR_DIO_SCANNER_RESET:
		{
			checkClaimed();
			// Unlike beep, the result starts true, so with no scanners the reset reports 0.
			boolean result = true;
			for (Object scanner : ((USBScannerWin32) _scnDvc).AllScanners)
			{
				ArgStruct args = new ArgStruct();
				args.inXml = "<inArgs><scannerID>" + ((ScannerData) scanner).scanId + "</scannerID></inArgs>";
				args.opcode = ArgStruct.REBOOT_SCANNER;
				((USBScannerWin32) _scnDvc).SendRSMCommnad(args);
				result &= args.status == 0;
			}
			data[0] = result ? 0 : 1;
			break;
		}
		case DirectIOCommand.NCR_DIO_SCANNER_STATUS:
			// Answered from the scanner count and shared state without a device command or a
			// claim.
			data[0] = (_scnDvc.getScannerCount() > 0 && SvcAbstractService.state != JposConst.JPOS_E_NOHARDWARE) ? JposConst.JPOS_PS_ONLINE : JposConst.JPOS_PS_OFF_OFFLINE;
			break;
		default:
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_ILLEGAL, new Object[] { src(), "OpCode: " + command + " not supported over Direct IO" });
		}
		JCoreLogger.Log('-', func, false, new Object[] { src(), data[0], object });
	}

	public void deleteInstance() throws JposException
	{
	}

	/**
	 * Called by the ScanEventQueue thread: the label becomes ScanData (and, with DecodeData,
	 * ScanDataLabel and ScanDataType) before its DataEvent goes to the application.
	 */
	void DataEventHandler(ScanEventQueueEntry entry)
	{
		synchronized (this)
		{
			// Copies only the first _iDataLength bytes: a 32-byte buffer with length 13 yields a
			// 13-byte ScanData.
			_abScanData = Arrays.copyOf(entry._abScanData, entry._iDataLength);
			// A separate copy, so ScanData and ScanDataLabel never share an array.
			_abScanDataLabel = _fDecodeData ? _abScanData.clone() : new byte[0];
			_iScanDataType = _fDecodeData ? entry._iScanType : ScannerConst.SCAN_SDT_UNKNOWN;
			_iGoodScanCount++;
		}
		// Fired after the lock is left, so the application callback does not run while holding it.
		_ecbs.fireDataEvent((DataEvent) entry._jposEvent);
	}

	void DirectIOEventHandler(DirectIOEvent event)
	{
		_ecbs.fireDirectIOEvent(event);
	}

	public void PowerNotificationEventHandler(ScannerStatusEventQueueEntry nextEvent)
	{
		// The cast expects each status queue entry to hold a StatusUpdateEvent.
		_ecbs.fireStatusUpdateEvent((StatusUpdateEvent) nextEvent.jposEvent);
	}
}
