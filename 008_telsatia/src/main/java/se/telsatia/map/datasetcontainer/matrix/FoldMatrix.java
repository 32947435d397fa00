package se.telsatia.map.datasetcontainer.matrix;

import java.io.IOException;
import java.util.Arrays;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.matrix.event.DataMatrixEvent;
import se.telsatia.map.datasetcontainer.matrix.event.DataMatrixListener;

/**
 * A matrix class that translate fold (cross validation) data into a in memory
 * matrix.
 * 
 */
public class FoldMatrix extends ReferenceMatrix implements FoldMatrixInterface {
	/**
	 * Reference to cross validation column index
	 */
	private int[] fNref_cs;

	/**
	 * Reference row index offset
	 */
	private int pmin;

	/**
	 * Reference column index offset
	 */
	private int smin;

	/**
	 * Number of rows.
	 */
	private int pmax;

	/**
	 * Number of columns.
	 */
	private int smax;

	/**
	 * Selected fold.
	 */
	private int fold;

	/**
	 * Valid value flags, false marks a missing value.
	 */
	private boolean[] valuearray;

	/**
	 * Numbers of valid values.
	 */
	private int valuenumber;

	private DataMatrixListener referenceListener = null;
	private boolean rotate = false;

	/**
	 * Constructor
	 * 
	 * @param data
	 *            Used container as source
	 */
	public FoldMatrix(AbstractDataMatrix data) {
		this(data, false);
	}

	/**
	 * Constructor
	 * 
	 * @param data
	 *            Used container as source
	 * @param rotate
	 *            True if rows and columns are swapped
	 */
	public FoldMatrix(AbstractDataMatrix data, boolean rotate) {
		super(data);
		this.rotate = rotate;
		initFold();
		init();
	}

	/**
	 * Constructor
	 * 
	 * @param s
	 *            Data input stream
	 * @param ht
	 *            Properties
	 * @throws IOException
	 *             File io exception
	 */
	public FoldMatrix(RandomInputStream s, MapProperty ht) throws IOException {
		// The "tp" property is removed before the remaining properties are read, so the superclass
		// consumes it and it is not seen below.
		super(s, ht.removeProperty("tp"));
		pmin = ht.getPropertyInt("pmin");
		smin = ht.getPropertyInt("smin");
		pmax = ht.getPropertyInt("pmax");
		smax = ht.getPropertyInt("smax");
		fold = ht.getPropertyInt("fold");
		rotate = ht.getPropertyInt("rot") == 1;
		valuearray = ht.getPropertyBooleanArray("va");
		valuenumber = ht.getPropertyInt("vn");
		// Files without a stored "va" array rebuild the valid flags from the reference indices,
		// always in unrotated layout: x = index % foldN - pmin, y = index / foldN - smin.
		if (valuearray == null) {
			int fsi = getFoldN();
			int N = getPSize();
			int[] cvi = getPref();
			if (cvi != null) {
				valuearray = new boolean[pmax * smax];
				for (int i = 0; i < N; i++) {
					// Example: with foldN 10, pmin 2 and smin 1, index 37 gives x = 7 - 2 = 5 and
					// y = 3 - 1 = 2.
					int x = cvi[i] % fsi - pmin;
					int y = cvi[i] / fsi - smin;
					valuearray[y * pmax + x] = true;
					valuenumber++;
				}
			}
		}
		// The listener is attached only after the reference matrix exists; initFold is not rerun
		// here, so the loaded ranges stay as stored.
		init();
	}

	public Case getCase() {
		if (referenceMatrix == null) {
			return super.getCase();
		}
		return referenceMatrix.getCase();
	}

	/**
	 * Get column label for given case
	 * 
	 * @param k
	 *            Requested column (K)
	 * @param mode
	 *            Label mode
	 * @return 1-based referenced column index as string
	 */
	public String getColumnDescription(int k, int mode) {
		// Columns map back to the referenced index through Kref; out of range or no Kref falls
		// back to k itself, both shown 1-based.
		int[] pRefTest = getKref();
		if (pRefTest != null) {
			if ((k >= 0) && (k < pRefTest.length))
				return String.valueOf(pRefTest[k] + 1);
		}
		return String.valueOf(k + 1);
	}

	public int getColumnType() {
		return 16;
	}

	public int[] getFNref() {
		// Loads node data before returning, since fNref_cs is only filled by LoadChild or
		// initFold.
		checkAndLoadIntoMemory();
		return fNref_cs;
	}

	/**
	 * Get the current fold
	 * 
	 * @return
	 */
	public int getFold() {
		return fold;
	}

	/**
	 * Get fold name.
	 * 
	 * @return
	 */
	public String getFoldInfo() {
		// Model references put folds on rows, so the fold label comes from the row description;
		// otherwise from the column description.
		if (isModel())
			return referenceMatrix.getRowDescription(fold, 0);
		return referenceMatrix.getColumnDescription(fold, 0);
	}

	public int getIndex(int x, int y) {
		// Inverse of the split used in initFold: index = y * foldN + x, so x = index % foldN and y
		// = index / foldN.
		return y * referenceMatrix.getFoldN() + x;
	}

	/**
	 * Get number of columns
	 * 
	 */
	public int getK() {
		return smax;
	}

	/**
	 * Get maximum number of rows
	 * 
	 */
	public int getN() {
		return pmax;
	}

	public int[] getPoint(int index) {
		// Always returns the origin; point lookup from a linear index is not provided here.
		return new int[] { 0, 0 };// not supported
	}

	/**
	 * Get column (rows for model) reference array.
	 * 
	 * @return
	 */
	public int[] getPref() {
		if (referenceMatrix == null)
			return null;
		if (isModel()) {
			return referenceMatrix.getKref();
		}
		return referenceMatrix.getNref();
	}

	public int getPSize() {
		if (isModel()) {
			return referenceMatrix.getK();
		} else {
			return referenceMatrix.getN();
		}
	}

	/**
	 * Get row label for given case
	 * 
	 * @param n
	 *            Requested row(N)
	 * @param mode
	 *            Label mode
	 * @return 1-based referenced row index as string
	 */
	public String getRowDescription(int n, int mode) {
		int[] pRefTest = getNref();
		if (pRefTest != null) {
			if ((n >= 0) && (n < pRefTest.length))
				return String.valueOf(pRefTest[n] + 1);
		}
		return String.valueOf(n + 1);
	}

	/**
	 * Get type of labels to use
	 * 
	 * @return Observation type if the referenced matrix uses observation rows,
	 *         information type otherwise
	 */
	public int getRowType() {
		if (referenceMatrix != null) {
			if (referenceMatrix.getRowType() == 64)
				return 64;
		}
		return 1;
	}

	/**
	 * Get the type of this node, used to determine what type of information it
	 * contains
	 * 
	 * @return Node type
	 */
	public byte getTreeType() {
		return 9;
	}

	/**
	 * Get data value
	 * 
	 * @param n
	 *            Requested case
	 * @param k
	 *            Requested variable
	 * @return Data value
	 */
	public double getValue(int n, int k) {
		// Values are stored column by column: with pmax 4, cell (n=1, k=2) becomes index 9.
		n = k * pmax + n; // linear index, column by column
		if (referenceMatrix != null && n >= 0) {
			int[] fNref = getFNref();
			if (fNref != null) {
				// Indices past the mapped grid and cells with -1 (no referenced point) read as 0
				// rather than throwing.
				if (n >= fNref.length)
					return 0;
				n = fNref[n];
				if (n < 0)
					return 0;
			}
			return referenceMatrix.getFoldValue(n, fold);
		}
		return 0;
	}

	public int getXmax() {
		return smax;
	}

	public int getXmin() {
		return smin;
	}

	public int getYmax() {
		return pmax;
	}

	public int getYmin() {
		return pmin;
	}

	/**
	 * Has missing values
	 * 
	 * @return True if it has, false otherwise
	 */
	public final boolean hasMissing() {
		if (super.hasMissing())
			return true;
		if (valuearray != null) {
			// Missing when fewer cells carry a referenced point than the grid holds, e.g. 11 valid
			// of a 3 x 4 grid.
			return valuenumber != valuearray.length;
		}
		return false;
	}

	/**
	 * Can data be grouped using cross validation
	 * 
	 * @return Always false, a fold matrix can not be grouped again
	 */
	public boolean isFoldable() {
		return false;
	}

	/**
	 * Is value missing (need to be removed before calculations)
	 * 
	 * @param n
	 *            Row
	 * @param k
	 *            Column
	 * @return True if it is a missing value
	 */
	public boolean isMissing(int n, int k) {
		n = k * pmax + n; // linear index, column by column
		// Unlike getValue, there is no bounds check here; n must lie within pmax * smax when
		// valuearray is set.
		if ((valuearray != null) && (!valuearray[n]))
			return true;
		if (this.referenceMatrix != null) {
			if (n >= 0) {
				int[] fNref = getFNref();
				if (fNref != null) {
					n = fNref[n];
					if (n < 0)
						return true;
				}
				return referenceMatrix.isFoldMissing(n, fold);
			}
		}
		// Without a reference matrix or with a negative index every cell counts as missing.
		return true;
	}

	public boolean isModel() {
		if (referenceMatrix == null)
			return false;
		return referenceMatrix.isModel();
	}

	/**
	 * Is this matrix flipped.
	 * 
	 * @return
	 */
	public boolean isRotate() {
		return rotate;
	}

	/**
	 * Save node properties
	 * 
	 * @param s
	 *            File output stream
	 * @throws IOException
	 *             File io exception
	 */
	public void SavePropertyLocal(RandomOutputStream s) throws IOException {
		super.SavePropertyLocal(s);
		s.writePropertyInt("pmin", pmin);
		s.writePropertyInt("smin", smin);
		s.writePropertyInt("pmax", pmax);
		s.writePropertyInt("smax", smax);
		s.writePropertyInt("fold", fold);
		// Only a rotated grid stores "rot"; without it the reader takes the unrotated layout.
		if (rotate)
			s.writePropertyInt("rot", 1);
		// valuearray and valuenumber must be written together; the reader rebuilds the flags only
		// when "va" is absent.
		s.writePropertyBooleanArray("va", valuearray);
		s.writePropertyInt("vn", valuenumber);
	}

	/**
	 * Set fold
	 * 
	 * @param fold
	 */
	public void setFold(int fold) {
		this.fold = fold;
	}

	/**
	 * Set fold based on variable label
	 * 
	 * @param intY
	 */
	public void setFoldByVariableName(String intY) {
		// Every matching column is taken in turn, so with duplicate labels the last match wins; no
		// match leaves the fold unchanged.
		int ks = referenceMatrix.getK();
		for (int i = 0; i < ks; i++) {
			if (intY.equalsIgnoreCase(referenceMatrix.getColumnDescription(i, 0))) {
				setFold(i);
			}
		}
	}

	public String toString() {
		if (referenceMatrix != null) {
			return referenceMatrix.toString();
		}
		return super.toString();
	}

	@Override
	protected void cleanUpChild() {
		// Detaches from the reference matrix so it no longer calls back into a cleaned-up node.
		if (referenceMatrix != null && referenceListener != null) {
			referenceMatrix.removeDataTreeChangeListener(referenceListener);
			referenceListener = null;
		}
		super.cleanUpChild();
	}

	/**
	 * Load node data
	 * 
	 * @param s
	 *            Data input stream
	 * @throws IOException
	 *             File io exception
	 */
	protected void LoadChild(RandomInputStream s) throws IOException {
		super.LoadChild(s);
		int[] pRef = getPref();
		if (pRef != null) {
			// The count of ints read must equal pmax * smax as saved; SaveChild writes fNref_cs
			// only when non-null, matching getPref being non-null here.
			int nn = pmax * smax;
			fNref_cs = new int[nn];
			for (int i = 0; i < nn; i++) {
				fNref_cs[i] = s.ReadBlockInt();
			}
		}
	}

	/**
	 * Save node data
	 * 
	 * @param s
	 *            Data output stream
	 * @throws IOException
	 *             File io exception
	 */
	protected void SaveChild(RandomOutputStream s) throws IOException {
		super.SaveChild(s);
		if (fNref_cs != null) {
			for (int val : fNref_cs) {
				s.WriteBlockInt(val);
			}
		}
	}

	/**
	 * initialize
	 */
	private void init() {
		// Each call creates a new listener and replaces the field, so a second call would leave
		// the earlier listener attached.
		this.referenceListener = new DataMatrixListener() {
			public void eventFinished(DataTreeEvent dte) {
			}

			public void matrixChanged(DataMatrixEvent dme) {
				initFold();
			}

			public void nodeReplaced(DataTreeEvent dte) {
				DataTreeInterface mti = dte.getReplaceDataTreeInterface();
				// On replacement the new node becomes the reference and the fold grid is rebuilt
				// against it.
				setReferenceMatrix(dte.getProgressManager(), (AbstractDataMatrix) mti, true);
				initFold();
			}

			public void propertyChanged(DataTreeEvent dte) {
			}
		};
		if (this.referenceMatrix != null) {
			this.referenceMatrix.addDataTreeChangeListener(referenceListener);
		}
	}

	/**
	 * Build the fold index arrays from the referenced rows and columns
	 */
	private void initFold() {
		beginUpdate();
		// Without an unfolded reference there is no fold grid, so the index map is cleared; pmin,
		// pmax and the rest keep their old values.
		if (referenceMatrix == null || !referenceMatrix.isUnFolded()) {
			fNref_cs = null;
		} else {
			// Start with an empty range so the first point sets both bounds.
			smin = Integer.MAX_VALUE;
			pmin = Integer.MAX_VALUE;
			smax = 0;
			pmax = 0;
			if (referenceMatrix.getMatrixSize() > 0) {
				// find the range covered by the referenced points
				int fsi = getFoldN();
				int N = getPSize();
				int[] cvi = getPref();
				for (int i = 0; i < N; i++) {
					int bi = i;
					if (cvi != null)
						bi = cvi[bi];

					int x, y;
					// Rotation swaps which part of the split index is the row: quotient becomes x
					// and remainder y.
					if (rotate) {
						x = bi / fsi;
						y = bi % fsi;
					} else {
						x = bi % fsi;
						y = bi / fsi;
					}

					if (x < pmin)
						pmin = x;
					if (x > pmax)
						pmax = x;

					if (y < smin)
						smin = y;
					if (y > smax)
						smax = y;
				}

				// Guards the case with no points, where min stays at MAX_VALUE; the grid then
				// collapses to one cell.
				if (pmin > pmax)
					pmin = pmax;
				if (smin > smax)
					smin = smax;
				// Bounds become sizes here: range 2..5 gives pmax 4. From this point pmax and smax
				// are counts, not maxima.
				pmax = pmax - pmin + 1;
				smax = smax - smin + 1;

				// Without references and unrotated, positions map directly and no index map is
				// needed.
				if (cvi == null && !rotate) {
					fNref_cs = null;
				} else {

					Nref_cs = new int[pmax];
					for (int i = 0; i < pmax; i++) {
						Nref_cs[i] = i + pmin;
					}
					Kref_cs = new int[smax];
					for (int i = 0; i < smax; i++) {
						Kref_cs[i] = i + smin;
					}

					// positions without a referenced point stay -1 (missing)
					fNref_cs = new int[pmax * smax];
					valuearray = new boolean[pmax * smax];
					valuenumber = 0;
					Arrays.fill(fNref_cs, -1);

					for (int i = 0; i < N; i++) {
						int bi = i;
						if (cvi != null)
							bi = cvi[bi];

						int x, y;
						if (rotate) {
							x = bi / fsi - pmin;
							y = bi % fsi - smin;
						} else {
							x = bi % fsi - pmin;
							y = bi / fsi - smin;
						}

						// Stores the position i in the reference list, not the raw index, because
						// getFoldValue is later called with this value.
						fNref_cs[y * pmax + x] = i;
						valuearray[y * pmax + x] = true;
						valuenumber++;
					}
				}
			}
		}
		// keep the selected fold within the available folds
		int fs = getFoldsize();
		// Clamps the selected fold to the last one when the fold count shrinks; with no folds it
		// is left alone.
		if (fold >= fs && fs > 0) {
			fold = fs - 1;
		}
		// Ends the update started at the top, so beginUpdate and endUpdate stay paired on every
		// path.
		endUpdate(true, true);
	}
}
