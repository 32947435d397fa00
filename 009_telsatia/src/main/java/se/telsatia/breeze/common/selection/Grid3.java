/*
 * Holds samples in a three-dimensional array of bins and finds the distance from a sample to its
 * nearest other sample. The array constructor records the grid sizes, lists the bins that hold
 * samples and collects their samples into the shared list that Grid uses. getDmin first searches
 * the sample's own bin, then scans cubic shells of bins at growing step counts until a stop test
 * passes.
 */
package se.telsatia.breeze.common.selection;

public class Grid3 extends Grid {

	private final Bin[][][] gridBins3;

	public Grid3(Bin[][][] bins) {
		gridBins3 = bins;
		setGridSize();
		createNonEmptyBinList();
		initSampleList();
	}

	/**
	 * Each bin is copied with Bin(Bin), which keeps bounds and the index array but starts with no
	 * samples, so the copy's bin list and sample list begin empty.
	 */
	public Grid3(Grid g) {
		gridBins3 = new Bin[((Grid3) g).getGridBins().length][((Grid3) g).getGridBins()[0].length][((Grid3) g)
				.getGridBins()[0][0].length];
		for (int i = 0; i < gridBins3.length; i++) {
			for (int j = 0; j < gridBins3[0].length; j++) {
				for (int k = 0; k < gridBins3[0][0].length; k++) {
					gridBins3[i][j][k] = new Bin(((Grid3) g).getGridBins()[i][j][k]);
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

	@Override
	public void createNonEmptyBinList() {
		// Only bins holding samples go into binList, from which Grid.removeRandomSample draws.
		for (Bin[][] plane : gridBins3) {
			for (int j = 0; j < gridBins3[0].length; j++) {
				for (int k = 0; k < gridBins3[0][0].length; k++) {
					if (plane[j][k].getSamples().size() > 0) {
						binList.add(plane[j][k]);
					}
				}
			}
		}
	}

	@Override
	public Bin getBin(int[] idx) {
		return gridBins3[idx[0]][idx[1]][idx[2]];
	}

	@Override
	public float getBinWidth() {
		return gridBins3[0][0][0].getMinMaxList().get(0)[1] - gridBins3[0][0][0].getMinMaxList().get(0)[0];
	}

	@Override
	public double getDmin(MtSample s, boolean fullsearch, MtSample excludedSample, MarengoTodeschini2 todeschini) {
		float dist, binDist, mindist, radius, binLength;
		int r, l, i, j, k, maxradius;
		mindist = 3.0E8f; // initial value, larger than any expected distance
		int[] nidx;

		/*
		 * Search mini bin
		 */
		dist = getBin(s).getMinDistance(s, todeschini, excludedSample);

		if (fullsearch) {
			if (getBin(s).hasNoShorterDist(s, dist)) {
				return dist;
			}
		} else if (distWithinLayer(dist)) {
			return dist;
		}

		/*
		 * Search big bin
		 */
		int[] idx = s.getGridIdx();
		maxradius = getMaxStep(idx);
		// The width comes from the first dimension of bin [0][0][0] and sets the shell radius for
		// all three axes.
		binLength = getBinWidth();

		for (r = 1; r <= maxradius; r++) {
			// check edge length of shell
			radius = r * binLength;

			l = 2 * r + 1;
			for (i = 0; i < l; i++) {
				if (idx[0] + i - r >= 0) {
					if (idx[0] + i - r < getGridSize(0)) {
						for (j = 0; j < l; j++) {
							if (idx[1] + j - r >= 0) {
								if (idx[1] + j - r < getGridSize(1)) {
									for (k = 0; k < l; k++) {

										if (idx[2] + k - r >= 0) {
											if (idx[2] + k - r < getGridSize(2)) {
												// Only cells on the surface of the (2r+1)-cube are
												// scanned, since inner cells were covered at smaller
												// r; for r = 1 that is 26 of 27 cells, for r = 2 it
												// is 98 of 125.
												if (Math.abs(i - r) > (r - 1) || Math.abs(j - r) > (r - 1)
														|| Math.abs(k - r) > (r - 1)) {
													nidx = new int[] { idx[0] + i - r, idx[1] + j - r, idx[2] + k - r };
													binDist = gridBins3[nidx[0]][nidx[1]][nidx[2]].getMinDistance(s,
															todeschini, excludedSample);
													if (binDist < mindist) {
														mindist = binDist;
													}
												}
											} else {
												// Offsets grow with k, so once one passes the upper
												// edge no later one is in range.
												break;
											}
										}
									}
								} else {
									break;
								}
							}
						}
					} else {
						break;

					}
				}
			}
			if (dist < mindist) {
				if (!fullsearch) {
					return dist; // found no better sample in the surrounding shell
				}
				mindist = dist;
			}

			/*
			 * Search larger sphere
			 */
			if (fullsearch) {
				// A full search ends once mindist is under the sample's shortest distance to its
				// own bin's edges plus r bin widths.
				if (getBin(s).hasNoShorterDist(s, mindist, radius)) { // found sample but the very short dist between
																		// samples from opposite sides is still possibly
																		// not smaller
					return mindist;
				}
			} else if (distWithinLayer(mindist)) {
				return mindist;
			}
		}
		return mindist;
	}

	public void setGridSize() {
		gridSizes = new int[3];
		gridSizes[0] = gridBins3.length;
		gridSizes[1] = gridBins3[0].length;
		gridSizes[2] = gridBins3[0][0].length;
	}

	@Override
	public String toString() {
		return "G3";
	}

	private Bin[][][] getGridBins() {
		return gridBins3;
	}
}
