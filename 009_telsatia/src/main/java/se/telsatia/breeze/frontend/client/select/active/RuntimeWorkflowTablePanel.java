/*
 * A view container that hosts a TableViewPanel for a RuntimeWorkflowTable and fills it with the
 * runtime object values of a workflow. The table reaches this class only through the tableSetup
 * callback, so setApplication blocks until that callback has stored it and only then configures
 * it. After setApplication or showEntry, a 100 ms timer is restarted once content is ready. It
 * reloads the rows from the workflow and selects the first row when nothing is selected.
 * updateTable refreshes the table for the newest object value and keeps the horizontal scroll
 * position.
 */
package se.telsatia.breeze.frontend.client.select.active;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.table.TableModel;

import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.entry.application.RuntimeObjectFormat;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.client.workflow.RuntimeWorkflowTable;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.table.BreezeInteractionTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.swing.table.SortedTableModel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.visualization.TableViewPanel;
import se.telsatia.map.common.SwingTimer;
import se.telsatia.map.data.AbstractTable;

public class RuntimeWorkflowTablePanel extends ViewContainer {

    private TableViewPanel vp;
    private RuntimeWorkflow application;
    private boolean shouldDisabledProgressBar = true;
    /**
     * Each tick does nothing until both a workflow and an inner table exist, so it can run safely
     * before setApplication.
     */
    private final SwingTimer onContentReadyTimer = new SwingTimer(100, e -> {
        BreezeInteractionTable table = getTable();
        if (application != null && table != null && table.getInnerTable() != null)
            table.getInnerTable().setTableList(application.getObjectValues(), null);
        if (vp != null)
            vp.selectFirstRowIfNoSelection();
    });
    private RuntimeWorkflowTable measurementTable;

    public RuntimeWorkflowTablePanel(BreezeMainPanel mainpanel) {
        super(mainpanel, false);
        vp = new TableViewPanel(mainpanel, "", "ApplicationWorkflowTable", "xtraining") {

            @Override
            public boolean hasInteraction(boolean enableWrite) {
                return true;
            }

            @Override
            public void tableSetup(AbstractTable table) {
                // This is the only place measurementTable is assigned. setApplication waits on it.
                measurementTable = (RuntimeWorkflowTable) table;
                measurementTable.setScrollToVisible(true);
                BreezeTablePanel tablePanel = measurementTable.getInnerTable();
                TableModel m = tablePanel.getTable().getModel();
                // The initial sort is on column 0, which getTableHeader fills with the timestamp.
                if (m instanceof SortedTableModel stm)
                    stm.sortByColumn(0, false);
                // Row height and column width come from the shared BreezeProperties, so choices
                // made in the size dialogs carry over to later table setups.
                tablePanel.setRowHeight(BreezeProperties.getInstance().getTableCellHeight());
                tablePanel.setColumnWidth(BreezeProperties.getInstance().getTableCellWidth());
                tablePanel.setAbstractViewPanel(RuntimeWorkflowTablePanel.this);
            }
        };

        addViewPanel(vp, 0, 0, 1, 1);
        vp.setName("measurementTable");
        vp.addComponent(EntryMainHelper.createButton("Table height", "material/height",
            () -> getTable().getInnerTable().showCellHeightDialog(mainpanel)));
        vp.addComponent(EntryMainHelper.createButton("Table width", "material/width",
            () -> getTable().getInnerTable().showCellWidthDialog(mainpanel)));
        vp.addComponent(EntryMainHelper.createButton("Table auto-fit", "material/fit_width", () -> {
            // A width of 0 is set on the table and also stored in the properties, so later
            // tableSetup calls reuse the auto-fit width.
            getTable().getInnerTable().setColumnWidth(0);
            BreezeProperties.getInstance().setTableCellWidth(0);
        }));
    }

    public void setApplication(RuntimeWorkflow application, RuntimeWorkflowTable.RTableConfig config) {
        this.application = application;
        // Waits up to 30 seconds for tableSetup to provide the table before configuring it.
        ThreadUtil.awaitOrThrow(() -> measurementTable != null, new Time.Seconds(30.0));
        measurementTable.setApplication(application, config);
        onContentReady(onContentReadyTimer::restart);
    }

    @Override
    public void setData(boolean gui) {
        mainpanel.setDirty(true);
    }

    @Override
    public void showEntry(Object entry, Object parentData) {
        super.showEntry(entry, parentData);
        // The flag makes sure the progress bar is disabled only on the first show, not on every
        // later show.
        if (shouldDisabledProgressBar) { // Disable the progress bar only on the first show
            disableProgressBar();
            shouldDisabledProgressBar = false;
        }
        onContentReady(onContentReadyTimer::restart);
    }

    public void setVisualisationNode(Workflow wf) {
        BreezeInteractionTable table = getTable();
        if (table != null)
            table.getInnerTable().setVisualisationNode(wf, wf);
    }

    public void updateTable() {
        BreezeInteractionTable table = getTable();
        if (table != null && table.getInnerTable() != null) {
            // setApplication must have run first. The newest object is the last element of the
            // list, and an empty list passes null.
            int size = application.getObjectValues().size();
            BreezeTablePanel innerTable = table.getInnerTable();
            JScrollBar horizontalScrollBar = innerTable.getScrollPane().getHorizontalScrollBar();
            // The horizontal position is saved before updateTable and restored after it, so
            // refreshing does not move the view sideways.
            int scrollPos = horizontalScrollBar.getValue();
            innerTable.updateTable(size > 0
                    ? application.getObjectValues().get(size - 1) : null, false);
            horizontalScrollBar.setValue(scrollPos);
        }
    }

    /**
     * Returns null until vp exists, which the timer and the update methods check for.
     */
    private BreezeInteractionTable getTable() {
        if (vp != null)
            return (BreezeInteractionTable) vp.getVisualization();
        return null;
    }

    public List<JComponent> getButtonList() {
        return vp.getButtonList();
    }
}
