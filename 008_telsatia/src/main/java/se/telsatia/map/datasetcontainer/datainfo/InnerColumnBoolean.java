/*
 * Boolean column stored sparsely: while array is null, every row reads as defaultValue, and an
 * array is allocated only when a row first gets a value different from the default. Reads of rows
 * typed 12 or 13 give false, and indices outside the array give the default. Saving writes a
 * length prefix, with 0 for no array, and loading with a nonzero distribution reads that same
 * layout back. Insert, grow and remove keep the array in step with the row count and fill new
 * slots with the default.
 */
package se.telsatia.map.datasetcontainer.datainfo;

import java.io.IOException;
import java.util.BitSet;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class InnerColumnBoolean extends AbstractInnerColumn<Boolean> {

	protected boolean[] array;
	/**
	 * Value of every row that has no stored entry, and the fill value for slots added by insert or
	 * grow.
	 */
	protected boolean defaultValue = true;

	public InnerColumnBoolean(String name, DataGroupValues parent,
			CellIdentifierModel id, int javaType) {
		super(name, parent, id, javaType);
	}

	@Override
	public AbstractInnerColumn<Boolean> clone(DataGroupValues parent) {
		InnerColumnBoolean ic = (InnerColumnBoolean) super.clone(parent);
		if (array != null) {
			ic.array = array.clone();
		}
		ic.defaultValue = defaultValue;
		return ic;
	}

	@Override
	public Class getGenericSuperClass() {
		return Boolean.class;
	}

	public void fillColumn(boolean value) {
		// Filling with the default only needs to drop the array, because every row then falls back
		// to defaultValue.
		if (value == defaultValue) {
			array = null;
			return;
		}
		int size = getSize();
		for (int i = 0; i < size; i++) {
			setValueBool(i, value);
		}
	}

	public boolean getDefaultValue() {
		return defaultValue;
	}

	/**
	 * @param value
	 *            Target Boolean
	 * @return int array with all rows where value = value
	 */
	public int[] getIndex(boolean value) {
		// Counts matches first so the result array has the exact size, then fills it in a second
		// pass in ascending row order.
		int size = getNumber(value);
		int[] index = new int[size];
		int arrIndex = 0;
		int rows = getSize();
		for (int i = 0; i < rows; i++) {
			if (getValueBool(i) == value) {
				index[arrIndex] = i;
				arrIndex++;
			}
		}
		return index;
	}

	public BitSet getValues() {
		BitSet set = new BitSet(getSize());
		int rows = getSize();
		for (int i = 0; i < rows; i++) {
			set.set(i, getValueBool(i));
		}
		return set;
	}

	public void setValues(BitSet set) {
		int rows = getSize();
		for (int i = 0; i < rows; i++) {
			setValueBool(i, set.get(i));
		}
	}

	/**
	 * @param value
	 *            Target Boolean
	 * @return Total number on rows that has value = value
	 */
	public int getNumber(boolean value) {
		int number = 0;
		int rows = getSize();
		for (int i = 0; i < rows; i++) {
			if (getValueBool(i) == value) {
				number++;
			}
		}
		return number;
	}

	public boolean getValueBool(int index) {
		int nodeType = getType(index);

		// Rows of these two types always read false, whatever is stored for them.
		if (nodeType == 12
				|| nodeType == 13) {
			return false;
		}
		if (array == null || index < 0 || index >= array.length) {
			return defaultValue;
		}
		return array[index];
	}

	@Override
	public Boolean getValueLocal(int index) {
		return getValueBool(index);
	}

	public boolean hasUserdefinedValues() {
		return array != null;
	}

	@Override
	public void LoadLocal(RandomInputStream is, int distribution)
			throws IOException {
		// Distribution 0 reads one flag per local row with no length prefix; otherwise a length
		// prefix is read and 0 leaves the array null.
		if (distribution == 0) {
			array = new boolean[getRowsLocal()];
			for (int i = 0; i < array.length; i++) {
				array[i] = is.ReadBlockBoolean();
			}
		} else if (distribution >= 1) {
			int temp = is.ReadBlockInt();
			if (temp > 0) {
				array = new boolean[temp];
				for (int i = 0; i < array.length; i++) {
					array[i] = is.ReadBlockBoolean();
				}
			}
		}
	}

	@Override
	public void removeIndex(int[] index) {
		// The last entry of index is the number of removed rows, and each earlier entry is the
		// shift for that row, negative when the row is removed. Example with four rows and row 1
		// removed, index {0, -1, 1, 1, 1}: rows 0, 2 and 3 move to 0, 1 and 2 in a new array of
		// length 3.
		if (array != null) {
			boolean[] temp = new boolean[array.length
					- index[index.length - 1]];
			for (int i = 0; i < index.length - 1; i++) {
				if (index[i] >= 0) {
					temp[i - index[i]] = array[i];
				}
			}
			array = temp;
		}
	}

	@Override
	public void SaveLocal(RandomOutputStream os, int saveVersion)
			throws IOException {
		if (array == null) {
			// A length of 0 marks no stored values, which LoadLocal reads back as a null array.
			os.WriteBlockInt(0);
		} else {
			int size = array.length;
			os.WriteBlockInt(size);
			for (int i = 0; i < size; i++) {
				os.WriteBlockBoolean(array[i]);
			}
		}
	}

	public void setDefaultValue(boolean value) {
		defaultValue = value;
	}

	public void setValueBool(int index, boolean value) {
		if (array == null) {
			if (value != defaultValue) {
				array = new boolean[getRowsLocal()];
				// A new Java boolean array is already all false, so it only needs filling when the
				// default is true.
				if (defaultValue) {
					for (int i = 0; i < array.length; i++) {
						array[i] = defaultValue;
					}
				}
			}
		}
		if (array != null) {
			if (index >= 0 && index < array.length)
				array[index] = value;
		}
	}

	@Override
	public void setValueLocal(int index, Boolean val) {
		setValueBool(index, val);
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		array = null;
	}

	@Override
	protected AbstractInnerColumn<Boolean> createNew(String name,
			DataGroupValues parent, AbstractDataSource newParent, int javaType) {
		return new InnerColumnBoolean(name, parent, newParent, javaType);
	}

	@Override
	protected FastDecimal getDoubleLocal(int index, FastDecimal fd) {
		fd.setValue(getValueBool(index) ? 1.0 : 0.0);
		return fd;
	}

	@Override
	protected int getSizeLocal() {
		// Without an array the size follows the row count.
		if (array == null) {
			return getRowsLocal();
		}
		return array.length;
	}

	@Override
	protected void insertLocal(int index, int number) {
		if (array != null) {
			boolean[] temp = new boolean[array.length + number];
			System.arraycopy(array, 0, temp, 0, index);
			System.arraycopy(array, index, temp, index + number, array.length
					- index);
			// Inserted slots take the default so that the rows after them keep their values.
			if (defaultValue) {
				for (int i = index; i < index + number; i++) {
					temp[i] = defaultValue;
				}
			}
			array = temp;
		}
	}

	@Override
	protected void setSizeLocal(int newSize) {
		// Only grows the array; a smaller size leaves it unchanged.
		if (array == null || array.length >= newSize) {
			return;
		}

		boolean[] temp = new boolean[newSize];
		System.arraycopy(array, 0, temp, 0, Math.min(newSize, array.length));
		if (defaultValue) {
			for (int i = array.length; i < temp.length; i++) {
				temp[i] = defaultValue;
			}
		}
		array = temp;
	}

}
