/*
 * Wizard entry labelled "Import new dataset" whose generateScript returns a fixed line assigning
 * load(filename) to dataset; createWizard and getWizardImage return null and beginWizard does
 * nothing.
 */
package se.telsatia.map.main.script.gui.template;

import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class ImportScriptTemplateInfo extends AbstractScriptTemplateInfo {

	@Override
	public void beginWizard() {}

	@Override
	public Vector<JComponent> createWizard() {
		return null;
	}

	@Override
	public String generateScript() {
		StringBuilder out = new StringBuilder();
		// The leading newline puts the comment on its own line.
		out.append("\n/* Import file */\n");
		out.append("dataset = load(filename);\n");
		return out.toString();
	}

	@Override
	public ImageIcon getWizardImage() {
		return null;
	}

	@Override
	public String getWizardInfo() {
		return "Import new dataset";
	}
	
}
