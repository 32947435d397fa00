package se.telsatia.breeze.common.selection;

import java.util.ArrayList;

abstract public class Grid {

    public int[] gridSizes;
    protected ArrayList<Bin> binList = new ArrayList();
    protected boolean debug = false;
    protected ArrayList<MtSample> samples = new ArrayList<MtSample>();
    protected int nrOfSamples;

    public void addSample(MtSample s) {
        // The bin is looked up from the sample's stored grid index, so that index must already be
        // set.
        nrOfSamples++;
        getBin(s).addSample(s);
        samples.add(s);
    }

    @Override
    abstract public Grid clone();

    abstract public void createNonEmptyBinList();

    public boolean distWithinLayer(float dist) {
        // Any distance below the sentinel means a real sample was found.
        return dist < 3.0E8f;
    }

    abstract public Bin getBin(int[] idx);

    public Bin getBin(MtSample s) {
        return getBin(s.getGridIdx());
    }

    abstract public float getBinWidth();

    abstract public double getDmin(MtSample s, boolean intra, MtSample excludedSample, MarengoTodeschini2 todeschini);

    public int getGridSize(int dim) {
        return gridSizes[dim];
    }

	/**
	 * Get the largest number of steps, over all dimensions, from the bin where
	 * a sample resides to either end of the grid.
	 * 
	 * @param gridIdx index array of the bin in a N-dim grid
	 */
	public int getMaxStep(int[] gridIdx) {
		int maxradius = 0;
		int radius = 0;
		int dim = 0;
		// For gridIdx {2, 6} in a 10x10 grid the steps are 8 and 7, so 8 is returned.
		for (int i : gridIdx) {
			radius = Math.max(getGridSize(dim) - i, i + 1);
			if (radius > maxradius) {
				maxradius = radius;
			}
			dim++;
		}
		return maxradius;
	}

    public int getNrOfSamples() {
        return samples.size();
    }

    public MtSample getSample(int idx) {
        return samples.get(idx);
    }

    public ArrayList<MtSample> getSamples() {
        return samples;
    }

    /**
	 * Initialize the sample list by adding every sample contained in each
	 * corresponding bin in the bin list.
	 */
	public void initSampleList() {
		samples.clear();
		for (Bin bin : binList) {
			samples.addAll(bin.getSamples());
		}
	}

	/**
	 * Randomly select, and remove, a sample from a randomly selected bin.
	 */
	public MtSample removeRandomSample() {
		if (binList.size() > 0) {
			int binIdx;
			MtSample s;
			// Loops until it finds a non-empty bin; if every listed bin is empty it never ends.
			do {
				binIdx = MarengoTodeschini2.staticRandom.nextInt(binList.size());
			} while (!binList.get(binIdx).hasMoreSamples());
			s = binList.get(binIdx).removeRandomSample();
			// getBin(s) reads the sample's grid index, which is still the bin it was just taken
			// from.
			getBin(s).removeSample(s);
			samples.remove(s);
			return s;
		} else {
			return null;
		}
	}

    public MtSample removeSample(int idx) {
        MtSample s = samples.remove(idx);
        getBin(s).removeSample(s);
        return s;
    }

    @Override
    abstract public String toString();
}
