/*
 * Holds one numeric column as a `double` array plus a parallel array of missing flags, with the
 * two arrays always sized together. A null `array` means no data is stored: reads then give 0,
 * false, error values or missing. The first write allocates `getRowsLocal()` rows, all marked
 * missing. `SaveLocal` and `LoadLocal` share one layout: a size, then that many doubles, then that
 * many booleans. A size of 0 stands for no data.
 */
package se.telsatia.map.datasetcontainer.value;

import java.io.IOException;
import java.util.Arrays;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.datainfo.DataGroupValues;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class InnerColumnValue extends AbstractInnerColumn<FastDecimal> {
	private double[] array;
	private boolean[] missing;
	public InnerColumnValue(String description, DataGroupValues group, CellIdentifierModel table, int colIndex) {
		super(description, group, table, colIndex);
	}
	public Class getGenericSuperClass() {
		return FastDecimal.class;
	}

	public double[] getArray() {
		return array;
	}

	public double getDoubleLocal(int index) {
		if (array == null) {
			return 0;
		}
		return array[index];
	}
	/**
	 * Ignores the missing flag: any stored value above zero counts as true.
	 */
	public boolean getValueBool(int row) {
		if (array == null) {
			return false;
		}
		return (array[row] > 0);
	}	

	/**
	 * Allocates a new `FastDecimal` per call. The protected overload fills a caller-supplied one
	 * instead.
	 */
	public FastDecimal getValueLocal(int row) {
		FastDecimal fd = new FastDecimal();
		if (array == null || missing[row]) {
			return fd.error();
		} else {
			return fd.setValue(array[row]);
		}
	}
	public boolean isMissingLocal(int i) {
		if (array == null || missing == null) {
			return true;
		} else {
			return missing[i];
		}
	}
	public void LoadLocal(RandomInputStream in, int var) throws IOException {
		int size = in.ReadBlockInt();
		if (size > 0) {
			array = new double[size];
			for (int i = 0; i < size; ++i) {
				double val = in.ReadBlockDouble();
				array[i] = val;
			}
			
			missing = new boolean[size];
			for (int i = 0; i < size; ++i) {
				boolean miss = in.ReadBlockBoolean();
				missing[i] = miss;
			}
		} else {
			array = null;
			missing = null;
		}
	}	
	/**
	 * The last entry of `indexesToBeRemoved` is the number of rows removed. Each earlier entry is
	 * the shift for that row, and a negative shift marks the row as removed. For example, with 4
	 * rows and {0,-1,1,1,1}, the new length is 3, row 1 is dropped, and rows 2 and 3 move to 1 and
	 * 2.
	 */
	public void removeIndex(int[] indexesToBeRemoved) {
		if (array != null) {
			double[] arr = new double[array.length - indexesToBeRemoved[indexesToBeRemoved.length - 1]];
			boolean[] arrMiss = new boolean[array.length - indexesToBeRemoved[indexesToBeRemoved.length - 1]];
			for (int i = 0; i < indexesToBeRemoved.length - 1; i++) {
				if (indexesToBeRemoved[i] >= 0) {
					arr[i - indexesToBeRemoved[i]] = array[i];
					arrMiss[i - indexesToBeRemoved[i]] = missing[i];
				}
			}
			array = arr;
			missing = arrMiss;
		}
	}

	public void SaveLocal(RandomOutputStream out, int var) throws IOException {
		if (array == null) {
			out.WriteBlockInt(0);
		} else {
			int size = array.length;
			out.WriteBlockInt(size);
			for (int i = 0; i < size; ++i) {
				out.WriteBlockDouble(array[i]);
			}
			for (int i = 0; i < size; ++i) {
				out.WriteBlockBoolean(missing[i]);
			}
		}
	}
	public void setArray(double[] array) {
		this.array = array;
	}
	/**
	 * The first write on an empty column allocates every row as missing, so only written rows
	 * become present.
	 */
	public void setDoubleLocal(int row, double value, boolean miss) {
		if (array == null) {
			array = new double[getRowsLocal()];
			missing = new boolean[getRowsLocal()];
			Arrays.fill(missing, true);
		}
		array[row] = value;
		missing[row] = miss;
	}	
	
	public void setValueLocal(int row, FastDecimal value) {
		if (array == null) {
			array = new double[getRowsLocal()];
			missing = new boolean[getRowsLocal()];
			Arrays.fill(missing, true);
		}
		array[row] = value.getValue();
		missing[row] = value.isMissing();
	}	
	
	protected void cleanUpChild() {
		super.cleanUpChild();
		array = null;
	}
	protected AbstractInnerColumn<FastDecimal> createNew(String description, DataGroupValues group, 
			AbstractDataSource table, int colIndex) {
		return new InnerColumnValue(description, group, table, colIndex);
	}
	@SuppressWarnings("rawtypes")
	protected  FastDecimal getDoubleLocal(int row, FastDecimal fd) {
		if (array == null) {
			return fd.error();
		} else if (missing[row]) {
			return fd.error();
		} else {
			fd.setValue(array[row]);
			return fd;
		}
	}
	/**
	 * An empty column still reports the owner's row count, not zero.
	 */
	protected int getSizeLocal() {
		if (array == null) {
			return getRowsLocal();
		} else {
			return array.length;
		}
	}

	/**
	 * Inserted rows hold 0 and are not marked missing, because new boolean arrays start false.
	 */
	protected void insertLocal(int rowIdx, int numRowsToInsert) {
		if (array != null) {
			double[] arr = new double[array.length + numRowsToInsert];
			System.arraycopy(array, 0, arr, 0, rowIdx);
			System.arraycopy(array, rowIdx, arr, rowIdx + numRowsToInsert, array.length - rowIdx);
			array = arr;
			boolean[] arrMiss = new boolean[missing.length + numRowsToInsert]; 
			System.arraycopy(missing, 0, arrMiss, 0, rowIdx);
			System.arraycopy(missing, rowIdx, arrMiss, rowIdx + numRowsToInsert, missing.length - rowIdx);
			missing = arrMiss;
		}
	}
	/**
	 * Only ever grows a column that already has data. Added rows hold 0 and are not missing, and a
	 * smaller size leaves the arrays untouched.
	 */
	protected void setSizeLocal(int size) {
		if (array == null || array.length >= size) {
			return;
		}
		double[] tmp = new double[size];
		System.arraycopy(array, 0, tmp, 0, Math.min(size, array.length));
		array = tmp;

		boolean[] tmpMiss = new boolean[size];
		System.arraycopy(missing, 0, tmpMiss, 0, Math.min(size, missing.length));
		missing = tmpMiss;
	}												  

}
