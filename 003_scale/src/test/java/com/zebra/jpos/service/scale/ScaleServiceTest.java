/*
 * Each test gets a freshly opened TestScale service whose events go, in firing order, into a
 * queue; nextEvent pulls the next one of a wanted type. configure fills the loader's registry
 * once, open and close bracket each test, and setInput changes the weight mid-test. Tests that end
 * by closing the service themselves null the scale field first, so close after the test skips it.
 * errorResponder lets a test answer an ErrorEvent on the thread that fires it.
 */
package com.zebra.jpos.service.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.BaseControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.ScaleConst;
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
import jpos.services.ScaleService113;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zebra.jpos.jniscale.ArgStruct;
import com.zebra.jpos.serviceonscale.directio.DirectIOCommand;
import com.zebra.jpos.serviceonscale.directio.DirectIOData;

/**
 * Drives the scale service the way a JavaPOS application does: the config loader makes it from
 * jpos.xml, and its calls reach the simulated scale of libcs-jniscale.so, whose weight the test
 * writes into the input file.
 */
public class ScaleServiceTest
{
	/**
	 * Created once per run and deleted at exit; its path reaches the service through the
	 * cs.scale.input system property.
	 */
	private static File input;

	/**
	 * Filled by QueueingCallbacks; unbounded, so firing an event never blocks on it.
	 */
	private final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<>();
	/**
	 * Does nothing unless a test replaces it; volatile because the test thread writes it and the
	 * firing thread reads it.
	 */
	private volatile ErrorResponder errorResponder = event -> {};
	private JposServiceConnection connection;
	private ScaleService113 scale;

	@BeforeClass
	public static void configure() throws Exception
	{
		input = File.createTempFile("scale-input", ".txt");
		input.deleteOnExit();
		// Set here, before any test opens the service.
		System.setProperty("cs.scale.input", input.getPath());
		JposRegPopulator populator = new JavaxRegPopulator();
		populator.load(new File(ScaleServiceTest.class.getResource("/scale-test-jpos.xml").toURI()).getPath());
		JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
		// Copies each parsed entry into the loader's registry, so findService can resolve
		// TestScale.
		for (Enumeration<?> entries = populator.getEntries(); entries.hasMoreElements();)
		{
			registry.addJposEntry((JposEntry) entries.nextElement());
		}
	}

	@Before
	public void open() throws Exception
	{
		// Every test starts with a weight of 1250 unless it writes another before reading.
		setInput("1250");
		connection = JposServiceLoader.findService("TestScale");
		connection.connect();
		scale = (ScaleService113) connection.getService();
		scale.open("TestScale", new QueueingCallbacks());
	}

	@After
	public void close() throws Exception
	{
		// Null when the test closed the service itself; the connection is disconnected either way.
		if (scale != null)
		{
			scale.close();
		}
		connection.disconnect();
	}

	/**
	 * Replaces the input file in one step, so the scale never reads it half written.
	 */
	private static void setInput(String line) throws Exception
	{
		// The temporary file sits in the input's own directory, since an atomic move can't cross
		// file systems.
		Path next = Files.writeString(Files.createTempFile(input.getParentFile().toPath(), "scale-input", ".tmp"), line + "\n");
		// ATOMIC_MOVE throws instead of falling back to a copy, so a reader sees either the old
		// line or the new one.
		Files.move(next, input.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private void enable() throws Exception
	{
		// Claim comes first, because JavaPOS refuses DeviceEnabled on an unclaimed device.
		scale.claim(1000);
		scale.setDeviceEnabled(true);
	}

	private <T extends JposEvent> T nextEvent(Class<T> type) throws InterruptedException
	{
		JposEvent event;
		// The 5 s limit restarts with each event taken, and events of other types are dropped; the
		// test fails only when 5 s pass with no event at all.
		while ((event = events.poll(5, TimeUnit.SECONDS)) != null)
		{
			if (type.isInstance(event))
			{
				return type.cast(event);
			}
		}
		fail("no " + type.getSimpleName());
		// Never reached, since fail throws.
		return null;
	}

	@Test
	public void readsWeightSynchronouslyAndAsynchronously() throws Exception
	{
		enable();
		int[] weight = new int[1];
		scale.readWeight(weight, 1000);
		// 1250 is the weight open wrote; a synchronous read returns it through the array.
		assertEquals(1250, weight[0]);
		assertEquals(ScaleConst.SCAL_WU_KILOGRAM, scale.getWeightUnit());

		setInput("2500");
		scale.setAsyncMode(true);
		scale.setDataEventEnabled(true);
		// In async mode the call returns at once and the weight comes back as the DataEvent's
		// status, here 2500.
		scale.readWeight(weight, 1000);
		assertEquals(2500, nextEvent(DataEvent.class).getStatus());
		scale.setDeviceEnabled(false);
		scale.release();
	}

	/**
	 * 16000 is over capacity, so the read ends in an ErrorEvent whose responder closes the service
	 * from inside the event callback; the latch shows that close returned, and the timeout catches
	 * a hang.
	 */
	@Test(timeout = 10000)
	public void closesFromAnEventListener() throws Exception
	{
		enable();
		scale.setAsyncMode(true);
		scale.setDataEventEnabled(true);
		setInput("16000");
		ScaleService113 closing = scale;
		// Nulled so close after the test doesn't close the service a second time.
		scale = null;
		CountDownLatch closed = new CountDownLatch(1);
		errorResponder = event -> {
			try
			{
				closing.close();
				closed.countDown();
			}
			catch (JposException e)
			{
				throw new IllegalStateException(e);
			}
		};
		closing.readWeight(new int[1], 0);
		assertTrue(closed.await(5, TimeUnit.SECONDS));
	}

	/**
	 * An unstable weight keeps the 5000 ms async read pending; close must end it while AutoDisable
	 * is set, within the 10 s timeout.
	 */
	@Test(timeout = 10000)
	public void closesDuringAnAsynchronousReadWithAutoDisable() throws Exception
	{
		enable();
		scale.setAutoDisable(true);
		scale.setAsyncMode(true);
		scale.setDataEventEnabled(true);
		setInput("1250 unstable");
		scale.readWeight(new int[1], 5000);
		// Gives the read time to get under way before close.
		Thread.sleep(200);
		ScaleService113 closing = scale;
		scale = null;
		closing.close();
	}

	/**
	 * Builds the read thread by hand and schedules a read before the thread starts, so the request
	 * is already there when the thread first waits; the DataEvent must still come.
	 */
	@Test
	public void readsAsynchronouslyWhenAskedBeforeTheReadThreadWaits() throws Exception
	{
		enable();
		scale.setAsyncMode(true);
		scale.setDataEventEnabled(true);
		ReadWeightAsyncModeThread reader = new ReadWeightAsyncModeThread(new ArgStruct(), ScaleServiceImpl.scaleIndex,
				(ScaleServiceImpl) scale, ReadWeightAsyncModeThread.eventCallbacks);
		assertTrue(reader.scheduleReadWeight(1000));
		Thread thread = new Thread(reader);
		thread.start();
		nextEvent(DataEvent.class);
		// Asks again every 10 ms until the thread has ended.
		while (thread.isAlive())
		{
			reader.requestTerminateThread();
			thread.join(10);
		}
	}

	/**
	 * StatusNotify is set while only claimed, since it is refused once enabled; enabling then
	 * reports the stable 1250 weight, and an unstable input reports WEIGHT_UNSTABLE.
	 */
	@Test
	public void reportsLiveWeightThroughStatusEvents() throws Exception
	{
		scale.claim(1000);
		scale.setStatusNotify(ScaleConst.SCAL_SN_ENABLED);
		scale.setDeviceEnabled(true);
		assertEquals(ScaleConst.SCAL_SUE_STABLE_WEIGHT, nextEvent(StatusUpdateEvent.class).getStatus());
		assertEquals(1250, scale.getScaleLiveWeight());
		setInput("1250 unstable");
		assertEquals(ScaleConst.SCAL_SUE_WEIGHT_UNSTABLE, nextEvent(StatusUpdateEvent.class).getStatus());
	}

	/**
	 * -40 is under zero, so the read fails with E_EXTENDED; close must then still return with live
	 * weight reporting on.
	 */
	@Test(timeout = 10000)
	public void closesWithLiveWeightOnAfterAFailingRead() throws Exception
	{
		scale.claim(1000);
		scale.setStatusNotify(ScaleConst.SCAL_SN_ENABLED);
		scale.setDeviceEnabled(true);
		setInput("-40");
		assertErrorCode(JposConst.JPOS_E_EXTENDED, () -> scale.readWeight(new int[1], 1000));
		ScaleService113 closing = scale;
		scale = null; // a close that hangs holds the service, so close() after the test leaves it
		closing.close();
	}

	/**
	 * zeroScale takes the current 120 as zero: the next read gives 120 - 120 = 0, which ZeroValid
	 * lets through, and 620 later gives 620 - 120 = 500.
	 */
	@Test
	public void zeroesTheScale() throws Exception
	{
		setInput("120");
		enable();
		scale.zeroScale();
		scale.setZeroValid(true);
		int[] weight = new int[1];
		scale.readWeight(weight, 1000);
		assertEquals(0, weight[0]);
		setInput("620");
		scale.readWeight(weight, 1000);
		assertEquals(500, weight[0]);
	}

	/**
	 * zeroScale is refused with E_DISABLED while only claimed; with input 0 and ZeroValid never
	 * set, a read with timeout 0 then ends in E_TIMEOUT.
	 */
	@Test
	public void refusesAZeroReadAfterARefusedZeroScale() throws Exception
	{
		setInput("0");
		scale.claim(1000);
		assertErrorCode(JposConst.JPOS_E_DISABLED, () -> scale.zeroScale());
		scale.setDeviceEnabled(true);
		assertErrorCode(JposConst.JPOS_E_TIMEOUT, () -> scale.readWeight(new int[1], 0));
	}

	@Test
	public void retrievesAndResetsStatistics() throws Exception
	{
		enable();
		int[] weight = new int[1];
		scale.readWeight(weight, 1000);
		// The one element holds the names going in and the statistics XML coming back.
		String[] statistics = { "GoodWeightReadCount" };
		scale.retrieveStatistics(statistics);
		// The read above counts as a good read, so Value must be a number from 1 up.
		assertTrue(statistics[0], statistics[0].matches("(?s).*<Value>[1-9][0-9]*</Value>.*"));
		scale.resetStatistics("GoodWeightReadCount");
		// retrieveStatistics overwrote the element with XML, so the name is written again.
		statistics[0] = "GoodWeightReadCount";
		scale.retrieveStatistics(statistics);
		assertTrue(statistics[0], statistics[0].contains("<Value>0</Value>"));
	}

	@Test
	public void answersDirectIoCommands() throws Exception
	{
		enable();
		DirectIOData model = new DirectIOData();
		model.inXML = "<attrib_list>533</attrib_list>";
		int[] data = { 1 };
		// Asks for attribute 533 with data 1 and the DirectIOData as object; the answer in outXml
		// must carry the simulated scale's SIM-SCALE-1 text.
		scale.directIO(DirectIOCommand.DIO_RSM_ATTR_GET, data, model);
		assertTrue(model.outXml, model.outXml.contains("SIM-SCALE-1"));

		setInput("0");
		StringBuffer status = new StringBuffer();
		// With weight 0 the status text must match exactly, trailing space included.
		scale.directIO(DirectIOCommand.NCR_DIO_SCALE_STATUS, new int[1], status);
		assertEquals("04 04 05 08 ", status.toString());
	}

	@Test
	public void checksHealthThroughTheScale() throws Exception
	{
		enable();
		scale.checkHealth(JposConst.JPOS_CH_EXTERNAL);
		assertEquals("External HCheck: Successful", scale.getCheckHealthText());
	}

	/**
	 * Both firmware capabilities are false, and both calls are refused with E_ILLEGAL.
	 */
	@Test
	public void refusesFirmwareCompareAndUpdate() throws Exception
	{
		enable();
		assertFalse(scale.getCapCompareFirmwareVersion());
		assertFalse(scale.getCapUpdateFirmware());
		assertErrorCode(JposConst.JPOS_E_ILLEGAL, () -> scale.compareFirmwareVersion("scale.dat", new int[1]));
		assertErrorCode(JposConst.JPOS_E_ILLEGAL, () -> scale.updateFirmware("scale.dat"));
	}

	/**
	 * Claimed but not enabled, so a read is refused with E_DISABLED.
	 */
	@Test
	public void refusesToReadWhenNotEnabled() throws Exception
	{
		scale.claim(1000);
		assertErrorCode(JposConst.JPOS_E_DISABLED, () -> scale.readWeight(new int[1], 1000));
	}

	/**
	 * -40 gives JPOS_ESCAL_UNDER_ZERO and 16000 gives JPOS_ESCAL_OVERWEIGHT, both as E_EXTENDED
	 * with timeout 0.
	 */
	@Test
	public void reportsWeightUnderZeroAndOverCapacity() throws Exception
	{
		enable();
		setInput("-40");
		JposException underZero = assertErrorCode(JposConst.JPOS_E_EXTENDED, () -> scale.readWeight(new int[1], 0));
		assertEquals(ScaleConst.JPOS_ESCAL_UNDER_ZERO, underZero.getErrorCodeExtended());
		setInput("16000");
		JposException overCapacity = assertErrorCode(JposConst.JPOS_E_EXTENDED, () -> scale.readWeight(new int[1], 0));
		assertEquals(ScaleConst.JPOS_ESCAL_OVERWEIGHT, overCapacity.getErrorCodeExtended());
	}

	/**
	 * The first read of 16000 ends in an overweight ErrorEvent; the responder writes 2500 and asks
	 * for a retry, so the next DataEvent reports 2500.
	 */
	@Test
	public void retriesAnAsynchronousReadWhenTheErrorEventAsksForIt() throws Exception
	{
		enable();
		scale.setAsyncMode(true);
		scale.setDataEventEnabled(true);
		setInput("16000");
		errorResponder = event -> {
			try
			{
				setInput("2500");
				Thread.sleep(200); // a retry asked while the read thread is still busy is dropped
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
			event.setErrorResponse(JposConst.JPOS_ER_RETRY);
		};
		scale.readWeight(new int[1], 0);
		ErrorEvent overCapacity = nextEvent(ErrorEvent.class);
		assertEquals(JposConst.JPOS_E_EXTENDED, overCapacity.getErrorCode());
		assertEquals(ScaleConst.JPOS_ESCAL_OVERWEIGHT, overCapacity.getErrorCodeExtended());
		assertEquals(2500, nextEvent(DataEvent.class).getStatus());
	}

	@Test
	public void refusesToClaimTwice() throws Exception
	{
		// A second claim by the same open service is refused with E_CLAIMED.
		scale.claim(1000);
		assertErrorCode(JposConst.JPOS_E_CLAIMED, () -> scale.claim(1000));
	}

	@Test
	public void refusesStatusNotifyWhileEnabled() throws Exception
	{
		enable();
		assertErrorCode(JposConst.JPOS_E_ILLEGAL, () -> scale.setStatusNotify(ScaleConst.SCAL_SN_ENABLED));
	}

	/**
	 * Answers an ErrorEvent inside the callback itself, e.g. by setting its error response.
	 */
	private interface ErrorResponder
	{
		void respond(ErrorEvent event);
	}

	/**
	 * Lets a lambda throw the checked JposException.
	 */
	private interface ScaleCall
	{
		void run() throws JposException;
	}

	/**
	 * Runs the call and returns its JposException for more checks; fails when it throws none or
	 * one with another code, showing the exception's message.
	 */
	private static JposException assertErrorCode(int errorCode, ScaleCall call)
	{
		try
		{
			call.run();
		}
		catch (JposException e)
		{
			assertEquals(e.getMessage(), errorCode, e.getErrorCode());
			return e;
		}
		fail("no JposException " + errorCode);
		return null;
	}

	private class QueueingCallbacks implements EventCallbacks
	{
		/**
		 * Only hashCode, equals and toString work on this event source; any other BaseControl call
		 * throws UnsupportedOperationException.
		 */
		private final BaseControl source = (BaseControl) Proxy.newProxyInstance(BaseControl.class.getClassLoader(),
				new Class<?>[] { BaseControl.class }, (proxy, method, args) -> switch (method.getName())
				{
					case "hashCode" -> System.identityHashCode(proxy);
					case "equals" -> proxy == args[0];
					case "toString" -> "TestScale";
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
			// Queued before the responder runs, so nextEvent on the test thread sees the
			// ErrorEvent while the responder is still busy or after it throws.
			events.add(event);
			errorResponder.respond(event);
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
