package se.telsatia.map.datasetcontainer.matrix;

import java.io.EOFException;
import java.io.IOException;

import javax.swing.ImageIcon;

import no.uib.cipr.matrix.Matrix;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.Threader;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.data.SimpleTableModel;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.matrix.event.DataMatrixEvent;
import se.telsatia.map.datasetcontainer.transform.TransformMatrix;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.model.AbstractModel;

/**
 * Class to represent a reference matrix.
 *
 */
public class ReferenceMatrix extends AbstractDataMatrix {
	/**
	 * matrix shortcut icon
	 */
	private static final ImageIcon matrixShortcutIcon = new ImageIcon(Main_GUI.class.getResource("gif/tableshortcut.gif"));

	/**
	 * The reference matrix
	 */
	protected AbstractDataMatrix referenceMatrix;

	/**
	 * Reference row number
	 */
	private int refrow;

	/**
	 * Reference column number
	 */
	private int refcol;

	/**
	 * Set from the file's "NK" property. When false, LoadChild takes K and N as the array lengths
	 * instead of reading a length before each array. SavePropertyLocal always writes "NK" as true,
	 * so files saved by this class carry the lengths.
	 */
	private boolean canloadNKref = false;

	/**
	 * Constructor.
	 *
	 * @param referenceMatrix
	 *            the reference matrix
	 */
	public ReferenceMatrix(AbstractDataMatrix referenceMatrix) {
		// Uses the referenced matrix's name, or a fixed name when there is none.
		super(referenceMatrix == null ? "ReferenceMatrix" : referenceMatrix.toString());
		this.referenceMatrix = referenceMatrix;
	}

	/**
	 * Constructor used when loading reference matrix from disk.
	 *
	 * @param randomstream the RandomInputStream to load from
	 * @param mapversion the properties of the map file
	 * @throws IOException If loading fails
	 */
	public ReferenceMatrix(RandomInputStream randomstream, MapProperty mapversion) throws IOException {
		super(randomstream, mapversion);
		// Runs after the superclass constructor has read its part of the stream. The "rmatrix"
		// node is then resolved from the same stream.
		this.referenceMatrix = (AbstractDataMatrix) mapversion.resolveNodeFromName(randomstream, "rmatrix");
		this.canloadNKref = mapversion.getPropertyBoolean("NK");
	}

	@Override
	public void beginCalculations() {
		super.beginCalculations();
		if (referenceMatrix != null) {
			referenceMatrix.beginCalculations();
		}
	}

	@Override
	public Object clone() {
		// Clones into a new matrix of the same primitive type, without progress reporting.
		return cloneTo(null, null, this.getPrimitiveDataType());
	}

	public AbstractMVmatrix cloneTo(ProgressManager pmanager, AbstractMVmatrix clone, int dataTypeTarget) {
		int rowCount = this.getN();
		int colCount = this.getK();
		if (clone == null) {
			// create a new matrix to clone into
			clone = this.createMatrix(rowCount, colCount, this + ".sub", dataTypeTarget);
			// A fresh matrix needs beginCalculations just like a reused one. Both branches are
			// closed by clone.endCalculations at the end.
			clone.beginCalculations();
		} else {
			// use given clone
			clone.beginCalculations();
			// A reused clone is resized to N x K, and its old identifiers and transformations are
			// cleared before anything is copied into it.
			clone.resizeInnerMatrix(rowCount, colCount);
			clone.removeIdentifiersAndTransformations();
		}

		// copy column and row Descriptions
		clone.setRowDescription(this.getRowDescription());
		clone.setColumnDescription(this.getColumnDescription());
		clone.setMatrixDataSetContainer(this.dataSetContainer);

		final int[] nRef = this.getNref();
		final int[] kRef = this.getKref();
		final Matrix destMat = clone.getInternalMatrix();

		// Holds the reference chain in calculation mode during the copy. It is paired with
		// endCalculations below.
		this.beginCalculations();

		// threaded if the deepest referenced matrix is loaded, otherwise non-threaded
		boolean threadOperation = this.getDeepestReference().isLoaded();
		// The work is split across threads only when the deepest referenced matrix is loaded.
		// Otherwise the whole column range is copied on this thread.
		if (threadOperation) {
			new Threader() {
				protected void doOp(boolean parallel, int cloneStart, int cloneStop) {
					// Progress is passed on only when running in parallel.
					ReferenceMatrix.this.cloneTo(parallel ? pmanager : null, nRef, kRef, destMat, cloneStart, cloneStop,
							rowCount);
				}

				protected void init(int cloneStart, int cloneStop) {
					if (pmanager != null) {
						pmanager.setMaximumAndReset(colCount - cloneStop * (cloneStart - 1));
					}
				}
			}.execute(colCount);
		} else {
			this.cloneTo(pmanager, nRef, kRef, destMat, 0, colCount, rowCount);
		}
		this.endCalculations();

		// set the nref and kref for the cloned matrix
		clone.setNref(cloneArray(nRef));
		clone.setKref(cloneArray(kRef));
		clone.setMissing(this);

		// set the foldN
		clone.setFoldN(this.getFoldN());

		// everything is done! end calculations
		clone.endCalculations();

		return clone;
	}

	@Override
	public SimpleTableModel createTableModel(boolean fullkref) {
		return new SimpleTableModel(this, this.getN(), this.getK(), false) {
			@Override
			public void setValueAt_Sort(Object aValue, int row, int col) {
				super.setValueAt_Sort(aValue, row, col);
				// there might be other tablemodels using the same reference
				// matrix,
				// so we have to trigger a change
				if (!ReferenceMatrix.this.referenceMatrix.isProtected()) {
					DataMatrixEvent de = new DataMatrixEvent(this, ReferenceMatrix.this, row, col);
					ReferenceMatrix.this.triggerEvent(de);
					// The event is released right after dispatch.
					de.cleanUp();
				}
			}

			@Override
			protected int getColumnDescriptionCountInternal() {
				return ReferenceMatrix.this.colDescription == null ? 0
						: ReferenceMatrix.this.colDescription.getColumnCount();
			}

			@Override
			protected int getRowDescriptionCountInternal() {
				return ReferenceMatrix.this.rowDescription == null ? 0
						: ReferenceMatrix.this.rowDescription.getColumnCount();
			}
		};
	}

	@Override
	public void endCalculations() {
		super.endCalculations();
		if (referenceMatrix != null) {
			referenceMatrix.endCalculations();
		}
	}

	@Override
	public void enterDiskMode() {
		if (referenceMatrix != null) {
			// Disk mode only affects the referenced matrix. This view holds no values of its own.
			referenceMatrix.enterDiskMode();
		}
	}

	@Override
	public void exitDiskMode() {
		if (referenceMatrix != null) {
			referenceMatrix.exitDiskMode();
		}
	}

	@Override
	public DataTreeInterface getAncestor() {
		if (referenceMatrix == null) {
			return super.getAncestor();
		}
		return referenceMatrix.getAncestor();
	}

	@Override
	public Description getColumnDescription() {
		if (referenceMatrix == null) {
			return null;
		}
		return referenceMatrix.getColumnDescription();
	}

	@Override
	public String getColumnDescription(int row, int columnDescriptionIndex) {
		if (referenceMatrix == null) {
			return "N/A";
		}
		// The given index is mapped through kref to find the column in the referenced matrix.
		updateReferenceCoord(0, row);
		return referenceMatrix.getColumnDescription(refcol, columnDescriptionIndex);
	}

	@Override
	public int getColumnType() {
		if (referenceMatrix == null) {
			return super.getColumnType();
		}
		return referenceMatrix.getColumnType();
	}

	@Override
	public AbstractDataInfo getDataInfo(int type) {
		if (referenceMatrix == null) {
			return null;
		}
		return referenceMatrix.getDataInfo(type);
	}

	/**
	 * Follows the references until the deepest referenced matrix that is not
	 * a ReferenceMatrix is reached.
	 *
	 * @return the deepest referenced matrix, or null if there is none
	 */
	public AbstractDataMatrix getDeepestReference() {
		AbstractDataMatrix ret = this.referenceMatrix;
		// Unwraps nested reference matrices until reaching one that is not a ReferenceMatrix, or
		// null.
		while (ret instanceof ReferenceMatrix) {
			ret = ((ReferenceMatrix) ret).referenceMatrix;
		}
		return ret;
	}

	/**
	 * This returns the foldK of the referenced matrix
	 *
	 * @return the foldk from Reference.
	 */
	@Override
	public int getFoldK() {
		if (referenceMatrix == null) {
			return 0;
		}
		return referenceMatrix.getFoldK();
	}

	/**
	 * This returns the foldN of the referenced matrix
	 *
	 * @return the foldn from Reference.
	 */
	@Override
	public int getFoldN() {
		if (referenceMatrix == null) {
			return 0;
		}
		return referenceMatrix.getFoldN();
	}

	@Override
	public String getFoldName(int foldnumber) {
		if (referenceMatrix == null) {
			return "N/A";
		}
		return referenceMatrix.getFoldName(foldnumber);
	}

	@Override
	public int getFoldsize() {
		if (referenceMatrix == null) {
			return 0;
		}
		return referenceMatrix.getFoldsize();
	}

	@Override
	public ImageIcon getIcon(byte index) {
		return matrixShortcutIcon;
	}

	@Override
	public int getK() {
		// K and N are this view's own size, set with setK and setN, not the referenced matrix's
		// size.
		return this.K;
	}

	@Override
	public AbstractDataMatrix getMatrixAt(int index) {
		if (referenceMatrix != null) {
			return referenceMatrix.getMatrixAt(index);
		}
		return null;
	}

	@Override
	public int getMatrixCount() {
		if (referenceMatrix != null) {
			return referenceMatrix.getMatrixCount();
		}
		return 0;
	}

	@Override
	public int getMissingCountForColumn(int column) {
		updateReferenceCoord(0, column);
		// This skips the per-row scan when the referenced column has no missing values.
		if (referenceMatrix != null && referenceMatrix.getMissingCountForColumn(refcol) != 0) {
			int sum = 0;
			// Each local row is mapped through nref before it is checked.
			for (int i = 0; i < N; i++) {
				if (referenceMatrix.isMissing(getReferenceN(i), refcol)) {
					sum++;
				}
			}
			return sum;
		}
		return 0;
	}

	/**
	 * This returns an integer array with the missing count for the columns of
	 * the referenced matrix
	 *
	 * @param actual
	 *            if we should get the actual array or a cloned one.
	 * @return an integer array with the number of missing points for each
	 *         column in the matrix
	 */
	@Override
	public int[] getMissingCountForColumns(boolean actual) {
		if (referenceMatrix == null) {
			return null;
		}
		return referenceMatrix.getMissingCountForColumns(actual);
	}

	@Override
	public int getMissingCountForRow(int row) {
		updateReferenceCoord(row, 0);
		if (referenceMatrix != null && referenceMatrix.getMissingCountForRow(refrow) != 0) {
			// With a kref present, the referenced matrix counts only the columns in kref.
			// Otherwise each local column is mapped and checked one at a time.
			int[] krefs = getKref();
			if (krefs != null) {
				return referenceMatrix.getMissingCountForRow(refrow, krefs);
			} else {
				int sum = 0;
				for (int j = 0; j < K; j++) {
					if (referenceMatrix.isMissing(refrow, getReferenceK(j))) {
						sum++;
					}
				}
				return sum;
			}
		}
		return 0;
	}

	/**
	 * This returns an integer array with the missing count for the rows of the
	 * referenced matrix
	 *
	 * @param actual
	 *            if we should get the actual array or a cloned one.
	 * @return an integer array with the number of missing points for each row
	 *         in the matrix
	 */
	@Override
	public int[] getMissingCountForRows(boolean actual) {
		if (referenceMatrix == null) {
			return null;
		}
		return referenceMatrix.getMissingCountForRows(actual);
	}

	@Override
	public boolean[][] getMissingMatrix() {
		if (referenceMatrix == null) {
			return null;
		}
		return referenceMatrix.getMissingMatrix();
	}

	@Override
	public AbstractModel getModel() {
		if (referenceMatrix == null) {
			return null;
		}
		return referenceMatrix.getModel();
	}

	@Override
	public int getN() {
		return this.N;
	}

	@Override
	public int getNrMV() {
		return nrMV;
	}

	@Override
	public int getPrimitiveDataType() {
		if (referenceMatrix != null) {
			return referenceMatrix.getPrimitiveDataType();
		}
		return super.getPrimitiveDataType();
	}

	/**
	 * This returns the underlying matrix, which is represented by this
	 * ReferenceMatrix
	 *
	 * @return the reference matrix
	 */
	public AbstractDataMatrix getReferencedMatrix() {
		return referenceMatrix;
	}

	/**
	 * This returns the kref array of the referenced matrix.
	 *
	 * @return the kref array of the referenced matrix
	 */
	@Override
	public int[] getReferenceKref() {
		if (referenceMatrix == null) {
			return null;
		}
		return referenceMatrix.getKref();
	}

	/**
	 * This returns the nref array of the referenced matrix.
	 *
	 * @return the nref array of the referenced matrix
	 */
	@Override
	public int[] getReferenceNref() {
		if (referenceMatrix == null) {
			return null;
		}
		return referenceMatrix.getNref();
	}

	/**
	 * This returns the last row that was retrieved from the reference matrix
	 *
	 * @return the reference row
	 */
	public int getRefRow() {
		return refrow;
	}

	/**
	 * Return the root of the reference path.
	 *
	 * @return the root reference matrix
	 */
	public AbstractDataMatrix getRootReferencedMatrix() {
		// Recursive counterpart of getDeepestReference.
		if (referenceMatrix instanceof ReferenceMatrix) {
			return ((ReferenceMatrix) referenceMatrix).getRootReferencedMatrix();
		}
		return referenceMatrix;
	}

	@Override
	public Description getRowDescription() {
		if (referenceMatrix == null) {
			return null;
		}
		return referenceMatrix.getRowDescription();
	}

	@Override
	public String getRowDescription(int roww, int descriptionIndex) {
		if (referenceMatrix == null) {
			return "N/A";
		}
		updateReferenceCoord(roww, 0);
		return referenceMatrix.getRowDescription(refrow, descriptionIndex);
	}

	@Override
	public String getRowDescriptionTitle(int descriptionIndex) {
		if (referenceMatrix == null) {
			return "N/A";
		}
		return referenceMatrix.getRowDescriptionTitle(descriptionIndex);
	}

	@Override
	public int getRowType() {
		if (referenceMatrix == null) {
			return super.getRowType();
		}
		return referenceMatrix.getRowType();
	}


	@Override
	public byte getTreeType() {
		return 4;
	}

	@Override
	public double getValue(int row, int column) {
		// Negative indices and a missing reference both read as 0 instead of failing.
		if (referenceMatrix == null || row < 0 || column < 0) {
			return 0d;
		}
		// Local copies keep the lookup correct when several threads read this view at once.
		int localRow = getReferenceN(row);
		int localCol = getReferenceK(column);
		this.refrow = localRow;
		this.refcol = localCol;
		return referenceMatrix.getValue(this, localRow, localCol);
	}

	/**
	 * This method retrieves the value from the underlying reference matrix.
	 * Therefore the positions sent in are in the coordinate system of the
	 * referenced matrix. This method can also return MV values.
	 *
	 * @param row
	 *            the row to get
	 * @param column
	 *            the column to get
	 * @return the value in the referenced matrix
	 */
	public double getValueRefCoords(int row, int column) {
		// The indices are used as they are, without nref or kref mapping.
		if (referenceMatrix == null || row < 0 || column < 0) {
			return 0d;
		}
		return referenceMatrix.getValue(this, row, column);
	}

	/**
	 * This returns if this matrix is created from an image
	 *
	 * @return <true> if this matrix is created from an image
	 */
	@Override
	public boolean isImage() {
		if (referenceMatrix == null) {
			return false;
		}
		return referenceMatrix.isImage();
	}

	/**
	 * Checks if the given element is missing in the referenced matrix.
	 *
	 * @return <true> if the given element is missing, or if there is no
	 *         referenced matrix
	 */
	@Override
	public boolean isMissing(int n, int k) {
		if (referenceMatrix == null) {
			// With no reference, every cell counts as missing.
			return true;
		}
		updateReferenceCoord(n, k);
		return referenceMatrix.isMissing(refrow, refcol);
	}

	/**
	 * This returns if this matrix is linked with a model matrix
	 *
	 * @return <true> if this model is linked with a model matrix
	 */
	@Override
	public boolean isModel() {
		if (referenceMatrix == null) {
			return false;
		}
		return referenceMatrix.isModel();
	}

	@Override
	public boolean isModelMatrix() {
		if (referenceMatrix == null) {
			return false;
		}
		return referenceMatrix.isModelMatrix();
	}

	/**
	 * Find out if this matrix has observations along the rows or the columns.
	 *
	 * @return true if this matrix has observations along rows,otherwise false
	 */
	@Override
	public boolean isObsN() {
		if (referenceMatrix == null) {
			return super.isObsN();
		}
		return referenceMatrix.isObsN();
	}

	/**
	 * If the referenced matrix is cleaned up or not
	 *
	 * @return <true> if the referenced matrix is cleaned up
	 */
	public boolean isReferenceCleaned() {
		return referenceMatrix == null || referenceMatrix.isCleaned();
	}

	/**
	 * This tests if the referenced matrix is related to the
	 * {@link DataTreeInterface} <code>tree</code>.
	 *
	 * @param tree
	 *            {@link DataTreeInterface} to test relatedness
	 * @return <code>true</code> if the referenced matrix is related to
	 *         {@link DataTreeInterface} <code>tree</code>,
	 *         <code>false</code> otherwise.
	 */
	@Override
	public boolean isRelatedTo(DataTreeInterface tree) {
		if (referenceMatrix == null) {
			return false;
		}
		return referenceMatrix.isRelatedTo(tree);
	}

	@Override
	public boolean isUnFolded() {
		if (referenceMatrix == null) {
			return false;
		}
		return referenceMatrix.isUnFolded();
	}

	/**
	 * Loads the kref and nref arrays of this reference matrix.
	 */
	@Override
	public void LoadDataLocal(RandomInputStream randomstream) throws IOException {
		// The container is set again before the kref and nref arrays are read.
		setMatrixDataSetContainer(dataSetContainer);
		this.LoadChild(randomstream);
	}

	/**
	 * Resets the min and max values of the referenced matrix.
	 */
	@Override
	public void resetMinMax() {
		if (referenceMatrix != null) {
			referenceMatrix.resetMinMax();
		}
	}

	@Override
	public void SaveDataLocal(RandomOutputStream randomstream) throws IOException {
		this.SaveChild(randomstream);
	}

	@Override
	public void SavePropertyLocal(RandomOutputStream randomstream) throws IOException {
		super.SavePropertyLocal(randomstream);
		// "NK" is always written as true, so a later load reads the length before each array.
		randomstream.writePropertyNode("rmatrix", referenceMatrix);
		randomstream.writePropertyBoolean("NK", true);
	}

	/**
	 * This sets the number of columns in the new cropped matrix.
	 *
	 * @param k
	 *            The new number of columns in the matrix.
	 */
	public void setK(int k) {
		K = k;
	}

	/**
	 * This sets the description of the specified column in the subMatrix
	 *
	 * @param k
	 *            the column to set the description in
	 * @param index
	 *            the descriptionlevel to set
	 * @param desc
	 *            the description
	 */
	@Override
	public void setKInfo(int k, int index, String desc) {
		updateReferenceCoord(0, k);
		// There is no null check here, unlike setValue.
		referenceMatrix.setKInfo(refcol, index, desc);
	}

	@Override
	public void setLayerMinMax() {
		if (referenceMatrix != null) {
			referenceMatrix.setLayerMinMax();
		}
	}

	/**
	 * This sets the number of rows in the new cropped matrix.
	 *
	 * @param n
	 *            The new number of rows in the matrix.
	 */
	public void setN(int n) {
		N = n;
	}

	/**
	 * This sets the description of the specified row in the subMatrix
	 *
	 * @param n
	 *            the row to set the description in
	 * @param index
	 *            the descriptionlevel to set
	 * @param desc
	 *            the description
	 */
	@Override
	public void setNInfo(int n, int index, String desc) {
		updateReferenceCoord(n, 0);
		// There is no null check here, unlike setValue.
		referenceMatrix.setNInfo(refrow, index, desc);
	}

	/**
	 * This sets the reference matrix
	 *
	 * @param referenceMatrix
	 *            the matrix to reference
	 */
	public void setReferenceMatrix(ProgressManager pm, AbstractDataMatrix referenceMatrix) {
		setReferenceMatrix(pm, referenceMatrix, true);
	}

	/**
	 * This sets the reference matrix
	 *
	 * @param referenceMatrix
	 *            the matrix to referene
	 * @param calculate
	 *            <true> if the reference matrix should be calculated
	 */
	public void setReferenceMatrix(ProgressManager pm, AbstractDataMatrix referenceMatrix, boolean calculate) {
		// Compares by identity, so setting the same instance again does not recalculate.
		if (this.referenceMatrix != referenceMatrix) {
			this.referenceMatrix = referenceMatrix;
			if (calculate) {
				updateReferences(pm, true);
			}
		}
	}

	/**
	 * Sets the value at the referenced position in the referenced matrix.
	 */
	@Override
	public void setValue(int row, int column, double value) {
		if (referenceMatrix == null) {
			return;
		}
		updateReferenceCoord(row, column);
		referenceMatrix.setValue(refrow, refcol, value);
	}

	@Override
	public void setValue(int row, int column, double value, boolean checkMinMax) {
		if (referenceMatrix == null) {
			return;
		}
		updateReferenceCoord(row, column);
		referenceMatrix.setValue(refrow, refcol, value, checkMinMax);

	}

	/**
	 * Sets the value at the referenced position in the referenced matrix.
	 */
	@Override
	public void setValueMinMax(int row, int column, double value) {
		if (referenceMatrix == null) {
			return;
		}
		updateReferenceCoord(row, column);
		referenceMatrix.setValueMinMax(refrow, refcol, value);
	}

	@Override
	public void setValueMinMax(int row, int column, double value, boolean update) {
		if (referenceMatrix == null) {
			return;
		}
		updateReferenceCoord(row, column);
		referenceMatrix.setValueMinMax(refrow, refcol, value, update);
	}

	@Override
	public AbstractMVmatrix subMatrix(ProgressManager pmanager, AbstractMVmatrix result, int[] nref, int[] vref,
			int dataType) {
		// With no row or column selection, this is a full clone of this view.
		if (nref == null && vref == null) {
			return cloneTo(pmanager, result, dataType);
		} else {
			return super.subMatrix(pmanager, result, nref, vref, dataType);
		}
	}

	/**
	 * This is called whenever the referencedMatrix has changed in size.
	 *
	 * @param newrow
	 *            the new rowsize
	 * @param newcolumn
	 *            the new columnsize
	 */
	public void updateReferences(int newrow, int newcolumn) {
		// The count starts at zero on every call and stays zero when the referenced matrix has no
		// missing values.
		nrMV = 0;
		if (referenceMatrix != null && referenceMatrix.getNrMV() > 0) {
			// Missing values are summed along the shorter dimension. For example, N=3 and K=1000
			// gives three row counts instead of a thousand column counts.
			if (N < K) {
				for (int i = 0; i < N; i++) {
					nrMV += getMissingCountForRow(i);
				}
			} else {
				for (int j = 0; j < K; j++) {
					nrMV += getMissingCountForColumn(j);
				}
			}
		}

		// trigger an event to signal that things have been reloaded
		DataMatrixEvent de = new DataMatrixEvent(this, this, 0, 0);
		// A structure change is flagged only when the size differs from the given one. Otherwise a
		// plain reload event is sent.
		if (newrow != N || newcolumn != K) {
			de.Structurechanged(newrow, newcolumn);
		}
		triggerEvent(de);
		de.cleanUp();
	}

	/**
	 * Update this reference matrix. In this implementation nothing is done.
	 *
	 * @param calculate
	 *            <true> if we should recalculate
	 */
	public void updateReferences(ProgressManager dummy, boolean calculate) {
		// Empty here !!
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
	}

	@Override
	protected void ClearChild() throws IOException {
		// Only the index arrays are dropped. The reference itself stays in place.
		Kref_cs = null;
		Nref_cs = null;
	}

	/**
	 * Maps a local column index through kref. A null kref, or an index outside it, passes through
	 * unchanged. For example, with kref={4,7}, index 1 gives 7 and index 5 gives 5.
	 */
	protected int getReferenceK(int knref) {
		int[] kref = getKref();
		if (kref != null && 0 <= knref && knref < kref.length) {
			return kref[knref];
		}
		return knref;
	}

	/**
	 * Row counterpart of getReferenceK, using nref in the same way.
	 */
	protected int getReferenceN(int nnref) {
		int[] nref = getNref();
		if (nref != null && 0 <= nnref && nnref < nref.length) {
			return nref[nnref];
		} else {
			return nnref;
		}
	}

	/**
	 * Load the kref and nref arrays from the map file
	 *
	 * @param randomstream
	 *            the stream to load from
	 * @throws IOException
	 *             If loading fails
	 */
	@Override
	protected void LoadChild(RandomInputStream randomstream) throws IOException {
		try {
			int length = K;
			// Layout per array: one int length, then that many ints. A stored length of 0 leaves
			// the array null rather than empty.
			if (canloadNKref) {
				length = randomstream.ReadBlockInt();
			}
			if (length > 0) {
				Kref_cs = new int[length];
				for (int i = 0; i < length; i++) {
					Kref_cs[i] = randomstream.ReadBlockInt();
				}
			}

			length = N;
			if (canloadNKref) {
				length = randomstream.ReadBlockInt();
			}
			if (length > 0) {
				Nref_cs = new int[length];
				for (int i = 0; i < length; i++) {
					Nref_cs[i] = randomstream.ReadBlockInt();
				}
			}
		} catch (EOFException e) {
			// don't load something that is not there.
			// this could happen if we save the map when kref/nref have not been
			// populated.
			// don't care...
			ErrorHandler.logAndReportException(e);
			// Any short read drops both arrays, even one already read in full, so the matrix falls
			// back to identity indexing.
			Kref_cs = null;
			Nref_cs = null;
		}
	}

	@Override
	protected void SaveChild(RandomOutputStream randomstream) throws IOException {

		// Mirrors LoadChild: length first, then entries, with 0 meaning no array. The written
		// length is capped at getK(). For example, K=3 with a kref of length 5 writes 3 followed
		// by the first three entries.
		if (Kref_cs != null) {
			// no point in having an array that is not accessible
			int kref_length = Math.min(getK(), Kref_cs.length);
			randomstream.WriteBlockInt(kref_length);
			for (int i = 0; i < kref_length; i++) {
				randomstream.WriteBlockInt(Kref_cs[i]);
			}
		} else {
			randomstream.WriteBlockInt(0);
		}

		if (Nref_cs != null) {
			// no point in having an array that is not accessible
			int nref_length = Math.min(getN(), Nref_cs.length);
			randomstream.WriteBlockInt(nref_length);
			for (int i = 0; i < nref_length; i++) {
				randomstream.WriteBlockInt(Nref_cs[i]);
			}
		} else {
			randomstream.WriteBlockInt(0);
		}

	}

	/**
	 * updates the reference coordinates, refrow and refcol, with respect to the
	 * nref and kref arrays.
	 *
	 * @param roww
	 *            the row to update
	 * @param col
	 *            the column to update
	 */
	protected void updateReferenceCoord(int roww, int col) {
		// refrow and refcol are overwritten on every lookup. Callers read them right after this
		// call, before any other lookup runs.
		this.refrow = getReferenceN(roww);
		this.refcol = getReferenceK(col);
	}

	/**
	 * Copies values from the referenced matrix to clone.
	 *
	 * @param pm
	 *            the ProgressManager monitoring the cloning
	 * @param nref
	 *            rows to copy
	 * @param kref
	 *            columns to copy
	 * @param clone
	 *            the Matrix to copy to
	 * @param K
	 *            the columnstart when copying
	 * @param Kend
	 *            the columnstop when copying
	 * @param N
	 *            number of rows to copy
	 */
	private void cloneTo(ProgressManager pm, int[] nref, int[] kref, Matrix clone, int K, int Kend, int N) {
		// Copies values straight from the referenced matrix. A same-sized TransformMatrix is
		// skipped so values come from the matrix beneath it. A LayerMatrix does the copy itself.
		AbstractDataMatrix deepDataMatrix = this.referenceMatrix;
		if (deepDataMatrix instanceof TransformMatrix) {
			// when the TransformMatrix keeps the size of its referenced
			// matrix, read the values directly from the referenced matrix
			TransformMatrix transformMatrix = (TransformMatrix) deepDataMatrix;
			AbstractDataMatrix referencedMatrix = transformMatrix.getReferencedMatrix();
			if (transformMatrix.getN() == referencedMatrix.getN() && transformMatrix.getK() == referencedMatrix.getK()) {
				deepDataMatrix = referencedMatrix;
			}
		}
		if (deepDataMatrix instanceof LayerMatrix) {
			((LayerMatrix) deepDataMatrix).cloneTo(pm, nref, kref, clone, K, Kend, N);
			// The LayerMatrix has filled columns K to Kend, so the generic loops below must not
			// run as well.
			return;
		}

		// Columns form the outer loop so each thread's column range [K, Kend) writes disjoint
		// parts of the clone. The progress manager advances once per column.
		if (nref != null && kref != null) {
			// both nref and kref arrays are populated
			for (int k = K; k < Kend; k++) {
				for (int n = 0; n < N; n++) {
					clone.set(n, k, deepDataMatrix.getValue(nref[n], kref[k]));
				}
				if (pm != null)
					pm.incStep();
			}
		} else {
			// either nref or kref is missing
			for (int k = K; k < Kend; k++) {
				// A null map means identity: column k of the clone reads column k of the source.
				int ref_k = kref == null ? k : kref[k];
				for (int n = 0; n < N; n++) {
					int ref_n = nref == null ? n : nref[n];
					clone.set(n, k, deepDataMatrix.getValue(ref_n, ref_k));
				}
				if (pm != null) {
					pm.incStep();
				}
			}
		}
	}

}
