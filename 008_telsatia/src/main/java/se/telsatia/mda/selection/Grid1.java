package se.telsatia.mda.selection;

public class Grid1 extends Grid {

	private final Bin[] bins;
	
	public Grid1(Bin[] bins) {
		this.bins = bins;
		setGridSize();
		
		createNonEmptyBinList();
		initSampleList();
	}
	
	/**
	 * Each bin is copied deeply, but binList is not rebuilt here, so initSampleList sees an empty
	 * list and the copy starts with no samples.
	 */
	public Grid1(Grid grid) {
        bins = new Bin[((Grid1)grid).getGridBins().length];
        for (int i=0;i<bins.length;i++)
                bins[i] = new Bin(((Grid1)grid).getGridBins()[i]);

        initSampleList();
	    
        setGridSize();
	}
	
    @Override
    public Grid clone() {
        return new Grid1(this);
    }
	
	@Override
    public void createNonEmptyBinList() {
		for(Bin tmpBin : bins) {
			if(tmpBin.getSamples().size() > 0)
				binList.add(tmpBin);
		}
    }

	
    @Override
    public Bin getBin(int[] idx) {
            return (bins[idx[0]]);
    }
    
    @Override
    public float getBinWidth() {
    	//just take the binWidth of the first bin
    	return (bins[0].getMinMaxList().get(0))[1]-bins[0].getMinMaxList().get(0)[0];
    }

    @Override
    public double getDmin(MtSample testPoint, boolean sameLayer, MtSample randSample, MarengoTodeschini2 mtAlg) {
    	float minDist;
    	float dmin = 3e8f;
    	float binWidth;

		//'visit' own bin first
    	minDist = getBin(testPoint).getMinDistance(testPoint,mtAlg,randSample);

    	if (sameLayer) {
    		if (getBin(testPoint).hasNoShorterDist(testPoint, minDist)) {
    			return minDist;
    		}
    	} else {
    		if (distWithinLayer(minDist))	{
    			return minDist;
    		}
    	}
    	
		int[] testPointGridIdx = testPoint.getGridIdx();

		//generate grid with largest possible size
		int binsToCover = getMaxStep(testPointGridIdx);
    	int prevMaxBinsToCover=0;
    	binWidth = getBinWidth();

    	// Searches outward in rings of growing step until a distance is accepted or the maximum
    	// step is reached.
    	for(int step=1;step<=binsToCover;step++) {
    		prevMaxBinsToCover = step-1;

    		float layerDist = step*binWidth;
    		
    		//number of "cells" in one direction surrounded by the ones already checked
    		final int stepSquare = 2*step+1;
    		
    		for(int x=0;x<stepSquare;x++) {
    			int currIdxX = testPointGridIdx[0]+x-step;

    			//skip indices before the grid, stop at the first one past its end
    			if (currIdxX < 0)
    				continue;
    			if (currIdxX >= getGridSize(0))
    				break;

       			//only the outer cells of this layer (the inner ones were checked in earlier steps)
       			if (Math.abs(x-step)>prevMaxBinsToCover) {
       				float tmpDist = this.getBin(new int[] {currIdxX}).getMinDistance(testPoint,mtAlg,randSample);
       				if (tmpDist < dmin) {
       					dmin = tmpDist;
       				}
       			}
    		}//end for x
    		
    		// The own-bin distance joins the ring minimum; the bound checks below decide when to stop.
    		if (minDist < dmin)
    			dmin = minDist;
    		
    		if (sameLayer) {
        		// In the same layer a distance is accepted only when no sample within layerDist
        		// could be closer.
        		if (getBin(testPoint).hasNoShorterDist(testPoint, dmin, layerDist)) {
        			return dmin;
        		}
        	} else {
        		if (distWithinLayer(dmin))
        			return dmin;
        	}
    	}//end for step
    	
    	return dmin;
	}
    
	public Bin[] getGridBins() {
		return bins;
	}
	
	

	public void setGridSize() {
		gridSizes = new int[1];

		gridSizes[0] = bins.length;	
	}
	

	@Override
    public String toString() {
    	return "G1";
    }
}
