/*
 * Runs a predictor's applyBlock over all blocks of a frame on a fixed group of threads. The group
 * is the caller plus workers-1 background threads, and both barriers are sized to that total.
 * apply() stores the frame and stack, queues the block indices 0 to blocks-1, and joins the start
 * barrier. Every party then drains the shared queue and meets at the finish barrier, so the caller
 * returns only after all blocks are done. stop() ends the loops.
 */
package se.telsatia.breeze.backend.realtime;

import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CyclicBarrier;

import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.realtime.frame.RtFrameStack;
import se.telsatia.breeze.common.util.thread.BreezeThread;

public class RtPredictWorkers {

  private final RtFramePredictor predictor;
  private final CyclicBarrier startBarrier;
  private final CyclicBarrier finishBarrier;
  private Frame frame;
  private RtFrameStack frameStack;
  private volatile boolean working = true;
  /**
   * Block indices left for the current frame; poll hands each index to one thread only.
   */
  private final ConcurrentLinkedQueue<Integer> blocks = new ConcurrentLinkedQueue<>();
  private final ConcurrentLinkedQueue<Thread> threads = new ConcurrentLinkedQueue<>();

  public RtPredictWorkers(RtFramePredictor predictor, int workers) {
    this.predictor = predictor;
    this.startBarrier = new CyclicBarrier(workers);
    this.finishBarrier = new CyclicBarrier(workers);
    // The loop starts at 1 because the caller of apply(Frame, RtFrameStack) is the remaining
    // barrier party. With workers = 4 there are 3 background threads.
    for (int w = 1;w < workers; w++){
      new BreezeThread("PredictWorker:"+w,()->{
        threads.add(Thread.currentThread());
        while(working) {
          apply();
        }
      }).start();
    }
  }

  public final void apply(Frame frame, RtFrameStack frameStack) {
    this.frame = frame;
    this.frameStack = frameStack;
    for (int i = 0; i < predictor.getBlocks(); i++) {
      blocks.add(i);
    }
    apply();
  }

  /**
   * Background threads loop here and wait at the start barrier until a caller arrives. The frame
   * and stack fields are written before the caller joins that barrier.
   */
  private void apply() {
    try {
      startBarrier.await();
      for (Integer b; (b = blocks.poll()) != null; ) {
        predictor.applyBlock(frame, frameStack, b);
      }
      finishBarrier.await();
    } catch (InterruptedException e) {
      // Interruption after stop() ends the call quietly; at any other time it is rethrown
      // unchecked.
      if (!working) {
        return;
      }
      throw new RuntimeException(e);
    } catch (BrokenBarrierException e) {
      // barriers are reset when the workers are stopped
    }
  }

  /**
   * Interrupting the workers and resetting the barriers breaks them out, and the cleared flag then
   * ends their loops.
   */
  public void stop() {
    this.working = false;
    for (Thread t : threads) {
      t.interrupt();
    }
    startBarrier.reset();
    finishBarrier.reset();
  }
}
