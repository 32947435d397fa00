/*
 * Exercises RingBuffer with capacity 3 after four frames holding the single values 0 to 3 are put
 * in. The oldest frame is dropped and counted as missed. Indexed access and poll both start from
 * the oldest frame kept, and getLast returns the frame just put.
 */
package se.telsatia.breeze.backend.realtime;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.MatcherAssert.assertThat;

import org.jblas.FloatMatrix;
import org.junit.Test;

import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.hardware.camera.frame.RingBuffer;

public class FrameRingBufferTest {

	@Test
	public void test() {
		RingBuffer<Frame> buffer = new RingBuffer<>(Frame.class, 3);
		for (int i = 0; i < 4; i++) {
			putFrame(buffer, new RtFrame(new FloatMatrix(new float[]{i}),1));
		}
		
		assertThat(buffer.getFilled(), equalTo(3));
		for (int i = 0; i < buffer.getFilled(); i++) {
			// Index 0 holds the value 1, not 0, because the first frame put was dropped.
			assertThat(buffer.get(i).getFrameValue(0, 0), equalTo(i+1f));
		}
		
		assertThat(buffer.getFilled(), equalTo(3));
		assertThat(buffer.getMissed(), equalTo(1));
	}
	
	@Test
	public void testPoll() {
		RingBuffer<Frame> buffer = new RingBuffer<>(Frame.class, 3);
		for (int i = 0; i < 4; i++) {
			putFrame(buffer, new RtFrame(new FloatMatrix(new float[]{i}),1));
		}
		int size = buffer.getFilled();
		
		assertThat(buffer.getFilled(), equalTo(3));
		for (int i = 0; i < size; i++) {
			assertThat(buffer.poll().getFrameValue(0, 0), equalTo(i+1f));
			// Each poll removes one frame, so after the i-th poll the fill count is size - i - 1.
			assertThat(buffer.getFilled(), equalTo(size-i-1));
		}
		
		assertThat(buffer.getFilled(), equalTo(0));
		assertThat(buffer.getMissed(), equalTo(1));
	}
	
	@Test
	public void testGetLast() {
		RingBuffer<Frame> buffer = new RingBuffer<>(Frame.class, 3);
		for (int i = 0; i < 4; i++) {
			putFrame(buffer, new RtFrame(new FloatMatrix(new float[]{i}),1));
			assertThat(buffer.getLast().getFrameValue(0, 0), equalTo((float)i));
		}

		assertThat(buffer.getFilled(), equalTo(3));
		assertThat(buffer.getMissed(), equalTo(1));
	}

	/**
	 * When getNext yields a slot object, the values are copied into it and that object is reused.
	 * When it yields null, a copy of the frame is stored instead.
	 */
	private static final void putFrame(RingBuffer<Frame> buffer, Frame frame) {
		Frame next = buffer.getNext();
		if (next == null) {
			next = frame.copy();
		} else {
			copyTo(frame, next);
		}
		buffer.putDirect(next);
	}
	
	private static final void copyTo(Frame source, Frame destination) {
		for (int band = 0; band < source.rows.value; band++) {
			for (int xPixel = 0; xPixel < source.columns.value; xPixel++) {
				destination.setFrameValue(band, xPixel, source.getFrameValue(band, xPixel));
			}
		}
	}
}
