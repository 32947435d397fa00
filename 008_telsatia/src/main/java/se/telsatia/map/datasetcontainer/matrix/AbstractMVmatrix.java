/*
 * Holds an N by K numeric matrix with missing-value flags, row and column reference arrays and
 * descriptions, stored in an internal matrix whose element type each subclass picks in
 * createInternalMatrix. Values are normally reached through getInternalMatrix, which calls
 * checkAndLoadIntoMemory first. In disk mode, while no matrix is held, getValue reads values
 * straight from the save file through a 4096-byte cache positioned from getDataStart. SaveChild
 * and LoadChild write and read references and missing cells in the same order, and getDataStart's
 * offset depends on that layout. Column-wise copies and sums hand column ranges to Threader, and
 * the calculation code is bracketed by beginCalculations and endCalculations.
 */
package se.telsatia.map.datasetcontainer.matrix;

import java.io.IOException;

import no.uib.cipr.matrix.AbstractMatrix;
import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.Matrix;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.Threader;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.jama.MatrixExtensions;
import se.telsatia.map.common.mtj.DenseMatrixByte;
import se.telsatia.map.common.mtj.DenseMatrixFloat;
import se.telsatia.map.common.mtj.DenseMatrixShort;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.data.SimpleTableModel;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.event.DataMatrixEvent;

public abstract class AbstractMVmatrix extends AbstractDataMatrix {

	public static class DimensionException extends Exception {
		@Override
		public String toString() {
			return "Dimension Error";
		}
	}

	/**
	 * Copies rows 0..N-1 of columns k up to but not including toColumn from src into dest. The
	 * progress manager advances one step per finished column, so its maximum must be counted in
	 * columns.
	 */
	private static void cloneTo(ProgressManager pmanager, Matrix dest, Matrix src, int k, int toColumn, int N) {
		for (int j = k; j < toColumn; j++) {
			for (int r = 0; r < N; r++)
				dest.set(r, j, src.get(r, j));
			if (pmanager != null)
				pmanager.incStep();
		}
	}

	/**
	 * Set from the "lock" property on load and saved back under the same key; while true, the
	 * table model raises no change events for edits.
	 */
	private boolean isProtected = false;

	/**
	 * Non-null exactly while in disk mode (see isInDiskMode); getValue reads values through this
	 * stream when matrix_cs is null.
	 */
	private RandomInputStream getValueFromDisk = null;

	/**
	 * Index in diskcache of the next byte to read; the read helpers advance it as they consume
	 * bytes.
	 */
	private int diskcacheindex;

	/**
	 * Byte offset, relative to getDataStart, of the block held in diskcache; -1 means nothing is
	 * cached yet.
	 */
	private long diskcachepos = -1;

	private final int diskcachesize = 4096;

	private final byte[] diskcache = new byte[diskcachesize];

	/**
	 * Holds the values; it is null after clearing, after cleanUpChild or when memory state bit 2
	 * is set, so access goes through getInternalMatrix.
	 */
	private Matrix matrix_cs;

	protected boolean unsigned = true;

	public AbstractMVmatrix(int N, int K, boolean unsigned) {
		// With N=3 and K=2 the default name is "Matrix[none,3,2]".
		this(N, K, unsigned, "Matrix[" + "none" + "," + N + "," + K + "]");
	}

	public AbstractMVmatrix(int N, int K, boolean unsigned, String s) {
		super(s);
		this.unsigned = unsigned;
		dataSetContainer = null;
		// init also clears references and missing-value data, so a new matrix starts with neither.
		init(createInternalMatrix(N, K));
	}

	public AbstractMVmatrix(Matrix M, boolean doNotAllocateNew) {
		// The flag is passed on as createreference: true shares M, false works on a copy.
		this(M, doNotAllocateNew, "Matrix");
	}

	public AbstractMVmatrix(Matrix M, boolean createreference, String s) {
		super(s);
		dataSetContainer = null;
		// With createreference the given matrix object is kept, so later changes through either
		// side show in both.
		init(createreference ? M : M.copy());
	}

	// Construct from file
	public AbstractMVmatrix(RandomInputStream f, MapProperty property) throws IOException {
		super(f, property);
		// lock is read only when present; otherwise the field keeps its default of false.
		if (property.hasProperty("lock")) {
			isProtected = property.getLVBoolean();
		}
		// Reads the "sign" property, defaulting to true, matching what SavePropertyLocal writes.
		unsigned = property.getPropertyBoolean("sign", true);
	}

	public AbstractMVmatrix(String s) {
		super(s);
	}

	@Override
	public void addData(int nAddRows, int nAddColumns) {
		super.addData(nAddRows, nAddColumns);
		// Builds a larger matrix and copies the old block into its top-left corner; the added rows
		// and columns keep whatever the new matrix starts with.
		Matrix newmatrix = createInternalMatrix(getN() + nAddRows, getK() + nAddColumns);
		for (int r = 0; r < getN(); r++) {
			for (int c = 0; c < getK(); c++) {
				newmatrix.set(r, c, matrix_cs.get(r, c));
			}
		}
		matrix_cs = newmatrix;
		// N and K are updated only after copying, because the copy loops use getN and getK for the
		// old size.
		N = newmatrix.numRows();
		K = newmatrix.numColumns();
	}

	@Override
	public void addMemoryState(byte state) {
		super.addMemoryState(state);
		// Drop the internal matrix when the state bit 2 is set
		if ((state & 2) == 2)
			matrix_cs = null;
	}

	@Override
	public void addToValue(int r, int c, double val) {
		getInternalMatrix().add(r, c, val);
	}

	public final DenseMatrix arrayRightDivide(DenseMatrix newmatrix) {
		return MatrixExtensions.arrayRightDivide(getDoubleMatrix(), newmatrix);
	}

	public final DenseMatrix arrayRightDivide(MVmatrix newmatrix) {
		return arrayRightDivide(newmatrix.getDoubleMatrix());
	}

	@Override
	public Object clone() {
		return cloneTo(null, null, getPrimitiveDataType());
	}

	public Matrix cloneMatrix() {
		return getInternalMatrix().copy();
	}

	/**
	 * Clones this matrix into a new type of matrix.
	 */
	public AbstractMVmatrix cloneTo(final ProgressManager pmanager, AbstractMVmatrix newmatrix, int primitiveType) {
		// Both matrices are bracketed with begin/endCalculations, and the same pairing closes at
		// the end of the method.
		beginCalculations();
		// Prepare N by K matrixes
		final int N = getN();
		final int K = getK();
		if (newmatrix == null) {
			// With no target given, a new matrix of the requested primitive type is created;
			// otherwise the given one is resized and stripped of identifiers and transformations.
			newmatrix = createMatrix(N, K, this + ".sub", primitiveType);
			newmatrix.beginCalculations();
		}
		else {
			newmatrix.beginCalculations();
			newmatrix.resizeInnerMatrix(N, K);
			newmatrix.removeIdentifiersAndTransformations();
		}
		newmatrix.setRowDescription(getRowDescription());
		newmatrix.setColumnDescription(getColumnDescription());
		newmatrix.setMatrixDataSetContainer(dataSetContainer);

		// Copy the values column by column
		final Matrix newmatrixInternal = newmatrix.getInternalMatrix();
		final Matrix internalMatrix = getInternalMatrix();
		new Threader() {
			@Override
			protected void doOp(boolean reportPercent, int from, int toColumn) {
				AbstractMVmatrix.cloneTo(reportPercent ? pmanager : null, newmatrixInternal, internalMatrix, from, toColumn, N);
			}

			@Override
			protected void init(int nProcessed, int currentLoadSize) {
				if (pmanager != null)
					pmanager.setMaximumAndReset(K - currentLoadSize * (nProcessed - 1));

			}
		}.execute(K);

		// References are set before setMissing, because setMissing aligns missing cells through
		// this new matrix's own references.
		newmatrix.setNref(cloneArray(getNref()));
		newmatrix.setKref(cloneArray(getKref()));
		newmatrix.setMissing(this);
		newmatrix.setFoldN(getFoldN());
		newmatrix.endCalculations();
		endCalculations();
		return newmatrix;
	}

	protected abstract Matrix createInternalMatrix(int N, int K);

	protected final long getDataStart() {
		// Skips the reference and missing-value block that SaveChild writes: K + N column and row
		// refs, one count, two ints per missing cell and one trailing int. With N=3, K=2 and
		// nrMV=1 the data starts (3+2+2+2)*4=36 bytes after the fixed 13.
		return getBlockBegin() + 13 + (N + K + 2 + nrMV * 2) * 4;
	}

	protected final Matrix getInternalMatrix() {
		checkAndLoadIntoMemory();
		return matrix_cs;
	}

	/**
	 * @return a new N by K internal matrix of this type, which also becomes the internal matrix of this object
	 */
	public Matrix createInternamMatrix() {
		// Replaces the current values with a fresh matrix of the current N by K; the old contents
		// are dropped.
		return matrix_cs = createInternalMatrix(N, K);
	}

	/**
	 * @return the refered matrix of this type (one and the same). Will set values in this new matrix to the internalMatrix
	 */
	public AbstractMVmatrix createReferenceMatrix() {
		// Picks the wrapper class by the internal matrix's concrete type and wraps that same
		// object by reference; any other type gives null.
		AbstractMatrix mat = getMatrix();
		if (mat instanceof DenseMatrix) {
			return new MVmatrix(mat, true);
		}
		else if (mat instanceof DenseMatrixFloat) {
			return new MVmatrixFloat(mat, true);
		}
		else if (mat instanceof DenseMatrixShort) {
			return new MVmatrixShort(mat, true);
		}
		else if (mat instanceof DenseMatrixByte) {
			return new MVmatrixByte(mat, true);
		}
		else {
			return null;
		}
	}

	@Override
	public SimpleTableModel createTableModel(boolean includeDescriptions) {
		return new SimpleTableModel(this, getN(), getK(), false) {

			@Override
			public void setValueAt_Sort(Object aValue, int row, int col) {
				super.setValueAt_Sort(aValue, row, col);
				// The cell is still written by super.setValueAt_Sort; only the change event is
				// suppressed for protected matrices.
				if (!AbstractMVmatrix.this.isProtected()) {
					DataMatrixEvent dOdj = new DataMatrixEvent(this, AbstractMVmatrix.this, row, col);
					AbstractMVmatrix.this.triggerEvent(dOdj);
					// The event is cleaned up right after being triggered, so listeners must not
					// keep it.
					dOdj.cleanUp();
				}
			}

			@Override
			protected int getColumnDescriptionCountInternal() {
				return AbstractMVmatrix.this.colDescription == null ? 0 : AbstractMVmatrix.this.colDescription.getColumnCount();
			}

			@Override
			protected int getRowDescriptionCountInternal() {
				return AbstractMVmatrix.this.rowDescription == null ? 0 : AbstractMVmatrix.this.rowDescription.getColumnCount();
			}
		};
	}

	@Override
	public final void enterDiskMode() {
		// Opens the save file for reading only when the data is not loaded; if opening fails the
		// stream stays null, so the matrix stays out of disk mode.
		if (!isLoaded() && getValueFromDisk == null)
			try {
				getValueFromDisk = new RandomInputStream(getSaveFile(), null);
			}
			catch (IOException e) {
			}
	}

	@Override
	public final void exitDiskMode() {
		if (getValueFromDisk != null) {
			try {
				getValueFromDisk.close();
				// Memory is cleared after the stream closes; the stream reference is reset to null
				// even when closing throws.
				ClearFromMemory();
			}
			catch (IOException e) {
			}
			getValueFromDisk = null;
		}
	}

	@Override
	public String getColumnDescription(int k, int nrColDesc) {
		DataTreeInterface parent = getTreeParent();
		if (parent instanceof LayerMatrix) {
			// Matrices under a LayerMatrix label columns from 1, so k=0 becomes "1".
			return String.valueOf(k + 1);
		}
		else if (parent instanceof MatrixContainer) {
			return ((MatrixContainer) parent).getColumnDescription(this, k, nrColDesc);
		}
		else {
			// With a kref, k is mapped to the original column: kref {4,7} and k=1 read description
			// row 7, or give "7" when there are no descriptions.
			int[] kref = getKref();
			if (kref == null) {
				if (colDescription != null)
					return (String) colDescription.getValue(k, nrColDesc);
			}
			else if (0 <= k && k < kref.length) {
				if (colDescription != null) {
					return (String) colDescription.getValue(kref[k], nrColDesc);
				}
				else {
					return String.valueOf(kref[k]);
				}
			}
		}
		// Reached when there are no descriptions and no kref, or when k is outside kref, giving
		// the plain 0-based index.
		return String.valueOf(k);
	}

	@Override
	public double getColumnMean(final int j, int nrMVC) {
		beginCalculations();
		int N = getN();
		final Matrix internalMatrix = getInternalMatrix();
		// With missing cells, only present values are summed and the sum is divided by the present
		// count: N=5 and nrMVC=1 divide by 4.
		if (nrMVC > 0) {
			double m = 0;
			for (int i = 0; i < N; i++) {
				if (!isMissing(i, j))
					m += internalMatrix.get(i, j);
			}
			m /= N - nrMVC;
			endCalculations();
			return m;
		}
		else {
			double m = 0;
			for (int i = 0; i < N; i++) {
				m += internalMatrix.get(i, j);
			}
			m /= N;
			endCalculations();
			return m;
		}
	}

	@Override
	public AbstractDataInfo getDataInfo(int j) {
		DataSet set = null;
		// An original matrix, or a direct child of one, takes data info from its case's original
		// data set; any other matrix uses the nearest DataSet ancestor. Null is returned when
		// neither is found.
		if (isOrigMatrixOrChildTo()) {
			Case c = getCase();
			if (c != null) {
				set = c.getOriginalDataSet();
			}
		}
		else {
			set = (DataSet) DataTreeManager.getAncestorNull(this, DataSet.class);
		}
		if (set != null)
			return set.getDataInfo(j);
		return null;
	}

	private boolean isOrigMatrixOrChildTo() {
		if (isOrigMatrix())
			return true;
		DataTreeInterface parent = getTreeParent();
		if (parent instanceof AbstractDataMatrix) {
			return ((AbstractDataMatrix) parent).isOrigMatrix();
		}
		return false;
	}

	public DenseMatrix getDoubleMatrix() {
		return null;
	}

	@Override
	public String getInformation() {
		StringBuilder b = new StringBuilder(300);
		String m = "";
		m = "<HTML>";
		if (matrixInfo != null) {
			m += matrixInfo;
		}

		m += "<BODY>";
		m += "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >";
		m += "<TR><TD>" + "Observations:</TD><TD>" + getN() + "</TD></TR>";
		m += "<TR><TD>" + "Variables:</TD><TD>" + getK() + "</TD></TR>";
		m += "<TR><TD>" + "Transformations:</TD><TD>" + getTransformationInfo() + "</TD></TR>";
		m += "<TR><TD>" + "Missing values:</TD><TD>" + getNrMV() + "</TD></TR>";
		// TYPE_DESCR is indexed by the primitive type code, the same code that selects TYPE_SIZE
		// in getValue.
		m += "<TR><TD>" + "Precision:</TD><TD>" + TYPE_DESCR[getPrimitiveDataType()] + "</TD></TR>";
		m += "<TR><TD>" + "State:</TD><TD>" + getMemoryStateDescr() + "</TD></TR>";

		m += "</TABLE></BODY></HTML>";
		b.append(m);
		return b.toString();
	}

	public Matrix getInternalMatrixPublic() {
		return getInternalMatrix();
	}

	@Override
	public int getK() {
		return K;
	}

	public AbstractMatrix getMatrix() {
		AbstractMatrix internalMatrix = (AbstractMatrix) getInternalMatrix();
		return internalMatrix;
	}

	@Override
	public int getN() {
		return N;
	}

	@Override
	public String getRowDescription(int i, int nrRowDesc) {
		// Same mapping as getColumnDescription, but through nref and rowDescription, with no
		// special case for the tree parent.
		int[] nref = getNref();
		if (nref == null) {
			if (rowDescription != null)
				return (String) rowDescription.getValue(i, nrRowDesc);
		}
		else if (0 <= i && i < nref.length) {
			if (rowDescription != null) {
				return (String) rowDescription.getValue(nref[i], nrRowDesc);
			}
			else {
				return String.valueOf(nref[i]);
			}
		}
		return String.valueOf(i);
	}

	@Override
	public double getValue(int r, int c) {
		// Negative indexes return 0 without touching memory or disk.
		if (r < 0 || c < 0) {
			return 0;
		}
		if (matrix_cs == null && isInDiskMode()) {
			try {
				int nrRead = 0;
				// Locked on this object because the cache, its position and its index are shared
				// by every disk read.
				synchronized (this) {
					int primitiveType = getPrimitiveDataType();
					int itemsize = TYPE_SIZE[primitiveType];

					// Values are stored row by row: with K=10, r=2, c=3 and a 4-byte type the
					// offset is (2*10+3)*4=92.
					long pos = (r * K + c) * itemsize;
					diskcacheindex = (int) (pos - diskcachepos);

					// Refill the cache when the value is outside the cached block
					if (diskcachepos == -1 || diskcacheindex < 0 || diskcacheindex >= diskcachesize) {
						if (diskcachepos != pos) {
							diskcachepos = pos;
							getValueFromDisk.seek(getDataStart() + pos);
						}
						// Reads up to a full cache block from the seek position; nrRead is not
						// checked afterwards.
						nrRead = getValueFromDisk.read(diskcache);
						diskcachepos = pos;
						diskcacheindex = 0;
					}

					switch (primitiveType) {
					case 0:
						// Each type code reads its own width from the cache in big-endian order;
						// code 0 is a single byte read as 0..255.
						return readDiskCache();
					case 1:
						return readShort();
					case 2:
						return readInt();
					case 3:
						return readLong();
					case 4:
						return readFloat();
					case 5:
						return readDouble();
					default:
						break;
					}
				}
			}
			catch (IOException e) {
				// On a read failure disk mode is left and the error reported, then the code falls
				// through to the in-memory path.
				exitDiskMode();
				ErrorHandler.logAndReportException(e);
			}
		}

		// Inside a calculation the held matrix is used directly, skipping checkAndLoadIntoMemory.
		if (iscalculating > 0 && matrix_cs != null) {
			return matrix_cs.get(r, c);
		}
		Matrix mat = getInternalMatrix();
		return mat == null ? 0 : mat.get(r, c);
	}

	@Override
	public final boolean isInDiskMode() {
		return getValueFromDisk != null;
	}

	@Override
	public boolean isModel() {
		return false;
	}

	@Override
	public boolean isProtected() {
		return isProtected;
	}

	public final DenseMatrix minus(Matrix newmatrix) {
		// Works on a new dense copy, so this matrix is unchanged: the result is this plus -1 times
		// the argument.
		return (DenseMatrix) new DenseMatrix(getMatrix()).add(-1.0, newmatrix);
	}

	public final DenseMatrix minus(MVmatrix newmatrix) {
		return minus(newmatrix.getMatrix());
	}

	@Override
	public void multValue(int r, int c, double val) {
		Matrix inter = getInternalMatrix();
		inter.set(r, c, inter.get(r, c) * val);
	}

	public final void plusEquals(Matrix newmatrix) {
		// Unlike minus, this changes this matrix's values in place.
		getInternalMatrix().add(newmatrix);
	}

	public final void plusEquals(MVmatrix newmatrix) {
		plusEquals(newmatrix.getMatrix());
	}

	@Override
	public void removeMemoryState(byte state) {
		super.removeMemoryState(state);
	}

	/**
	 * Resizes the matrix; the current internal matrix is kept only if it already has the new dimensions
	 */
	@Override
	public void resize(int newN, int newK) {
		super.resize(newN, newK);
		// The current matrix is kept only when its size already matches, but init runs in both
		// cases and so clears references and missing values.
		if (matrix_cs == null || newN != matrix_cs.numRows() || newK != matrix_cs.numColumns()) {
			init(createInternalMatrix(newN, newK));
		}
		else {
			init(matrix_cs);
		}
	}

	public void resizeInnerMatrix(int newN, int newK) {
		// Allocating a new matrix discards the old values, and resetMemoryState runs only in that
		// case.
		if (N != newN || K != newK || matrix_cs == null || (matrix_cs.numRows() != N || matrix_cs.numColumns() != newK)) {
			matrix_cs = createInternalMatrix(newN, newK);
			N = newN;
			K = newK;
			resetMemoryState();
		}
	}

	/** Save the preferences and information about this model */
	@Override
	public void SavePropertyLocal(RandomOutputStream f) throws IOException {
		super.SavePropertyLocal(f);
		f.writePropertyBoolean("lock", isProtected);
		f.writePropertyBoolean("sign", unsigned);
	}

	public void set(AbstractDataMatrix newmatrix) {
		// Copies dimensions, fold, references and missing flags from the other matrix but no cell
		// values. A null reference array on the other side leaves this matrix's array as it was.
		this.N = newmatrix.getN();
		this.K = newmatrix.getK();
		setFoldN(newmatrix.getFoldN());
		int[] nref = newmatrix.getNref();
		if (nref != null)
			this.Nref_cs = cloneArray(nref);
		int[] kref = newmatrix.getKref();
		if (kref != null)
			this.Kref_cs = cloneArray(kref);
		this.setMissing(newmatrix);
	}

	public void setInternalMatrix(Matrix mat) {
		checkAndLoadIntoMemory();
		matrix_cs = mat;
	}

	@Override
	public void setKInfo(final int k, int nrColDesc, final String val) {
		int[] kref = getKref();
		if (kref == null) {
			// Without kref, k addresses colDescription directly; with kref, k is mapped through
			// it, and out-of-range k or missing descriptions are ignored.
			colDescription.setValue(k, nrColDesc, val);
		}
		else if (k < kref.length && colDescription != null) {
			colDescription.setValue(kref[k], nrColDesc, val);
		}
	}

	/** Sets the internal matrix and clears references and missing value information */
	protected void init(Matrix mat) {
		// Sizes follow the given matrix, and all reference and missing-value state is dropped, so
		// callers set references after calling this.
		this.matrix_cs = mat;
		N = mat.numRows();
		K = mat.numColumns();

		nrMV = 0;
		MV_Nnr_cs = null;
		MV_Knr_cs = null;
		Nref_cs = null;
		Kref_cs = null;

	}

	public void setMissing(AbstractDataMatrix newmatrix) {
		// A null source or one without missing values clears all missing state here, in the final
		// else branch.
		if (newmatrix != null && newmatrix.getNrMV() > 0) {
			if (getNrMV() > 0) {
				// Existing flags are cleared first, so the result reflects only the source matrix.
				setMissing(null); // Reset missing
			}
			getMissingMatrix(); // Make sure we have a missing matrix available

			boolean[][] newmissingMatrix = newmatrix.getMissingMatrix();
			// The flag array is rebuilt as N by K when absent or when its row count differs from
			// the source's.
			if (missingMatrix_cs == null || missingMatrix_cs.length != newmissingMatrix.length) {
				missingMatrix_cs = new boolean[N][K];
				nrMV = 0;
				MV_Nnr_cs = new int[N];
				MV_Knr_cs = new int[K];
			}

			int[] mvk = getMissingCountForColumns(true);

			int[] kref = this.getKref();
			int[] mvr = getMissingCountForRows(true);
			int[] nref = this.getNref();

			// Per-row missing counts of the source, used to skip rows with no missing cells.
			int[] newMVK = newmatrix.getMissingCountForRows(true);

			int[] newKref = newmatrix.getReferenceKref();
			int[] newNref = newmatrix.getReferenceNref();

			// Quick path (else branch) only when this matrix has both refs and the other matrix has none
			if (nref == null || kref == null || newKref != null || newNref != null) {
				int r = 0;
				for (int i = 0; i < newmissingMatrix.length; i++) {
					boolean[] newrow = newmissingMatrix[i];
					if (newMVK[i] > 0) {
						int calci = newNref == null ? i : newNref[i];
						// A source row with no matching row here leaves r where it stopped, so
						// later source rows continue from there.
						for (; r < N; r++) {

							// Are the two indexes the same?
							int newrowindex = nref == null ? r : nref[r];
							if (newrowindex == calci) {
								boolean[] calcrow = missingMatrix_cs[r];
								int c = 0;
								for (int j = 0; j < newmissingMatrix[i].length; j++) {
									if (newrow[j]) {
										int calcj = newKref == null ? j : newKref[j];
										for (; c < K; c++) {

											// Are the two indexes the same?
											int newcolindex = kref == null ? c : kref[c];
											if (newcolindex == calcj) {
												calcrow[c] = true;
												mvk[c]++;
												mvr[r]++;
												nrMV++;
											}
											else { // Try next original
												if (newcolindex > calcj) {
													break;
												}
											}
										}
									}
								}
							}
							else { // Try next original
								if (newrowindex > calci) {
									break;
								}
							}
						}
					}
				}
			}
			else {
				// Here both sides are indexed by original position, so each local cell looks up
				// its source cell through nref and kref, skipping references beyond the source's
				// size.
				for (int r = 0; r < N; r++) {
					int rref = nref[r];

					// Does this new matrix have a MV on row?
					if (rref < newmissingMatrix.length && newMVK[rref] > 0) {
						for (int c = 0; c < K; c++) {
							int cref = kref[c];
							if (cref < newmissingMatrix[rref].length) {
								if (newmissingMatrix[rref][cref]) {
									missingMatrix_cs[r][c] = true;
									mvk[c]++;
									mvr[r]++;
									nrMV++;
								}
							}
						}
					}
				}
			}
		}
		else {
			missingMatrix_cs = null;
			nrMV = 0;
			MV_Knr_cs = null;
			MV_Nnr_cs = null;
		}
	}

	@Override
	public void setNInfo(final int n, int nrRowDesc, final String val) {
		int[] nref = getNref();
		if (nref == null) {
			rowDescription.setValue(n, nrRowDesc, val);
		}
		else if (n < nref.length && rowDescription != null) {
			rowDescription.setValue(nref[n], nrRowDesc, val);
		}
	}

	public void setProtected(boolean isProtected) {
		this.isProtected = isProtected;
	}

	@Override
	public void setValue(final int n, final int k, final double val) {
		// needupdate is raised on every write.
		needupdate = true;
		getInternalMatrix().set(n, k, val);
	}

	@Override
	synchronized public void setValue(final int n, final int k, final double val, final boolean isMissing) {
		needupdate = true;
		if (isMissing) {
			// A missing cell stores 0 as its value and is flagged through addMissing.
			getInternalMatrix().set(n, k, 0);
			addMissing(n, k);
		}
		else if (iscalculating > 0 && nrMV == 0) {
			matrix_cs.set(n, k, val);
		}
		else {
			getInternalMatrix().set(n, k, val);
			removeMissing(n, k);
		}
	}

	/**
	 * Without row and column indexes this is a plain clone.
	 */
	@Override
	public AbstractMVmatrix subMatrix(ProgressManager pmanager, AbstractMVmatrix newmatrix, int[] rowIx, int[] colIx, int primitiveType) {
		if (rowIx == null && colIx == null) {
			// Without row and column indexes the work is a full clone into newmatrix.
			return cloneTo(pmanager, newmatrix, primitiveType);
		}
		return super.subMatrix(pmanager, newmatrix, rowIx, colIx, primitiveType);
	}

	public MVmatrix Sum() {
		final int N = getN();
		final int K = getK();
		// The result is a K by 1 matrix whose row j holds the sum of column j, skipping cells
		// flagged missing.
		MVmatrix mat = new MVmatrix(K, 1, this + ".Sum");
		final Matrix newmatrixInternal = mat.getInternalMatrixPublic();
		final Matrix internalMatrix = getInternalMatrixPublic();
		final boolean[][] missingMatrix = getMissingMatrix();
		// Start main calculation
		new Threader() {
			@Override
			protected void doOp(boolean reportPercent, int from, int toColumn) {
				for (int j = from; j < toColumn; j++) {
					double s = 0;
					for (int i = 0; i < N; i++) {
						if (missingMatrix == null || !missingMatrix[i][j])
							s += internalMatrix.get(i, j);
					}
					newmatrixInternal.set(j, 0, s);
				}
			}
		}.execute(K);

		return mat;
	}

	public double SumScalar() {
		// Sum computes every column, but only row 0, the sum of column 0, is returned.
		MVmatrix Sum = Sum();
		Sum.beginCalculations();
		double ddd = Sum.getValue(0, 0);
		Sum.endCalculations();
		return ddd;
	}

	public DenseVector sumSq() {
		return sumSq(null);
	}

	public DenseVector sumSq(DenseVector X) {
		int K = getK();
		int N = getN();
		if (X == null) {
			// A given X is filled in place and returned, so it needs at least K entries.
			X = new DenseVector(K);
		}
		final DenseVector result = X;
		final Matrix internalMatrix = getInternalMatrixPublic();
		final boolean[][] missingMatrix = getMissingMatrix();

		// Start main calculation
		new Threader() {
			@Override
			protected void doOp(boolean reportPercent, int from, int toColumn) {
				for (int j = from; j < toColumn; j++) {
					double s = 0;
					for (int i = 0; i < N; i++) {
						if (missingMatrix == null || !missingMatrix[i][j]) {
							double v = internalMatrix.get(i, j);
							s += v * v;
						}
					}
					result.set(j, s);
				}
			}
		}.execute(K);
		return X;
	}

	public final MVmatrix SumSQ() {
		return SumSQ(null);
	}

	public MVmatrix SumSQ(MVmatrix mat) {
		int K = getK();
		int N = getN();
		if (mat == null) {
			// A given result matrix is resized to K by 1 before filling; otherwise a new one is
			// created.
			mat = new MVmatrix(K, 1, this + ".SumSQ");
		}
		else {
			mat.resize(K, 1);
		}
		final Matrix result = mat.getInternalMatrixPublic();
		final Matrix internalMatrix = getInternalMatrixPublic();
		final boolean[][] missingMatrix = getMissingMatrix();
		// Without missing values the per-cell missing check is left out; both branches give the
		// same sums.
		if (hasMissing()) {
			// Start main calculation
			new Threader() {
				@Override
				protected void doOp(boolean reportPercent, int from, int toColumn) {
					for (int j = from; j < toColumn; j++) {
						double s = 0;
						for (int i = 0; i < N; i++) {
							if (missingMatrix == null || !missingMatrix[i][j]) {
								double v = internalMatrix.get(i, j);
								s += v * v;
							}
						}
						result.set(j, 0, s);
					}
				}
			}.execute(K);
		}
		else {
			new Threader() {
				@Override
				protected void doOp(boolean reportPercent, int from, int toColumn) {

					for (int j = from; j < toColumn; j++) {
						double s = 0;
						for (int i = 0; i < N; i++) {
							double v = internalMatrix.get(i, j);
							s += v * v;
						}
						result.set(j, 0, s);
					}
				}
			}.execute(K);
		}

		return mat;
	}

	public final DenseVector times(DenseVector B) {
		AbstractMatrix A = getMatrix();
		// Multiplies the held matrix by B into a new vector with one entry per row.
		return MatrixExtensions.mult(new DenseVector(A.numRows()), A, B);
	}

	public final void timesEquals(double s) {
		// Scales every value in place, including cells flagged missing.
		getInternalMatrix().scale(s);
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		matrix_cs = null;
		getValueFromDisk = null;
	}

	@Override
	protected void ClearChild() throws IOException {
		// Set data to null
		matrix_cs = null;
	}

	/** Actual load of the data. */
	@Override
	protected void LoadChild(RandomInputStream f) throws IOException {
		setMatrixDataSetContainer(dataSetContainer);

		// A matrix is allocated only outside disk mode; in disk mode values stay in the file and
		// getValue reads them there.
		if (!isInDiskMode()) {
			matrix_cs = createInternalMatrix(N, K);
			// init clears references and missing flags, so it must run before the references below
			// are read, or they would be wiped.
			init(matrix_cs);
		}

		if (K > 0) {
			int i = f.ReadBlockInt();
			// A negative first entry means SaveChild wrote -1 for every column, so the remaining
			// K-1 ints are skipped.
			if (i < 0) {
				// No ref
				f.skip((K - 1) * 4);
			}
			else {
				Kref_cs = new int[K];
				Kref_cs[0] = i;
				for (int k = 1; k < K; k++) {
					Kref_cs[k] = f.ReadBlockInt(); // Kref
				}
			}
		}
		if (N > 0) {
			int i = f.ReadBlockInt();
			if (i < 0) {
				// No ref
				f.skip((N - 1) * 4);
			}
			else {
				Nref_cs = new int[N];
				Nref_cs[0] = i;
				for (int n = 1; n < N; n++) {
					Nref_cs[n] = f.ReadBlockInt(); // Nref
				}
			}
		}

		// Missing cells follow as a count and then (row, column) pairs, read in the order
		// SaveChild wrote them.
		int nrMVread = f.ReadBlockInt();
		for (int i = 0; i < nrMVread; i++) {
			addMissing(f.ReadBlockInt(), f.ReadBlockInt());
		}
		// Dummy record int
		f.ReadBlockInt();
	}

	/** Actual save of the data. */
	@Override
	protected void SaveChild(RandomOutputStream f) throws IOException {
		// Writes -1 for every slot when there are no references, which LoadChild detects from the
		// first entry.
		if (Kref_cs == null) {
			for (int k = 0; k < K; k++) {
				f.WriteBlockInt(-1);
			}
		}
		else {
			for (int k = 0; k < K; k++) {
				f.WriteBlockInt(Kref_cs[k]);
			}
		}
		if (Nref_cs == null) {
			for (int n = 0; n < N; n++) {
				f.WriteBlockInt(-1);
			}
		}
		else {
			for (int n = 0; n < N; n++) {
				f.WriteBlockInt(Nref_cs[n]);
			}
		}
		int nrMV = getNrMV();
		f.WriteBlockInt(nrMV);

		if (nrMV > 0) {
			// Missing cells are written column by column as (row, column) pairs, after their
			// count.
			for (int k = 0; k < K; k++) {
				for (int i = 0; i < N; i++) {
					if (isMissing(i, k)) {
						f.WriteBlockInt(i);
						f.WriteBlockInt(k);
					}
				}
			}
		}
		// Save dummy record int
		f.WriteBlockInt(0);
	}

	private int readDiskCache() {
		// Turns the signed byte into 0..255: byte -1 becomes 255.
		byte b = diskcache[diskcacheindex++];
		if (b < 0) {
			return (256 + b);
		}
		else {
			return b;
		}
	}

	private final double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	private final float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	private final int readInt() {
		// Combines four cache bytes, most significant first: bytes 0, 0, 1, 2 give 258.
		return (readDiskCache() << 24) + (readDiskCache() << 16) + (readDiskCache() << 8) + (readDiskCache());
	}

	private final long readLong() throws IOException {
		// The low half is masked to unsigned so its sign does not spill into the high 32 bits.
		return ((long) readInt() << 32) + (readInt() & 0xFFFFFFFFL);
	}

	private final short readShort() throws IOException {
		// Two bytes, most significant first, cast to short: 0xFF then 0xFE give -2.
		return (short) ((readDiskCache() << 8) + (readDiskCache()));
	}

}
