/*
 * Provides the "Remove background" script snippet, with no wizard pages and no image.
 * generateScript returns text that loads a model from modelfile, predicts on dataset and then
 * excludes entries from dataset.
 */
package se.telsatia.mda.template.scripttemplate;

import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import se.telsatia.map.main.script.gui.template.AbstractScriptTemplateInfo;

public class BackgroundScriptTemplateInfo extends AbstractScriptTemplateInfo{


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
		// A leading newline and a trailing blank line keep this snippet on separate lines when it
		// is inserted into a larger script.
		builder.append("\n/* Exclude class with model */;\n");
		builder.append("model = loadModel(modelfile);\n");
		// The dataset variable is passed to the prediction.
		builder.append("prediction = model.createPrediction(dataset);\n");
		// The three arguments stay as bare names in the emitted text, so the receiving script must
		// define them. The exclusion runs after the prediction has been created.
		builder.append("dataset.exclude(directon_type, class_type, index_number);\n\n");
		return builder.toString();
	}

	@Override
	public String getWizardInfo() {
		return "Remove background";
	}

	@Override
	public ImageIcon getWizardImage() {
		return null;
	}



}
