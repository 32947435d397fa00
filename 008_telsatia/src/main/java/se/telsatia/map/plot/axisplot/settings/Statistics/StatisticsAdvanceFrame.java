/*
 * Builds the advanced statistics dialog as a "Statistics" tab of radio buttons. It holds one
 * "None" entry plus one entry for each AbstractStatisticsInfo carried in the settings combo box.
 * Radio ids match the combo item ids, so applyChanges can pass the selected id straight back to
 * settingsBox, and SyncronizeComboBox can select a button by id.
 */
package se.telsatia.map.plot.axisplot.settings.Statistics;

import java.io.IOException;

import javax.swing.JLabel;

import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.settings.AbstractAdvanceSettings;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.axisplot.settings.AbstractSettingsPanel;
import se.telsatia.map.plot.axisplot.settings.ComboBoxStatistics;

public class StatisticsAdvanceFrame extends AbstractAdvanceSettings {

    private class NonePanel extends AbstractSettingsPanel {

        public NonePanel() {
            centerPanel.add(new JLabel("No statistics"));
        }
    }

    public StatisticsAdvanceFrame(AbstractPlotSettingsBox settingsBox, PlotInit init) {
        super("Advanced Statistics Settings", settingsBox, init);

        settingsTabbed.addTab("Statistics", settingsCardPanel);

        // "None" is added first with id 2, ahead of the statistics that come from the combo box.
        settingsCardPanel.addRadioButton("None", 2, new NonePanel());
        addExternStatistics();
    }

    @Override
    public void Save(RandomOutputStream out) throws IOException {
    }

    @Override
    public void SyncronizeComboBox(AbstractDataMatrix X, int direction, int nr) {
        // The direction argument is used as the radio id to select, and X and nr are ignored.
        settingsCardPanel.setSelected(direction);
    }

    @Override
    protected void applyChanges() {
        int selected = settingsCardPanel.getSelected();
        settingsBox.setSelected(selected, 0);
    }

    @Override
    protected void cleanUpChild() {
    }

    private void addExternStatistics() {
        // This cast requires settingsBox to be a ComboBoxStatistics and throws ClassCastException
        // otherwise.
        ComboBoxStatistics comboBoxStatistics = (ComboBoxStatistics) settingsBox;
        Object obj;
        for (int i = 0; i < comboBoxStatistics.getItemCount(); i++) {
            obj = comboBoxStatistics.getItemAt(i);
            // Entries that are not ComboItems, or that carry some other object, are skipped.
            if (obj instanceof ComboItem) {
                ComboItem item = (ComboItem) obj;
                obj = item.getObject();
                if (obj instanceof AbstractStatisticsInfo) {
                    AbstractStatisticsInfo statistics = (AbstractStatisticsInfo) obj;
                    // getType is protected but reachable from this same package, and it gives the
                    // same id that createComboItem used for this entry.
                    settingsCardPanel.addRadioButton(statistics.toNiceString(), statistics.getType(),
                            statistics.createSettingsPanel());
                }
            }
        }
    }
}
