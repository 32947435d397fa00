package se.telsatia.breeze.common.util;

import java.util.List;

import se.telsatia.breeze.common.frame.ByteFrame;
import se.telsatia.breeze.common.frame.DoubleFrame;
import se.telsatia.breeze.common.frame.FloatFrame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.frame.ShortFrame;

/**
 * An AverageFrame object contains the mean of all spectra of a Frame object.
 */
public class AverageFrame extends FloatFrame {

	/**
	 * Constructor, creates an AverageFrame object from a list of RawFrame objects
	 * @param rawFrames frames to be averaged
	 */
	public AverageFrame(List<? extends RawFrame> rawFrames) {
		// Size and bands come from the first frame. All frames must have the same dimensions, and
		// an empty list throws.
		super(rawFrames.get(0).getRows(), rawFrames.get(0).getColumns(), rawFrames.get(0).getBandNames());

		int rows = this.rows.value;
		int columns = this.columns.value;
		
		// Iterate frames and add up pixel values
		for(RawFrame frame : rawFrames) {
			if(frame instanceof ByteFrame byteFrame) {
				byte [] [] bframe = byteFrame.origframe;
				for (int i = 0; i < rows; i++) {
					float[] row = origframe[i];
					byte[] irow = bframe[i];
					for (int j = 0; j < columns; j++) {
						// Masking reads the bytes as unsigned 0..255, so high values are not
						// summed as negative numbers.
						row[j] += 0xFF & irow[j];
					}
				}
			} else if(frame instanceof ShortFrame shortFrame) {
				short [] [] sframe = shortFrame.origframe;
				for (int i = 0; i < rows; i++) {
					float[] row = origframe[i];
					short[] irow = sframe[i];
					for (int j = 0; j < columns; j++) {
						// Masking reads the shorts as unsigned 0..65535.
						row[j] += 0xFFFF & irow[j];
					}
				}
			} else if(frame instanceof FloatFrame floatFrame) {
				float [] [] sframe = floatFrame.origframe;
				for (int i = 0; i < rows; i++) {
					float[] row = origframe[i];
					float[] irow = sframe[i];
					for (int j = 0; j < columns; j++) {
						row[j] += irow[j];
					}
				}
			} else if(frame instanceof DoubleFrame doubleFrame) {
				double [] [] sframe = doubleFrame.origframe;
				for (int i = 0; i < rows; i++) {
					float[] row = origframe[i];
					double[] irow = sframe[i];
					for (int j = 0; j < columns; j++) {
						row[j] += (float) irow[j];
					}
				}
			} else {
				throw new RuntimeException("Frame type not supported");
			}
		}

		// Calculate the mean
		float divisor = 1 / (float) rawFrames.size();
		for (int i = 0; i < rows; i++) {
			float[] row = origframe[i];
			for (int j = 0; j < columns; j++) {
				row[j] *= divisor;
			}
		}
	}

	/**
	 * Calculates the average spectrum from a list of RawFrame objects
	 * @param rawFrames RawFrame objects to use in calculating the average spectrum
	 * @return the average spectrum
	 */
	public static float[] computeAverageSpectrum(List<RawFrame> rawFrames) {
		if (rawFrames == null || rawFrames.isEmpty()) {
			throw new IllegalArgumentException("frames must not be null or empty");
		}
		final RawFrame firstFrame = rawFrames.get(0);
		final int columns = firstFrame.getColumns().value;
		final int rows = firstFrame.getRows().value;

		// Each entry sums one row over every column of every frame. Doubles keep precision over
		// many additions.
		double[] sums = new double[rows];	// Store this as doubles to be able to hold more digits

		// Iterate all frames and sum up each pixel
		for (RawFrame rawFrame : rawFrames) {
			if (rawFrame instanceof ByteFrame bf) {
				byte[][] rawpixels = bf.origframe;
				for (int x = 0; x < rows; x++) {
					byte[] row = rawpixels[x];
					for (int y = 0; y < columns; y++) {
						sums[x] += 0xFF & row[y];
					}
				}
			} else if (rawFrame instanceof ShortFrame sf) {
				short[][] rawpixels = sf.origframe;
				for (int x = 0; x < rows; x++) {
					short[] row = rawpixels[x];
					for (int y = 0; y < columns; y++) {
						sums[x] += 0xFFFF & row[y];
					}
				}
			} else if (rawFrame instanceof FloatFrame ff) {
				float[][] rawpixels = ff.origframe;
				for (int x = 0; x < rows; x++) {
					float[] row = rawpixels[x];
					for (int y = 0; y < columns; y++) {
						sums[x] += row[y];
					}
				}
			} else if (rawFrame instanceof DoubleFrame df) {
				double[][] rawpixels = df.origframe;
				for (int x = 0; x < rows; x++) {
					double[] row = rawpixels[x];
					for (int y = 0; y < columns; y++) {
						sums[x] += row[y];
					}
				}
			} else {
				throw new RuntimeException("Frame type not supported");
			}
		}
		
		// Calculate means
		float divisor = 1f / (rawFrames.size() * columns);
		float[] averageSpectrum = new float[rows];
		for (int i = 0; i < rows; i++) {
			averageSpectrum[i] = (float) (sums[i] * divisor);
		}
		return averageSpectrum;
	}

}
