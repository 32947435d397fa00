/*
 * AddTail appends labels to a FIFO list, and run waits on this queue's monitor until one is there,
 * DataEventEnabled is set and events aren't frozen, or until terminate is called. Setters that can
 * end that wait call notifyAll. The entry is taken and the flag cleared under the lock, but the
 * service's DataEventHandler runs outside it, so the handler can use this queue's synchronized
 * methods.
 */
package com.zebra.jpos.service.scanner;

import java.util.LinkedList;

/**
 * Holds the scanned labels until the application may receive them, and delivers them one DataEvent
 * at a time from its own thread: only while DataEventEnabled is set and events are not frozen;
 * each delivery clears DataEventEnabled, as JavaPOS asks.
 */
class ScanEventQueue extends Thread
{
	/**
	 * Volatile and unsynchronized, so the service can read it without this lock.
	 */
	volatile boolean _fEnabled = false;
	private boolean _fDataEventEnabled = false;
	private boolean _fFreezeEvents = false;
	private boolean _fAutoDisable = false;
	private boolean _fTerminate = false;
	private final LinkedList<ScanEventQueueEntry> _entries = new LinkedList<ScanEventQueueEntry>();
	private final SymScannerSvc _svc;

	ScanEventQueue(SymScannerSvc svc)
	{
		super("ScanEventQueue");
		setDaemon(true);
		_svc = svc;
	}

	void AddTail(ScanEventQueueEntry entry)
	{
		boolean autoDisable;
		synchronized (this)
		{
			_entries.addLast(entry);
			autoDisable = _fAutoDisable;
			notifyAll();
		}
		// The service's autoDisable runs outside the lock, after the entry is queued.
		if (autoDisable)
		{
			_svc.autoDisable();
		}
	}

	synchronized int getDataCount()
	{
		return _entries.size();
	}

	synchronized void clear()
	{
		_entries.clear();
	}

	synchronized boolean getDataEventEnabled()
	{
		return _fDataEventEnabled;
	}

	synchronized void setDataEventEnabled(boolean dataEventEnabled)
	{
		_fDataEventEnabled = dataEventEnabled;
		notifyAll();
	}

	synchronized boolean getFreezeEvents()
	{
		return _fFreezeEvents;
	}

	synchronized void setFreezeEvents(boolean freezeEvents)
	{
		_fFreezeEvents = freezeEvents;
		notifyAll();
	}

	synchronized boolean getAutoDisable()
	{
		return _fAutoDisable;
	}

	synchronized void setAutoDisable(boolean autoDisable)
	{
		// No notifyAll: AutoDisable plays no part in run's wait condition.
		_fAutoDisable = autoDisable;
	}

	synchronized void terminate()
	{
		_fTerminate = true;
		notifyAll();
	}

	@Override
	public void run()
	{
		while (true)
		{
			ScanEventQueueEntry entry;
			synchronized (this)
			{
				while (!_fTerminate && (_entries.isEmpty() || !_fDataEventEnabled || _fFreezeEvents))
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
				// Terminate wins over waiting entries; any still in the list are not delivered.
				if (_fTerminate)
				{
					return;
				}
				entry = _entries.removeFirst();
				// Cleared together with the removal, so each enable lets exactly one label
				// through.
				_fDataEventEnabled = false;
			}
			_svc.DataEventHandler(entry);
		}
	}
}
