/*
 * Records the wall-clock duration of each start()/stop() pair and summarises the durations as the
 * minimum, the average and a frame rate. The frame rate is derived from a fixed frame count per
 * run, and the thread count is only echoed in the text. start() must come before each stop(),
 * because stop() measures from the last stored start time.
 */
package se.telsatia.breeze.common.util.performance;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.util.Time;

public class PerformanceSummary {

	private final int frames;
	private final int threads;
	private final List<Long> times = new ArrayList<Long>();

	public PerformanceSummary(int frames, int threads) {
		super();
		this.frames = frames;
		this.threads = threads;
	}

	private long start;

	public void start() {
		this.start = System.currentTimeMillis();
	}

	public void stop() {
		times.add(System.currentTimeMillis() - start);
	}

	@Override
	public String toString() {
		Long total = 0L, min = Long.MAX_VALUE;
		for (Long time : times) {
			total += time;
			min = Math.min(min, time);
		}
		// Needs at least one stop() first: with an empty list the Long division by zero throws
		// ArithmeticException.
		Long average = total / times.size();
		StringBuilder builder = new StringBuilder();
		builder.append("Threads: " + threads);
		builder.append(", min=" + new Time.MilliSeconds(min));
		builder.append(", average=" + new Time.MilliSeconds(average));
		// Frames per second from the average run, so 100 frames with a 250 ms average prints 400.
		builder.append("\t" + (int) (1000 * frames / (float) average));
		return builder.toString();
	}
}
