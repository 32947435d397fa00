/*
 * Include/exclude variant that works out the default of each row: with no array, a row reads true
 * only when defaultValue is true and the row lies below originalRows or its type default is true.
 * The first write always allocates the array and copies those worked-out defaults into it, even
 * when the written value equals the default. Once the array exists, indices beyond it read false.
 */
package se.telsatia.map.datasetcontainer.datainfo;

import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class InnerColumnBooleanIncExc extends InnerColumnBoolean {

	/**
	 * Rows below this index take defaultValue regardless of type; it is set by
	 * IncExclude.updateReferences.
	 */
	private int originalRows;

	public InnerColumnBooleanIncExc(String name, DataGroupValues parent,
			CellIdentifierModel id, int javaType) {
		super(name, parent, id, javaType);
	}

	@Override
	public void fillColumn(boolean value) {
		int rows = getSize();
		for (int i = 0; i < rows; i++) {
			setValueBool(i, value);
		}
	}

	@Override
	public boolean getValueBool(int index) {
		if (array == null) {
			return defaultValue
					&& (index < originalRows || getTypeDefaultValue(index));
		}
		return index >= 0 && index < array.length ? array[index] : false;
	}

	public void setOrignalRows(int rows) {
		this.originalRows = rows;
	}

	@Override
	public void setValueBool(int index, boolean value) {
		if (array == null) {
			array = new boolean[getRowsLocal()];
			if (defaultValue) {
				for (int i = 0; i < array.length; i++) {
					if (i < originalRows || getTypeDefaultValue(i)) {
						array[i] = defaultValue;
					}
				}
			}
		}
		// Unlike the base class, a negative index is not checked here.
		if (index < array.length) {
			array[index] = value;
		}
	}

	@Override
	protected AbstractInnerColumn<Boolean> createNew(String name,
			DataGroupValues parent, AbstractDataSource newParent, int javaType) {
		return new InnerColumnBooleanIncExc(name, parent, newParent, javaType);
	}

	protected boolean getTypeDefaultValue(int index) {
		int type = getType(index);
		switch (type) {
		// Rows of type 3 default to false beyond originalRows; every other type defaults to true.
		case 3:
			return false;
		case 12:
		case 13:
			return true;
		default:
			return true;
		}
	}

	@Override
	protected void setSizeLocal(int newSize) {
		if (array == null || array.length >= newSize) {
			return;
		}

		boolean[] temp = new boolean[newSize];
		System.arraycopy(array, 0, temp, 0, Math.min(newSize, array.length));

		for (int i = array.length; i < temp.length; i++) {
			// Added slots take the default for their type rather than the plain defaultValue.
			temp[i] = defaultValue && getTypeDefaultValue(i);
		}
		array = temp;
	}
}
