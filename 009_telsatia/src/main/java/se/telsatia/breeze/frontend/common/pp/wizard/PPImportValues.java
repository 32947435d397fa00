/*
 * Builds a two-step import wizard that reads one or more delimited data files and copies their
 * values onto the measurements under the entry the wizard was opened on. The first step loads the
 * chosen files with the selected delimiter into DataSet objects kept in dataSets. It then fills
 * DataPanel with one row per descriptive column and one per data column, so the user can choose
 * how each is used. Finishing turns those row choices into DataInfo objects and passes them to
 * ImportFromEvince with the loaded data sets, the target measurements, the segmentation index and
 * the case flag. It then closes the data sets and saves the workflow.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.evince.datasource.MeasurementDataSource;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.AbstractWizardPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;

public class PPImportValues extends AbstractWizardPanel.AbstractImportWizard {

    private final FileChooserPanel fileSelectionPanel;

    /**
     * Supplies the texts shown for this import in the wizard list; createWizard builds the wizard
     * with the same parent, name and entry it receives.
     */
    public static class Info extends PPInfo.PPImportInfo {

        @Override
        public String getDescription() {
            return "Variables and id from separate spreadsheet file. Automatic matching based on measurement name";
        }

        @Override
        public String getName() {
            return "Variables and id data";
        }

        @Override
        public String getShortName() {
            return "Variables";
        }

        @Override
        public BreezeMainPanel createWizard(EntryMainPanel parentFrame, String name, Object entry) {
            return new PPImportValues(parentFrame, name, entry);
        }

    }

    private final PPExportSegmentation.SegmentationInputField segmentationComboBox = new PPExportSegmentation.SegmentationInputField();
    private final BreezeCheckBoxInputField caseSensitiveCheckBox = new BreezeCheckBoxInputField("Case sensitive", false, null);
    private final BreezeComboBoxInputField<Delimiter> delimiterComboBox = new BreezeComboBoxInputField<>("Delimeter", "", BreezeInputFieldHelper.Format.OneRow);
    private final DataPanel dataPanel = new DataPanel();
    /**
     * Holds the data sets from the last load; they stay open until a reload, the back button or a
     * finished import closes and clears them.
     */
    private final List<DataSet> dataSets = new ArrayList<>();
    /**
     * Resolved once from the entry; it supplies the segmentation choices and the identifier and
     * category options offered for each descriptive column.
     */
    private final Workflow workflow;

    public PPImportValues(EntryMainPanel parentFrame, String name, Object entry) {
        super(parentFrame, BreezeType.Project, name, entry);
        workflow = Workflow.getWorkflow(entry);
        fileSelectionPanel = new FileChooserPanel(this,
                "Select file and delimiter for value import and press Next", false) {
            @Override
            public WizardStep.LeaveResult checkValidContent(WizardStep.WizardControlCallback control) {
                // Loading starts only after the base check passes, and the Next button is disabled
                // while the background progress action runs.
                if (super.checkValidContent(control).ok()) {
                    PPImportValues.this.enabledNextButton(false);
                    BreezeProgressDialog.startProgress(getFrame(), new ProgressAction() {
                        @Override
                        public void runAction() throws Exception {
                            // Data sets from an earlier load are closed and dropped first, so
                            // index 0 below is always the first file of the current selection.
                            closeDataSet();
                            for (File rawFile : fileSelectionPanel.getSelectedFiles()) {
                                dataSets.add(
                                        ImportFromEvince.loadFile(
                                                getProgressManager(),
                                                rawFile, delimiterComboBox.getSelectedItem()));
                            }
                            // Only the first loaded file decides which column rows appear; its
                            // measurement column starts as MeasurementName and the other
                            // descriptive columns start as Category.
                            dataPanel.setData(workflow, dataSets.get(0), ImportFromEvince.ImportType.MeasurementName);
                            // The step is left from inside the action, once the data is ready.
                            control.leaveWithControl();
                        }
                    }, "Loading data", 0);
                }
                // Failed is returned even when loading starts, which keeps the wizard on this
                // step; moving on happens only through leaveWithControl after loading ends.
                return WizardStep.LeaveResult.Failed;
            }
        };
        fileSelectionPanel.addDataFileFilters(FileChooserPanel.FilterType.DATA2D);
        fileSelectionPanel.addAllSupported();
        fileSelectionPanel.setMultiSelectionEnabled(true);
        fileSelectionPanel.setCurrentDirectory(
                WorkspaceManager.getInstance().getWorkspace().getImportPath());
        delimiterComboBox.setLabelWidth(120);
        // Every Delimiter constant is offered, in declaration order.
        for (Delimiter delimiter : Delimiter.values()) {
            delimiterComboBox.addItem(delimiter);
        }
        GridBagConstraints constraints = new GridBagConstraints();
        // Places the delimiter selector in grid row 4 of the file chooser panel, stretched
        // horizontally with its own insets.
        constraints.gridy = 4;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(10, 20, 20, 0);
        fileSelectionPanel.add(delimiterComboBox, constraints);
        viewClassList.add(new ViewClass("Select file", "Select file for value import",
                fileSelectionPanel));
        PPDescriptionPanel descriptionPanel = new PPDescriptionPanel("Select to automatically create Properties or Categories that does not exist in study." +
                "\nNote. The matching column in the data file should be the first column or have the header name \"Measurement\"" +
                "\nPress Finish to complete import");
        segmentationComboBox.setLabelWidth(120);
        // Segmentation choices come from the workflow resolved above, and the chosen index is
        // passed to the import on finish.
        segmentationComboBox.init(workflow);
        descriptionPanel.addOption(segmentationComboBox);
        caseSensitiveCheckBox.setLabelWidth(120);
        descriptionPanel.addOption(caseSensitiveCheckBox);
        descriptionPanel.addOption(new BreezeLabel("Select data columns to import"));
        descriptionPanel.addOption(dataPanel);
        viewClassList.add(new ViewClass("Settings", "Setting for file value import",
                descriptionPanel));
        // Registers the steps in the order added: file selection first, then settings.
        setLists(viewClassList);
    }

    /**
     * Produces no input data; the import work is done in finishWizard.
     */
    @Override
    public Object getInData(BreezeProgressManager pm, UpdateVisualizationJob updater,
                            String destinationName) {
        return null;
    }

    @Override
    public void backButtonClicked() {
        super.backButtonClicked();
        // Going back from the settings step closes the loaded data sets, so pressing Next again
        // reloads them from the files.
        closeDataSet();
    }

    private void closeDataSet() {
        // Each data set is closed before the list is emptied, so none stays open after it is
        // dropped.
        dataSets.forEach(DataSet::close);
        dataSets.clear();
    }

    @Override
    protected void finishWizard() {
        BreezeProgressDialog.startProgress(getFrame(), new WizardProgressAction(this) {
            @Override
            public void onFinish() {
                // After the progress dialog completes, the main panel switches to its Table tab.
                mainPanel.selectTab("Table");
            }

            @Override
            public void runAction() throws Exception {
                List<Measurement> measurementList = getMeasurements();
                // The list is empty when the entry is not a Measurement, Group or Workflow, and
                // then nothing is imported or saved.
                if (measurementList.size() > 0) {
                    // The workflow used for the import and the save comes from the first
                    // measurement, not from the field set in the constructor.
                    Workflow workflow = measurementList.get(0).getWorkflow();
                    // The import is handed to ImportFromEvince through its constructor, and the
                    // created object is not kept.
                    new ImportFromEvince(dataSets, workflow, measurementList, dataPanel.getDataInfoList(),
                            segmentationComboBox.getSelectedIndex(), caseSensitiveCheckBox.isSelected());
                    // Data sets are closed before the workflow is saved, once the import call
                    // returns.
                    closeDataSet();
                    workflow.save();
                }
            }

            // A Measurement yields a one-item list and a Group yields its sorted measurements. A
            // Workflow concatenates the sorted measurements of each child group, in child order.
            private List<Measurement> getMeasurements() {
                List<Measurement> measurementList = new ArrayList<>();
                if (entryData instanceof Measurement) {
                    measurementList.add((Measurement) entryData);
                } else if (entryData instanceof Group) {
                    measurementList
                            .addAll(MeasurementDataSource.getSortedMeasurements((Group) entryData));
                } else if (entryData instanceof Workflow) {
                    for (Group group : ((Workflow) entryData).getChildList()) {
                        measurementList.addAll(MeasurementDataSource.getSortedMeasurements(group));
                    }
                }
                return measurementList;
            }
        }, "Import values");
    }

    public FileChooserPanel getFileSelectionPanel() {
        return fileSelectionPanel;
    }

    /**
     * Each constant pairs the separator character passed to file loading with the text shown in
     * the delimiter selector.
     */
    public enum Delimiter {

        /**
         * Auto carries the same character as Line; isAuto, not the character, tells them apart.
         */
        Auto('-', "Auto"),
        Tab('\t', "Tab (tab)"),
        Space(' ', "Space (' ')"),
        Comma(',', "Comma (',')"),
        Line('-', "Line ('-')"),
        Color(':', "Colon (':')"),
        SemiColon(';', "Semi-Colon (';')");

        private final char value;
        private final String text;

        Delimiter(char value, String text) {
            this.value = value;
            this.text = text;
        }

        public boolean isAuto() {
            return equals(Auto);
        }

        public String getStringValue() {
            // Returns the separator as a one-character string, for example a tab for Tab.
            return String.valueOf(value);
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Returns the first constant in declaration order whose character equals c, and Auto when
         * none does. from('-') gives Auto because Auto comes before Line, and from('x') also gives
         * Auto.
         */
        public static Delimiter from(char c) {
            for (Delimiter delimiter : Delimiter.values()) {
                if (delimiter.value == c) {
                    return delimiter;
                }
            }
            return Auto;
        }
    }

    /**
     * A grid of DataRowPanel rows, one per file column, each holding the user's choice of how that
     * column is imported.
     */
    public static class DataPanel extends JPanel {
        public DataPanel() {
            super(new GridBagLayout());
            setBackground(BreezeTheme.getInstance().getPanelBackground());
        }

        /**
         * Collects one DataInfo per DataRowPanel child in the order they were added; the trailing
         * label added by setData is skipped.
         */
        public List<ImportFromEvince.DataInfo> getDataInfoList() {
            ArrayList<ImportFromEvince.DataInfo> dataInfoList = new ArrayList<>();
            for (int i = 0; i < getComponentCount(); i++) {
                Component component = getComponent(i);
                if (component instanceof DataRowPanel) {
                    dataInfoList.add(((DataRowPanel)component).getDataInfo());
                }
            }
            return dataInfoList;
        }

        public void setData(Workflow workflow, DataSet dataSet, ImportFromEvince.ImportType importType) {
            // Old rows are removed so a reload replaces, rather than appends to, the rows of the
            // previous file.
            removeAll();
            AbstractDataMatrix matrix = dataSet.getOriginalMatrix();
            int measColumn = getMeasurementColumn(matrix);
            Description rowDescription = matrix.getRowDescription();
            for (int i = 0; i < rowDescription.getColumnCount(); i++) {
                String name = rowDescription.getColumnName(i);
                // With descriptive columns "Name", "Measurement" and "Age", column 1 gets the
                // passed type and columns 0 and 2 get Category.
                ImportFromEvince.ImportType importTypeLocal = i == measColumn ? importType : ImportFromEvince.ImportType.Category;
                add(new DataRowPanel(workflow, name, importTypeLocal, false, i), GridBagHelper.create(getComponentCount(), new Insets(10, 20, 0, 0)));
            }
            // The primary column of the column description is cast to InnerColumnString through
            // Object; its values name the data columns.
            InnerColumnString columnDescription = (InnerColumnString) (Object) matrix.getColumnDescription().getPrimaryColumn();
            for (int i = 0; i < columnDescription.getSize(); i++) {
                // Data rows get no workflow, so they only offer quantification or exclusion, and
                // their data flag is true. Their index counts from 0 within the data columns,
                // separately from the descriptive rows.
                add(new DataRowPanel(null, columnDescription.getValueLocal(i), ImportFromEvince.ImportType.PropertyQuantification, true, i), GridBagHelper.create(getComponentCount(), new Insets(10, 20, 0, 0)));
            }
            // A trailing empty label is placed after all rows with createLast.
            add(new JLabel(""), GridBagHelper.createLast(getComponentCount(), new Insets(10, 0, 0, 0)));
        }

        /**
         * Finds the first descriptive column named "Measurement", ignoring case, and falls back to
         * column 0. Columns "id", "MEASUREMENT" give 1, and columns "id", "value" give 0.
         */
        private int getMeasurementColumn(AbstractDataMatrix matrix) {
            Description rowDescription = matrix.getRowDescription();
            for (int i = 0; i < rowDescription.getColumnCount(); i++) {
                if (rowDescription.getColumnName(i).equalsIgnoreCase("Measurement")) {
                    return i;
                }
            }
            return 0;
        }

        /**
         * One labelled selector row; data and column record which kind of column it stands for and
         * its index, both copied into the DataInfo.
         */
        private static class DataRowPanel extends JPanel {

            private final BreezeLabel label = new BreezeLabel();
            private final BreezeComboBox comboBox = new BreezeComboBox();
            private final boolean data;
            private final int column;

            public DataRowPanel(Workflow workflow, String name, ImportFromEvince.ImportType importType, boolean data, int column) {
                super(new GridBagLayout());
                this.data = data;
                this.column = column;
                setBackground(BreezeTheme.getInstance().getPanelBackground());
                label.setText(name);
                GridBagConstraints constraints = new GridBagConstraints();
                constraints.fill = GridBagConstraints.HORIZONTAL;
                constraints.insets = new Insets(0, 20, 0, 0);
                add(label, constraints);
                label.setPreferredSize(new Dimension(300, 30));
                constraints = new GridBagConstraints();
                constraints.gridx = 1;
                constraints.weightx = 1;
                constraints.fill = GridBagConstraints.NONE;
                constraints.anchor = GridBagConstraints.WEST;
                constraints.insets = new Insets(0, 0, 0, 0);
                add(comboBox, constraints);
                comboBox.setPreferredSize(new Dimension(200, 30));
                // Data columns offer only PropertyQuantification and Exclude. Descriptive columns
                // offer the sample-level types, then an item per workflow identifier and category,
                // then Identifier and Category.
                if (data) {
                    comboBox.addItem(new ImportItem(ImportFromEvince.ImportType.PropertyQuantification));
                } else {
                    comboBox.addItem(new ImportItem(ImportFromEvince.ImportType.MeasurementName));
                    comboBox.addItem(new ImportItem(ImportFromEvince.ImportType.SampleIndex));
                    comboBox.addItem(new ImportItem(ImportFromEvince.ImportType.SampleName));
                    // Without a workflow, no identifier or category items are added.
                    if (workflow != null) {
                        if (workflow.getIdentifiers().size() > 0) {
                            comboBox.addSeparator();
                            for (Identifier identifier : workflow.getIdentifiers()) {
                                comboBox.addItem(new ImportItem(ImportFromEvince.ImportType.SampleIdentifier, identifier));
                            }
                        }
                        if (workflow.getCategoryFactors().size() > 0) {
                            comboBox.addSeparator();
                            for (CategoryFactor category : workflow.getCategoryFactors()) {
                                comboBox.addItem(new ImportItem(ImportFromEvince.ImportType.SampleClass, category));
                            }
                        }
                    }
                    comboBox.addSeparator();
                    comboBox.addItem(new ImportItem(ImportFromEvince.ImportType.Identifier));
                    comboBox.addItem(new ImportItem(ImportFromEvince.ImportType.Category));
                }
                comboBox.addSeparator();
                comboBox.addItem(new ImportItem(ImportFromEvince.ImportType.Exclude));
                // The row starts on the first item whose type matches; see getIndexOf.
                comboBox.setSelectedIndex(getIndexOf(importType));
            }

            /**
             * Skips separators and other non-ImportItem entries and returns the index of the first
             * item with the given type, or 0 when there is none. For SampleIdentifier this is the
             * item of the first identifier.
             */
            private int getIndexOf(ImportFromEvince.ImportType importType) {
                for (int i = 0; i < comboBox.getItemCount(); i++) {
                    if (comboBox.getItemAt(i) instanceof ImportItem) {
                        ImportItem item = (ImportItem) comboBox.getItemAt(i);
                        if (item.type.equals(importType)) {
                            return i;
                        }
                    }
                }
                return 0;
            }

            /**
             * Builds the DataInfo from the row's label, flag and index and from the selected
             * item's type, identifier and category.
             */
            public ImportFromEvince.DataInfo getDataInfo() {
                ImportFromEvince.DataInfo dataInfo = new ImportFromEvince.DataInfo();
                dataInfo.name = label.getText();
                dataInfo.data = data;
                dataInfo.column = column;
                ImportItem item = (ImportItem) comboBox.getSelectedItem();
                dataInfo.type = item.type;
                dataInfo.identifier = item.identifier;
                dataInfo.category = item.category;
                return dataInfo;
            }

        }

        /**
         * A selector entry; identifier or category is set only for the items tied to a specific
         * workflow identifier or category factor.
         */
        public static class ImportItem {

            private final ImportFromEvince.ImportType type;
            private Identifier identifier;
            private CategoryFactor category;

            public ImportItem(ImportFromEvince.ImportType type) {
                this.type = type;
            }

            public ImportItem(ImportFromEvince.ImportType type, Identifier identifier) {
                this(type);
                this.identifier = identifier;
            }

            public ImportItem(ImportFromEvince.ImportType type, CategoryFactor category) {
                this(type);
                this.category = category;
            }

            @Override
            public String toString() {
                if (category != null) {
                    return type.toString() + " - " + category.getName();
                } else if (identifier != null) {
                    return type.toString() + " - " + identifier.getName();
                } else {
                    return type.toString();
                }
            }

        }

    }

}
