package se.telsatia.breeze.common.selection;

import java.util.ArrayList;
import java.util.List;

/**
 * A hyper-rectangular cell of a grid: one min/max interval per dimension plus the samples that
 * fall inside it.
 */
public class Bin {

	private int[] idxArr;

	/**
	 * List of float arrays, where each float array contains the min and max
	 * value that defines the interval in the corresponding grid dimension
	 * (list index) that this object represents.
	 */
	private final ArrayList<float[]> minMaxList;

	/**
	 * List of samples that correspond to the samples this object represents
	 */
	List<MtSample> samples;

	/**
	 * Construct a copy of an instance of this class.
	 * 
	 * @param bin instance to make a copy of
	 */
	public Bin(Bin bin) {
		// The index array is shared with the source bin, not copied; the copy starts with no
		// samples.
		this.idxArr = bin.getIdxArr();
		this.minMaxList = new ArrayList();
		this.minMaxList.addAll(bin.getMinMaxList());
		this.samples = new ArrayList();
	}

	public Bin(Distribution[] distributions, int[] idxArr) {
		this.idxArr = idxArr;
		this.minMaxList = new ArrayList();
		for (int i = 0; i < distributions.length; i++) {
			// Each one-dimensional distribution contributes its single interval, so list index i
			// is the interval of dimension i.
			this.minMaxList.addAll(distributions[i].getBin(idxArr[i]).getMinMaxList());
		}
		this.samples = new ArrayList();
	}

	/**
	 * Used for one-dimensional bins; idxArr and samples stay null until setSamples is called.
	 */
	public Bin(float min, float max) {
		this.minMaxList = new ArrayList();
		minMaxList.add(new float[] { min, max });
	}

	public void addSample(MtSample s) {
		samples.add(s);
		// The sample records this bin as its grid position, so a sample belongs to at most one bin
		// at a time.
		s.setGridIdx(this);
	}

	public int[] getIdxArr() {
		return idxArr;
	}

	/**
	 * Get the lowest distance from the big bin, or mini bin, to a given sample. This is achieved by calculating each
	 * distance from every sample contained in the bin and return the smallest distance.
	 *
	 * @param s sample
	 * @param todeschini distance matrix
	 * @param excludedSample sample to be excluded from the search
	 */
	public float getMinDistance(MtSample s, MarengoTodeschini2 todeschini, MtSample excludedSample) {
		float dist = 0;
		// If no other sample is in the bin, this sentinel is returned; distWithinLayer treats it
		// as not found.
		float mindist = 3.0E8f; // initial value, larger than any expected distance
		for (MtSample ss : samples) {
			if (ss != s && ss != excludedSample) {
				dist = todeschini.getDistance(s.getDistIdx(), ss.getDistIdx());
				if (dist < mindist) {
					mindist = dist;
				}
			}
		}
		return mindist;
	}

	public ArrayList<float[]> getMinMaxList() {
		return minMaxList;
	}

	public MtSample getRandomSample() {
		// Throws if the bin is empty, since nextInt needs a positive bound.
		return samples.get(MarengoTodeschini2.staticRandom.nextInt(samples.size()));
	}

	public List<MtSample> getSamples() {
		return samples;
	}

	/**
	 * Distance from the sample to the nearest face of the bin, over both edges of every dimension.
	 */
	public float getShortestEdgeDist(MtSample s) {
		int dim = 0;
		float dtoEdge, narrowestEgde = 3.0E8f;
		for (float[] min_max : minMaxList) {
			for (float edge : min_max) {
				dtoEdge = Math.abs(edge - s.getValues()[dim]);
				if (dtoEdge < narrowestEgde) {
					narrowestEgde = dtoEdge;
				}
			}
			dim++;
		}
		return narrowestEgde;
	}

	public boolean hasMoreSamples() {
		return samples.size() > 0;
	}

	/**
	 * True when no face of the bin is closer than d, so no sample outside the bin can be nearer
	 * than d along any single axis.
	 */
	public boolean hasNoShorterDist(MtSample s, float d) {
		int i = 0;
		for (float[] min_max : minMaxList) {
			for (float edge : min_max) {
				if (Math.abs(edge - s.getValues()[i]) < d) {
					return false;
				}
			}
			i++;
		}
		return true;
	}

	public boolean hasNoShorterDist(MtSample s, float dmin, float edgeSlack) {
		return dmin < getShortestEdgeDist(s) + edgeSlack;
	}

	public MtSample removeRandomSample() {
		int sampleIdx = samples.size();
		return samples.remove(MarengoTodeschini2.staticRandom.nextInt(sampleIdx));
	}

	public void removeSample(MtSample s) {
		samples.remove(s);
	}

	public void setSamples(List<MtSample> samples) {
		this.samples = samples;
	}
}
