/*
 * Checks RtFrameStackList.calculateAverageProfile on synthetic frames whose pixel values follow a
 * known pattern, so the expected single-row profile can be worked out by hand. A counter runs from
 * 1 across every pixel of every line and fills each line's frame. Its value is scaled per band and
 * sign-flipped on odd bands. The averaging rectangle covers the whole list.
 */
package se.telsatia.breeze.backend.realtime;

import static se.telsatia.breeze.common.util.test.asserts.AssertMatrix.assertThatMatrixEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.realtime.frame.RtFrameStack;
import se.telsatia.breeze.common.realtime.frame.RtFrameStackList;
import se.telsatia.breeze.common.realtime.segmentation.spatial.SpatialRectangleObject;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.PixelWidth;

public class CalculateAverageProfileTest {

	@Test
	public void calculateAverageAndRepresentativeProfileTest2x2() {
			
		float[][] results  = calculateAverageProfile(new BandCount(10), 2, new PixelWidth(2), BandNames.fromIndex(10));

		// Four pixels carry the values 1 to 4, whose mean is 2.5, so band i expects ±2.5·i/10. For
		// example, band 3 gives -0.75 and band 9 gives -2.25, within the 0.01 tolerance.
		float[][] expected  = new float[1][10];
		expected[0][0] = 0.0f;
		expected[0][1] = -0.25f;
		expected[0][2] = 0.5f;
		expected[0][3] = -0.75f;
		expected[0][4] = 1f;
		expected[0][5] = -1.25f;
		expected[0][6] = 1.5f;
		expected[0][7] = -1.7499f;
		expected[0][8] = 2f;
		expected[0][9] = -2.2499f;

		assertThatMatrixEquals(results, expected, 0.01);
	}
	
	@Test
	public void calculateAverageAndRepresentativeProfileTest10x10() {
		float[][] results  = calculateAverageProfile(new BandCount(10), 10, new PixelWidth(10), BandNames.fromIndex(10));

		float[][] expected  = new float[1][];

		// A hundred pixels with values 1 to 100 have a mean of 50.5. Band 1 is therefore
		// -50.5·1/10 = -5.05, and band 2 is 10.1.
		expected[0] = new float[]{0f, -5.05f, 10.1f, -15.15f, 20.2f, -25.25f, 30.3f, -35.35f, 40.4f, -45.45f};

		assertThatMatrixEquals(results, expected, 0.01);
	}
	
	private float[][] calculateAverageProfile(BandCount bands, int lines, PixelWidth width, BandNames bandNames) {
		return RtFrameStackList.calculateAverageProfile(
				createRealtimeFrameStackList(
						bands, lines, width, bandNames), 
						new SpatialRectangleObject(0, 0, width.value, lines));
	}

	private double round(double value) {
		// Casting to int truncates toward zero, which keeps four decimals without rounding.
		return ((int)(value * 10000)) / 10000d;
	}

	private RtFrameStackList createRealtimeFrameStackList(BandCount bands, int lines, PixelWidth width, BandNames bandNames) {
		List<RtFrameStack> frameStacks = new ArrayList<>();
		float value = 1;
		for (int i = 0; i < lines; i++) {
			RtFrame rtAbsFrame = new RtFrame(bands, width, bandNames, 1);
			for (int x = 0; x < rtAbsFrame.getColumns().value; x++) {
				setRepresentativeSpectrum(rtAbsFrame, x, value++);
			}
			// The same frame object is passed as both frames of the stack.
			frameStacks.add(new RtFrameStack(rtAbsFrame, rtAbsFrame));
			
		}
		return new RtFrameStackList(frameStacks);
	}

	private void setRepresentativeSpectrum(RtFrame frame, int xPixel, float value) {
		BandCount bands = frame.getRows();
		for (int i = 0; i < bands.value; i++) {
			float representativeValue = ((i % 2) == 0) ? value : -value;
			// Example: value 3 at band 4 of 10 stores 3·4/10 = 1.2, while at band 5 it stores
			// -1.5.
			frame.setFrameValue(i, xPixel, representativeValue * i / bands.value);
		}
	}

	private void printProfiles(double[][] results) {
		for (double[] spectrum : results) {
			System.out.print("{");
			for (int i = 0; i < results[1].length; i++) {
				System.out.print(round(spectrum[i]) + ",");
			}
			System.out.println("},");
		}
	}
}
