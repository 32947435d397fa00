package se.telsatia.breeze.common.util.raw;

import java.util.HashMap;

public class PredictionData {
	public FrameListForBand selectBand(int bandindex) {
		return predictionData.get(bandindex);
	}
	public void put(int i, FrameListForBand value) {
		predictionData.put(i, value);
	}
	public void putAll(PredictionData predictionData) {
		this.predictionData.putAll(predictionData.getAll());
	}
	public HashMap<Integer, FrameListForBand> getAll() {
		return predictionData;
	}
	/**
	 * Each instance holds its own map, and putAll copies the other instance's entries into
	 * this instance's map.
	 */
	private final HashMap<Integer, FrameListForBand> predictionData = new HashMap<>();
}
