/*
 * Plots distance to model against Hotelling T2 for a PCA or PLS model. When a prediction exists, a
 * second layer adds the predicted values. A selected matrix is first resolved to its
 * CrossvalidationModel, and to an AnalysPredictionNode ancestor when there is one. Otherwise the
 * first prediction child of the model is used. Both layers take their two axes from result
 * matrices, picked by index according to whether the model is PCA. Layers are added by hand, and
 * their order depends on whether the prediction distance matrix holds data.
 */
package se.telsatia.mda.model.info;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.MatrixContainer;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.Evince;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.PlotAxisLayerPanel;
import se.telsatia.map.plot.axisplot.plot2D.scatter.Scatter2D;
import se.telsatia.map.plot.axisplot.plot2D.scatter.Scatter2DInfo;
import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;
import se.telsatia.mda.model.AbstractCVResults;
import se.telsatia.mda.model.AnalysPredictionNode;
import se.telsatia.mda.model.CrossvalidationModel;
import se.telsatia.mda.model.PCA.PCAModel;
import se.telsatia.mda.model.PLS.PLSModel;

public class DModXHotellingT2PlotInfo extends Scatter2DInfo {

	private static final ImageIcon wizardIcon = new ImageIcon(DModXHotellingT2PlotInfo.class.getResource("images/score.gif"));

	@Override
	public AbstractWindow createWindow(AbstractWindow_GUI app, AbstractInit init) {
		CrossvalidationModel crossVal = null;
		AnalysPredictionNode predNode = null;

		// If the user selected the data matrix, we can just resolve to the parent
		// instead.
		DataTreeInterface newSelectedObject = init.getDataTreeInterface();
		if (newSelectedObject instanceof MatrixContainer) {
			// For a selected matrix, the nearest AnalysPredictionNode ancestor becomes the
			// prediction source. The CrossvalidationModel ancestor then replaces the selection in
			// init.
			predNode = (AnalysPredictionNode) DataTreeManager.getAncestorNull(newSelectedObject, AnalysPredictionNode.class);
			newSelectedObject = (CrossvalidationModel) DataTreeManager.getAncestorNull(newSelectedObject, CrossvalidationModel.class);
			init.setDataTreeInterface(newSelectedObject);
		}
		crossVal = (CrossvalidationModel) init.getDataTreeInterface();
		// If the selection gave no prediction node, the model's children are scanned and the first
		// AnalysPredictionNode wins. If there is none, only the model layer is drawn.
		if (predNode == null) {
			for (int i = 0; i < crossVal.getTreeNodeCount(); i++) {
				if (crossVal.getTreeNodeAt(i) instanceof AnalysPredictionNode) {
					predNode = (AnalysPredictionNode) crossVal.getTreeNodeAt(i);
					break;
				}
			}
		}

		AbstractCVResults results = (AbstractCVResults) crossVal.getResults();

		// The result indices differ by model type: PCA uses 2 and 14, other models use 5 and 24,
		// for distance and Hotelling T2 respectively.
		ModelMatrix calDistToModel = results.getMatrix((crossVal instanceof PCAModel) ? 2 : 5);
		ModelMatrix calHotellingT2 = results.getMatrix((crossVal instanceof PCAModel) ? 14 : 24);

		PlotInit init1 = new PlotInit(calDistToModel);
		init1.setModel(crossVal);
		init1.plotType = 1;
		init1.autoCreateLayer = false; // Create manually so that we control the layer creation.
		// The title embeds this object's toString, "Distance to model with Hotelling T2".
		init1.title = "$model - " + this + "\n$dataset";
		init1.plotSettings += "protected";
		Scatter2D plot = (Scatter2D) super.createWindow(app, init1);
		PlotAxisLayerPanel layerPanel = (PlotAxisLayerPanel) plot.getSettingsPanel();
		layerPanel.setCreated(app, false);

		PlotInit init2 = new PlotInit(calDistToModel);
		init2.setModel(crossVal);
		init2.plotType = 1;
		// Axis 0 takes the distance matrix and axis 1 the Hotelling T2 matrix; both axis positions
		// are set to 100.
		init2.setMatrix(0, calDistToModel);
		init2.axisPos[0] = 100;
		init2.axisPos[1] = 100;
		init2.setMatrix(1, calHotellingT2);
		init2.filterRoot = crossVal.getCase();
		init2.initshape = 0;
		init2.initcolor = PerfectSpread.generateColor(0);

		if (predNode != null) {
			// The prediction matrices are picked the same way: index 1 for distance in every case,
			// and 2 for PCA or 6 otherwise for Hotelling T2.
			AbstractDataMatrix predDistToModel = predNode.getPredictions().getMatrix((crossVal instanceof PCAModel) ? 1 : 1);
			ModelMatrix predHotellingT2 = predNode.getPredictions().getMatrix((crossVal instanceof PCAModel) ? 2 : 6);

			PlotInit init3 = new PlotInit(predDistToModel);
			init3.setModel(crossVal);
			init3.plotType = 1;
			init3.setMatrix(0, predDistToModel);
			init3.axisPos[0] = 100;
			init3.axisPos[1] = 100;
			init3.setMatrix(1, predHotellingT2);
			init3.filterRoot = crossVal.getCase();
			// Shape 5 and colour 2 set the prediction layer apart from the model layer, which uses
			// shape 0 and colour 0.
			init3.initshape = 5;
			init3.initcolor = PerfectSpread.generateColor(2);
			// When the prediction distance matrix has size 0, the layers are added as "Prediction"
			// then "Model". Otherwise the model layer comes first and the prediction layer second.
			if (predDistToModel.getDataSize() == 0) {
				layerPanel.addLayer(true, init3, "Prediction");
				layerPanel.addLayer(true, init2, "Model");
			} else {
				layerPanel.addLayer(true, init2, "Model");
				layerPanel.addLayer(true, init3, "Prediction");
			}
		} else {
			layerPanel.addLayer(true, init2, "Model");
		}
		// Repaints once, after all layers are in place.
		plot.repaint();
		return plot;
	}

	@Override
	public ImageIcon getWizardImage() {
		return DModXHotellingT2PlotInfo.wizardIcon;
	}

	@Override
	public String getWizardInfo() {
		return "Creates a plot between the distance to model and hotelling t2 from the selected model. The plot will also contain predicted values if a test set exists.";
	}

	@Override
	public boolean supportData(DataTreeInterface firstNode) {
		// check if the selected node can be viewed
		if (Evince.isHotellingT2Feature() && (firstNode instanceof PCAModel || firstNode instanceof PLSModel)) {
			CrossvalidationModel cv = (CrossvalidationModel) firstNode;
			return cv.hasComponents() && !cv.isReduced() && !cv.isModelContainer();
		}
		return false;
	}

	@Override
	public String toString() {
		return "Distance to model with Hotelling T2";
	}

}
