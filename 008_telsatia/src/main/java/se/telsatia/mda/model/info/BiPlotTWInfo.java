/*
 * Produces the same two-layer bi-plot as BiPlotTPInfo, but its first layer is the W matrix of the
 * results instead of P. It accepts only PLS models.
 */
package se.telsatia.mda.model.info;

import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.mda.model.AbstractCVResults;
import se.telsatia.mda.model.AbstractMDAModel;
import se.telsatia.mda.model.PLS.PLSModel;

public class BiPlotTWInfo extends BiPlotTPInfo {

	@Override
	public ModelMatrix getMatrixFromRes(AbstractCVResults cv) {
		return cv.getW();
	}

	@Override
	public String getWizardInfo() {
		return "Creates a Bi-plot (T/W) from the selected model. The Bi-plot shows normalized scores and weights in the same plot";
	}

	@Override
	public boolean supportData(DataTreeInterface dti) {
		// check if the selected node can be viewed
		if (dti instanceof PLSModel) {
			AbstractMDAModel cv = (AbstractMDAModel) dti;
			// Uses the same component, reduced and container checks as the parent class, so PCA
			// models are rejected here.
			return cv.hasComponents() && !cv.isReduced() && !cv.isModelContainer();
		}
		return false;
	}

	@Override
	public String toString() {
		return "Bi-plot (T/W)";
	}

}
