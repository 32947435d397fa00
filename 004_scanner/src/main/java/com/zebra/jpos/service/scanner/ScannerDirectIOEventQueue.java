package com.zebra.jpos.service.scanner;

import java.util.LinkedList;

import com.zebra.log.scanner.JCoreLogger;

import jpos.events.DirectIOEvent;

/**
 * Delivers the DirectIO events of the scanner (attach and detach of a scanner, RTA, firmware and
 * configuration load events) from its own thread, in the order they came, while the device is
 * claimed.
 */
class ScannerDirectIOEventQueue extends Thread
{
	/**
	 * Volatile because the producers read them without this queue's lock.
	 */
	protected volatile boolean deviceClaimed = false;
	protected volatile boolean deviceEnabled = false;
	private boolean terminate = false;
	private final LinkedList<DirectIOEvent> events = new LinkedList<DirectIOEvent>();
	private final SymScannerSvc svc;

	ScannerDirectIOEventQueue(SymScannerSvc svc)
	{
		super("ScannerDirectIOEventQueue");
		setDaemon(true);
		this.svc = svc;
	}

	/**
	 * Attach (0) or detach (1) of a scanner, with the scanner's details as JSON.
	 */
	protected void AddTail(Object src, int eventNumber, String data)
	{
		JCoreLogger.Log('+', "AddTail", false, src, eventNumber, data);
		// Any other event number, or any event while the device is unclaimed, is dropped here.
		if (deviceClaimed && (eventNumber == USBScannerWin32.STATUS_ATTACH || eventNumber == USBScannerWin32.STATUS_DETACH))
		{
			// The event number also goes in as the event data.
			add(new DirectIOEvent(src, eventNumber, eventNumber, data));
		}
	}

	/**
	 * Any other device event, passed on only while the device is enabled.
	 */
	protected void AddEventToTail(Object src, int eventNumber, String data)
	{
		JCoreLogger.Log('+', "AddEventToTail", false, src, eventNumber, data);
		if (deviceClaimed && deviceEnabled)
		{
			// The event data is 0 for these.
			add(new DirectIOEvent(src, eventNumber, 0, data));
		}
	}

	private synchronized void add(DirectIOEvent event)
	{
		events.addLast(event);
		notifyAll();
	}

	synchronized void terminate()
	{
		terminate = true;
		notifyAll();
	}

	@Override
	public void run()
	{
		while (true)
		{
			DirectIOEvent event;
			synchronized (this)
			{
				while (!terminate && events.isEmpty())
				{
					try
					{
						wait();
					}
					catch (InterruptedException ie)
					{
						Thread.currentThread().interrupt();
						return;
					}
				}
				// Terminate wins over queued events, which are dropped.
				if (terminate)
				{
					return;
				}
				event = events.removeFirst();
			}
			// Handled outside the lock, so a slow handler never blocks the producers.
			svc.DirectIOEventHandler(event);
		}
	}
}
