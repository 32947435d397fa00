/*
 * Holds a set of typed columns that share one row count, for one node in the data tree. Subclasses
 * supply the column type through createInnerColumn and decide how a text value is stored through
 * addValue. A group can be a reference to another group. It then shares that group's column list,
 * forwards listener registration and events to it, and writes only a flag when saving. Column data
 * can be freed from memory and is loaded again by getVector before use. The first column added, or
 * the one loaded with the primary flag, becomes the primary column.
 */
package se.telsatia.map.datasetcontainer.datainfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.cleanup.CleanUpInterface;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeMemoryClass;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.event.DataGroupListener;
import se.telsatia.map.datasetcontainer.transform.TransformMatrix;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

@SuppressWarnings("unchecked")
public abstract class DataGroupValues <icType extends AbstractInnerColumn> extends DataTreeMemoryClass {

	/**
	 * Written as the "ver" property and passed to each column's Save; SaveDataLocal also copies it
	 * into version.
	 */
	public static final int SAVE_VERSION = 3;

	/**
	 * Column list; when this is a reference it is the same list object as the reference's, so
	 * changes show in both; null after cleanup or after ClearDataLocal.
	 */
	private List<icType> vector_cs = null;

	/**
	 * Row count shared by all columns; addDescription grows it, while clearAddedDescriptions and
	 * setRows set it.
	 */
	protected int rows = 0;

	private icType primaryColumn = null;

	/**
	 * Read from the "ver" property and handed to each column's Load, so columns can read older
	 * save layouts.
	 */
	protected int version = 0;

	protected boolean tableable = false;

	private DataGroupValues<icType> reference = null;

	/**
	 * -1 means unknown; ClearDataLocal stores the count here so getColumnCount can answer while
	 * the columns are not in memory.
	 */
	protected int columns = -1;

	/**
	 * Event type codes passed through triggerEvent to each DataGroupListener.
	 */
	public static final byte ADDEVENT=0;

	public static final byte REMOVEEVENT=1;

	public static final byte UPDATEEVENT=2;

	public static final byte HOLDOBJECTEVENT=3;

	/**
	 * Only used when this is not a reference; cleanUpChild sets it to null, after which
	 * addListener does nothing.
	 */
	private List<DataGroupListener> listeners = new ArrayList<DataGroupListener>();

	private CellIdentifierModel ciModel = null;

	private boolean isObs;

	/**
	 * Starts a non-reference group with an empty column list; columns stays -1.
	 */
	public DataGroupValues(int rows, boolean tableable) {
		super("DataGroupValues");
		this.rows = rows;
		this.tableable = tableable;
		vector_cs = new Vector<icType>();
	}

	/**
	 * Restores the settings written by SavePropertyLocal; the column data itself comes later
	 * through load or LoadDataLocal.
	 */
	public DataGroupValues(RandomInputStream stream, MapProperty prop) throws IOException {
		super(stream, prop);
		reference = (DataGroupValues) prop.resolveNodeFromName(stream, "ref");
		ciModel = (CellIdentifierModel) prop.resolveNodeFromName(stream, "model");
		// A reference shares its target's list (getVector may load the target first); otherwise an
		// empty list waits for LoadDataLocal.
		if (reference == null)
			vector_cs = new Vector<icType>();
		else
			vector_cs = reference.getVector();
		rows = prop.getPropertyInt("rows");
		tableable = prop.getPropertyBoolean("ta");
		// Defaults to -1 when no saved count exists.
		columns = prop.getPropertyInt("cols", -1);
		isObs = prop.getPropertyBoolean("isobs");
		version = prop.getPropertyInt("ver");
	}

	/**
	 * addColumn(String) passes -1 rows and LoadDataLocal passes a null title and 0 rows, so
	 * implementations must accept both.
	 */
	public abstract icType createInnerColumn(String title, CellIdentifierModel ciModel, int rows);

	public icType addColumn() {
		return addColumn((String) null);
	}

	/**
	 * When no primary exists, the column is made primary before it is appended, so
	 * setPrimaryColumn does not move it; then ADDEVENT is fired.
	 */
	public icType addColumn(icType column) {
		if (primaryColumn == null)
			setPrimaryColumn(column);
		// The double cast through the raw type lets this be passed as a parent of the base column
		// type.
		column.setParent((DataGroupValues<AbstractInnerColumn>) (DataGroupValues) this);
		getVector().add(column);
		triggerEvent(column, ADDEVENT);
		return column;
	}

	/**
	 * A reference forwards to its target, which may forward again, so only the group that owns the
	 * list notifies listeners; events for a column that reports isUpdating are dropped.
	 */
	public void triggerEvent(AbstractInnerColumn column, byte type) {
		if (reference == null) {
			if (column.isUpdating() == false)
				for (DataGroupListener dgl : listeners)
					dgl.dataGroupChanged(column, type);
		} else
			reference.triggerEvent(column, type);

	}

	/**
	 * Registers on the owning group; a listener already present is not added twice.
	 */
	public void addListener(DataGroupListener dgl) {
		if (reference == null) {
			if (listeners != null && !listeners.contains(dgl))
				listeners.add(dgl);
		} else
			reference.addListener(dgl);
	}

	@Override
	protected void cleanUpChild() {
		// A reference drops its pointer first so cleanUpVector does not clean up and clear the
		// list its target still owns.
		if (reference != null)
			vector_cs = null;
		cleanUpVector();
		primaryColumn = null;
		reference = null;
		if (listeners != null) {
			listeners.clear();
			listeners = null;
		}
		ciModel = null;
	}

	/**
	 * Add a column last, the algorithm will add to the end.
	 * 
	 * @param name
	 *            - the name of the column
	 */
	public icType addColumn(String name) {
		// A null name becomes the one-based position, e.g. with 2 columns the new one is named
		// "3".
		if (name == null)
			name = String.valueOf(getVector().size() + 1);
		return addColumn(createInnerColumn(name, null, -1));
	}

	/**
	 * Add a column last, the algorithm will add to the end.
	 * 
	 * @param name
	 *            - the name of the column
	 * @param ciModel
	 *            - the cell identifer model for its data
	 */
	public icType addColumn(String name, CellIdentifierModel ciModel, int rows, boolean isObs) {
		if (name == null)
			name = String.valueOf(getVector().size() + 1);
		// The model is stored, and isObs taken, only when the model reports itself as a data
		// source; otherwise the model still reaches the new column.
		if (ciModel != null)
			if (ciModel.isDataSource()) {
				setDataSource(ciModel);
				this.isObs = isObs;
			}
		return addColumn(createInnerColumn(name, ciModel, rows));
	}

	public void setDataSource(CellIdentifierModel ciModel) {
		this.ciModel = ciModel;
	}

	/**
	 * Appends the given values as new rows to every column.
	 */
	public void addDescription(String[] values, boolean isDirty) {
		// E.g. rows 10 and 3 values: rows becomes 13, every column grows by 3, and values[0..2] go
		// to rows 10, 11 and 12 of each column.
		int oldRows = getRows();
		this.rows += values.length;
		int size = getColumnCount();
		for (int i = 0; i < size; i++) {
			icType column = getInnerColumn(i);
			column.setSize(column.getSize() + values.length);
			for (int j = 0; j < values.length; j++)
				addValue(column, oldRows + j, values[j], isDirty);
		}
	}

	public abstract void addValue(icType column, int aRow, String value, boolean isDirty);

	@Override
	public void beginUpdate() {
	}

	/**
	 * Truncates every column to the given count; passing the count from before addDescription
	 * removes the rows it added.
	 */
	public void clearAddedDescriptions(int rows) {
		for (int i = 0; i < getColumnCount(); i++) {
			icType column = getInnerColumn(i);
			column.setSize(rows);
		}
		this.rows = rows;
	}

	/**
	 * Clones all values in descriptions
	 * 
	 * @param reference
	 *            - the reference the clone should use if this is a reference
	 * @return - a new DataDescription cloned from this
	 */
	public DataGroupValues<icType> cloneThis(DataGroupValues<icType> reference) {
		// The subclass makes an empty group with the same row count. When this is a reference and
		// a target is given, the clone shares that target's list. Otherwise each column is cloned
		// for the new owner and appended in order. addColumn makes the first appended column
		// primary, so setParentPrimary then restores the primary flag of the column that was
		// primary here.
		DataGroupValues<icType> toReturn = cloneThis();
		toReturn.setObs(isObs());
		if (isReference() && reference != null) {
			toReturn.makeReference(reference);
		} else {
			for (int i = 0; i < getColumnCount(); i++) {
				icType tmp = getInnerColumn(i);
				icType copy = toReturn.addColumn((icType) tmp
						.clone(toReturn));
				if (tmp.isPrimary())
					copy.setParentPrimary();
			}
		}
		return toReturn;
	}

	protected abstract DataGroupValues<icType> cloneThis();

	public void endUpdate(icType column) {
		if (column != null)
			triggerEvent(column, DataGroupValues.UPDATEEVENT);
	}

	public icType getColumn(int num) {
		List<icType> vecTmp = getVector();
		// An index past the end returns null.
		if (vecTmp == null || num >= vecTmp.size())
			return null;
		return vecTmp.get(num);
	}

	public int getColumnCount() {
		// While the data is freed and a count was saved, this answers without loading; otherwise
		// it loads and counts, and gives 0 if no list exists.
		if (vector_cs == null && columns != -1)
			return columns;
		checkAndLoadIntoMemory();
		if (vector_cs == null)
			return 0;
		return vector_cs.size();
	}

	public String getColumnName(int aPos) {
		List<icType> vecTmp = getVector();
		if (vecTmp == null || aPos >= vecTmp.size())
			return "N/A";
		// The name is the column's toString; an index past the end gives "N/A".
		return String.valueOf(vecTmp.get(aPos));
	}

	public int getColumnType(int aPos) {
		return -1;
	}

	public DataSet getDataSet() {
		Object tmp = getTreeParent();
		if (tmp instanceof DataSet)
			return (DataSet) tmp;
		return null;
	}

	/**
	 * When the column is not found, the result is -1.
	 */
	public int getIndexOf(AbstractInnerColumn col) {
		int i;
		int size = getColumnCount();
		// Compares with equals and returns the first match.
		for (i = 0; i < size; i++) {
			icType tmp = getInnerColumn(i);
			if (tmp.equals(col))
				return i;
		}
		return -1;
	}

	@Override
	public String getInformation() {
		StringBuilder toReturn = new StringBuilder("<HTML><BODY>");
		toReturn.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
		toReturn.append("<TR><TD>Columns:</TD><TD>" + getColumnCount() + "</TD></TR>");
		toReturn.append("<TR><TD>Rows:</TD><TD>");
		toReturn.append(this.getRows());
		toReturn.append("</TD></TR>");
		toReturn.append("<TR><TD>Data:</TD><TD>");
		// isLoaded decides whether the summary says "In memory" or "On disk".
		toReturn.append(isLoaded() ? "In memory" : "On disk");
		toReturn.append("</TD></TR>");
		toReturn.append("</TABLE></BODY></HTML>");
		return toReturn.toString();
	}

	public icType getInnerColumn(int col) {
		int size = getColumnCount();
		// The range check can use the saved count, so getVector may still find no list and null is
		// returned.
		if (size < 0 || col >= size || col < 0)
			return null;
		getVector();
		if (vector_cs != null)
			return vector_cs.get(col);
		return null;
	}

	public icType getInnerColumnByName(String name) {
		for (int i = 0; i < getColumnCount(); i++) {
			AbstractInnerColumn aic = getInnerColumn(i);
			// Both names have spaces removed and are compared ignoring case, e.g. "Sample Id"
			// matches "sampleid"; the first match wins.
			if (aic != null && EvinceScriptCommands.removeSpace(aic.toString()).equalsIgnoreCase(EvinceScriptCommands.removeSpace(name)))
			return (icType) aic;
		}
		return null;
	}

	@Override
	public byte getNodeType() {
		return 9;
	}

	public int getOriginalRows() {
		// Without a parent the current row count is used; otherwise the parent, cast to
		// AbstractDataInfo, gives its original size.
		if (getTreeParent() == null)
			return rows;
		return ((AbstractDataInfo) getTreeParent()).getOriginalSize();
	}

	public icType getPrimaryColumn() {
		checkAndLoadIntoMemory();
		return primaryColumn;
	}

	public DataGroupValues getReference() {
		return reference;
	}

	public int getRows() {
		return rows;
	}

	public int getSaveVersion() {
		return version;
	}

	public String getScript(String aParamenterName, String ownerName) {
		return "";
	}

	public TransformMatrix getTransformMatrix() {
		DataTreeInterface dti = getTreeParent();
		if (dti instanceof AbstractDataInfo)
			return ((AbstractDataInfo) dti).getTransformMatrix();
		return null;

	}

	public Object getValue(int row, int col) {
		icType column = getInnerColumn(col);
		// A missing column or out-of-range row yields the row number as text, e.g. getValue(5, 99)
		// with fewer columns returns "5".
		if (column != null && row < column.getSize() && row >= 0)
			return column.getValue(row);
		return String.valueOf(row);
	}

	public boolean hasColumnName(String name) {
		for (AbstractInnerColumn dtm : getVector()) {
			// Exact match ignoring case only; spaces are not removed here, unlike
			// getInnerColumnByName.
			if (dtm.toString().equalsIgnoreCase(name))
				return true;
		}
		return false;
	}

	public int indexOfColumn(icType inner) {
		return getVector().indexOf(inner);
	}

	/**
	 * @return - true if the tree parent is of tree type 0, otherwise the
	 *         stored observation flag.
	 */
	public boolean isObs() {
		// A parent of tree type 0 forces true; otherwise the stored flag is returned.
		DataTreeInterface dti = getTreeParent();
		if (dti != null)
			if (dti.getTreeType() == 0)
				return true;
		return isObs;
	}

	public boolean isPrimaryColumn(int aColumn) {
		return getInnerColumn(aColumn).isPrimary();
	}

	public boolean isReference() {
		return reference != null;
	}

	@Override
	public boolean isSupportClearMemory() {
		return true;
	}

	public boolean isTableble() {
		return tableable;
	}

	@Override
	public boolean isVisibleInTree() {
		return false;
	}

	public boolean isY(int aColumn) {
		DataTreeInterface dti = getTreeParent();
		if (dti instanceof VariablesInfo)
			return ((VariablesInfo) dti).isY(aColumn);
		return false;
	}

	public void load(RandomInputStream stream, DataGroupValues<icType> ref) throws IOException {
		// Reads the flag that save wrote; if it is set this becomes a reference sharing ref's list
		// (a null ref leaves the list unchanged), otherwise the columns are read.
		boolean isLoadRef = stream.ReadBlockBoolean();
		if (isLoadRef) {
			reference = ref;
			if (reference != null)
				vector_cs = reference.getVector();
		} else
			LoadDataLocal(stream);
	}

	public void makeReference(DataGroupValues<icType> ref) {
		reference = ref;
		// ref must be non-null; the old list is replaced, not merged.
		vector_cs = reference.getVector();
	}

	public void removeAllColumns() {
		//Removes all columns
		checkAndLoadIntoMemory();
		if (vector_cs != null) {
			// Fires no events; for a reference the shared list of the target is emptied as well.
			for (AbstractInnerColumn aic : vector_cs)
				aic.cleanUp();
			vector_cs.clear();
		}
	}

	public void removeColumn(AbstractInnerColumn column) {
		// REMOVEEVENT is fired even when the column was not in the list.
		getVector().remove(column);
		triggerEvent(column, REMOVEEVENT);
	}

	public void removeListener(DataGroupListener dgl) {
		if (reference == null && listeners != null)
			listeners.remove(dgl);
		else if (reference != null)
			reference.removeListener(dgl);
	}

	public void save(RandomOutputStream stream) throws IOException {
		// The flag must come first because load reads it before deciding whether columns follow.
		stream.WriteBlockBoolean(isReference());
		SaveDataLocal(stream);
	}

	@Override
	protected void ClearDataLocal() throws IOException {
		// References keep the shared list; others remember the column count, then free the column
		// data and primary.
		if (isReference() == false) {
			columns = vector_cs.size();
			cleanUpVector();
			primaryColumn = null;
		}
	}

	private void cleanUpVector() {
		if (vector_cs != null) {
			for (AbstractInnerColumn aic : vector_cs)
				aic.cleanUp();
			vector_cs.clear();
		}
		vector_cs = null;
		// After the columns, the node's own entries are cleaned up from last to first, then
		// removed.
		for (int i = size() - 1; i >= 0; i--) {
			Object cui = get(i);
			if (cui instanceof CleanUpInterface)
				((CleanUpInterface) cui).cleanUp();
		}
		clear();
	}

	@Override
	protected void LoadDataLocal(RandomInputStream stream) throws IOException {
		// Reads the count, then creates each column with the stored model and loads it using the
		// saved version. A column flagged primary becomes primaryColumn, and the last flagged one
		// wins. If none is flagged, the last loaded column is made primary without being moved. A
		// count of 0 leaves no primary.
		if (isReference() == false) {
			vector_cs = new Vector<icType>();
			int size = stream.ReadBlockInt();
			AbstractInnerColumn mdcs = null;
			for (int i = 0; i < size; i++) {
				mdcs = (AbstractInnerColumn) createInnerColumn(null, ciModel,
						0);
				if (mdcs != null) {
					mdcs.Load(stream, version);
					if (mdcs.isPrimary())
						primaryColumn = (icType) mdcs;
					vector_cs.add((icType) mdcs);
				}
			}
			if (mdcs != null && primaryColumn == null)
				setPrimaryColumn((icType) mdcs);
		}
	}

	@Override
	protected void SaveDataLocal(RandomOutputStream stream) throws IOException {
		if (isReference() == false) {
			// Sets version so later loads in this session match the layout just written.
			version = SAVE_VERSION;
			int size = getColumnCount();
			stream.WriteBlockInt(size);
			for (int i = 0; i < size; i++) {
				AbstractInnerColumn adc = getInnerColumn(i);
				adc.Save(stream, version);
			}
		}
	}

	@Override
	protected void SavePropertyLocal(RandomOutputStream rof) throws IOException {
		// The keys must match those read in the stream constructor.
		rof.writePropertyNode("ref", reference);
		rof.writePropertyNode("model", (AbstractDataSource) ciModel);
		rof.writePropertyInt("rows", rows);
		rof.writePropertyBoolean("ta", tableable);
		// getColumnCount may load the data to count it.
		rof.writePropertyInt("cols", getColumnCount());
		rof.writePropertyBoolean("isobs", isObs);
		rof.writePropertyInt("ver", SAVE_VERSION);
	}

	public void setColumnName(int col, String name) {
		((AbstractInnerColumn) getVector().get(col)).setName(name);
	}

	public void setObs(boolean isObs) {
		this.isObs = isObs;
	}

	/**
	 * Marks the column as primary. When an earlier primary column is
	 * replaced, the new one is moved to the front of the columns.
	 * 
	 * @param column
	 */
	public void setPrimaryColumn(icType column) {
		if (column.equals(primaryColumn) == false) {
			if (primaryColumn != null) {
				primaryColumn.setPrimary(false);
				List<icType> vector = getVector();
				vector.remove(column);
				vector.add(0, column);
			}
			column.setPrimary(true);
			primaryColumn = column;
		}
	}

	public void setPrimaryColumn(int prim) {
		AbstractInnerColumn aic = getInnerColumn(prim);
		// An invalid index is ignored.
		if (aic != null)
			setPrimaryColumn((icType) aic);
	}

	public void setRows(int rows) {
		this.rows = rows;
		// This local count shadows the field; every column is resized to the new row count.
		int columns = getColumnCount();
		for (int i = 0; i < columns; i++) {
			AbstractInnerColumn aic = getInnerColumn(i);
			if (aic != null)
				aic.setSize(rows);
		}
	}

	public void setValue(int row, int col, String value) {
		AbstractInnerColumn column = getInnerColumn(col);
		// Only string columns take the value; others stay unchanged.
		if (column instanceof InnerColumnString)
			((InnerColumnString) column).setValue(row, value);
	}

	private List<icType> getVector() {
		// Internal access goes through here so freed data is loaded first; the result may still be
		// null after cleanup.
		checkAndLoadIntoMemory();
		return vector_cs;
	}
}
