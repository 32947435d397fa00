/*
 * Shows per-model statistics for an Analyse entry in one table view panel, with buttons for cell
 * height, cell width, auto-fit and saving. The panel's tableSetup callback stores the table in
 * measurementTable. showEntry passes the Analyse to that table once it exists. setData re-shows
 * the stored entry through the superclass, so it needs showEntry to have run first.
 */
package se.telsatia.breeze.frontend.main.model.table;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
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

public class ModelTableViewContainer extends ViewContainer {
    private TableViewPanel viewPanel;
    /**
     * Holds the last entry passed to showEntry; the Save button casts it to BasicAnalyse.
     */
    private Object entrydata = null;
    /**
     * Filled in by tableSetup; null until the panel has created the table.
     */
    private BreezeModelTable measurementTable;

    public ModelTableViewContainer(EntryMainPanel panel) {
        super(panel, false);
        viewPanel = new TableViewPanel(panel,
                "Model statistics",
                "BreezeModelTable",
                "model") {
            @Override
            public boolean hasInteraction(boolean afterSelected) {
                return true;
            }

            @Override
            public void tableSetup(AbstractTable table) {
                // Unlike the comparison table, sorting is not switched on here; only row height
                // and column width come from BreezeProperties.
                measurementTable = (BreezeModelTable) table;
                BreezeTablePanel innerTable = measurementTable.getInnerTable();
                innerTable.setRowHeight(BreezeProperties.getInstance().getTableCellHeight());
                innerTable.setColumnWidth(BreezeProperties.getInstance().getTableCellWidth());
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
                                // Width 0 is applied to the table and also saved in
                                // BreezeProperties, so later tableSetup calls pick it up.
                                getTable().getInnerTable().setColumnWidth(0);
                                BreezeProperties.getInstance().setTableCellWidth(0);
                        }));
        viewPanel.addSeparator();
        // The saved file is named after the stored entry, read as a BasicAnalyse.
        viewPanel.addComponent(
                EntryMainHelper.createButton(
                        "Save",
                        "file_save",
                        () -> measurementTable.save(((BasicAnalyse) entrydata).getName())));
    }

    @Override
    public boolean showLeftSettingsPanel() {
        return false;
    }

    @Override
    public void setData(boolean entryDirty) {
        // entryDirty is not used, and super.showEntry bypasses the override below, so the table
        // does not get setAnalyse from this path.
        super.showEntry(entrydata, null);
    }

    @Override
    public void showEntry(Object data, Object fromMain) {
        Analyse analyse = (Analyse) data;
        super.showEntry(data, fromMain);
        entrydata = data;
        // The wait happens only for runtime model methods. Otherwise, if tableSetup has not yet
        // run, the null check below skips setAnalyse and this call gives the table no data.
        if (analyse.getModelMethod().isRuntime()) {
            // Waits up to 10 seconds for tableSetup to assign measurementTable, passing "Timeout
            // waiting for table" as the message.
            ThreadUtil.awaitOrThrow(() -> measurementTable != null, new Time.Seconds(10), "Timeout waiting for table");
        }
        if (measurementTable != null) {
            measurementTable.setAnalyse(analyse);
        }
    }
    
    /**
     * Fetches the current visualization from the panel each time; the height, width and auto-fit
     * buttons use it.
     */
    private BreezeModelTable getTable() {
        return (BreezeModelTable)viewPanel.getVisualization();
    }
}
