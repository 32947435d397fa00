/*
 * Checks that toRGB and toIndex scale a fraction to an integer range with rounding, and clamp the
 * results to the ends of that range.
 */
package se.telsatia.breeze.common.util;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import org.junit.Test;

public class BreezeColorTest {

	@Test
	public void testToRGB_Basic() {
		assertThat(BreezeColor.toRGB(0.0), is(0));
		// 0.5 * 255 = 127.5, which Math.round takes up to 128.
		assertThat(BreezeColor.toRGB(0.5), is(128));
		assertThat(BreezeColor.toRGB(1.0), is(255));
	}

	@Test
	public void testToRGB_Clamping() {
		assertThat(BreezeColor.toRGB(-1.0), is(0)); // below 0 → clamped to 0
		assertThat(BreezeColor.toRGB(2.0), is(255)); // above 1 → clamped to 255
	}

	@Test
	public void testToRGB_RoundingSpecific() {
	    // Multiplied by 255 these give about 245.1, 245.5 and 244.9, so rounding is checked just
	    // above a whole number, exactly at the half, and just below.
	    double val1 = 0.9611764705882353; // idx=245
	    double val2 = 0.9627450980392157; // idx=246
	    double val3 = 0.9603921568627451; // idx=245 again (rounding)

	    assertThat(BreezeColor.toRGB(val1), is(245));
	    assertThat(BreezeColor.toRGB(val2), is(246));
	    assertThat(BreezeColor.toRGB(val3), is(245));
	}
	
	@Test
	public void testToIndex_Basic() {
		assertThat(BreezeColor.toIndex(0.0, 10), is(0));
		assertThat(BreezeColor.toIndex(0.5, 10), is(5));
		assertThat(BreezeColor.toIndex(1.0, 10), is(10));
	}

	@Test
	public void testToIndex_Clamping() {
		// -0.2 * 10 rounds to -2 and 1.4 * 10 rounds to 14, and both are clamped.
		assertThat(BreezeColor.toIndex(-0.2, 10), is(0));  // below 0 → 0
		assertThat(BreezeColor.toIndex(1.4, 10), is(10)); // above 1 → max
	}

	@Test
	public void testToIndex_RoundingSpecific() {
	    // Using the same val/max scheme as toRGB for consistency
	    double val1 = 0.9611764705882353; // idx=245
	    double val2 = 0.9627450980392157; // idx=246
	    double val3 = 0.9603921568627451; // idx=245 again

	    // With max 255, toIndex gives the same results as toRGB.
	    assertThat(BreezeColor.toIndex(val1, 255), is(245));
	    assertThat(BreezeColor.toIndex(val2, 255), is(246));
	    assertThat(BreezeColor.toIndex(val3, 255), is(245));
	}
}
