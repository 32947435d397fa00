/*
 * Provides the "Create prediction on dataset" script snippet, with no wizard pages and no image.
 * generateScript emits a model load followed by a prediction on dataset.
 */
package se.telsatia.mda.template.scripttemplate;

import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import se.telsatia.map.main.script.gui.template.AbstractScriptTemplateInfo;

public class PredictionScriptTemplateInfo extends AbstractScriptTemplateInfo{


	@Override
	public void beginWizard() {

	}

	@Override
	public Vector<JComponent> createWizard() {
		return null;
	}

	@Override
	public String generateScript() {
		StringBuilder builder = new StringBuilder();
		builder.append("\n/* Create prediction with model */;\n");
		// modelfile is emitted as a bare name, so the surrounding script must assign it before
		// this line runs.
		builder.append("model = loadModel(modelfile);\n");
		// The dataset is passed as the dataset variable, which must be defined elsewhere in the script.
		builder.append("prediction = model.createPrediction(dataset);\n");
		return builder.toString();
	}

	@Override
	public String getWizardInfo() {
		return "Create prediction on dataset";
	}

	@Override
	public ImageIcon getWizardImage() {
		return null;
	}



}
