/*
 * Offers PCY models only when the license check passes, the parent accepts the data, and the data
 * set has at least one column in matrix 2. It then builds a PCYModel and copies the name, type and
 * cross-validation settings from the ModelInit. A construction error is logged and shown, and null
 * is returned.
 */
package se.telsatia.mda.model.PCY;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.modelgenerator.ModelInit;
import se.telsatia.map.register.RegisterKeyManager;
import se.telsatia.mda.model.AbstractMDAModel;
import se.telsatia.mda.model.CrossvalidationModel;
import se.telsatia.mda.model.PCA.PCAModelInfo;

public class PCYModelInfo extends PCAModelInfo {
    @Override
    public String getType() {
        return "pcy";
    }

    @Override
	public String getWizardInfo() {
		return "Create new PCY Model";
	}
    
    @Override
    public boolean supportData(DataTreeInterface dti) {
	if (RegisterKeyManager.isTelsatiaLicense()
		&& super.supportData(dti)) {
	    // The data set is the node itself, or a model node's own data set; any other node type
	    // leaves it null, so the method returns false.
	    DataSet dataSet = null;
	    if (dti instanceof DataSet) {
		dataSet = (DataSet) dti;
	    } else if (dti instanceof AbstractModel) {
		dataSet = ((AbstractModel) dti).getDataSet();
	    }

	    if (dataSet != null && (dataSet.getMatrix(2).getK() > 0)) 
		return true;
	}
	return false;
    }
    
    @Override
    public String toString() {
	return "PCY Model";
    }
    
    @Override
    protected AbstractMDAModel createNewModel(ProgressManager progressManager, ModelInit mi,
	    int[] xindx, int[] yindx, int yindex, String alternativeModelName) {
	DataSet dataset = mi.getDataSet();
	try {
	    String tempName = mi.getModelName();
	    CrossvalidationModel model = new PCYModel(progressManager, dataset, xindx, true);
	    // When xindx is given, the caller's alternative name replaces the ModelInit name.
	    if (xindx != null)
	    {
		tempName = alternativeModelName;
	    }
	    model.setName(tempName);
	    model.setType(mi.typeisfull);
	    model.setCrossvalidation(mi.crossvalidationType, mi.nr_groups, mi.cvCategoryName, mi.hasConfidenceInterval());
	    return model;
	} catch (Exception e) {
	    ErrorHandler.logAndShowEvinceErrorDialogForException(e);
	}
	return null;
    }
}
