/*
 * Reuses the observed-versus-calculated Y scatter of YvsYcalcPlotInfo but plots the
 * cross-validated YcalcCV matrix instead of Ycalc. It does this by overriding getYcalcMatrix,
 * which the inherited createWindow calls. Its toString also changes the label that the inherited
 * code puts in the window title. supportData accepts a non-empty YcalcCV matrix, a Ypred matrix
 * whose data set has Y, or a PLS model whose YcalcCV matrix holds data.
 */
package se.telsatia.mda.model.info;

import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.MatrixContainer;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.mda.model.PLS.PLSModel;
import se.telsatia.mda.model.PLS.PLSModel.PLSresults;

/**
 * Wizard plot info for the observed vs cross validation calculated Y plot of a PLS model.
 * 
 *
 */
public class YvsYcalcCVPlotInfo extends YvsYcalcPlotInfo {
	
	@Override
	public String getWizardInfo() {
		return "Creates a plot between the observed and cross validation calculated values of Y from the selected model."
				+ " The plot will also contain predicted values if a test set exists.";
	}

	
	/**
	 * Supported if selected tree node is model has an YcalcCV or Ypred matrix
	 */
	@Override
	public boolean supportData(DataTreeInterface dti) {
		String name;
		if(dti instanceof MatrixContainer){
			name = dti.toString();
			// A Ypred whose parent prediction has no model, or a model without a data set, is
			// refused. Otherwise it needs a DataSet ancestor whose hasY is 1.0 and a non-empty
			// matrix. With no DataSet ancestor it falls through to false.
			if("Ypred".equals(name)) {
				DataTreeInterface p = dti.getTreeParent();
				if(p instanceof AbstractPrediction){
					AbstractModel model = ((AbstractPrediction) p).getModel();
					if(model == null || model.getDataSet() == null){
						return false;
					}
				}
				DataSet ds = (DataSet)DataTreeManager.getAncestorNull(dti, DataSet.class);
				if(ds != null){
					return ds.hasY() == 1.0 && ((MatrixContainer) dti).getMatrixSize() > 0;
				}
			}
			else if("YcalcCV".equals(name)){
				return ((MatrixContainer) dti).getMatrixSize() > 0;
			}
			return false;
		}
		else if(dti instanceof PLSModel){
			PLSModel model = (PLSModel) dti;
			MatrixContainer ycalcCV = (MatrixContainer) model.getMatrixByName("YcalcCV");
			// A model without a non-empty YcalcCV matrix is refused before any of the component
			// checks.
			if(ycalcCV != null && ycalcCV.getMatrixSize() > 0){
				return model.hasComponents() && !model.isReduced() && !model.isModelContainer();
			}
		}
		return false;
	}
	
	public String toString(){
		return "Observed vs Calculated CV" ;
	}

	@Override
	protected AbstractDataMatrix getYcalcMatrix(PLSresults sresults){
		// The inherited createWindow uses this matrix for the base plot, the model layer and that
		// layer's name.
		return sresults.YcalcCV;
	}
	
}
