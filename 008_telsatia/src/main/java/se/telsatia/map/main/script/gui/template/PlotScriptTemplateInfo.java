/*
 * Wizard entry labelled "Create new plot" whose generateScript returns a fixed line assigning
 * createPlot(plot_type, variable) to plot; createWizard and getWizardImage return null and
 * beginWizard does nothing.
 */
package se.telsatia.map.main.script.gui.template;

import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class PlotScriptTemplateInfo extends AbstractScriptTemplateInfo {

	@Override
	public void beginWizard() {}

	@Override
	public Vector<JComponent> createWizard() {
		return null;
	}

	@Override
	public String generateScript() {
		StringBuilder out = new StringBuilder();
		out.append("\n/* Create new plot */\n");
		// plot_type and variable are written literally, with no values substituted.
		out.append("plot = createPlot(plot_type, variable);\n");
		return out.toString();
	}

	@Override
	public ImageIcon getWizardImage() {
		return null;
	}

	@Override
	public String getWizardInfo() {
		return "Create new plot";
	}

}
