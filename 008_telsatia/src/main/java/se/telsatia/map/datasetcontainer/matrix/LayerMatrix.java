package se.telsatia.map.datasetcontainer.matrix;

import java.io.IOException;

import no.uib.cipr.matrix.Matrix;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.progress.ProgressManager;

/**
 * Matrix container holding a list of matrices as layers
 * 
 * 
 */
public class LayerMatrix extends MatrixContainer {
	private int[] defaultband;

	/**
	 * Use for cache also used as cache flag (-1 means not cached)
	 */
	private int cachedFold = -1;

	/**
	 * Use for cache.
	 */
	private AbstractDataMatrix cachedMatrix = null;

	/**
	 * Use for cache
	 */
	private int cachedN = 0;

	/**
	 * Create an empty layer matrix
	 * 
	 * @param defaultband
	 *            Default bands to use
	 */
	public LayerMatrix(int[] defaultband) {
		super("Layer");
		this.defaultband = defaultband;
	}

	/**
	 * File constructor
	 * 
	 * @param s
	 * @param ht
	 * @throws IOException
	 *             File io exception
	 */
	public LayerMatrix(RandomInputStream s, MapProperty ht) throws IOException {
		super(s, ht);
		this.defaultband = ht.getPropertyIntArray("dband", null);
	}

	/**
	 * Add matrix to internal list (used when all matrixes have been parsed.
	 * 
	 * @param m
	 *            Matrix to add
	 */
	public final void addMatrix(AbstractDataMatrix m) {
		super.addMatrix(m);
		// While folded, the first added layer's row count becomes the fold size used to split
		// linear indices.
		if (isUnFolded() == false) {
			setFoldN(m.getN());
		}
	}

	public final void beginCalculations() {
		// Freezes N before calculations, since getN returns this stored value while calculating.
		N = getN();
		super.beginCalculations();
	}

	public final void cloneTo(ProgressManager aProgressManager, int[] cKref, int[] cNref, Matrix m, int startK, int stopK, int minN) {
		if (cKref == null || cNref == null) {
			for (int k = startK; k < stopK; k++) {
				// A null cNref means columns map straight to layers; a null cKref means rows map
				// straight to linear indices.
				final AbstractDataMatrix matrix = getMatrixAt(cNref == null ? k : cNref[k]);
				int Ni = matrix.getN();
				for (int n = 0; n < minN; n++) {
					int fNrefk = cKref == null ? n : cKref[n];
					// A linear index splits by the layer's row count: with Ni 10, index 23 reads
					// row 3, column 2.
					int mi = fNrefk % Ni;
					int di = fNrefk / Ni;
					m.set(n, k, matrix.getValue(mi, di));
				}
				if (aProgressManager != null) {
					aProgressManager.incStep();
				}
			}
		} else {
			for (int fDim = startK; fDim < stopK; fDim++) {
				final AbstractDataMatrix matrix = getMatrixAt(cNref[fDim]);
				int Ni = matrix.getN();
				for (int Ndim = 0; Ndim < minN; Ndim++) {
					int fNrefk = cKref[Ndim];
					int mi = fNrefk % Ni;
					int di = fNrefk / Ni;
					m.set(Ndim, fDim, matrix.getValue(mi, di));
				}
				if (aProgressManager != null) {
					aProgressManager.incStep();
				}
			}
		}
	}

	public final String getColumnDescription(int k, int mode) {
		AbstractDataMatrix m = getMatrixAt(k);
		if (m != null) {
			return m.toString();
		}
		return "";
	}

	/**
	 * Get default bands to use
	 * 
	 * @return
	 */
	public int[] getDefaultBand() {
		return defaultband;
	}

	public final String getFoldName(int fold) {
		cacheFold(fold);
		// String.valueOf shows "null" when the fold has no layer.
		return String.valueOf(cachedMatrix);
	}

	public final int getFoldsize() {
		return getMatrixCount();
	}

	public final double getFoldValue(int n, int fold) {
		cacheFold(fold);
		if (cachedMatrix == null)
			return 0;
		// cachedN is the cached layer's row count; a zero row count would make the modulo throw.
		int Ni = cachedN;
		int K = n % Ni;
		int N = n / Ni;
		return cachedMatrix.getValue(K, N);
	}

	/**
	 * Get HTML descrition of node
	 * 
	 * @return
	 */
	public String getInformation() {
		StringBuilder s = new StringBuilder(250);
		s.append("<HTML>");
		if (matrixInfo != null) {
			s.append(matrixInfo);
		}
		s.append("<BODY>");
		s.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
		s.append("<TR><TD>Layers:</TD><TD>").append(getMatrixCount()).append("</TD></TR>");
		s.append("<TR><TD>Observations:</TD><TD>").append(getN()).append("</TD></TR>");
		s.append("<TR><TD>Variables:</TD><TD>").append(getK()).append("</TD></TR>");
		s.append("<TR><TD>Missing values:</TD><TD>").append(
				getNrMV()).append("</TD></TR>");
		s.append("<TR><TD>Precision:</TD><TD>").append(TYPE_DESCR[getPrimitiveDataType()]).append("</TD></TR>");
		s.append("<TR><TD>State:</TD><TD>").append(getMemoryStateDescr()).append("</TD></TR>");
		if (isDataSource()) {
			s.append("<TR><TD>Comment:</TD><TD>Is DataSource</TD></TR>");
		}
		s.append("</TABLE></BODY></HTML>");
		return s.toString();
	}

	/**
	 * Get the number of layer
	 * 
	 * @return K or fold number
	 */
	public final int getK() {
		if (isLoaded() == false) {
			// Before loading, the stored counts are reported instead of the layer list.
			return K;
		}
		return getMatrixCount();
	}

	public final int getN() {
		if (isLoaded() == false || isCalculating()) {
			return this.N;
		}
		AbstractDataMatrix m = getMatrixAt(0);
		if (m == null) {
			return 0;
		}
		// Every layer is flattened, so rows are the first layer's N * K; all layers are assumed to
		// share that size.
		return m.getN() * m.getK();
	}

	public int getPrimitiveDataType() {
		if (getMatrixCount() > 0) {
			return getMatrixAt(0).getPrimitiveDataType();
		} else {
			return super.getPrimitiveDataType();
		}
	}

	/**
	 * Get reference row id, rows & fold is rotated
	 * 
	 * @param n Row id
	 * @param mode Layer index
	 * @return Reference reference row id
	 */
	public final String getRowDescription(int n, int mode) {
		AbstractDataMatrix m = getMatrixAt(mode);
		if (m == null)
			return "null";
		int Ni = m.getN();
		int Ki = n % Ni;
		int Di = n / Ni;
		// Label is 1-based [row][column] within the layer, e.g. n 23 with Ni 10 gives [4][3].
		return "[" + (Ki + 1) + "][" + (Di + 1) + "]";
	}

	public byte getTreeType() {
		return 8;
	}

	public final double getValue(int n, int mode) {
		AbstractDataMatrix m = getMatrixAt(mode);
		if (m == null)
			return 0;
		int Ni = m.getN();
		int K = n % Ni;
		int N = n / Ni;
		return m.getValue(K, N);
	}

	/**
	 * Does this matrix contains missing value
	 * 
	 * @return
	 */
	public final boolean hasMissing() {
		int size = getMatrixCount();
		for (int i = 0; i < size; i++) {
			if (getMatrixAt(i).hasMissing() == true) {
				return true;
			}
		}
		return false;
	}

	public final boolean isFoldMissing(int n, int fold) {
		cacheFold(fold);
		if (cachedMatrix == null) {
			return true;
		}
		int Ni = cachedN;
		int K = n % Ni;
		int N = n / Ni;
		return cachedMatrix.isMissing(K, N);
	}

	public final boolean isMissing(int n, int mode) {
		AbstractDataMatrix m = getMatrixAt(mode);
		if (m == null) {
			return true;
		}
		int Ni = m.getN();
		int K = n % Ni;
		int N = n / Ni;
		return m.isMissing(K, N);
	}

	/**
	 * Save properties
	 * 
	 * @param s
	 *            File output stream
	 * @throws IOException
	 *             File io exception
	 */
	public void SavePropertyLocal(RandomOutputStream s) throws IOException {
		super.SavePropertyLocal(s);
		s.writePropertyIntArray("dband", defaultband);
	}

	/**
	 * Set default band to use
	 * 
	 * @param defaultband
	 *            Integer array with defaults
	 */
	public void setDefaultBand(int[] defaultband) {
		this.defaultband = defaultband;
	}

	/**
	 * Not supported, ignored
	 * 
	 */
	public final void setKInfo(int k, int Ref, String label) {
	}

	/**
	 * Set karta layer max/min based on this information
	 * 
	 */
	public final void setLayerMinMax() {
		// Starting at 0 means the range always includes zero, even if all layers are positive.
		double min = 0;
		double max = 0;
		int ksize = getK();
		for (int k = 0; k < ksize; k++) {
			AbstractDataMatrix data = getMatrixAt(k);
			double[] minMax = data.getLayerMinMax();
			if (minMax[0] < min)
				min = minMax[0];
			if (minMax[1] > max)
				max = minMax[1];
		}
		setLayerMinMax(min, max);
	}

	/**
	 * Not supported, ignored
	 * 
	 */
	public final void setNInfo(int n, int Ref, String label) {
	}

	public final void setValue(int n, int mode, double val) {
		AbstractDataMatrix m = getMatrixAt(mode);
		if (m == null)
			return;
		// Marks the container stale before writing through to the layer.
		needupdate = true;
		int Ni = m.getN();
		int K = n % Ni;
		int N = n / Ni;
		m.setValue(K, N, val);
	}

	public final void setValue(int n, int k, double value, boolean ignorelock) {
		AbstractDataMatrix m = getMatrixAt(k);
		if (m == null)
			return;
		needupdate = true;
		int Ni = m.getN();
		int K = n % Ni;
		int N = n / Ni;
		m.setValue(K, N, value, ignorelock);
	}

	private final void cacheFold(int fold) {
		// Caches the layer and its row count per fold so repeated per-value reads skip the lookup;
		// a change to the layer list is not noticed while the fold is unchanged.
		if (fold != cachedFold) {
			AbstractDataMatrix m = getMatrixAt(fold);
			cachedFold = fold;
			cachedMatrix = m;
			if (m == null) {
				cachedN = 0;
			} else {
				cachedN = m.getN();
			}
		}
	}
}
