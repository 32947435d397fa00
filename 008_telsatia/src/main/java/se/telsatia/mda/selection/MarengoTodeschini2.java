/*
 * Selects a space-filling subset of rows from a score matrix. selectSamples turns each row into an
 * MtSample of at most three values and bins the samples into a grid whose axes share one bin
 * interval. It then draws a random design grid, draws a random selection grid from that, and lets
 * runMarengoTodeschini repeatedly swap one selection sample with one design sample. Each pass
 * picks the pair with the highest ratio of the farthest design-to-selection nearest distance over
 * a selection sample's own nearest distance, and passes continue while that ratio exceeds one, up
 * to niter. The instance passes itself to the grids' getDmin calls, and getDistance reads the
 * table that calcAllDistances fills.
 */
package se.telsatia.mda.selection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;

public class MarengoTodeschini2 {

    /**
     * Orders samples ascending by the value at sortIdx; equal values compare as 0, so the stable
     * Collections.sort keeps their current order.
     */
    public static class SampleComparator implements Comparator<MtSample> {

        private int sortIdx;

        public SampleComparator(int sortItem) {
            this.sortIdx = sortItem;
        }

        public int compare(MtSample o1, MtSample o2) {
            if (getValue(o1) < getValue(o2))
                return -1;
            if (getValue(o1) > getValue(o2))
                return 1;
            return 0;
        }

        public void setSortItem(short sortIdx) {
            this.sortIdx = sortIdx;
        }

        private double getValue(MtSample o1) {
            return o1.getValue(sortIdx);
        }

    }

    private final ModelMatrix datamatrix;
    /**
     * Upper-triangular distance table: row j holds the distances from sample j to samples j+1
     * onward.
     */
    private List<float[]> distanceList;
    private final int rows;
    /**
     * Capped at three by createSampleObjects.
     */
    private int columns;


    public MarengoTodeschini2(ModelMatrix datamatrix) {
        this.datamatrix = datamatrix;
        this.rows = datamatrix.getK();
        this.columns = datamatrix.getN();
    }

    /**
     * Maps a pair into the triangular table: objects 5 and 2 give minIdx 2 and maxIdx 5, so the
     * result is distanceList.get(2)[2]. The two indices must differ, since equal ones would index
     * -1, and calcAllDistances must have run first.
     */
    public float getDistance(int objectA, int objectB) {
        int minIdx = Math.min(objectA, objectB);
        int maxIdx = Math.max(objectA, objectB);
        return distanceList.get(minIdx)[maxIdx - minIdx-1];
    }

    /**
     * With a positive niter, the design size is fixed at 10000 and the swap search runs; otherwise
     * the design grid itself, holding up to nrOfSamples randomly drawn samples, is returned.
     */
    public Grid selectSamples(int nrOfSamples, int niter) {

        boolean runMt = false;
        if (niter > 0) {
            runMt = true;
        }

        // one sample object for each row of the data matrix
        ArrayList<MtSample> sampleList = createSampleObjects();

        int dSize = nrOfSamples;    //design size
        if (niter > 0) {
            dSize = 10000;
        }
        // With a positive niter, a request for 50 samples stays 50, while a request above 10000 is
        // cut to 10000.
        int selectionSize = Math.min(nrOfSamples, dSize);
        Grid grid3;

        Grid designGrid1 = null;    //Grid with data points

        int gridSize = 25;
        grid3 = arrangeIntoGrid(gridSize, false, sampleList);
        // A random design subset is drawn only when there are more rows than the design size.
        if (sampleList.size() > dSize) {
            designGrid1 = createDesignGrid(grid3, dSize);
        } else {
            designGrid1 = grid3;
        }

        if (runMt) {
            calcAllDistances(designGrid1);
            Grid selectionGrid = createDesignGrid(designGrid1, selectionSize);
            // The array lets runMarengoTodeschini replace both grids with its best copies, so
            // element 0 is read only after that call returns.
            Grid[] selectionGrids = {selectionGrid, designGrid1};
            if (niter > 0) {
                // moveFrom 0 is the selection grid and moveTo 1 is the design grid.
                runMarengoTodeschini(selectionGrids, 0, 1, niter, false);
            }
            return selectionGrids[0];
        } else {
            return designGrid1;
        }
    }

    /**
     * Creates one Bin per index combination of the distributions, places each sample in the bin
     * given by each axis's getBinIdx of its value, and wraps the array in Grid1, Grid2 or Grid3 by
     * dimension count; any other count returns null.
     */
    private Grid arrangeIntoGrid(Distribution[] dists, ArrayList<MtSample> sampleList) {

        Grid grid = null;
        // Depending on number of variables the dimension of the grid will change
        if (dists.length == 1) {
            Bin[] gridBins1 = new Bin[dists[0].nrOfBins];

            for (int j = 0; j < dists[0].nrOfBins; j++) {
                gridBins1[j] = new Bin(dists, new int[]{j});
            }
            for (MtSample currentSample : sampleList) {
                gridBins1[dists[0].getBinIdx(currentSample.getValue(0))].addSample(currentSample);
            }
            ArrayList<Bin> binList = new ArrayList<Bin>();
            for (int j = 0; j < dists[0].nrOfBins; j++) {
                if (gridBins1[j].getSamples().size() > 0) {
                    binList.add(gridBins1[j]);
                }
            }
            grid = new Grid1(gridBins1);

        } else if (dists.length == 2) {
            Bin[][] gridBins2 = new Bin[dists[0].nrOfBins][dists[1].nrOfBins];
            for (int j = 0; j < dists[0].nrOfBins; j++) {
                for (int k = 0; k < dists[1].nrOfBins; k++) {
                    gridBins2[j][k] = new Bin(dists, new int[]{j, k});
                }
            }
            for (MtSample currentSample : sampleList) {
                int binIdx0 = dists[0].getBinIdx(currentSample.getValue(0));
                int binIdx1 = dists[1].getBinIdx(currentSample.getValue(1));
                gridBins2[binIdx0][binIdx1].addSample(currentSample);
            }
            ArrayList<Bin> binList = new ArrayList<Bin>();
            for (int j = 0; j < dists[0].nrOfBins; j++) {
                for (int k = 0; k < dists[1].nrOfBins; k++) {
                    if (gridBins2[j][k].getSamples().size() > 0) {
                        binList.add(gridBins2[j][k]);
                    }
                }
            }
            grid = new Grid2(gridBins2);
        } else if (dists.length == 3) {
            Bin[][][] gridBins3 = new Bin[dists[0].nrOfBins][dists[1].nrOfBins][dists[2].nrOfBins];
            for (int j = 0; j < dists[0].nrOfBins; j++) {
                for (int k = 0; k < dists[1].nrOfBins; k++) {
                    for (int p = 0; p < dists[2].nrOfBins; p++) {
                        gridBins3[j][k][p] = new Bin(dists, new int[]{j, k, p});
                    }
                }
            }
            for (MtSample currentSample : sampleList) {
                int binIdx0 = dists[0].getBinIdx(currentSample.getValue(0));
                int binIdx1 = dists[1].getBinIdx(currentSample.getValue(1));
                int binIdx2 = dists[2].getBinIdx(currentSample.getValue(2));
                gridBins3[binIdx0][binIdx1][binIdx2].addSample(currentSample);
            }
            ArrayList<Bin> binList = new ArrayList<Bin>();
            for (int j = 0; j < dists[0].nrOfBins; j++) {
                for (int k = 0; k < dists[1].nrOfBins; k++) {
                    for (int p = 0; p < dists[2].nrOfBins; p++) {
                        if (gridBins3[j][k][p].getSamples().size() > 0) {
                            binList.add(gridBins3[j][k][p]);
                        }
                    }
                }
            }
            grid = new Grid3(gridBins3);
        }
        return grid;
    }

    /*arranges the samples into a grid with one distribution per value
    *
    *
    * @param nrOfBinsFixed number of bins to arrange samples into
    * @param fixedNrOfBins wether to divide into a fixed number of bins or not
    */
    private Grid arrangeIntoGrid(int nrOfBinsFixed, boolean fixedNrOfBins, ArrayList<MtSample>
            sampleList) {
        //Sort array depending on first value
        Collections.sort(sampleList, new SampleComparator(0));

        // The list must be non-empty, because the value count of its first sample sets the number
        // of axes.
        Distribution[] dists = new Distribution[sampleList.get(0).getNrOfValues()];
        if (fixedNrOfBins) {
            for (int j = 0; j < dists.length; j++) {
                // Each Distribution receives the list sorted by its own column.
                Collections.sort(sampleList, new SampleComparator(j));
                dists[j] = new Distribution(sampleList, j, nrOfBinsFixed);
            }
        }
        //Bin the first value and reuse its bin interval for the other values
        else {
            // The first axis gets 25 bins whatever nrOfBinsFixed is, and the other axes take its
            // interval, so bins have equal width on every axis.
            dists[0] = new Distribution(sampleList, 0, 25);
            float binInterval = dists[0].getBinInterval();
            for (int j = 1; j < dists.length; j++) {
                Collections.sort(sampleList, new SampleComparator(j));
                dists[j] = new Distribution(sampleList, j, binInterval);
            }
        }

        return arrangeIntoGrid(dists, sampleList);
    }

    /**
     * Numbers the samples by list position and fills the table row by row; n samples need n(n-1)/2
     * floats, so a design of 10000 holds 49,995,000.
     */
    private void calcAllDistances(ArrayList<MtSample> sampleList) {
        distanceList = new ArrayList<float[]>();

        int nrObjects = sampleList.size();
        for (int j = 0; j < sampleList.size(); j++) {
            sampleList.get(j).setDistIdx(j);
        }
        for (int j = 0; j < nrObjects; j++) {
            sampleList.get(j).setDistIdx(j);
            float[] tempDist = new float[nrObjects - (j + 1)];
            for (int k = j + 1; k < nrObjects; k++) {

                tempDist[k - (j + 1)] = calcDistance(sampleList.get(j), sampleList.get(k));

            }
            distanceList.add(tempDist);
        }
    }

    private void calcAllDistances(Grid grid) {
        calcAllDistances(grid.getSamples());
    }


    /**
     * Returns -99 when the lengths differ; for (0,0) and (3,4) it returns 5.
     */
    private float calcDistance(float[] lv1, float[] lv2) { // euclidian distance
        float distSquared = 0;

        if (lv1.length != lv2.length) {
            return -99;
        } else {
            for (int i = 0; i < lv1.length; i++) {
                distSquared = (float) (distSquared + Math.pow((lv1[i] - lv2[i]), 2));
            }
        }
        return (float) Math.sqrt(distSquared);
    }

    /*calculates Euclidian distance between two points
     * @param objectA
     * @param objectB
     */
    private float calcDistance(MtSample objectA, MtSample objectB) {
        return calcDistance(objectA.getValues(), objectB.getValues());
    }

    /**
     * Starts from a clone of the source and moves random samples out of the source until the
     * design holds sizeOfGrid, so the source shrinks by the same count; the non-empty bin list is
     * rebuilt afterwards.
     */
    private Grid createDesignGrid(Grid grid, int sizeOfGrid) {
        Grid designGrid = grid.clone();   //  design candidates
        while(designGrid.getNrOfSamples() < sizeOfGrid) {
            designGrid.addSample(grid.removeRandomSample());
        }
        designGrid.createNonEmptyBinList();
        return designGrid;
    }

    private ArrayList<MtSample> createSampleObjects() {
        ArrayList<MtSample> samplesList = new ArrayList<MtSample>();
        columns = Math.min(3, columns);  // at most three columns are used
        for (int j = 0; j < rows; j++) {
            float[] lv = new float[columns];
            for (int k = 0; k < columns; k++) {
                // Reads column k of row j; the sample keeps j as its index so that results can be
                // mapped back to rows.
                lv[k] = (float) datamatrix.getValue(k, j);
            }
            samplesList.add(new MtSample(j, lv));
        }
        return samplesList;
    }

    /**
     * Nearest distance from a grid's own sample to that grid, with the sample passed both as the
     * query and as sameSample.
     */
    private double getDmin(int idx, Grid selectedGrid, boolean ignoreSelf) {
        MtSample currentSample = selectedGrid.getSample(idx);
        return selectedGrid.getDmin(currentSample, ignoreSelf, currentSample, this);
    }

    /**
     * Searches grid0 for the sample nearest to grid1's sample idx1, passing grid0's sample idx0 as
     * sameSample.
     */
    private double getDmin(int idx0, int idx1, Grid grid0, Grid grid1, boolean ignoreSelf) {
        MtSample currentSample = grid0.getSample(idx0);
        return grid0.getDmin(grid1.getSample(idx1), ignoreSelf, currentSample, this);
    }


    /**
     * True while fewer than three pairs exist or the newest pair differs from the one two passes
     * back; for a history of [3,7], [5,2], [3,7] it is false, so an alternating swap is not
     * repeated.
     */
    private boolean isConverging(ArrayList history) {

        return (history.size() < 3 || ((int[]) history.get(0))[0] != ((int[]) history.get
                (2))[0] || ((int[]) history.get(0))[1] != ((int[]) history.get(2))[1]);
    }


    private void runMarengoTodeschini(Grid[] selectedGrids, int moveFrom, int moveTo, int niter, boolean
            ignoreSelf) {
        // Both counts stay valid across passes, because substituteBest swaps one sample each way.
        int noSel = selectedGrids[moveTo].getNrOfSamples();
        int noMain = selectedGrids[moveFrom].getNrOfSamples();
        float mainDM, selDm, maxRatio = 0, tempRatio,
                startRatio = Float.MAX_VALUE,
                cdist;
        ArrayList history = new ArrayList();
        int[] bestTr = new int[selectedGrids.length];
        int[] currentSearch = new int[selectedGrids.length];

        Grid[] bestTrainters = new Grid[2];

        // Callers pass false, so the distance searches run with ignoreSelf set to true.
        ignoreSelf = !ignoreSelf;

        long counter = 0;


        while (maxRatio > 1 || counter == 0) {
            maxRatio = 0;
            // Swaps in the pair chosen in the previous pass before the ratios are recomputed.
            if (counter > 0 && isConverging(history)) {
                substituteBest(selectedGrids[moveFrom], selectedGrids[moveTo], (int[]) history.get(0));
            }
            for (int idx0 = 0; idx0 < noMain; idx0++) {
                mainDM = (float) getDmin(idx0, selectedGrids[moveFrom], ignoreSelf);
                selDm = 0;
                // selDm keeps the largest nearest distance over the design samples, and
                // currentSearch holds its index pair.
                for (int idx1 = 0; idx1 < noSel; idx1++) {
                    cdist = (float) getDmin(idx0, idx1, selectedGrids[moveFrom], selectedGrids[moveTo],
                            ignoreSelf);           // distance between samples in main and selection set
                    if (cdist > selDm) {
                        selDm = cdist;
                        currentSearch = new int[]{idx0, idx1};
                    }
                }
                tempRatio = selDm / mainDM;
                // get ready to swap the sample that has the longest distance to the training set
                // and the shortest distance to some training objects
                if (tempRatio > maxRatio) {
                    maxRatio = tempRatio;
                    bestTr = currentSearch.clone();
                }
            }
            history.add(0, bestTr.clone());
            // Keeps a copy of the grids with the lowest ratio seen so far.
            if (maxRatio < startRatio) {
                startRatio = maxRatio;
                bestTrainters[moveFrom] = copyGrid(selectedGrids[moveFrom]);
                bestTrainters[moveTo] = copyGrid(selectedGrids[moveTo]);
            }

            counter++;
            // Prints the pass count and ratio to standard output.
            System.out.println(counter + " " + maxRatio);
            // With niter at 100, at most 101 passes run.
            if (counter > niter) {
                break;
            }
        }
        // Puts the best grids found into the caller's array.
        if (bestTrainters[moveFrom] != null) {
            selectedGrids[moveFrom] = bestTrainters[moveFrom];
            selectedGrids[moveTo] = bestTrainters[moveTo];
        }
    }

    /**
     * A clone holds no samples, so the samples are added to it here.
     */
    private Grid copyGrid(Grid grid) {
        Grid copy = grid.clone();
        for (MtSample sample : grid.getSamples()) {
            copy.addSample(sample);
        }
        copy.createNonEmptyBinList();
        return copy;
    }

    /**
     * Exchanges selection sample bestcand[0] with design sample bestcand[1], so both grids keep
     * their sizes.
     */
    private void substituteBest(Grid selectedGrid, Grid grid3, int[] bestcand) {

        MtSample gridSample = selectedGrid.removeSample(bestcand[0]);
        MtSample grid3sample = grid3.removeSample(bestcand[1]);

        selectedGrid.addSample(grid3sample);
        grid3.addSample(gridSample);
    }

}
