/*
 * Buffers JavaPOS DirectIOEvents for the scale in a doubly linked queue and hands them, one at a
 * time, to a ScaleDirectIOEventSink on its own thread. Producers add entries through AddTail or
 * AddEventToTail. AddTail maps event numbers 0 and 1 to power online and offline entries.
 * AddEventToTail wraps any event number. Both drop the event unless deviceClaimed is set and
 * directIOEventsEnabled is true. run wakes on notifyEvent or every 100 ms, detaches the head and
 * calls the sink. The queue links and counters are changed only while holding the queue's own
 * monitor.
 */
package com.zebra.jpos.service.scale;

import com.zebra.log.scale.JCoreLogger;

import jpos.JposConst;
import jpos.events.DirectIOEvent;
import jpos.events.JposEvent;

public class ScaleDirectIOEventQueue extends Thread
{
	/**
	 * Starts true, so the loop in run is skipped unless this is cleared before the thread starts;
	 * setting it while running ends the loop after the current wait and dispatch.
	 */
	protected    volatile boolean stopThread;
	private      ScaleDirectIOEventSink directIOEventSink;

	protected    boolean directIOEventsEnabled;
	protected    boolean deviceEnabled;
	/**
	 * Defaults to false and the constructor leaves it there, so both add methods discard events
	 * until the owner sets it.
	 */
	protected    boolean deviceClaimed;
	private      ScaleDirectIOEventQueueEntry eventSeqHead, eventSeqTail;
	protected    int numEvents, pnpDirectIOEvents,directIOEvents;
	/**
	 * Used only for wait and notify between notifyEvent and run; the queue itself is guarded by
	 * this object's monitor instead.
	 */
	private final Object statusEventLock = new Object();

	protected ScaleDirectIOEventQueue(ScaleDirectIOEventSink directIOEventSink)
	{
		this.stopThread	 = true;
		this.directIOEventSink = directIOEventSink;
		this.directIOEventsEnabled = true;
		this.deviceEnabled = false;
		this.eventSeqHead=this.eventSeqTail=null;
		this.numEvents = pnpDirectIOEvents = directIOEvents = 0;
	}

	public void notifyEvent( )
	{
		synchronized( statusEventLock )
		{
			statusEventLock.notify( );
		}
	}

	@Override
	public void run( )
	{
		String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();

		JCoreLogger.Log('#',methodName,false,"ScaleDirectIOEventQueue thread started");

		ScaleDirectIOEventQueueEntry directIOEventEntry = null;
		try {

			while(!stopThread) {

				synchronized(statusEventLock) {
					// Sleeps until notifyEvent is called or 100 ms pass; neither add method
					// notifies, so a new entry waits for the timeout unless the producer also
					// calls notifyEvent.
					statusEventLock.wait(100);
				}

				// The head is read outside the lock, and at most one entry is dispatched per
				// wake-up, so three queued entries with no notify take up to three 100 ms waits to
				// drain.
				directIOEventEntry = eventSeqHead;

				if(directIOEventsEnabled &&  directIOEventEntry != null) {

					// Unlinks the head and updates the counters before the sink runs, so the
					// handler receives an entry that is already off the queue.
					RemoveHead( );

					JCoreLogger.Log('#',methodName,false,"ScaleDirectIOEventDispatch");

					directIOEventSink.ScaleDirectIOEventHandler(directIOEventEntry);
				}

			}
		}
		catch (InterruptedException e ){

			// Interruption ends the thread: the interrupt flag is restored and the loop is not
			// re-entered.
			JCoreLogger.Log('*',methodName,false,e);

			Thread.currentThread().interrupt( );
		}
		catch (Exception e )
		{
			// Any other exception, including one thrown by the sink, also ends the loop and leaves
			// the remaining entries undelivered.
			e.printStackTrace( );
		}
	}

	/**
	 * Queues a power-state DirectIOEvent from obj that carries data; the event number becomes both
	 * the event and the data value of the DirectIOEvent.
	 */
	protected void AddTail(Object obj, int eventNumber, String data)
	{
		String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+',methodName,false,eventNumber);
		JCoreLogger.Log('#',methodName,false,"ScaleDirectIOEventQueue AddTail called");

		ScaleDirectIOEventQueueEntry directIOEventEntry = null;

		if( !directIOEventsEnabled || !deviceClaimed )
		{
			JCoreLogger.Log('#',methodName,false,"!directIOEventsEnabled || !deviceClaimed");

			JCoreLogger.Log('-',methodName,false);
			return;
		}

		JposEvent directIOEvent = null;
		// Number 0 gives event 0 tagged JPOS_SUE_POWER_ONLINE, and number 1 gives event 1 tagged
		// JPOS_SUE_POWER_OFF_OFFLINE; any other number leaves the entry null, so only a log line
		// is written.
		if( eventNumber == 0 ) {
			directIOEvent = new DirectIOEvent(obj, 0, 0, data);

			if(directIOEvent != null) {
				JCoreLogger.Log('#',methodName,false,"DirectIOEvent != null");
			} else {
				JCoreLogger.Log('#',methodName,false,"DirectIOEvent == null");
			}
			directIOEventEntry = new ScaleDirectIOEventQueueEntry(directIOEvent, ScaleDirectIOEventQueueEntry.EVENT_TYPE_DIRECT_IO,JposConst.JPOS_SUE_POWER_ONLINE );
		}
		else if( eventNumber == 1 ) {
			directIOEvent = new DirectIOEvent(obj, 1, 1, data);
			directIOEventEntry = new ScaleDirectIOEventQueueEntry (directIOEvent, ScaleDirectIOEventQueueEntry.EVENT_TYPE_DIRECT_IO,JposConst.JPOS_SUE_POWER_OFF_OFFLINE );
		}

		// Appends at the tail: a null tail means the queue is empty, so the entry becomes both
		// head and tail; otherwise it is linked after the old tail.
		synchronized (this)
		{
			if (directIOEventEntry != null) {
				directIOEventEntry.entrySeqNext		  = null;
				if (this.eventSeqTail == null) {
					this.eventSeqHead					  = directIOEventEntry;
					directIOEventEntry.entrySeqPrevious = null;
				} else {
					directIOEventEntry.entrySeqPrevious	= this.eventSeqTail;
					this.eventSeqTail.entrySeqNext		= directIOEventEntry;
				}
				this.eventSeqTail = directIOEventEntry;

				this.numEvents++;
				// Always true for entries built here, so every append is counted in
				// pnpDirectIOEvents.
				if (directIOEventEntry.eventType		 == ScaleDirectIOEventQueueEntry.EVENT_TYPE_DIRECT_IO ) {
					this.pnpDirectIOEvents++;
				}
			}
			else
			{
				JCoreLogger.Log('#',methodName,false,"directIOEventEntry == null");
			}
			JCoreLogger.Log('#',methodName,false,"numEvents : "+numEvents,"    pnpDirectIOEvents : "+pnpDirectIOEvents);

		}

		JCoreLogger.Log('-',methodName,false);
	}

	/**
	 * Wraps an arbitrary event number in a DirectIOEvent with data 0 and the given string, always
	 * tags it JPOS_SUE_POWER_ONLINE, and counts it in directIOEvents.
	 */
	protected void AddEventToTail(Object obj, int event, String data)
	{
		String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+',methodName,false,event);
		JCoreLogger.Log('#',methodName,false,"ScaleDirectIOEventQueue AddTail called");

		ScaleDirectIOEventQueueEntry directIOEventEntry = null;

		if( !directIOEventsEnabled || !deviceClaimed )
		{
			JCoreLogger.Log('#',methodName,false,"!directIOEventsEnabled || !deviceClaimed");

			JCoreLogger.Log('-',methodName,false);
			return;
		}
		// Beyond the claim check, this path also requires deviceEnabled; with the device disabled
		// the entry stays null and the event is dropped after logging.
		if( deviceEnabled == true )
		{
			JposEvent directIOEvent = null;
			directIOEvent = new DirectIOEvent(obj, event, 0, data);

			if(directIOEvent != null) {
				JCoreLogger.Log('#',methodName,false,"DirectIOEvent != null");
			} else {
				JCoreLogger.Log('#',methodName,false,"DirectIOEvent == null");
			}
			directIOEventEntry = new ScaleDirectIOEventQueueEntry(directIOEvent, ScaleDirectIOEventQueueEntry.EVENT_TYPE_DIRECT_IO,JposConst.JPOS_SUE_POWER_ONLINE );
		}

		synchronized (this)
		{
			if (directIOEventEntry != null) {
				directIOEventEntry.entrySeqNext		  = null;
				if (this.eventSeqTail == null) {
					this.eventSeqHead					  = directIOEventEntry;
					directIOEventEntry.entrySeqPrevious = null;
				} else {
					directIOEventEntry.entrySeqPrevious	= this.eventSeqTail;
					this.eventSeqTail.entrySeqNext		= directIOEventEntry;
				}
				this.eventSeqTail = directIOEventEntry;

				this.numEvents++;
				if (directIOEventEntry.eventType		 == ScaleDirectIOEventQueueEntry.EVENT_TYPE_DIRECT_IO ) {
					this.directIOEvents++;
				}
			}
			else
			{
				JCoreLogger.Log('#',methodName,false,"directIOEventEntry == null");
			}
			JCoreLogger.Log('#',methodName,false,"numEvents : "+numEvents,"    DirectIOEvents : "+directIOEvents);

		}

		JCoreLogger.Log('-',methodName,false);
	}

	/**
	 * Detaches and returns the head entry; run calls this only after it has seen a non-null head.
	 */
	protected ScaleDirectIOEventQueueEntry RemoveHead( )
	{
		String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+',methodName,false);
		JCoreLogger.Log('#',methodName,false,"ScaleDirectIOEventQueueEntry RemoveHead called");

		ScaleDirectIOEventQueueEntry directIOEventEntry = null;

		synchronized (this)
		{
			directIOEventEntry = eventSeqHead;

			if (directIOEventEntry != null) {
				this.eventSeqHead		 = directIOEventEntry.entrySeqNext;
				directIOEventEntry.entrySeqNext = null;
				if (this.eventSeqHead == null) {
					this.eventSeqTail = null;
				} else {
					this.eventSeqHead.entrySeqPrevious = null;
				}

				this.numEvents--;
				// Both counters drop for every removed direct-IO entry and stop at zero: after one
				// AddTail and one AddEventToTail both read 1, and removing the first entry leaves
				// both at 0 while one entry is still queued.
				if (directIOEventEntry.eventType == ScaleDirectIOEventQueueEntry.EVENT_TYPE_DIRECT_IO ) {
					if (this.pnpDirectIOEvents != 0) {
						this.pnpDirectIOEvents--;
					}
					if (this.directIOEvents != 0) {
						this.directIOEvents--;
					}
				}
			}
		}

		JCoreLogger.Log('-',methodName,false,"ScaleDirectIOEventQueueEntry","powState=",directIOEventEntry.powState,"eventType=",directIOEventEntry.eventType);
		return directIOEventEntry;
	}
}
