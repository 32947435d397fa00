/*
 * Builds a data set over a parent's original matrix through a ReferenceMatrix that holds the first
 * 100 observations, rebuilt on class events from the parent's observation info. The category name
 * is only looked up and its result discarded. An exception from the lookup skips the rebuild and
 * is reported.
 */
package se.telsatia.map.datasetcontainer.dataset.type;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoListener;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ReferenceMatrix;
import se.telsatia.map.datasetcontainer.transform.category.Category;
import se.telsatia.map.datasetcontainer.transform.category.DataInfoClassEvent;

public class DataSetNormal extends DataSet {

	private DataInfoListener infoListener = null;
	private ObservationInfo info;
	private String categoryName;
	private DataSet parentDataSet;
	private ReferenceMatrix transformMatrixHierarchy;

	public DataSetNormal(Case aCase, DataSet parent, String categoryName){
		super(aCase);
		
		this.parentDataSet= parent;
		this.categoryName = categoryName;
		transformMatrixHierarchy=new ReferenceMatrix(parent.getOriginalMatrix());
		updateTransformMatrixHierarki();

		info = parent.getObsDataInfo();
		// Uses the same filter as DataSetHierarchy: matching events return true, and only
		// DataInfoClassEvent ones rebuild the references.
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

	public AbstractDataMatrix getParentMatrix() {
		return transformMatrixHierarchy;
	}

	/**
	 * Removes the listener once; later calls find it null and skip.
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
			// Only an exception from this call matters here, and one thrown skips the rebuild
			// below.
			parentDataSet.getCategory(categoryName);

			int oldN = transformMatrixHierarchy.getN();
			int oldK = transformMatrixHierarchy.getK();
			// The count is fixed and does not depend on the parent's size. Row i maps to
			// observation i for i from 0 to 99.
			int K = 100;
			
			// reference the first K observations
			int[] kref= new int[K];
			for (int i=0;i<kref.length;i++){
				kref[i]=i;
			}
			
			transformMatrixHierarchy.setNref(kref);
			transformMatrixHierarchy.setN(K);

			transformMatrixHierarchy.updateReferences(oldN, oldK);

		} catch (Exception e) {
			ErrorHandler.logAndReportException(e);
		}
	}

}
