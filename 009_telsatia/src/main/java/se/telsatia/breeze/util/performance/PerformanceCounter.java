/*
 * Adds up the time between each frameStart and frameEnd pair. Once the counted frames reach
 * printEveryCount, it prints the mean frame time, the rate that this busy time alone would allow,
 * the rate measured over wall-clock time since the last print, and optionally the queue size. It
 * then starts a new window. frameStart must come before each frameEnd, because frameEnd measures
 * from the last start time.
 */
package se.telsatia.breeze.util.performance;

import se.telsatia.map.common.NiceDataFormat;

public class PerformanceCounter {
  private long startTime;
  private int counter = 0;
  private long totalTimeNano = 0;
  private long lastPrintTime;
  private final int printEveryCount;
  private final QueueSizeCallback queueSizeCallback;
  private final String name;

  public PerformanceCounter(final String name, final int printEveryCount) {
    this(name, printEveryCount, null);
  }

  public PerformanceCounter(
      final String name,
      final int printEveryCount,
      final QueueSizeCallback queueSizeCallback) {
    this.name = name;
    this.printEveryCount = printEveryCount;
    this.queueSizeCallback = queueSizeCallback;
    this.lastPrintTime = System.currentTimeMillis();
  }

  public void frameStart() {
    startTime = System.nanoTime();
  }

  public void frameEnd(final int counterIncrement) {
    totalTimeNano += System.nanoTime() - startTime;
    this.counter += counterIncrement;

    // For example, with printEveryCount 100: 100 frames using 500 ms of busy time give a frame
    // time of 5 ms and a theory fps of 200. If 2 s of wall clock passed, actual fps is 50.
    if (counter >= printEveryCount) {
      double avgMs = totalTimeNano / 1000000.0;
      int theoryFps = (int) (counter / avgMs * 1000.0);
      int actualFps = computeActualFps();
      StringBuffer sb = new StringBuffer();
      sb.append(name);
      sb.append("\tframe time: ");
      sb.append(NiceDataFormat.toString(avgMs / counter, 3));
      sb.append(" msek");
      sb.append("\tactual fps: ");
      sb.append(actualFps);
      sb.append("\tmax theory fps: ");
      sb.append(theoryFps);
      if (queueSizeCallback != null) {
        sb.append(", queue size: ");
        sb.append(queueSizeCallback.getQueueSize());
      }
      System.out.println(sb);
      // Frames beyond the threshold, from increments larger than one, carry into the next window,
      // while the timing total restarts at zero.
      counter -= printEveryCount;
      totalTimeNano = 0;
      lastPrintTime = System.currentTimeMillis();
    }
  }

  private int computeActualFps() {
    long currentTime = System.currentTimeMillis();

    // Uses the millisecond clock since construction or the last print, and it is called before
    // lastPrintTime is reset.
    return (int) (counter / ((currentTime - lastPrintTime) / 1000.0));
  }

  public interface QueueSizeCallback {
    int getQueueSize();
  }
}
