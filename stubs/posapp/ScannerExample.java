package posapp;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import jpos.BaseControl;
import jpos.JposConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;
import jpos.services.ScannerService112;

/**
 * The host application's part for the scanner: loads the scanner service through the JavaPOS
 * config loader (the jpos.xml it reads names the factory and the service class), opens, claims and
 * enables the scanner, and prints each barcode it receives (ScanData, ScanDataLabel, ScanDataType)
 * for the given number of seconds (default 10).
 */
public class ScannerExample
{
	public static void main(String[] args) throws Exception
	{
		String logicalName = args.length > 0 ? args[0] : "Scanner";
		long seconds = args.length > 1 ? Long.parseLong(args[1]) : 10;
		JposServiceConnection connection = JposServiceLoader.findService(logicalName);
		connection.connect();
		ScannerService112 scanner = (ScannerService112) connection.getService();
		scanner.open(logicalName, new PrintingCallbacks(scanner));
		try
		{
			scanner.claim(1000);
			scanner.setPowerNotify(JposConst.JPOS_PN_ENABLED);
			scanner.setDecodeData(true);
			scanner.setDeviceEnabled(true);
			scanner.setDataEventEnabled(true);
			Thread.sleep(seconds * 1000);
			scanner.setDeviceEnabled(false);
			scanner.release();
		}
		finally
		{
			scanner.close();
			connection.disconnect();
		}
	}

	/**
	 * Prints each event; after a DataEvent it reads the label and enables the next one. The device
	 * control (jpos.Scanner) is not part of the example; a plain stand-in object is the events'
	 * source.
	 */
	static class PrintingCallbacks implements EventCallbacks
	{
		private final ScannerService112 scanner;
		/**
		 * Only hashCode, equals and toString work on this event source; every other BaseControl
		 * call throws, unlike a real jpos.Scanner control.
		 */
		private final BaseControl source = (BaseControl) Proxy.newProxyInstance(BaseControl.class.getClassLoader(),
				new Class<?>[] { BaseControl.class }, (proxy, method, methodArgs) -> switch (method.getName())
				{
					case "hashCode" -> System.identityHashCode(proxy);
					case "equals" -> proxy == methodArgs[0];
					case "toString" -> "ScannerExample";
					default -> throw new UnsupportedOperationException(method.getName());
				});

		PrintingCallbacks(ScannerService112 scanner)
		{
			this.scanner = scanner;
		}

		public void fireDataEvent(DataEvent event)
		{
			try
			{
				System.out.println("DataEvent: ScanData " + new String(scanner.getScanData(), StandardCharsets.ISO_8859_1)
						+ ", ScanDataLabel " + new String(scanner.getScanDataLabel(), StandardCharsets.ISO_8859_1)
						+ ", ScanDataType " + scanner.getScanDataType());
				scanner.setDataEventEnabled(true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		public void fireDirectIOEvent(DirectIOEvent event)
		{
			System.out.println("DirectIOEvent: " + event.getEventNumber() + " " + event.getObject());
		}

		public void fireErrorEvent(ErrorEvent event)
		{
			System.out.println("ErrorEvent: code " + event.getErrorCode() + ", extended " + event.getErrorCodeExtended());
		}

		public void fireOutputCompleteEvent(OutputCompleteEvent event)
		{
			System.out.println("OutputCompleteEvent: " + event.getOutputID());
		}

		public void fireStatusUpdateEvent(StatusUpdateEvent event)
		{
			System.out.println("StatusUpdateEvent: " + event.getStatus());
		}

		public BaseControl getEventSource()
		{
			return source;
		}
	}
}
