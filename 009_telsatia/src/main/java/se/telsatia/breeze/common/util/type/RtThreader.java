/*
 * Splits an index range into slices and runs the subclass's doOp on each slice, using one executor
 * shared by all instances and sized to the processor count. execute calls init once before any
 * doOp and returns only after every slice has finished.
 */
package se.telsatia.breeze.common.util.type;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class RtThreader {

  private static int DEFAULT_NOTHREADS = -1;

  private int nothreads = 1;

  private static ExecutorService pool;

  public RtThreader() {
    this(Runtime.getRuntime().availableProcessors());
  }

  public RtThreader(int nothreads) {
    if (DEFAULT_NOTHREADS < 0) {
      this.nothreads = nothreads;
    } else {
      this.nothreads = DEFAULT_NOTHREADS;
    }
    if (pool == null) {
      pool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    }
  }

  /**
   * For example, length 10 with 4 threads gives step 2: the pool runs 0–2, 2–4 and 4–6, and the
   * caller runs 6–10 with lastStep true, which takes the remainder. A length shorter than the
   * thread count runs whole on the caller.
   */
  public void execute(int length) {
    if (nothreads > 1 && length >= nothreads) {
      int step = length / nothreads;
      init(nothreads, step);
      Future<?>[] futures = new Future[nothreads - 1];
      for (int t = 0; t < nothreads - 1; t++) {
        int start = step * t;
        int end = step * (t + 1);
        Thread thread = new Thread(() -> {
          try {
            doOp(false, start, end);
          } catch (Throwable e) {
            throw new RuntimeException(e);
          }
        });
        futures[t] = pool.submit(thread);
      }
      doOp(true, step * (nothreads - 1), length);
      for (var f2 : futures) {
        try {
          f2.get();
        } catch (InterruptedException | ExecutionException e) {
          throw new RuntimeException(e);
        }
      }
    } else {
      init(1, length);
      doOp(true, 0, length);
    }
  }

  protected void init(int nothreads, int step) {
  }

  protected abstract void doOp(boolean lastStep, int start, int end);
}
