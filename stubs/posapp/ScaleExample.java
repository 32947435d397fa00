package posapp;

import java.lang.reflect.Proxy;

import jpos.BaseControl;
import jpos.JposConst;
import jpos.ScaleConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;
import jpos.services.ScaleService113;

/**
 * The host application's part for the scale: loads the scale service through the JavaPOS config
 * loader (the jpos.xml it reads names the factory and the service class), opens, claims and
 * enables the scale, reads the weight synchronously and asynchronously, and prints the weight and
 * the events the service delivers.
 */
public class ScaleExample
{
	public static void main(String[] args) throws Exception
	{
		String logicalName = args.length > 0 ? args[0] : "Scale";
		JposServiceConnection connection = JposServiceLoader.findService(logicalName);
		connection.connect();
		ScaleService113 scale = (ScaleService113) connection.getService();
		scale.open(logicalName, new PrintingCallbacks());
		try
		{
			scale.claim(1000);
			scale.setStatusNotify(ScaleConst.SCAL_SN_ENABLED);
			scale.setDeviceEnabled(true);
			int[] weight = new int[1];
			scale.readWeight(weight, 1000);
			System.out.println("Weight: " + weight[0] + " (unit " + scale.getWeightUnit() + ", thousandths)");

			scale.setAsyncMode(true);
			scale.setDataEventEnabled(true);
			scale.readWeight(weight, 1000);
			Thread.sleep(1500);

			scale.setDeviceEnabled(false);
			scale.release();
		}
		finally
		{
			scale.close();
			connection.disconnect();
		}
	}

	/**
	 * Prints each event. The device control (jpos.Scale) is not part of the example; a plain
	 * stand-in object is the events' source.
	 */
	static class PrintingCallbacks implements EventCallbacks
	{
		/**
		 * Only hashCode, equals and toString work on this event source; every other BaseControl
		 * call throws, unlike a real jpos.Scale control.
		 */
		private final BaseControl source = (BaseControl) Proxy.newProxyInstance(BaseControl.class.getClassLoader(),
				new Class<?>[] { BaseControl.class }, (proxy, method, methodArgs) -> switch (method.getName())
				{
					case "hashCode" -> System.identityHashCode(proxy);
					case "equals" -> proxy == methodArgs[0];
					case "toString" -> "ScaleExample";
					default -> throw new UnsupportedOperationException(method.getName());
				});

		public void fireDataEvent(DataEvent event)
		{
			System.out.println("DataEvent: weight " + event.getStatus());
		}

		public void fireDirectIOEvent(DirectIOEvent event)
		{
			System.out.println("DirectIOEvent: " + event.getEventNumber() + " " + event.getObject());
		}

		public void fireErrorEvent(ErrorEvent event)
		{
			System.out.println("ErrorEvent: code " + event.getErrorCode() + ", extended " + event.getErrorCodeExtended());
			event.setErrorResponse(JposConst.JPOS_ER_CLEAR);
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
