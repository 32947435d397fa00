/*
 * Holds power status events for a scanner service in a doubly linked first-in first-out list and
 * delivers them on its own thread. AddTail turns a raw power state into a StatusUpdateEvent and
 * appends it, but only while notification is enabled, the device is claimed and, for states 0 and
 * 1, the device is enabled. run wakes on notifyEvent or every 100 ms, removes the head and passes
 * it to the ScannerStatusEventSink given at construction. The list and its counters change under
 * the queue's own monitor, while the wait uses a separate lock object.
 */
package com.zebra.jpos.service.scanner;

import com.zebra.log.scanner.JCoreLogger;

import jpos.JposConst;
import jpos.events.StatusUpdateEvent;

public class ScannerStatusEventQueue  extends Thread  {
	
	/**
	 * The constructor sets this to true and run loops only while it is false, so it has to be
	 * cleared before start for any event to be delivered.
	 */
	protected volatile boolean stopThread;
	private ScannerStatusEventSink statusEventSink;
	
	/**
	 * Mirrors the service's power notify setting and gates both queuing in AddTail and delivery in
	 * run.
	 */
	protected boolean powNotificationEnabled;
	protected boolean deviceEnabled;
	protected boolean deviceClaimed;
	
	private ScannerStatusEventQueueEntry eventSeqHead;
	private ScannerStatusEventQueueEntry eventSeqTail;
	protected int  numEvents;
	protected int  pnpStatusEvents;
	/**
	 * This lock is separate from the queue's monitor, so waiting for a wake-up does not block
	 * AddTail or RemoveHead.
	 */
	private final Object statusEventLock = new Object();

	protected ScannerStatusEventQueue( ScannerStatusEventSink sink ) {
		stopThread = true;
		statusEventSink = sink;
		powNotificationEnabled = false;
		deviceEnabled = false;
		eventSeqHead = eventSeqTail = null;
		numEvents = 0;
		pnpStatusEvents = 0;
	}
		
	/**
	 * Wakes the run loop early instead of letting it wait out the 100 ms timeout.
	 */
	public void notifyEvent() {
		synchronized(statusEventLock){
			statusEventLock.notify();
		}
	}
	
 	public void run () {           
 		
 		try {	            	
 			long timeOut = 100; //100 msec delay
 			while(!stopThread) {

 				//Wait till scanner processes a power state change message or timeout.
 		 		synchronized(statusEventLock){
 		 			// wait releases statusEventLock while sleeping and returns on notifyEvent or
 		 			// after timeOut, so a queued event is handled within about 100 ms even with no
 		 			// wake-up.
 		 			statusEventLock.wait(timeOut);
 		 		}
 		 		
 		 		ScannerStatusEventQueueEntry  nextEvent = eventSeqHead;

 		 		// While notification is disabled, queued entries stay in the list and are
 		 		// delivered once it is enabled again.
 		 		if( powNotificationEnabled )
 		 		{
 		 			if (nextEvent != null){

 		 				// Only one entry is handed over per wake-up, so a backlog of n events
 		 				// takes n wake-ups.
 		 				RemoveHead();	//Remove top entry 			
 						statusEventSink.PowerNotificationEventHandler(nextEvent);
 		 			}
 		 		}
 			}
 		} catch (InterruptedException ie) {
 			JCoreLogger.Log('*',Thread.currentThread().getStackTrace()[1].getMethodName(),false,new Object[] { ie });
 			// If someone interrupted us, we should terminate
 			Thread.currentThread().interrupt();
 		}catch(Exception e){
 			e.printStackTrace();
 		}
 	}
     
	
	protected void AddTail( Object src, int powerState )
	{  	
		String func = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+',func,false, new Object[] {src,powerState,"ScannerStatusEventQueue"});
		
		// Both checks run before any event is built, so nothing is queued for an unclaimed device.
		if(!powNotificationEnabled || !deviceClaimed)        //Notifications are disabled or device not claimed, don't queue the event.
		{
	    	JCoreLogger.Log('-',func, false, new Object[] {src});
			return;
		}
		        
		ScannerStatusEventQueueEntry pnpEntry = null;
		StatusUpdateEvent pnpClaimEvent  = null;
	
    	// 0 maps to JPOS_SUE_POWER_ONLINE and 1 to JPOS_SUE_POWER_OFF_OFFLINE; any other value, or
    	// a disabled device, leaves pnpEntry null and nothing is appended.
    	if (powerState == 0){				
    		if(deviceEnabled){    
    			pnpClaimEvent = new StatusUpdateEvent(src, JposConst.JPOS_SUE_POWER_ONLINE);	       
	    		pnpEntry = new ScannerStatusEventQueueEntry(pnpClaimEvent, ScannerStatusEventQueueEntry.EVENT_TYPE_STATUS, JposConst.JPOS_SUE_POWER_ONLINE);
	    		ScannerCimPropertyLogger.logPowerStateControlServiceVersion(JposConst.JPOS_SUE_POWER_ONLINE, SymScannerSvc.SERVICE_VERSION);
    		}
		}
    	else if (powerState == 1){
    		if(deviceEnabled){       			
	    		pnpClaimEvent = new StatusUpdateEvent(src, JposConst.JPOS_SUE_POWER_OFF_OFFLINE);	            		
	    		pnpEntry = new ScannerStatusEventQueueEntry(pnpClaimEvent, ScannerStatusEventQueueEntry.EVENT_TYPE_STATUS, JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
	    		ScannerCimPropertyLogger.logPowerStateControlServiceVersion(JposConst.JPOS_SUE_POWER_OFF_OFFLINE, SymScannerSvc.SERVICE_VERSION);	    		
    		}
    	}
	    
        // Appending under this monitor keeps head, tail and counts consistent with RemoveHead
        // running on the delivery thread.
        synchronized(this)
        {
            if (pnpEntry != null)
            {
                pnpEntry.entrySeqNext = null;
                // An empty list has a null tail, so the new entry becomes both head and tail.
                if (eventSeqTail == null)
                {
                    eventSeqHead = pnpEntry;
                    pnpEntry.entrySeqPrevious = null;
                }
                else
                {
                	pnpEntry.entrySeqPrevious = eventSeqTail;
                	eventSeqTail.entrySeqNext = pnpEntry;
                }
                eventSeqTail = pnpEntry;
                numEvents++;
                
                if(pnpEntry.eventType == ScannerStatusEventQueueEntry.EVENT_TYPE_STATUS)
                	pnpStatusEvents++;
            }
        }
        JCoreLogger.Log('-',func, false, new Object[] {src,"ScannerStatusEventQueue"});
	} 
	
	/**
	 * Returns null when the list is empty; otherwise it unlinks the head, clears its links, and
	 * also clears the tail when the last entry leaves.
	 */
	protected ScannerStatusEventQueueEntry RemoveHead()
	{
		String func = Thread.currentThread().getStackTrace()[1].getMethodName();
		
	    synchronized(this)
	    {
			ScannerStatusEventQueueEntry rE = eventSeqHead;   		   

	        if (rE != null)
	        {        
	        	JCoreLogger.Log('+',func,false, new Object[] {rE.jposEvent.getSource(),"ScannerStatusEventQueue"});
	            eventSeqHead = rE.entrySeqNext;
	            rE.entrySeqNext = null;
	            if (eventSeqHead == null)
	                eventSeqTail = null;
	            else
	            	eventSeqHead.entrySeqPrevious = null;
	            numEvents--;	            
	            if(rE.eventType == ScannerStatusEventQueueEntry.EVENT_TYPE_STATUS)
	            	pnpStatusEvents--;
	            JCoreLogger.Log('-',func,false, new Object[] { rE.jposEvent.getSource(),"ScannerStatusEventQueueEntry"," powState=" +getPowerStateText(rE.powState), " eventType=" + rE.eventType ,"ScannerStatusEventQueue"});
	        }
		
			return rE;
	    }
	}
	
	/**
	 * Same mapping as the service's helper; unmatched values give an empty string.
	 */
	private String getPowerStateText( int powerStateValue){
		
		String powerState = new String(""); 
		
		switch ( powerStateValue){
			case JposConst.JPOS_PS_UNKNOWN:
				powerState = "JPOS_PS_UNKNOWN";
			break;
			case JposConst.JPOS_PS_ONLINE:
				powerState = "JPOS_PS_ONLINE";
			break;	
			case JposConst.JPOS_PS_OFF_OFFLINE:
				powerState = "JPOS_PS_OFF_OFFLINE";
			break;
		}
		return powerState;
	}
}
