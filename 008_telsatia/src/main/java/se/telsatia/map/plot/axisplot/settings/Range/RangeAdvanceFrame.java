/*
 * Runs the advanced range settings dialog. It has a "Range" tab with a RangeTab, whose column and
 * row queries this frame forwards, and a "Range Source" tab with the data search panel. Loading
 * and saving put RangeTab's keys under the current prefix plus "range" and restore the prefix
 * afterwards.
 */
package se.telsatia.map.plot.axisplot.settings.Range;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.settings.AbstractAdvanceSettings;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.axisplot.settings.Axis.DataSearchPanel;
import se.telsatia.map.plot.axisplot.settings.ComboBoxRange;

public class RangeAdvanceFrame extends AbstractAdvanceSettings
{
    private RangeTab rangeTab;

    public RangeAdvanceFrame(AbstractPlotSettingsBox settingsBox, PlotInit init) {
        super("Advanced Range Settings", settingsBox, init);
        dataSearchPanel = new DataSearchPanel(settingsBox, init);
        // settingsBox must be a ComboBoxRange, or this cast throws.
        rangeTab = new RangeTab((ComboBoxRange) settingsBox);
        jbInit();
    }

    /**
     * Appending "range" before RangeTab reads matches the prefix Save writes under, so saved keys
     * are found again. Restoring the prefix afterwards lets later readers of the shared property
     * use its old prefix.
     */
    public RangeAdvanceFrame(MapProperty property, AbstractPlotSettingsBox settingsBox, PlotInit init) {
        super("Advanced Range Settings", settingsBox, init);
        dataSearchPanel = new DataSearchPanel(settingsBox, init);
        String tempString = property.getPrefix();
        property.setPrefix(tempString + "range");
        rangeTab = new RangeTab((ComboBoxRange) settingsBox, property);
        property.setPrefix(tempString);
        jbInit();
    }

    public int getMatrixColumnSize() {
        return rangeTab.getMatrixColumnSize();
    }

    public int getMatrixRowSize() {
        return rangeTab.getMatrixRowSize();
    }

    @Override
    public void Save(RandomOutputStream objut) throws IOException {
        // The prefix is restored after writing, so writes that follow use the caller's prefix.
        String tempString = objut.getPrefix();
        objut.setPrefix(tempString + "range");
        rangeTab.Save(objut);
        objut.setPrefix(tempString);

    }

    public boolean showMatrixColumn(int column) {
        return rangeTab.showMatrixColumn(column);
    }

    public boolean showMatrixRow(int row) {
        return rangeTab.showMatrixRow(row);
    }

    @Override
    public void SyncronizeComboBox(AbstractDataMatrix matrix, int type, int item) {  }

    @Override
    protected void applyChanges() {
        // Sets the matrix from the source tab, then selects type 10 with the box's own axis index.
        AbstractPlotSettingsBox settingsBox = (AbstractPlotSettingsBox) this.settingsBox;
        settingsBox.setMatrix(dataSearchPanel.getMatrix(), false);
        settingsBox.setSelected(10, settingsBox.getAxisIndex());

    }

    @Override
    protected void cleanUpChild() {
        // Releases and nulls both panels; the delegating getters need rangeTab and must not run
        // after this.
        super.cleanUpChild();
        if (dataSearchPanel != null) {
            dataSearchPanel.cleanUp();
            dataSearchPanel = null;
        }
        if (rangeTab != null) {
            rangeTab.cleanUp();
            rangeTab = null;
        }
    }

    private void jbInit() {

        settingsTabbed.addTab("Range", rangeTab);
        settingsTabbed.addTab("Range Source", dataSearchPanel);

    }
}
