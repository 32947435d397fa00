/*
 * Holds samples in a three-dimensional array of Bin objects and answers nearest-distance queries
 * by searching outward from a sample's own bin. Both constructors fill the bin array, then derive
 * the grid sizes, the list of non-empty bins and the sample list that the inherited Grid methods
 * use. getDmin checks the own bin first, then visits cubic shells one bin further out per step,
 * and stops once the bin's bound check or the layer check accepts the current minimum. clone
 * builds a new Grid3 of copied bins through the copying constructor.
 */
package se.telsatia.mda.selection;

public class Grid3 extends Grid {

    private final Bin[][][] gridBins3;


    /**
     * The array must be non-empty in all three dimensions, since setGridSize reads
     * gridBins3[0][0].length.
     */
    public Grid3(Bin[][][] gridBins3) {
        this.gridBins3 = gridBins3;
        setGridSize();
        createNonEmptyBinList();
        initSampleList();
    }

    /**
     * Copies each bin with the Bin copy constructor into a new array of the same shape; the
     * argument must be a Grid3, or the casts throw ClassCastException.
     */
    public Grid3(Grid grid) {
        this.gridBins3 = new Bin[((Grid3) grid).getGridBins().length][((Grid3) grid).getGridBins()[0].length][((Grid3) grid).getGridBins()[0][0].length];

        for(int i=0; i<gridBins3.length; i++) {
            for(int j=0; j<gridBins3[0].length; j++) {
                for(int k=0; k<gridBins3[0][0].length; k++) {
                    this.gridBins3[i][j][k] = new Bin(((Grid3) grid).getGridBins()[i][j][k]);
                }
            }
        }
        createNonEmptyBinList();
        initSampleList();
        setGridSize();
    }

    @Override
    public Grid clone() {
        return new Grid3(this);
    }

    /**
     * Appends to the inherited binList each bin that holds at least one sample.
     */
    @Override
    public void createNonEmptyBinList() {
        for (Bin[][] gridBin1 : gridBins3) {
            for (int j = 0; j < gridBins3[0].length; j++) {
                for (int k = 0; k < gridBins3[0][0].length; k++) {
                    if (gridBin1[j][k].getSamples().size() > 0) {
                        binList.add(gridBin1[j][k]);
                    }
                }
            }
        }
    }

    @Override
    public Bin getBin(int[] idxArr) {
        return gridBins3[idxArr[0]][idxArr[1]][idxArr[2]];
    }

    /**
     * Reads the first-axis interval of the corner bin as max minus min; MarengoTodeschini2 builds
     * every axis with that same interval.
     */
    @Override
    public float getBinWidth() {
        return (gridBins3[0][0][0].getMinMaxList().get(0))[1] - gridBins3[0][0][0].getMinMaxList().get(0)[0];
    }

    // Searches the bins in growing shells around the sample's own bin until no shorter distance can be found.
    @Override
    public double getDmin(MtSample sample, boolean ignoreSelf, MtSample sameSample,
                          MarengoTodeschini2 mtfin) {
        // Starts at a large sentinel so that the first shell bin returning a distance replaces it.
        float dMin = 300000000;
        float tempDist;
        float currentDist = getBin(sample).getMinDistance(sample, mtfin, sameSample);

        if(ignoreSelf) {
            if (getBin(sample).hasNoShorterDist(sample, currentDist)) {
                return currentDist;
            }
        }
        else {
            if (distWithinLayer(currentDist)) {
                return currentDist;
            }
        }

        int skip;
        int[] idxArr = sample.getGridIdx();
        int k=1;
        // getMaxStep bounds how many shells are searched; after the last one, the smallest
        // distance found is returned even if no check accepted it.
        int niter= getMaxStep(idxArr);
        float binWidth = getBinWidth();
        float closestSound;

        while (k <= niter) {
            // Bins whose offsets all lie within k-1 were visited in earlier shells, so only the
            // shell surface is searched: 26 bins for k=1, and 125 minus 27, or 98, for k=2.
            skip = k-1;
            // The shell radius in distance units, passed as the bound to hasNoShorterDist; it
            // assumes every axis shares the width that getBinWidth reads from the first axis.
            closestSound = k * binWidth;
            // The shell spans indices -k..k, that is 2k+1 iterations on each axis.
            int counter = 2*k+1;

            for (int m = 0; m < counter; m++) {
                int binIdx0 = idxArr[0] + (m - k);
                // An index below zero is skipped, while an index past the grid end ends the loop,
                // because the following indices only grow.
                if (binIdx0 < 0) {
                    continue;
                }
                if (binIdx0 >= getGridSize(0)) {
                    break;
                }
                for (int n = 0; n < counter; n++) {
                    int binIdx1 = idxArr[1] + (n - k);
                    if (binIdx1 < 0) {
                        continue;
                    }
                    if (binIdx1 >= getGridSize(1)) {
                        break;
                    }
                    for (int h = 0; h < counter; h++) {
                        int binIdx2 = idxArr[2] + (h - k);
                        if (binIdx2 < 0) {
                            continue;
                        }
                        if (binIdx2 >= getGridSize(2)) {
                            break;
                        }
                        if (Math.abs(m - k)>skip || Math.abs(n - k) >skip || Math.abs(h - k)>skip) {
                            tempDist = gridBins3[binIdx0][binIdx1][binIdx2].getMinDistance(sample, mtfin, sameSample);
                            if (tempDist < dMin) dMin = tempDist;
                        }
                    }
                }
            }
            // The own-bin distance joins the shell minimum; the bound checks below decide when to stop.
            if(currentDist<dMin) dMin = currentDist;
            if(ignoreSelf) {
                if (getBin(sample).hasNoShorterDist(sample, dMin, closestSound)) {
                    return dMin;
                }
            }
            else {
                if (distWithinLayer(dMin)) {
                    return dMin;
                }
            }
            k++;
        }
        return dMin;
    }

    /**
     * Records the three array extents that getGridSize and the shell bounds checks read.
     */
    public void setGridSize() {
        gridSizes = new int[3];
        gridSizes[0] = gridBins3.length;
        gridSizes[1] = gridBins3[0].length;
        gridSizes[2] = gridBins3[0][0].length;
    }

    @Override
    public String toString(){
        return "G3";
    }


    private Bin[][][] getGridBins() {
        return gridBins3;
    }
}
