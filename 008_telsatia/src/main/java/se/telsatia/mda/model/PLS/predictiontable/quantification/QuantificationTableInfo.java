/*
 * Offers the quantification table as a view choice: it gives the wizard text and display name,
 * decides which tree nodes can show it, and builds a QuantificationTable for the chosen node.
 */
package se.telsatia.mda.model.PLS.predictiontable.quantification;

import se.telsatia.map.data.DataInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.model.PredictionHelper;
import se.telsatia.mda.model.PLS.PLSModel;
import se.telsatia.mda.model.PLS.predictiontable.PredictionTable;
import se.telsatia.mda.model.PLS.predictiontable.PredictionTableInfo;

public class QuantificationTableInfo extends PredictionTableInfo {


	public String getWizardInfo() 
	{
		return "This is a quantification table of the chosen prediction.";
	}

	public boolean supportData(DataTreeInterface dti) 
	{
	    // A model is used directly, and a prediction is resolved to its model. The table is
	    // offered only when the model's class is exactly PLSModel, so subclasses are turned away,
	    // and only when the node has at least one prediction.
	    AbstractModel m = null;
	    if (dti instanceof AbstractModel) m = (AbstractModel)dti;
	    else if (dti instanceof AbstractPrediction)
			m = ((AbstractPrediction)dti).getModel();
		if (m!=null && m.getClass().equals(PLSModel.class)) return (PredictionHelper.getPredictions(dti).size()>0);
		return false;
	}

	public String toString() 
	{
	    return "Quantification Table";
	}

	/**
	 * Override to create the correct table
	 */
	protected PredictionTable createTable(DataInit ini) 
	{
		// Each call builds a new table from the given init data.
		return new QuantificationTable(ini);
	}	
}
