package se.telsatia.map.datasetcontainer.datainfo;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.varinfo.Datatype;
import se.telsatia.map.datasetcontainer.datainfo.varinfo.XYclass;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

/**
 * VariablesInfo contains the specific data for each variable.
 * 
 */
public class VariablesInfo extends AbstractDataInfo {

	/**
	 * Reads a stored variables tree from the stream, taking settings from an existing info object.
	 */
	public VariablesInfo(RandomInputStream ris, AbstractDataInfo base) throws IOException {
		super(ris, base);
	}
	
	public VariablesInfo(RandomInputStream ris, MapProperty property) throws IOException {
		super(ris, property);
	}
	
	/**
	 * Create default groups.
	 */
	public VariablesInfo(int rows) {
		this(rows, true, 0);
	}

	/**
	 * Create default groups for a specific group id.
	 * @param rows the number of columns for this data
	 */
	public VariablesInfo(int rows, int groupID) {
		this(rows, true, groupID);
	}
	
	/**
	 * Passing false for defaultGroupValues skips the default X/Y and Datatype columns, so clone
	 * can add copied groups without getting duplicates.
	 */
	private VariablesInfo(int rows, boolean defaultGroupValues, int groupID) {
		super(rows, defaultGroupValues, groupID);
		if (defaultGroupValues) {
			addColumn("X/Y", 3);
			addColumn("Datatype", 6);
		}
	}

	@Override
	public Object clone() {
		// The clone is built without default columns; the copied group values are then attached as
		// tree nodes.
		VariablesInfo clone = new VariablesInfo(getRowCount(), false, getGroupID());
		DataGroupValues[] old = super.cloneDataGroupValues();
		for (DataGroupValues dgv : old) {
			clone.addTreeNode(dgv);
		}
		return clone;
	}
	
	@Override
	public void createDataFromModel(CellIdentifierModel editorModel, ProgressManager progressManager, int dataSourceRow, int dataSourceColumn) {
		// Group type 3 is the XY group
		XYclass xyClass = (XYclass) getGroupColumnByType(3);
		InnerColumnBooleanIncExc incluedes = (InnerColumnBooleanIncExc) xyClass.getPrimaryColumn();
		// The original row count is set only while the Y flags are written and reset to 0
		// afterwards, so these edits are made against the full editor column count.
		incluedes.setOrignalRows(editorModel.getColumnCount());
		
		// Select test variables (i.e. X or Y)
		int dataPos = 0;
		for (int column = 0; column < editorModel.getColumnCount(); column++) {
			if (editorModel.isColumnTypeData(column)) {
				// Column type 10 marks a Y variable
				if (editorModel.getColumnType(column) == 10) {
					xyClass.setIncluded(dataPos, false);
				}
				dataPos++;
			}
		}
		
		incluedes.setOrignalRows(0);

		// Read data from model
		int varNumber = 2;
		for (int row = 0; row < editorModel.getRowCount(); row++) {
			int rowType = editorModel.getRowType(row);
			progressManager.incStep();
			Object dataReference = null;
			if (dataSourceColumn != -1) {
				dataReference = editorModel.getValueAt(row, dataSourceColumn);
			}
			AbstractInnerColumn innerColumn = createInnerColumn(rowType,
					dataSourceRow == row, (String) dataReference, editorModel, row, false);
			if (innerColumn == null) {
				continue;
			}
			// Row type 3 holds class data
			if (rowType == 3) {
				createClasses(editorModel, innerColumn, row, (String) dataReference);
			} else {
				// When the model is a data source, only class rows are read; description rows are
				// skipped.
				if (editorModel.isDataSource()) {
					continue;
				}
				InnerColumnString innerStringColumn = (InnerColumnString) innerColumn;
				if (dataSourceRow == row) {
					innerStringColumn.setName("VarID 1");
				} else {
					innerStringColumn.setName("VarID " + varNumber++);
				}
				createDescriptions(editorModel, innerStringColumn, row,
						rowType == 0);
			}
		}
	}
	
	/**
	 * Adds a column with data identifiers. If no such data has been selected,
	 * create a default one.
	 * 
	 * @param string
	 *            The data source.
	 * @param row
	 *            The variable number.
	 * @param data
	 *            The data in string format.
	 */
	private static void addVarValue(AbstractInnerColumn<String> string, String data, int row) {
		// An empty identifier becomes "Var[n]", for example row 4 gives "Var[4]"; data must not be
		// null.
		if (data.length() == 0) {
			string.setValue(row, "Var[" + row + "]");
		} else {
			string.setValue(row, data); 
		}

	}
	
	@Override
	public int getDataType() {
		return 1;
	}
	
	@Override
	public int[] getRef(boolean xyStatus) {
		// The lists are built in two passes: the first counts the matches so the array gets its
		// exact size, and the second fills it.
		XYclass ys = (XYclass) getGroupColumnByType(3);
		// Group type 1 is the include/exclude group
		IncExclude includes = (IncExclude) getGroupColumnByType(1);
		InnerColumnBoolean bi = includes.getPrimaryColumn();
		InnerColumnBoolean xyPrimary = ys.getPrimaryColumn();
		int collect = 0;
		for (int i = 0; i < bi.getSize(); i++) {
			if (bi.getValueBool(i)) {
				if (xyPrimary.getValueBool(i) == xyStatus) {
					collect++;
				}
			}
		}
		// Returns null, not an empty array, when no included variable has the requested XY status.
		if (collect > 0) {
			int[] ref = new int[collect];
			for (int i = 0, setPos = 0; i < bi.getSize(); i++) {
				if (bi.getValueBool(i)) {
					if (xyPrimary.getValueBool(i) == xyStatus) {
						ref[setPos++] = i;
					}
				}
			}
			return ref;
		} else {
			return null;
		}
	}	

	@Override
	public byte getTreeType() {
		return 1;
	}
	
	/**
	 * Without an XY group, every variable counts as X.
	 */
	public boolean isX(int column) {
		XYclass xyClass = (XYclass) getGroupColumnByType(3);
		if (xyClass != null) {
			return xyClass.isIncluded(column);
		} else {
			return true;
		}
	}
	
	public boolean isY(int column) {
		return !isX(column);
	}
	
	/**
	 * Set all data in the selected vector to Y/X status
	 * 
	 * @param selected
	 *            Data that should get a XY status
	 */
	public void setXY(int[] selected, boolean status) {
		XYclass xyClass = (XYclass) getGroupColumnByType(3);
		IncExclude includes = (IncExclude) getGroupColumnByType(1);
		int lastIndex = 0; 
		// Integer.MAX_VALUE works as an open-ended marker: every variable from the last index
		// given up to the end is set. For example {2, MAX_VALUE} sets variables 2 onward.
		for (int i = 0; i < selected.length; i++) {
			if (selected[i] == Integer.MAX_VALUE) {
				for (int p = lastIndex; p < xyClass.getRows(); p++) {
					xyClass.setIncluded(p, status);
					// Any variable given an XY status is also included.
					includes.setIncluded(p, true);
				}
				break;
			} else {
				lastIndex = selected[i];
				xyClass.setIncluded(lastIndex, status);
				includes.setIncluded(lastIndex, true);
			}
		}
	}

	@Override
	public String toString() {
		return "Variables";
	}

	@Override
	protected void createGroupValues(int rows) {
		// The XY and Datatype groups are added after the base groups; getGroupColumnByType looks
		// them up by type, not by position.
		super.createGroupValues(rows);
		addTreeNode(new XYclass(rows));
		addTreeNode(new Datatype(rows));
		addTreeNode(new Smiles(rows));
		addTreeNode(new DNAclass(rows));
	}
	
	/**
	 * Create class arrays.
	 * 
	 * @param editorModel
	 *            Data source.
	 * @param classTypeNode
	 *            InnerColumn containing class data.
	 * @param row
	 *            Class number.
	 * @param definedName
	 *            The data source reference for this row or null.
	 */
	private void createClasses(CellIdentifierModel editorModel,
			AbstractInnerColumn classTypeNode, int row, String definedName) {
		int numRows = editorModel.getColumnCount();
		
		InnerColumnString classNameNode = (InnerColumnString) createInnerColumn(0, false, definedName, editorModel, row, false);
		// Create names for classes
		if (!editorModel.isDataSource()) {
			int dataPosition = 0;
			for (int column = 0; column < editorModel.getColumnCount(); column++) {
				if (editorModel.isColumnTypeData(column)) {
					addVarValue(classNameNode, editorModel
							.getValueAt(row, column).toString(), dataPosition++);
				}
			}
		}
		

		// Read class dictionary
		ClassTypes dict = ((InnerColumnClass) classTypeNode).getObject();
		// Every class label goes into the dictionary before any indices are stored, so each value
		// is looked up in the finished dictionary.
		for (int i = 0; i < numRows; i++) {
			if (editorModel.isColumnTypeData(i)) {
				dict.addSorted((String) editorModel.getValueAt(row, i));
			}
		}

		// Read class data
		InnerColumnClass classData = (InnerColumnClass) classTypeNode;
		int rowNumber = 0;
		for (int i = 0; i < editorModel.getColumnCount(); i++) {
			if (editorModel.isColumnTypeData(i)) {
				String data = (String) editorModel.getValueAt(row, i);
				int ref = dict.getTypeDescriptionIndex(data);
				// rowNumber counts only data columns, so class indices follow variable order.
				classData.setValueShort(rowNumber++, (short) ref);
			}
		}
	}

	/**
	 * Create VariableDescription -arrays.
	 * 
	 * @param editorModel
	 *            Data source.
	 * @param descriptionNode
	 *            Pointer to the stored data.
	 * @param row
	 *            Description number in model.
	 * @param nameDescription
	 *            True if the row contains the variable names.
	 */
	private void createDescriptions(CellIdentifierModel editorModel,
			InnerColumnString descriptionNode, int row, boolean nameDescription) {
		int numRows = editorModel.getColumnCount();
		// Read descriptions
		int j = 0;
		for (int i = 0; i < numRows; i++) {
			if (editorModel.isColumnTypeData(i)) {
				if (nameDescription) {
					// Only the name row uses addVarValue, which fills in a default name when a
					// cell is blank.
					addVarValue(descriptionNode, String.valueOf(editorModel.getValueAt(row, i)), j++);
				} else {
					descriptionNode.setValue(j++, String.valueOf(editorModel.getValueAt(row, i)));
				}
			}
		}
	}
}
