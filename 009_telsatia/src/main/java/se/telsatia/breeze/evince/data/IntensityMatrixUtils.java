/*
 * Builds a frame-by-pixel "Max percent" matrix from a spectral reference. Each raw sample has its
 * dark level subtracted, is multiplied by a per-band, per-pixel weight from reMatrixInv, and is
 * divided by the headroom between the maximum signal and the dark level. The largest result across
 * bands is kept for each pixel. RtThreader's execute(frames.size()) hands doOp row ranges. Each
 * call uses its own scratch arrays and writes only its own rows of the shared matrix. Four
 * type-specific loops apply the same logic, and finalizeValue turns the kept fraction into a
 * percentage.
 */
package se.telsatia.breeze.evince.data;

import java.util.List;

import no.uib.cipr.matrix.Matrix;

import se.telsatia.breeze.common.frame.ByteFrame;
import se.telsatia.breeze.common.frame.DoubleFrame;
import se.telsatia.breeze.common.frame.FloatFrame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.frame.ShortFrame;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.RtThreader;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;

public class IntensityMatrixUtils {

	/**
	 * Returns null when ref is null or exits() is false. reMatrixInv and the dark frame must have
	 * at least bandCount rows of at least pixelWidth values.
	 */
	public static AbstractDataMatrix createIntensityMatrix(SpectralReference ref, FloatFrame darkFrame,
			float[][] reMatrixInv, MaxSignal maxSignal) {
		if (ref != null && ref.exits()) {

			// Without a MaxSignal, samples at or above 65534 count as saturated.
			float maxSignalD = 65534;
			if (maxSignal != null) {
				maxSignalD = maxSignal.maxPixelValue();
			}
			List<RawFrame> frames = ref.readFrames();

			RawHeader header = ref.header();
			final int bandCount = header.bandCount().value;
			final int pixelWidth = header.pixelWidth().value;
			float[][] avgDark = getOrCreate(darkFrame, bandCount, pixelWidth);

			final float[][] invDiffs = new float[bandCount][pixelWidth];
			for (int b = 0; b < bandCount; ++b) {
				float[] avgdc = avgDark[b];
				float[] invDiffb = invDiffs[b];
				for (int p = 0; p < pixelWidth; ++p) {
					float diff = maxSignalD - avgdc[p];
					// The result is the reciprocal of the headroom. For example, max 65534 and
					// dark 534 give 1/65000. A dark level at or above max yields 0, so that pixel
					// can only score 0 or saturate.
					invDiffb[p] = diff > 0 ? 1f / diff : 0f;
				}
			}

			final SpectralMatrixCache.SpectralIntensityMatrix matrix = new SpectralMatrixCache.SpectralIntensityMatrix(
					ref, frames.size(), pixelWidth, "Max percent");
			final Matrix mtx = matrix.getInternalMatrixPublic();
			// The anonymous subclass can only capture effectively final locals, hence this copy.
			final float maxSigFinal = maxSignalD;

			new RtThreader() {

				@Override
				protected void doOp(boolean parallell, int from, int toExclusive) {
					float[] finalres = new float[pixelWidth];
					boolean[] saturated = new boolean[pixelWidth];

					for (int row = from; row < toExclusive; ++row) {
						RawFrame frame = frames.get(row);

						// The process methods only raise finalres and set saturated flags, so both
						// must be cleared for every row.
						for (int i = 0; i < pixelWidth; ++i) {
							finalres[i] = 0;
							saturated[i] = false;
						}
						if (frame instanceof ShortFrame sf) {
							processShort(sf.origframe, pixelWidth, bandCount, maxSigFinal, avgDark, reMatrixInv, invDiffs,
									finalres, saturated);
						} else if (frame instanceof FloatFrame ff) {
							processFloat(ff.origframe, pixelWidth, bandCount, maxSigFinal, avgDark, reMatrixInv, invDiffs,
									finalres, saturated);
						} else if (frame instanceof ByteFrame bf) {
							processByte(bf.origframe, pixelWidth, bandCount, maxSigFinal, avgDark, reMatrixInv, invDiffs,
									finalres, saturated);
						} else if (frame instanceof DoubleFrame df) {
							processDouble(df.origframe, pixelWidth, bandCount, maxSigFinal, avgDark, reMatrixInv,
									invDiffs, finalres, saturated);
						} else {
							// Aborts the whole build on any other frame type.
							throw new RuntimeException("Unsupported frame type: " + frame.getClass().getName());
						}

						for (int pi = 0; pi < pixelWidth; ++pi) {
							mtx.set(row, pi, finalizeValue(saturated[pi], finalres[pi]));
						}
					}
				}
			}.execute(frames.size());

			return matrix;
		}
		return null;
	}

	/**
	 * Scans every band for each pixel. A sample at or above maxSignalF marks the pixel saturated
	 * and excludes it from later bands. A dark-subtracted value of zero or less contributes
	 * nothing. For example, sample 33034, dark 534, weight 1 and max 65534 give 32500/65000 = 0.5.
	 */
	private static void processShort(short[][] orig, int pixelWidth, int bandCount, float maxSignalF, float[][] avgDark,
			float[][] reflMatrix, float[][] invDiffs, float[] finalres, boolean[] saturated) {
		for (int b = 0; b < bandCount; b++) {
			short[] origb = orig[b];
			float[] avgdc = avgDark[b];
			float[] rist = reflMatrix[b];
			float[] invDiffb = invDiffs[b];
			for (int p = 0; p < pixelWidth; ++p) {
				if (saturated[p]) {
					continue;
				}
				// The mask reads the short as unsigned, giving 0..65535.
				float val = origb[p] & 0xFFFF;
				if (val >= maxSignalF) {
					saturated[p] = true;
					continue;
				}

				val -= avgdc[p];
				if (val <= 0) {
					continue;
				}
				val *= rist[p];
				val *= invDiffb[p];
				// The cap keeps an unsaturated pixel below the value 100, which finalizeValue
				// reserves for saturation.
				if (val > 0.99f) {
					val = 0.99f;
				}
				if (val > finalres[p]) {
					finalres[p] = val;
				}
			}
		}
	}

	/**
	 * Same logic as processShort, with samples used as they are.
	 */
	private static void processFloat(float[][] orig, int pixelWidth, int bandCount, float maxSignalF, float[][] avgDark,
			float[][] reflMatrix, float[][] invDiffs, float[] finalres, boolean[] saturated) {
		for (int b = 0; b < bandCount; b++) {
			float[] origb = orig[b];
			float[] avgdc = avgDark[b];
			float[] rist = reflMatrix[b];
			float[] invDiffb = invDiffs[b];
			for (int p = 0; p < pixelWidth; ++p) {
				if (saturated[p]) {
					continue;
				}
				float val = origb[p];
				if (val >= maxSignalF) {
					saturated[p] = true;
					continue;
				}

				val -= avgdc[p];
				if (val <= 0) {
					continue;
				}
				val *= rist[p];
				val *= invDiffb[p];
				if (val > 0.99f) {
					val = 0.99f;
				}
				if (val > finalres[p]) {
					finalres[p] = val;
				}
			}
		}
	}

	/**
	 * Same logic as processShort, with bytes read as unsigned 0..255. Under the default maximum,
	 * such samples never saturate.
	 */
	private static void processByte(byte[][] orig, int pixelWidth, int bandCount, float maxSignalF, float[][] avgDark,
			float[][] reflMatrix, float[][] invDiffs, float[] finalres, boolean[] saturated) {
		for (int b = 0; b < bandCount; b++) {
			byte[] origb = orig[b];
			float[] avgdc = avgDark[b];
			float[] rist = reflMatrix[b];
			float[] invDiffb = invDiffs[b];
			for (int p = 0; p < pixelWidth; ++p) {
				if (saturated[p]) {
					continue;
				}
				float val = origb[p] & 0xFF;
				if (val >= maxSignalF) {
					saturated[p] = true;
					continue;
				}
				val -= avgdc[p];
				if (val <= 0) {
					continue;
				}
				val *= rist[p];
				val *= invDiffb[p];
				if (val > 0.99f) {
					val = 0.99f;
				}
				if (val > finalres[p]) {
					finalres[p] = val;
				}
			}
		}
	}
	
	/**
	 * Same logic as processShort, after narrowing each sample to float.
	 */
	private static void processDouble(double[][] orig, int pixelWidth, int bandCount, float maxSignalF,
			float[][] avgDark, float[][] reflMatrix, float[][] invDiffs, float[] finalres, boolean[] saturated) {
		for (int b = 0; b < bandCount; b++) {
			double[] origb = orig[b];
			float[] avgdc = avgDark[b];
			float[] rist = reflMatrix[b];
			float[] invDiffb = invDiffs[b];
			for (int p = 0; p < pixelWidth; ++p) {
				if (saturated[p]) {
					continue;
				}
				float val = (float) origb[p];
				if (val >= maxSignalF) {
					saturated[p] = true;
					continue;
				}
				val -= avgdc[p];
				if (val <= 0) {
					continue;
				}
				val *= rist[p];
				val *= invDiffb[p];
				if (val > 0.99f) {
					val = 0.99f;
				}
				if (val > finalres[p]) {
					finalres[p] = val;
				}
			}
		}
	}


	/**
	 * Saturated pixels become 100 and values of zero or less become 0. Any other value is
	 * multiplied by 100 and clamped to the range 0.5 to 99.9. For example, 0.5 gives 50, and 0.003
	 * gives 0.3, which is raised to 0.5 so that a weak positive signal stays distinguishable from
	 * none.
	 */
	private static float finalizeValue(boolean saturated, float unscaledValue) {
		float scaledValue = 0;
		if (saturated) {
			scaledValue = 100f;
		} else {
			if (unscaledValue <= 0) {
				scaledValue = 0;
			} else {
				scaledValue = 100f * unscaledValue;
				if (scaledValue < 0.5f) {
					scaledValue = 0.5f;
				} else if (scaledValue >= 100f) {
					scaledValue = 99.9f;
				}
			}
		}
		return scaledValue;
	}

	/**
	 * Returns the dark frame's own array rather than a copy. Without a dark frame, it returns an
	 * all-zero array, so raw samples are used undarkened.
	 */
	private static float[][] getOrCreate(FloatFrame darkFrame, final int bandCount, final int pixelWidth) {
		float[][] avgDark;
		if (darkFrame != null) {
			avgDark = darkFrame.origframe;
		} else {
			avgDark = new float[bandCount][pixelWidth];
		}
		return avgDark;
	}

}
