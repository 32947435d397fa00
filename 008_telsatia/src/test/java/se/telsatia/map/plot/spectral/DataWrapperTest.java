package se.telsatia.map.plot.spectral;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataWrapperTest {

	/**
	 * A copy gets new y data and its ranges are recalculated; the original keeps its own ranges.
	 */
	@Test
	public void copyKeepsItsOwnRanges() {
		DataWrapper original = new DataWrapper(new float[] { 1f, 2f, 3f }, "a");
		original.calcMinMax(null, (byte) 0);

		DataWrapper copy = original.copy();
		copy.setDataY(new float[] { 10f, 20f, 30f, 40f });
		copy.calcMinMax(null, (byte) 0);

		assertEquals(1f, original.getYmin(), 0f);
		assertEquals(3f, original.getYmax(), 0f);
		// With three y values the x maximum is 2; the copy's four values would make it 3, so this
		// also shows the copy left it alone.
		assertEquals(2f, original.getXmax(), 0f);
		assertEquals(10f, copy.getYmin(), 0f);
		assertEquals(40f, copy.getYmax(), 0f);
	}
}
