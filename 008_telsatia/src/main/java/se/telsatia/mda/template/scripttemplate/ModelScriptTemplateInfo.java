/*
 * Provides the "Create new model" script snippet, with no wizard pages and no image. Its text
 * builds model from dataset.
 */
package se.telsatia.mda.template.scripttemplate;

import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import se.telsatia.map.main.script.gui.template.AbstractScriptTemplateInfo;

public class ModelScriptTemplateInfo extends AbstractScriptTemplateInfo{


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
		builder.append("\n/* Create model */;\n");
		// model_type and components_number are left as names that the surrounding script must
		// define.
		builder.append("model = dataset.createModel(model_type, components_number);\n");
		return builder.toString();
	}

	@Override
	public String getWizardInfo() {
		return "Create new model";
	}

	@Override
	public ImageIcon getWizardImage() {
		return null;
	}



}
