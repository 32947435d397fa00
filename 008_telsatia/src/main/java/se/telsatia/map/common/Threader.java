/*
 * Splits the index range 0 to totalCount into contiguous chunks and runs doOp on them in parallel.
 * The last chunk runs on the calling thread and the rest on a pool shared by every instance. init
 * is called once, with the thread count and chunk size, before any doOp, and execute returns only
 * after all chunks finish.
 */
package se.telsatia.map.common;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import se.telsatia.map.common.error.ErrorHandler;

public abstract class Threader{

	/**
	 * The first constructor call creates the pool, sized to the processor count whatever thread
	 * count that instance asks for.
	 */
	private static ExecutorService pool;
	/**
	 * A negative value means each instance takes its constructor's count; once set, it overrides
	 * the count of instances built afterwards.
	 */
	private static int DEFAULT_NOTHREADS = -1;
	
	public static void setDefaultNoThreads(int no){
		DEFAULT_NOTHREADS = no;
	}
	
  	private int nothreads = 1; 
	
	public Threader(){
		this(Runtime.getRuntime().availableProcessors());
	}
	
	public Threader(int maxNoThreads){
	  if(DEFAULT_NOTHREADS < 0)
	  	nothreads = maxNoThreads;
	  else
	  	nothreads = DEFAULT_NOTHREADS;
  	if(pool==null)
  		pool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
	}
	
  public void execute(int totalCount) {
  	// Each chunk must hold at least one index; otherwise everything runs serially.
  	if(nothreads > 1 && totalCount >= nothreads){
	    // For 10 items on 3 threads, perThread is 3: pool tasks get [0,3) and [3,6), and the
	    // caller gets [6,10), so the last chunk takes the remainder.
	    int perThread = totalCount / nothreads;
      init(nothreads,perThread);
	    Future[] futures = new Future[nothreads - 1];
	    for (int i = 0; i < nothreads - 1; i++) {
	    	
	    	int start = perThread * i;
  			int end = perThread * (i + 1);
	      Thread thread = new Thread(()->{
	      	try{
	        	doOp(false, start,end	);
	      	}
	      	catch(Throwable e){
	      		ErrorHandler.logAndReportException(e);
	      	}
	      });
	      futures[i] = pool.submit(thread);
	    }
	    
	    doOp(true, perThread * (nothreads - 1), totalCount);
	    for (Future future : futures) {
	      try {
	        future.get();
	      }
	      catch (InterruptedException | ExecutionException e) {
	        ErrorHandler.logAndReportException(e);
	      }
	    }
	  }
	  else {
	  	init(1,totalCount);
	  	doOp(true, 0, totalCount);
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
