/*
 * Counts frames and derives a frame rate from the time between the first and the latest call to
 * increase(). After reset() the next increase() records a new start time.
 */
package se.telsatia.breeze.common.util.performance;

import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.type.FrameRate;

public class MeasuredFps {

	private long startTime, endTime;

	private int frameIndex = 0;

	public void increase() {
		if (frameIndex++ == 0) {
			startTime = System.currentTimeMillis();
		}
		endTime = System.currentTimeMillis();
	}

	public void reset() {
		frameIndex = 0;
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	public FrameRate getActual() {
		// The rate is frames per second over the measured span, so 60 frames in 1000 ms gives
		// 60.0.
		double val = (1000.0 * frameIndex / getTime().ms);
		float fval = (float)val;
		return new FrameRate(fval);
	}

	public Time getTime() {
		return new Time.MilliSeconds(endTime - startTime);
	}

	@Override
	public String toString() {
		return this.getActual().toString();
	}

}
