/*
 * A PCAModel built with the extra constructor flag set to true that reports its own tree type;
 * every calculation comes from PCAModel.
 */
package se.telsatia.mda.model.PCY;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.mda.model.PCA.PCAModel;

public class PCYModel extends PCAModel {

    public PCYModel(ProgressManager progressManager, DataSet dataSet, int[] excludeindx,
	    boolean calculateModel) throws Exception {
       super(progressManager, dataSet, excludeindx, calculateModel, true);
    }

    @Override
    public byte getTreeType() {
	return 18;
    }

}
