/*
 * Wizard entry labelled "Batch files" whose generateScript returns a fixed foreach loop over
 * listFiles(filepath) with a placeholder comment as its body; it supplies no wizard pages or
 * image, and beginWizard does nothing.
 */
package se.telsatia.map.main.script.gui.template;

import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class BatchScriptTemplateInfo extends AbstractScriptTemplateInfo {

	@Override
	public void beginWizard() {}

	@Override
	public Vector<JComponent> createWizard() {
		return null;
	}

	@Override
	public String generateScript() {
		StringBuilder out = new StringBuilder();
		out.append("\n/* Batch files; For each file in file path */\n");
		out.append("foreach (file : listFiles(filepath))\n\n");
		out.append("/* Add your batch script here */\n\n");
		// The end line closes the foreach block opened above.
		out.append("end\n");
		return out.toString();
	}

	@Override
	public ImageIcon getWizardImage() {
		return null;
	}

	@Override
	public String getWizardInfo() {
		return "Batch files";
	}
	
}
