/*
 * Builds a dialog for editing one axis setting of a plot settings box. One tab offers radio
 * buttons for the main types the box supports, and a second tab, shown only for unprotected boxes,
 * picks a data matrix and item through a DataSearchPanel. SyncronizeComboBox pushes the box's
 * current state into the dialog, and applyChanges writes the chosen type back, taking the matrix
 * and index from the data panel only for type 0.
 */
package se.telsatia.map.plot.axisplot.settings.Axis;

import java.io.IOException;

import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.settings.AbstractAdvanceSettings;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;

public class AxisAdvanceFrame extends AbstractAdvanceSettings {

	public AxisAdvanceFrame(AbstractPlotSettingsBox bRGB, PlotInit initialization) {
		super("Advanced " + bRGB.toString() + " Settings", bRGB, initialization);

		dataSearchPanel = new DataSearchPanel(bRGB, initialization);

		settingsTabbed.addTab(bRGB.toString(), settingsCardPanel);
		// Buttons appear only for types the box supports, in the order 4, 12, 13, 0, and each code
		// is passed unchanged to setSelected on apply.
		if (bRGB.hasMainType(4)) {
			settingsCardPanel.addRadioButton("Continuous from Index", 4, null);
		}
		if (bRGB.hasMainType(12))
			settingsCardPanel.addRadioButton("Average", 12, null);
		if (bRGB.hasMainType(13))
			settingsCardPanel.addRadioButton("Sum", 13, null);

		if (bRGB.hasMainType(0))
			settingsCardPanel.addRadioButton("Continuous from Data", 0, null);

		if (!bRGB.isProtected())
			settingsTabbed.addTab("Data Source", dataSearchPanel);

		pack();
		setLocationRelativeTo(null);
	}

	@Override
	public void Save(RandomOutputStream ros) throws IOException {
	}

	@Override
	public void SyncronizeComboBox(AbstractDataMatrix curData, int index, int iIndex) {
		// Only type 0 uses a data source, so other types leave the data panel as it was.
		if (index == 0) {
			dataSearchPanel.synchronize(curData, iIndex);
		}
		settingsCardPanel.setSelected(index);
	}

	@Override
	protected void applyChanges() {
		int i = settingsCardPanel.getSelected();
		if (0 == i) {
			// continuous from data: take matrix and index from the data source tab
			settingsBox.setMatrix(dataSearchPanel.getMatrix(), false);
			settingsBox.setSelected(0, dataSearchPanel.getIndex());
		} else
			settingsBox.setSelected(i, 0);
	}

	// ************************************************************
	// Overridden Method(s)

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		if (dataSearchPanel != null) {
			dataSearchPanel.cleanUp();
			dataSearchPanel = null;
		}
	}

}
