package se.telsatia.mda.selection;

import java.util.ArrayList;
import java.util.List;

public class Distribution {

	private Bin bins[];
	int nrOfBins;
	float binInterval;
	private float minValue;
	private float maxValue;
	
	public Distribution(ArrayList<MtSample> samples,int varNr,int nrOfBins) {
		this.nrOfBins = nrOfBins;
		
		initBins(samples,varNr);
		
		calcBins(samples, varNr);
	}

	
	public Distribution(ArrayList<MtSample> samples,int varNr,float binInterval) {

		initBins(samples,varNr,binInterval);
		
		calcBins(samples, varNr);
		
	}


	public final boolean calcBins(ArrayList<MtSample> samples, int varNr) {
		int nrOfSamples = samples.size();
		List<MtSample> tmpList;
		int sampleNo = 0;
		
		// Samples must already be sorted ascending on varNr; each bin takes the next run of
		// samples up to its upper edge, so the first bin also absorbs values equal to minValue.
		for(int i=0;i<nrOfBins;i++) {
			tmpList = new ArrayList<>();
			float binStart = i * binInterval+minValue;
			float binEnd = (i+1) * binInterval+minValue;
			Bin tmp = new Bin(binStart,binEnd);
			// The last bin takes all remaining samples, so samples past its edge because of float
			// rounding are still assigned.
			while(sampleNo < nrOfSamples && (i == nrOfBins-1 || samples.get(sampleNo).getValue(varNr) <= minValue + (i+1) * binInterval) ) {
				tmpList.add(samples.get(sampleNo));
				sampleNo++;
			}
		
			tmp.setSamples(tmpList);
			bins[i] = tmp;
		}
		
		return true;
	}
	
	
	public Bin getBin(int nr) {
		return bins[nr];
	}

	public int getBinIdx(double value) {
		// The index counts whole bin intervals from the minimum. For example, min 0 and interval 2
		// put 7 into bin 3; the maximum value may map to bins.length and is clamped to the last
		// bin.
		int binIdx = (int)((value - minValue)/binInterval);
		
		return Math.min(binIdx, nrOfBins-1);
	}
	
	public float getBinInterval() {
		return binInterval;
	}
	
	
	private void initBins(ArrayList<MtSample> samples, int varNr) {
		bins = new Bin[nrOfBins];

		//init the bins with the selected varNr
		minValue = (float)samples.get(0).getValue(varNr);
		maxValue = (float)samples.get(samples.size()-1).getValue(varNr);
		
		//TODO what if maxValue = minValue???
		binInterval = (maxValue-minValue)/(nrOfBins);
	}


	private void initBins(ArrayList<MtSample> samples, int varNr,
			float binInterval) {
		this.binInterval = binInterval;
		minValue = (float)samples.get(0).getValue(varNr);
		maxValue = (float)samples.get(samples.size()-1).getValue(varNr);
		
		// The bin count is rounded up so the whole range is covered. For example, a range of 10
		// with an interval of 3 gives 4 bins.
		nrOfBins = (int)Math.ceil((maxValue-minValue)/binInterval);
		bins = new Bin[nrOfBins];
		
	}


}
