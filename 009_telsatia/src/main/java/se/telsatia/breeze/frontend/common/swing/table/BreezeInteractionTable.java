/*
 * Ties a table of samples to an interaction array that belongs to the project and is looked up by
 * interaction_tag. prepareInteraction writes the rows the user selected into that array.
 * doInteractionLocal reads the array back, then either lists only the marked samples or lists all
 * included samples and selects the marked ones. The data source is found from the data tree by
 * setData, when the table is created and again each time a tree node is replaced. Subclasses
 * supply the table model.
 */
package se.telsatia.breeze.frontend.common.swing.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;

import se.telsatia.breeze.common.entry.ObjectWithChildrenAndParent;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.datasource.AbstractBreezeDataSource;
import se.telsatia.breeze.evince.datasource.MeasurementDataSource;
import se.telsatia.breeze.evince.datasource.SampleDataRow;
import se.telsatia.breeze.frontend.main.model.table.BreezeInnerTable;
import se.telsatia.map.common.BooleanArray;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.main.window.AbstractWindow_GUI;

public abstract class BreezeInteractionTable extends BreezeInnerTable {

    /**
     * Null until setData finds an AbstractBreezeDataSource; doInteractionLocal does not rebuild
     * the list while it is null.
     */
    private AbstractBreezeDataSource dataSource;
    /**
     * Fixed key for looking up this table's interaction array from project_GUI.
     */
    private final int interaction_tag;
    /**
     * True: the array decides which samples are listed and no selection is shown. False: all
     * included samples are listed and the array is shown as the row selection.
     */
    private boolean byVisible = false;
    private boolean scrollToVisible = true;

    public BreezeInteractionTable(DataInit di, int interaction_tag) {
        super(di, true, true);
        this.interaction_tag = interaction_tag;
        // Multiple intervals are allowed so that an array with scattered set bits can be shown as
        // a selection.
        innerTable.getTable().getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        innerTable.setInteractionTable(this);
        innerTable.addMouseListener(this);
        setInteractionFlag((byte) 1);
    }

    @Override
    public boolean doInteraction(InteractionInterface utii) {
        // The rows and columns are changed on the event thread, where the header is painted; the
        // replace event and the project's interaction can come from a worker thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            // Re-posts itself and returns true at once, so the real work runs later on the event
            // thread; utii is not used in either path.
            SwingUtilities.invokeLater(() -> doInteraction(utii));
            return true;
        }
        if (project_GUI != null) {
            doInteractionLocal(getInteractionArray());
        }
        return true;
    }

    public String getGUI_Name() {
        return "BreezeInteractionTable";
    }

    public InteractionArray getInteractionArray() {
        if (project_GUI != null) {
            return project_GUI.getInteractionArray(interaction_tag, 0);
        }

        return null;
    }

    public int getInteractiveTag() {
        return interaction_tag;
    }

    public boolean hasInteractivity() {
        return true;
    }

    @Override
    public void nodeReplaced(DataTreeEvent dte) {
        // setData resolves the source again for the replacement node; the refresh is then
        // requested explicitly, because setData is called here with doInteraction false.
        reloadDataSource(dte.getReplaceDataTreeInterface());
        doInteraction(null);
    }

    @Override
    public void prepareInteraction() {

        // Sets one bit in the Case's array for each selected sample, at the sample's cached
        // interaction index. This method only sets bits and never clears them, and every selected
        // row is assumed to hold a Sample.
        BreezeTable table = innerTable.getTable();
        BreezeTableModel model = (BreezeTableModel) table.getModel();
        AbstractBreezeDataSource ds = dataSource;

        // only do this for non-sorting tables
        if (!model.isSorting() && ds != null) {

            InteractionArray array = project_GUI.getInteractionArray(ds.getCase(), interaction_tag, ds.getRowCount(), 0);
            int[] selectedIndices = table.getSelectedRows();

            for (int si : selectedIndices) {
                Sample entry = (Sample) model.getObjectAt(si);
                if (entry != null) {
                    array.set(entry.getCachedInteractionTableIndex());
                }
            }
        }
    }

    public void reloadDataSource(DataTreeInterface dti) {
        // Clearing the field first is what lets setData, which only resolves when the source is
        // null or cleaned, pick a new one.
        dataSource = null;
        setData(dti, false);
    }

    @Override
    public void setCreated(AbstractWindow_GUI project_gui, boolean newtree) {
        super.setCreated(project_gui, newtree);
        // Passes true so that the table is filled as soon as it is attached to a project window.
        setData(dti, true);
    }

    @Override
    protected abstract BreezeTablePanelInterface createTableModel();

    public void setByVisible(boolean value) {
        byVisible = value;
    }

    public boolean isByVisible() {
        return byVisible;
    }

    protected void doInteractionLocal(InteractionArray ia) {

        if (dataSource != null) {

            ArrayList<ObjectWithChildrenAndParent> visibleEntries = new ArrayList<>();
            boolean includeSiblings = false;

            // In byVisible mode with at least one set bit, only the samples at set bits are
            // listed, in index order; bits 2 and 5 list the samples at 2 and 5. In every other
            // case all included rows are listed.
            if (byVisible && ia != null && ia.getLastSet() >= 0) {
                int lastSet = ia.getLastSet();
                for (int i = ia.getFirstSet(); i <= lastSet; i++) {
                    if (ia.get(i)) {
                        Sample e = dataSource.getEntryAt(i);
                        visibleEntries.add(e);
                    }
                }
            } else {
                List<SampleDataRow> includedEntries = dataSource.getIncludedDataList();
                for (SampleDataRow row : includedEntries) {
                    visibleEntries.add(row.getEntry());
                }
            }

            BreezeTable table = innerTable.getTable();
            DefaultListSelectionModel sm = (DefaultListSelectionModel) table.getSelectionModel();
            // Every selection listener is detached while the list is replaced and the selection
            // rebuilt, so these changes made in code reach none of them. The same array is used to
            // re-attach them below.
            ListSelectionListener[] listeners = sm.getListSelectionListeners();
            for (ListSelectionListener l : listeners) {
                sm.removeListSelectionListener(l);
            }

            innerTable.setTableList(visibleEntries, null);

            // Selection is copied only when byVisible is off, because in byVisible mode the listed
            // rows already are the set bits.
            boolean showSelection = !byVisible;
            if (showSelection && ia != null) {

                int lastSet = ia.getLastSet();

                BreezeTableModel model = (BreezeTableModel) table.getModel();
                sm.clearSelection();

                boolean first = true;

                // For each set bit, all model rows are scanned for a Sample with that cached
                // index, so the cost is set bits × rows. The first match replaces the selection
                // and may scroll its thumbnail cell into view; later matches are added to it.
                for (int i = ia.getFirstSet(); i <= lastSet; i++) {
                    if (ia.get(i)) {
                        for (int ii = 0; ii < model.getRowCount(); ii++) {
                            Object objectAt = model.getObjectAt(ii);
                            if (objectAt instanceof Sample) {
                                Sample entry = (Sample) objectAt;
                                if (entry != null && i == entry.getCachedInteractionTableIndex()) {
                                    if (first) {
                                        sm.setSelectionInterval(ii, ii);
                                        first = false;
                                        if (scrollToVisible) {
                                            table.scrollRectToVisible(table.getCellRect(ii, innerTable.getThumbnailColumn(), true));
                                        }
                                    } else {
                                        sm.addSelectionInterval(ii, ii);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            for (ListSelectionListener l : listeners) {
                sm.addListSelectionListener(l);
            }
        }
        // Called even when there is no data source, so the panel is told about the table every
        // time.
        innerTable.getTablePanel().tableUpdated(innerTable.getTable());
    }

    public void setScrollToVisible(boolean scrollToVisible) {
        this.scrollToVisible = scrollToVisible;
    }

    protected String getDefaultTitle() {
        return null;
    }

    public AbstractBreezeDataSource getDataSource() {
        return dataSource;
    }

    public Workflow getRoot() {
        if (dataSource != null) {
            return dataSource.getRoot();
        }

        return null;
    }

    private void setData(DataTreeInterface dti, boolean doInteraction) {
        // A node that is itself an AbstractDataSource takes priority over its Case's source. A
        // source that is not a Breeze source leaves the field unchanged.
        if (dataSource == null || dataSource.isCleaned()) {
            Case c = (Case) DataTreeManager.getAncestorNull(dti, Case.class);
            AbstractDataSource ds = null;
            if (c != null) {
                ds = c.getDataSource();
            }

            if (dti instanceof AbstractDataSource) {
                ds = (AbstractDataSource) dti;
            }

            if (ds instanceof AbstractBreezeDataSource) {
                dataSource = (AbstractBreezeDataSource) ds;

                // The DataInit receives the node, and the refresh runs only when a DataInit
                // exists.
                DataInit dataInit = getDataInit();
                if (dataInit != null) {
                    dataInit.setDataTreeInterface(dti);
                    if (doInteraction) {
                        doInteraction(null);
                    }
                }
            }
        }
    }

    /**
     * Returns the sample at the first set bit, read from the MeasurementDataSource of the Case
     * above getDataInit().filterRoot rather than from dataSource. Returns null when there is no
     * array, no bit is set, or there is no Case.
     */
    public Sample getSelectedSample() {
        BooleanArray selectedArray = getInteractionArray();
        if (selectedArray != null) {
            int index = selectedArray.getFirstSet();

            if (index >= 0) {
                Case c = (Case) DataTreeManager.getAncestorNull(getDataInit().filterRoot, Case.class);
                if (c != null) {
                    MeasurementDataSource source = (MeasurementDataSource) c.getDataSource();
                    return source.getSampleAt(index);
                }
            }
        }

        return null;
    }

    @Override
    protected void cleanUpChild() {
        // The parent's cleanup runs first, then the inner table is cleaned, if there is one.
        super.cleanUpChild();
        if (innerTable != null) {
            innerTable.cleanUp();
        }
    }
}
