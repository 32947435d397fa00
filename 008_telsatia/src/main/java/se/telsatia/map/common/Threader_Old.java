/*
 * Splits the range 0 to total_count into contiguous chunks like Threader, but starts a fresh
 * Thread for each chunk except the last. The caller runs that last chunk and then joins the rest,
 * and the thread count is always the processor count.
 */
package se.telsatia.map.common;

import se.telsatia.map.common.error.ErrorHandler;

public abstract class Threader_Old {

public void execute(int total_count) {
  int nothreads = Runtime.getRuntime().availableProcessors();
  // Needs strictly more items than threads; otherwise it calls init(1, total_count) and one serial
  // doOp.
  if(nothreads > 1 && total_count > nothreads){
    int per_thread = total_count / nothreads;
      init(nothreads,per_thread);
      Thread[] threads = new Thread[nothreads - 1];
      for (int i = 0; i < threads.length; i++) {
      	int start = per_thread * i;
  			int end = per_thread * (i + 1);
        Thread t = new Thread(()->{
	      	try{
	        	doOp(false, start,end	);
	      	}
	      	catch(Throwable e){
	      		ErrorHandler.logAndReportException(e);
	      	}
	      });
        t.start();
        threads[i] = t;
      }
    // The caller's chunk starts after the workers' chunks and takes the remainder up to
    // total_count.
    doOp(true,per_thread * (threads.length), total_count);
    for (Thread thread : threads) {
        try {
          // Waits for each worker, so execute returns only after all chunks are done.
          thread.join();
        }
        catch (Throwable e) {
          ErrorHandler.logAndReportException(e);
        }
      }
	  }
	  else {
	  	init(1,total_count);
	  	doOp(true, 0, total_count);
	  }
	}

	/**
	 * This is where the user should implement the operation to be done in the threaded mode
	 */
	protected abstract void doOp(boolean first,int start,int end);
	
	/**
	 * Called just before the threads start
	 */
	protected void init(int nothreads,int per_thread){
	}
}
