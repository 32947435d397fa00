/*
 * Hands out the indices 0 to totalCount-1 in lists, one per thread, and calls doOp with each
 * list's id and contents. Ids below the last go to a shared pool, the last runs on the calling
 * thread, and execute waits for all. EVEN makes contiguous blocks; RANDOM, the default, deals
 * shuffled indices round-robin. A static running flag makes any execute that starts while another
 * is in its parallel branch run on one thread instead.
 */
package se.telsatia.map.common;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import se.telsatia.map.common.error.ErrorHandler;

public abstract class ThreaderWithId{
	
	public static final byte EVEN = 0;
	public static final byte RANDOM = 1;

	private static ExecutorService pool;
	
  /**
   * Builds both list types for 199 items over 4 threads and discards them.
   */
  public static void main(String[] args){
  	ThreaderWithId threader = new ThreaderWithId(){
  		protected void doOp(int id, List<Integer> list){
  		};};
    threader.createThreadList(199,4,EVEN);
    threader.createThreadList(199,4,RANDOM);
  }

  private int maxnothreads = 1;
  private byte listtype = RANDOM; 
	
	public ThreaderWithId(){
		this(Runtime.getRuntime().availableProcessors());
	}
	
	public ThreaderWithId(int maxNoThreads){
  	maxnothreads = maxNoThreads;
  	// The first instance that asks for more than one thread creates the pool, with one fewer
  	// thread than it asked for; all later instances reuse that pool.
  	if(pool == null && maxnothreads > 1)
  		pool = Executors.newFixedThreadPool(maxnothreads-1);
	}
	
	/**
	 * Shared by every instance; it is read and set without locking.
	 */
	private static boolean running = false;
  public void execute(int totalCount) {
  	// Capping by totalCount means that 3 items with 8 allowed threads run as 3 lists of one index
  	// each.
  	int nothreads = Math.min(totalCount,maxnothreads);
  	if(!running && nothreads > 1 && totalCount >= nothreads){
  		running = true;
  		int perThread = totalCount / nothreads;
      init(nothreads,perThread);
      List<Integer>[] lists = createThreadList(totalCount,nothreads,listtype);
	    Future[] futures = new Future[nothreads - 1];
	    for (int i = 0; i < nothreads - 1; i++) {
	    	final int id = i;
	      Thread thread = new Thread(()->{
	      	try{
	        	doOp(id,lists[id]);
	      	}
	      	catch(Throwable e){
	      		ErrorHandler.logAndReportException(e);
	      	}
	      });
	      futures[i] = pool.submit(thread);
	    }
	    final int id = nothreads-1;
	    doOp(id, lists[id]);
	    for (Future future : futures) {
	      try {
	        future.get();
	      }
	      catch (InterruptedException | ExecutionException e) {
	        ErrorHandler.logAndReportException(e);
	      }
	    }
	    running = false;
	  }
	  else if(totalCount > 0){
	  	init(1,totalCount);
	    doOp(0, createThreadList(totalCount, 1,listtype)[0]);
	  }
	}
  
  public void setListtype(byte type){
  	listtype = type;
  }

	/**
	 * This is where the user should implement the operation to be done in the threaded mode
	 */
	protected abstract void doOp(int id, List<Integer> indexes);
	
	/**
	 * Called just before the threads start
	 */
	protected void init(int nothreads,int per_thread){
	}
	
	@SuppressWarnings("unchecked")
	private List<Integer>[] createThreadList(int size, int count, byte listtype){
	  List<Integer>[] ret = new List[count];
	  for(int i=0;i<ret.length;i++){
	    if(ret[i]==null)
	      ret[i] = new ArrayList<Integer>();
	  }
	  if(listtype==EVEN){
	    int percnt = size / count;
	    int globalCount = 0;
	    int i = 0;
	    for (i = 0; i < count; i++) {
	    	if(i==count-1)
	    		percnt = size-globalCount;
	      for (int cnt = 0; cnt < percnt; cnt++) {
	        ret[i].add(globalCount++);
	      }
	    }
	  }
	  else if(listtype==RANDOM){
	    LinkedList<Integer> toberemoved = new LinkedList<Integer>();
	    // Seeded from the clock, so the split differs between runs.
	    Random rnd = new Random(System.currentTimeMillis());
	    for(int j=0;j<size;j++)
	      toberemoved.add(j);
	    while(toberemoved.size() > 0){
	      for(int k=0;k<count && toberemoved.size()>0;k++){
	        int nxt = rnd.nextInt(toberemoved.size());
	        int o = toberemoved.remove(nxt);
	        ret[k].add(o);
	      }
	    }
	  }
	  return ret;
	}

	
}
