/*
 * Shows one sortable model comparison table for an Analyse entry in a single view panel, with
 * toolbar buttons for cell height, cell width, auto-fit and saving. The anonymous TableViewPanel's
 * tableSetup callback stores the created table in measurementTable. showEntry then waits for that
 * callback before handing the Analyse to the table. setData replays the last entry through the
 * superclass only, so showEntry must have run at least once before it.
 */
package se.telsatia.breeze.frontend.main.model.table;

import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.visualization.TableViewPanel;
import se.telsatia.map.data.AbstractTable;

public class ModelCompareViewContainer extends ViewContainer {
    private TableViewPanel viewPanel;
    /**
     * Last entry given to showEntry and null until then; setData and the Save button both depend
     * on it.
     */
    private Object entrydata = null;
    /**
     * Assigned only in tableSetup, not in the constructor, so it stays null until the panel has
     * built its table.
     */
    private BreezeModelCompareTable measurementTable;

    public ModelCompareViewContainer(EntryMainPanel panel) {
        super(panel, false);
        viewPanel = new TableViewPanel(panel,
                "Compare models",
                "BreezeModelCompareTable",
                "model") {
            @Override
            public boolean hasInteraction(boolean afterSelected) {
                return true;
            }

            @Override
            public void tableSetup(AbstractTable table) throws Exception {
                // Storing the table here is what ends the wait in showEntry.
                measurementTable = (BreezeModelCompareTable) table;
                BreezeTablePanel innerTable = measurementTable.getInnerTable();
                innerTable.setRowHeight(BreezeProperties.getInstance().getTableCellHeight());
                innerTable.setColumnWidth(BreezeProperties.getInstance().getTableCellWidth());
                innerTable.setSortable(true);
            }
        };
        addViewPanel(viewPanel, 0, 0, 1, 1);
        viewPanel.addComponent(
                EntryMainHelper.createButton(
                        "Table height",
                        "material/height",
                        () -> getTable().getInnerTable().showCellHeightDialog(panel)));
        viewPanel.addComponent(
                EntryMainHelper.createButton(
                        "Table width",
                        "material/width",
                        () -> getTable().getInnerTable().showCellWidthDialog(panel)));
        viewPanel.addComponent(
                EntryMainHelper.createButton(
                        "Table auto-fit",
                        "material/fit_width",
                        () -> {
                                // Width 0 is both applied to this table and written to
                                // BreezeProperties, so tables set up later read the same width in
                                // tableSetup.
                                getTable().getInnerTable().setColumnWidth(0);
                                BreezeProperties.getInstance().setTableCellWidth(0);
                        }));
        viewPanel.addSeparator();
        // The file name is the entry's workflow name plus " - Compare models"; the cast to Analyse
        // needs showEntry to have stored an entry.
        viewPanel.addComponent(
                EntryMainHelper.createButton(
                        "Save",
                        "file_save",
                        () -> measurementTable.save(((Analyse) entrydata).getWorkflow().getName() + " - Compare models")));
    }

    @Override
    public boolean showLeftSettingsPanel() {
        return false;
    }

    @Override
    public void setData(boolean entryDirty) {
        // entryDirty is ignored, and calling super.showEntry skips this class's override, so the
        // table is not given the Analyse again here.
        super.showEntry(entrydata, null);
    }

    @Override
    public void showEntry(Object data, Object fromMain) {
        Analyse analyse = (Analyse) data;
        super.showEntry(data, fromMain);
        entrydata = data;

        // Always waits, up to 10 seconds, for tableSetup to fill measurementTable, with "Timeout
        // waiting for table" as the timeout message.
        ThreadUtil.awaitOrThrow(() -> measurementTable != null, new Time.Seconds(10), "Timeout waiting for table");
        if (measurementTable != null) {
            measurementTable.setAnalyse(analyse);
        }
    }

    /**
     * Reads the visualization from the panel on every call rather than using the cached field; the
     * sizing buttons go through this.
     */
    private BreezeModelCompareTable getTable() {
        return (BreezeModelCompareTable)viewPanel.getVisualization();
    }
}
