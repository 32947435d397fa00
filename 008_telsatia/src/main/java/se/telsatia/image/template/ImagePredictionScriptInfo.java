/*
 * Prediction script template for image models. supportObject captures a calibration model from a
 * cell model, a bare model or a two-element {DataSet, AbstractModel} array, and getScript and
 * getScriptInfo build their text from that captured model, so they depend on an earlier
 * supportObject call having set it. The script always starts by creating a prediction from the
 * dataset, then adds plots and tables chosen by the model's exact name and its concentration flag.
 */
package se.telsatia.image.template;

import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.script.AbstractImportScriptInfo;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class ImagePredictionScriptInfo extends AbstractImportScriptInfo {
	private AbstractModel model = null;

	public int getDefaultIndex() {
		return 2;
	}

	@Override
	public String getScript() {
		StringBuilder plotScript = new StringBuilder();

		// create prediction object
		plotScript.append("prediction = calibrationmodel.createPrediction(dataset);");

		// create prediction plot
		if (model.getModelName().equals("PLS-DA") || model.getModelName().equals("SIMCA")) {
			// For PLS-DA or SIMCA, a concentration model gets a Ypred image plot here and a
			// quantification table below; otherwise the training data is shown as a folded contour
			// plot that the second block colors by predicted category.
			if( model.isConcentration() ) {
				plotScript.append("ypred = prediction.get(\"ypred\");");
				plotScript.append("plot = createPlot(\"Single Ypred 2D Images (Concentration)\", ypred);");
			} else {
				plotScript.append("xtr = dataset.get(\"xtraining\");");
				plotScript.append("plot = createPlot(\"contour2D\", xtr, {\"fold=true\"});");
				plotScript.append("plot.setTitle(\"Predicted data ($case)\");");
			}
				
		} else if (model.getModelName().equals("PLS")) {
			// create prediction contour plot
			plotScript.append("ypred = prediction.get(\"Ypred\");");
			plotScript.append("plot = createPlot(\"contour2D\", ypred.getLastSubMatrix(), {\"fold=true\"});");
			plotScript.append("plot.addLegend(\"color\");");
			plotScript.append("plot.setTitle(\"Contour 2D - PLS prediction (Ypred)\");");
		}
		
		// This block relies on the script variable plot created above in the non-concentration
		// case; model names other than PLS-DA, SIMCA and PLS add nothing after the prediction
		// line.
		if (model.getModelName().equals("SIMCA") || model.getModelName().equals("PLS-DA") ) {
			if( model.isConcentration() ) {
				plotScript.append("createTable(\"quantificationtable\", prediction);");
			} else {
				// add categories as colors
				plotScript.append("plot.setColor(\"prediction category\", \"Pred. " + model.toString() + "\");");
				plotScript.append("plot.addLegend(\"color\");");
				// create prediction table
				plotScript.append("createTable(\"predictiontable\", prediction);");
			}
		} 
		return plotScript.toString();
	}

	@Override
	public String getScriptInfo() {
		StringBuilder scriptInfo = new StringBuilder();
		scriptInfo.append("Use this template to create a prediction from an ");
		scriptInfo.append(model.getModelName());
		scriptInfo.append(" image model.");
		scriptInfo.append("\nReplace missing values with median is default");

		return scriptInfo.toString();
	}

	@Override
	public String getSubType() {
		return null;
	}

	@Override
	public String getType() {
		return "prediction";
	}

	@Override
	public boolean isReplaceMissingWithMedian() {
		return true;
	}

	@Override
	public boolean supportObject(Object obj) {
		if (obj instanceof CellIdentifierModel) {
			CellIdentifierModel cim = (CellIdentifierModel) obj;
			// A cell model without a calibration model is not supported; otherwise the support
			// decision follows whether the data is multi-layer.
			if (cim.getCalibrationModel() == null) {
				return false;
			}
			model = cim.getCalibrationModel();
			return cim.isMultiLayer();
		} else if (obj instanceof AbstractModel) {
			model = (AbstractModel) obj;
			return model.isUnfolded();
		} else if (obj instanceof Object[]) {
			Object[] objs = (Object[]) obj;
			// Arrays of any other length or element order fall through to false without changing
			// the captured model.
			if (objs.length == 2 && objs[0] instanceof DataSet && objs[1] instanceof AbstractModel) {
				model = (AbstractModel) objs[1];
				return ((DataSet) objs[0]).isMultiLayer();
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "Standard Image Prediction";
	}
}
