/*
 * Adds a "Line" tab holding the spectral settings panel to the plot's property dialog and applies
 * that panel after the inherited settings. The window's plot is cast to FloatWindowSpectral, which
 * throws ClassCastException for any other plot type.
 */
package se.telsatia.map.plot.axisplot.plot2D.spectral.properties;

import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.plot2D.spectral.FloatWindowSpectral;
import se.telsatia.map.plot.axisplot.plot2D.spectral.Spectral2D;
import se.telsatia.map.plot.axisplot.properties.PlotAxisProperties;

public class SpectralProperties extends PlotAxisProperties {
	private final SettingsSpectralPanel settingsPanel;

	public SpectralProperties(Spectral2D parentWindow) {
		super(parentWindow);

		FloatWindowSpectral axisPlot = (FloatWindowSpectral) parentWindow.getAxisPlot();
		this.settingsPanel = new SettingsSpectralPanel(axisPlot, this.axisProperties);

		PropertiesTabbedPane1.add(this.settingsPanel, "Line");
	}

	@Override
	protected void applyChanges(AbstractAxisPlot axisPlot) {
		super.applyChanges(axisPlot);

		// The panel's changes are skipped for a plot that is not a FloatWindowSpectral.
		if (axisPlot instanceof FloatWindowSpectral) {
			this.settingsPanel.applyChanges((FloatWindowSpectral) axisPlot);
		}
	}
}
