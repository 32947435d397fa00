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
	 * The map is static, so every instance shares it, and putAll on any instance copies into that
	 * same map.
	 */
	private static final HashMap<Integer, FrameListForBand> predictionData = new HashMap<>();
}
