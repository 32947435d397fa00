/*
 * Finds which class columns in a dataset's observation info are in use, and builds an index array
 * for Y columns. getActiveClasses and hasModelClass share one private scan over the transformation
 * columns; hasModelClass stops at the first hit. A class column counts as active only if some row
 * holds a nonzero class and is marked included.
 */
package se.telsatia.map.model;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBooleanIncExc;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.transform.Transformations;

public class ModelHelper {
	/** Creates a Yindx to be used when some Y-variable will be used as X-variable in a subModel. */
	public static int[] createYindx(DataSet dataSet, int addcolnumb) {
		// ny is the column count of matrix 2; the array gets one extra slot at the end.
		int ny = dataSet.getMatrix(2).getK();
		int[] Yindx = new int[ny+1];
		int newIndx = 0;
		
		// Example with ny=3 and addcolnumb=1 gives [-1,1,-1,2]: only the chosen column gets an
		// index, equal to the number of other columns before it.
		for(int ccount=0; ccount<ny; ccount++) {
			if(addcolnumb==ccount){
				Yindx[ccount]=newIndx;
			}
			else{
				Yindx[ccount]=-1;
				newIndx++;
			}
		}
		
		// The last slot holds the count of columns other than addcolnumb; if addcolnumb is outside
		// 0..ny-1, every entry is -1 and this is ny.
		Yindx[Yindx.length-1]=newIndx;//YindxK = last newindx
		return Yindx;
	}

	/** This method identifies active ModelClasses in submodels */
	public static List<InnerColumnClass> getActiveClasses(DataSet dataSet) {
		return getActiveClasses(dataSet, false);
	}
	public static boolean hasModelClass(DataSet dataSet) {
		return !getActiveClasses(dataSet, true).isEmpty();
	}
	/**
	 * With single true the scan returns after the first active class column. Without observation
	 * data info the list is empty.
	 */
	private static List<InnerColumnClass> getActiveClasses(DataSet dataSet, boolean single) {
		List<InnerColumnClass> classList = new ArrayList<>();

		AbstractDataInfo dataInfo = dataSet.getObsDataInfo();
		if (dataInfo != null) {
			InnerColumnBooleanIncExc incExcColumn = getIncExcColumn(dataInfo);
			Transformations trans = dataInfo.getTransformationNode();
			for (int i = 0; i < trans.getColumnCount(); i++) {
				if (trans.getColumnType(i) == 4) {
					// hasActiveMember is true only for InnerColumnClass columns, so the cast below
					// cannot fail.
					if (hasActiveMember(trans.getInnerColumn(i), incExcColumn)) {
						classList.add((InnerColumnClass)trans.getInnerColumn(i));
						if (single) return classList;
					}
				}
			}
		}
		return classList;
	}
	/** Returns the include/exclude column in a dataInfo. */
	private static InnerColumnBooleanIncExc getIncExcColumn(AbstractDataInfo dataInfo) {
		// The first matching column wins; null means every class column is treated as inactive.
		for (int i = 0; i < dataInfo.getAllColumnCount(); i++) {
			if (dataInfo.getAllInnerColumn(i) instanceof InnerColumnBooleanIncExc) {
				return (InnerColumnBooleanIncExc)dataInfo.getAllInnerColumn(i);
			}
		}
		return null;
	}
	/** Investigates if a ModelClassColumn has members besides class 0. */
	private static boolean hasActiveMember(AbstractInnerColumn column, InnerColumnBooleanIncExc incExcColumn) {
		// Is included?
		if (incExcColumn == null) return false;
		if (column instanceof InnerColumnClass) {
			int classColSize = ((InnerColumnClass)column).getSize();
		  for (int i = 0; i < classColSize; i++) {
		  	// Rows of class 0 are skipped, and row i of the class column is read against row i of
		  	// the include/exclude column.
		  	if ((Integer)((InnerColumnClass)column).getValue(i) != 0) {
		  		if (incExcColumn.getValueBool(i)) return true;
		  	}
		  }
		}
		return false;
	}
}
