package se.telsatia.map.datasetcontainer.matrix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import no.uib.cipr.matrix.AbstractMatrix;
import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.Matrix;
import no.uib.cipr.matrix.QR;

import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.Threader;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.interaction.InteractionGroupInterface;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.data.SimpleTableModel;
import se.telsatia.map.dataexport.AbstractExportInfo;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeClass;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.dataset.type.DataSetGroup;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.event.DataTreeListener;
import se.telsatia.map.datasetcontainer.matrix.event.DataMatrixEvent;
import se.telsatia.map.datasetcontainer.matrix.event.DataMatrixListener;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransform;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.ScriptManager;
import se.telsatia.map.main.script.StringDataClass;
import se.telsatia.map.model.AbstractModel;

/**
 * Base class for data matrices, extends AbstractBasicMatrix
 *
 */
public abstract class AbstractDataMatrix extends AbstractBasicMatrix {

	public static class RCinfo {
		public double MV; // percent of missing values
		public int index; // index if rows or column
		public boolean excluded;

		public RCinfo(double MV, int index, boolean exclude) {
			this.MV = MV;
			this.index = index;
			this.excluded = exclude;
		}
	}

	protected static final ImageIcon matrixIcon = new ImageIcon(Main_GUI.class
			.getResource("gif/tableidentified.gif"));
	protected static ImageIcon matrixIcon_obs = new ImageIcon(Main_GUI.class
			.getResource("gif/tableidentified_obs.gif"));
	protected static ImageIcon matrixIcon_var = new ImageIcon(Main_GUI.class
			.getResource("gif/tableidentified_var.gif"));
	protected static ImageIcon matrixIcon_other = new ImageIcon(Main_GUI.class
			.getResource("gif/tableunidentified.gif"));
	/** Missing value flags, true = missing */
	protected boolean[][] missingMatrix_cs;
	/** Number of missing values per column */
	protected int[] MV_Knr_cs;
	/** Number of missing values per row */
	protected int[] MV_Nnr_cs;
	/** Original column indexes */
	protected int[] Kref_cs;
	/** Original row indexes */
	protected int[] Nref_cs;
	protected int N;
	protected int K;
	protected int nrMV;

	/**
	 * Copies an int array
	 * 
	 * @param source
	 * @return copy, or null if source is null
	 */
	protected static int[] cloneArray(int[] source) {
		if (source != null) {
			int[] copy = new int[source.length];
			System.arraycopy(source, 0, copy, 0, source.length);
			return copy;
		}
		return null;
	}

	/** True while an update is in progress */
	protected boolean doupdate = false;
	protected boolean needupdate = false;
	private boolean structurechanged = false;
	private int updateN;

	private int updateK;
	private int rowType = 1;
	private int columnType = 2;
	private int lastIndex = 0;
	private String transformationInfo = "";
	private boolean[][] filter;
	private String htmlName = null;
	protected String matrixInfo = null;
	private int foldN = -1;
	public Boolean isOrig = null;

	private double layerMinMax[];

	private boolean hasContent = true;

	/**
	 * Deserialize
	 * 
	 * @param in
	 * @param property
	 * @throws IOException
	 */
	public AbstractDataMatrix(RandomInputStream in, MapProperty property) throws IOException {
		super(in, property);

		N = property.getPropertyInt("N");
		K = property.getPropertyInt("K");
		nrMV = property.getPropertyInt("nrMV", 0);

		// Files without nrMV get their missing counts computed after load. This is deferred to the
		// event thread and skipped while a script runs.
		if (!property.hasProperty("nrMV")) {
			if (!ScriptManager.isWorking()) {
				SwingUtilities.invokeLater(() -> checkAndLoadIntoMemory());
			}
		}
		// Legacy single type value: 3 means observations x variables. Any other value sets the row
		// type, and the column type becomes 8.
		if (property.hasProperty("type")) {
			int type = property.getLVInt();
			if (type == 3) { // Obs and Var type
				rowType = 1;
				columnType = 2;
			} else {
				rowType = type;
				columnType = 8; // Special for lower compatibility
			}
		}
		// Explicit rowtype and coltype properties override the legacy type when present.
		rowType = property.getPropertyInt("rowtype", rowType);
		columnType = property.getPropertyInt("coltype", columnType);
		if (property.hasProperty("tinfo")) {
			transformationInfo = property.getLVStringUTF();
		}
		htmlName = property.getPropertyStringUTF("html");
		matrixInfo = property.getPropertyStringUTF("mInfo");
		foldN = property.getPropertyInt("fN", -1);
		filter = property.getPropertyBooleanArray2d("filter");

		// getLayerMinMax allocates the array before the stored bounds are written into it.
		if (property.hasProperty("wavemin")) {
			if (layerMinMax == null) {
				getLayerMinMax();
			}
			layerMinMax[0] = property.getLVDouble();
		}

		if (property.hasProperty("wavemax")) {
			if (layerMinMax == null) {
				getLayerMinMax();
			}
			layerMinMax[1] = property.getLVDouble();
		}
	}

	public AbstractDataMatrix(final String name) {
		super(name);
		// A null name falls back to the fixed name "ModelMatrix".
		if (name == null) {
			setName("ModelMatrix");
		}
	}

	/**
	 * Adds N and K elements to matrix (adds rows and columns)
	 * 
	 * @param addRows
	 * @param addCols
	 */
	public void addData(final int addRows, final int addCols) {
		checkAndLoadIntoMemory();
		if (missingMatrix_cs != null) {
			// The missing flags are regrown to the new size, keeping the old block in the top-left
			// corner. The per-row and per-column counts grow only in the dimension that was
			// extended. N and K themselves are not changed here.
			boolean[][] newMissingMatrix = new boolean[N + addRows][K + addCols];
			for (int i = 0; i < N; i++) {
				if (K >= 0) {
					System.arraycopy(missingMatrix_cs[i], 0, newMissingMatrix[i], 0, K);
				}
			}

			missingMatrix_cs = newMissingMatrix;
			if (addRows > 0 && MV_Nnr_cs != null) {
				int[] newMV_Nnr = new int[N + addRows];
				if (N >= 0) {
					System.arraycopy(MV_Nnr_cs, 0, newMV_Nnr, 0, N);
				}
				MV_Nnr_cs = newMV_Nnr;
			}
			if (addCols > 0 && MV_Knr_cs != null) {
				int[] newMV_Knr = new int[K + addCols];
				if (K >= 0) {
					System.arraycopy(MV_Knr_cs, 0, newMV_Knr, 0, K);
				}
				MV_Knr_cs = newMV_Knr;
			}
		}
		// Marks the change so the next endUpdate fires a matrix event.
		needupdate = true;
	}

	/**
	 * Adds a missing element to matrix
	 * 
	 * @param n Row
	 * @param k Column
	 */
	public void addMissing(final int n, final int k) {
		// Called only so that stored missing data gets loaded. The flag matrix is created lazily
		// at the current size.
		getMissingMatrix();
		if (missingMatrix_cs == null) {
			missingMatrix_cs = new boolean[getN()][getK()];
		}
		// Counts change only on a false-to-true transition, so repeated adds of the same cell do
		// not double count.
		if (!missingMatrix_cs[n][k]) {
			missingMatrix_cs[n][k] = true;

			int[] mvK = getMissingCountForColumns(true);
			int[] mvN = getMissingCountForRows(true);

			mvK[k]++;
			mvN[n]++;

			nrMV++;
		}
	}

	/**
	 * Adds data matrix options to popup menu in tree
	 * 
	 * @param info
	 * @param menu
	 */
	public void addToPopupMenu(final Project_GUI info, final JPopupMenu menu) {
		if (info != null) {
			menu.add(info.getData_GUI().getTableMenu(this));
			menu.add(info.getPlot_GUI().getPlotMenu(this));
			menu.addSeparator();
		}

		if (!isProtected()) {
			CMenuItem rename = new CMenuItem("Rename", true);
			rename.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/rename.png")));

			rename.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					String newName = JOptionPane.showInputDialog(IniManager.getMainFrame(),
							"Enter the new name for the Matrix:", AbstractDataMatrix.this.toString());
					if (newName != null) {
						AbstractDataMatrix.this.setName(newName);
						AbstractDataMatrix.this.triggerPropertyEvent(new DataTreeEvent(this, AbstractDataMatrix.this,
								newName));
					}
				}
			});
			menu.add(rename);
		}

		ImageIcon icon = new ImageIcon(Main_GUI.class.getResource("icons/common/saveFile.png"));
		menu.add(new CMenuItem("Save As...", icon) {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				AbstractExportInfo.ExportDataNow(createTableModel(true), false);
			}
		});

		if (isFoldable()) {
			menu.add(new CMenuItem("Save As Data Cube...", icon) {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					beginCalculations();
					AbstractExportInfo.ExportDataNow(createTableModel(true), true);
					endCalculations();
				}
			});
		}
	}

	/**
	 * Adds a value to current matrix value
	 * 
	 * @param i Row
	 * @param j Column
	 * @param value Value
	 */
	public void addToValue(final int i, final int j, final double value) {
		setValue(i, j, getValue(i, j) + value);
	}

	/**
	 * Adds a transformation to matrix
	 * 
	 * @param transformation
	 */
	public void addTransformation(final AbstractTransform transformation) {
		int posCount = getTreeNodeCount();
		// The transformation is inserted before the first existing transform with a lower
		// priority. If none has a lower priority, it is appended. The node itself is always a
		// clone.
		if (posCount > 0) {
			for (int k = 0; k < posCount; k++) {
				if ((getTreeNodeAt(k) instanceof AbstractTransform && ((AbstractTransform) getTreeNodeAt(k))
						.getPriority() < transformation.getPriority())) {
					insertTreeNode(k, transformation.cloneThis());
					break;
				} else if (k == posCount - 1) {
					addTreeNode(transformation.cloneThis());
				}
			}
		} else {
			addTreeNode(transformation.cloneThis());
		}
		setTransformationInfo();
	}

	/**
	 * Applies transformations to a new temp matrix Used for views and calculations, and/or apply a model
	 * 
	 * @param resultMatrix The matrix that will have the transformations applied to it
	 * @param info
	 */
	public void applyTransformations(final AbstractDataMatrix resultMatrix, final ProgressManager info) {
		DataTreeInterface parent = getTreeParent();
		DataSet dataSet = (DataSet) DataTreeManager.getAncestorNull(this, DataSet.class);
		if (parent != null && parent.toString().equals("X and Y") && dataSet != null) {
			AbstractDataMatrix model = dataSet.getResultMatrix();// first try to get the model transformations from dataset

			int offset = 0;
			// For a matrix named starting with 'Y', only transforms that apply to Y are copied
			// from the data set's result matrix.
			if (toString().charAt(0) == 'Y') {
				offset = 1;
			}
			// Assumes the data set returns a result matrix whenever the parent is "X and Y".
			for (int k = 0; k < model.getTreeNodeCount(); k++) {
				if (model.getTreeNodeAt(k) instanceof AbstractTransform) {
					AbstractTransform transform = (AbstractTransform) model.getTreeNodeAt(k);
					if (offset == 0 || transform.appliesToY()) {
						resultMatrix.addTransformation(transform);// adding all transformations to X regardless, but only y transformation for Y
																											// matrix
					}
				}
			}
			// The copied transforms are then applied through resultMatrix's own tree, which takes
			// the other branch there.
			resultMatrix.applyTransformations(resultMatrix, info);
		} else {
			applyTransformations(resultMatrix, info, true);
		}
	}

	/**
	 * Applies transformations to a new temp matrix Used for views and calculations, and/or apply a model
	 * 
	 * @param resultMatrix The matrix that will have the transformations applied to it
	 * @param info
	 * @param maxSet
	 */
	public void applyTransformations(final AbstractDataMatrix resultMatrix, final ProgressManager info, boolean maxSet) {
		applyTransformations(resultMatrix, info, maxSet, false);
	}

	/**
	 * Applies transformations to a new temp matrix Used for views and calculations, and/or apply a model (applyTransformations)
	 * 
	 * @param resultMatrix
	 * @param info
	 * @param maxSet
	 * @param preOnly Only pre-processing
	 */
	public void applyTransformations(final AbstractDataMatrix resultMatrix, final ProgressManager info,
			boolean maxSet, final boolean preOnly) {
		final int posCount = getTreeNodeCount();
		if (info != null && resultMatrix != null) {
			int transSize = 0;

			for (int k = 0; k < posCount; k++) {
				if (getTreeNodeAt(k) instanceof AbstractTransform) {
					AbstractTransform transformation = (AbstractTransform) getTreeNodeAt(k);
					// With preOnly set, only tree types 0 and 1 are counted and applied. The
					// progress count and the apply loop must use the same filter.
					if (!preOnly || transformation.getTreeType() == 0
							|| transformation.getTreeType() == 1) {
						transSize++;
					}
				}
			}
			// The progress maximum is 2 steps per cell per transform.
			info.setMaximumAndReset(2 * transSize * resultMatrix.getN() * resultMatrix.getK());
		}

		for (int k = 0; k < posCount; k++) {
			if (getTreeNodeAt(k) instanceof AbstractTransform) {
				AbstractTransform transformation = (AbstractTransform) getTreeNodeAt(k);
				if (!preOnly || transformation.getTreeType() == 0
						|| transformation.getTreeType() == 1) {
					if (info != null) {
						info.setInfoText("Applying transformation (" + transformation.getName() + ")");
					}
					transformation.applyTransformation(resultMatrix, info, maxSet);
				}
			}
		}
	}

	/**
	 * Calculates the average of all non-missing values in the matrix
	 * 
	 * @return mean for matrix
	 */
	public double averageAll() {
		double average = 0d;
		int missingValues = 0;

		// calculate averages
		int K = getK();
		int N = getN();
		for (int k = 0; k < K; k++) {
			for (int n = 0; n < N; n++) {
				if (!isMissing(n, k)) {
					// This counter counts present values, despite its name. If there are none, the
					// result is 0.
					missingValues++;
					average += getValue(n, k);
				}
			}
		}

		if (missingValues == 0) {
			return 0;
		}

		return average / missingValues;
	}

	/**
	 * Calculates the average per row for the matrix
	 * 
	 * @return vector with the mean of each row
	 */
	public MVmatrix averagePerRow() {
		MVmatrix result = new MVmatrix(getN(), 1, this + ".Av");
		int N = getN();
		// calculate averages
		for (int n = 0; n < N; n++) {
			result.setValue(n, 0, getRowMean(n));
		}

		return result;
	}

	/**
	 * Starts an update of matrix. Begin and End is used to keep track of need for UpdateViews Between begin- and End it is possible to manually add all elements for
	 * bigger update
	 */
	@Override
	public void beginUpdate() {// Set a temporary changed structure, so if end do not have a new structure (resize), it is set back again
		// Snapshots the size so endUpdate can tell whether the structure changed.
		doupdate = true;
		needupdate = false;
		structurechanged = false;
		updateN = getN();
		updateK = getK();
	}

	@Override
	public void beginUpdate(DataTreeInterface addedNode) {
		if (addedNode instanceof AbstractDataMatrix) {
			AbstractDataMatrix model = (AbstractDataMatrix) addedNode;
			doupdate = true;
			// Inherits the pending-update state and snapshot size from the added matrix.
			needupdate = model.needupdate;
			updateN = model.updateN;
			updateK = model.updateK;
		}
	}

	/**
	 * Hook called before a change of size of matrix, empty by default
	 * 
	 * @param N
	 * @param K
	 */
	public void beginUpdate(final int N, final int K) {
	}

	/**
	 * Calculates the mean for each column
	 * 
	 * @param info
	 * @param loadedResult
	 * @return MVmatrix vector with means
	 */
	public MVmatrix calculateColumnMean(final ProgressManager info, MVmatrix loadedResult) {
		final int K = getK();
		if (K < 1) {
			return loadedResult;
		}
		beginCalculations();
		loadedResult.beginCalculations();
		MVmatrix result = loadedResult;

		final Matrix internalMeanvector = result.getInternalMatrix();
		final int N = getN();
		final int[] MV_Knr = getMissingCountForColumns(false);

		Threader threader = new Threader() {
			@Override
			protected void doOp(boolean update, int from, int to) {
				for (int k = from; k < to; k++) {
					int mv = 0;
					if (MV_Knr != null) {
						mv = MV_Knr[k];
					}
					internalMeanvector.set(k, 0, getColumnMean(k, mv));
					if (update && info != null) {
						info.incStep(4 * N);
					}
				}
			}
		};
		threader.execute(K);
		result.endCalculations();
		endCalculations();
		return result;
	}

	/**
	 * Calculates the minimum and maximum for all values in the matrix
	 * 
	 * @return min and max
	 */
	public double[] calculateMinMax() {
		// Returns null for an empty matrix. Missing cells are not skipped.
		double[] scale = null;
		beginCalculations();
		int N = getN();
		int K = getK();
		for (int n = 0; n < N; n++) {
			for (int k = 0; k < K; k++) {
				double value = getValue(n, k);
				if (scale == null) {
					scale = new double[2];
					scale[1] = value;
					scale[0] = value;
				} else if (scale[0] > value) {
					scale[0] = value;
				} else if (scale[1] < value) {
					scale[1] = value;
				}
			}
		}
		endCalculations();
		return scale;
	}

	/**
	 * Calculates the standard deviation (Sqrt(variance)) of a matrix row when data is young
	 * 
	 * @param n
	 * @param mean Row mean
	 * @param exceptIdentifiers InnerColumnBoolean
	 * @param tM
	 * @return standard deviation
	 */
	public final double calculateStd(final int n, final double mean, final InnerColumnBoolean exceptIdentifiers,
			final AbstractDataTransform tM) {
		double std = 0.0;
		int K = getK();
		int[] MV_Nnr = getMissingCountForRows(false);
		int mvN = MV_Nnr == null ? 0 : MV_Nnr[n];
		int offset = mvN;

		for (int k = 0; k < K; k++) {
			if (exceptIdentifiers == null || exceptIdentifiers.getValueBool(k)) {
				if (mvN == 0 || !isMissing(n, k)) {
					double stdValue = mean - getValueBefore(tM, n, k);
					std += stdValue * stdValue;
				}
			} else if (mvN == 0 || !isMissing(n, k)) {
				offset++;
			}
		}

		// The divisor counts only included, present columns. offset starts at the row's missing
		// count and adds present but excepted columns. Example: K=10, 2 missing, 1 excepted gives
		// a variance divisor of 10-1-3 = 6.
		return Math.sqrt(std / (K - 1 - offset));
	}

	@Override
	public void ClearDataLocal() throws IOException {
		// Clearing these forces the missing data and references to be reloaded on next access, not
		// reused while stale.
		missingMatrix_cs = null; // Important to remove missing matrix so it is reloaded correctly next time
		MV_Knr_cs = null;
		MV_Nnr_cs = null;
		Kref_cs = null;
		Nref_cs = null;
		ClearChild();
	}

	@Override
	public abstract Object clone();

	/**
	 * Scales the values of the first (up to) three rows to integers in the range 0-255
	 * 
	 * @return componentPict
	 */
	public int[][] createComponentVector() {
		// Only up to the first three rows are scaled. Unused rows of the 3 x K result stay zero.
		int imageSize = Math.min(3, getN());
		final int K = getK();
		int[][] componentPict = new int[3][K];

		for (int k = 0; k < imageSize; k++) {
			double min = 0.0;
			double max = 0.0;
			boolean first = true;
			for (int p = 0; p < K; p++) {
				double value = getValue(k, p);
				if (first) {
					min = max = value;
					first = false;
				} else {
					if (min > value) {
						min = value;
					}
					if (max < value) {
						max = value;
					}
				}
			}

			double max_min = max - min;
			for (int p = 0; p < K; p++) {
				double value = getValue(k, p);
				// Linear scaling to 0..255. Example: min 2, max 6, value 4 gives 127. A constant
				// row gives 0/0 = NaN, and the int cast turns that into 0.
				value = (value - min) / max_min;
				componentPict[k][p] = (int) (value * 255);
			}
		}
		return componentPict;
	}

	/**
	 * Creates a sparse matrix from object with header information
	 * 
	 * @param name
	 * @return Matrix result
	 */
	public SparseMatrix createSparseMatrix(String name) {
		return mergeMatrix(null, false, name);
	}

	/**
	 * Creates SimpleTableModel the build the exported matrix (model can be displayed as a table in Project GUI)
	 * 
	 * @param writeZeros
	 * @return SimpleTableModel
	 */

	public abstract SimpleTableModel createTableModel(boolean writeZeros);

	/**
	 * Deletes data rows and/or columns from dataset
	 * 
	 * @param deleteNrefs
	 * @param deleteKrefs
	 */
	public void deleteData(final int[] deleteNrefs, final int[] deleteKrefs) {
		beginUpdate();
		// A full copy is taken first, then written back into this matrix with the given offset
		// tables, so rows and columns are removed in place.
		AbstractDataMatrix originalMatrix = (AbstractDataMatrix) subMatrix(null, null, null, getPrimitiveDataType());
		if (this instanceof AbstractMVmatrix) {
			originalMatrix.subMatrix((AbstractMVmatrix) this, deleteNrefs, deleteKrefs, getPrimitiveDataType()); // Update matrix with missing and removed values
		}
		endUpdate();
	}

	/**
	 * Ends an update of matrix. Begin and End is used to keep track of need for UpdateViews Between Begin and End it is possible to manually add all elements for bigger
	 * update
	 */
	@Override
	public void endUpdate() {// Reset temporary size (non resizing)
		doupdate = false;
		// An event fires only if something marked needupdate and the matrix is not cleaned. It is
		// flagged as a structure change when the size differs from the snapshot or
		// structurechanged was set.
		if (needupdate && !isCleaned()) {
			DataMatrixEvent event = new DataMatrixEvent(this, this, 0, 0);
			if (updateN != getN() || updateK != getK() || structurechanged) {
				event.Structurechanged(updateN, updateK);
			}
			triggerEvent(event);
			event.cleanUp();
		}
	}

	public void endUpdate(boolean update, boolean structureChanged) {
		if (update) {
			needupdate = true;
			this.structurechanged = structureChanged;
		}
		endUpdate();
	}

	/**
	 * Empty
	 */
	public void enterDiskMode() {
	}

	/**
	 * Empty
	 */
	public void exitDiskMode() {
	}

	/**
	 * Extracts data from matrix to column vector
	 * 
	 * @param column
	 * @return DenseVector
	 */
	public DenseVector extractColVector(final int column) {
		DenseVector temp = new DenseVector(getN());
		for (int n = 0; n < getN(); n++) {
			temp.set(n, getValue(n, column));
		}
		return temp;
	}

	/**
	 * Gets information about current matrix
	 * 
	 * @param term
	 * @return Object
	 */
	public Object get(String term) {
		if (term.equalsIgnoreCase("n")) {
			return (double) getN();
		} else if (term.equalsIgnoreCase("foldn")) {
			return (double) getFoldN(); // returns the number of samples in the vector if it is a vector
		} else if (term.equalsIgnoreCase("k")) {
			return (double) getK();
		} else if (term.equalsIgnoreCase("foldk")) {
			return (double) getFoldK(); // returns the number of variables in the vector if it is a vector
		} else if (term.equalsIgnoreCase("name")) {
			return new StringDataClass(toString());
		} else if (term.equalsIgnoreCase("model")) {
			return DataTreeManager.getAncestorNull(this, AbstractModel.class);
		} else if (term.equalsIgnoreCase("dataset")) {
			return DataTreeManager.getAncestorNull(this, DataSet.class);
		}
		throw new RuntimeException("No such type: " + term);
	}

	public Object get(String term, Double index) {
		// Script indexes are 1-based. Returned references are 1-based too, and an index past the
		// array is echoed back.
		int i = index.intValue() - 1;
		if (term.equalsIgnoreCase("nref")) {
			int[] nref = getNref();
			if (nref != null && i < nref.length) {
				return (double) (nref[i] + 1);
			}
			return index;
		} else if (term.equalsIgnoreCase("kref")) {
			int[] kref = getKref();
			if (kref != null && i < kref.length) {
				return (double) (kref[i] + 1);
			}
			return index;
		}

		throw new RuntimeException("No such type: " + term);
	}

	@Override
	public abstract String getColumnDescription(int k, int level);

	/**
	 * Calculates the mean of a matrix column when data is young
	 * 
	 * @param k Column
	 * @param MV_4_Knr Missing values
	 * @return double Mean
	 */
	public double getColumnMean(final int k, final int MV_4_Knr) {
		double mean;
		final int N = getN();
		double sum = 0;
		if (MV_4_Knr > 0) {
			for (int n = 0; n < N; n++) {
				if (!isMissing(n, k)) {
					sum += getValue(n, k);
				}
			}
			// The divisor is the count of present values. If the whole column is missing, the
			// result is NaN.
			mean = sum / (N - MV_4_Knr);
		} else {
			for (int n = 0; n < N; n++) {
				sum += getValue(n, k);
			}
			mean = sum / N;
		}
		return mean;
	}

	@Override
	public int getColumnType() {
		return columnType;
	}

	@Override
	public byte getColumnType(int column) {
		return 4;
	}

	@Override
	public int getDataByteSize() {
		return TYPE_SIZE[getPrimitiveDataType()] * getMatrixSize();
	}

	@Override
	public int getDataSize() {
		return getMatrixSize();
	}

	public int getDataType() {
		return getRowType();
	}

	public int[] getFNref() {
		return null;
	}

	/**
	 * Number of Rows (N) in a matrix (If it is a FoldMatrix it gives the number of columns in each row)
	 * 
	 * @return int value for number of columns
	 */
	public int getFoldK() {
		// Divides by foldN, which is -1 when the matrix is not unfolded. The result is then
		// negative N.
		return getN() / foldN;
	}

	public int getFoldN() {
		return foldN;
	}

	/**
	 * Gets the name of the row defined by r
	 * 
	 * @param r
	 * @return String
	 */
	public String getFoldName(final int r) {
		return getColumnDescription(r, 0);
	}

	/**
	 * Gets the size of each row in a FoldMatrix. Is the same as getK for AbstractDataMatrix
	 * 
	 * @return int value for size of each line (observations, columns)
	 */
	public int getFoldsize() {
		return getK();
	}

	/**
	 * Returns the value in given fold rows and columna
	 * 
	 * @param n
	 * @param k
	 * @return
	 */
	public double getFoldValue(final int n, final int k) {
		return getValue(n, k);
	}

	/**
	 * Return the model's observation group IDs, i.e. groups defined by labels. If nref is null, all observations are included
	 * 
	 * @param nref
	 * @return
	 */
	public int[] getGroup(final int[] nref) {
		AbstractDataMatrix temp = getOrigMatrix();
		if (temp instanceof GroupMatrix) {
			return ((GroupMatrix) temp).getGroup(nref);
		}
		return null;
	}

	/**
	 * Finds group ID either on this, or the parent
	 * 
	 * @return
	 */
	public int getGroupID() {
		AbstractDataInfo ret = getDataInfo(0);
		if (ret != null) {
			return ret.getGroupID();
		}
		if (getTreeParent() instanceof DataSetGroup) {
			return ((DataSetGroup) getTreeParent()).getGroupID();
		}
		if (getTreeParent() instanceof InteractionGroupInterface) {
			return ((InteractionGroupInterface) getTreeParent()).getGroupID();
		}
		return 0;
	}

	/**
	 * Gets icon
	 * 
	 * @param treeType
	 * @return ImageIcon
	 */
	@Override
	public ImageIcon getIcon(final byte treeType) {
		int matTag = getMatrixTag();
		if (matTag == 3) {
			return matrixIcon;
		}
		// The matrix tag is rowType | columnType, so bits 1 and 2 both set (3) mean observations x
		// variables.
		if ((matTag & 1) == 1) {// Observation matrix
			return matrixIcon_obs;
		}
		if ((matTag & 2) == 2) {// Variable matrix
			return matrixIcon_var;
		}
		return matrixIcon_other;
	}

	/**
	 * Gets all information in Matrix to one String
	 * 
	 * @return String
	 */
	@Override
	public String getInformation() {
		StringBuilder info = new StringBuilder(250);
		info.append("<HTML>");
		if (matrixInfo != null) {
			info.append(matrixInfo);
		}
		info.append("<BODY>");
		info.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
		info.append("<TR><TD>Observations:</TD><TD>").append(getN()).append("</TD></TR>");
		info.append("<TR><TD>Variables:</TD><TD>").append(getK()).append("</TD></TR>");
		info.append("<TR><TD>Missing values:</TD><TD>").append(getNrMV()).append("</TD></TR>");
		info.append("<TR><TD>Precision:</TD><TD>").append(TYPE_DESCR[getPrimitiveDataType()]).append("</TD></TR>");
		info.append("<TR><TD>State:</TD><TD>").append(getMemoryStateDescr()).append("</TD></TR>");
		if (isDataSource()) {
			info.append("<TR><TD>Comment:</TD><TD>Is DataSource").append("</TD></TR>");
		}
		info.append("</TABLE></BODY></HTML>");
		return info.toString();
	}

	/**
	 * Gets the size (number of columns) for matrix When called on a FoldMatrix, this will give number of variables (e.g. number of variables for each observation) The value
	 * is also used when showing matrix, so each "observation" for a FoldMatrix is at the K_fna level
	 * 
	 * @return (int)size (Number of Variables, Columns) Number of Columns for the matrix
	 */
	@Override
	public abstract int getK();

	/**
	 * Gets the original column indexes for matrix, null for an original matrix
	 * 
	 * @return Kref Int[] index for columns
	 */
	public int[] getKref() {
		if (isOrigMatrix()) {
			return null;
		}
		checkAndLoadIntoMemory();
		return Kref_cs;
	}

	/**
	 * get the column number in the model Supports matrices loaded from original files, not derived
	 * 
	 * @return int The original column number
	 */
	public final int getKrefOrig(int value) {
		// Without a reference array the value is returned unchanged, except that a value at or
		// past K comes back negated to signal out of range.
		int[] kref = getKref();
		if (kref != null) {
			return getRefOrig(kref, value, 0, kref.length - 1);
		}
		if (value >= getK()) {
			return -value;
		}
		return value;
	}

	/**
	 * get the column numbers in the model Supports matrices loaded from original files, not derived
	 * 
	 * @return int The original column number
	 */
	public final int[] getKrefOrig(int[] values, int[] newArr) {
		return getRefOrig(getKref(), values, newArr);
	}

	/**
	 * Gets the last sub matrix
	 * 
	 * @return
	 */
	public DataTreeInterface getLastSubMatrix() {
		return getMatrixAt(getMatrixCount() - 1);
	}

	/**
	 * Gets min and max, if they have been updated
	 * 
	 * @return double[] (minval,maxval)
	 */
	public double[] getLayerMinMax() {
		if (layerMinMax == null) {
			layerMinMax = new double[2];
			layerMinMax[0] = -1;
			layerMinMax[1] = -1;
		}
		return layerMinMax;
	}

	/**
	 * Gets all elements in tree into an vector array for faster and more direct access (used i.e. for merging elements in tree)
	 * 
	 * @return AbstractDataMatrix[]
	 */
	public AbstractDataMatrix[] getMatrixArray() {
		AbstractDataMatrix[] array = new AbstractDataMatrix[getMatrixCount()];
		for (int k = 0; k < array.length; k++) {
			array[k] = getMatrixAt(k);
		}
		return array;
	}

	/**
	 * Gets the partial matrix at position k
	 * 
	 * @param k
	 * @return AbstractDataMatrix value for k. Returns Self if Self is a single Matrix.
	 */
	public AbstractDataMatrix getMatrixAt(final int k) {
		return this;
	}

	/**
	 * Gets number of partial matrixes
	 * 
	 * @return 1
	 */
	public int getMatrixCount() {
		return 1;
	}

	/**
	 * Gets the number of elements (N * K)
	 * 
	 * @return
	 */
	public int getMatrixSize() {
		return getK() * getN();
	}

	/**
	 * Gets matrix tag types for a given matrix
	 * 
	 * @return int matrix tag types (OBSERVATION|VARIABLE)
	 */
	@Override
	public int getMatrixTag() {
		return (rowType | columnType);
	}

	/**
	 * Gets the number of missing values in a specified column
	 * 
	 * @param col
	 * @return Number of missing values in specified column
	 */
	@Override
	public int getMissingCountForColumn(int col) {
		if (hasMissing()) {
			int[] MV_Knr = getMissingCountForColumns(false);
			if (MV_Knr != null) {
				return MV_Knr[col];
			}
		}
		return 0; // No missing value info
	}

	/**
	 * Returns a vector with the number of missing values per column. Returns null if no Missing Values are present
	 * 
	 * @param init If true, creates the vector when it is missing
	 * @return int vector with the number of missing values per column
	 */
	public int[] getMissingCountForColumns(boolean init) {
		checkAndLoadIntoMemory();
		// The per-column counts are created sized to the field K, not to getK().
		if (init && MV_Knr_cs == null) {
			MV_Knr_cs = new int[K];
		}
		return MV_Knr_cs;
	}

	/**
	 * Gets the number of missing values in a specified row Available as a short cut for model N.NDD
	 * 
	 * @param row
	 * @return Number of missing values in specified row
	 */
	@Override
	public int getMissingCountForRow(int row) {
		if (hasMissing()) {
			int[] MV_Nnr = getMissingCountForRows(false);
			if (MV_Nnr != null) {
				return MV_Nnr[row];
			}
		}
		return 0; // No missing value info
	}

	/**
	 * Gets the number of missing values in a specified row and ids
	 * 
	 * @param row
	 * @return Number of missing values in specified row
	 */
	public int getMissingCountForRow(int row, int[] ids) {
		int missingCount = 0;
		int[] MV_Knr = getMissingCountForColumns(false);
		if (MV_Knr != null) {
			// Ids past the column-count array, or columns with no missing values, are skipped
			// without checking cells.
			for (int i : ids) {
				if (i < MV_Knr.length && MV_Knr[i] > 0) {
					if (isMissing(row, i)) {
						missingCount++;
					}
				}
			}
		}
		return missingCount;
	}

	/**
	 * Returns a vector with the number of missing values per rows. Returns null if no Missing Values are present
	 * 
	 * @param init If true, creates the vector when it is missing
	 * @return int vector with the number of missing values per rows
	 */
	public int[] getMissingCountForRows(boolean init) {
		checkAndLoadIntoMemory();
		if (init && MV_Nnr_cs == null) {
			MV_Nnr_cs = new int[N];
		}
		return MV_Nnr_cs;
	}

	/**
	 * Returns a matrix with missing info. true = missing
	 * 
	 * @return
	 */
	public boolean[][] getMissingMatrix() {
		// nrMV == 0 short-circuits without loading, so any flags present are ignored while the
		// count is zero.
		if (nrMV == 0) {
			return null;
		}
		checkAndLoadIntoMemory();
		return missingMatrix_cs;
	}

	/**
	 * Gets a parent model, none by default
	 * 
	 * @return
	 */
	public AbstractModel getModel() {

		return null;
	}

	/**
	 * Gets the size (number of rows) for matrix
	 * 
	 * @return int (Number of Rows) Number of Rows for the matrix
	 */
	@Override
	public abstract int getN();

	@Override
	public byte getNodeType() {
		return 1;
	}

	/**
	 * Gets the original row indexes for matrix, null for an original matrix
	 * 
	 * @return int value for rows
	 */
	public int[] getNref() {
		if (isOrigMatrix()) {
			return null;
		}
		checkAndLoadIntoMemory();
		return Nref_cs;
	}

	/**
	 * get the row number in the model Supports matrices loaded from original files, not derived
	 * 
	 * @return int The original row number
	 */
	public final int getNrefOrig(int nref) {
		// Same contract as getKrefOrig, but for rows.
		int[] n = getNref();
		if (n != null) {
			return getRefOrig(n, nref, 0, n.length - 1);
		}
		if (nref >= getN()) {
			return -nref;
		}
		return nref;
	}

	/**
	 * get the row numbers in the model Supports matrices loaded from original files, not derived
	 * 
	 * @return int The row number
	 */
	public final int[] getNrefOrig(int[] values, int[] newArr) {
		return getRefOrig(getNref(), values, newArr);
	}

	/**
	 * Gets Number of missing values
	 * 
	 * @return
	 */
	public int getNrMV() {
		return nrMV;
	}

	/**
	 * How many observations or variables references are there
	 * 
	 * @return
	 */
	public final int getOrigSize(final int direction) {
		// Direction 8 and 4 use this matrix's own size. Direction 1 asks for the original matrix's
		// rows, and any other value for its columns.
		if (direction == 8) {
			return getN();
		} else if (direction == 4) {
			return getK();
		}
		AbstractDataMatrix origDataMatrix = getOrigMatrix();
		if (origDataMatrix != null) {
			if (direction == 1) {
				return origDataMatrix.getN();
			} else {
				return origDataMatrix.getK();

			}
		}
		if (direction == 1) {
			return getN();
		} else {
			return getK();// vars
		}
	}

	public Object getPercent() {
		return NiceDataFormat.toPercent(getValue(getN() - 1, getK() - 1));
	}

	public Object getPercent(final Double[] index) {
		return getPercent(index[0], index[1]);
	}

	public Object getPercent(final Double Kr, final Double Nr) {
		return NiceDataFormat.toPercent(getValue(Nr.intValue() - 1, Kr.intValue() - 1));
	}

	public int[] getReferenceKref() {
		return getKref();
	}

	public int[] getReferenceNref() {
		return getNref();
	}

	/**
	 * Extracts a row description
	 * 
	 * @param rowNr Row number
	 * @param type
	 * @return Description
	 */
	@Override
	public abstract String getRowDescription(int rowNr, int type);

	/**
	 * Calculates the mean of a matrix row (sum divided by the number of non-missing columns)
	 * 
	 * @param rowNr
	 * @return double rowMean
	 */
	public double getRowMean(final int rowNr) {
		return getRowMean(rowNr, null, null);
	}

	/**
	 * Calculates the mean of a matrix row (sum divided by the number of non-missing, non-excepted columns)
	 * 
	 * @param n
	 * @param exceptKnr InnerColumnBoolean
	 * @param tM
	 * @return double rowMean
	 */
	public final double getRowMean(final int n, final InnerColumnBoolean exceptKnr, final AbstractDataTransform tM) {
		int K = getK();
		double mean_sum = 0.0;
		int mv_n = getMissingCountForRow(n);
		// In the missing branch, excepted but present columns are added to mv_n, so K becomes the
		// number of included, present columns. Example: K=10, 2 missing, 1 excepted gives a
		// divisor of 7. If that count is zero, the result is NaN.
		if (mv_n > 0) {
			for (int k = 0; k < K; k++) {
				if (exceptKnr == null || exceptKnr.getValueBool(k)) {
					if (!isMissing(n, k)) {
						mean_sum += getValueBefore(tM, n, k);
					}
				} else if (!isMissing(n, k)) {
					mv_n++;
				}
			}
			K -= mv_n;
		} else {
			for (int k = 0; k < K; k++) {
				if (exceptKnr == null || exceptKnr.getValueBool(k)) {
					mean_sum += getValueBefore(tM, n, k);
				} else {
					mv_n++;
				}
			}
			K -= mv_n;
		}
		mean_sum /= K;
		return mean_sum;
	}

	@Override
	public int getRowType() {
		return rowType;
	}

	@Override
	public byte getRowType(int row) {
		return 4;
	}

	public double getScaledValue(final int i, final int j) {
		if (!isMissing(i, j)) {
			double value = getValue(i, j);
			int posCount = getTreeNodeCount();
			for (int k = 0; k < posCount; k++) {
				if (getTreeNodeAt(k) instanceof AbstractTransform) {
					AbstractTransform transformation = (AbstractTransform) getTreeNodeAt(k);
					if (transformation.isScale()) {
						value = transformation.scaleValue(this, i, j, value);
					}
				}
			}
			return value;
		}

		return 0;
	}

	public Double getSize() {
		return (double) getMatrixSize();
	}

	@Override
	public String getToolTipText() {
		if (matrixInfo == null) {
			return super.getToolTipText();
		}
		return "<HTML>" + matrixInfo + "</HTML>";
	}

	public AbstractTransform getTransformationByType(int type) {
		int posCount = getTreeNodeCount();
		for (int k = 0; k < posCount; k++) {
			if (getTreeNodeAt(k) instanceof AbstractTransform) {
				AbstractTransform transformation = (AbstractTransform) getTreeNodeAt(k);
				if (transformation.getTreeType() == type) {
					return transformation;
				}
			}
		}
		return null;
	}

	public String getTransformationInfo() {
		setTransformationInfo();
		return transformationInfo;
	}

	/**
	 * Gets data type in each field for matrix
	 * 
	 * @return byte value of type
	 */
	public byte getTypeAt(final int row, final int col) {
		if (isMissing(row, col)) {
			return -2;
		}
		return 4;
	}

	/**
	 * Returns the value in last row and last column.
	 * 
	 * @return
	 */
	public Double getValue() {
		return getValue(getN() - 1, getK() - 1);
	}

	/**
	 * Gets value in matrix at position row and column
	 * 
	 * @param rf
	 * @param row
	 * @param column
	 * @return value
	 */
	public double getValue(final AbstractDataMatrix rf, final int row, final int column) {
		return getValue(row, column);
	}

	public Double getValue(final Double[] index) {
		return getValue(index[0], index[1]);
	}

	/**
	 * Returns Value[Nr,Kr] as object
	 * 
	 * @param Kr
	 * @param Nr
	 * @return
	 */
	public Double getValue(final Double Kr, final Double Nr) {
		return getValue(Nr.intValue() - 1, Kr.intValue() - 1);
	}

	/**
	 * Gets value in matrix at position row and column
	 * 
	 * @param row in matrix
	 * @param col Column in matrix
	 * @return value
	 */
	@Override
	public abstract double getValue(final int row, final int col);

	/**
	 * Gets value in matrix at position row and column Returns Value[Nr,Kr] as object This version takes strings (column,row) and parses them into doubles [column,row]
	 * 
	 * @return
	 */
	public Double getValue(final String Kr, final String Nr) {
		double Krd = Double.parseDouble(Kr);
		double Nrd = Double.parseDouble(Nr);
		return getValue(Krd, Nrd);
	}

	/**
	 * Gets value with given transformation
	 * 
	 * @param rf
	 * @param row
	 * @param col
	 * @return value
	 */
	public double getValueBefore(final AbstractDataTransform rf, final int row, final int col) {
		return getValue(row, col);
	}

	public double getVariableStandardDeviation(final int column) {
		return getVariableStandardDeviation(column, getN(), getMissingCountForColumn(column));
	}

	public double getVariableStandardDeviation(final int column, final int N, final int MV_4_Knr) {
		final double mean = getColumnMean(column, MV_4_Knr);
		double std = 0.0;
		for (int n = 0; n < N; n++) {
			if (MV_4_Knr == 0 || !isMissing(n, column)) {
				double stdValue = mean - getValue(n, column);
				std += stdValue * stdValue;
			}
		}
		// Sample standard deviation over the present values, divided by (N - 1 - missing).
		// Example: N=5 with 1 missing divides by 3.
		return Math.sqrt(std / (N - 1 - MV_4_Knr));
	}

	/**
	 * Calculates the standard deviation (Sqrt(variance)) of a matrix column when data is old
	 * 
	 * @param info Progress hook
	 * @param States Optional result matrix, created when null
	 * @return MVmatrix indicating the standard deviation for all variables
	 */
	public MVmatrix getVariableStandardDeviation(final ProgressManager info, MVmatrix States) {
		final int N = getN();
		final int K = getK();
		MVmatrix result = States;
		if (result == null) {
			result = new MVmatrix(K, 1, this + ".Std");
			// With a single row or none, no deviation can be computed. A new result is returned as
			// created, and a supplied result is zeroed.
			if (N <= 1) {
				if (info != null) {
					info.incStep(N * K);
				}
				return result;
			}
		} else if (info != null) {
			info.incStep(N * K);
		}
		// A supplied result matrix is cleared to 0 when N <= 1. The progress step is reported
		// above whether or not the matrix is computed.
		if (N <= 1) {
			int m = result.getN();
			for (int n = 0; n < m; n++) {
				result.setValue(n, 0, 0.0);
			}
			return result;
		}
		final int[] MV_Knr = getMissingCountForColumns(false);
		final MVmatrix sds = result;
		Threader threader = new Threader() {
			@Override
			protected void doOp(boolean update, int from, int to) {
				for (int k = from; k < to; k++) {
					sds.setValue(k, 0, getVariableStandardDeviation(k, N, MV_Knr == null ? 0 : MV_Knr[k]));
					if (update && info != null) {
						info.incStep(2 * N);
					}
				}
			}
		};
		threader.execute(K);
		return result;
	}

	/**
	 * Returns true if missing values in matrix
	 * 
	 * @return
	 */
	@Override
	public boolean hasMissing() {
		return getNrMV() > 0;
	}

	/**
	 * Indexes a matrix by rows or columns
	 * 
	 * @param orientation
	 * @param type
	 * @param indexData
	 * @return indexed matrix
	 */
	public Double[] index(final String orientation, final String type, final Double[] indexData) {
		List<Double> indexList = new ArrayList<Double>();
		int[] nRefs = getNref();
		int K_fna = getFoldN();
		if (type.equals("line")) {
			if (orientation.equalsIgnoreCase("row")) {
				for (int k = 0; k < getN(); k++) {
					for (Double indexElement : indexData) {
						// In "line" mode with row orientation, index elements match positions
						// modulo foldN. Otherwise they match the quotient by foldN. Both expect
						// 1-based elements.
						if (k % K_fna == indexElement - 1) {
							indexList.add(((nRefs != null) ? nRefs[k] : k) + 1d);
						}
					}
				}
			} else {
				for (int k = 0; k < getN(); k++) {
					for (Double indexElement : indexData) {
						if (k / K_fna == indexElement - 1) {
							indexList.add(((nRefs != null) ? nRefs[k] : k) + 1d);
						}
					}
				}
			}
		} else if (type.equalsIgnoreCase("area")) {
			if (indexData.length == 4) {
				int startK = indexData[0].intValue();
				int startN = indexData[1].intValue();
				int sizeK = indexData[2].intValue();
				int sizeN = indexData[3].intValue();

				for (int k = startK; k < startK + sizeK; k++) {
					for (int n = startN; n < startN + sizeN; n++) {
						// In "area" mode the result is a flat position (n-1)*foldN + k built from
						// start and size values.
						indexList.add((n - 1) * K_fna + k + 0.0);
					}
				}
			}
		}

		if (indexList.size() > 0) {
			Double[] newIndex = new Double[indexList.size()];
			for (int k = 0; k < indexList.size(); k++) {
				newIndex[k] = indexList.get(k);
			}
			return newIndex;
		}
		return null;
	}

	/**
	 * Select variables with an interval
	 * 
	 * @param start row
	 * @param end row
	 */
	public Double[] interval(final Double start, final Double end) {
		ArrayList<Double> range = new ArrayList<Double>();

		// Uses the field K and tests row 0 against the half-open interval [start, end). The
		// returned indexes are 0-based.
		for (int k = 0; k < K; k++) {
			double value = getValue(0, k);
			if (value >= start && value < end) {
				range.add((double) k);
			}
		}

		return createArrayFromList(range);
	}

	/**
	 * Select values in a row with values in an interval
	 * 
	 * @param type Line number (1-based)
	 * @param start value
	 * @param end value
	 */
	public Double[] interval(final Double type, final Double start, final Double end) {
		ArrayList<Double> range = new ArrayList<Double>();
		int line = type.intValue() - 1;
		boolean isV = isModelMatrix();
		// Model matrices scan row `line` across columns. Others scan column `line` down the rows.
		// The returned indexes are 1-based references.
		int max = isV ? getK() : N;
		int[] indexArray = isV ? getKref() : getNref();
		for (int k = 0; k < max; k++) {
			double value;
			if (isV) {
				value = getValue(line, k);
			} else {
				value = getValue(k, line);
			}
			if (value >= start && value < end) {
				if (indexArray != null) {
					range.add(indexArray[k] + 1d);
				} else {
					range.add(k + 1d);
				}
			}
		}

		return createArrayFromList(range);
	}

	/**
	 * Is the matrix a source from the data set generator?
	 * 
	 * @return
	 */
	public boolean isDataSource() {
		return false;
	}

	/**
	 * Returns true if value where filtered away
	 * 
	 * @return
	 */
	public boolean isFilterAt(final int row, final int col) {
		if (filter == null) {
			return false;
		}
		return filter[row][col];
	}

	public boolean isFoldable() {
		return !(getTreeParent() instanceof LayerMatrix) && isUnFolded();
	}

	/**
	 * Checks if a value is missing in a "folded" matrix When called on Abstract Matrix and FoldMatrix, returns the same value Is only overridden on syntetic models, e.g.
	 * MultiModel
	 * 
	 * @param row
	 * @param col
	 * @return boolean value corresponding to missing or not
	 */
	public boolean isFoldMissing(final int row, final int col) {
		return isMissing(row, col);
	}

	/**
	 * Returns (true) if matrix is a group, i.e., group ID returned by getGroupID is different from 0
	 * 
	 * @return boolean
	 */
	public boolean isGroup() {
		return getGroupID() != 0;
	}

	/**
	 * Indicates true if the matrix is No longer resident in RAM, but on disk
	 * 
	 * @return Boolean
	 */
	public boolean isInDiskMode() {
		return false;
	}

	/**
	 * Check if there is a missing value
	 * 
	 * @param row
	 * @param col
	 * @return false if value in place not in matrix
	 */
	@Override
	public boolean isMissing(final int row, final int col) {
		if (!hasMissing()) {
			return false;
		}
		boolean[][] missingM = getMissingMatrix();
		// Negative or out-of-range positions report not missing instead of throwing.
		if (missingM == null || row < 0 || col < 0) {
			return false;
		}
		if (row >= missingM.length || col >= missingM[row].length) {
			return false;
		}
		return missingM[row][col];
	}

	/**
	 * Checks information in model matrix
	 * 
	 * @return boolean
	 */
	public abstract boolean isModel();

	public boolean isModelMatrix() {
		return false;
	}

	public boolean isObsN() {
		return rowType == 1;
	}

	/**
	 * If the matrix is a original matrix, i.e. directly loaded from disk
	 * 
	 * @return
	 */
	public boolean isOrigMatrix() {
		// The result is cached after the first lookup that finds an original matrix. A failed
		// lookup is not cached.
		if (isOrig == null) {
			AbstractDataMatrix result = getOrigMatrix();
			if (result == null) {
				return false;
			}
			isOrig = result.equals(this);
		}
		return isOrig;
	}

	public boolean isProtected() {
		return true;
	}

	/**
	 * Whether the matrix is rotated, always false here
	 * 
	 * @return
	 */
	public boolean isRotate() {
		return false;
	}

	@Override
	public boolean isSupportClearMemory() {
		return true;
	}

	public boolean isUnFolded() {
		return foldN > 0;
	}

	@Override
	public boolean isUpdating() {
		return doupdate;
	}

	@Override
	public boolean isVisibleInTree() {
		if (getMatrixSize() == 0) {
		}
		return super.isVisibleInTree();
	}

	/**
	 * Returns a list of values
	 * 
	 * @param type
	 * @return
	 */
	public Object[] list(final String type) {
		if (type.equalsIgnoreCase("n")) {
			return createList(getN());
		}
		if (type.equalsIgnoreCase("k")) {
			return createList(getK());
		}
		if (type.equalsIgnoreCase("nref") || type.equalsIgnoreCase("kref")) {
			int[] nref = getNref();
			if (type.equalsIgnoreCase("kref")) {
				nref = getKref();
			}
			// Assumes references exist, so an original matrix with null references cannot be
			// listed here.
			Double[] values = new Double[nref.length];
			for (int i = 0; i < nref.length; i++) {
				values[i] = nref[i] + 1d;
			}
			return values;
		} else if (type.equalsIgnoreCase("obsdesc")) {
			return listDescription(getColumnDescription(), getNref());
		} else if (type.equalsIgnoreCase("vardesc")) {
			return listDescription(getRowDescription(), getKref());
		} else if (type.equalsIgnoreCase("variablenames")) {
			return listDescription(getColumnDescription(), getKref());
		}

		throw new RuntimeException("No such type: " + type);
	}

	@Override
	public void LoadDataLocal(RandomInputStream in) throws IOException {
		setMatrixDataSetContainer(dataSetContainer);
		LoadChild(in);

		// Cell data is read only when the memory state is not 2. SaveDataLocal writes it under the
		// same condition so the streams stay aligned.
		if (!isInDiskMode() && getMemoryState() != 2) {
			LoadDataMatrixLocal(in);
		}
	}

	/**
	 * Returns a new matrix with the given matrix subtracted, missing values are kept
	 * 
	 * @param means
	 * @return
	 */
	public MVmatrix minusMV(final Matrix means) {
		return MV_plus_minus(means, false);
	}

	/**
	 * Merges elements of the matrix with another matrix
	 * 
	 * @param mergeM
	 * @param rows True if one matrix should be merged in rows
	 * @param modelName
	 * @return Sparse Matrix
	 */
	public SparseMatrix mergeMatrix(final AbstractDataMatrix mergeM, final boolean rows, final String modelName) {
		SimpleTableModel table1 = createTableModel(true);

		int K_m1 = table1.getColumnDescriptionCount();
		int N_m2 = table1.getRowDescriptionCount();
		int N = table1.getRowCount();
		int K = table1.getColumnCount();

		if (mergeM != null) {
			if (rows) {
				N += mergeM.getN();
			} else {
				K += mergeM.getK();
			}
		}
		// The table grows by the description rows on top and the description columns on the left.
		// Example: a 3x4 table with 1 column-description level and 2 row-description levels
		// becomes 4x6.
		N += K_m1;
		K += N_m2;

		SparseMatrix resultMatrix = new SparseMatrix(N * K, modelName);
		resultMatrix.beginUpdate();

		for (int n = 0; n < N; n++) {
			for (int k = 0; k < K; k++) {
				if (n >= K_m1 && k >= N_m2) {
					resultMatrix.setValue(n, k, table1.getValueAt(n - K_m1, k - N_m2));
				} else if (n < K_m1 && k >= N_m2) {
					int index = k - N_m2;
					if (mergeM == null || index < this.getK()) {
						resultMatrix.setValue(n, k, table1.getRowDescription(n, index));
					} else {
						resultMatrix.setValue(n, k, mergeM.getColumnDescription(index - this.getK(), n), false);
					}
				} else if (n >= K_m1) {
					int index = n - K_m1;
					if (mergeM == null || index < this.getN()) {
						resultMatrix.setValue(n, k, table1.getColumnDescriptionSorted(n - K_m1, k));
					} else {
						resultMatrix.setValue(n, k, mergeM.getRowDescription(index - this.getN(), k), false);
					}
				}
			}
		}

		resultMatrix.endUpdate();
		return resultMatrix;
	}

	/**
	 * Substructs MV elements of two matrixes
	 * 
	 * @param mvMatrix
	 */
	public void minusEqualsMV(final Matrix mvMatrix) {
		MV_plus_minus_equals(mvMatrix, false);
	}

	public Vector<RCinfo> missingValueCheck(final double threshold, boolean isK) {
		int k = getK();
		int n = getN();
		int[] KorNref = getKref();
		Vector<RCinfo> vRemove = new Vector<RCinfo>();
		if (!isK) {
			k = getN();
			n = getK();
			KorNref = getNref();
		}

		for (int i = 0; i < k; i++) {
			int mv;
			if (isK)// K
				mv = getMissingCountForColumn(i);
			else
				mv = getMissingCountForRow(i);
			// Percent of missing entries along the other dimension. Example: 3 missing of 12 gives
			// 25, which is included when the threshold is at most 25.
			double percentMV = (double) mv / (double) n;
			percentMV = percentMV * 100;
			if (percentMV >= threshold) {
				vRemove.addElement(new RCinfo(percentMV, KorNref != null ? KorNref[i] : i, true));
			}
		}
		return vRemove;
	}

	/**
	 * Multiply value o matrix at position row and column with value
	 * 
	 * @param row in matrix
	 * @param col in matrix
	 * @param value to be mutiplied
	 */
	public void multValue(final int row, final int col, final double value) {
		setValue(row, col, getValue(row, col) * value);
	}

	/**
	 * Adds two matrixes an maintains MV element structure on matrix result
	 * 
	 * @param mvMatrix
	 */
	public void plusEqualsMV(final Matrix mvMatrix) {
		MV_plus_minus_equals(mvMatrix, true);
	}

	/**
	 * Returns a new matrix with the given matrix added, missing values are kept
	 * 
	 * @param means
	 * @return
	 */
	public MVmatrix plusMV(final Matrix means) {
		return MV_plus_minus(means, true);
	}

	public double[] polyFitRow(final int n, final MVmatrix degree, final int deg, final AbstractDataTransform tM) {
		int K = getK();
		DenseMatrix a = new DenseMatrix(K, deg + 1);
		// The last column is the constant term. Each column to its left multiplies by the row's x
		// value, so column 0 holds x^deg.
		for (int k = 0; k < K; k++) {
			a.set(k, deg, 1);
		}

		// Create the column major Vandermonde systems from
		// the increasing sequence values
		// Constant in column deg, higher powers towards column 0.
		for (int i = a.numColumns() - 2; i >= 0; i--) {
			for (int k = 0; k < K; k++) {
				a.set(k, i, degree.getValue(k, 0) * a.get(k, i + 1));
			}
		}

		// Coefficient vector with deg + 1 rows
		DenseMatrix x = new DenseMatrix(deg + 1, 1);

		// With more than one sample, the fit is solved through QR: Q'y is formed, then R x = Q'y
		// is solved. This gives the least-squares fit without forming normal equations.
		if (K > 1) { // more than one sample value

			QR a_qr = QR.factorize(a); // Calculate QR factorisation of a
			DenseMatrix q = a_qr.getQ(); // Get the econnomic Q matrix

			// Rotate the response values instead of performing a least square.
			int m_mv = q.numColumns();
			int maxN = q.numRows();
			DenseMatrix y_rot = new DenseMatrix(m_mv, 1);
			for (int k = 0; k < m_mv; k++) {
				double ytemp = 0;
				for (int i = 0; i < maxN; i++) {
					// Row n's values are the responses, indexed by column i, so the row length K
					// matches Q's row count.
					ytemp += q.get(i, k) * getValueBefore(tM, n, i);
				}
				y_rot.set(k, 0, ytemp);
			}

			// Solve R x = Q'y for the unknowns
			a_qr.getR().solve(y_rot, x);
		} else {
			// Single sample value, solve directly
			DenseMatrix y_mv2 = new DenseMatrix(K, 1);
			for (int k = 0; k < K; k++) {
				y_mv2.set(k, 0, getValueBefore(tM, n, k));
			}
			// The single-sample path solves a 1 x (deg+1) system directly.
			a.solve(y_mv2, x); // Find the least square solution to ax = b
		}

		return x.getData();

	}

	public void printMatrix() {
		printMatrix(null);
	}

	/**
	 * Prints all values in matrix row by row to the console for debugging purpose
	 */
	public void printMatrix(String s) {
		if (s != null) {
			System.out.println(s);
		}
		int kMax = getK();
		int nMax = getN();
		for (int n = 0; n < nMax; n++) {
			for (int k = 0; k < kMax; k++) {
				if (k > 0) {
					System.out.print(", ");
				}
				System.out.print(getValue(n, k));
			}
			System.out.println("");
		}
		System.out.println("####");
	}

	/**
	 * Saves a matrix to defined position
	 * 
	 * @param output
	 */
	public void quickSaveMatrix(File output) {
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(output));
			for (int i = 0; i < getN(); i++) {
				for (int j = 0; j < getK(); j++) {
					out.write(String.valueOf(getValue(i, j)));
					if (j < getK() - 1) {
						out.write(";");
					}
				}
				out.newLine();
			}
			out.flush();
			out.close();
		} catch (IOException e1) {
			ErrorHandler.logAndReportException(e1);
		}
	}

	/**
	 * Refresh model outside run-time
	 */
	public void refreshModel() {
	}

	/**
	 * Removes all transforms and identifiers from Matrix
	 */
	public void removeIdentifiersAndTransformations() {
		int posLen = getTreeNodeCount();
		for (int posCount = posLen - 1; posCount >= 0; posCount--) {
			DataTreeInterface possibleIdentifier = getTreeNodeAt(posCount);
			if (possibleIdentifier instanceof Description || possibleIdentifier instanceof AbstractTransform) {
				possibleIdentifier.cleanUp();
				removeTreeNode(possibleIdentifier);
			}
		}
	}

	/**
	 * Removes a missing value in matrix
	 * 
	 * @param n Row
	 * @param k Column
	 */
	@Override
	public void removeMissing(final int n, final int k) {
		boolean[][] missingMatrix = getMissingMatrix();
		// Counts drop only when the cell was flagged. This keeps nrMV and the per-row and
		// per-column counts consistent with the flag matrix.
		if (missingMatrix != null && missingMatrix[n][k]) {
			int[] mvK = getMissingCountForColumns(false);
			int[] mvN = getMissingCountForRows(false);

			missingMatrix[n][k] = false;
			if (mvK != null) {
				mvK[k]--;
			}
			if (mvN != null) {
				mvN[n]--;
			}
			nrMV--;
		}
	}

	public void resetMinMax() {
		layerMinMax = null;
	}

	public void resetRef() {
		int[] nref = getNref();
		int[] kref = getKref();
		for (int k = 0; k < getN(); k++) {
			nref[k] = k;
		}
		for (int k = 0; k < getK(); k++) {
			kref[k] = k;
		}
	}

	/**
	 * Empties the matrix and its missing value information
	 * 
	 * @param N
	 * @param K
	 */
	public void resize(final int N, final int K) {
		// Only the size fields and missing data are reset. The requested N and K are not used
		// here.
		this.N = 0;
		this.K = 0;
		missingMatrix_cs = null;
		nrMV = 0;
		resetMemoryState();
		this.purge();
	}

	/**
	 * Reverses all transformations in Matrix
	 * 
	 * @param resultMatrix
	 * @param info
	 * @param maxSet
	 */
	public void reverseTransformations(final AbstractDataMatrix resultMatrix, final ProgressManager info,
			boolean maxSet) {
		// Transforms are reversed from last to first, undoing the order in which they were
		// applied.
		for (int k = getTreeNodeCount() - 1; k >= 0; k--) {
			if (getTreeNodeAt(k) instanceof AbstractTransform) {
				AbstractTransform transformation = (AbstractTransform) getTreeNodeAt(k);
				if (info != null) {
					info.setInfoText("Reversing transformation (" + transformation.getName() + ")");
				}
				transformation.reverseTransformation(resultMatrix, maxSet);
			}
		}
	}

	public DataTreeInterface save(final ProgressManager info, final String name) {
		return save(info, name, "txt", null, null);
	}

	public DataTreeInterface save(final ProgressManager info, final String name, final String extension) {
		return save(info, name, extension, null, null);
	}

	public DataTreeInterface save(final ProgressManager info, final String name, final String extension,
			final Properties properties) {
		return save(info, name, extension, null, properties);
	}

	public DataTreeInterface save(final ProgressManager info, final String name, final String extension,
			final String folderName) {
		return save(info, name, extension, folderName, null);
	}

	public DataTreeInterface save(final ProgressManager info, final String name, final String extension,
			final String folderName, final Properties properties) {
		beginCalculations();
		String newName = name;
		// The extension is appended only when the name has no dot.
		if (newName.indexOf(".") < 0) {
			newName = newName + "." + extension;
		}
		AbstractExportInfo.ExportDataNow(info, new File(newName), extension, null, createTableModel(true), true,
				properties);
		endCalculations();
		return this;
	}

	@Override
	public void SaveDataLocal(RandomOutputStream out) throws IOException {
		SaveChild(out);
		// Must mirror the condition in LoadDataLocal, or the stored stream would be misread.
		if (getMemoryState() != 2) {
			SaveDataMatrixLocal(out);
		}
	}

	@Override
	public void SavePropertyLocal(RandomOutputStream out) throws IOException {
		super.SavePropertyLocal(out);

		out.writePropertyInt("N", getN());
		out.writePropertyInt("K", getK());
		out.writePropertyInt("nrMV", nrMV);

		out.writePropertyInt("rowtype", rowType);
		out.writePropertyInt("coltype", columnType);

		out.writePropertyStringUTF("tinfo", transformationInfo);
		out.writePropertyStringUTF("html", htmlName);
		out.writePropertyStringUTF("mInfo", matrixInfo);
		out.writePropertyInt("fN", foldN);
		out.writePropertyBooleanArray("filter", filter);
		if (layerMinMax != null) {
			out.writePropertyDouble("wavemin", layerMinMax[0]);
			out.writePropertyDouble("wavemax", layerMinMax[1]);
		}
	}

	/**
	 * Sets column type
	 * 
	 * @param type
	 */
	public void setColumnType(final int type) {
		columnType = type;
	}

	public void setFilterAt(final int row, final int col, final boolean filterOut, final boolean doUpdate) {
		if (doUpdate) {
			beginUpdate();
		}
		if (filter == null) {
			// The filter grid is allocated lazily at the current size.
			filter = new boolean[getN()][getK()];
			for (int i = 0; i < getN(); i++) {
				Arrays.fill(filter[i], false);
			}
		}
		filter[row][col] = filterOut;
		if (doUpdate) {
			needupdate = true;
			endUpdate();
		}
	}

	public void setFilterAt(final int startK, final int endK, final int row, final boolean filterOut) {
		beginUpdate();
		if (filter == null) {
			filter = new boolean[getN()][getK()];
			for (int i = 0; i < getN(); i++) {
				Arrays.fill(filter[i], false);
			}
		}
		for (int i = startK; i <= endK; i++) {
			// The index runs over columns startK..endK and goes into the filter's second dimension,
			// with row as the first.
			filter[row][i] = filterOut;
		}
		needupdate = true;
		endUpdate();
	}

	public void setFoldN(int nFold) {
		this.foldN = nFold;
	}

	public void setHtmlName(final String htmlName) {
		this.htmlName = htmlName;
	}

	/**
	 * Sets column description
	 * 
	 * @param k
	 * @param level
	 * @param description
	 */
	public abstract void setKInfo(int k, int level, String description);

	public final void setKref(final int[] kref) {
		Kref_cs = kref;
	}

	/**
	 * empty!
	 */
	public void setLayerMinMax() {
	}

	/**
	 * Sets min and max value in matrix
	 * 
	 * @param min
	 * @param max
	 */
	public void setLayerMinMax(double min, double max) {
		getLayerMinMax();
		layerMinMax[0] = min;
		layerMinMax[1] = max;

	}

	/**
	 * Sets information to matrix
	 * 
	 * @param info
	 */
	public void setMatrixInfo(final String info) {
		matrixInfo = info;
	}

	/**
	 * Sets row description
	 * 
	 * @param k
	 * @param level
	 * @param description
	 */
	public abstract void setNInfo(int k, int level, String description);

	public final void setNref(final int[] nref) {
		Nref_cs = nref;
	}

	/**
	 * Sets row type
	 * 
	 * @param type
	 */
	public void setRowType(final int type) {
		rowType = type;
	}

	/**
	 * Sets parent tree for matrix, initiate case
	 * 
	 * @param parent
	 */
	@Override
	public void setTreeParent(final DataTreeInterface parent) {
		super.setTreeParent(parent);
		if (parent instanceof DataTreeClass) {
			setMatrixDataSetContainer(((DataTreeClass) parent).getCase());
		}
	}

	/**
	 * Set matrix as updated
	 */
	public void setUpdated() {
		needupdate = true;
	}

	/**
	 * Sets the value at row n and column k
	 * 
	 * @param n
	 * @param k
	 * @param value
	 */
	@Override
	public abstract void setValue(int n, int k, double value);

	@Override
	public abstract void setValue(int n, int k, double value, boolean decideMissing);

	public final void setValue(final int Nref, final int Kref, final FastDecimal value) {
		setValueMinMax(Nref, Kref, value.getValue(), value.isMissing());
	}

	public void setValueCheckMissing(final int n, final int k, final double value) {
		setValue(n, k, value, isMissing(n, k) || Double.isNaN(value) || Double.isInfinite(value));
	}

	public void setValueMinMax(final int n, final int k, final double value) {
		setValueMinMax(n, k, value, false);
	}

	public void setValueMinMax(final int n, final int k, final double value, final boolean missing) {
		// Missing values never affect the layer range. The first present value seeds both min and
		// max.
		if (!missing) {
			if (layerMinMax == null) {
				getLayerMinMax();
				layerMinMax[0] = value;
				layerMinMax[1] = value;
			} else if (layerMinMax[0] > value) {
				layerMinMax[0] = value;
			} else if (layerMinMax[1] < value) {
				layerMinMax[1] = value;
			}
		}
		setValue(n, k, value, missing);
	}

	/**
	 * Creates a selection of elements as a new MVmatrix
	 * 
	 * @param mvMatrix MVmatrix
	 * @param subNref
	 * @param subKref
	 * @return sub matrix
	 */
	public MVmatrix subMatrix(final AbstractMVmatrix mvMatrix, final int[] subNref, final int[] subKref) {
		return (MVmatrix) subMatrix(null, mvMatrix, subNref, subKref, 5);
	}

	/**
	 * Creates a selection of elements as a new MVmatrix
	 * 
	 * @param mvMatrix MVmatrix
	 * @param subNref
	 * @param subKref
	 * @param primType Double/float etc
	 * @return sub matrix
	 */
	public AbstractMVmatrix subMatrix(final AbstractMVmatrix mvMatrix, final int[] subNref, final int[] subKref,
			final int primType) {
		return subMatrix(null, mvMatrix, subNref, subKref, primType);
	}

	/**
	 * Creates a selection of elements as a new MVmatrix
	 * 
	 * @param subNref
	 * @param subKref
	 * @return sub matrix
	 */
	public MVmatrix subMatrix(final int[] subNref, final int[] subKref) {
		return (MVmatrix) subMatrix(null, null, subNref, subKref, 5);
	}

	/**
	 * Creates a selection of elements as a new MVmatrix
	 * 
	 * @param subNref
	 * @param subKref
	 * @param vectorType
	 * @return sub matrix
	 */
	public AbstractMVmatrix subMatrix(final int[] subNref, final int[] subKref, final int vectorType) {
		return subMatrix(null, null, subNref, subKref, vectorType);
	}

	/**
	 * Creates a selection of elements as a new MVmatrix
	 * 
	 * @param info
	 * @param mvMatrix MVmatrix
	 * @param subNref
	 * @param subKref
	 * @return sub matrix
	 */
	public MVmatrix subMatrix(final ProgressManager info, final AbstractMVmatrix mvMatrix, final int[] subNref,
			final int[] subKref) {
		return (MVmatrix) subMatrix(info, mvMatrix, subNref, subKref, 5);
	}

	/**
	 * Creates a selection of elements as a new MVmatrix
	 * 
	 * @param info
	 * @param mvMatrix
	 * @param subNref
	 * @param subKref
	 * @param primType Double/float etc
	 * @return sub matrix
	 */
	public AbstractMVmatrix subMatrix(final ProgressManager info, final AbstractMVmatrix mvMatrix,
			final int[] subNref, final int[] subKref, final int primType) {
		beginCalculations();
		int subN = getN();
		int subK = getK();
		int matrixN = subN; // source size
		int matrixK = subK; // source size
		int[] nref = getNref();
		int[] kref = getKref();

		if (subNref != null) {
			// The table has one extra trailing entry holding the total number of dropped indexes,
			// so the result size is the source size minus that total. Example: 5 rows with 2
			// dropped gives 3 rows.
			subN -= subNref[subNref.length - 1];
			if (subN < 0) {
				subN = 0;
			}
		}

		if (subKref != null) {
			subK -= subKref[subKref.length - 1];
			if (subK < 0) {
				subK = 0;
			}
		}
		AbstractMVmatrix m = mvMatrix;
		if (m == null) {
			m = createMatrix(subN, subK, this + ".sub", primType);
		} else {
			m.resize(subN, subK);
		}
		m.beginCalculations();
		if (info != null) {
			info.setMaximumAndReset(subN * subK);
		}

		m.setRowDescription(getRowDescription());
		m.setColumnDescription(getColumnDescription());
		m.setMatrixDataSetContainer(dataSetContainer);
		int[] msrefN = m.getNref();
		int[] msrefK = m.getKref();
		if (msrefN == null) {
			msrefN = new int[subN];
			m.setNref(msrefN);
		}
		if (msrefK == null) {
			msrefK = new int[subK];
			m.setKref(msrefK);
		}
		AbstractMatrix matrix = m.getMatrix();
		for (int n = 0; n < matrixN; n++) {
			int offSetN = 0;
			// subNref[n] holds how many rows were dropped before row n, or -1 for a dropped row.
			// The row lands at n - offSetN in the result. Example: with rows 1 and 3 dropped from
			// 5, the table is {0,-1,1,-1,2,2}, so source row 4 becomes row 2.
			if (subNref == null || (offSetN = subNref[n]) != -1) { // excluded Nref
				if (nref == null) {
					msrefN[n - offSetN] = n;
				} else {
					msrefN[n - offSetN] = nref[n];
				}
				int K_fna = getMissingCountForRow(n);

				for (int k = 0; k < matrixK; k++) {
					int offSetK = 0;
					// Columns use the same offset-table convention as rows, with -1 marking a
					// dropped column.
					if (subKref == null || (offSetK = subKref[k]) != -1) { // next index, excluded Kref
						if (kref == null) {
							msrefK[k - offSetK] = k;
						} else {
							msrefK[k - offSetK] = kref[k];
						}

						// Only rows with a nonzero missing count are checked per cell. A missing
						// cell is marked on the result and its value is not copied.
						if (K_fna > 0 && isMissing(n, k)) {
							m.addMissing(n - offSetN, k - offSetK);
						} else {
							matrix.set(n - offSetN, k - offSetK, getValue(n, k));
						}
					}
				}
				if (info != null) {
					info.incStep(subK);
				}
			}
		}
		m.setFoldN(getFoldN());
		endCalculations();
		m.endCalculations();
		return m;
	}

	/**
	 * Makes a sub matrix by exclusing rows
	 * 
	 * @param exclusionN
	 * @return sub matrix
	 */
	public MVmatrix subMatrix_Exclude(final int[] exclusionN) {
		int maxN = getN();
		// The table has one extra slot because subMatrix reads the dropped-row total from its last
		// entry.
		int[] subNref = new int[maxN + 1];
		int subIndex = 0;
		for (int k = 0; k < exclusionN.length; k++) {
			if (exclusionN[k] >= 0 && exclusionN[k] < subNref.length) {
				// Excluded rows are first marked -1. The second pass turns every other entry into
				// the count of excluded rows before it.
				subNref[exclusionN[k]] = -1;
			}
		}

		for (int k = 0; k < maxN; k++) {
			if (subNref[k] == -1) {
				subIndex++;
			} else {
				subNref[k] = subIndex;
			}
		}
		// The trailing entry is the total number of excluded rows, which subMatrix subtracts from
		// N.
		subNref[maxN] = subIndex;
		return (MVmatrix) this.subMatrix(subNref, null, 5);
	}

	/**
	 * Makes a sub matrix by inclusing rows
	 * 
	 * @param inclusionN
	 * @return sub matrix
	 */
	public MVmatrix subMatrix_Include_Only(final int[] inclusionN) {
		int maxN = getN();
		// Same table layout as subMatrix_Exclude, but the roles are inverted. Listed rows get
		// their offset, and all other rows become -1 and add to the dropped count.
		int[] subNref = new int[maxN + 1];
		int subIndex = 0;
		for (int k = 0; k < inclusionN.length; k++) {
			if (inclusionN[k] >= 0 && inclusionN[k] < subNref.length) {
				subNref[inclusionN[k]] = -1;
			}
		}

		for (int k = 0; k < maxN; k++) {
			if (subNref[k] == -1) {
				subNref[k] = subIndex;
			} else {
				subNref[k] = -1;
				subIndex++;
			}
		}
		subNref[maxN] = subIndex;
		return (MVmatrix) this.subMatrix(subNref, null, 5);
	}

	public void fill(Double value) {
		for (int n = 0; n < getN(); n++) {
			for (int k = 0; k < getK(); k++) {
				setValue(n, k, value);
			}
		}
	}

	public String toHtmlString() {
		if (htmlName == null) {
			return toString();
		}
		return htmlName;
	}

	/**
	 * Trigger event when a matrix changes
	 * 
	 * @param event
	 */
	public void triggerEvent(final DataMatrixEvent event) {
		if (listenerList != null) {
			// Listeners are iterated over a copy, so they may register or unregister during
			// dispatch. All matrixChanged calls complete before any eventFinished.
			ArrayList<DataTreeListener> triggerList = new ArrayList<DataTreeListener>(listenerList);
			for (DataTreeListener listener : triggerList) {
				if (listener instanceof DataMatrixListener) {
					((DataMatrixListener) listener).matrixChanged(event);
				}
			}
			for (DataTreeListener listener : triggerList) {
				if (listener instanceof DataMatrixListener) {
					listener.eventFinished(event);
				}
			}
		}
		event.cleanUp();
	}

	/**
	 * Searches a description based on regexp search
	 * 
	 * @param rowCol
	 * @param regExp
	 * @return ID of description
	 */
	public Double[] wildcard(final String rowCol, final String regExp) {
		ArrayList<Double> result = new ArrayList<Double>();
		Description rDesc = null;
		if (rowCol.equalsIgnoreCase("row")) {
			rDesc = getRowDescription();
		} else {
			rDesc = getColumnDescription();
		}
		InnerColumnString col = rDesc.getPrimaryColumn();

		String[] regExps = regExp.split(",");
		for (String r : regExps) {
			// "*" and ".*" both become ".*", so wildcards match any run of characters.
			// Comma-separated patterns are ORed, and a position is added once per matching
			// pattern.
			String matchString = r.replaceAll("(\\.\\*|\\*)", ".*");// Convert to Regexp compatible
			Pattern.compile(matchString);

			for (int k = 0; k < col.getSize(); k++) {
				String tmpS = col.getValueLocal(k);
				if (tmpS.matches(matchString)) {
					result.add((double) k);
				}
			}
		}

		return createArrayFromList(result);
	}

	/**
	 * Clean up of some variables in matrix
	 */
	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		missingMatrix_cs = null;
		MV_Knr_cs = null;
		MV_Nnr_cs = null;
		Kref_cs = null;
		Nref_cs = null;
	}

	/**
	 * Clears all open data connections, necessary before transfer to disk
	 * 
	 * @throws IOException
	 */
	protected abstract void ClearChild() throws IOException;

	/**
	 * Loads data to memory
	 * 
	 * @param in
	 * @throws IOException
	 */
	protected abstract void LoadChild(final RandomInputStream in) throws IOException;

	/**
	 * Loads matrix information when loading in data set from disk
	 * 
	 * @param in
	 * @throws IOException
	 */
	protected void LoadDataMatrixLocal(RandomInputStream in) throws IOException {
		for (int n = 0; n < N; n++) {
			for (int k = 0; k < K; k++) {
				setValue(n, k, in.ReadBlockDouble());
			}
		}
	}

	/**
	 * Saves child data
	 * 
	 * @param out
	 * @throws IOException
	 */
	protected abstract void SaveChild(final RandomOutputStream out) throws IOException;

	/**
	 * Saves matrix information when saving in data set to disk
	 * 
	 * @param out
	 * @throws IOException
	 */
	protected void SaveDataMatrixLocal(RandomOutputStream out) throws IOException {
		for (int n = 0; n < getN(); n++) {
			for (int k = 0; k < getK(); k++) {
				out.WriteBlockDouble(getValue(n, k));
			}
		}
	}

	/**
	 * Helperclass to convert lists to Double-arrays
	 * 
	 * @param list
	 * @return Double[]
	 */
	private Double[] createArrayFromList(List<Double> list) {
		Double[] array = new Double[list.size()];
		for (int k = 0; k < list.size(); k++) {
			array[k] = list.get(k);
		}
		return array;
	}

	/**
	 * Creates a list
	 * 
	 * @param length
	 * @return list object
	 */
	private Object[] createList(final int length) {
		Double[] nList = new Double[length];
		for (int k = 0; k < nList.length; k++) {
			nList[k] = k + 1d;
		}
		return nList;
	}

	/**
	 * Helper - gets the original matrix from matrix that might have been filtered, sorted, copied, folded etc
	 * 
	 * @return
	 */
	private final AbstractDataMatrix getOrigMatrix() {
		DataSet d = (DataSet) DataTreeManager.getAncestorNull(this, DataSet.class);
		if (d != null) {
			return d.getParentMatrix();
		}
		Case c = getCase();
		if (c != null) {
			return c.getOriginalMatrix();

		}
		return null;
	}

	/**
	 * Looks up the positions of several values in the reference array, each search starting after the previous match
	 */
	private int[] getRefOrig(int[] origRef, int[] values, int[] newArr) {
		if (newArr == null) {
			newArr = new int[values.length];
		}

		if (origRef == null) {
			// Without a reference array, positions equal the values themselves.
			System.arraycopy(values, 0, newArr, 0, newArr.length);
		} else {
			// Each search starts after the previous match, which assumes values are ascending.
			// Resetting this.lastIndex to -1 makes the first probe slot 0.
			int lastIndex = 0;
			this.lastIndex = -1;
			for (int k = 0; k < newArr.length; k++) {
				newArr[k] = getRefOrig(origRef, values[k], lastIndex, origRef.length - 1);
				if (newArr[k] != -1) {
					lastIndex = newArr[k] + 1;
				}
			}
		}
		return newArr;
	}

	/**
	 * Fast ref look up using the index after the last match as a first guess, then a binary search
	 */
	private int getRefOrig(int[] origRef, int value, int left, int right) {
		// Returns the position of value in the ascending reference array. It first tries the slot
		// after the previous hit, then does a binary search over [left, right]. Returns -1 if
		// value lies outside the array's range, or -(insertion point + 1) if it is absent inside
		// the range.
		if (origRef == null || origRef.length <= 0) {
			return value;
		}
		// lastIndex is instance state shared by successive calls, so sequential lookups of
		// increasing values hit on the first probe. It wraps to 0 past the end.
		lastIndex++;
		if (lastIndex >= origRef.length) {
			lastIndex = 0;
		}
		if (origRef[lastIndex] == value) {
			return lastIndex;
		}
		int maxIndex = origRef.length - 1;
		if (origRef[0] > value || origRef[maxIndex] < value) {
			return -1; // indicate not found
		}
		while (left <= right) {
			int mid = (left + right) >>> 1;
			if (mid >= origRef.length) {
				return -(left + 1);
			}
			int midVal = origRef[mid];
			if (midVal < value) {
				left = mid + 1;
			} else if (midVal > value) {
				right = mid - 1;
			} else {
				// Remembered so the next call first probes mid + 1.
				lastIndex = mid; // records the current match for a start of the next search
				return mid; // key found
			}
		}
		return -(left + 1); // key not found.
	}

	public int getBand(int band) {
		AbstractDataMatrix ref = this;
		if (ref instanceof FoldMatrix) {
			ref = ((FoldMatrix) ref).getReferencedMatrix();
		}
		// Falls back to the given band when the lookup returns a negative, i.e. not-found, index.
		int index = ref.getKrefOrig(band);
		if (index >= 0) {
			band = index;
		}
		return band;
	}

	/**
	 * Extracts a set of descriptions
	 * 
	 * @param description
	 * @param indexArray
	 * @return Numbered list of description
	 */
	private Object[] listDescription(Description description, int[] indexArray) {
		InnerColumnString col = description.getPrimaryColumn();
		String[] rowDesc = new String[indexArray.length];
		for (int k = 0; k < indexArray.length; k++) {
			String s = col.getValueLocal(indexArray[k]);
			// Text up to the first colon is dropped before trimming.
			int startIndex = s.indexOf(":");
			if (startIndex >= 0) {
				s = s.substring(startIndex + 1);
			}
			rowDesc[k] = s.trim();
		}
		return rowDesc;
	}

	/**
	 * Substracts or addition based on missing values
	 * 
	 * @param multM
	 * @param add
	 */
	private MVmatrix MV_plus_minus(final Matrix multM, final boolean add) {
		final int maxN = getN();
		int maxK = getK();
		final MVmatrix summatrix = new MVmatrix(maxN, maxK);
		// TypeSetting of sumMatrix
		summatrix.setMissing(this);

		// Only a DenseMatrix operand is applied. For any other type, the copy with this matrix's
		// missing flags is returned without adding.
		if (multM instanceof DenseMatrix) {
			final double korr = add ? 1 : -1;
			final boolean[][] missingValues = getMissingMatrix();
			final double[] getValues = ((DenseMatrix) multM).getData();
			Threader threader = new Threader() {
				@Override
				protected void doOp(boolean update, int from, int to) {
					for (int k = from; k < to; k++) {
						for (int n = 0; n < maxN; n++) {
							if (missingValues == null || !missingValues[n][k]) {
								// multM's data is read column-major, so element (n, k) is at k *
								// maxN + n. Missing cells are skipped and keep the missing state
								// copied from this matrix.
								summatrix.setValue(n, k, AbstractDataMatrix.this.getValue(n, k) + getValues[k * maxN + n] * korr);
							}
						}
					}
				}
			};
			threader.execute(maxK);
		}
		return summatrix;
	}

	private void MV_plus_minus_equals(final Matrix multM, final boolean add) {
		final double korr = add ? 1 : -1;
		final boolean[][] missingValues = getMissingMatrix();
		final double[] getValues = ((DenseMatrix) multM).getData();
		final int N = getN();
		Threader threader = new Threader() {
			@Override
			protected void doOp(boolean update, int from, int to) {
				for (int k = from; k < to; k++) {
					for (int n = 0; n < N; n++) {
						if (missingValues == null || !missingValues[n][k]) {
							// In-place version. Column-major index k * N + n, and missing cells
							// are left untouched. Each Threader chunk owns a disjoint column
							// range.
							AbstractDataMatrix.this.setValue(n, k, AbstractDataMatrix.this.getValue(n, k) + getValues[k * N + n] * korr);
						}
					}
				}
			}
		};
		threader.execute(getK());
	}

	private void setTransformationInfo() {
		StringBuilder sb = null;
		for (int k = 0; k < getTreeNodeCount(); k++) {
			if (getTreeNodeAt(k) instanceof AbstractTransform) {
				AbstractTransform trans = (AbstractTransform) getTreeNodeAt(k);
				if (trans.isTransformationEnabled()) {
					if (sb == null) {
						sb = new StringBuilder();
					} else {
						sb.append("+");
					}
					sb.append(trans.getShortName());
				}
			}
		}
		if (sb == null) {
			transformationInfo = "";
		} else {
			transformationInfo = sb.toString();
		}
	}

	public void clearContent() {
		hasContent = false;
		for (int r = 0; r < getN(); r++) {
			for (int c = 0; c < getK(); c++) {
				// Every cell is set to 0 and marked missing.
				setValue(r, c, 0, true);
			}
		}

	}

	public boolean hasContent() {
		return hasContent;
	}

}
