/*
 * Wizard entry labelled "Create new table" whose generateScript returns a fixed line assigning
 * createTable(table_type, variable) to table; createWizard and getWizardImage return null and
 * beginWizard does nothing.
 */
package se.telsatia.map.main.script.gui.template;

import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class TableScriptTemplateInfo extends AbstractScriptTemplateInfo {

	@Override
	public void beginWizard() {}

	@Override
	public Vector<JComponent> createWizard() {
		return null;
	}

	@Override
	public String generateScript() {
		StringBuilder out = new StringBuilder();
		out.append("\n/* Create new table */\n");
		// table_type and variable are written literally, with no values substituted.
		out.append("table = createTable(table_type, variable);\n");
		return out.toString();
	}

	@Override
	public ImageIcon getWizardImage() {
		return null;
	}

	@Override
	public String getWizardInfo() {
		return "Create new table";
	}

}
