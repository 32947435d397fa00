package se.telsatia.breeze.common.selection;

public class Grid1 extends Grid {

	private final Bin[] bins;

	public Grid1(Bin[] bins) {
		this.bins = bins;
		setGridSize();
		createNonEmptyBinList();
		initSampleList();
	}

	public Grid1(Grid g) {
		// The argument must be a Grid1; the copied bins have no samples, so the sample list starts
		// empty.
		bins = new Bin[((Grid1) g).getGridBins().length];
		for (int i = 0; i < bins.length; i++) {
			bins[i] = new Bin(((Grid1) g).getGridBins()[i]);
		}
		initSampleList();
		setGridSize();
	}

	@Override
	public Grid clone() {
		return new Grid1(this);
	}

	@Override
	public void createNonEmptyBinList() {
		for (Bin bin : bins) {
			if (bin.getSamples().size() > 0) {
				binList.add(bin);
			}
		}
	}

	@Override
	public Bin getBin(int[] idx) {
		return bins[idx[0]];
	}

	@Override
	public float getBinWidth() {
		// All bins are taken to share the width of the first bin in dimension 0.
		return bins[0].getMinMaxList().get(0)[1] - bins[0].getMinMaxList().get(0)[0];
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
			// A full search may stop at the own bin only when no bin face is closer than the
			// distance found.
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

			// The loop spans the 2r + 1 offsets -r..r; for r = 1 this is 3, for r = 3 it is 7.
			int l = 2 * r + 1;
			for (int i = 0; i < l; i++) {
				if (idx[0] + i - r >= 0) {
					if (idx[0] + i - r < getGridSize(0)) {
						// Only cells exactly r steps away are checked; inner cells were handled in
						// earlier shells.
						if (Math.abs(i - r) > (r - 1)) {
							binDist = getBin(new int[] { idx[0] + i - r }).getMinDistance(s, todeschini, excludedSample);
							if (binDist < mindist) {
								mindist = binDist;
							}
						}
					} else {
						// Offsets only grow with i, so once past the upper grid edge no later
						// offset is inside.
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
				// Stops when mindist is less than the edge distance plus the shell radius already
				// searched.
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
