package se.telsatia.breeze.frontend.common.entry;

import javax.swing.ImageIcon;

import se.telsatia.breeze.evince.data.VisualizationDataHelper;
import se.telsatia.breeze.frontend.common.pp.PPEntryMainInterface;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.table.BreezeInteractionTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanelInterface;
import se.telsatia.breeze.frontend.main.record.measurement.panel.MeasurementTableModel;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.data.tablegenerator.AbstractTableInfo;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;

/**
 * A table of the analysis project of a page that is never shown: it joins a Breeze view to the
 * interaction of the project. The rows the view selects become the observation selection of the
 * project, and a selection made in the plots of the project is handed to the view.
 */
public class InteractionTable extends BreezeInteractionTable {
    /**
     * The same value goes to the superclass and to getInteractionArray, so the table reads and
     * writes one selection; both places must stay in step.
     */
    private static final int OBSERVATIONS = 1;

    /**
     * A view whose rows are the observations of the project.
     */
    public interface InteractionObject {
        /**
         * Receives the project selection whenever another part of the project changes it; never
         * called with null.
         */
        void doInteraction(InteractionArray interactionArray);

        /**
         * May hold -1 or other indices outside the view; prepareInteraction skips them.
         */
        int[] getSelectionRows();

        /**
         * Sets the size of the interaction array, so it must match the number of observations.
         */
        int getRowCount();
    }

    /**
     * Table type entry; it is offered only for Breeze matrix data.
     */
    public static class Info extends AbstractTableInfo {
        @Override
        public AbstractWindow createWindow(AbstractWindow_GUI abstractWindow_GUI, AbstractInit abstractInit) {
            // Made from the wizard without a view, so this table acts just like its superclass.
            // The cast throws ClassCastException unless the init is a DataInit.
            return new InteractionTable((DataInit) (Object) abstractInit, null);
        }

        @Override
        public ImageIcon getWizardImage() {
            return null;
        }

        @Override
        public String getWizardInfo() {
            return "Passes the selection of a view on to the plots";
        }

        @Override
        public boolean supportData(DataTreeInterface dataTreeInterface) {
            return VisualizationDataHelper.isBreezeMatrix(dataTreeInterface);
        }

        @Override
        public String toString() {
            return "Interaction Table";
        }
    }

    private final InteractionObject object;

    /**
     * With a null object, prepareInteraction and doInteractionLocal do only what the superclass
     * does.
     */
    public InteractionTable(DataInit init, InteractionObject object) {
        super(init, OBSERVATIONS);
        this.object = object;
    }

    /**
     * Adds the table, not shown, to the project of the page, on its primary case.
     */
    public static InteractionTable create(BreezeProgressManager progress, PPEntryMainInterface pmi, InteractionObject object) {
        Project_GUI project = pmi.getOrCreateEvinceProject();
        InteractionTable table = new InteractionTable(new DataInit(project.getPrimaryCase()), object);
        table.setCreated(project.getData_GUI(), false);
        project.getData_GUI().addWindowContainer(table);
        return table;
    }

    @Override
    public String getGUI_Name() {
        return "InteractionTable";
    }

    @Override
    protected BreezeTablePanelInterface createTableModel() {
        return new MeasurementTableModel(this);
    }

    /**
     * Writes the rows selected in the view into the observation selection of the project.
     */
    @Override
    public void prepareInteraction() {
        if (object == null) {
            super.prepareInteraction();
            return;
        }
        // The array has one entry per row of the view, so a selected index at or beyond its size
        // cannot be set.
        InteractionArray array = project_GUI.getInteractionArray(project_GUI.getPrimaryCase(), OBSERVATIONS, object.getRowCount(), 0);
        for (int row : object.getSelectionRows()) {
            // Rows the view could not find are -1.
            if (row >= 0 && row < array.size()) {
                array.set(row);
            }
        }
    }

    /**
     * Another part of the project changed the selection; the view shows the observations now
     * selected.
     */
    @Override
    protected void doInteractionLocal(InteractionArray interactionArray) {
        // The superclass sees the change first; a null array is never passed to the view.
        super.doInteractionLocal(interactionArray);
        if (object != null && interactionArray != null) {
            object.doInteraction(interactionArray);
        }
    }
}
