/*
 * Builds a data set whose rows are the observations of a parent data set that hold a non-zero
 * class in a named category, seen through a ReferenceMatrix over the parent's original matrix. The
 * row list is built at construction and rebuilt on class events from the parent's observation
 * info, through a listener that cleanUpChild removes. The stream constructor leaves these fields
 * unset.
 */
package se.telsatia.map.datasetcontainer.dataset.type;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoListener;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ReferenceMatrix;
import se.telsatia.map.datasetcontainer.transform.category.Category;
import se.telsatia.map.datasetcontainer.transform.category.DataInfoClassEvent;

public class DataSetHierarchy extends DataSet {
	private DataInfoListener infoListener = null;
	private ObservationInfo info;
	private String categoryName;
	private DataSet parentDataSet;
	private ReferenceMatrix transformMatrixHierarchy;

	public DataSetHierarchy(Case aCase, DataSet parent, String categoryName){
		super(aCase);
		this.parentDataSet= parent;
		this.categoryName = categoryName;
		transformMatrixHierarchy=new ReferenceMatrix(parent.getOriginalMatrix());
		// Rows are computed once up front, and the listener below keeps them current.
		updateTransformMatrixHierarki();

		info = parent.getObsDataInfo();
		// Events with a class change, a Category as T1, or a source in the same data set return
		// true. Of those, only a DataInfoClassEvent rebuilds the rows.
		info.addListener(infoListener = e -> {
            if (e.hasClassChanged()
                    || e.getT1() instanceof Category
                    || e.getSource().getDataSet() == info.getDataSet()) {

                if (e instanceof DataInfoClassEvent) {
                    updateTransformMatrixHierarki();
                }
                return true;
            } else {
                return false;
            }
        });
		
	}

	public DataSetHierarchy(RandomInputStream in, MapProperty mapProperty) throws IOException {
		super(in, mapProperty);
	}

	public AbstractDataMatrix getParentMatrix() {
		return transformMatrixHierarchy;
	}

	public byte getTreeType() {
		return 7;
	}

	/**
	 * Detaches the listener so the parent's info stops calling back. Setting it to null makes a
	 * second call a no-op.
	 */
	protected void cleanUpChild() {
		super.cleanUpChild();
		if (infoListener!=null) {
			info.removeListener(infoListener);
			infoListener=null;
		}
	}

	private void updateTransformMatrixHierarki() {
		try {
			// Any exception from the lookup, e.g. an unknown category, skips the rebuild and is
			// reported.
			InnerColumnClass category = parentDataSet.getCategory(categoryName);

			// Sizes are captured before setNref and setN change them and are handed to
			// updateReferences.
			int oldN = transformMatrixHierarchy.getN();
			int oldK = transformMatrixHierarchy.getK();
			// One row for each observation that holds a class of the category; class 0 is the "-"
			// no-class entry.
			int K = 0;
			for (int i=0;i<category.getSize();i++){
				if (category.getValueShort(i) != 0)
					K++;
			}
			
			// reference those K observations
			int[] kref= new int[K];
			// The loop stops once K indices are found. For example, values 0,3,0,1 give K=2 and
			// kref {1,3}.
			for (int i=0, k=0;k<K;i++){
				if (category.getValueShort(i) != 0)
					kref[k++]=i;
			}
			
			transformMatrixHierarchy.setNref(kref);
			transformMatrixHierarchy.setN(K);

			transformMatrixHierarchy.updateReferences(oldN, oldK);

		} catch (Exception e) {
			ErrorHandler.logAndReportException(e);
		}
	}

}
