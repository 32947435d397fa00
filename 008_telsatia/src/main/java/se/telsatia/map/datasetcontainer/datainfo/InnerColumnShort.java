/*
 * Stores one column of 16-bit integers, exposed as Integer, in a short array that is allocated
 * lazily. While the array is null the column reads as all zeros and takes its size from
 * getRowsLocal. The first call to setValueLocal or setValueShort allocates the array at that row
 * count. insertLocal, removeIndex and setSizeLocal reshape the array as rows change. SaveLocal
 * writes a length-prefixed block, which LoadLocal reads back for version 1 and later.
 */
package se.telsatia.map.datasetcontainer.datainfo;

import java.io.IOException;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class InnerColumnShort extends AbstractInnerColumn<Integer> {
	protected short[] array; 

	public InnerColumnShort(String name, DataGroupValues parent, CellIdentifierModel group, int type) {
		super(name, parent, group, type);
	}
	@Override
	protected int getSizeLocal() {
		if (array == null) {
			return getRowsLocal();
		} else {
			return array.length;
		}
	}
	@Override
	public AbstractInnerColumn<Integer> clone(DataGroupValues parent) {
		InnerColumnShort newColumn = (InnerColumnShort)super.clone(parent);
		
		if (array != null)
			newColumn.array=array.clone();
		
		return newColumn;
	}
	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		array = null;
	}
	@Override
	protected AbstractInnerColumn<Integer> createNew(String name,DataGroupValues parent, AbstractDataSource group, int type) {
		return new InnerColumnShort(name,parent,group,type);
	}
	@Override
	public Class getGenericSuperClass() {
		return Integer.class;
	}
	public short[] getArray() {
		return array;
	}
	/**
	 * Only strictly positive values count as true, so zero, negatives and an unallocated array all
	 * read as false.
	 */
	public boolean getValueBool(int row) {
		if (array == null) return false;
		return array[row]>0;
	}

	@Override
	protected FastDecimal getDoubleLocal(int row,FastDecimal value) {
		if (array == null) { 
			value.setValue(0.0);
		} else {
			value.setValue(array[row]);
		}
		return value;
	}
	
	public Integer getValueLocal(int row) {
		if (array == null) return 0;
		return (int)array[row];
	} 
	/**
	 * Unlike getValueLocal, this method also returns 0 for a row that lies outside the array.
	 */
	public short getValueShort(int row) {
		if (array == null || row < 0 || row >= array.length) return 0;
		return array[row];
	}
	/**
	 * Opens pos zeroed slots at idx and shifts later rows right, so a length of 3 with idx 1 and
	 * pos 2 turns [a,b,c] into [a,0,0,b,c].
	 */
	@Override
	protected void insertLocal(int idx, int pos) {
		if (array != null) {
			short[] newArray = new short[array.length + pos];
			System.arraycopy(array, 0, newArray, 0, idx);
			System.arraycopy(array, idx, newArray, idx + pos, array.length - idx);
			array = newArray;
		}
	}
	@Override
	public void LoadLocal(RandomInputStream ris, int version) throws IOException {
		// Version 0 data has no length prefix and holds one int per current row, each narrowed to
		// short.
		if (version == 0) {
			array = new short[getRowsLocal()];
			for (int i = 0; i < array.length; i++) {
				array[i] = (short)ris.ReadBlockInt();
			}
		} else if (version >= 1) {
			int len = ris.ReadBlockInt();

			// A stored length of 0, which SaveLocal writes for a null array, restores the null
			// state on load.
			if (len > 0) {
				array = new short[len];

				for (int i = 0; i < len; i++) {
					array[i] = ris.ReadBlockShort();
				}
			}else{
				array=null;
			}
		}
	}
	/**
	 * noRemoveIndex gives, for each old row, how far that row shifts down, or a negative value to
	 * drop it. Its last entry is the number of rows removed. With 4 rows and {0,-1,1,1,1}, the
	 * result has 3 rows: row 0 stays in place, row 1 is dropped, and rows 2 and 3 move to 1 and 2.
	 */
	@Override
	public void removeIndex(int[] noRemoveIndex) {
		if (array != null) {
			short[] newarray = new short[array.length - noRemoveIndex[noRemoveIndex.length - 1]];
			for (int i = 0; i < noRemoveIndex.length - 1; i++) {
				if (noRemoveIndex[i] >= 0)
					newarray[i - noRemoveIndex[i]] = array[i];
			}
			array = newarray;
		}
	}
	@Override
	public void SaveLocal(RandomOutputStream ros, int version) throws IOException {
		if (array == null) {
			ros.WriteBlockInt(0);
		} else {
			int len = array.length;

			ros.WriteBlockInt(len);

			for (int i = 0; i < len; i++) {
				ros.WriteBlockShort(array[i]);
			}
		}
	}
	
	
	public void setArray(short[] array) {
		this.array = array;
	}
	/**
	 * This method only grows the array: a smaller len leaves it unchanged, and a null array stays
	 * null.
	 */
	@Override
	protected void setSizeLocal(int len) {
		if (array != null && array.length < len) {
			short[] tmp = new short[len];
			System.arraycopy(array, 0, tmp, 0, Math.min(len,array.length));
			array = tmp;
		}
	}
	
	public void setValueLocal(int row, Integer value) {
		if (array == null) { 
			array = new short[getRowsLocal()];
		}
		// shortValue keeps only the low 16 bits, so 40000 is stored as -25536.
		array[row] = value.shortValue();
	}
	public void setValueShort(int row, short value) {
		if (array == null ) { 
			array = new short[getRowsLocal()];
		}
		array[row]=value;

	}
	/**
	 * Counts the entries equal to the given marker, and gives 0 for an unallocated array.
	 */
	protected int countValue(short nan) {
		int count=0;
		if (array!=null){
			for (short d : array) {
				if (d == nan) {
					count++;
				}
			}
		}
		return count;
	}

}
