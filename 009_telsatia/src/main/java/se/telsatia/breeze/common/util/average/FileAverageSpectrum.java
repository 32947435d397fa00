/*
 * Computes the per-band mean of the pixels inside a shape by reading one raw frame per row of the
 * shape's bounding box, starting at the box's top row. For each row it builds a mask row. It then
 * either passes the frame through RtFramePredictor and sums float blocks, or sums the raw frame's
 * typed arrays directly. Pixels whose bands all hold the same value are skipped. Worker threads
 * keep their own sums and merge them into shared totals under a lock, and the static flag makes
 * getting and update refuse to start while one of them is already running.
 */
package se.telsatia.breeze.common.util.average;

import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.entry.measurement.MeasurementFileLocation;
import se.telsatia.breeze.common.frame.ByteFrame;
import se.telsatia.breeze.common.frame.DoubleFrame;
import se.telsatia.breeze.common.frame.FloatFrame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.frame.ShortFrame;
import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.realtime.segmentation.SampleImageMask;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.raw.FrameReader;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.RtThreader;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;

public class FileAverageSpectrum {

	public interface OnSpectrum {
		void onSpectrum(float[] spectrum);
	}
	
	/**
	 * Set while getting or update runs; either one returns early when it is already set, but
	 * perform itself never checks it.
	 */
	public static boolean gettingSpectrum = false;
	
	/**
	 * Returns null without reading anything when the flag is set; the finally block clears the
	 * flag even if perform throws.
	 */
	public static float[] getting(BreezeProgress progress, Measurement measure, RtFramePredictor.RefSettings refSettings, Shape shape) {
		if (gettingSpectrum) {
			return null;
		}
		gettingSpectrum = true;
		try {
			return perform(progress, measure, refSettings, shape);
		} finally {
			gettingSpectrum = false;
		}
	}

	/**
	 * The data check runs before the flag is set, so that exception leaves the flag clear; the
	 * loop walks a copy of the list, so changes to samples during the loop do not disturb
	 * iteration, and each sample's path gets its own average, possibly null.
	 */
	public static void update(BreezeProgress progress, Measurement measure, RtFramePredictor.RefSettings refSettings, List<Sample> samples) {
		if (gettingSpectrum) {
			return;
		}
		if (!measure.hasData()) {
			throw new RuntimeException("Measurement has no data");
		}
		gettingSpectrum = true;
		try {
			for (Sample sample : new ArrayList<>(samples)) {
				float[] spectrum = perform(progress, measure, refSettings, sample.getSamplePath().getOrCreateGeneralPath());
				sample.getSamplePath().setAverageProfile(spectrum);
			}
		} finally {
			gettingSpectrum = false;
		}
	}

	public static float[] perform(BreezeProgress progress, Measurement measure, Shape path) {
		// Uses the measurement's own reference settings, requested with a null argument.
		return perform(progress, measure, measure.getRefSettings(null), path);
	}

	public static float[] perform(BreezeProgress progress, Measurement measurement, RtFramePredictor.RefSettings refSettings, Shape path) {
		if (path == null || measurement == null) {
			return null;
		}
		RawFile rawFile = measurement.rawFile();
		RawHeader rawHeader = rawFile.header();
		final int bands = rawHeader.bandCount().value;
		final int totalWidth = rawHeader.pixelWidth().value;
		Rectangle bounds = path.getBounds();
		// A box starting left of or above the image, or with no area, yields null before any file
		// reading.
		if (bounds.y < 0 || bounds.x < 0 || bounds.width == 0 || bounds.height == 0) {
			return null;
		}
		final double[] globalSum = new double[bands];
		final LongAdder globalPixelCount = new LongAdder();
		final Object syncLock = new Object();

		// One progress step per bounds row, including rows whose frame is null.
		progress.setMaximumAndReset(bounds.height);

		// Determine if references should be applied
		RtFramePredictor framePredictor = null;
		SpectralReference.WhiteReference whiteRef = null;
		SpectralReference.DarkReference darkRef = null;
		// References are applied only when the measurement has them and conversion is not None;
		// otherwise predictor stays null and the raw path is taken.
		if (measurement.hasReferences() && !refSettings.convertTo.equals(RtFramePredictor.ReferenceConvertTo.None)) {
			MaxSignal maxSignal = measurement.getMetaProperties().getMaxSignal(new MaxSignal(0.0F));
			framePredictor = new RtFramePredictor(progress, rawHeader.bandCount(), rawHeader.pixelWidth(), rawHeader.bandNames(), maxSignal,
				new RtFramePredictor.FramePoolSettings(false), measurement.getWorkflow(), refSettings);
			// A missing white or dark reference file is replaced by an empty reference object, so
			// the predictor always receives both.
			if (framePredictor.getReferenceType().using()) {
				whiteRef = new MeasurementFileLocation.WhiteRef().file(measurement).exists()
					? measurement.whiteReference() : new SpectralReference.EmptyWhiteReference();
				darkRef = new MeasurementFileLocation.DarkRef().file(measurement).exists()
					? measurement.darkReference() : new SpectralReference.EmptyDarkReference();
			}
		}
		// Final copies so the anonymous RtThreader classes can capture them.
		final SpectralReference.WhiteReference whiteRefFinal = whiteRef;
		final SpectralReference.DarkReference darkRefFinal = darkRef;
		final RtFramePredictor predictorFinal = framePredictor;

		try (FrameReader.FrameIterator iterator = new FrameReader(rawFile.file(), rawHeader, rawFile.getBadPixels()).iterator()) {
			// Frame y of the loop is image row bounds.y + y.
			iterator.skip(bounds.y);
			// The mask is indexed relative to the bounds, row-major with bounds.width per row.
			final SampleImageMask mask = new SampleImageMask(path, bounds);

			for (int y = 0; y < bounds.height; y++) {
				final RawFrame rawFrame = iterator.next();
				// A null frame still advances progress but contributes no pixels.
				if (rawFrame == null) {
					progress.incStep();
					continue;
				}

				// Each row's mask is read once here so the threads only read a plain array; for
				// width 10 and y = 2 this reads mask indices 20 to 29.
				final boolean[] maskRow = new boolean[bounds.width];
				int maskPixOff = y * bounds.width;
				for (int i = 0; i < bounds.width; i++) {
					maskRow[i] = mask.hasData(maskPixOff + i);
				}

				if (predictorFinal != null) {
					// --- Predictor path: working with RtFrame (float data) ---
					RtFrame rtFrame = predictorFinal.apply(rawFrame, 0L,
							whiteRefFinal, darkRefFinal, measurement).getReferenceOrRawFrame();

					// RtThreader over blocks
					new RtThreader() {
						// Handles blocks i up to end; each thread sums locally and locks at most
						// once.
						protected void doOp(boolean hasNext, int i, int end) {
							double[] threadSum = new double[bands];
							long threadCount = 0;

							for (int b = i; b < end; b++) {
								float[] dataColumns = rtFrame.floatMatrix[b].data;
								int blockPixOff = rtFrame.blockOffset[b];
								int columns = rtFrame.floatMatrix[b].columns;

								for (int columnPos = 0; columnPos < columns; columnPos++) {
									// Converts a block column to a bounds-relative column; with
									// block offset 100, column 5 and bounds.x 103, xRel is 2.
									int xRel = blockPixOff + columnPos - bounds.x;
									if (xRel < 0 || xRel >= bounds.width || !maskRow[xRel]) {
										continue;
									}
									// Block data is pixel-interleaved: the bands of one column sit
									// contiguously at columnPos * bands.
									int pixI = columnPos * bands;

									if (hasVarianceRt(dataColumns, pixI, bands)) {
										for (int k = 0; k < bands; k++) {
											threadSum[k] += dataColumns[pixI + k];
										}
										threadCount++;
									}
								}
							}

							if (threadCount > 0) {
								synchronized (syncLock) {
									for (int k = 0; k < bands; k++) globalSum[k] += threadSum[k];
									globalPixelCount.add(threadCount);
								}
							}
						}
					}.execute(rtFrame.blocks);

				} else {
					// --- Raw path: work directly with rawFrame without going through RtFrame ---
					new RtThreader() {
						// Here i and end are bounds-relative columns, split across threads over
						// bounds.width.
						protected void doOp(boolean hasNext, int i, int end) {
							double[] threadSum = new double[bands];
							long threadCount = accumulateRawSegment(rawFrame, bounds,
								i, end, totalWidth, bands, threadSum, maskRow);

							if (threadCount > 0) {
								synchronized (syncLock) {
									for (int k = 0; k < bands; k++) globalSum[k] += threadSum[k];
									globalPixelCount.add(threadCount);
								}
							}
						}
					}.execute(bounds.width);
				}
				progress.incStep();
			}
		} catch (Exception e) {
			// Any read or processing failure, including from the predictor, surfaces unchecked.
			throw new RuntimeException(e);
		}

		// Result averaging
		long totalPixels = globalPixelCount.sum();
		// Divides each band's sum by the pixel count; band sums of 300 over 3 pixels give 100.
		// Returns null when no pixel passed the mask and equality checks.
		if (totalPixels > 0) {
			float[] result = new float[bands];
			double invCount = 1.0 / totalPixels;
			for (int k = 0; k < bands; k++) {
				result[k] = (float) (globalSum[k] * invCount);
			}
			return result;
		}
		return null;
	}

	/**
	 * Processes pixel range [pStart, pEnd) in raw frame, adding band values
	 * to threadSum for pixels that pass the mask and variance check.
	 */
	private static long accumulateRawSegment(RawFrame rawFrame, Rectangle bounds,
											 int pStart, int pEnd, int totalWidth, int bands, double[] threadSum, boolean[] maskRow) {
		// Raw arrays are band-major, [band][column]; here xRel is the absolute image column
		// bounds.x + p, while p indexes maskRow. A frame of any other type adds nothing and
		// returns 0.
		long count = 0;
		int xBase = bounds.x;

		if (rawFrame instanceof ShortFrame) {
			short[][] rawData = ((ShortFrame) rawFrame).origframe;
			for (int p = pStart; p < pEnd; p++) {
				int xRel = xBase + p;
				// Columns at or past the image width are skipped, since the bounds may extend
				// beyond the right edge.
				if (xRel >= totalWidth || !maskRow[p]) continue;
				if (hasVarianceShort(rawData, xRel, bands)) {
					for (int k = 0; k < bands; k++) {
						// Masking reads 16-bit samples as unsigned, so a stored (short) -1 adds
						// 65535.
						threadSum[k] += (rawData[k][xRel] & 0xFFFF);
					}
					count++;
				}
			}
		} else if (rawFrame instanceof FloatFrame) {
			float[][] rawData = ((FloatFrame) rawFrame).origframe;
			for (int p = pStart; p < pEnd; p++) {
				int xRel = xBase + p;
				if (xRel >= totalWidth || !maskRow[p]) continue;
				if (hasVarianceFloat(rawData, xRel, bands)) {
					for (int k = 0; k < bands; k++) {
						threadSum[k] += rawData[k][xRel];
					}
					count++;
				}
			}
		} else if (rawFrame instanceof ByteFrame) {
			byte[][] rawData = ((ByteFrame) rawFrame).origframe;
			for (int p = pStart; p < pEnd; p++) {
				int xRel = xBase + p;
				if (xRel >= totalWidth || !maskRow[p]) continue;
				if (hasVarianceByte(rawData, xRel, bands)) {
					for (int k = 0; k < bands; k++) {
						// Masking reads bytes as unsigned, so a stored (byte) -1 adds 255.
						threadSum[k] += (rawData[k][xRel] & 0xFF);
					}
					count++;
				}
			}
		} else if (rawFrame instanceof DoubleFrame) {
			double[][] rawData = ((DoubleFrame) rawFrame).origframe;
			for (int p = pStart; p < pEnd; p++) {
				int xRel = xBase + p;
				if (xRel >= totalWidth || !maskRow[p]) continue;
				if (hasVarianceDouble(rawData, xRel, bands)) {
					for (int k = 0; k < bands; k++) {
						threadSum[k] += rawData[k][xRel];
					}
					count++;
				}
			}
		}
		return count;
	}

	/** Variance check in RtFrame (float[] data). */
	private static boolean hasVarianceRt(float[] data, int pixI, int bands) {
		// True as soon as any band differs from band 0; a pixel with every band equal, such as all
		// zeros, is excluded, and with a single band no pixel ever passes.
		float first = data[pixI];
		for (int k = 1; k < bands; k++) {
			if (data[pixI + k] != first) return true;
		}
		return false;
	}

	/** Variance checks for raw frames. */
	private static boolean hasVarianceShort(short[][] data, int xRel, int bands) {
		// Compares signed values, which gives the same equality result as the unsigned reading
		// used when summing.
		short first = data[0][xRel];
		for (int k = 1; k < bands; k++) {
			if (data[k][xRel] != first) return true;
		}
		return false;
	}

	private static boolean hasVarianceFloat(float[][] data, int xRel, int bands) {
		float first = data[0][xRel];
		for (int k = 1; k < bands; k++) {
			if (data[k][xRel] != first) return true;
		}
		return false;
	}

	private static boolean hasVarianceByte(byte[][] data, int xRel, int bands) {
		byte first = data[0][xRel];
		for (int k = 1; k < bands; k++) {
			if (data[k][xRel] != first) return true;
		}
		return false;
	}

	private static boolean hasVarianceDouble(double[][] data, int xRel, int bands) {
		double first = data[0][xRel];
		for (int k = 1; k < bands; k++) {
			if (data[k][xRel] != first) return true;
		}
		return false;
	}
}
