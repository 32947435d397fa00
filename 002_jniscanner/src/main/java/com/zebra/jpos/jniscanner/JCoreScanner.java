package com.zebra.jpos.jniscanner;

import java.util.ArrayList;

public class JCoreScanner
{
	public static int UNSUBSCRIBE_ALL = 0; // UnSubscribe To All

	public static int SUBSCRIBE_BARCODE = 1; // Subscribe for barcode data.

	public static int SUBSCRIBE_IMAGE = 2; // Subscribe for image.

	public static int SUBSCRIBE_VIDEO = 4; // Subscribe for video.

	public static int SUBSCRIBE_RMD = 8; // Subscribe for remote mobile device events.

	public static int SUBSCRIBE_PNP = 16; // Subscribe for pnp events.

	public static int SUBSCRIBE_CMD_RESPONSE = 32; // Subscriber for command response data.

	public static int SUBSCRIBE_DIO = 64; // Subscribe for DIO events.

	public static int SUBSCRIBE_NOTIFICATION = 128; // Subscriber for notification data.

	/**
	 * Single shared instance, created in the static initializer. The event threads call through
	 * it.
	 */
	public static JCoreScanner jcoreScanner = null;

	public static boolean isRegistered = false;
	
	public static boolean isWndowsSystem = false;

	/**
	 * Plain ArrayList. Adding or removing listeners while a callback loops over it throws
	 * ConcurrentModificationException.
	 */
	public static ArrayList<ICSEvents> csevents;
	

	static
	{
		// Library choice: Windows on x86 loads CSJPOSScanner, Windows on other architectures loads
		// CSJPOSScanner64, and any other OS loads cs-jniscanner. A load failure throws
		// UnsatisfiedLinkError, so the class fails to initialise.
		if(System.getProperty("os.name").toLowerCase().startsWith("win"))
		{
			if(System.getProperty("os.arch").equalsIgnoreCase("x86"))
			{				 
				System.loadLibrary("CSJPOSScanner");
			}
			else
			{
				System.loadLibrary("CSJPOSScanner64");
			}
			isWndowsSystem = true;
		}
		else
		{
		  System.loadLibrary("cs-jniscanner");
		  isWndowsSystem = false;
		}
		
		// Runs after the library has loaded, so the native methods are linked before the shared
		// instance is used.
		if (jcoreScanner == null)
			jcoreScanner = new JCoreScanner();

		if (csevents == null)
		{
			csevents = new ArrayList<ICSEvents>();
		}

	}

	public native void Initiate();

	public native int GetScanners(GetScannerArgStruct pArgStruct);

	public native int Open(OpenArgStruct pArgStruct);

	public native int Close(ArgStruct pArgStruct);

	public native int ExecCommand(ArgStruct pArgStruct);

	public native int ExecCommandAsync(ArgStruct pArgStruct);

	public native void readEvents(EvtStruct evtStruct);

	public native void readPNPEvents(EvtStruct evtStruct);

	public native void readNotificationEvents(EvtStruct evtStruct);

	public native void readRMDEvents(EvtStruct evtStruct);
    
	/**
	 * Called by the native library to pass decode event data to the registered listeners
	 * 
	 * @param i32EventType
	 *          integer represents type of event
	 * @param eventData
	 *          xml format event data
	 */
	public void EventCallback(int i32EventType, String eventData)
	{
		// The lock on this is needed for wait(100). After each listener the call pauses up to 100
		// ms, e.g. 3 listeners add up to about 300 ms per event.
		synchronized (this)
		{
			for (ICSEvents ce : csevents)
			{
				try
				{
					ce.onDecodeDataEvent(i32EventType, eventData);
					wait(100);
				}
				catch (InterruptedException ie)
				{
					// Restores the interrupt flag and carries on with the next listener.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Unlike EventCallback, this and the other callbacks neither lock nor pause. A listener that
	 * throws stops delivery to the listeners after it.
	 */
	public void PnpEventCallback(int eType, String eventData)
	{
		for (ICSEvents ce : csevents)
		{
			ce.onPnpEvent(eType, eventData);
		}
	}

	public void NotificationEventCallback(int eType, String eventData)
	{
		for (ICSEvents ce : csevents)
		{
			ce.OnScannerNotificationEvent(eType, eventData);
		}
	}

	public void RmdEventCallback(int eType, String eventData)
	{
		for (ICSEvents ce : csevents)
		{
			ce.onScannerRMDEvent(eType, eventData);
		}
	}
  
}
