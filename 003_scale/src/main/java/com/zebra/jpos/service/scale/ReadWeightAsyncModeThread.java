/*
 * Performs asynchronous scale reads on a dedicated thread. run waits on a condition until a read
 * is requested, then calls the native read-weight routine and parses its output until a stable
 * weight, an accepted zero, a timeout or termination ends the attempt. The final result code
 * becomes a DataEvent or one or two ErrorEvents on the service's event queue, and the service
 * state is set to idle or error. Each queued error's sequence number is stored with its timeout,
 * so receiveAsyncErrorResponse can start the same read again when the application answers with
 * retry.
 */
package com.zebra.jpos.service.scale;

import com.zebra.jpos.jniscale.ArgStruct;
import com.zebra.log.scale.JCoreLogger;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jpos.JposConst;
import jpos.ScaleConst;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;

/**
 * A read request or a termination request is passed to run through the lock, the condition and the
 * two flags below. Error responses come back through receiveAsyncErrorResponse.
 */
class ReadWeightAsyncModeThread implements Runnable, ReceiveAsyncErrorResponse
{
	/**
	 * Guards timeout, bReadRequested and the condition. run holds it for the whole of a read and
	 * releases it only inside await, so other callers can get it only while run is idle.
	 */
	Lock accessLock = null;
	/**
	 * Signalled by scheduleReadWeight and requestTerminateThread. run waits on it only when
	 * neither flag is already set.
	 */
	Condition scheduleRead = null;
	/**
	 * Maps the sequence number of each queued ErrorEvent to the timeout of the read that caused
	 * it. An entry is removed only when receiveAsyncErrorResponse gets an answer for that number.
	 */
	Map<Long, Integer> postedErrorEventSequenceNumbers = null;
	/**
	 * Read timeout in milliseconds, measured against System.currentTimeMillis.
	 * JposConst.JPOS_FOREVER disables the limit. It is written by scheduleReadWeight and read by
	 * run for the next read.
	 */
	int timeout;
	int scaleIndex;
	/** Set under the lock when a read is requested and cleared by the read thread when it starts it. */
	boolean bReadRequested = false;
	/**
	 * Volatile because run checks it inside the read loop and requestTerminateThread may set it
	 * without holding the lock.
	 */
	volatile boolean bIsTerminateRequested = false; 
    /**
     * Buffer that each native read call fills and that the parser then reads, so each call must be
     * followed by its parse.
     */
    private ArgStruct argStruct = null;
    private ScaleServiceImpl scaleServiceImpl = null;
	/**
	 * Static, so every constructor call replaces the callbacks used as the event source by all
	 * instances.
	 */
	public static EventCallbacks eventCallbacks = null;
	/**
	 * Unknown sequence numbers are ignored. For a known one, only JPOS_ER_RETRY starts a new read,
	 * and any other answer just drops the stored entry.
	 */
	@Override
	public void receiveAsyncErrorResponse(long sequenceNumber, int recoverActionParameter)
	{
	    int retryTimeout = 0;
		if(postedErrorEventSequenceNumbers.containsKey(sequenceNumber))
		{
		    switch(recoverActionParameter)
		    {
		        case JposConst.JPOS_ER_RETRY:
		            // retry: schedule a new read with the timeout of the failed one
		            retryTimeout = postedErrorEventSequenceNumbers.get(sequenceNumber);
		            // The result is not checked. If run holds the lock because a read is in
		            // progress, no read is scheduled, but the entry is still removed.
		            scheduleReadWeight(retryTimeout);
			    break;
		
		        default:
	    	    break;
		    }
		    // Removing the entry after the switch makes each sequence number act at most once,
		    // even if the same answer arrives twice.
		    postedErrorEventSequenceNumbers.remove(sequenceNumber);
		}
	}
	
	/**
	 * Returns true only when the lock was free at that moment. Because run keeps the lock during a
	 * read, a call made while a read is running returns false and leaves timeout and the flag
	 * unchanged.
	 */
	public boolean scheduleReadWeight(int timeout)
	{
	    boolean bScheduleInitiated  = false; 
		// A request made before run reaches await is kept in bReadRequested and served when run
		// next checks it.
		boolean bTryLockResult = accessLock.tryLock();
        if (bTryLockResult == true)
        {
           try
           {
              // Stored before the signal so that run uses this value for the elapsed-time check of
              // the read it is about to start.
              this.timeout = timeout;
              bReadRequested = true;
              // The signal only wakes run if it is already in await. Otherwise run finds
              // bReadRequested set and skips the wait.
              scheduleRead.signal();
              bScheduleInitiated  = true; 
           }
           finally
           {
              // Releasing the lock in finally lets run, once woken, take the lock back out of
              // await.
              accessLock.unlock();
           }      
       }
          
	  return bScheduleInitiated ;

	}
	
	/**
	 * The flag is set before locking so a read already in progress stops at the next check inside
	 * the loop. Does not wait for the lock, which the read thread may hold while it waits for the
	 * service; the caller repeats the call until the thread has ended.
	 */
	public void requestTerminateThread()
	{
		bIsTerminateRequested = true;
		
		// A failed tryLock means run owns the lock. Run can then only be reading or about to check
		// the flags, so it sees the volatile flag before it could wait.
		if (!accessLock.tryLock())
			return;
		try
		{
			// Wakes run from await so it reaches the termination check and leaves the loop.
			scheduleRead.signal();
		}
		
		finally
		{
			accessLock.unlock();
		}
	}
	
	/**
	 * Builds the lock and the condition before any caller can use them, and starts with an empty
	 * map of posted errors.
	 */
	public ReadWeightAsyncModeThread(ArgStruct argStruct, int scaleIndex,ScaleServiceImpl scaleServiceImpl, EventCallbacks V1EventCallbacks)
	{
		this.argStruct = argStruct;
		this.scaleIndex = scaleIndex;
		this.accessLock = new ReentrantLock();
		this.scheduleRead = accessLock.newCondition();
		this.scaleServiceImpl = scaleServiceImpl;
		eventCallbacks = V1EventCallbacks;
		postedErrorEventSequenceNumbers = new HashMap<Long, Integer>();
	}
	
	/**
	 * Repeats one locked pass per request: wait, read until done, queue events, then clear the
	 * in-progress flag and unlock in finally. The loop ends on termination or on an interrupt
	 * during await.
	 */
	@Override
	public  void run()
	{
	    boolean bTryLockResult = false;
	    int scannerReadWeightResultCode = -1;	    
	    boolean running = true;
	    // Filled by the parser. Index 0 holds the weight that is placed in data events and logged.
	    int[] retWeight = new int[ScaleService12Impl.READ_WEIGHT_BUF_SIZE];
	    
	    while(running)
	    {					       
	        // Acquire the lock for the current thread and if successful, the call will return true else false (meaning thread didnt get the lock)
	        bTryLockResult = accessLock.tryLock();
	        // On failure, the else branch only prints a message and the while loop tries again at
	        // once.
	        if (bTryLockResult == true)
	        {
                try 
                {
                    // Both flags are checked before waiting, so a request or termination that
                    // arrived while run was busy is acted on without a new signal.
                    if (!bIsTerminateRequested && !bReadRequested)
                        scheduleRead.await(); // Wait till signaled by scheduleReadWeight or requestTerminateThread
                    if (bIsTerminateRequested)
                    {
                        running = false;
                        // The continue still runs the finally block, so the lock is released and
                        // isReadWeightInProgress is cleared before the loop condition, now false,
                        // ends the thread.
                        continue;
                    }

                    // Consumes the request so the next pass waits again unless another request
                    // sets the flag.
                    bReadRequested = false;
                    scannerReadWeightResultCode = -1;
                    // Reset the timeout flag before the read starts
                    scaleServiceImpl.isAsyncTimeoutExceeded = false;
                    // Mark the read weight as in progress
                    scaleServiceImpl.isReadWeightInProgress = true;
                    // The start time is taken once per request, so the timeout limits the total
                    // time of all attempts, not each single call.
                    long startTime = System.currentTimeMillis();
                    long endTime = 0;
                    
                    // A do-while always makes at least one read, even with a timeout of 0.
                    do	
                    {
                        // The native call writes its result into argStruct. The parse then reads
                        // it, fills retWeight and returns the result code, which is evaluated
                        // against zeroValid.
                        ScaleService12Impl.invokeCorescannerReadWeight(scaleIndex, argStruct);
                        scannerReadWeightResultCode = ScaleService12Impl.parseCorescannerReadWeightOutXmlAndGetWeight(argStruct, retWeight, scaleServiceImpl.zeroValid);
                        // Flag a timeout once the elapsed time exceeds the requested timeout (-1 means no timeout)
                        endTime = System.currentTimeMillis();
                        if(timeout != JposConst.JPOS_FOREVER)
                        {
                            // Example: with timeout 2000, reads that stay unstable continue until
                            // the elapsed time reaches 2001 ms. The loop then ends after that
                            // read, and its last code goes to the switch.
                            if((endTime - startTime) > timeout)
                            {
                                scaleServiceImpl.isAsyncTimeoutExceeded = true;
                            }
                        }
                        // The break leaves only the read loop, so the last result code is still
                        // turned into events before the next pass sees the flag and ends the
                        // thread.
                        if (bIsTerminateRequested)
                            break;
                        // Keep reading until timed out, a stable weight (6) or a valid zero weight (5) is reported
                    } while(!scaleServiceImpl.isAsyncTimeoutExceeded && (scannerReadWeightResultCode != ScaleService12Impl.READ_WEIGHT_STABLE_NON_ZERO_WEIGHT) && 
                            ((scannerReadWeightResultCode != ScaleService12Impl.READ_WEIGHT_STABLE_ZERO_WEIGHT) || !scaleServiceImpl.zeroValid)); 
                    // Outside async mode the timeout flag is always set after the read
                    if(!scaleServiceImpl.asyncMode)
                    {
                        scaleServiceImpl.isAsyncTimeoutExceeded = true;
                    }
                    
                    DataEvent dataEvent = null;
                    ErrorEvent errorEvent = null;
                    ScaleEventQueueEntry eventQueueEntry = null;
                    long eventSequenceNumber = 0;

                    // Check if a data event (event type 0) is already queued;
                    // in that case an additional error event is queued before the regular one
                    boolean previouslyQueuedDataEvent = false;
                    // ScaleServiceImpl._queue is read directly to find any queued entry of the
                    // data type. Finding one makes every error case below queue an extra
                    // INPUT_DATA / CONTINUEINPUT error first.
                    for(int count = 0; count < ScaleServiceImpl._queue.size(); ++count)
                    {
                        if(ScaleServiceImpl._queue.get(count).iEventType == ScaleEventQueueEntry.EVENT_TYPE_DATA)
                        {
                            previouslyQueuedDataEvent = true;
                            break;
                        }
                    }

                    // Each error case finishes with an event using these values. The blocks that
                    // handle a previously queued data event set the same two values again.
                    int errorLocus = JposConst.JPOS_EL_INPUT;
                    int errorResponse = JposConst.JPOS_ER_CLEAR;
                    int errorCode = 0;
                    int exErrorCode = 0;

                    // Each error branch stores every ErrorEvent's sequence number with the current
                    // timeout before queueing it, so a retry answer repeats the read with that
                    // timeout.
                    switch(scannerReadWeightResultCode)
                    {
                        // A disabled scale produces JPOS_E_DISABLED. Unlike most other error
                        // cases, it writes no log line.
                        case ScaleService12Impl.READ_WEIGHT_SCALE_NOT_ENABLE:
                            if(previouslyQueuedDataEvent)
                            {
                                errorEvent = new ErrorEvent(eventCallbacks, JposConst.JPOS_E_DISABLED, 0, JposConst.JPOS_EL_INPUT_DATA, JposConst.JPOS_ER_CONTINUEINPUT);
                                eventSequenceNumber = errorEvent.getSequenceNumber();
                                postedErrorEventSequenceNumbers.put(eventSequenceNumber, timeout);
                                eventQueueEntry = new ScaleEventQueueEntry(errorEvent, ScaleEventQueueEntry.EVENT_TYPE_ERROR, 0, 1);
                                scaleServiceImpl.scaleEventQueue.enqueue(eventQueueEntry);
                                // Set the JavaPOS Service state to "S_ERROR"
                                scaleServiceImpl.state = JposConst.JPOS_S_ERROR;
                                errorLocus = JposConst.JPOS_EL_INPUT;
                                errorResponse = JposConst.JPOS_ER_CLEAR;
                            }
                            errorEvent = new ErrorEvent(eventCallbacks, JposConst.JPOS_E_DISABLED, 0, errorLocus, errorResponse);
                            eventSequenceNumber = errorEvent.getSequenceNumber();
                            postedErrorEventSequenceNumbers.put(eventSequenceNumber, timeout);
                            eventQueueEntry = new ScaleEventQueueEntry(errorEvent, ScaleEventQueueEntry.EVENT_TYPE_ERROR, 0, 1);
                            scaleServiceImpl.scaleEventQueue.enqueue(eventQueueEntry);
                            // Set the JavaPOS Service state to "S_ERROR"
                            scaleServiceImpl.state = JposConst.JPOS_S_ERROR;
                            break;

                        // A scale that is not ready is reported as JPOS_E_TIMEOUT with no extended
                        // code. Both queue entries carry SCAL_SUE_NOT_READY.
                        case ScaleService12Impl.READ_WEIGHT_SCALE_NOT_READY:
                            errorCode = JposConst.JPOS_E_TIMEOUT;
                            exErrorCode = 0;
                            if(previouslyQueuedDataEvent)
                            {
                                errorEvent = new ErrorEvent(eventCallbacks, JposConst.JPOS_E_TIMEOUT, 0, JposConst.JPOS_EL_INPUT_DATA, JposConst.JPOS_ER_CONTINUEINPUT);
                                eventSequenceNumber = errorEvent.getSequenceNumber();
                                postedErrorEventSequenceNumbers.put(eventSequenceNumber, timeout);
                                eventQueueEntry = new ScaleEventQueueEntry(errorEvent, ScaleEventQueueEntry.EVENT_TYPE_ERROR, 0, ScaleConst.SCAL_SUE_NOT_READY);
                                scaleServiceImpl.scaleEventQueue.enqueue(eventQueueEntry); 
                                // Set the JavaPOS Service state to "S_ERROR"
                                scaleServiceImpl.state = JposConst.JPOS_S_ERROR;
                                errorLocus = JposConst.JPOS_EL_INPUT;
                                errorResponse = JposConst.JPOS_ER_CLEAR;
                            }
                            errorEvent = new ErrorEvent(eventCallbacks, errorCode, exErrorCode, errorLocus, errorResponse);
                            eventSequenceNumber = errorEvent.getSequenceNumber();
                            postedErrorEventSequenceNumbers.put(eventSequenceNumber, timeout);
                            eventQueueEntry = new ScaleEventQueueEntry(errorEvent, ScaleEventQueueEntry.EVENT_TYPE_ERROR, 0, ScaleConst.SCAL_SUE_NOT_READY);
                            scaleServiceImpl.scaleEventQueue.enqueue(eventQueueEntry);
                            // Set the JavaPOS Service state to "S_ERROR"
                            scaleServiceImpl.state = JposConst.JPOS_S_ERROR;
                            JCoreLogger.Log(false, JCoreLogger.JCL_ERROR, errorCode, JCoreLogger.instance 
                    		+ " Exception: Scale not ready, Error Event - Error Code: " + errorCode + " ExtErrorCode: " + exErrorCode + " ErrorLocus: " + errorLocus + " ErrorResponse: " + errorResponse);
                            break;
                    		
                        // An overweight reading is reported as JPOS_E_EXTENDED with
                        // JPOS_ESCAL_OVERWEIGHT.
                        case ScaleService12Impl.READ_WEIGHT_STABLE_WEIGHT_OVER_LIMIT:
                     		errorCode =  JposConst.JPOS_E_EXTENDED;
                     		exErrorCode = ScaleConst.JPOS_ESCAL_OVERWEIGHT;
                     		if(previouslyQueuedDataEvent)
                            {    
                                errorEvent = new ErrorEvent(eventCallbacks, JposConst.JPOS_E_EXTENDED, ScaleConst.JPOS_ESCAL_OVERWEIGHT, JposConst.JPOS_EL_INPUT_DATA, JposConst.JPOS_ER_CONTINUEINPUT);
                                eventSequenceNumber = errorEvent.getSequenceNumber();
                                postedErrorEventSequenceNumbers.put(eventSequenceNumber, timeout);
                                eventQueueEntry = new ScaleEventQueueEntry(errorEvent, ScaleEventQueueEntry.EVENT_TYPE_ERROR, 0, ScaleConst.SCAL_SUE_WEIGHT_OVERWEIGHT);
                                scaleServiceImpl.scaleEventQueue.enqueue(eventQueueEntry); 
                                // Set the JavaPOS Service state to "S_ERROR"
                                scaleServiceImpl.state = JposConst.JPOS_S_ERROR;
                                errorLocus = JposConst.JPOS_EL_INPUT;
                                errorResponse = JposConst.JPOS_ER_CLEAR;
                            }
                            errorEvent = new ErrorEvent(eventCallbacks, errorCode, exErrorCode, errorLocus, errorResponse);
                            eventSequenceNumber = errorEvent.getSequenceNumber();                    	     
                            postedErrorEventSequenceNumbers.put(eventSequenceNumber, timeout);
                     	    eventQueueEntry = new ScaleEventQueueEntry(errorEvent, ScaleEventQueueEntry.EVENT_TYPE_ERROR, 0, ScaleConst.SCAL_SUE_WEIGHT_OVERWEIGHT);
                            scaleServiceImpl.scaleEventQueue.enqueue(eventQueueEntry);
                            // Set the JavaPOS Service state to "S_ERROR"
                            scaleServiceImpl.state = JposConst.JPOS_S_ERROR;                	
                     	    JCoreLogger.Log(false, JCoreLogger.JCL_ERROR, errorCode, JCoreLogger.instance 
                        		+ " Exception: Stable weight is over limit, Error Event - Error Code: " + errorCode + " ExtErrorCode: " + exErrorCode + " ErrorLocus: " + errorLocus + " ErrorResponse: " + errorResponse);
                            break;     
                         	    
                        // A reading below zero is reported as JPOS_E_EXTENDED with
                        // JPOS_ESCAL_UNDER_ZERO.
                        case ScaleService12Impl.READ_WEIGHT_STABLE_WEIGHT_UNDER_ZERO:
                        	errorCode =  JposConst.JPOS_E_EXTENDED;
                        	exErrorCode = ScaleConst.JPOS_ESCAL_UNDER_ZERO;
                        	if(previouslyQueuedDataEvent)
                            {
                               errorEvent = new ErrorEvent(eventCallbacks, JposConst.JPOS_E_EXTENDED, ScaleConst.JPOS_ESCAL_UNDER_ZERO, JposConst.JPOS_EL_INPUT_DATA, JposConst.JPOS_ER_CONTINUEINPUT);
                               eventSequenceNumber = errorEvent.getSequenceNumber();

                               postedErrorEventSequenceNumbers.put(eventSequenceNumber, timeout);
                               eventQueueEntry = new ScaleEventQueueEntry(errorEvent, ScaleEventQueueEntry.EVENT_TYPE_ERROR, 0, ScaleConst.SCAL_SUE_WEIGHT_UNDER_ZERO);
                               scaleServiceImpl.scaleEventQueue.enqueue(eventQueueEntry); 
                                // Set the JavaPOS Service state to "S_ERROR"
                               scaleServiceImpl.state = JposConst.JPOS_S_ERROR;
                               errorLocus = JposConst.JPOS_EL_INPUT;
                               errorResponse = JposConst.JPOS_ER_CLEAR;
                            }
                            errorEvent = new ErrorEvent(eventCallbacks, errorCode, exErrorCode, errorLocus, errorResponse);
                            eventSequenceNumber = errorEvent.getSequenceNumber();                    	     
                            postedErrorEventSequenceNumbers.put(eventSequenceNumber, timeout);
                            eventQueueEntry = new ScaleEventQueueEntry(errorEvent, ScaleEventQueueEntry.EVENT_TYPE_ERROR, 0, ScaleConst.SCAL_SUE_WEIGHT_UNDER_ZERO);
                            scaleServiceImpl.scaleEventQueue.enqueue(eventQueueEntry);
                            // Set the JavaPOS Service state to "S_ERROR"
                            scaleServiceImpl.state = JposConst.JPOS_S_ERROR;                         	    
                     	    JCoreLogger.Log(false, JCoreLogger.JCL_ERROR, errorCode, JCoreLogger.instance 
                        		+ " Exception: Stable weight is under zero, Error Event - Error Code: " + errorCode + " ExtErrorCode: " + exErrorCode + " ErrorLocus: " + errorLocus + " ErrorResponse: " + errorResponse);
                            break;                           	    
                        
                        // Reached when the loop ended, for example by timeout, while the weight
                        // was still unstable. It is reported as JPOS_E_TIMEOUT.
                        case ScaleService12Impl.READ_WEIGHT_NON_STABLE_WEIGHT:
                     		errorCode =  JposConst.JPOS_E_TIMEOUT;
                     		exErrorCode = 0;
                            if(previouslyQueuedDataEvent)
                            {
                                errorEvent = new ErrorEvent(eventCallbacks, JposConst.JPOS_E_TIMEOUT, 0, JposConst.JPOS_EL_INPUT_DATA, JposConst.JPOS_ER_CONTINUEINPUT);
                                eventSequenceNumber = errorEvent.getSequenceNumber();
                                postedErrorEventSequenceNumbers.put(eventSequenceNumber, timeout);
                                eventQueueEntry = new ScaleEventQueueEntry(errorEvent, ScaleEventQueueEntry.EVENT_TYPE_ERROR, 0, ScaleConst.SCAL_SUE_WEIGHT_UNSTABLE);
                                scaleServiceImpl.scaleEventQueue.enqueue(eventQueueEntry);
                                // Set the JavaPOS Service state to "S_ERROR"
                                scaleServiceImpl.state = JposConst.JPOS_S_ERROR;
                                errorLocus = JposConst.JPOS_EL_INPUT;
                                errorResponse = JposConst.JPOS_ER_CLEAR;
                            }
                            errorEvent = new ErrorEvent(eventCallbacks, errorCode, exErrorCode, errorLocus, errorResponse);
                            eventSequenceNumber = errorEvent.getSequenceNumber();                    	     
                            postedErrorEventSequenceNumbers.put(eventSequenceNumber, timeout);
                     	    eventQueueEntry = new ScaleEventQueueEntry(errorEvent, ScaleEventQueueEntry.EVENT_TYPE_ERROR, 0, ScaleConst.SCAL_SUE_WEIGHT_UNSTABLE);
                     	    scaleServiceImpl.scaleEventQueue.enqueue(eventQueueEntry);
                     	    // Set the JavaPOS Service state to "S_ERROR"
                            scaleServiceImpl.state = JposConst.JPOS_S_ERROR;                      		    
                            JCoreLogger.Log(false, JCoreLogger.JCL_ERROR, errorCode, JCoreLogger.instance 
                    		+ " Exception: Timed out with non-stable weight, Error Event - Error Code: " + errorCode + " ExtErrorCode: " + exErrorCode + " ErrorLocus: " + errorLocus + " ErrorResponse: " + errorResponse);
                            break;     
                            
                        case ScaleService12Impl.READ_WEIGHT_STABLE_ZERO_WEIGHT:
                            // A stable zero counts as data only when zeroValid is set. Otherwise
                            // the loop ran on until timeout, and this case falls through to a
                            // timeout error.
                            if(scaleServiceImpl.zeroValid)
                            {
                                // If there is a value in retWeight[] which is expected to be 0, create a DataEvent
                                dataEvent = new DataEvent(eventCallbacks, retWeight[0]);                                                
                                eventQueueEntry = new ScaleEventQueueEntry(dataEvent, ScaleEventQueueEntry.EVENT_TYPE_DATA, retWeight[0], ScaleConst.SCAL_SUE_WEIGHT_ZERO);
                                scaleServiceImpl.scaleEventQueue.enqueue(eventQueueEntry);
                                // Set the JavaPOS Service state to "S_IDLE"
                                scaleServiceImpl.state = JposConst.JPOS_S_IDLE;
                                // This break ends the switch, so the code below runs only when
                                // zero is not accepted.
                                break;
                            }
                            errorCode = JposConst.JPOS_E_TIMEOUT;
                            exErrorCode = 0;
                            if(previouslyQueuedDataEvent)
                            {     
                                errorEvent = new ErrorEvent(eventCallbacks, JposConst.JPOS_E_TIMEOUT, 0, JposConst.JPOS_EL_INPUT_DATA, JposConst.JPOS_ER_CONTINUEINPUT);
                                eventSequenceNumber = errorEvent.getSequenceNumber();
                                postedErrorEventSequenceNumbers.put(eventSequenceNumber, timeout);
                                eventQueueEntry = new ScaleEventQueueEntry(errorEvent, ScaleEventQueueEntry.EVENT_TYPE_ERROR, 0, ScaleConst.SCAL_SUE_WEIGHT_ZERO);
                                scaleServiceImpl.scaleEventQueue.enqueue(eventQueueEntry); 
                                // Set the JavaPOS Service state to "S_ERROR"
                                scaleServiceImpl.state = JposConst.JPOS_S_ERROR;
                                errorLocus = JposConst.JPOS_EL_INPUT;
                                errorResponse = JposConst.JPOS_ER_CLEAR;
                            }
                                
                            errorEvent = new ErrorEvent(eventCallbacks, errorCode, exErrorCode, errorLocus, errorResponse);
                            eventSequenceNumber = errorEvent.getSequenceNumber();                                                     
                            postedErrorEventSequenceNumbers.put(eventSequenceNumber, timeout);
                            eventQueueEntry = new ScaleEventQueueEntry(errorEvent, ScaleEventQueueEntry.EVENT_TYPE_ERROR, 0, ScaleConst.SCAL_SUE_WEIGHT_ZERO);
                            scaleServiceImpl.scaleEventQueue.enqueue(eventQueueEntry);                                           
                            // Set the JavaPOS Service state to "S_ERROR"
                            scaleServiceImpl.state = JposConst.JPOS_S_ERROR;
                            JCoreLogger.Log(false, JCoreLogger.JCL_ERROR, errorCode, JCoreLogger.instance 
                    		+ " Exception: Timed out with zero stable weight, Error Event - Error Code: " + errorCode + " ExtErrorCode: " + exErrorCode + " ErrorLocus: " + errorLocus + " ErrorResponse: " + errorResponse);
                            break;

                        case ScaleService12Impl.READ_WEIGHT_STABLE_NON_ZERO_WEIGHT:
                            // Example: retWeight[0] = 1250 is queued as 1250 and logged as 1.250
                            // after division by 1000 with format #0.000.
                            dataEvent = new DataEvent(eventCallbacks, retWeight[0]);
                            eventQueueEntry = new ScaleEventQueueEntry(dataEvent, ScaleEventQueueEntry.EVENT_TYPE_DATA, retWeight[0], ScaleConst.SCAL_SUE_STABLE_WEIGHT);
                            scaleServiceImpl.scaleEventQueue.enqueue(eventQueueEntry);   
                            // Set the JavaPOS Service state to "S_IDLE"
                            scaleServiceImpl.state = JposConst.JPOS_S_IDLE;
                            JCoreLogger.Log(false, JCoreLogger.JCL_NOTICE, 0, JCoreLogger.instance + " Read Weight in Asynchronous Mode. Weight : " + new DecimalFormat("#0.000").format(retWeight[0]/1000f) + " " + ScaleService12Impl.weightUnitInString);
                            break;
                          
                        // Any other code queues no event, so the application receives no event for
                        // this read.
                        default:
                            // Set the JavaPOS Service state to "S_ERROR"
                            scaleServiceImpl.state = JposConst.JPOS_S_ERROR;
                            break;
                     }
                 
                } 
                catch (InterruptedException ie)
                {
                    // The interrupt flag is restored and the loop stops.
                    JCoreLogger.Log('*', Thread.currentThread().getStackTrace()[1].getMethodName(), false, new Object[]{ie});
                    // restore interrupted status
                    Thread.currentThread().interrupt();                           
                    running = false;
                }
                catch (Exception e)
                {                        
                    // Any other exception is logged only. The finally block still runs, and the
                    // loop goes on to wait for the next request.
                    JCoreLogger.Log('*', Thread.currentThread().getStackTrace()[1].getMethodName(), false, new Object[]{e});
                }
                finally
                {
                    // ReadWeight is no longer in progress, so set the flag to false
                    scaleServiceImpl.isReadWeightInProgress = false;
                    // Reached on every pass that got the lock, including the termination continue,
                    // so run never keeps the lock between passes.
                    accessLock.unlock();
                }
	        }
	        else
	        {
	            System.err.println("Async wait thread failed acquire the lock");
	        } 	
	    }
	}
}
