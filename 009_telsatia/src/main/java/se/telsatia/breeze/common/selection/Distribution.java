package se.telsatia.breeze.common.selection;

import java.util.ArrayList;
import java.util.List;

/**
 * A class for representing a one-dimensional distribution of values. It wraps an array of
 * Bin instances, having zero side length in all but in one dimension. It also has a
 * getBinIdx() method that takes a value and returns the corresponding array index.
 *
 */
public class Distribution {

	private Bin[] bins;
	int nrOfBins;
	float binInterval;
	private float minValue;
	private float maxValue;

	/**
	 * Constructor who takes a sorted list of MtSamples and a data dimension index
	 * plus a bin width value
	 *
	 * @param samples sorted list of samples
	 * @param valueIdx index of data having a value
	 * @param binInterval bin width
	 */
	public Distribution(ArrayList<MtSample> samples, int valueIdx, float binInterval) {
		// The samples must be sorted by valueIdx; min and max are read from the first and last
		// entries.
		initBins(samples, valueIdx, binInterval);
		calcBins(samples, valueIdx);
	}

	/**
	 * Constructor who takes a sorted list of MtSamples and a data dimension index
	 * plus the number of bins
	 *
	 * @param samples sorted list of samples
	 * @param valueIdx index of data having a value
	 * @param nrOfBins number of bins
	 */
	public Distribution(ArrayList<MtSample> samples, int valueIdx, int nrOfBins) {
		this.nrOfBins = nrOfBins;
		initBins(samples, valueIdx);
		calcBins(samples, valueIdx);
	}

	/**
	 * Calculate sample assignment for all bins.
	 *
	 * @param samples sorted list of samples
	 * @param valueIdx index of data having a value
	 * @return always true
	 */
	public final boolean calcBins(ArrayList<MtSample> samples, int valueIdx)
	{
		int i;
		int j = 0;
		int n = samples.size();
		MtSample s = null;

		for (i = 0; i < nrOfBins; i++)
		{
			List<MtSample> binned = new ArrayList();
			float min = minValue + binInterval * i;
			float max = minValue + binInterval * (i + 1);
			Bin bin = new Bin(min, max);

			// Bins are filled by one pass over the sorted list; each sample goes to the first bin
			// whose upper edge is at or above its value, so a value equal to an edge lands in the
			// lower bin. The last bin takes all remaining samples.
			while (j < n && (i == nrOfBins - 1 || samples.get(j).getValue(valueIdx) <= minValue + binInterval * (i + 1)))
			{
				binned.add(samples.get(j));
				j++;

			}
			bin.setSamples(binned);
			bins[i] = bin;
		}
		return true;
	}

	public Bin getBin(int i) {
		return bins[i];
	}

	/**
	 * Values at maxValue may map to index bins.length, so the result is clamped to the last bin.
	 */
	public int getBinIdx(double y) {
		return Math.min((int) ((y - minValue) / binInterval), nrOfBins - 1);
	}

	public float getBinInterval() {
		return binInterval;
	}

	private void initBins(ArrayList<MtSample> samples, int valueIdx) {
		bins = new Bin[nrOfBins];

		minValue = (float) samples.get(0).getValue(valueIdx);
		maxValue = (float) samples.get(samples.size() - 1).getValue(valueIdx);
		// With min 0, max 10 and 4 bins the width is 2.5; if all values are equal it is 0.
		binInterval = (maxValue - minValue) / nrOfBins;
	}

	private void initBins(ArrayList<MtSample> samples, int valueIdx, float binInterval) {
		this.binInterval = binInterval;

		minValue = (float) samples.get(0).getValue(valueIdx);
		maxValue = (float) samples.get(samples.size() - 1).getValue(valueIdx);

		// With range 10 and width 3 this gives ceil(3.33) = 4 bins, the last reaching past
		// maxValue.
		nrOfBins = (int) Math.ceil((maxValue - minValue) / binInterval);

		bins = new Bin[nrOfBins];
	}
}
