package se.telsatia.mda.selection;

public class Grid2 extends Grid {

	private final Bin[][] bins;
	
	public Grid2(Bin[][] bins) {
		this.bins = bins;
		setGridSize();

		createNonEmptyBinList();
		initSampleList();
	}
	
	public Grid2(Grid grid) {
        // The column count is taken from row 0, so all rows must have equal length.
        bins = new Bin[((Grid2)grid).getGridBins().length][((Grid2)grid).getGridBins()[0].length];
        for (int i=0;i<bins.length;i++)
                for(int j=0;j<bins[0].length;j++)
                        bins[i][j] = new Bin(((Grid2)grid).getGridBins()[i][j]);

        initSampleList();
	    
        setGridSize();
	}
	
    @Override
    public Grid clone() {
        return new Grid2(this);
    }

	@Override
    public void createNonEmptyBinList() {
		for(Bin[] tmpBinRow : bins) {
			for(int i=0;i<bins[0].length;i++) {
				if(tmpBinRow[i].getSamples().size() > 0)
					binList.add(tmpBinRow[i]);
			}
		}
    }


	
    @Override
    public Bin getBin(int[] idx) {
            return (bins[idx[0]][idx[1]]);
    }

    @Override
    public float getBinWidth() {
    	//just take the binWidth of the first bin
    	return (bins[0][0].getMinMaxList().get(0))[1]-bins[0][0].getMinMaxList().get(0)[0];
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

    	for(int step=1;step<=binsToCover;step++) {
    		prevMaxBinsToCover = step-1;

    		float layerDist = step*binWidth;
    		
    		//number of "cells" in one direction surrounded by the ones already checked
    		final int stepSquare = 2*step+1;
    		
    		// Scans a square of cells around the test point, clipped to the grid bounds in both
    		// axes.
    		for(int x=0;x<stepSquare;x++) {
    			int currIdxX = testPointGridIdx[0]+x-step;

    			//skip indices before the grid, stop at the first one past its end
    			if (currIdxX < 0)
    				continue;
    			if (currIdxX >= getGridSize(0))
    				break;

    			for(int y=0;y<stepSquare;y++) {

					int currIdxY = testPointGridIdx[1]+y-step;

					//skip indices before the grid, stop at the first one past its end
					if (currIdxY < 0)
						continue;
					if (currIdxY >= getGridSize(1))
						break;

    				//only the outer cells of this layer (the inner ones were checked in earlier steps)
    				if (Math.abs(x-step)>prevMaxBinsToCover || Math.abs(y-step)>prevMaxBinsToCover) {
    					float tmpDist = this.getBin(new int[] {currIdxX,currIdxY}).getMinDistance(testPoint,mtAlg,randSample);
    					if (tmpDist < dmin) {
    						dmin = tmpDist;
    					}
    				}
    			}
    		}//end for x
    		
    		// The own-cell distance joins the ring minimum; the bound checks below decide when to
    		// stop.
    		if (minDist < dmin)
    			dmin = minDist;
    		
    		if (sameLayer) {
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

	public Bin[][] getGridBins() {
		return bins;
	}
	
	
	/**
	 * The grid size comes from the bins array, with the row length taken from row 0.
	 */
	public void setGridSize() {
		gridSizes = new int[2];
		
		gridSizes[0] = bins.length;	
		gridSizes[1] = bins[0].length;
	}

	
	@Override
    public String toString() {
    	return "G2";
    }
}
