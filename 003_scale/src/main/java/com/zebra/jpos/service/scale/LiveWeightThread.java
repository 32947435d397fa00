package com.zebra.jpos.service.scale;

import com.zebra.jpos.jniscale.ArgStruct;
import com.zebra.log.scale.JCoreLogger;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jpos.ScaleConst;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

public class LiveWeightThread implements Runnable
{
	Lock threadAccessLock = null;
	Condition readWeighRequestCondition = null;
	/**
	 * Volatile so getThreadTerminationRequested sees the flag set by terminateTheThread without
	 * taking the lock.
	 */
	private volatile boolean threadTerminationRequested = false;
	private final int DELAY_BETWEEN_TWO_READS = 500;   
	private final int CONSTANT_ZERO = 0;  
	int delayBetweenTwoReads = DELAY_BETWEEN_TWO_READS; 
	int scaleIndex = CONSTANT_ZERO; 
	ScaleServiceImpl  scaleServiceImpl = null;
	private int stableScaleWeight = CONSTANT_ZERO;
	private EventCallbacks eventCallbacks = null;
	private ArgStruct argStruct = null;
    private int previous_scale_weigth_status = -1;
    private int previous_weight = 0;
	/**
	 * This constructor leaves threadAccessLock null, so scheduleReadWeight and run would throw
	 * NullPointerException on an instance built this way.
	 */
	public LiveWeightThread()
	{
	   delayBetweenTwoReads  =DELAY_BETWEEN_TWO_READS;
	   scaleIndex = CONSTANT_ZERO;
		
	}
	
	
	public LiveWeightThread( int delayBetweenTwoReads, int scaleIndex, ScaleServiceImpl  scaleServiceImpl, EventCallbacks eventCallbacks)
	{
		this.delayBetweenTwoReads  =delayBetweenTwoReads;
		this.scaleIndex = scaleIndex;
		this.scaleServiceImpl = scaleServiceImpl;
		this.eventCallbacks  = eventCallbacks;
		threadAccessLock = new ReentrantLock();
		readWeighRequestCondition = threadAccessLock.newCondition();
	}
	
	
   /**
    * Sets the flag without taking the lock, which run may hold while it waits for the service in
    * ReadWeight; run exits at its next successful tryLock.
    */
   public void terminateTheThread()
   {
      threadTerminationRequested = true;
   }
	
   public boolean getThreadTerminationRequested()
   {
	   return threadTerminationRequested;
   }
	
   /**
    * Returns false without waiting when the polling loop holds the lock; the new delay then takes
    * effect only on a later successful call.
    */
   public  boolean scheduleReadWeight(int delayBetweenTwoReads)
   {
	  boolean bScheduleInitiated  = false; 
	  boolean bTryLockResult = threadAccessLock.tryLock();
      if (bTryLockResult == true)
      {
         try
         {
            this.delayBetweenTwoReads = delayBetweenTwoReads;
            readWeighRequestCondition.signal();
            bScheduleInitiated  = true; 
         }
         finally
         {
        	 threadAccessLock.unlock(); 
         }            
      }
          
	  return bScheduleInitiated ;
   }
	
   public int getScaleWeight()
   {
	   return stableScaleWeight ;
   }
	
	@Override
	public void run()
	{
	   ScaleWeight scaleWeight;
	   boolean bTryLockResult = false;
	   boolean running = true;

	   while(running)
	   {			   
	      // tryLock never blocks; when it fails the loop spins straight back without sleeping
	      // until the lock comes free.
	      bTryLockResult = threadAccessLock.tryLock();
	      if ( bTryLockResult == true)  // true for a thread if it successfully acquires lock
	      {
	            readWeighRequestCondition.signal(); // awake the waiting thread for its signal
	            if  (threadTerminationRequested == true)  
	            { 
	            	// the thread ends here still holding the lock
	            	running = false;
	            	continue;
	            }
	            
	            // A null reading is reported as status 15 below, and only once until some other
	            // status is seen.
	            if ((scaleWeight = scaleServiceImpl.ReadWeight(scaleIndex)) != null)
	            {
	                // generate an event when the scale status changes,
	                // or when the weight is stable (status 11) and differs from the last stable weight
		            if ((previous_scale_weigth_status != scaleWeight.getStatus())  || 
		                ((scaleWeight.getStatus() == ScaleConst.SCAL_SUE_STABLE_WEIGHT) && (previous_weight != scaleWeight.getWeight())))
		            {
		                // Only a stable reading (status 11) publishes its weight; any other status
		                // publishes zero, so callers never see an unstable weight.
		                if(scaleWeight.getStatus() == ScaleConst.SCAL_SUE_STABLE_WEIGHT)			                
			            {
			                previous_weight = scaleWeight.getWeight();
			                scaleServiceImpl.setScaleLiveWeight(scaleWeight.getWeight());
			            }			            
			            else
			            	scaleServiceImpl.setScaleLiveWeight(CONSTANT_ZERO);             	
		               
			            // Recorded before enqueueing so the same status is not reported again on
			            // the next pass.
			            previous_scale_weigth_status = scaleWeight.getStatus();             
		               
			            // Status event triggered (event type 3)
			            StatusUpdateEvent statusUpdateEvent = new StatusUpdateEvent(eventCallbacks, scaleWeight.getStatus());
			            ScaleEventQueueEntry eventQueueEntry = new ScaleEventQueueEntry(statusUpdateEvent, ScaleEventQueueEntry.EVENT_TYPE_STATUS, 0, 0);
			            scaleServiceImpl.scaleEventQueue.enqueue(eventQueueEntry);
		            }
	            }
	            else
	            {
	                // no weight could be read: report status 15 once
	            	if (previous_scale_weigth_status != ScaleConst.SCAL_SUE_NOT_READY)
	            	{
	            	    previous_scale_weigth_status = ScaleConst.SCAL_SUE_NOT_READY;
	            	    scaleServiceImpl.setScaleLiveWeight(CONSTANT_ZERO);

	            		// Status event triggered (event type 3)
			            StatusUpdateEvent statusUpdateEvent = new StatusUpdateEvent(eventCallbacks, ScaleConst.SCAL_SUE_NOT_READY);
			            ScaleEventQueueEntry eventQueueEntry = new ScaleEventQueueEntry(statusUpdateEvent, ScaleEventQueueEntry.EVENT_TYPE_STATUS, 0, 0);
			            scaleServiceImpl.scaleEventQueue.enqueue(eventQueueEntry);

	            		JCoreLogger.Log('+', "ReadWeight ", false, new Object[]{"status:" + statusUpdateEvent.getStatus()});
	            	}
	                
	            }
	         // The unlock comes before the sleep so scheduleReadWeight can take the lock while this
	         // thread waits.
	         threadAccessLock.unlock();
	         	         
	         try 
	         {
	            // Uses the delay as of this moment; a new value from scheduleReadWeight applies
	            // from the next pass on.
	            Thread.sleep(delayBetweenTwoReads);
	         } 
	         catch (InterruptedException e)
	         {
	        	 JCoreLogger.Log('*', Thread.currentThread().getStackTrace()[1].getMethodName(), false, new Object[]{e});
	            Thread.currentThread().interrupt();
	            running = false;
		     }			 			  
	      }
	   }
	}
	
}
