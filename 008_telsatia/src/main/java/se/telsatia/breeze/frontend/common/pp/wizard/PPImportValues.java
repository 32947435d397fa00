/*
 * Runs a two-step import wizard that reads spreadsheet-style data files and writes their columns
 * into the measurements of the selected entry. In the first step the user picks one or more files
 * and a delimiter; leaving that step loads every file into a DataSet off the UI thread and fills
 * the settings step with one row per header column and one per data column of the first file. In
 * the second step each row's combo chooses how that column is used, and Finish passes all loaded
 * data sets plus the row choices, the segmentation index and the case-sensitivity flag to
 * ImportFromEvince, then saves the workflow. The loaded data sets are shared state: they stay open
 * between the two steps and are closed on Back, before a reload, and after a non-empty import.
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
import se.telsatia.breeze.frontend.common.pp.wizard.ImportFromEvince.DataInfo;
import se.telsatia.breeze.frontend.common.pp.wizard.ImportFromEvince.ImportType;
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

    private final FileChooserPanel fileSelectionPanel; // Input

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
        public BreezeMainPanel createWizard(EntryMainPanel panel, String id, Object entryData) {
            return new PPImportValues(panel, id, entryData);
        }
    }

    private final PPExportSegmentation.SegmentationInputField segmentationComboBox = new PPExportSegmentation.SegmentationInputField(); // Param
    private final BreezeCheckBoxInputField caseSensitiveCheckBox = new BreezeCheckBoxInputField("Case sensitive", false, null); // Param
    private final BreezeComboBoxInputField<Delimiter> delimiterComboBox = new BreezeComboBoxInputField<>("Delimeter", "", BreezeInputFieldHelper.Format.OneRow); // Param
    private final DataPanel dataPanel = new DataPanel(); // Param

    /**
     * Data sets opened by the last file load, in the order the files were selected; closeDataSet
     * closes and empties them.
     */
    private final List<DataSet> dataSets = new ArrayList<>();
    /**
     * Resolved once from entryData; it seeds the segmentation options and the per-column choices,
     * while finishWizard uses the first measurement's own workflow instead.
     */
    private final Workflow workflow;

    public PPImportValues(final EntryMainPanel panel, String id, Object entryData) {
        super(panel, BreezeType.Project, id, entryData);

        workflow = Workflow.getWorkflow(entryData);

        // The file step overrides its leave check so that Next starts an asynchronous load instead
        // of moving on at once.
        fileSelectionPanel = new FileChooserPanel(this, "Select file and delimiter for value import and press Next", false) {
            @Override
            public WizardStep.LeaveResult checkValidContent(WizardStep.WizardControlCallback control) {
                WizardStep.LeaveResult result = super.checkValidContent(control);
                if (result.ok()) {
                    // Next stays disabled while loading so a second press cannot start a parallel
                    // load into the same list.
                    enabledNextButton(false);
                    BreezeProgressDialog.startProgress(getFrame(), new ProgressAction(){
                        @Override
                        public void runAction() throws Exception {
                            // Closes anything from an earlier load, so going Next again after
                            // changing files does not keep or append stale data sets.
                            closeDataSet();
                            for (File file : fileSelectionPanel.getSelectedFiles()) {
                                dataSets.add(ImportFromEvince.loadFile(getProgressManager(), file, delimiterComboBox.getSelectedItem()));
                            }
                            // Only the first file's layout drives the column rows; the other data
                            // sets are still handed to the import.
                            dataPanel.setData(workflow, dataSets.get(0), ImportType.MeasurementName);
                            // Moves the wizard on from inside the progress action, once loading
                            // has finished.
                            control.leaveWithControl();
                        }
                    }, "Loading data", 0);
                }
                // Always answers Failed so the wizard does not leave synchronously; leaving
                // happens through control.leaveWithControl after the load.
                return WizardStep.LeaveResult.Failed;
            }
        };

        fileSelectionPanel.addDataFileFilters(FileChooserPanel.FilterType.DATA2D);
        fileSelectionPanel.addAllSupported();
        fileSelectionPanel.setMultiSelectionEnabled(true);
        // Starts browsing in the workspace's import folder.
        fileSelectionPanel.setCurrentDirectory(WorkspaceManager.getInstance().getWorkspace().getImportPath());

        delimiterComboBox.setLabelWidth(120);
        for (Delimiter delimiter : Delimiter.values()) {
            delimiterComboBox.addItem(delimiter);
        }

        // Puts the delimiter combo in grid row 4 of the file chooser panel, stretched
        // horizontally.
        GridBagConstraints delimiterConstraint = new GridBagConstraints();
        delimiterConstraint.gridy = 4;
        delimiterConstraint.fill = GridBagConstraints.HORIZONTAL;
        delimiterConstraint.insets = new Insets(10, 20, 20, 0);
        fileSelectionPanel.add(delimiterComboBox, delimiterConstraint);

        viewClassList.add(new ViewClass("Select file", "Select file for value import", fileSelectionPanel));

        PPDescriptionPanel descriptionPanel = new PPDescriptionPanel("Select to automatically create Properties or Categories that do not exist in project.\n" +
                "Note. The matching column in the data file should be the first column or have the header name \"Measurement\"\n" +
                "Press Finish to import");

        segmentationComboBox.setLabelWidth(120);
        // The segmentation choices are built from the workflow resolved above.
        segmentationComboBox.init(workflow);
        descriptionPanel.addOption(segmentationComboBox);

        caseSensitiveCheckBox.setLabelWidth(120);
        descriptionPanel.addOption(caseSensitiveCheckBox);

        descriptionPanel.addOption(new BreezeLabel("Select data columns to import"));
        descriptionPanel.addOption(dataPanel);

        viewClassList.add(new ViewClass("Settings", "Setting for file value import", descriptionPanel));

        // Registers both views; their order in viewClassList is the order of the wizard steps.
        setLists(viewClassList);
    }

    @Override
    public Object getInData(BreezeProgressManager progressManager, UpdateVisualizationJob updateVisualizationJob, String id) {
        // Hands no input data to the framework; the data for this wizard comes from the files
        // loaded in the file step.
        return null;
    }

    @Override
    public void backButtonClicked() {
        super.backButtonClicked();
        // Going back to the file step releases the loaded files; the next Next loads them again.
        closeDataSet();
    }

    private void closeDataSet() {
        dataSets.forEach(DataSet::close);
        dataSets.clear();
    }

    @Override
    protected void finishWizard() {
        BreezeProgressDialog.startProgress(getFrame(), new AbstractWizardPanel.WizardProgressAction(this) {
            @Override
            public void onFinish() {
                mainPanel.selectTab("Table");
            }

            @Override
            public void runAction() throws Exception {
                List<Measurement> list = getMeasurements();
                // With no measurements found nothing is imported and the workflow is not saved.
                if (list.size() > 0) {
                    Workflow workflow = list.get(0).getWorkflow();

                    // The new object is not kept; the call is made for the work its constructor
                    // does.
                    new ImportFromEvince(dataSets, workflow, list, dataPanel.getDataInfoList(), segmentationComboBox.getSelectedIndex(), caseSensitiveCheckBox.isSelected());

                    closeDataSet();

                    // Persists the imported values after the data sets are closed.
                    workflow.save();
                }
            }

            // A single Measurement gives itself, a Group gives its sorted measurements, and a
            // Workflow gives each child group's sorted measurements in child order; any other
            // entryData yields an empty list.
            private List<Measurement> getMeasurements() {
                List<Measurement> list = new ArrayList<>();
                if (entryData instanceof Measurement) {
                    list.add((Measurement) entryData);
                } else if (entryData instanceof Group) {
                    list.addAll(MeasurementDataSource.getSortedMeasurements(((Group)entryData)));
                } else if (entryData instanceof Workflow) {
                    for (Group group : ((Workflow)entryData).getChildList()) {
                        list.addAll(MeasurementDataSource.getSortedMeasurements(group));
                    }
                }
                return list;
            }
        }, "Import values");
    }

    public FileChooserPanel getFileSelectionPanel() {return fileSelectionPanel;}

    public static class DataPanel extends JPanel {
        public DataPanel() {
            super(new GridBagLayout());
            setBackground(BreezeTheme.getInstance().getPanelBackground());
        }

        /**
         * Reads the children in panel order and skips anything that is not a row, such as the
         * trailing filler label, so the result has one DataInfo per header and data column.
         */
        public List<DataInfo> getDataInfoList() {
            List<DataInfo> dataInfoList = new ArrayList<>();
            for (int i = 0; i < getComponentCount(); i++) {
                Component component = getComponent(i);
                if (component instanceof DataRowPanel) {
                    dataInfoList.add(((DataRowPanel)component).getDataInfo());
                }
            }
            return dataInfoList;
        }

        /**
         * Rebuilds the panel from scratch: first one row per header column of the row description,
         * then one row per value of the column description's primary column, then a filler label.
         */
        public void setData(final Workflow workflow, DataSet dataSet, ImportType defaultMatchType) {
            // Clears rows from any earlier call so a reload replaces rather than adds.
            removeAll();
            AbstractDataMatrix dataMatrix = dataSet.getOriginalMatrix();
            int measurementColumn = getMeasurementColumn(dataMatrix);

            Description description = dataMatrix.getRowDescription();
            for (int i = 0; i < description.getColumnCount(); i++) {
                String name = description.getColumnName(i);
                // Example: headers Sample, Measurement, Batch put defaultMatchType on column 1 and
                // Category on 0 and 2; with no Measurement header, column 0 gets defaultMatchType.
                ImportType importType = i == measurementColumn ? defaultMatchType : ImportType.Category;
                // Passing the current child count gives each new row the next grid index, so rows
                // stack in the order added.
                add(new DataRowPanel(workflow, name, importType, false, i), GridBagHelper.create(getComponentCount(), new Insets(10, 20, 0, 0)));
            }

            // The primary column of the column description is read as strings; each value names
            // one data column.
            InnerColumnString innerColumn = (InnerColumnString) dataMatrix.getColumnDescription().getPrimaryColumn();
            for (int i = 0; i < innerColumn.getSize(); i++) {
                String name = innerColumn.getValueLocal(i);
                // Data rows get no workflow, so their combo offers only PropertyQuantification and
                // Exclude.
                add(new DataRowPanel(null, name, ImportType.PropertyQuantification, true, i), GridBagHelper.create(getComponentCount(), new Insets(10, 20, 0, 0)));
            }
            // Added at the next index after the last row; getDataInfoList ignores it because it is
            // not a DataRowPanel.
            add(new JLabel(""), GridBagHelper.createLast(getComponentCount(), new Insets(10, 0, 0, 0)));
        }

        /**
         * Returns the index of the first header equal to Measurement ignoring case, or 0 when none
         * matches or there are no headers.
         */
        private int getMeasurementColumn(AbstractDataMatrix dataMatrix) {
            Description description = dataMatrix.getRowDescription();
            for (int i = 0; i < description.getColumnCount(); i++) {
                String name = description.getColumnName(i);
                if (name.equalsIgnoreCase("Measurement")) {
                    return i;
                }
            }
            return 0;
        }

        /**
         * One label and one choice combo for a single source column; data and column record where
         * the values come from so getDataInfo can report them.
         */
        private static class DataRowPanel extends JPanel {
            private final BreezeLabel label = new BreezeLabel();
            private final BreezeComboBox comboBox = new BreezeComboBox();
            private final boolean data;
            private final int column;

            public DataRowPanel(Workflow workflow, String name, ImportType importType, boolean data, int column) {
                super(new GridBagLayout());

                this.data = data;
                this.column = column;
                setBackground(BreezeTheme.getInstance().getPanelBackground());

                label.setText(name);

                GridBagConstraints labelConstraint = new GridBagConstraints();
                labelConstraint.fill = GridBagConstraints.HORIZONTAL;
                labelConstraint.insets = new Insets(0, 20, 0, 0);
                add(label, labelConstraint);
                label.setPreferredSize(new Dimension(300, 30));

                GridBagConstraints comboBoxConstraint = new GridBagConstraints();
                comboBoxConstraint.gridx = 1;
                comboBoxConstraint.weightx = 1.0;
                comboBoxConstraint.fill = GridBagConstraints.NONE;
                comboBoxConstraint.anchor = GridBagConstraints.WEST;
                comboBoxConstraint.insets = new Insets(0, 0, 0, 0);
                add(comboBox, comboBoxConstraint);
                comboBox.setPreferredSize(new Dimension(200, 30));

                // Data columns can only be imported as values or excluded; header columns can be
                // match keys, identifier or category targets.
                if (data) {
                    comboBox.addItem(new ImportItem(ImportType.PropertyQuantification));
                } else {
                    comboBox.addItem(new ImportItem(ImportType.MeasurementName));
                    comboBox.addItem(new ImportItem(ImportType.SampleIndex));
                    comboBox.addItem(new ImportItem(ImportType.SampleName));
                    // Identifier and category-factor targets are listed only when a workflow is
                    // given, each group behind its own separator.
                    if (workflow != null) {
                        if (workflow.getIdentifiers().size() > 0) {
                            comboBox.addSeparator();
                            for (Identifier identifier : workflow.getIdentifiers()) {
                                comboBox.addItem(new ImportItem(ImportType.SampleIdentifier, identifier));
                            }
                        }
                        if (workflow.getCategoryFactors().size() > 0) {
                            comboBox.addSeparator();
                            for (CategoryFactor factor : workflow.getCategoryFactors()) {
                                comboBox.addItem(new ImportItem(ImportType.SampleClass, factor));
                            }
                        }
                    }
                    // Exclude always ends the list for both kinds of row.
                    comboBox.addSeparator();
                    comboBox.addItem(new ImportItem(ImportType.Identifier));
                    comboBox.addItem(new ImportItem(ImportType.Category));
                }

                comboBox.addSeparator();
                comboBox.addItem(new ImportItem(ImportType.Exclude));

                // Preselects the requested type, falling back to the first item when the list
                // lacks it.
                comboBox.setSelectedIndex(getIndexOf(importType));
            }

            /**
             * Returns the first ImportItem whose type equals importType, ignoring non-ImportItem
             * entries; for a data row, asking for Category finds no match and yields 0, which is
             * PropertyQuantification.
             */
            private int getIndexOf(ImportType importType) {
                for (int i = 0; i < comboBox.getItemCount(); i++) {
                    if (comboBox.getItemAt(i) instanceof ImportItem) {
                        ImportItem importItem = (ImportItem) comboBox.getItemAt(i);
                        if (importItem.type.equals(importType)) {
                            return i;
                        }
                    }
                }
                return 0;
            }

            /**
             * Copies the row's label, kind and column index plus the chosen type and any
             * identifier or category into a new DataInfo; the selected item must be an ImportItem
             * for the cast to hold.
             */
            public DataInfo getDataInfo() {
                DataInfo info = new DataInfo();
                info.name = label.getText();
                info.data = data;
                info.column = column;
                ImportItem item = (ImportItem)comboBox.getSelectedItem();
                info.type = item.type;
                info.identifier = item.identifier;
                info.category = item.category;
                return info;
            }
        }

        /**
         * A combo entry pairing an import type with an optional identifier or category factor;
         * each constructor sets at most one of the two.
         */
        public static class ImportItem {
            private final ImportType type;
            private Identifier identifier;
            private CategoryFactor category;

            public ImportItem(ImportType type) {
                this.type = type;
            }

            public ImportItem(ImportType type, Identifier identifier) {
                this(type);
                this.identifier = identifier;
            }
            public ImportItem(ImportType type, CategoryFactor category) {
                this(type);
                this.category = category;
            }

            @Override
            public String toString() {
                // The category is checked first, so an entry shows the type text followed by a
                // dash and the factor's or identifier's name, or the type text alone.
                if (category != null) {
                    return type.toString() + " - " + category.getName();
                }
                if (identifier != null) {
                    return type.toString() + " - " + identifier.getName();
                }
                return type.toString();
            }
        }
    }

    /**
     * Delimiter choices for file loading; each holds the separator character and the text shown in
     * the combo.
     */
    public enum Delimiter {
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

        public boolean isAuto() {return this.equals(Auto);}

        /**
         * Gives the separator as a one-character string, for example a Comma yields ",".
         */
        public String getStringValue() {return String.valueOf(value);}

        @Override
        public String toString() {
            return text;
        }

        /**
         * Scans in declaration order and returns the first constant holding the character; a
         * character none of them holds, such as a pipe, gives Auto.
         */
        public static Delimiter from(char delimiter) {
            for (Delimiter value : values()) {
                if (value.value == delimiter) {
                    return value;
                }
            }
            return Auto;
        }
    }
}
