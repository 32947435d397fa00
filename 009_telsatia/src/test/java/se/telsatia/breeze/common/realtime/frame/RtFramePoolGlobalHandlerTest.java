/*
 * Builds an absorbance holder for two bands and two pixels with pooling off, and pools a new frame
 * into a stack. It then applies one 2x2 frame and reads a reference value from the stack's
 * absorbance frame.
 */
package se.telsatia.breeze.common.realtime.frame;

import static org.junit.Assert.assertEquals;

import org.jblas.FloatMatrix;
import org.junit.Test;

import se.telsatia.breeze.backend.realtime.holder.RtAbsorbanceModuleHolder;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.PixelWidth;

/**
 * An absorbance frame reads back as reflectance whether or not its frames are kept in a pool.
 */
public class RtFramePoolGlobalHandlerTest {

	@Test
	public void absorbanceFrameWithoutPoolingReadsAsReflectance() {
		RtAbsorbanceModuleHolder holder = new RtAbsorbanceModuleHolder(new BandCount(2), new PixelWidth(2), BandNames.fromIndex(2), 1, false);
		RtFrameStack stack = new RtFrameStack();
		holder.poolNewFrame(stack, null, 0);

		// FloatMatrix takes its values column by column, so column 0 is 0.5, 0.5 and column 1 is
		// 0.25, 0.25. That is why (0, 1) is expected to read 0.25.
		holder.apply(stack, new RtFrame(new FloatMatrix(2, 2, 0.5f, 0.5f, 0.25f, 0.25f), 1), 0);

		assertEquals(0.25f, stack.getAbsorbanceFrame().getReferenceValue(0, 1), 1e-4f);
	}
}
