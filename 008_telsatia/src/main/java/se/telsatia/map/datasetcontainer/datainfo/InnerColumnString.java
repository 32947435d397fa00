/*
 * Holds one column of text in a String array that is allocated lazily. While the array is null,
 * each row reads as a label: the value from getValue when ciModel is set, otherwise the 1-based
 * row number. The first setValueLocal fills a new array with those number labels before it writes.
 * Insert, remove and resize reshape the array as rows change. SaveLocal and LoadLocal move the
 * array as a length-prefixed list of UTF strings.
 */
package se.telsatia.map.datasetcontainer.datainfo;

import java.io.IOException;
import java.io.Serializable;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class InnerColumnString extends AbstractInnerColumn<String> implements Cloneable,Serializable {
	private String[] array; 
	
	public InnerColumnString(String name, DataGroupValues parent, CellIdentifierModel group,   int type) {
		super(name, parent, group, type);
	}

	@Override
	public AbstractInnerColumn<String> clone(DataGroupValues parent) {
		InnerColumnString newColumn = (InnerColumnString)super.clone(parent);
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
	protected AbstractInnerColumn<String> createNew(String name, DataGroupValues parent, AbstractDataSource group, int type) {
		return new InnerColumnString(name, parent, group, type);
	}

	@Override
	public Class getGenericSuperClass() {
		return String.class; 
	}

	public String[] getArray() {
		return array;
	}


	public String getValueLocal(int row) {
		if (array == null) { 
			if (ciModel != null){
				return String.valueOf(getValue(row));
			}else{
				return String.valueOf(row+1);
			}
		}else{
			// A row outside the array reads as "N/A" instead of throwing.
			if (row < 0 || row >= array.length) return "N/A";
			return array[row];
		}
	}
	
	@Override
	protected void insertLocal(int idx, int pos) {
		if (array != null) {
			String[] newArray = new String[array.length + pos];
			System.arraycopy(array, 0, newArray, 0, idx);
			System.arraycopy(array, idx, newArray, idx + pos, array.length - idx);
			array = newArray;
		}
	}
	@Override
	public void LoadLocal(RandomInputStream ris, int version) throws IOException {
		// Version 0 data has no length prefix and holds one string per current row.
		if (version == 0) {
			array = new String[getRowsLocal()];
			for (int i = 0; i < array.length; i++) {
				array[i] =  ris.ReadBlockUTF();
			}
		} else if (version >= 1) {
			int len = ris.ReadBlockInt();
			// A stored length of 0 leaves the current array as it was instead of clearing it.
			if (len > 0) {
				array = new String[len];
				for (int i = 0; i < len; i++) {
					array[i] =  ris.ReadBlockUTF();
				}
			}
		}
	}
	@Override
	public void removeIndex(int[] noRemoveIndex) {
		if (array != null) {
			// Uses the same shift table as InnerColumnShort: each entry is the row's downward
			// shift, or a negative value to drop it, and the last entry is the number of rows
			// removed.
			String[] newarray = new String[array.length - noRemoveIndex[noRemoveIndex.length - 1]];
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

			// Writes at most getRowsLocal entries, so slots grown past the row count are not
			// saved.
			int len=Math.min(getRowsLocal(), array.length);
			
			ros.WriteBlockInt(len);

			for (int i = 0; i < len; i++) {
				ros.WriteBlockUTF(array[i]);
			}
		}
	}
	

	public void setArray(String[] array) {
		this.array = array;
	}

	public void setValueLocal(int row, String value) {
		// Filling the new array with "1", "2" and so on keeps unwritten rows showing the labels
		// they had while the array was null and ciModel was unset.
		if (array == null ) { 
			array = new String[getRowsLocal()];
			for (int i = 0; i < array.length; i++) {
				array[i] =  String.valueOf(i+1);
			}
		}
		// A row past the end of the array is ignored.
		if (row < array.length){
			array[row]=value;
		}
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
	protected void setSizeLocal(int len) {
		if (array != null && array.length < len) {
			String[] tmp = new String[len];
			System.arraycopy(array, 0, tmp, 0, Math.min(len,array.length));
			array = tmp;
		}
	}
	/**
	 * Returns the first index whose entry equals string; both a miss and a null array give 0.
	 */
	public int getIndexOf(String string){
		if (array != null) {
			for(int i=0;i<array.length;i++){
				// Null entries in the array are skipped.
				if (array[i] != null && array[i].equals(string)) {
					return i;
				}
			}
		}
		return 0;
	}
	
}
