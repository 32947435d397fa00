/*
 * Builds the properties dialog for a prediction table. It has an Appearance tab backed by a
 * PropertyPanel over the table's SimpleTable and a Settings tab for the cut-off values, and
 * applyChanges pushes the appearance tab and then the cut-offs back onto the window.
 */
package se.telsatia.mda.model.PLS.predictiontable;

import se.telsatia.map.data.SimpleTable;
import se.telsatia.map.data.properties.PropertyPanel;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindowProperties;

public class PredictionProperties extends AbstractWindowProperties {

    private final PropertyPanel propertyPanel;
    private final PredictionSettingsPanel predictionSettings;

    public PredictionProperties(PredictionTable w) {
        super(w, "Table Properties");
        predictionSettings = new PredictionSettingsPanel(w);
        propertyPanel = new PropertyPanel(w.getSimpleTable());
        PropertiesTabbedPane1.add(propertyPanel, "Appearance");
        PropertiesTabbedPane1.add(predictionSettings, "Settings");
        pack();
        setLocationRelativeTo(null);
    }

    @Override
    public void applyChanges(AbstractWindow w) {
        // The cast expects the same kind of window the constructor was given, a PredictionTable;
        // any other window type fails here.
        PredictionTable ft = (PredictionTable) w;
        SimpleTable st = ft.getSimpleTable();

        propertyPanel.applyChanges(st);
        predictionSettings.applyChanges(ft);

    }
}
