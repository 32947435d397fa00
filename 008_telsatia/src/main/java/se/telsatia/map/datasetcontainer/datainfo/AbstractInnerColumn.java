/*
 * Holds one column of a DataGroupValues, optionally backed by an AbstractDataSource. Indexes below
 * the source's data row count (when the parent is obs) or data column count (otherwise) are read
 * from and written to the source at dsIndex. Higher indexes are shifted down by that count and
 * handed to the subclass's abstract *Local storage methods. Row count and transform matrix come
 * from the parent, and Save and Load write and read the same field order before delegating to
 * SaveLocal and LoadLocal.
 */
package se.telsatia.map.datasetcontainer.datainfo;

import java.io.IOException;
import java.io.Serializable;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.cleanup.CleanUpClass;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.datasetcontainer.BasicTreeInterface;
import se.telsatia.map.datasetcontainer.transform.TransformMatrix;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public abstract class AbstractInnerColumn<type> extends CleanUpClass implements
		BasicTreeInterface, Cloneable, Serializable {
	protected DataGroupValues parent = null;
	private String descr;
	private boolean primary = false;
	/**
	 * Set only when the constructor's model reports isDataSource; otherwise null, and every index
	 * goes to local storage.
	 */
	protected AbstractDataSource ciModel = null;
	/**
	 * Position of this column inside the source: the column argument of getRowValueAt and the row
	 * argument of getColumnValueAt.
	 */
	private int dsIndex = -1;
	/**
	 * Filled on first use by getOriginatingRow or getType together with isobs; while the parent
	 * has no matrix it stays null and is looked up again on each call.
	 */
	private TransformMatrix cacheMatrix;
	private boolean isobs;
	private boolean isupdating = false;
	/**
	 * Value class from getGenericSuperClass, fetched on the first setValue without a data source.
	 */
	private Class ctypecache = null;

	
	public AbstractInnerColumn(String name, DataGroupValues parent,
			CellIdentifierModel ciModel, int dsIndex) {
		super("ic");
		this.descr = name;
		this.parent = parent;
		if (ciModel != null)
			if (ciModel.isDataSource()) {
				this.ciModel = (AbstractDataSource) ciModel;
			}
		this.dsIndex = dsIndex;
	}

	public void beginUpdate() {
		isupdating = true;
	}


	/**
	 * creates a clone of this column; the DataSource, if any, is shared and
	 * not cloned
	 */
	public AbstractInnerColumn<type> clone(DataGroupValues parent) {

		AbstractInnerColumn<type> clone = null;
		// With a new parent the clone is created under it and that parent is given the same data
		// source; with null the clone points at this column's parent.
		if (parent != null) {
			clone = createNew(getName(), parent, ciModel, dsIndex);

			if (this.ciModel != null)
				parent.setDataSource(ciModel);
		} else
			clone = createNew(getName(), this.parent, ciModel, dsIndex);

		clone.setPrimary(this.isPrimary());
		return clone;
	}

	public void endUpdate() {
		// Type 2 is the event type passed to the parent when no type is given.
		endUpdate((byte) 2);
	}

	public void endUpdate(byte type) {
		isupdating = false;
		// Needs a non-null parent.
		parent.triggerEvent(this, type);
	}

	public Object get(String name) throws Exception {

		// Only the key "name" is recognised, in any case; any other key throws.
		if (name.equalsIgnoreCase("name")) {
			return this.toString();
		}

		throw new Exception("No such type: " + name);

	}

	public AbstractDataInfo getDataInfo() {
		if (this.parent != null)
			if (parent.getTreeParent() instanceof AbstractDataInfo)
				return (AbstractDataInfo) parent.getTreeParent();

		return null;
	}

	public int getDataSourceIndex() {
		return dsIndex;
	}

	/**
	 * Uses the same split as getValue: with 5 source data rows and an obs parent, row 7 becomes 2.
	 */
	public FastDecimal getDoubleAt(int row, FastDecimal valueholder) {
		if (ciModel != null) {
			if (parent.isObs()) {
				if (row < ciModel.getDataRowCount()) {
					return valueholder.parseString(ciModel.getRowValueAt(row, dsIndex).toString());
				}
				row -= ciModel.getDataRowCount();
			} else {
				if (row < ciModel.getDataColumnCount()) {
					return valueholder.parseString(ciModel.getColumnValueAt(dsIndex, row).toString());
				}
				row -= ciModel.getDataColumnCount();
			}

		}

		// The shifted index is compared against the parent's row count, not getSizeLocal; past it,
		// valueholder is set to the shifted index itself.
		if (row < getSize()) {
			return getDoubleLocal(row, valueholder);
		} else
			valueholder.setValue(row);
		return valueholder;
	}

	public abstract Class getGenericSuperClass();

	public String getName() {
		return descr;
	}

	public DataGroupValues getParent() {
		return parent;
	}

	public int getParentIndexOf() {
		if (parent == null)
			return -1;
		return parent.getIndexOf(this);
	}

	public int getSize() {
		if (parent == null)
			return 0;
		return parent.getRows();
	}

	public TransformMatrix getTransformMatrix() {
		if (parent != null) {
			return parent.getTransformMatrix();
		}
		return null;

	}

	public Object getValue(int row) {
		if (ciModel != null) {
			if (parent.isObs()) {
				if (row < ciModel.getDataRowCount()) {
					return ciModel.getRowValueAt(row, dsIndex);
				}
				row -= ciModel.getDataRowCount();
			} else {
				if (row < ciModel.getDataColumnCount()) {
					return ciModel.getColumnValueAt(dsIndex, row);
				}
				// An index beyond the source range addresses local storage, so a source with 10
				// data columns gives local row 3 for row 13.
				row -= ciModel.getDataColumnCount();
			}
		}
		// Past local storage the shifted index is returned as text, so row 13 with 10 source
		// columns and 2 local values gives "3".
		if (row < getSizeLocal())
			return getValueLocal(row);
		return String.valueOf(row);
	}

	public boolean hasSiblings() {
		if (parent != null) {
			return parent.getColumnCount() > 1;
		}
		return false;
	}

	/**
	 * Only count is reduced by the source size, not index: insert(0, 12) with 10 source columns
	 * calls insertLocal(0, 2).
	 */
	public void insert(int index, int count) {
		if (ciModel != null) {
			if (parent.isObs()) {
				count -= ciModel.getDataRowCount();
			} else {
				count -= ciModel.getDataColumnCount();
			}
		}
		insertLocal(index, count);
	}

	/**
	 * Tests for DataSource, identifies the end-to-end columns. useful when
	 * filtering export.
	 */
	public boolean isDataSource() {
		return ciModel != null;
	}

	public boolean isPrimary() {
		return primary;
	}

	public boolean isUpdating() {
		return isupdating;
	}

	public boolean isY(int index) {
		if (parent != null)
			return parent.isY(index);
		return false;
	}

	public void Load(RandomInputStream ris, int version) throws IOException {

		// The data-source flag is read only for version 1 and later; version 0 or a false flag
		// clears ciModel, and a true flag restores dsIndex but leaves ciModel as it is.
		if (version >= 1 && ris.ReadBlockBoolean()) {
			this.dsIndex = ris.ReadBlockInt();
		} else {
			this.ciModel = null;
		}

		descr = ris.ReadBlockUTF();
		primary = ris.ReadBlockBoolean();
		LoadLocal(ris, version);
	}

	public abstract void removeIndex(int[] markedrows);

	/**
	 * Field order must match Load: flag, dsIndex only when the flag is true, name, primary flag,
	 * then subclass data.
	 */
	public void Save(RandomOutputStream ros, int version) throws IOException {
		boolean isds = isDataSource();
		ros.WriteBlockBoolean(isds);

		if (isds)
			ros.WriteBlockInt(dsIndex);

		ros.WriteBlockUTF(descr);
		ros.WriteBlockBoolean(primary);
		SaveLocal(ros, version);
	}

	public void setName(String desc) {
		this.descr = desc;

	}

	public void setParent(DataGroupValues<AbstractInnerColumn> colllec) {
		this.parent = colllec;
	}

	public void setParentPrimary() {
		if (parent != null)
			parent.setPrimaryColumn(this);
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	/**
	 * rows counts the source part too: setSize(15) with 10 source columns calls setSizeLocal(5).
	 */
	public void setSize(int rows) {
		if (ciModel != null) {
			if (parent.isObs()) {
				rows -= ciModel.getDataRowCount();
			} else {
				rows -= ciModel.getDataColumnCount();
			}
		}
		setSizeLocal(rows);
	}

	public void setValue(int row, type value) {
		// With a source, indexes below its count go to the source and the rest are shifted before
		// setValueLocal, with no type check.
		if (ciModel != null) {
			if (parent.isObs()) {
				if (row < ciModel.getDataRowCount()) {
					ciModel.setRowValueAt(row, dsIndex, value);
				} else
					setValueLocal(row - ciModel.getDataRowCount(), value);
			} else {
				if (row < ciModel.getDataColumnCount()) {
					ciModel.setColumnValueAt(dsIndex, row, value);
				} else
					setValueLocal(row - ciModel.getDataColumnCount(), value);
			}

		} else {
			if (ctypecache == null)
				ctypecache = getGenericSuperClass();
			// Null values are dropped without any write.
			if (value != null){
				Class cvaluec = value.getClass();
				// If either class is unknown the value is stored without a check.
				if(ctypecache != null && cvaluec != null){
					// strings are converted for decimal columns, other mismatching types are ignored
					if (ctypecache.equals(FastDecimal.class) && cvaluec.equals(String.class)){
						FastDecimal nvalue = new FastDecimal();
						nvalue.parseString(value.toString());
						setValueLocal(row, (type) nvalue);
					}else if(ctypecache.equals(cvaluec))
						setValueLocal(row, value);
				}else
					setValueLocal(row, value);
					
				
			}
				
		}
	}

	public abstract void setValueLocal(int row, type value);

	@Override
	public String toString() {
		return descr;
	}

	@Override
	protected void cleanUpChild() {
		// Drops the references to the parent, the source and the cached matrix.
		parent = null;
		ciModel = null;
		cacheMatrix = null;
	}

	protected abstract AbstractInnerColumn<type> createNew(String name,
			DataGroupValues parent, AbstractDataSource ciModel, int dsIndex);

	/**
	 * row is a local index; the stored value is converted through its text form.
	 */
	protected FastDecimal getDoubleLocal(int row, FastDecimal valueholder) {
		return valueholder.parseString((getValueLocal(row)
				.toString()));
	}

	/**
	 * Maps through the matrix's rows when the parent is obs, otherwise through its columns, and
	 * returns row unchanged without a matrix. The first call needs a parent, and isobs is taken
	 * only when the matrix is fetched.
	 */
	protected final int getOriginatingRow(int row) {
		if (cacheMatrix == null) {
			cacheMatrix = getTransformMatrix();
			isobs = parent.isObs();

		}
		if (cacheMatrix != null) {

			if (isobs) {
				return cacheMatrix.getOriginatingRow(row);
			}
			return cacheMatrix.getOriginatingColumn(row);

		}
		return row;
	}

	/**
	 * Parent rows minus the source part; without a parent, the source's data row count is
	 * subtracted from zero.
	 */
	protected int getRowsLocal() {
		int rows = 0;
		if (parent != null) {
			rows = parent.getRows();
		}
		if (ciModel != null) {
			if (parent != null) {
				if (parent.isObs()) {
					rows -= ciModel.getDataRowCount();
				} else {
					rows -= ciModel.getDataColumnCount();
				}
			} else
				rows -= ciModel.getDataRowCount();
		}
		return rows;
	}

	protected abstract int getSizeLocal();

	/**
	 * Uses the same lazy matrix and orientation cache as getOriginatingRow.
	 */
	public final int getType(int index) {
		if (cacheMatrix == null) {
			cacheMatrix = getTransformMatrix();
			isobs = parent.isObs();

		}
		if (cacheMatrix != null) {

			if (isobs) {
				return cacheMatrix.getRowType(index);
			}
			return cacheMatrix.getColumnType(index);

		}

		// type used when there is no transform matrix
		return 4;
	}

	/**
	 * These subclass hooks receive local indexes that are already shifted past the source part.
	 */
	protected abstract type getValueLocal(int index);

	protected abstract void insertLocal(int index, int count);

	protected abstract void LoadLocal(RandomInputStream ris, int version)
			throws IOException;

	protected abstract void SaveLocal(RandomOutputStream ros, int version)
			throws IOException;

	protected abstract void setSizeLocal(int rows);
}
