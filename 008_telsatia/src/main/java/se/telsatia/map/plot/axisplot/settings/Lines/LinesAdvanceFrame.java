/*
 * Runs the advanced line settings dialog, which mirrors a ComboBoxLines settings box. jbInit
 * builds a "Lines" tab with one radio button per leading main item of that box, plus a "Lines
 * Source" tab holding the data search panel. SyncronizeComboBox copies the box's state into the
 * dialog. applyChanges writes back the chosen type, the line style and, when needed, the data
 * source. The settings box must be a ComboBoxLines, since both of those methods cast it.
 */
package se.telsatia.map.plot.axisplot.settings.Lines;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.JLabel;

import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.settings.AbstractAdvanceSettings;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.axisplot.settings.AbstractSettingsPanel;
import se.telsatia.map.plot.axisplot.settings.Axis.DataSearchPanel;
import se.telsatia.map.plot.axisplot.settings.ComboBoxLines;

public class LinesAdvanceFrame extends AbstractAdvanceSettings
{

    /**
     * One instance is shared by every radio button, so the line style choice is the same whichever
     * option is chosen.
     */
    private class FixedLinePanel extends AbstractSettingsPanel
    {
        private LineRenderingList lineRenderingList;

        public FixedLinePanel(int lineType) {
            init(lineType);
        }

        /**
         * The list holds the styles in LineStyle constant order, so the index is the style type;
         * it is -1 when nothing is selected.
         */
        public int getLineType() {
            return lineRenderingList.getSelectedIndex();
        }

        public void setLineType(int lineType) {
            if (lineRenderingList != null) {
                lineRenderingList.setSelectedIndex(lineType);
            }
        }

        private void init(int lineType) {
            lineRenderingList = new LineRenderingList();
            lineRenderingList.setSelectedIndex(lineType);

            northPanel.add(new JLabel("Select line type in the list below"),
                    new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                            new Insets(6, 6, 6, 6), 0, 0));
            centerPanel.add(lineRenderingList, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(6, 12, 12, 12), 0, 0));
        }
    }

    /**
     * Field initializers run after the superclass constructor and before the constructor body, so
     * this panel already exists when jbInit hands it to the radio buttons.
     */
    private FixedLinePanel fixedLinePanel = new FixedLinePanel(0);
    /**
     * dataSearchPanel must be set before jbInit, which adds it as a tab. An exception from jbInit
     * is logged and reported, and construction still completes, possibly with tabs or buttons
     * missing.
     */
    public LinesAdvanceFrame(AbstractPlotSettingsBox settingsBox, PlotInit init) {
        super("Advanced Lines Settings", settingsBox, init);
        dataSearchPanel = new DataSearchPanel(settingsBox, init);
        try {
            jbInit();
        } catch (Exception ex) {
            ErrorHandler.logAndReportException(ex);
        }
    }

    public int getLinesType() {
        return settingsCardPanel.getSelected();
    }

    @Override
    public void Save(RandomOutputStream objut) throws IOException {
    }

    @Override
    public void showModal() {
        super.setVisible(true);
    }

    @Override
    public void SyncronizeComboBox(AbstractDataMatrix matrix, int type, int item) {
        // Only type 0 has a data source, so only then is the search panel pointed at the matrix
        // and item.
        if (0 == type) {
            dataSearchPanel.synchronize(matrix, item);
        }
        settingsCardPanel.setSelected(type);
        // The line style is read from the box on every sync, whatever the type.
        fixedLinePanel.setLineType(((ComboBoxLines)settingsBox).getLineType());
    }

    @Override
    protected void applyChanges() {
        int selected = getLinesType();
        ((ComboBoxLines)settingsBox).setLineType(fixedLinePanel.getLineType());
        // types 2 and 4 take no data source
        if (selected == 2 || selected == 4) {
            // Index 0 is passed and the box's matrix is left as it is.
            settingsBox.setSelected(selected, 0);
        } else {
            settingsBox.setMatrix(dataSearchPanel.getMatrix(), false);
            settingsBox.setSelected(selected, dataSearchPanel.getIndex());
        }
    }

    @Override
    protected void cleanUpChild() {
        // Releases both panels and nulls them; after this, SyncronizeComboBox and applyChanges can
        // no longer be used.
        super.cleanUpChild();
        if (dataSearchPanel != null) {
            dataSearchPanel.cleanUp();
            dataSearchPanel = null;
        }
        if (fixedLinePanel != null) {
            fixedLinePanel.cleanUp();
            fixedLinePanel = null;
        }
    }

    private void jbInit() throws Exception {
        settingsTabbed.addTab("Lines", settingsCardPanel);

        // The loop stops at the first item that is not a main ComboItem, so main items must come
        // first in the box. Main items of types other than 0, 2 and 4 get no button. For example,
        // items of types 0, 2, 4 and then a sub-item give three buttons.
        int numberOfItems = settingsBox.getItemCount();
        for (int i = 0; i < numberOfItems; i++) {
            Object item = settingsBox.getItemAt(i);
            if (!(item instanceof ComboItem) || !((ComboItem) item).isMainitem()) {
                break;
            }
            ComboItem comboItem = (ComboItem) item;
            // Button labels come from the box's main string for the type, except type 2, which
            // uses a fixed label.
            switch (comboItem.getType()) {
            case 0:
                settingsCardPanel.addRadioButtonGlobal(settingsBox.getNiceMainString(0), 0, fixedLinePanel, "Line type");
                break;
            case 2:
                settingsCardPanel.addRadioButtonGlobal("No lines", 2, fixedLinePanel, "Line type");
                break;
            case 4:
                settingsCardPanel.addRadioButtonGlobal(settingsBox.getNiceMainString(4), 4, fixedLinePanel, "Line type");
                break;
            default:
                break;
            }
        }
        settingsTabbed.addTab("Lines Source", dataSearchPanel);
    }
}
