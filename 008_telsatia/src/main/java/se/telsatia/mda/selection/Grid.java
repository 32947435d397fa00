/*
 * Holds samples in bins that subclasses arrange as a grid, keeping a flat sample list and a list
 * of bins with samples alongside the bins themselves. Subclasses lay out the bins, fill binList
 * and implement getDmin, which searches outward from a sample's bin in rings whose reach
 * getMaxStep bounds. Samples are found in bins through the grid index they carry.
 */
package se.telsatia.mda.selection;

import java.util.ArrayList;

public abstract class Grid {
	protected ArrayList<Bin> binList = new ArrayList<Bin>();
	protected ArrayList<MtSample> samples = new ArrayList<MtSample>();
	protected int nrOfSamples;
	protected boolean debug = false;

	//list telling us the size of the grid in different dimensions
	//defined as the number of bins in any dimension
	public int[] gridSizes;
	
	
	public void addSample(MtSample newSample) {
	    nrOfSamples ++;
		getBin(newSample).addSample(newSample);
		samples.add(newSample);
	}
	
	
	@Override
    public abstract Grid clone();
	
	public abstract void createNonEmptyBinList();

	/**
	 * 3e8 is the starting dmin in the subclasses' getDmin, so any smaller value means some bin
	 * supplied a real distance.
	 */
	public boolean distWithinLayer(float minDist) {
		if (minDist < 3e8)
			return true;
		
		return false;
	}

	public abstract Bin getBin(int[] idx);



	public Bin getBin(MtSample sample) {
		return getBin(sample.getGridIdx());
	}
	
	/**
	 * Get the width of the the bins of the grid
	 */
	public abstract float getBinWidth();

	public abstract double getDmin(MtSample testPoint, boolean strict,	MtSample randSample, MarengoTodeschini2 mtAlg);
	
	public int getGridSize(int dim) {
		return gridSizes[dim];
	}
	
	/**
	 * get the maximum number of steps in direction from gridIdx 
	 */
	public int getMaxStep(int gridIdx[]) {

		int maxStep = 0;
		int tmpStep = 0;

		// In each dimension the farther edge wins; for example, size 10 at index 2 gives max(8, 3)
		// = 8 ring steps.
		for (int idx=0, gridDim=0;idx < gridIdx.length;idx++,gridDim++) {
			tmpStep = Math.max(getGridSize(gridDim)-gridIdx[idx], gridIdx[idx]+1);
			if (tmpStep>maxStep)
				maxStep = tmpStep;
		}
		return maxStep;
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
	 * Rebuilt only from binList, so createNonEmptyBinList must have run first or the list ends up
	 * empty.
	 */
	public void initSampleList() {
		samples.clear();
		for(Bin bin : binList) {
			samples.addAll(bin.getSamples());
		}
	}
	
	
	
	public MtSample removeRandomSample() {
	
		if (binList.size() > 0) {
			int nonEmptyIdx;
			// Redraws until it hits a bin with remaining samples, so binList must still hold such
			// a bin.
			do {
				nonEmptyIdx = MarengoTodeschiniAlgorithm.staticRandom.nextInt(binList.size());
			} while (!binList.get(nonEmptyIdx).hasMoreSamples());
	
			MtSample sample = binList.get(nonEmptyIdx).removeRandomSample();
			getBin(sample).removeSample(sample);
			samples.remove(sample);
		
			return sample;
		} else
			return null;
	}
	
	public MtSample removeSample(int sampleIdx) {
		// Removes by position from the flat list, then from the bin at the sample's grid index.
		MtSample sample = samples.remove(sampleIdx);
		getBin(sample).removeSample(sample);
	
		return sample;
}
	
	@Override
	public abstract String toString() ;
}
