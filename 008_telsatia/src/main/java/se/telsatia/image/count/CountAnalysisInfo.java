/*
 * Object identification offered on image and contour plot windows. performAnalysis runs
 * ObjectIdentificationAlgorithm on the given parameters, then, unless the "simple" key is present,
 * wraps the result with its DataSet and properties in a CountDataSetGroup added to the matrix's
 * case container. The identified object list is returned in both cases. The dialog is handed to
 * CountAnalysisPanel, and supportParam accepts one FloatWindow whose parent is an RgbImagePlot,
 * Contour2D or Contour3D.
 */
package se.telsatia.image.count;

import java.util.Properties;

import se.telsatia.image.count.algorithm.IdentifiedObjectListWithSummary;
import se.telsatia.image.count.algorithm.ObjectIdentificationAlgorithm;
import se.telsatia.image.plot.RgbImagePlot;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.analysis.AbstractAnalysisInfo;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.Contour2D;
import se.telsatia.map.plot.axisplot.plot3D.contour3D.Contour3D;
import se.telsatia.map.plot.axisplot.windows.FloatWindow;

public class CountAnalysisInfo extends AbstractAnalysisInfo {

	public CountAnalysisInfo() {
		super();
	}

	@Override
	public Object performAnalysis(ProgressManager pm, Object[] param, Properties prop) {
		Object identifiedObjectListWithSummary = new ObjectIdentificationAlgorithm().performAnalysis(pm, param, prop);
		// param[0] must be the AbstractDataMatrix that was analysed; its ancestor DataSet is
		// looked up before the simple check but is used only for the group.
		AbstractDataMatrix matrix = (AbstractDataMatrix) param[0];
		DataSet dataSet = (DataSet) DataTreeManager.getAncestorNull(matrix, DataSet.class);

		// Only the presence of the key matters, not its value.
		if (ScriptHelper.hasKey(prop, "simple")) {
			return identifiedObjectListWithSummary;
		}
		CountDataSetGroup countDataSetGroup = new CountDataSetGroup(dataSet, (IdentifiedObjectListWithSummary) identifiedObjectListWithSummary, prop);

		matrix.getCase().getDsContainer().addTreeNode(countDataSetGroup);

		return identifiedObjectListWithSummary;
	}

	@Override
	public void showAnalysisDialog(Project_GUI par, DataTreeInterface param) {
		CountAnalysisPanel.showDialog(par, param);
	}

	@Override
	public boolean supportParam(Object[] param) {
		if (param.length == 1 && param[0] instanceof FloatWindow) {
			DataTreeInterface dti = ((DataTreeInterface) param[0]).getTreeParent();
			if (dti instanceof RgbImagePlot || dti instanceof Contour2D || dti instanceof Contour3D) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "Object Identification";
	}
}
