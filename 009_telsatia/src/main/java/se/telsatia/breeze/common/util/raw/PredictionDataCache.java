/*
 * Keeps prediction band data in a process-wide cache keyed by measurement id and band index,
 * reading missing bands from the measurement's prediction raw file through FrameListFromRaw. Every
 * public method is static synchronized, so the shared map and size counter change under one lock.
 * When a load would push the counted size over the limit, the whole cache is cleared first, and
 * the newly loaded bands are then stored.
 */
package se.telsatia.breeze.common.util.raw;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import se.telsatia.breeze.common.frame.FloatFrame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.entry.measurement.Measurement;

public class PredictionDataCache {

	/**
	 * Equality and hash use both the measurement id and the band index, so each band of each
	 * measurement has its own entry.
	 */
	private static class PredictionDataKey {
		public PredictionDataKey(String measurementId, int bandIndex) {
			this.measurementId = measurementId;
			this.bandIndex = bandIndex;
		}

		@Override
		public boolean equals(Object object) {
			if (object instanceof PredictionDataKey) {
				PredictionDataKey other = (PredictionDataKey) object;
				return measurementId.equals(other.measurementId) && bandIndex == other.bandIndex; 
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Objects.hash(measurementId, bandIndex);
		}

		public String measurementId;
		public int bandIndex;
	}
	private static final HashMap<PredictionDataKey, FrameListForBand> predictionDataByBand = new HashMap<>();

	private static long sizeUsed = 0;
	/**
	 * The long literal keeps 5000 * 1000000 = 5,000,000,000 from overflowing int; sizeUsed is
	 * compared against it in the units that totalDataSize() returns.
	 */
	private static final long maxSize = 5000L * 1000000L;

	public static synchronized PredictionData getPredictionDataLayers(Measurement measurement, int[] bandIndexes) {
		File hdrFile = measurement.getPredictionHdrFile();
		// Bands not yet cached; all of them are read through one FrameListFromRaw.
		List<Integer> msyIndexes = new ArrayList<>();
		HashMap<Integer, FrameListForBand> cachedBands = new HashMap<>();
		for (int bandIndex : bandIndexes) {
			PredictionDataKey key = new PredictionDataKey(measurement.getUid(), bandIndex);
			if (!predictionDataByBand.containsKey(key)) {
				msyIndexes.add(bandIndex);
			} else {
				cachedBands.put(bandIndex, predictionDataByBand.get(key));
			}
		}
		if (!msyIndexes.isEmpty()) {
			RawHeader header = new RawHeader(hdrFile);
			FrameListFromRaw framesFromRaw = new FrameListFromRaw(measurement.getPredictionRawFile(),
					header, msyIndexes.stream().mapToInt(Integer::intValue).toArray());
			long additionalSizeUsed = framesFromRaw.totalDataSize();
			if (sizeUsed + additionalSizeUsed > maxSize) {
				// Clearing may drop bands found cached above; they are still returned from
				// cachedBands.
				clearCache();
			}
			// Row layerIndex of each frame is taken as the band at the same position in
			// msyIndexes, so each missing band makes one pass over the frames and adds that row
			// from every frame.
			for (int layerIndex = 0; layerIndex < msyIndexes.size(); layerIndex++) {
				FrameListForBand frames = new FrameListForBand();
				Integer bandIndex = msyIndexes.get(layerIndex);
				for (RawFrame frameAbstract : framesFromRaw) {
					// The cast requires the prediction file to decode to float frames.
					FloatFrame frame = (FloatFrame) frameAbstract;
					float[] data = frame.origframe[layerIndex];
					frames.add(data);
				}
				PredictionDataKey key = new PredictionDataKey(measurement.getUid(), bandIndex);
				predictionDataByBand.put(key, frames);
			}
			sizeUsed += additionalSizeUsed;
		}
		PredictionData predictionData = new PredictionData();
		for (int bandIndex : bandIndexes) {
			PredictionDataKey key = new PredictionDataKey(measurement.getUid(), bandIndex);
			// Takes the cache entry when present, and otherwise the entry found before any
			// clearing.
			predictionData.put(bandIndex, predictionDataByBand.getOrDefault(key, cachedBands.get(bandIndex)));
		}
		return predictionData;
	}

	/**
	 * Returns null when the measurement has no prediction header file; otherwise it loads the
	 * single band on a cache miss.
	 */
	public static synchronized FrameListForBand getPredictionDataLayer(Measurement measurement, int index) {
		File hdrFile = measurement.getPredictionHdrFile();
		if (!hdrFile.exists()) {
			return null;
		}

		PredictionDataKey key = new PredictionDataKey(measurement.getUid(), index);
		FrameListForBand frames = predictionDataByBand.get(key);
		if (frames == null) {
			RawHeader header = new RawHeader(hdrFile);
			FrameListFromRaw framesFromRaw = new FrameListFromRaw(measurement.getPredictionRawFile(),
					header, new int[] { index });
			long additionalSizeUsed = framesFromRaw.totalDataSize();
			if (sizeUsed + additionalSizeUsed > maxSize) {
				clearCache();
			}
			frames = new FrameListForBand();
			for (RawFrame frameAbstract : framesFromRaw) {
				FloatFrame frame = (FloatFrame) frameAbstract;
				// With only one band requested, that band is row 0 of each frame.
				float[] data = frame.origframe[0];
				frames.add(data);
			}
			sizeUsed += additionalSizeUsed;
			predictionDataByBand.put(key, frames);
		}
		return predictionDataByBand.get(key);
	}

	public static synchronized void clearCache() {
		predictionDataByBand.clear();
		sizeUsed = 0;
	}
}
