/*
 * Renders one spectral band of each incoming camera frame as a grey line for the focus view, and
 * feeds the figures used to judge sharpness. Every call reads the calibration arrays and sizes
 * that the owning FocusRealTimePanel filled in init, normalises each pixel of the chosen band into
 * grayArray, and counts the results into the shared 256-entry histogram. At most once every 500 ms
 * it hands the sum to FocusRealTimePanel.updateFocusRate, which reads that histogram and
 * grayArray. Last, it copies grayArray into the RGB output buffer.
 */
package se.telsatia.breeze.frontend.main.settings.focus;

import java.util.Arrays;

import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.common.util.BreezeColor;
import se.telsatia.breeze.common.util.type.BadPixels;
import se.telsatia.breeze.frontend.common.view.visualization.camerastream.CameraStreamPanel;
import se.telsatia.breeze.frontend.common.view.visualization.camerastream.PushbroomStreamImage;

class FocusPanelRenderer implements CameraStreamPanel.RgbFrameRasterer {

	private final FocusRealTimePanel focusRealTimePanel;

	public FocusPanelRenderer(final FocusRealTimePanel focusRealTimePanel) {
		this.focusRealTimePanel = focusRealTimePanel;
	}

	@Override
	public void rasterIntoRgbFrame(final PushbroomStreamImage.RgbFrame rgbFrame, final FrameStack frameStack) {
		// The renderer is made while the stream panel is constructed, before it has its page.
		final FocusPanel focusPanel = focusRealTimePanel.getFocusPanel();
		final int[] focusHistogram = focusRealTimePanel.getFocusHistogram();
		final int bandCount = focusRealTimePanel.getBandCount().value;
		final BadPixels badPixels = focusRealTimePanel.getBadPixels();
		// The histogram is shared with the panel and reused across frames, so it must be cleared
		// before this frame is counted.
		Arrays.fill(focusHistogram, 0);
		int sum = 0;
		// noRows is half the band count, for example 224 bands gives 112; updateFocusRate divides
		// by it.
		final int noRows = bandCount / 2;
		// Only the band selected on the focus page is drawn, and a negative selection is clamped
		// to band 0.
		final int row = Math.max(0, focusPanel.getCurrentBand());
		final int pixelWidth = focusRealTimePanel.getPixelWidth().value;
		final RawFrame emptyframe = frameStack.getFrame();
		// Bad-pixel correction changes the frame taken from the stack before any value is read
		// from it.
		if (badPixels != null && badPixels.isApply()) {
			badPixels.apply(emptyframe);
		}
		final float[][] darkMatrix = focusRealTimePanel.getDarkMatrix();
		final float[][] reMatrixInverted = focusRealTimePanel.getReMatrixInverted();
		final int[] grayArray = focusRealTimePanel.getGrayArray();

		float val;
		final float maxSignal = focusRealTimePanel.getMaxSignal().value;
		if (darkMatrix != null) {
			if (reMatrixInverted != null) {
				// Has dark and reflectance matrices
				for (int index = 0; index < pixelWidth; ++index) {
					final float darkValue = darkMatrix[row][index];
					val = emptyframe.getFrameValue(row, index);
					// The dark value is subtracted and the reflectance factor applied, then the
					// result is scaled by the remaining span to full signal. For example, a value
					// of 1000, a dark of 100, a factor of 1 and a max signal of 4095 give 900 /
					// 3995, about 0.225, before toRGB.
					grayArray[index] = BreezeColor
							.toRGB((val - darkValue) * reMatrixInverted[row][index] / (maxSignal - darkValue));
					sum += grayArray[index];
					++focusHistogram[grayArray[index]];
				}
			} else {
				// just dark matrix
				for (int index = 0; index < pixelWidth; ++index) {
					final float darkValue = darkMatrix[row][index];
					val = emptyframe.getFrameValue(row, index);
					// This is the same normalisation without the reflectance factor.
					grayArray[index] = BreezeColor.toRGB((val - darkValue) / (maxSignal - darkValue));
					sum += grayArray[index];
					++focusHistogram[grayArray[index]];
				}
			}
		} else {
			// No dark or reflectance matrix
			for (int index = 0; index < pixelWidth; ++index) {
				val = emptyframe.getFrameValue(row, index);
				// Without calibration data, the raw value is only multiplied by the panel's
				// precomputed factor.
				grayArray[index] = BreezeColor.toRGB(val * focusRealTimePanel.getFactor());
				sum += grayArray[index];
				// This is the same histogram array as focusHistogram above, read again through the
				// getter.
				++focusRealTimePanel.getFocusHistogram()[grayArray[index]];
			}
		}
		// updateFocusRate is throttled to every 500 ms. It stamps lastUpdateTime itself, so
		// skipped frames still draw but leave the rate and labels unchanged.
		if (System.currentTimeMillis() > focusRealTimePanel.getLastUpdateTime() + 500L) {
			focusRealTimePanel.updateFocusRate(sum, noRows);
			final boolean showLine = focusPanel.getShowLineCheckBox().isSelected();
			if (showLine) {
				focusRealTimePanel.updateLineMatrix(emptyframe);
			}
		}
		for (int i = 0; i < pixelWidth; ++i) {
			final int val2 = grayArray[i];
			final int idx = i * 3;
			// Pixels at the top value 255 are drawn pure red rather than white. The byte -1 is
			// 0xFF, which is full red.
			if (val2 == 255) {
				rgbFrame.origframe[idx] = -1; // Red channel
				rgbFrame.origframe[idx + 1] = 0; // Green channel
				rgbFrame.origframe[idx + 2] = 0; // Blue channel
			} else {
				rgbFrame.origframe[idx] = (byte) val2;
				rgbFrame.origframe[idx + 1] = (byte) val2;
				rgbFrame.origframe[idx + 2] = (byte) val2;
			}
		}
	}
}
