/*
 * Runs the service end to end with a fresh open before each test: a callback object collects every
 * event into a blocking queue, and tests append scan, detach and attach lines to a temporary input
 * file, then wait for the matching event. Each test claims and enables only as far as it needs;
 * afterwards the service is closed unless the test already closed it, and the loader connection is
 * dropped. Expected failures are checked by JposException error code, not by message.
 */
package com.zebra.jpos.service.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.BaseControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.ScannerConst;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.config.JposRegPopulator;
import jpos.config.simple.xml.JavaxRegPopulator;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;
import jpos.services.ScannerService112;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zebra.jpos.serviceonscanner.directio.DirectIOCommand;

/**
 * Drives the scanner service the way a JavaPOS application does: the config loader makes it from
 * jpos.xml, and its calls reach the simulated scanner of libcs-jniscanner.so, which scans the
 * lines the test writes into its input file.
 */
public class ScannerServiceTest
{
	/**
	 * Filled by the service through the callbacks and drained by nextEvent, so the test thread can
	 * wait for events produced on other threads.
	 */
	private final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<>();
	private File input;
	private JposServiceConnection connection;
	private ScannerService112 scanner;

	@BeforeClass
	public static void configure() throws Exception
	{
		// Runs once per class: the entries of the test XML go into the loader's registry, where
		// open looks up the logical name.
		JposRegPopulator populator = new JavaxRegPopulator();
		populator.load(new File(ScannerServiceTest.class.getResource("/scanner-test-jpos.xml").toURI()).getPath());
		JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
		for (Enumeration<?> entries = populator.getEntries(); entries.hasMoreElements();)
		{
			registry.addJposEntry((JposEntry) entries.nextElement());
		}
	}

	@Before
	public void open() throws Exception
	{
		// A new empty file per test, so no line from an earlier test is scanned again.
		input = File.createTempFile("scanner-input", ".txt");
		input.deleteOnExit();
		// Set before the service opens, so the simulated scanner reads this test's file.
		System.setProperty("cs.scanner.input", input.getPath());
		connection = JposServiceLoader.findService("TestScanner");
		connection.connect();
		scanner = (ScannerService112) connection.getService();
		scanner.open("TestScanner", new QueueingCallbacks());
	}

	@After
	public void close() throws Exception
	{
		// Some tests close the scanner themselves, and a second close would fail its open check.
		if (scanner.getState() != JposConst.JPOS_S_CLOSED)
		{
			scanner.close();
		}
		connection.disconnect();
	}

	private void scan(String line) throws Exception
	{
		// Appends instead of rewriting, so earlier lines stay; each line ends in a newline.
		Files.writeString(input.toPath(), line + "\n", StandardOpenOption.APPEND);
	}

	private void enable() throws Exception
	{
		scanner.claim(1000);
		scanner.setDeviceEnabled(true);
		// DataEventEnabled is needed as well, or labels stay queued without a DataEvent.
		scanner.setDataEventEnabled(true);
	}

	private <T extends JposEvent> T nextEvent(Class<T> type) throws InterruptedException
	{
		JposEvent event;
		// Events of other types, such as the status event after enabling, are skipped; the test
		// fails only after 5 seconds with no event at all.
		while ((event = events.poll(5, TimeUnit.SECONDS)) != null)
		{
			if (type.isInstance(event))
			{
				return type.cast(event);
			}
		}
		fail("no " + type.getSimpleName());
		return null;
	}

	@Test
	public void deliversDecodedBarcode() throws Exception
	{
		// Set before enabling, so ScanDataLabel then equals ScanData and the type is EAN13.
		scanner.setDecodeData(true);
		enable();
		scan("ean13 4006381333931");
		nextEvent(DataEvent.class);
		assertArrayEquals("4006381333931".getBytes(StandardCharsets.US_ASCII), scanner.getScanData());
		assertArrayEquals("4006381333931".getBytes(StandardCharsets.US_ASCII), scanner.getScanDataLabel());
		assertEquals(ScannerConst.SCAN_SDT_EAN13, scanner.getScanDataType());
		// The only label has been delivered, so none is left queued.
		assertEquals(0, scanner.getDataCount());
		scanner.setDeviceEnabled(false);
		scanner.release();
	}

	@Test
	public void deliversUndecodedBarcodeAndHoldsTheNextUntilDataEventEnabled() throws Exception
	{
		enable();
		scan("code39 ABC-123");
		scan("code128 NEXT");
		nextEvent(DataEvent.class);
		assertArrayEquals("ABC-123".getBytes(StandardCharsets.US_ASCII), scanner.getScanData());
		assertEquals(0, scanner.getScanDataLabel().length);
		assertEquals(ScannerConst.SCAN_SDT_UNKNOWN, scanner.getScanDataType());
		// Delivery turns DataEventEnabled off, so the second label stays queued: no event for 500
		// ms and a DataCount of 1.
		assertEquals(null, events.poll(500, TimeUnit.MILLISECONDS));
		assertEquals(1, scanner.getDataCount());
		// Re-enabling releases the held label as the next DataEvent.
		scanner.setDataEventEnabled(true);
		nextEvent(DataEvent.class);
		assertArrayEquals("NEXT".getBytes(StandardCharsets.US_ASCII), scanner.getScanData());
	}

	@Test
	public void reportsUnplugAndPlugAsPowerStatus() throws Exception
	{
		scanner.claim(1000);
		// PowerNotify is set before enabling because the enable itself produces the first
		// power-online event.
		scanner.setPowerNotify(JposConst.JPOS_PN_ENABLED);
		scanner.setDeviceEnabled(true);
		assertEquals(JposConst.JPOS_SUE_POWER_ONLINE, nextEvent(StatusUpdateEvent.class).getStatus());
		assertEquals(JposConst.JPOS_PS_ONLINE, scanner.getPowerState());

		scan("detach");
		assertEquals(JposConst.JPOS_SUE_POWER_OFF_OFFLINE, nextEvent(StatusUpdateEvent.class).getStatus());
		assertEquals(JposConst.JPOS_PS_OFF_OFFLINE, scanner.getPowerState());
		// After a detach getState returns the error code JPOS_E_NOHARDWARE rather than a JPOS_S_
		// state.
		assertEquals(JposConst.JPOS_E_NOHARDWARE, scanner.getState());

		scan("attach");
		assertEquals(JposConst.JPOS_SUE_POWER_ONLINE, nextEvent(StatusUpdateEvent.class).getStatus());
		assertEquals(JposConst.JPOS_S_IDLE, scanner.getState());
	}

	@Test
	public void answersDirectIoCommands() throws Exception
	{
		scanner.claim(1000);
		int[] data = new int[1];
		StringBuffer scanners = new StringBuffer();
		scanner.directIO(DirectIOCommand.DIO_GET_SCANNERS, data, scanners);
		assertTrue(scanners.toString(), scanners.toString().contains("<scannerID>1</scannerID>"));

		// The reply must contain the simulated scanner's value and, for attribute 613, the value
		// from the SetAttribute setting that claim pushed to the scanner.
		StringBuffer attribute = new StringBuffer("<inArgs><scannerID>1</scannerID><cmdArgs><arg-xml><attrib_list>533,613</attrib_list></arg-xml></cmdArgs></inArgs>");
		scanner.directIO(DirectIOCommand.DIO_RSM_ATTR_GET, data, attribute);
		assertEquals(0, data[0]);
		assertTrue(attribute.toString(), attribute.toString().contains("<value>SIM-SCANNER-1</value>"));
		assertTrue("the SetAttribute setting of jpos.xml reached the scanner", attribute.toString().contains("<id>613</id><datatype>B</datatype><permission>R</permission><value>1</value>"));

		// A null object is accepted here because this command answers in data[0] only.
		scanner.directIO(DirectIOCommand.NCR_DIO_SCANNER_STATUS, data, null);
		assertEquals(JposConst.JPOS_PS_ONLINE, data[0]);
	}

	@Test
	public void countsGoodScans() throws Exception
	{
		enable();
		scan("upca 012345678905");
		nextEvent(DataEvent.class);
		String[] statistics = { "GoodScanCount" };
		scanner.retrieveStatistics(statistics);
		assertTrue(statistics[0], statistics[0].contains("<Value>1</Value>"));
		scanner.resetStatistics("");
		// After resetStatistics with an empty name, the UnifiedPOS "U_" prefix asks for those
		// statistics again, and the good scan count is back to 0.
		statistics[0] = "U_";
		scanner.retrieveStatistics(statistics);
		assertTrue(statistics[0], statistics[0].contains("<Value>0</Value>"));
		// An unknown statistic name must be refused with JPOS_E_ILLEGAL.
		assertErrorCode(JposConst.JPOS_E_ILLEGAL, () -> scanner.retrieveStatistics(new String[] { "NoSuchStatistic" }));
	}

	@Test
	public void refusesToClaimAClosedScanner() throws Exception
	{
		scanner.close();
		assertErrorCode(JposConst.JPOS_E_CLOSED, () -> scanner.claim(1000));
	}

	@Test
	public void refusesToEnableAnUnclaimedScanner() throws Exception
	{
		assertErrorCode(JposConst.JPOS_E_NOTCLAIMED, () -> scanner.setDeviceEnabled(true));
		assertErrorCode(JposConst.JPOS_E_NOTCLAIMED, () -> scanner.release());
	}

	@Test
	public void refusesUnknownDirectIoCommand() throws Exception
	{
		scanner.claim(1000);
		assertErrorCode(JposConst.JPOS_E_ILLEGAL, () -> scanner.directIO(9999, new int[1], new StringBuffer()));
	}

	@Test
	public void scansOnlyWhileEnabled() throws Exception
	{
		scanner.claim(1000);
		scanner.setDataEventEnabled(true);
		scan("code128 LATER");
		// No event while the device is disabled, yet the label is not lost: it arrives once the
		// device is enabled.
		assertEquals(null, events.poll(500, TimeUnit.MILLISECONDS));
		scanner.setDeviceEnabled(true);
		nextEvent(DataEvent.class);
		assertArrayEquals("LATER".getBytes(StandardCharsets.US_ASCII), scanner.getScanData());
	}

	private interface ScannerCall
	{
		void run() throws JposException;
	}

	/**
	 * Passes only when the call throws a JposException with that code; other exceptions propagate,
	 * and no exception fails the test.
	 */
	private static void assertErrorCode(int errorCode, ScannerCall call)
	{
		try
		{
			call.run();
		}
		catch (JposException e)
		{
			assertEquals(e.getMessage(), errorCode, e.getErrorCode());
			return;
		}
		fail("no JposException " + errorCode);
	}

	private class QueueingCallbacks implements EventCallbacks
	{
		/**
		 * Only identity hashCode, equals and toString are answered, so the proxy can serve as a
		 * map key or log label; any other BaseControl call throws UnsupportedOperationException.
		 */
		private final BaseControl source = (BaseControl) Proxy.newProxyInstance(BaseControl.class.getClassLoader(),
				new Class<?>[] { BaseControl.class }, (proxy, method, args) -> switch (method.getName())
				{
					case "hashCode" -> System.identityHashCode(proxy);
					case "equals" -> proxy == args[0];
					case "toString" -> "TestScanner";
					default -> throw new UnsupportedOperationException(method.getName());
				});

		public void fireDataEvent(DataEvent event)
		{
			events.add(event);
		}

		public void fireDirectIOEvent(DirectIOEvent event)
		{
			events.add(event);
		}

		public void fireErrorEvent(ErrorEvent event)
		{
			events.add(event);
		}

		public void fireOutputCompleteEvent(OutputCompleteEvent event)
		{
			events.add(event);
		}

		public void fireStatusUpdateEvent(StatusUpdateEvent event)
		{
			events.add(event);
		}

		public BaseControl getEventSource()
		{
			return source;
		}
	}
}
