/*
 * Holds one data case in the project tree. A case has an original data matrix, a hidden original
 * data set that describes its observations and variables, a container of derived data sets,
 * optional submodels, a data source and a container for calculated nodes. Data usually enters
 * through importCaseFromModel or importCaseFromMatrix. Each first calls createObsVar to reset the
 * case, then builds or takes a matrix, attaches it with setOriginalMatrix, and clones a working
 * data set from the original one. The stream constructor and SavePropertyLocal use the same
 * property keys, so saved state moves between them key by key. purge and cleanUpChild drop every
 * node reference through cleanUpChildLocal, so createObsVar must run again before data sets can be
 * added.
 */
package se.telsatia.map.datasetcontainer;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.geom.GeneralPath;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import no.uib.cipr.matrix.Matrix;

import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.Threader;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.propagation.PropagationDataNode;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.data.datasettable.NewDataSetTableInfo;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.dataimport.ImportHelper;
import se.telsatia.map.dataimport.ImportWizard;
import se.telsatia.map.dataimport.merge.MergeWizard;
import se.telsatia.map.dataimport.merge.OriginalDataSource;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.datainfo.DataGroupValues;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoEvent;
import se.telsatia.map.datasetcontainer.datainfo.IncExclude;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnImageResource;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.datainfo.VariablesInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.AbstractMVmatrix;
import se.telsatia.map.datasetcontainer.matrix.DataSourceMatrix;
import se.telsatia.map.datasetcontainer.matrix.LayerMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.transform.category.Category;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.StatusBar;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.ModelWrapper;
import se.telsatia.map.register.RegisterKeyManager;
import se.telsatia.map.simpletableeditor.CellIdentifier;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

/**
 * A tree node whose children include the original matrix, the original and derived data sets, the
 * submodel container, the data source and the added-data container, each also held in a field
 * below.
 */
public class Case extends PropagationDataNode implements Cloneable,
		CellIdentifier {

	/**
	 * possible case types
	 */
	public static final byte IMPORT_CASE = 0, EXTERNAL_CASE = 1,
			MODEL_CASE = 2;

	/**
	 * Used as indexes into the array returned by getDataInfo and as the type argument of
	 * getDataGroup; addDataFromFile also uses OBSERVATIONS and VARIABLES to pick which side is
	 * matched and which side is extended.
	 */
	public static final int OBSERVATIONS = 0,
			VARIABLES = 1, LAYERS = 2;

	public static final byte NONE = 0, ABSORBANCE = 1, REFLECTANCE = 2;

	/**
	 * Same as the three-argument form with an offset of 0.
	 */
	public static int[] createIndex(int[] inIndex, int totalSize) {
		return createIndex(inIndex, totalSize, 0);
	}

	/**
	 * Turns a sorted list of removed positions into a lookup table of length totalSize + 1. A
	 * removed position maps to -1, and a kept position maps to how many removed positions come
	 * before it. Example: totalSize 6, inIndex {1,3} gives {0,-1,1,-1,2,2,2}. With an offset, the
	 * scan of inIndex starts at that position and the offset is taken off each count.
	 */
	public static int[] createIndex(int[] inIndex, int totalSize, int offset) {

		// A null list yields a null table, which deleteData passes on unchanged.
		if (inIndex == null)
			return null;
		// The extra slot past totalSize holds the total count of removed positions.
		int[] returnInt = new int[totalSize + 1];
		int index = offset;
		for (int i = 0; i < totalSize; i++) {
			// inIndex must be ascending. The pointer only moves forward on a match, so after a
			// duplicate or out-of-order entry, none of the later entries are matched.
			if (index < inIndex.length && i == inIndex[index]) {
				returnInt[i] = -1;
				index++;
			} else {
				returnInt[i] = index - offset;
			}

		}
		// With the example above this slot is 2, the number of entries actually matched.
		returnInt[returnInt.length - 1] = index - offset;

		return returnInt;
	}

	/**
	 * Adds addMatrix as a layer only when mainMatrix is a LayerMatrix, copying its fold count and
	 * naming it. It returns false for any other matrix, including null, which tells createData and
	 * loadDataFromModel that no layer was added.
	 */
	private static boolean addLayerMatrix(AbstractDataMatrix mainMatrix,
			AbstractDataMatrix addMatrix, String foldName) {
		boolean added = false;
		if (mainMatrix instanceof LayerMatrix) {
			LayerMatrix rgbMatrix = (LayerMatrix) mainMatrix;
			rgbMatrix.addMatrix(addMatrix);
			/* just to be sure, set the same foldn as master */
			addMatrix.setFoldN(rgbMatrix.getFoldN());
			addMatrix.setName(foldName);
			added = true;
		}
		return added;
	}

	/**
	 * used on import and when referring to the original data
	 */
	private DataSet originalDataSet = null;
	/**
	 * original data of the case
	 **/
	private AbstractDataMatrix originalMatrix = null;
	/**
	 * sub datasets to original matrix
	 **/
	private DataContainer dsContainer;

	/**
	 * used if calibration is not original matrix
	 **/
	public DataContainer subModels;

	/**
	 * data source the case was read from
	 **/
	private AbstractDataSource model;

	/**
	 * container for nodes added within the case
	 **/
	private DataContainer addedData = null;

	/**
	 * 0 is normal, 1 is external, 2 is model
	 **/
	private byte case_type = 0;

	/**
	 * The calibration settings are only stored, saved and restored here. The stream constructor
	 * defaults calibrationCap to true when the key is absent, while a new case starts with false.
	 */
	private byte calibrationType = 0;

	private boolean calibrationCap = false;

	/**
	 * Multipliers that getSIunit applies to raw values; a value of 0 or less makes the distance
	 * and area helpers print the plain number without a unit.
	 */
	private double cellWidth = 1, cellHeight = 1, cellArea = 1;

	/**
	 * Appended after scaled values by getSIunit; area values get "^2" after it.
	 */
	private String cellUnit = "px";
	/**
	 * only used to reduce memory by showing the data differently
	 **/
	private int reduce = 1;

	/**
	 * Set from the input model in importCaseFromModel and saved as "incArray"; it stays null until
	 * an import or a loaded stream sets it.
	 */
	private boolean[] includedArray = null;

	/**
	 * envProperties from original import, if any.
	 */
	private Properties envProperties;
	/**
	 * from original import, if any.
	 */
	private Properties metaProperties;
	/**
	 * Like envProperties and metaProperties, this is copied from the input model during
	 * importCaseFromModel and saved under its own key.
	 */
	private Properties refProperties;

	/**
	 * helper property for imports
	 */
	private byte sourcePosition = 0;

	/**
	 * This field, convertTo and reduce are not written by SavePropertyLocal, so a reloaded case
	 * starts with null, null and 1. cleanUpChildLocal also clears this field.
	 */
	private AbstractDataSource linkedDataSource;

	private String convertTo;

	public static final byte SOURCE_IN_PROJECT = 0, SOURCE_ON_DISK = 1;

	/**
	 * One static icon per case type, picked by getIcon from case_type.
	 */
	private static ImageIcon icon = AbstractPaint.createIcon(16 * 0);
	private static ImageIcon iconExternal = AbstractPaint.createIcon(16 * 1);
	private static ImageIcon iconModel = AbstractPaint.createIcon(16 * 1 + 2);

	/**
	 * Starts a case named "N/A" holding an empty original data set of the given size, with no
	 * original matrix yet.
	 */
	public Case(int obsN, int varK) {
		super("N/A", true);

		createObsVar(obsN, varK);
	}

	/**
	 * Reads the nodes in the same order and under the same keys that SavePropertyLocal writes
	 * them. A missing key leaves the field null or at its given default.
	 */
	public Case(RandomInputStream in, MapProperty prop) throws IOException {
		super(in, prop);
		try {
			// subModels may be null after reading; getNrOfSubModels and addSubModel handle that,
			// but getSubModelAt does not.
			subModels = (DataContainer) prop.resolveNodeFromName(in, "models");

			originalDataSet = (DataSet) prop
					.resolveNodeFromName(in, "oDataSet");

			originalMatrix = (AbstractDataMatrix) prop.resolveNodeFromName(in,
					"oMatrix");

			// For a multi-layer matrix, the observation row count is forced to the matrix's N, so
			// a stored count that differs is corrected on load.
			if (originalMatrix instanceof LayerMatrix) {
				AbstractDataInfo observationInfo = originalDataSet
						.getDataInfo(OBSERVATIONS);
				if (observationInfo.getRowCount() != originalMatrix.getN())
					observationInfo.setRowCount(originalMatrix.getN());
			}

			dsContainer = (DataContainer) prop.resolveNodeFromName(in, "dsC");

			model = (AbstractDataSource) prop.resolveNodeFromName(in, "model");

			addedData = (DataContainer) prop.resolveNodeFromName(in,
					"addedData");

			// Older streams marked prediction cases with a boolean "ext" property; when it is
			// present and true, it overrides the stored type with EXTERNAL_CASE.
			case_type = prop.getPropertyByte("case_type");
			// backwards compatibility
			if ((prop.hasProperty("ext") & prop.getPropertyBoolean("ext",
					false)) == true)
				case_type = EXTERNAL_CASE;
		} catch (OutOfMemoryError err) {
			// On running out of memory, only a dialog is shown. Construction still continues, so
			// the remaining node fields may be null while the scalar settings below are read as
			// usual.
			JOptionPane.showConfirmDialog(IniManager.getMainFrame(),
					err.toString(), "Memory Error", JOptionPane.DEFAULT_OPTION,
					JOptionPane.ERROR_MESSAGE, null);
		}

		// Cell sizes default to 1 and the unit to "px" when the keys are missing, the same values
		// a new case starts with.
		calibrationType = prop.getPropertyByte("calibrationType", (byte) 0);
		calibrationCap = prop.getPropertyBoolean("calibrationCap", true);

		cellWidth = prop.getPropertyDouble("cellwidth", 1);
		cellHeight = prop.getPropertyDouble("cellheight", 1);
		cellArea = prop.getPropertyDouble("cellarea", 1);
		cellUnit = prop.getPropertyStringUTF("cellunit", "px");

		includedArray = prop.getPropertyBooleanArray("incArray");

		envProperties = prop.getProperty("envProp");
		metaProperties = prop.getProperty("metaProp");
		refProperties = prop.getProperty("refProp");

		// The sourcePosition value is only carried from stream to stream here.
		sourcePosition = prop.getPropertyByte("sourceP");

	}

	/**
	 * used to add sub node to this node (for instance models) Nodes using this
	 * object suppose this is the main node as parent
	 **/
	public void addData(DataTreeInterface node) {
		// The calculated-data container is created on first use.
		if (addedData == null) {
			createAddedData();
		}

		addedData.addTreeNode(node);
	}

	/**
	 * adds a new data set to the dsContainer
	 * 
	 * @param dataset
	 */
	public void addDataSet(DataSet dataset) {

		// dsContainer is null after purge or cleanUp until createObsVar runs, so this call needs a
		// case that has been set up.
		dsContainer.addTreeNode(dataset);
	}

	/**
	 * adds a new model
	 **/
	public void addSubModel(ModelWrapper modelW) {
		// The submodel container is created on first use and attached as a child of this case
		// before the model is added to it.
		if (subModels == null)
			addTreeNode(subModels = new DataContainer("Submodels",
					(byte) -1));

		subModels.addTreeNode(modelW);
	}

	@Override
	public boolean addToPopup(final Project_GUI project_GUI,
			DataTreeInterface node, Point point, JPopupMenu menu,
			boolean mayAdd) {
		// Import cases get the data-management entries, while external and model cases only get
		// Delete.
		if (case_type == Case.IMPORT_CASE) {

			menu.add(new CMenuItem("Import New Data", true) {
				@Override
				public void actionPerformed(ActionEvent e) {
					ImportHelper.importData(project_GUI, Case.this, null);

				}
			});

			menu.add(new CMenuItem("Purge Case", true) {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Purging clears all data references in this case; the project is then
					// signalled so the views can refresh.
					if (JOptionPane.OK_OPTION == JOptionPane.showConfirmDialog(
							Main_GUI.get(),
							"This will purge all data from this case.\n"
									+ "Do you want to continue?",
							"Really purge case?",
							JOptionPane.OK_CANCEL_OPTION)) {

						purge();
						if (project_GUI != null)
							project_GUI.purgeSignal();
					}
				}
			});

			// Merge and Remove are only offered when RegisterKeyManager reports a development
			// license.
			if (RegisterKeyManager.isTelsatiaDevelopmentLicense()) {

				menu.add(new CMenuItem("Merge With External Data", true) {
					@Override
					public void actionPerformed(ActionEvent e) {
						OriginalDataSource source = new OriginalDataSource(
								originalMatrix);

						MergeWizard wiz = new MergeWizard(project_GUI, source);
						int result = wiz.executeWizard();
						if (result == 1) {
							ProgressManagerImpl manager = new ProgressManagerImpl() {

								@Override
								public Object doWork() {

									return null;
								}
							};
							manager.invokeNow();
						}

					}
				});
			}

			// The label names the kind of data being added: "Observations" passes false (match on
			// variable names, add observations) and "Variables" passes true (match on observation
			// names, add variables).
			CMenu addNewDataMenu = new CMenu("Add new data from file", true);
			menu.add(addNewDataMenu);

			addNewDataMenu.add(new CMenuItem("Observations", true) {
				@Override
				public void actionPerformed(ActionEvent e) {
					addDataFromFile(project_GUI, false);
				}
			});
			addNewDataMenu.add(new CMenuItem("Variables", true) {
				@Override
				public void actionPerformed(ActionEvent e) {
					addDataFromFile(project_GUI, true);
				}
			});

			if (RegisterKeyManager.isTelsatiaDevelopmentLicense()) {
				menu.add(new CMenuItem("Remove data", true) {
					@Override
					public void actionPerformed(ActionEvent e) {
						deleteData(new int[] { 5, 10, 15 }, new int[] { 2, 3,
								4 });
					}
				});

			}

			// Opens a wizard window over the original matrix to define a new data set.
			menu.add(new CMenuItem("New DataSet", AbstractPaint
					.createIcon(1)) {
				@Override
				public void actionPerformed(ActionEvent e) {
					NewDataSetTableInfo wizard = new NewDataSetTableInfo();
					project_GUI.getData_GUI().createWindowFromWizard(
							Case.this.getOriginalMatrix(), wizard);
				}
			});

		} else {
			// Deleting runs cleanUp after confirmation and then signals the project.
			menu.add(new CMenuItem("Delete", new ImageIcon(Main_GUI.class
					.getResource("gif/delete.png"))) {

				@Override
				public void actionPerformed(ActionEvent e) {
					if (JOptionPane.OK_OPTION == JOptionPane.showConfirmDialog(
							IniManager.getMainFrame(), "Really delete \""
									+ Case.this + "\"?", "Really delete?",
							JOptionPane.OK_CANCEL_OPTION)) {
						cleanUp();
						if (project_GUI != null)
							project_GUI.purgeSignal();
					}
				}
			});
		}

		// Always returns true, for every case type.
		return true;
	}

	public void changeState(ProgressManager manager, String state,
			Properties properties) {
		// State names are matched without regard to case; any other name throws a RuntimeException
		// before the project is marked changed.
		if (state.equalsIgnoreCase("keepdataondisk")) {
			// Memory state 2 added here is the same state loadFromDataSource removes after loading
			// the data back in.
			originalMatrix.addMemoryState((byte) 2);
		} else if (state.equalsIgnoreCase("keepdatainmemory")) {
			loadFromDataSource(manager);
		} else {
			throw new RuntimeException("State is not supported: " + state);
		}

		// The project is only marked changed when the case is attached to a project GUI.
		Project_GUI pg = this.getProject_GUI();
		if (pg != null)
			pg.setProjectChanged();
	}

	/**
	 * helper method creating the correct matrix mostly used in imports
	 * 
	 * @param sourceInformation
	 * @param manager
	 * @return the created matrix
	 */
	public AbstractDataMatrix createData(
			CellIdentifierModel sourceInformation, ProgressManager manager) {

		AbstractDataMatrix createdMatrix = null;

		// For a multi-layer source, a LayerMatrix is created first so that each data layer below
		// is added to it as a sub-matrix.
		if (sourceInformation.isMultiLayer()) {
			int[] defBand = sourceInformation.getDefaultBand();

			// Without stored default bands, up to three are chosen. With more than 10 layers they
			// are spread by a quarter of the count, for example 20 layers give move 5 and bands 5,
			// 10 and 15. Otherwise the first layers are used, for example 4 layers give 0, 1 and
			// 2, and 2 layers give 0 and 1.
			if (defBand == null) {// build default bands
				defBand = new int[Math.min(sourceInformation.getLayerCount(), 3)];
				for (int i = 0; i < defBand.length; i++) {
					if (sourceInformation.getLayerCount() > 10) {
						int move = sourceInformation.getLayerCount() / 4;
						defBand[i] = move * i + move;
					} else {
						defBand[i] = i;
					}
				}
			}

			createdMatrix = new LayerMatrix(defBand);
		}

		// Data-source matrices read from the source themselves, so no values are copied here and
		// loadDataFromModel is not called.
		if (sourceInformation.isDataSourceMatrix()) {
			for (int i = 0; i < sourceInformation.getLayerCount(); i++) {
				if (sourceInformation.isLayerTypeData(i)) {
					AbstractDataMatrix newMatrix = new DataSourceMatrix(
							sourceInformation, i);

					// When createdMatrix is not a LayerMatrix (null on a single-layer source), the
					// new matrix becomes the result itself.
					if (!addLayerMatrix(createdMatrix, newMatrix,
							sourceInformation.getLayerName(i))) {
						createdMatrix = newMatrix;
					}
				}
			}

		} else {

			// Row and column counts of the new matrix come from the first entry of each of the
			// first two rows of the matrix info.
			int[][] rCData = sourceInformation.getMatrixInfo();

			int n = rCData[0][0];
			int k = rCData[1][0];

			int layerCount = sourceInformation.getLayerCount();
			for (int i = 0; i < layerCount; i++) {
				if (sourceInformation.isLayerTypeData(i)) {
					AbstractDataMatrix nm2;
					nm2 = sourceInformation.createSuitableMatrix(n, k);
					if (!addLayerMatrix(createdMatrix, nm2,
							sourceInformation.getLayerName(i))) {
						createdMatrix = nm2;
					}

				}
			}

			// Values are copied from the model into the fresh matrices only on this path.
			loadDataFromModel(manager, sourceInformation, createdMatrix);
		}

		// Layer minimum and maximum are computed only after every layer, including reference
		// layers added by loadDataFromModel, is in place.
		if (createdMatrix instanceof LayerMatrix)
			((LayerMatrix) createdMatrix).setLayerMinMax();

		// At least one layer must be of data type; otherwise createdMatrix is still null here.
		createdMatrix.setName(sourceInformation.dataSetName);

		return createdMatrix;
	}

	/**
	 * @see #createDataSet(boolean)
	 */
	public DataSet createDataSet() {

		// The no-argument form also marks the new set as created, with no project GUI and false.
		DataSet newDataSet = createDataSet(false);
		newDataSet.setCreated(null, false);
		return newDataSet;
	}

	/**
	 * creates a new DataSet from the original. The caller has to add the data
	 * set to the project
	 * 
	 * @return new data set
	 */
	public DataSet createDataSet(boolean execute) {
		return createDataSet(null, execute);
	}

	/**
	 * this method uses the progress manager if specified
	 * 
	 * @param manager
	 * @param execute
	 * @return new data set
	 */
	public DataSet createDataSet(ProgressManager manager, boolean execute) {
		return createDataSet(manager, IniManager.getMainFrame(), execute);
	}

	/**
	 * Clones the hidden original data set, so originalDataSet must exist. The clone is not added
	 * to dsContainer here.
	 */
	public DataSet createDataSet(final ProgressManager manager, Component parent, boolean execute) {

		DataSet newDataSet = originalDataSet.cloneDataSet(manager, parent, execute);

		return newDataSet;
	}

	/**
	 * creates the minimum needed, purging all other data
	 * 
	 * @param obsN
	 * @param varK
	 */
	public void createObsVar(int obsN, int varK) {
		// purge runs first and nulls all node fields, so the replaceNode calls below replace null
		// with the new nodes.
		purge();

		try {

			// create new DataSet
			DataSet ds = new DataSet(this, obsN, varK);
			ds.setName("Original DataSet");
			ds.setVisibleInTree(false);
			// The old set is replaced in the tree before the field is updated, because replaceNode
			// needs the old reference.
			replaceNode(originalDataSet, ds, false);
			originalDataSet = ds;

			DataContainer dc = new DataContainer("DataSets",
					(byte) 0);
			// A fresh, empty container for derived data sets; addDataSet and deleteData rely on it
			// being non-null.
			replaceNode(dsContainer, dc, true);
			dsContainer = dc;

			// The calculated-data container is always recreated, so a case reset here starts
			// without calculated nodes.
			createAddedData();

		} catch (OutOfMemoryError err) {
			// On running out of memory, only a dialog is shown, and the fields set before the
			// failure stay as they are.
			JOptionPane.showConfirmDialog(IniManager.getMainFrame(),
					err.toString(), "Memory Error", JOptionPane.DEFAULT_OPTION,
					JOptionPane.ERROR_MESSAGE, null);
		}
	}

	/**
	 * creates the data matrix i.e. N(Obs) times K(Var).
	 * 
	 * @param inMatrix
	 * @param n
	 * @param k
	 */
	public AbstractDataMatrix createOriginalMatrix(double inMatrix[][], int n,
			int k) {
		// Builds an MVmatrix from the given values, or an empty n by k matrix when inMatrix is
		// null, and installs it as the original matrix.
		MVmatrix newMatrix;
		if (inMatrix == null)
			newMatrix = new MVmatrix(n, k);
		else
			newMatrix = new MVmatrix(inMatrix, n, k);

		newMatrix.setName("OriginalMatrix");
		newMatrix.setProtected(false);

		// The field is returned rather than newMatrix, so when no original data set exists,
		// setOriginalMatrix does nothing and the previous value (possibly null) comes back.
		setOriginalMatrix(newMatrix);// to force to set references

		return originalMatrix;
	}

	public AbstractDataMatrix createOriginalMatrix(int n, int k) {

		return createOriginalMatrix(null, n, k);

	}

	/**
	 * @param obsIndex
	 * @param varIndex
	 */
	public void deleteData(int[] obsIndex, int[] varIndex) {
		// Both lists are turned into lookup tables from createIndex against the current size. They
		// are applied to the matrix, then to the original data set with true, then to each derived
		// set with false.
		AbstractDataMatrix origMatrix = getOriginalMatrix();

		int newObsIndex[] = createIndex(obsIndex, origMatrix.getN());
		int newVarIndex[] = createIndex(varIndex, origMatrix.getK());

		try {
			getOriginalMatrix().deleteData(newObsIndex, newVarIndex);
			originalDataSet.removeIndex(newObsIndex, newVarIndex, true);
			for (int i = 0; i < dsContainer.getTreeNodeCount(); i++) {
				((DataSet) dsContainer.getTreeNodeAt(i)).removeIndex(
						newObsIndex, newVarIndex, false);
			}

		} catch (Exception e) {
			// Any exception stops the removal at that point and is logged and reported, not
			// rethrown.
			ErrorHandler.logAndReportException(e);
		}

	}

	/**
	 * returns container for data added during the case's life.
	 * 
	 * @return the added data container
	 */
	public DataContainer getAddedData() {
		return addedData;
	}

	/**
	 * Scales a cell count by cellArea and adds the unit with "^2", for example 12 cells at area
	 * 0.5 in "mm" give the formatted 6 followed by " mm^2".
	 */
	public String getArea(double value) {
		return getSIunit(value, cellArea, cellUnit, true);
	}

	public String getArea(double value, double area, String unit) {
		return getSIunit(value, area, unit, true);
	}

	/**
	 * returns how the calibration is capped
	 * 
	 * @return
	 */
	public boolean getCalibrationCap() {
		return calibrationCap;
	}

	/**
	 * returns the calibration type of the view.
	 * 
	 * @return
	 */
	public byte getCalibrationType() {
		return calibrationType;
	}

	public double getCellArea() {
		return cellArea;
	}

	public String getCellUnit() {
		return cellUnit;
	}

	/**
	 * Set by importCaseFromMatrix; 1 unless an import set it.
	 */
	public int getReduce() {
		return reduce;
	}

	/**
	 * Returns null when no original data set exists or the info for that type is null; otherwise
	 * the info selects the group column by preFix.
	 */
	public DataGroupValues getDataGroup(int type, int preFix) {

		AbstractDataInfo[] infos = getDataInfo();
		if (infos == null || infos[type] == null)
			return null;
		return infos[type].getGroupColumnByType(preFix);
	}

	/**
	 * returns the data infos of the original data set. Warning: can be null if
	 * no data is loaded
	 * 
	 * @return the data infos or null
	 */
	public AbstractDataInfo[] getDataInfo() {
		if (originalDataSet == null)
			return null;

		return originalDataSet.getDataInfo();
	}

	/**
	 * Returns null when there is no original data set; type must be a valid index into the info
	 * array.
	 */
	public AbstractDataInfo getDataInfo(int type) {
		AbstractDataInfo origDataInfo[] = getDataInfo();
		if (origDataInfo == null)
			return null;

		return origDataInfo[type];
	}

	public AbstractDataSource getDataSource() {

		return model;
	}

	/**
	 * Width and height scale without the "^2" suffix, for example distance 10 with width 0.2 "km"
	 * gives the formatted 2 followed by " km".
	 */
	public String getDistanceX(double distance) {
		return getSIunit(distance, cellWidth, cellUnit, false);
	}

	public String getDistanceX(double value, double width, String unit) {
		return getSIunit(value, width, unit, false);
	}

	public String getDistanceY(double distance) {
		return getSIunit(distance, cellHeight, cellUnit, false);
	}

	public String getDistanceY(double value, double height, String unit) {
		return getSIunit(value, height, unit, false);
	}

	/**
	 * @return the dsContainer
	 */
	public DataContainer getDsContainer() {
		return dsContainer;
	}

	/**
	 * Contains all the properties regarding the environment if present.
	 * 
	 * @return the envProperties
	 */
	public Properties getEnvProperties() {
		return envProperties;
	}

	@Override
	public ImageIcon getIcon(byte type) {
		ImageIcon img = null;

		switch (case_type) {
		case 0:
			img = icon;
			break;
		case 1:
			img = iconExternal;
			break;
		case 2:
			img = iconModel;
			break;

		default:
			img = icon;
			break;
		}

		return img;
	}

	public boolean[] getIncludedArray() {
		return includedArray;
	}

	@Override
	public String getInformation() {
		// Builds an HTML table with the type, the original matrix name, the data set count and a
		// comment when a data source is attached; an unknown case_type leaves the Type cell empty.
		StringBuilder str = new StringBuilder("<HTML><BODY>");
		str.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
		str.append("<TR><TD>Type:</TD><TD>");
		switch (case_type) {
		case IMPORT_CASE:
			str.append("Normal");
			break;
		case EXTERNAL_CASE:
			str.append("Prediction");
			break;
		case MODEL_CASE:
			str.append("Model");
			break;

		default:
			break;
		}

		str.append("</TD></TR><TR><TD>Original Data:</TD><TD>");
		str.append(originalMatrix == null ? "N/A" : originalMatrix.toString());
		str.append("</TD></TR><TR><TD>DataSets:</TD><TD>");
		str.append(dsContainer == null ? 0 : dsContainer.size());
		str.append("</TD></TR>");
		if (isDataSource()) {
			str.append("<TR><TD>Comment:</TD><TD>Has DataSource</TD></TR>");
		}
		str.append("</TABLE></BODY></HTML>");
		return str.toString();
	}

	/**
	 * returns a property with properties possible to store with meta data.
	 * 
	 * @return the metaProperties
	 */
	public Properties getMetaProperties() {
		return metaProperties;
	}

	/**
	 * Returns # of submodels
	 * 
	 * @return 0, if none else the allocated size
	 **/
	public int getNrOfSubModels() {
		return subModels == null ? 0 : subModels.getTreeNodeCount();
	}

	/**
	 * @return the original dataset
	 * @see #createDataSet()
	 */
	public DataSet getOriginalDataSet() {

		return originalDataSet;
	}

	/**
	 * @return the original matrix
	 */
	public AbstractDataMatrix getOriginalMatrix() {
		return originalMatrix;
	}

	/** returns original name, name of baseMatrix */
	public String getOriginalName() {
		// Prefers the original matrix's name, then a non-empty node name, and otherwise returns
		// null, which toString turns into the plain "Case".
		return originalMatrix != null ? originalMatrix.toString() : name
				.length() > 0 ? name : null;
	}

	/**
	 * returns a property with properties for the current measurement.
	 * 
	 * @return the refProperties
	 */
	public Properties getRefProperties() {
		return refProperties;
	}

	/**
	 * original none unique name used by script
	 */
	@Override
	public String getScript() {
		return null;
	}

	/**
	 * unique name used by scripting
	 */
	@Override
	public String getScriptName() {
		return "";
	}

	/**
	 * makes a toString within SI unit. If rate is not above 0, then only a
	 * number is returned.
	 */
	public String getSIunit(double value, double rate, String unit,
			boolean isArea) {
		// The negated test also catches NaN, so a rate of 0, a negative rate or NaN prints only
		// the formatted value; a null unit prints the scaled value with no suffix.
		if (!(rate > 0)) {
			return NiceDataFormat.toString(value);
		}

		StringBuilder retStr = new StringBuilder();
		retStr.append(NiceDataFormat.toString(value * rate));
		if (unit != null) {
			retStr.append(" ").append(unit);
			if (isArea) {
				retStr.append("^2");
			}
		}
		return retStr.toString();

	}

	/** returns a specific submodel */
	public ModelWrapper getSubModelAt(int index) {
		// subModels must exist, since there is no null check here, unlike getNrOfSubModels.
		return (ModelWrapper) subModels.getTreeNodeAt(index);
	}

	@Override
	public byte getTreeType() {
		return 0;
	}

	@Override
	public byte getType() {
		return -2;
	}

	/** helper method for returning unique name in addedData */
	public String getUniqueAddedDataName(String foldName) {
		// Without an added-data container, the name is returned unchanged.
		if (addedData != null)
			return addedData.getUniqueName(foldName);
		return foldName;
	}

	/**
	 * returns true if we have any data (check only original matrix).
	 * 
	 * @return
	 */
	public boolean hasData() {
		return originalMatrix != null;
	}

	/**
	 * imports the matrix into this case
	 * 
	 * @param matrix
	 **/
	public DataSet importCaseFromMatrix(AbstractDataMatrix matrix,
			Project_GUI gui, ProgressManager manager, int reduce) {
		// The matrix must already be complete: the case is reset to its size, default ID columns
		// are added, and only then is the matrix attached and a working data set cloned.
		DataSet ds = null;

		this.reduce = reduce;

		// set the required number of elements
		createObsVar(matrix.getN(), matrix.getK());

		// These are fetched after createObsVar, so they belong to the new original data set.
		AbstractDataInfo obsDataInfo = getDataInfo(OBSERVATIONS);
		DataGroupValues obsGroupValue = getDataGroup(OBSERVATIONS,
				0);
		DataGroupValues varGroupValue = getDataGroup(VARIABLES,
				0);

		// A reset case has no group columns, so default observation and variable ID columns are
		// added.
		if (obsGroupValue.getColumnCount() == 0) {// has no groups
			obsGroupValue.addColumn("ObsID 1");
		}
		if (varGroupValue.getColumnCount() == 0) {// has no groups
			InnerColumnString varGroupString = (InnerColumnString) varGroupValue
					.addColumn("VarID 1");

			// For a layered matrix, each variable ID is the name of the matching layer, in layer
			// order.
			if (matrix instanceof LayerMatrix) {
				LayerMatrix layerMatrix = (LayerMatrix) matrix;

				for (int i = 0; i < layerMatrix.getMatrixCount(); i++) {
					varGroupString.setValue(i, layerMatrix.getMatrixAt(i)
							.getName());

				}
			}
		}

		// adds matrix and dataset
		setOriginalMatrix(matrix);

		// createDataSet clones originalDataSet, so it must come after setOriginalMatrix has
		// attached the matrix and updated references.
		ds = createDataSet(manager, false);
		ds.setCreated(gui, false);

		// The original observation count is copied from the clone.
		obsDataInfo.setRowCount(ds.getDataInfo(OBSERVATIONS).getRowCount());

		return ds;

	}

	/**
	 * Imports the data described by the cell identifier model into this case.
	 * This method alters and accesses a lot of data sets.
	 * 
	 * @param inputModel
	 *            CellIdentifierModel
	 */
	public boolean importCaseFromModel(CellIdentifierModel inputModel,
			Project_GUI gui, ProgressManager manager, Properties prop) {
		// An existing matrix is only replaced after the user confirms; declining returns false
		// with the case unchanged.
		if (hasData()) {
			manager.Finish();
			if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(
					IniManager.getMainFrame(), "This Case has already loaded an"
							+ " original matrix\n"
							+ "Do you want to purge the current case and continue?",
					"Purge current case?", JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE, null)) {
				return false;
			} else {
				purge();
			}
		}

		// init must run before the analyze calls, which give the observation, variable and layer
		// counts used below.
		inputModel.init(manager);

		inputModel.setExclusionByResolution();
		int setN = inputModel.analyzeObs();

		int setK = inputModel.analyzeVar();

		// Reference values count as extra variables on top of the data layers.
		int setT = inputModel.analyzeLayer() + inputModel.getReferenceValues();

		// An empty file is rejected unless the script property "checkemptydata" is false.
		if (setN == 0
				&& setK == 0
				&& ScriptHelper.getPropertyBool(prop, "checkemptydata", true)) {
			manager.Finish();
			Main_GUI.setStatusMessage(StatusBar.MessageType.ERROR,
					"File did not contain any data. "
							+ "Please import again and redo the data identification"
							+ " or select another file", 20);

			return false;
		}

		// Progress covers both axes plus every cell of every layer, for example 100 observations,
		// 10 variables and 3 layers give 100 + 10 + 3000 = 3110 steps.
		manager.setMaximumAndReset(setN + setK + setN * setK * setT);

		manager.setInfoText("Copying data from file into project");

		try {
			// set N*K if multilayer (LOADED AS IMAGE)
			if (inputModel.isMultiLayer()) {
				// For images, each pixel becomes an observation and each layer a variable, so a 50
				// by 40 image with 3 layers gives 2000 observations and 3 variables.
				createObsVar(setN * setK, setT);
			} else {
				createObsVar(setN, setK);
			}

			// When the input model is itself a data source, it becomes a child of this case and is
			// linked back to it, which isDataSource and loadFromDataSource rely on.
			if (inputModel instanceof AbstractDataSource) {
				model = (AbstractDataSource) inputModel;
				addTreeNode(model);
				model.reCalcRef();
				model.setCase(this);

			}

			includedArray = inputModel.createIncludedArray();

			// import data from matrix
			setOriginalMatrix(createData(inputModel, manager));

			// The original data set must already exist from createObsVar for this rename.
			originalDataSet.setName("DataSet (" + inputModel.dataSetName + ")");

			// create information on obs and var.
			DataGroupValues obsGroupValue = getDataGroup(OBSERVATIONS,
					0);

			DataGroupValues varGroupValue = getDataGroup(VARIABLES,
					0);

			// The primary row and column say where the observation and variable names sit in the
			// file; both infos read their labels at these offsets.
			int switchOffset = inputModel.getPrimaryCol();
			int switchOffsetY = inputModel.getPrimaryRow();

			AbstractDataInfo obsDataInfo = getDataInfo(OBSERVATIONS);
			AbstractDataInfo varDataInfo = getDataInfo(VARIABLES);

			obsDataInfo.createDataFromModel(inputModel, manager, switchOffsetY,
					switchOffset);
			varDataInfo.createDataFromModel(inputModel, manager, switchOffsetY,
					switchOffset);

			// first, for obs group 1
			if (obsGroupValue.getColumnCount() == 0) {// has no groups
				obsGroupValue.addColumn("ObsID 1");
			}
			// For multi-layer input, the variable rows are resized to layers plus references and
			// named from the data layers, then from the named reference values.
			if (varGroupValue.getColumnCount() == 0) {// has no groups
				varGroupValue.addColumn("VarID 1");
				if (inputModel.isMultiLayer()) {

					varDataInfo.setRowCount(inputModel.getLayerCount()
							+ inputModel.getReferenceValues());
					// index2 only advances for data layers and non-null reference names, so
					// skipped entries leave no gaps in the names.
					int index2 = 0;
					for (int i = 0; i < inputModel.getLayerCount(); i++) {

						if (inputModel.isLayerTypeData(i)) {
							varGroupValue.setValue(index2, 0,
									inputModel.getLayerName(i));

							index2++;
						}
					}
					for (int i = 0; i < inputModel.getReferenceValues(); i++) {
						String varName = inputModel.getReferenceName(i);
						if (varName != null) {
							varGroupValue.setValue(index2, 0, varName);
							index2++;
						}
					}

				}
			}

			DataSet dataSet = createDataSet(manager, false);
			dataSet.setCreated(gui, false);

			obsDataInfo.setRowCount(dataSet.getDataInfo(OBSERVATIONS)
					.getRowCount());

			envProperties = inputModel.getEnvProperties();
			metaProperties = inputModel.getMetaProperties();
			refProperties = inputModel.getRefProperties();

			if (metaProperties != null)
				gui.getProperties().addProperties(metaProperties);

			// Masking runs only for multi-layer input with more than one layer and when the
			// IniManager setting allows it; observations are excluded by clearing their primary
			// include flag.
			if (inputModel.isMultiLayer() && inputModel.getLayerCount() > 1
					&& IniManager.showWindow((byte) 3, true)) {

				ArrayList<GeneralPath> selected = new ArrayList<GeneralPath>();

				InnerColumnBoolean innerObsBool = ((IncExclude) dataSet
						.getObsDataInfo().getGroupColumnByType(
								1))
						.getPrimaryColumn();

				// Script properties "masklayer" and "masksampleid" override the model's values.
				int maskLayer = inputModel.getMaskLayer();
				if (ScriptHelper.hasKey(prop, "masklayer"))
					maskLayer = ScriptHelper.getPropertyInt(prop, "masklayer");

				int maskSampleId = inputModel.getMaskSampleId();
				if (ScriptHelper.hasKey(prop, "masksampleid"))
					maskSampleId = ScriptHelper.getPropertyInt(prop,
							"masksampleid");

				// The per-cell reads and writes are bracketed by beginCalculations and
				// endCalculations.
				originalMatrix.beginCalculations();

				// reference columns are not taken into account for the
				// validity check
				int varK = originalMatrix.getK() - inputModel.getReferenceValues();

				// varK leaves out the trailing reference columns, for example K 5 with 2
				// references checks only columns 0 to 2.
				for (int i = 0; i < originalMatrix.getN(); i++) {
					boolean excludeAll = false;
					if (selected.size() > 0) {// do include/exclude test
						// When any paths are selected, an observation is placed at column i /
						// foldN and row i % foldN; with foldN 40, observation 85 is at (2, 5).
						// Observations outside every path have their data zeroed and are excluded.
						int tmp_inc = i / originalMatrix.getFoldN();
						int tmp_exl = i % originalMatrix.getFoldN();
						boolean included = false;
						for (GeneralPath generalPath : selected) {
							if (generalPath.contains(tmp_inc, tmp_exl)) {
								included = true;
								break;
							}
						}

						if (!included) {
							for (int j = 0; j < varK; j++) {
								originalMatrix.setValue(i, j, 0.0);
							}
							excludeAll = true;
						}
					}

					if (!excludeAll) {
						excludeAll = true;
						// Without a mask layer, an observation is excluded when all its data
						// values are 0. With a mask layer, it is excluded when its value in that
						// column is not maskSampleId.
						if (maskLayer < 0) {
							for (int j = 0; j < varK; j++) {
								if (originalMatrix.getValue(i, j) != 0) {
									excludeAll = false;
									break;
								}

							}
						} else {
							excludeAll = originalMatrix.getValue(i, maskLayer) != maskSampleId;
						}

					}

					if (excludeAll) { // observation should be excluded
						innerObsBool.setValueBool(i, false);
					}
				}

				// The mask column itself is then excluded as a variable, so it does not enter
				// later analysis.
				if (maskLayer >= 0) {
					// exclude the mask layer variable
					InnerColumnBoolean innerVarBool = (InnerColumnBoolean) dataSet
							.getVarDataInfo().getPrimaryColumnByType(
									1);
					innerVarBool.setValueBool(maskLayer, false);
				}

				originalMatrix.endCalculations();

				// redraw all possible graph
				dataSet.updateReferences();
				originalDataSet.updateReferences();
			}

			// set included variables base on the layer names
			VariablesInfo varDataInfo_ = dataSet
					.getVarDataInfo();
			InnerColumnString inner = (InnerColumnString) varDataInfo_
					.getPrimaryColumnByType(0);
			InnerColumnBoolean innerBool = (InnerColumnBoolean) varDataInfo_
					.getPrimaryColumnByType(1);
			// Any variable whose primary name is exactly "0" is excluded in the working data set.
			for (int row = 0; row < inner.getSize(); row++) {
				String strComp = inner.getValueLocal(row);
				if (strComp != null && strComp.equals("0"))
				{
					innerBool.setValueBool(row, false);
				}
			}

			// redraw all possible graph
			dataSet.updateReferences();
			originalDataSet.updateReferences();

			return true;
		} catch (OutOfMemoryError err) {
			JOptionPane.showConfirmDialog(manager.getWindow(), err.getMessage(),
					"Input Memory Exception",
					JOptionPane.DEFAULT_OPTION,
					JOptionPane.ERROR_MESSAGE);

			return false;
		} catch (Exception ex) {
			ErrorHandler.logAndShowEvinceErrorDialogForException(ex);
			return false;
		}

	}

	/** returns true if the data in this case is extracted from a data source */
	public boolean isDataSource() {
		// A case is counted as data-source backed only when a model is attached and reports itself
		// as one.
		return model != null && model.isDataSource();
	}

	/**
	 * if true, it means it has type external
	 */
	public boolean isExternal() {
		return case_type == EXTERNAL_CASE;
	}

	/** returns if this case is based on a multilayer matrix */
	public boolean isMultiLayer() {
		// This is true only when the original matrix is a LayerMatrix.
		return originalMatrix instanceof LayerMatrix;
	}

	/** returns the data sets in the dsContainer */
	public Object[] listDataSet() {
		// The array is typed as DataSet, so every node in dsContainer must be a DataSet.
		DataSet[] arr = new DataSet[dsContainer.getTreeNodeCount()];

		for (int i = 0; i < arr.length; i++) {
			arr[i] = (DataSet) dsContainer.getTreeNodeAt(i);

		}

		return arr;

	}

	/**
	 * A model and an original matrix must be attached. Values are loaded, modified and missing
	 * values replaced by medians, in that order, before the on-disk memory state is dropped; an
	 * IOException is rethrown unchecked.
	 */
	public void loadFromDataSource(ProgressManager manager) {
		try {
			model.openConnections();
			// load data from the data source
			manager.setInfoText("Loading data from file");
			loadDataFromModel(manager, model, originalMatrix);

			model.applyModifier(manager, originalMatrix);

			ImportHelper.replaceMissingWithMedian(manager, model,
					originalMatrix);

			originalMatrix.removeMemoryState((byte) 2);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @see se.telsatia.map.common.propagation.PropagationDataNode#purge()
	 */
	@Override
	public void purge() {
		// The base purge runs first, then every node reference here is nulled.
		super.purge();
		cleanUpChildLocal();

	}

	@Override
	public void SavePropertyLocal(RandomOutputStream out) throws IOException {
		super.SavePropertyLocal(out);

		out.writePropertyNode("models", subModels);
		out.writePropertyNode("oDataSet", originalDataSet);
		out.writePropertyNode("oMatrix", originalMatrix);

		out.writePropertyNode("dsC", dsContainer);
		out.writePropertyNode("model", model);
		out.writePropertyNode("addedData", addedData);

		out.writePropertyByte("case_type", case_type);

		out.writePropertyByte("calibrationType", calibrationType);
		out.writePropertyBoolean("calibrationCap", calibrationCap);

		out.writePropertyDouble("cellwidth", cellWidth);
		out.writePropertyDouble("cellheight", cellHeight);
		out.writePropertyDouble("cellarea", cellArea);
		out.writePropertyStringUTF("cellunit", cellUnit);

		out.writePropertyBooleanArray("incArray", includedArray);

		out.writeProperty("envProp", envProperties);
		out.writeProperty("metaProp", metaProperties);
		out.writeProperty("refProp", refProperties);

		out.writePropertyByte("sourceP", sourcePosition);
	}

	public void setCalibrationCap(boolean calibrationCap) {
		this.calibrationCap = calibrationCap;
	}

	public void setCalibrationType(byte calibrationType) {
		this.calibrationType = calibrationType;
	}

	/**
	 * @param cellArea
	 */
	public void setCellArea(double cellArea) {
		this.cellArea = cellArea;
	}

	/**
	 * Name of unit, i.e. mm, px, km
	 * 
	 * @param cellUnit
	 */
	public void setCellUnit(String cellUnit) {
		this.cellUnit = cellUnit;
	}

	/**
	 * @param dsContainer
	 *            the dsContainer to set
	 */
	public void setDsContainer(DataContainer dsContainer) {
		this.dsContainer = dsContainer;
	}

	/**
	 * sets that the data in this case is external
	 */
	public void setExternal() {
		case_type = EXTERNAL_CASE;

		// When a data set exists, the original matrix and the first derived set are hidden, and
		// that set's first matrix is renamed and shown as a shortcut instead.
		if (originalMatrix != null && dsContainer != null
				&& !dsContainer.isEmpty()) {
			originalMatrix.setVisibleInTree(false);
			DataSet origDS = (DataSet) dsContainer.getTreeNodeAt(0);
			origDS.setVisibleInTree(false);
			AbstractDataMatrix emptyMatrix = origDS.getMatrix(0);
			emptyMatrix.setName("Prediction data");
			addShortcut(emptyMatrix);
		}
	}

	/**
	 * tags case to an model case
	 */
	public void setModel() {
		case_type = MODEL_CASE;
	}

	/**
	 * sets the original matrix and updates the references
	 **/

	public void setOriginalMatrix(AbstractDataMatrix matrix) {
		// Nothing happens when the matrix is the same one or no original data set exists yet.
		// Otherwise the tree node is replaced, the matrix is told its container, and the data set
		// references are refreshed.
		if (this.originalMatrix != matrix && originalDataSet != null) {

			replaceNode(this.originalMatrix, matrix);
			this.originalMatrix = matrix;
			this.originalMatrix.setMatrixDataSetContainer(this);
			originalDataSet.updateReferences();
		}
	}

	@Override
	public String toString() {

		// Wraps the original name when there is one, for example "Case (Image1)", and otherwise
		// gives the plain "Case".
		String ret = getOriginalName();
		if (ret != null)
			return "Case (" + ret + ")";
		return "Case";
	}

	@Override
	protected void cleanUpChild() {
		// The base clean-up runs first, then every node reference here is dropped.
		super.cleanUpChild();

		cleanUpChildLocal();
	}

	@Override
	protected void doUpdateLocal(ProgressManager manager) {

	}

	@Override
	protected void setProtectedLocal(ProgressManager manager, boolean isProtected) {
		
	}

	/**
	 * Adds data from a second file by matching names. With asObs, observation names are matched
	 * against the file rows and the file's data columns become new variables; without it, variable
	 * names are matched against the file columns and new observations are added.
	 */
	private void addDataFromFile(final Project_GUI gui, final boolean asObs) {

		final int foundType, addingType;

		if (asObs) {// looking for obs names in obs group
			foundType = OBSERVATIONS;
			addingType = VARIABLES;
		} else {
			foundType = VARIABLES;
			addingType = OBSERVATIONS;
		}

		// The user picks which ID column of group 0 supplies the names to match; cancelling the
		// dialog ends the action.
		DataGroupValues values = getDataGroup(foundType, 0);

		Object[] selValues = new Object[values.getColumnCount()];
		for (int i = 0; i < values.getColumnCount(); i++) {
			selValues[i] = values.getColumn(i);
		}
		String varObsName = asObs ? "observation" : "variable";
		InnerColumnString ic = (InnerColumnString) JOptionPane
				.showInputDialog(gui, "Select " + varObsName
						+ " to map data from", "Select " + varObsName,
						JOptionPane.QUESTION_MESSAGE, null, selValues,
						values.getPrimaryColumn());

		if (ic != null) {
			final InnerColumnString primary_ics = ic;
			// The import wizard must return 1 and yield a model; otherwise nothing is changed.
			ImportWizard importer = new ImportWizard(gui, null, true, false);
			int result = importer.executeWizard(null);

			if (result == 1) {

				final CellIdentifierModel ciModel = importer
						.getCellIdentifierModel();

				if (ciModel != null) {
					// The copy runs later through the progress manager, so the matrix is changed
					// off the menu action.
					ProgressManagerImpl manager = new ProgressManagerImpl() {

						@Override
						public Object doWork() {
							setInfoText("Adding new "
									+ (asObs ? "variables" : "observations"));

							int switchOffset = ciModel.getPrimaryCol();
							int switchOffsetY = ciModel.getPrimaryRow();

							int addColCount, addRowCount;
							int outN, outK, addN;

							// beginUpdate and endUpdate bracket the resize and every write below.
							originalMatrix.beginUpdate();
							// outN is the count of entries to match, and outK is where the new
							// entries start. Example: N 100, K 10 and 4 data columns in the file
							// give new columns 10 to 13.
							if (asObs) {
								addRowCount = ciModel.getRowCount();
								addColCount = ciModel.getColumnCount();
								outN = originalMatrix.getN();
								outK = originalMatrix.getK();
								addN = ciModel.analyzeVar();
								originalMatrix.addData(0, addN);
							} else {
								addRowCount = ciModel.getColumnCount();
								addColCount = ciModel.getRowCount();
								outN = originalMatrix.getK();
								outK = originalMatrix.getN();
								addN = ciModel.analyzeObs();
								originalMatrix.addData(addN, 0);
							}

							// match the selected names against the file
							for (int i = 0; i < outN; i++) {
								// Each existing name is compared with the label of every
								// matching-type entry in the file.
								String varValue = primary_ics
										.getValueLocal(i);
								boolean okValue = false;
								for (int j = 0; j < addRowCount; j++) {

									if (ciModel.isTypeData(foundType, j)) {
										String refString;
										if (asObs) {
											refString = String
													.valueOf(ciModel.getValueAt(j,
															switchOffset));
										} else {
											refString = String
													.valueOf(ciModel.getValueAt(switchOffsetY,
															j));
										}

										// The file label is passed through
										// NiceDataFormat.tryGetNiceString and compared without
										// regard to case.
										if (varValue
												.equalsIgnoreCase(NiceDataFormat
														.tryGetNiceString(refString))) {// found
																						// match
											okValue = true;
											if (asObs) {
												// The write position restarts at outK for each
												// match, so when several file entries share a name,
												// each writes the same new cells and the last one
												// wins.
												int tmpStartCol = outK;
												for (int k = 0; k < addColCount; k++) {
													if (ciModel.isTypeData(addingType, k)) {

														FastDecimal val = ciModel.getDoubleAt(
																j, k);

														originalMatrix.setValue(
																i, tmpStartCol++,
																val);
													}
												}
											} else {
												int tmpStartRow = outK;
												for (int k = 0; k < addColCount; k++) {
													if (ciModel.isTypeData(addingType, k)) {

														FastDecimal val = ciModel.getDoubleAt(
																k, j);

														originalMatrix.setValue(
																tmpStartRow++, i,
																val);
													}
												}
											}

										}

									}
								}
								// An entry with no match gets 0.0 in each new cell, written with
								// the extra true flag.
								if (!okValue) {// reset this values
									for (int j = 0; j < addN; j++) {
										if (asObs) {
											originalMatrix.setValue(i,
													outK + j, 0.0, true);
										} else {
											originalMatrix.setValue(outK + j,
													i, 0.0, true);
										}
									}
								}
							}

							originalMatrix.endUpdate();
							// Index -1 stands for the original data set, so it is extended
							// together with every derived set.
							for (int i = -1; i < dsContainer
									.getTreeNodeCount(); i++) {

								DataTreeInterface node;
								if (i < 0) {
									node = originalDataSet;
								} else {
									node = dsContainer.getTreeNodeAt(i);
								}

								if (node instanceof DataSet) {

									DataSet ds = (DataSet) node;
									// The info on the side that grows is extended: variables when
									// asObs, observations otherwise.
									AbstractDataInfo dsAdd = asObs ? ds
											.getVarDataInfo() : ds
											.getObsDataInfo();
									File rootFile = ciModel
											.getRootFolder();
									for (int j = 0; j < dsAdd.getGroupSize(); j++) {

										DataGroupValues values2 = dsAdd
												.getGroupColumnByIndex(j);
										for (int k = 0; k < values2
												.getColumnCount(); k++) {

											AbstractInnerColumn column = values2
													.getColumn(k);
											if (column == null)
												continue;
											String no_name = column.toString();
											// find it obs/var
											int obsCount = 2;
											// Non-data rows are named "VarID 1" for the primary
											// row and "VarID 2", "VarID 3" and so on for the
											// others in order; in the other direction, the name is
											// the header value in the primary row.
											for (int l = 0; l < addRowCount; l++) {
												if (!ciModel.isTypeData(
														foundType, l)) {
													String posibleName;
													if (asObs) {
														if (l == switchOffsetY) {
															posibleName = "VarID 1";
														} else {
															posibleName = "VarID "
																	+ (obsCount++);
														}
													} else {

														posibleName = ciModel.getValueAt(
																switchOffsetY,
																l).toString();
													}
													if (no_name
															.equalsIgnoreCase(posibleName)) {
														// found column to add
														// values to
														int startRowTmp = outK;
														// A column whose name matches gets addN blank
														// entries at outK and is filled from the file in the
														// same order as the matrix.
														column.insert(outK,
																addN);
														for (int m = 0; m < addColCount; m++) {
															if (ciModel.isTypeData(
																	addingType,
																	m)) {
																Object val;
																if (asObs) {
																	val = ciModel.getValueAt(
																			l, m);
																} else {
																	val = ciModel.getValueAt(
																			m, l);

																}

																// Image resource columns resolve the file value as a
																// path against the import's root folder.
																if (column instanceof InnerColumnImageResource) {
																	((InnerColumnImageResource) column)
																			.setValueFromPath(
																					rootFile,
																					startRowTmp++,
																					val.toString());
																} else {
																	column.setValue(
																			startRowTmp++,
																			val);
																}
															}
														}
													}

												}
											}

										}
									}
									ds.updateReferences();
									// Each set refreshes its references and raises an event on its
									// variable info, with a code that depends on the direction.
									ds.triggetDataInfoEvent(new DataInfoEvent(ds
											.getVarDataInfo(),
											asObs ? (byte) 10
													: (byte) 9));

								}
							}

							// A category transformation then marks entries as original or added; a
							// failure here is logged without undoing the copied data.
							try {
								// Create a new one using a transformation
								Category cat = (Category) originalDataSet
										.createModification(this, asObs ? "var"
												: "obs", "category");

								cat.setLayerName(DataTreeManager.getUniqueName(cat.getTreeParent(), "Filename"));
								InnerColumnClass inc = cat.getInnerColumn();
								ClassTypes classType = inc
										.getObject();
								classType.addString("Original");

								// The class name is the first imported file's name without its
								// last extension, so "scan.csv" gives "scan".
								String filename = importer.getFiles()[0]
										.getName();
								int tmp = filename.lastIndexOf(".");
								if (tmp >= 0)
									filename = filename.substring(0, tmp);

								classType.addString(filename);

								// Entries before outK get value 1 and the added ones value 2, next
								// to the two class names added in that order.
								for (int i = 0; i < inc.getSize(); i++) {
									if (i < outK) {
										inc.setValueShort(i, (short) 1);
									} else {
										inc.setValueShort(i, (short) 2);
									}

								}
								cat.updateClasses();

								// The category is applied through this progress manager.
								cat.applyTransformation(null, this);
							} catch (Exception e) {
								ErrorHandler.logAndReportException(e);
							}

							return null;
						}

					};

					manager.invokeLater();

				}

			}
		}

	}

	/**
	 * Only node references are cleared. Cell sizes, calibration, the include array and the
	 * properties keep their values.
	 */
	private void cleanUpChildLocal() {
		originalMatrix = null;
		originalDataSet = null;
		dsContainer = null;
		subModels = null;
		model = null;
		addedData = null;
		linkedDataSource = null;
	}

	/**
	 * The container only shows in the tree once it has children, so an empty one stays hidden.
	 */
	private void createAddedData() {
		addedData = new DataContainer("Calculated data",
				(byte) 16) {

			@Override
			public boolean isVisibleInTree() {
				return hasChildren();
			}

		};
		// does everybody know this node
		replaceNode(addedData, addedData, true);
	}

	/**
	 * this method loads data from the model into the matrix
	 * 
	 * @param manager
	 * @param sInfo
	 * @param createdMatrix
	 */
	private void loadDataFromModel(ProgressManager manager,
			CellIdentifierModel sInfo, AbstractDataMatrix createdMatrix) {

		// Copies values from the model into createdMatrix. Each loop uses index arrays from
		// getDataIndex for source positions (curCoord) and loop counters for compact destination
		// positions (fileCoord), with dataOrder deciding which axis each belongs to.
		int[][] mI = sInfo.getMatrixInfo();

		LayerMatrix layerMatrix = null;

		if (createdMatrix instanceof LayerMatrix) {
			layerMatrix = (LayerMatrix) createdMatrix;

		}

		createdMatrix.beginCalculations();

		AbstractDataMatrix[] araddMatrix = null;
		Matrix[] rawData = null;

		if (layerMatrix != null) {

			// For layered output, each layer's internal matrix is fetched, or created when
			// missing, so values can be written straight into it.
			araddMatrix = layerMatrix.getMatrixArray();
			rawData = new Matrix[araddMatrix.length];
			for (int i = 0; i < araddMatrix.length; i++) {

				rawData[i] = ((AbstractMVmatrix) araddMatrix[i])
						.getInternalMatrixPublic();

				if (rawData[i] == null) {
					rawData[i] = ((AbstractMVmatrix) araddMatrix[i])
							.createInternamMatrix();
				}

			}
		} else {
			araddMatrix = new AbstractDataMatrix[] { createdMatrix };
		}
		int[] dataOrder = sInfo.getDataOrder();

		// coordinates in the new data set and in the file
		int[] fileCoord = new int[3];
		int[] curCoord = new int[3];

		// vI, oI and lI are the positions that the variable, observation and layer axes take in
		// both coordinate arrays. Example: with order {0,1,2} and vIndex {2,5}, pT 1 writes
		// destination column 1 from source column 5.
		int vI = dataOrder[0];
		int oI = dataOrder[1];
		int lI = dataOrder[2];

		int[] vIndex = sInfo.getDataIndex(vI);
		int[] oIndex = sInfo.getDataIndex(oI);
		int[] lIndex = sInfo.getDataIndex(lI);

		if (sInfo.isMultiLayer()) {

			// With missing values, each value is read through a reused FastDecimal for the current
			// layer and written through the layer matrix's setValue, not the raw storage.
			if (sInfo.hasMissing()) {
				FastDecimal value = new FastDecimal();
				for (int pK = 0; pK < lIndex.length; pK++) {
					curCoord[lI] = lIndex[pK];
					fileCoord[lI] = pK;
					for (int pN = 0; pN < oIndex.length; pN++) {
						curCoord[oI] = oIndex[pN];
						fileCoord[oI] = pN;
						for (int pT = 0; pT < vIndex.length; pT++) {
							curCoord[vI] = vIndex[pT];
							fileCoord[vI] = pT;

							sInfo.setCurrentLayer(curCoord[2]);
							araddMatrix[fileCoord[2]]
									.setValue(fileCoord[0], fileCoord[1],
											sInfo.getDirectDoubleAtNoSync(
													curCoord[0], curCoord[1],
													value));
						}
						manager.incStep(vIndex.length);
					}
				}
			} else {
				// Layers are split across threads. Each thread uses its own coordinate arrays,
				// since the shared ones would be overwritten by the other threads.
				if (sInfo.supportMultiThread()) {
					final Matrix[] threadMatrix = rawData;
					new Threader() {

						@Override
						protected void doOp(boolean silent, int listFrom,
								int listTo) {
							// per thread coordinates
							int[] fileCoord = new int[3];
							int[] curCoord = new int[3];
							for (int pK = listFrom; pK < listTo; pK++) {
								curCoord[lI] = lIndex[pK];
								fileCoord[lI] = pK;
								for (int pN = 0; pN < oIndex.length; pN++) {
									curCoord[oI] = oIndex[pN];
									fileCoord[oI] = pN;
									for (int pT = 0; pT < vIndex.length; pT++) {
										curCoord[vI] = vIndex[pT];
										fileCoord[vI] = pT;
										threadMatrix[fileCoord[2]]
												.set(fileCoord[0],
														fileCoord[1],
														sInfo.getDirectDoubleAtNoMissing(
																curCoord[0],
																curCoord[1],
																curCoord[2]));
									}
								}
								// Each layer adds observations times variables steps, the same
								// total as the single-threaded path.
								manager.incStep(oIndex.length * vIndex.length);
							}

						}
					}.execute(lIndex.length);
				} else {// single threaded

					// This is the same raw write as the threaded path, with progress added per
					// observation.
					for (int pK = 0; pK < lIndex.length; pK++) {
						curCoord[lI] = lIndex[pK];
						fileCoord[lI] = pK;
						for (int pN = 0; pN < oIndex.length; pN++) {
							curCoord[oI] = oIndex[pN];
							fileCoord[oI] = pN;
							for (int pT = 0; pT < vIndex.length; pT++) {
								curCoord[vI] = vIndex[pT];
								fileCoord[vI] = pT;
								rawData[fileCoord[2]]
										.set(fileCoord[0], fileCoord[1],
												sInfo.getDirectDoubleAtNoMissing(
														curCoord[0],
														curCoord[1],
														curCoord[2]));
							}
							manager.incStep(vIndex.length);
						}
					}
				}
			}
		} else { // single matrix
			// For a single matrix, values come from getDoubleAt on the first two source
			// coordinates.
			for (int part = 0; part < lIndex.length; part++) {
				curCoord[lI] = lIndex[part];
				fileCoord[lI] = part;
				for (int pN = 0; pN < oIndex.length; pN++) {
					curCoord[oI] = oIndex[pN];
					fileCoord[oI] = pN;
					for (int pT = 0; pT < vIndex.length; pT++) {
						curCoord[vI] = vIndex[pT];
						fileCoord[vI] = pT;
						araddMatrix[fileCoord[2]].setValue(fileCoord[0],
								fileCoord[1], sInfo.getDoubleAt(curCoord[0],
										curCoord[1]));
					}
					manager.incStep(vIndex.length);
				}
			}
		}

		// add reference values as extra layers
		InnerColumnBoolean varBooleanInnerColumn = (InnerColumnBoolean) getDataGroup(
				Case.VARIABLES, 3)
				.getPrimaryColumn();

		// Each named reference value becomes an extra layer of the matrix size. Its variable's
		// include flag is cleared at the index the layer is about to take, for example 3 when
		// three layers exist.
		int fileK = sInfo.getColumnCount();
		int fileN = sInfo.getRowCount();
		for (int part = 0; part < sInfo.getReferenceValues(); part++) {

			String varName = sInfo.getReferenceName(part);
			if (varName != null) {
				AbstractDataMatrix newMatrix = sInfo.createSuitableMatrix(
						mI[0][0], mI[1][0]);
				int l = 0;
				for (int pT = 0; pT < fileK; pT++) {
					// pK restarts for each data column, so the data rows of file column pT fill
					// column l from row 0.
					int pK = 0;
					if (sInfo.isColumnTypeData(pT)) {

						for (int pN = 0; pN < fileN; pN++) {
							if (sInfo.isRowTypeData(pN)) {
								double value = sInfo.getReferenceValue(part,
										pN, pT).getValue();
								newMatrix.setValue(pK++, l, value);
							}

						}
						l++;
					}
				}

				varBooleanInnerColumn.setValueBool(
						createdMatrix.getMatrixCount(), false);
				addLayerMatrix(createdMatrix, newMatrix, varName);
			}

		}

		// This closes the beginCalculations bracket opened above, after the reference layers have
		// been added.
		createdMatrix.endCalculations();

	}

	public void setLinkedDataSource(AbstractDataSource linkedDataSource) {
		this.linkedDataSource = linkedDataSource;
	}

	public AbstractDataSource getLinkedDataSource() {
		return linkedDataSource;
	}

	public void setConvertTo(String type) {
		this.convertTo = type;

	}

	public String getConvertTo() {
		return convertTo;

	}

}
