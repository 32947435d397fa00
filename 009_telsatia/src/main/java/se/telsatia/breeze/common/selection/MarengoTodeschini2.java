package se.telsatia.breeze.common.selection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import no.uib.cipr.matrix.DenseMatrix;

/**
 * Implements the sample selection algorithm by Marengo and Todeschini.
 *
 */
public class MarengoTodeschini2 {

	/**
	 * Reset to seed 0 at the start of every selectSamples call, so the random removals in
	 * createDesignGrid repeat from run to run with the same input.
	 */
	public static Random staticRandom = new Random(0);
	
	public static class SampleComparator implements Comparator<MtSample> {
		
		private int sortIdx;

		/**
		 * 
		 * @param sortIdx specifies the variable (column) to compare on
		 */
		public SampleComparator(int sortIdx) {
			this.sortIdx = sortIdx;
		}
			
		@Override
		public int compare(MtSample o1, MtSample o2) {
			
			if(getValue(o1) < getValue(o2)) {
				return -1;
			} else if(getValue(o1) > getValue(o2)) {
				return 1;
			} else {
				return 0;
			}
		}
		
		public void setSortItem(short idx) {
			sortIdx = idx;
		}
		
		private double getValue(MtSample sample) {
			return sample.getValue(sortIdx);
		}		
	}
	
	private final int rows;
	
	private int columns;
		
	private final DenseMatrix scores;
	
	private float[][] distanceList;
	
	/**
	 * Reads the upper triangle that calcAllDistances fills; the order of the two indices does not
	 * matter. Example: getDistance(5, 2) reads distanceList[2][2], since 5 - 2 - 1 = 2.
	 */
	public float getDistance(int i1, int i2) {
		
		int row = Math.min(i1, i2);
		// Row i stores only the pairs (i, j) with j > i, starting at j = i + 1, so the offset is j
		// - i - 1.
		int col = Math.max(i1, i2) - row - 1;
		
		return distanceList[row][col];
	}

	/**
	 * 
	 * @param scores the score matrix whose rows are the samples to select from
	 */
	public MarengoTodeschini2(DenseMatrix scores) {
		this.scores = scores;
		this.rows = scores.numRows();
		this.columns = scores.numColumns();
	}


	/**
	 * @param nbrOfSamples the number of samples to select
	 * @param nbrOfIterations the maximum number of iterations, 0 for no iteration
	 * @return the grid holding the selected samples
	 */
	public Grid selectSamples(int nbrOfSamples, int nbrOfIterations) {

		// Every selectSamples call starts from the same seed, so a given matrix and the same
		// arguments always give the same selection.
		staticRandom = new Random(0);
		
		boolean iterate = nbrOfIterations > 0;

		// Create all samples
		ArrayList<MtSample> allSamples = createSampleObjects();
		
		// With iterations, up to 10000 samples are kept as candidates; without them, the design
		// grid holds only the requested count.
		final int MAX_SAMPLES = nbrOfIterations > 0 ? 10000 : nbrOfSamples;
		
		final int NBR_OF_DESIRED_SAMPLES = Math.min(nbrOfSamples, MAX_SAMPLES);

		// Arrange all samples in a grid
		Grid grid = null;
		// The bin size argument only matters for equal sized bins; with false, variable 0 always
		// gets 25 bins and the other variables reuse its bin width.
		grid = arrangeIntoGrid(25, false, allSamples);
		
		Grid designGrid;
		// When the population is larger than MAX_SAMPLES, the design grid takes a random subset of
		// that size. Otherwise the full grid is used unchanged.
		if(allSamples.size() > MAX_SAMPLES) {
			// The whole sample population is too big. Create a design grid with the
			// right number of spectra. Samples will be thrown away during this step, to be added or removed
			// later.			
			designGrid = createDesignGrid(grid, MAX_SAMPLES);
		} else {
			// No design grid needed, the whole sample population can be used later.
			designGrid = grid;
		}
		
		if(iterate) {
			// Calculate all distances within the design grid
			calcAllDistances(designGrid);
	
			// Create grids with the selected samples and with the candidate samples
	
			Grid gridWithSelectedSamples = createDesignGrid(designGrid, NBR_OF_DESIRED_SAMPLES);
			
						
			Grid [] grids = new Grid[] { gridWithSelectedSamples, designGrid };
			
			Grid[] selectedSamples = null;
			if(nbrOfIterations > 0) {
				
				// The grids array is passed in, and runMarengoTodeschini stores the best selection
				// it found in its elements.
				runMarengoTodeschini(grids, 0, 1, nbrOfIterations, false);		
				selectedSamples = grids;
	
				gridWithSelectedSamples = selectedSamples[0];	
			}		
			
			return gridWithSelectedSamples;
		} else {
			return designGrid;
		}	
	}

	/**
	 * Arranges all samples in a grid defined by the given distributions
	 * @param distributions one distribution per variable
	 * @param allSamples
	 * @return
	 */
	private Grid arrangeIntoGrid(Distribution[] distributions, ArrayList<MtSample> allSamples) {

		Grid grid = null;

		// Arrange them into bins
		// Depending on the number of variables, we have different kinds of grids
		// (e.g. whether we have 1, 2 or 3 dimensional grids)
		if(distributions.length == 1) {

			// Create the bins, then add each sample to the bin of its first score value.
			Bin[] biz = new Bin[distributions[0].nrOfBins];

			ArrayList<Bin> bizzes = new ArrayList<Bin>();

			for(int i = 0; i < distributions[0].nrOfBins; i++) {
				biz[i] = new Bin(distributions, new int[] { i });

				if(biz[i].getSamples().size() > 0)
					bizzes.add(biz[i]);
			}

			for(MtSample sample : allSamples) {
				biz[distributions[0].getBinIdx(sample.getValue(0))].addSample(sample);
			}

			grid = new Grid1(biz);
		} else if(distributions.length == 2) {

			// Create the bins
			Bin[][] bizarr3 = new Bin[distributions[0].nrOfBins][distributions[1].nrOfBins];

			for(int i = 0; i < distributions[0].nrOfBins; i++) {
				for(int j = 0; j < distributions[1].nrOfBins; j++) {
					bizarr3[i][j] = new Bin(distributions, new int[] { i, j });
				}
			}

			// For each sample, determine the bin to which it belongs. Add the sample to the bin.
			for(MtSample sample : allSamples) {
				// Samples are binned by their first two score values only, one bin index per axis.
				int binx = distributions[0].getBinIdx(sample.getValue(0));
				int biny = distributions[1].getBinIdx(sample.getValue(1));

				bizarr3[binx][biny].addSample(sample);
			}

			ArrayList<Bin> bizzs = new ArrayList<Bin>();

			for(int i = 0; i < distributions[0].nrOfBins; i++) {
				for(int j = 0; j < distributions[1].nrOfBins; j++) {
					if(bizarr3[i][j].getSamples().size() > 0)
						bizzs.add(bizarr3[i][j]);
				}
			}

			grid = new Grid2(bizarr3);
		} else if(distributions.length == 3) {

			// Create bins
			Bin[][][] bizarr4 = new Bin[distributions[0].nrOfBins][distributions[1].nrOfBins][distributions[2].nrOfBins];

			for(int i = 0; i < distributions[0].nrOfBins; i++) {
				for(int j = 0; j < distributions[1].nrOfBins; j++) {
					for(int m = 0; m < distributions[2].nrOfBins; m++) {
						bizarr4[i][j][m] = new Bin(distributions, new int[] { i, j, m });
					}
				}
			}

			// Assign samples to bins
			for(MtSample sample : allSamples) {
				int binx = distributions[0].getBinIdx(sample.getValue(0));
				int biny = distributions[1].getBinIdx(sample.getValue(1));
				int binz = distributions[2].getBinIdx(sample.getValue(2));

				bizarr4[binx][biny][binz].addSample(sample);
			}

			ArrayList<Bin> bizzs = new ArrayList<Bin>();

			for(int i = 0; i < distributions[0].nrOfBins; i++) {
				for(int j = 0; j < distributions[1].nrOfBins; j++) {
					for(int m = 0; m < distributions[2].nrOfBins; m++) {
						if(bizarr4[i][j][m].getSamples().size() > 0)
							bizzs.add(bizarr4[i][j][m]);
					}
				}
			}

			grid = new Grid3(bizarr4);
		}

		return grid;
	}

	private Grid arrangeIntoGrid(int binSize, boolean equalSizedBins, ArrayList<MtSample> allSamples) {
		// Sort on variable 0
		Collections.sort(allSamples, new SampleComparator(0));

		// The number of dimensions comes from the first sample, so allSamples must not be empty.
		// createSampleObjects caps it at 3, and more dimensions would leave the grid null.
		Distribution[] distributions = new Distribution[allSamples.get(0).getNrOfValues()];
		
		if(equalSizedBins) {
			for(int i = 0; i < distributions.length; i++) {
				// Distribution is built from a list sorted on the variable it covers, so the list
				// is re-sorted before each one.
				Collections.sort(allSamples, new SampleComparator(i));
				distributions[i] = new Distribution(allSamples, i, binSize);
			}				
		} else {
			distributions[0] = new Distribution(allSamples, 0, 25);
			float interval0 = distributions[0].getBinInterval();

			for(int i = 1; i < distributions.length; i++) {
				Collections.sort(allSamples, new SampleComparator(i));
				// The other axes use the same interval width as axis 0, which makes the bins cubic
				// in score space.
				distributions[i] = new Distribution(allSamples, i, interval0);
			}				
		}
				
		return arrangeIntoGrid(distributions, allSamples);
	}

	/**
	 * Calculates all combinations of distances between the specified samples.
	 * @param samples A ArrayList with samples (pixels) between which the distances
	 * will be calculated.
	 */
	private void calcAllDistances(ArrayList<MtSample> samples) {
		// TODO: Check if samples has changed to not repeat calcs

		int nrOfSamples = samples.size();

		// This is a triangular table. Row i has nrOfSamples - i - 1 entries, so n samples need
		// n(n-1)/2 floats; 10000 samples need about 50 million.
		distanceList = new float[nrOfSamples][];

		// Assign each sample its index in the distance list
		for(int i = 0; i < nrOfSamples; i++) {
			// The distance index of each sample is its position in this list, which links a sample
			// to its row in distanceList.
			samples.get(i).setDistIdx(i);
		}

		// Populate the distance list
		for(int i = 0; i < nrOfSamples; i++) {
			MtSample sample1 = samples.get(i);

			sample1.setDistIdx(i);

			float[] foo = new float[nrOfSamples - (i+1)];

			for(int j = i + 1; j < nrOfSamples; j++) {
				MtSample sample2 = samples.get(j); 

				float f = calcDistance(sample1, sample2);
				foo[j-(i+1)] = f;
			}

			distanceList[i] = foo;
		}
	}

	private void calcAllDistances(Grid grid) {
		ArrayList<MtSample> allSamples = grid.getSamples();

		calcAllDistances(allSamples);
	}

	/**
	 * The distance function used by the algorithm to calculate the distance between
	 * two samples.
	 * @param s1 
	 * @param s2 
	 * @return the scalar distance value
	 */
	private float calcDistance(float[] s1, float[] s2) {
		float dist = 0;

		// Vectors of different lengths give -99 instead of a distance, so callers cannot tell this
		// case apart from a real distance.
		if(s1.length != s2.length) {
			// TODO: Throw exception
			return -99;
		}

		for(int i = 0; i < s1.length; i++) {
			// This is the Euclidean distance. Example: (0,0,0) to (1,2,2) gives sqrt(9) = 3.
			dist += Math.pow(s1[i]-s2[i], 2);
		}

		dist = (float) Math.sqrt(dist);

		return dist;
	}

	private float calcDistance(MtSample s1, MtSample s2) {
		return calcDistance(s1.getValues(), s2.getValues());
	}

	private Grid createDesignGrid(Grid grid1, int nbrOfSamples)  {

		Grid grid = grid1.clone();

		// Moves random samples out of grid1 into the clone until it holds nbrOfSamples, so grid1
		// is changed by this call.
		while(grid.getNrOfSamples() < nbrOfSamples) {
			grid.addSample(grid1.removeRandomSample());
		}

		grid.createNonEmptyBinList();

		return grid;
	}
	
	private ArrayList<MtSample> createSampleObjects() {
		ArrayList<MtSample> allSamples = new ArrayList<MtSample>();

		// Only the first three score columns are used, because arrangeIntoGrid handles at most 3-D
		// grids.
		columns = Math.min(3, columns);
		
		for(int i = 0; i < rows; i++) {
			float[] sampleValues = new float[columns];

			for(int j = 0; j < columns; j++) {
				sampleValues[j] = (float) scores.get(i,j);
			}

			MtSample sample = new MtSample(i, sampleValues);
			allSamples.add(sample);
		}

		return allSamples;
	}
		
	private double getDmin(int index, Grid grid, boolean allow) {
		
		MtSample sample = grid.getSample(index);

		double dmin = grid.getDmin(sample, allow, sample,this);

		return dmin;
	}
	
	private double getDmin(int index, int index2, Grid grid, Grid grid2, boolean allow) {
		MtSample sample = grid.getSample(index);

		return grid.getDmin(grid2.getSample(index2), allow, sample,this);
	}
	
	private boolean isConverging(ArrayList<int[]> bestIndices) {
		// Evaluates to false only when the best pair two iterations back is the same as the
		// current one, which suggests a swap back and forth. With fewer than 3 entries it is
		// always true.
		return bestIndices.size() < 3 || bestIndices.get(0)[0] != bestIndices.get(2)[0] || bestIndices.get(0)[1] != bestIndices.get(2)[1];
	}
		
	private void runMarengoTodeschini(Grid[] grids, int includedIndex, int excludedIndex, int maxIterations, boolean subtract) {

		int nbrOfCandidateSamples = grids[excludedIndex].getNrOfSamples();
		int nbrOfSelectedSamples = grids[includedIndex].getNrOfSamples();
		
		ArrayList<int[]> bestIndices = new ArrayList<int[]>();

		int[] bestIdxMin = new int[grids.length];
		int[] bestIdxMax = new int[grids.length];

		Grid[] bestOverallSelection = new Grid[2];

		boolean noThrow = !subtract;

		long nbrOfIterations = 0;
	
		float score = 0;
		float bestPactScore = Float.MAX_VALUE;

		// The loop runs at least once and continues while the worst ratio is above 1, up to
		// maxIterations + 1 passes.
		while(score > 1 || nbrOfIterations == 0) {
			score = 0;
			
			// The best pair from the previous pass is swapped between the selected and candidate
			// grids before rescoring.
			if(nbrOfIterations > 0 && isConverging(bestIndices)) {
				substituteBest(grids[includedIndex], grids[excludedIndex], bestIndices.get(0));
			}
			
			for(int j = 0; j < nbrOfSelectedSamples; j++) {
				
				float dmin = (float) getDmin(j, grids[includedIndex], noThrow);

				float dmax = 0;
				for(int k = 0; k < nbrOfCandidateSamples; k++) {
					// TODO: Check if below should be j,k or k,j
					float dminCand = (float) getDmin(j, k, grids[includedIndex], grids[excludedIndex], noThrow);
										
					if(dminCand > dmax) {				
						dmax = dminCand;
												
						bestIdxMin = new int[] { j, k };
					}
				}

				// This is the ratio of the largest candidate distance to the sample's own
				// nearest-neighbour distance. If dmin is 0, the ratio is Infinity or NaN.
				float tscore = dmax/dmin;

				if(tscore > score) {
					score = tscore;
					bestIdxMax = bestIdxMin.clone();
				}
			}

			bestIndices.add(0, bestIdxMax.clone());

			// Keeps a copy of the selection with the lowest score seen so far.
			if(score < bestPactScore) {
				bestPactScore = score;
				bestOverallSelection[includedIndex] = copyGrid(grids[includedIndex]);
				bestOverallSelection[excludedIndex] = copyGrid(grids[excludedIndex]);
			}
			nbrOfIterations++;
			System.out.println(nbrOfIterations + " " + score);
			if(nbrOfIterations > maxIterations)
				break;

		}

		if(bestOverallSelection[includedIndex] != null) {
			grids[includedIndex] = bestOverallSelection[includedIndex];
			grids[excludedIndex] = bestOverallSelection[excludedIndex];
		}
	}

	private Grid copyGrid(Grid grid) {
		Grid copy = grid.clone();
		for(MtSample sample : grid.getSamples()) {
			copy.addSample(sample);
		}
		copy.createNonEmptyBinList();
		return copy;
	}
		
	private void substituteBest(Grid grid0, Grid grid1, int[] bestIndex) {
		// Removes from both grids first and then adds, so each grid keeps its size.
		MtSample s0 = grid0.removeSample(bestIndex[0]);
		MtSample s1 = grid1.removeSample(bestIndex[1]);

		grid0.addSample(s1);
		grid1.addSample(s0);
	}
	
}
