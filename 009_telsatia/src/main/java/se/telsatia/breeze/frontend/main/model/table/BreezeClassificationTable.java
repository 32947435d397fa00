/*
 * Shows a confusion matrix for a classification result and lets a selected cell drive linked
 * views. When the data tree node is replaced, the table finds a SamplePredictionList, either from
 * the data source itself or through an optional SampleListCreator. It turns that list into rows:
 * one per actual class, then predicted totals, correct and incorrect counts, and per-class
 * precision, recall and F-score. The model must hold the same list before the rows arrive, since
 * it builds the header and each row's cells from it. On selection, prepareInteraction marks the
 * samples behind the chosen cells in the shared interaction array.
 */
package se.telsatia.breeze.frontend.main.model.table;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.ListSelectionModel;

import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.sample.SamplePredictionList;
import se.telsatia.breeze.evince.data.AnalyseDataHelper;
import se.telsatia.breeze.evince.data.VisualizationDataHelper;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTableModel;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanelInterface;
import se.telsatia.breeze.frontend.main.model.table.BreezeClassificationTableModel.PredictionRow;
import se.telsatia.breeze.frontend.main.model.table.BreezeClassificationTableModel.PredictionRowClass;
import se.telsatia.breeze.frontend.main.model.table.BreezeClassificationTableModel.PredictionRowNameNumber;
import se.telsatia.breeze.frontend.main.model.table.BreezeClassificationTableModel.PredictionRowPredicted;
import se.telsatia.breeze.frontend.main.model.table.BreezeClassificationTableModel.PredictionRowStatistics;
import se.telsatia.breeze.frontend.main.model.table.BreezeClassificationTableModel.StatisticsType;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.data.tablegenerator.AbstractTableInfo;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.model.predictiontable.SharedPredictionTable;

public class BreezeClassificationTable extends BreezeInnerTable {

    /**
     * Supplies a prediction list for data sources that do not carry one themselves; nodeReplaced
     * uses it only when one has been set.
     */
    public interface SampleListCreator {
        SamplePredictionList create(AbstractDataSource dataSource);
    }

    private BreezeClassificationTableModel model;

    /**
     * Set on each matrix node replacement; while it is null, prepareInteraction does nothing.
     */
    private AbstractDataSource dataSource;
    private SampleListCreator creator;

    public BreezeClassificationTable(DataInit dataInit) {

        super(dataInit, false, false);

        BreezeTable table = innerTable.getTable();

        innerTable.addColumnSelectionListener();

        // Cell selection is on, with the row selection model limited to a single selection;
        // prepareInteraction walks whatever rows and columns end up selected.
        table.setCellSelectionEnabled(true);
        table.setCellFocusEnabled(false); // no focus in table, only selection
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Registered as the default renderer for PredictionClass values, which carry the type that
        // picks the colors.
        table.setDefaultRenderer(BreezeClassificationTableModel.PredictionClass.class,
                new BreezeClassificationRenderer());

        innerTable.setInteractionTable(this);
    }

    @Override
    protected BreezeTablePanelInterface createTableModel() {
        // Also kept in a field so setSamplePredictionList can hand the list to this model; this
        // runs from the superclass constructor, before this class's own constructor body.
        model = new BreezeClassificationTableModel();
        return (model);
    }

    public String getGUI_Name() {
        return "BreezeClassificationTable";
    }

    protected String getDefaultTitle() {
        return "Breeze Classification Table";
    }


    public boolean hasInteractivity() {
        return true;
    }

    public int getInteractiveTag() {
        return 1;
    }

    public void setCreator(SampleListCreator creator) {
        this.creator = creator;
    }

    @Override
    public void prepareInteraction() {

        BreezeTable table = innerTable.getTable();

        BreezeTableModel tableModel = (BreezeTableModel) table.getModel();
        // Selection during a sort is ignored, as is any selection made before a data source has
        // been set.
        if (tableModel.isSorting() || dataSource == null) {
            return;
        }

        // The array is fetched for the data source's case under this table's tag 1, with the data
        // source's row count.
        InteractionArray interactionArray = project_GUI.getInteractionArray(
                dataSource.getCase(), getInteractiveTag(), dataSource.getRowCount(), 0);

        int[] selectedRow = table.getSelectedRows();
        int[] selectedColumn = table.getSelectedColumns();

        // Every selected row and column pair is checked; only PredictionClass cells, not the name
        // column, contribute, and each sample's cached index is set in the array.
        for (int row : selectedRow) {
            PredictionRow predictionRow = (PredictionRow) tableModel.getObjectAt(row);
            for (int column : selectedColumn) {
                Object o = tableModel.getValueAt(row, column);

                if (o instanceof BreezeClassificationTableModel.PredictionClass) {
                    BreezeClassificationTableModel.PredictionClass predictionClass =
                            (BreezeClassificationTableModel.PredictionClass) o;

                    List<Sample> sampleList = predictionRow.getSampleAt(predictionClass);
                    for (Sample sample : sampleList) {
                        interactionArray.set(sample.getCachedInteractionTableIndex());
                    }
                }
            }
        }
    }

    @Override
    public void nodeReplaced(DataTreeEvent event) {
        super.nodeReplaced(event);

        DataTreeInterface dataTreeInterface = event.getDataTreeInterface();

        // Only a replacement on a data matrix node refreshes the table; the data source comes from
        // the replacing matrix's case.
        if (dataTreeInterface instanceof AbstractDataMatrix) {
            AbstractDataMatrix dataMatrix = (AbstractDataMatrix) event.getReplaceDataTreeInterface();
            dataSource = dataMatrix.getCase().getDataSource();
            getDataInit().setDataTreeInterface(dataMatrix);

            SamplePredictionList predictionList = null;

            // A source that already holds predictions wins over the creator; with neither, the
            // list stays null and the table is emptied.
            if (dataSource instanceof AnalyseDataHelper.PredictionDataSource) {
                predictionList = ((AnalyseDataHelper.PredictionDataSource) dataSource).getSamplePredictionList();

            } else if (creator != null) {
                predictionList = creator.create(dataSource);
            }

            setSamplePredictionList(predictionList);
        }
    }

    public void setSamplePredictionList(SamplePredictionList samplePredictionList) {

        // A missing list, or an actual factor that is not a category factor, yields an empty
        // table.
        if (samplePredictionList == null ||
                !(samplePredictionList.getActualFactor() instanceof CategoryFactor)) {
            innerTable.setTableList(new ArrayList(), null);
            return;
        }

        SharedPredictionTable predictionTable = samplePredictionList.createPredictionMatrix();
        // Must come before setTableList, since the model reads this list when building the header
        // and each row's cells.
        model.setSamplePredictionList(samplePredictionList);

        List<PredictionRow> rowList = new ArrayList<>();

        // Actual classes marked as no class or not included get no row.
        for (CatClass actualClass : samplePredictionList.getActualClasses()) {

            if (actualClass.isNoClass() || !actualClass.isIncluded()) {
                continue;
            }

            rowList.add(new PredictionRowClass(predictionTable, actualClass));
        }

        // Empty PredictionRow instances act as blank separator rows.
        rowList.add(new PredictionRow());
        rowList.add(new PredictionRowPredicted(predictionTable));
        rowList.add(new PredictionRowNameNumber(predictionTable, "Correctly",
                predictionTable.getCorrectly(), predictionTable.getTotal()));
        // The incorrect count is the total minus the correct count, e.g. 50 samples with 42
        // correct gives 8.
        rowList.add(new PredictionRowNameNumber(predictionTable, "Incorrectly",
                predictionTable.getTotal() - predictionTable.getCorrectly(),
                predictionTable.getTotal()));

        rowList.add(new PredictionRow());
        rowList.add(new PredictionRowStatistics(predictionTable, StatisticsType.Precision));
        rowList.add(new PredictionRowStatistics(predictionTable, StatisticsType.Recall));
        rowList.add(new PredictionRowStatistics(predictionTable, StatisticsType.Fscore));

        innerTable.setTableList(rowList, null);
    }

    @Override
    protected String getSaveFilename(final String proposedName) {

        // The time part uses hyphens, keeping colons out of the file name; a proposed name "run"
        // gives "Confusion Matrix run " followed by the timestamp.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");

        return "Confusion Matrix " + proposedName + " " + dateFormat.format(new Date());
    }

    /**
     * Registers this table as a window type that is built from a DataInit and offered only for
     * data VisualizationDataHelper accepts as a Breeze matrix.
     */
    public static class Info extends AbstractTableInfo {

        public AbstractWindow createWindow(AbstractWindow_GUI project_GUI, AbstractInit ab) {
            return (new BreezeClassificationTable((DataInit) ab));
        }

        public ImageIcon getWizardImage() {
            return (null);
        }

        public String getWizardInfo() {
            return ("Creates a classification table");
        }

        public boolean supportData(DataTreeInterface in) {
            return (VisualizationDataHelper.isBreezeMatrix(in));
        }

        @Override
        public String toString() {
            return ("Breeze Classification Table");
        }
    }
}
