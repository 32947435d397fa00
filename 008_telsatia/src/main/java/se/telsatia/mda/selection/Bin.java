package se.telsatia.mda.selection;

import java.util.ArrayList;
import java.util.List;

/**
 * A cell of a grid: one min/max interval per grid dimension plus the samples that fall inside it.
 */
public class Bin {

	private int[] idxArr;

	/**
	 * One float array {min, max} per grid dimension (list index).
	 */
	private final ArrayList<float[]> minMaxList;

	private List<MtSample> samples;

	/**
	 * Copy of the intervals and index of a bin; the copy starts with no samples.
	 */
	public Bin(Bin bin) {
		idxArr = bin.getIdxArr();
		minMaxList = new ArrayList<float[]>(bin.getMinMaxList());
		samples = new ArrayList<MtSample>();
	}

	/**
	 * Bin at grid position idxArr, taking the interval of dimension i from bin idxArr[i] of
	 * distribution i.
	 */
	public Bin(Distribution[] dists, int[] idxArr) {
		this.idxArr = idxArr;
		minMaxList = new ArrayList<float[]>();
		for (int i = 0; i < dists.length; i++) {
			minMaxList.addAll(dists[i].getBin(idxArr[i]).getMinMaxList());
		}
		samples = new ArrayList<MtSample>();
	}

	/**
	 * One-dimensional bin of a distribution; its samples are given by setSamples.
	 */
	public Bin(float min, float max) {
		minMaxList = new ArrayList<float[]>();
		minMaxList.add(new float[] { min, max });
		samples = new ArrayList<MtSample>();
	}

	/**
	 * The sample takes this bin's index as its grid position.
	 */
	public void addSample(MtSample sample) {
		samples.add(sample);
		sample.setGridIdx(this);
	}

	public int[] getIdxArr() {
		return idxArr;
	}

	/**
	 * Smallest distance from sample to the other samples of this bin, leaving out excludedSample;
	 * 3e8 when there is none.
	 */
	public float getMinDistance(MtSample sample, MarengoTodeschini2 mtAlg, MtSample excludedSample) {
		float minDist = 3e8f;
		for (MtSample other : samples) {
			if (other != sample && other != excludedSample) {
				float dist = mtAlg.getDistance(sample.getDistIdx(), other.getDistIdx());
				if (dist < minDist) {
					minDist = dist;
				}
			}
		}
		return minDist;
	}

	public ArrayList<float[]> getMinMaxList() {
		return minMaxList;
	}

	public List<MtSample> getSamples() {
		return samples;
	}

	/**
	 * Distance from the sample to the nearest face of this bin.
	 */
	public float getShortestEdgeDist(MtSample sample) {
		float shortest = 3e8f;
		int dim = 0;
		for (float[] minMax : minMaxList) {
			for (float edge : minMax) {
				float dist = (float) Math.abs(edge - sample.getValue(dim));
				if (dist < shortest) {
					shortest = dist;
				}
			}
			dim++;
		}
		return shortest;
	}

	public boolean hasMoreSamples() {
		return !samples.isEmpty();
	}

	/**
	 * True when every face of this bin is at least dist from the sample, so no sample outside the
	 * bin can be nearer.
	 */
	public boolean hasNoShorterDist(MtSample sample, float dist) {
		return getShortestEdgeDist(sample) >= dist;
	}

	/**
	 * True when dist is below the distance to the nearest face plus the width of the layers
	 * already searched.
	 */
	public boolean hasNoShorterDist(MtSample sample, float dist, float layerDist) {
		return dist < getShortestEdgeDist(sample) + layerDist;
	}

	public MtSample removeRandomSample() {
		return samples.remove(MarengoTodeschiniAlgorithm.staticRandom.nextInt(samples.size()));
	}

	public void removeSample(MtSample sample) {
		samples.remove(sample);
	}

	public void setSamples(List<MtSample> samples) {
		this.samples = samples;
	}
}
