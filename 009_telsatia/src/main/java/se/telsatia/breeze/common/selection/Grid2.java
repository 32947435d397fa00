package se.telsatia.breeze.common.selection;

public class Grid2 extends Grid {

	private final Bin[][] bins;

	public Grid2(Bin[][] bins) {
		this.bins = bins;
		setGridSize();
		createNonEmptyBinList();
		initSampleList();
	}

	public Grid2(Grid g) {
		// Assumes a rectangular grid and a Grid2 argument; copied bins start without samples and
		// the non-empty list is not rebuilt.
		bins = new Bin[((Grid2) g).getGridBins().length][((Grid2) g).getGridBins()[0].length];
		for (int i = 0; i < bins.length; i++) {
			for (int j = 0; j < bins[0].length; j++) {
				bins[i][j] = new Bin(((Grid2) g).getGridBins()[i][j]);
			}
		}
		initSampleList();
		setGridSize();
	}

	@Override
	public Grid clone() {
		return new Grid2(this);
	}

	@Override
	public void createNonEmptyBinList() {
		for (Bin[] row : bins) {
			for (int j = 0; j < bins[0].length; j++) {
				if (row[j].getSamples().size() > 0) {
					binList.add(row[j]);
				}
			}
		}
	}

	@Override
	public Bin getBin(int[] idx) {
		return bins[idx[0]][idx[1]];
	}

	@Override
	public float getBinWidth() {
		return bins[0][0].getMinMaxList().get(0)[1] - bins[0][0].getMinMaxList().get(0)[0];
	}

	@Override
	public double getDmin(MtSample s, boolean fullsearch, MtSample excludedSample, MarengoTodeschini2 todeschini) {
		float radius;
		float mindist = 3.0E8f; // initial value, larger than any expected distance
		float dist = 0;
		float binDist;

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
		int maxradius = getMaxStep(idx);

		float binLength = getBinWidth();

		for (int r = 1; r <= maxradius; r++) {
			// check edge length of shell
			radius = r * binLength;

			// 2r + 1 offsets per axis; for r = 2 that is 5, giving a 5x5 block around the bin.
			int l = 2 * r + 1;
			for (int i = 0; i < l; i++) {
				if (idx[0] + i - r >= 0) {
					if (idx[0] + i - r < getGridSize(0)) {
						for (int j = 0; j < l; j++) {

							if (idx[1] + j - r >= 0) {
								if (idx[1] + j - r < getGridSize(1)) {
									// A cell is on shell r if it is r steps away along at least
									// one axis.
									if (Math.abs(i - r) > (r - 1) || Math.abs(j - r) > (r - 1)) {
										int[] nidx = new int[] { idx[0] + i - r, idx[1] + j - r };
										binDist = getBin(nidx).getMinDistance(s, todeschini, excludedSample);
										if (binDist < mindist) {
											mindist = binDist;
										}
									}
								} else {
									// Leaves only the j loop; the next i row is still scanned.
									break;
								}
							}
						}
					} else {
						// Larger i only moves further past the upper edge of dimension 0.
						break;

					}
				}
			}
			// Outside a full search, returning the own-bin distance here ends the search after the
			// first shell that finds nothing closer.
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
				// In a full search the shells widen until the radius covered makes a closer sample
				// impossible.
				if (getBin(s).hasNoShorterDist(s, mindist, radius)) { // found sample but the very short dist between
																		// samples
																		// from
																		// opposite
																		// sides is still possibly not smaller
					return mindist;
				}
			} else if (distWithinLayer(mindist)) {
				return mindist;
			}
		}
		return mindist;
	}

	public Bin[][] getGridBins() {
		return bins;
	}

	public void setGridSize() {
		gridSizes = new int[2];
		gridSizes[0] = bins.length;
		// Dimension sizes come from the first row and column, so the arrays must be rectangular.
		gridSizes[1] = bins[0].length;
	}

	@Override
	public String toString() {
		return "G2";
	}
}
