/*
 * Shows a confusion matrix for an analysis entry and, when a frame-level flag is set, a second
 * prediction table, with controls that change how the model is evaluated. showEntry stores the
 * entry in a field that the table panels, buttons and listeners all read later, so it must run
 * before any of them act on real data. The matrix panel fetches its data using that stored entry
 * and the train/test type chosen in the bottom combo box. Cut-off and critical-distance changes
 * write model properties, retrain the model inside a progress dialog, clear the entry's cached
 * data sets and mark the main panel dirty.
 */
package se.telsatia.breeze.frontend.main.model.table;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

import lombok.Getter;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.evince.data.AnalyseDataHelper;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.swing.table.SortedTableModel;
import se.telsatia.breeze.frontend.common.swing.validator.NumericMinMaxValidator;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.preview.InteractionPreviewPanel;
import se.telsatia.breeze.frontend.common.view.visualization.TableViewPanel;
import se.telsatia.breeze.frontend.wizard.model.panel.EvaluatePanelStep;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.data.AbstractTable;

public class PredictionTableViewContainer extends ViewContainer {

    private final InteractionPreviewPanel previewPanel;
    private final TableViewPanel viewPanel;
    /**
     * Last entry passed to showEntry, null until then. It is cast to Analyse or BasicAnalyse
     * without a check wherever it is used, so any other entry type would throw ClassCastException
     * in those paths.
     */
    private Object entrydata = null;
    /**
     * Set whenever the matrix panel runs tableSetup or postSetup; the Save button reads it and
     * fails with a NullPointerException if pressed before any setup.
     */
    private BreezeClassificationTable classificationTable;
    private final TrainTestInputField trainTestInputField = new TrainTestInputField();

    private final DefaultSettingsPanel settingsPanel = new DefaultSettingsPanel();
    private final EvaluatePanelStep.ModelCutOff modelCutOff = new EvaluatePanelStep.ModelCutOff();
    
    private ModelProperties.CriticalValues criticalValues;
    private final DcritSection dcritSection;

    public PredictionTableViewContainer(EntryMainPanel mainPanel) {
        super(mainPanel, false);
        this.addViewPanel(viewPanel = new TableViewPanel(mainPanel, "Confusion Matrix (For classification models only)",
                "BreezeClassificationTable", "xtraining") {
            @Override
            public boolean hasInteraction(boolean global) {
                return true;
            }

            @Override
            public void tableSetup(AbstractTable table) {
                // Cached here so the Save button can reach the table; the cast assumes this
                // panel's visualization is always a BreezeClassificationTable.
                classificationTable = (BreezeClassificationTable) table;
                BreezeTablePanel innerTable = classificationTable.getInnerTable();
                // Row height and column width come from the shared BreezeProperties, so values set
                // through the height, width and auto-fit buttons are reused on every later setup.
                innerTable.setRowHeight(BreezeProperties.getInstance().getTableCellHeight());
                innerTable.setColumnWidth(BreezeProperties.getInstance().getTableCellWidth());
            }
            
            @Override
            public void postSetup(AbstractTable table) {
                classificationTable = (BreezeClassificationTable) table;
                BreezeTablePanel innerTable = classificationTable.getInnerTable();
                
                // The whole panel is hidden when the matrix has zero rows; a later setup that
                // yields rows makes it visible again.
                boolean visible = innerTable.getTable().getRowCount() > 0;
                PredictionTableViewContainer.this.viewPanel.setVisible(visible);
            }

            @Override
            public Object getInData(BreezeProgressManager progressManager, UpdateVisualizationJob updateJob, String updateModifier, Analyse analyse, int key) {
                // Uses the stored entrydata rather than the analyse argument, and the type
                // currently selected in the combo box, so changing the type changes what the next
                // fetch returns.
                return AnalyseDataHelper.getInmatrix(getOrCreateEvinceProject(), progressManager,
                        (Analyse) entrydata, updateModifier, trainTestInputField.getType());
            }
        }, 0, 0, 1, 1);

        if (BreezeFrame.isPredictionTableFeature()) {
            this.addViewPanel(new TableViewPanel(mainPanel, "", "PredictionTable", "xtraining") {
                @Override
                public boolean hasInteraction(boolean global) {
                    return true;
                }

                @Override
                public void tableSetup(AbstractTable table) {
                    // The prediction table scrolls to visible rows and, when its model is
                    // sortable, is sorted on its first column before the shared cell sizes are
                    // applied.
                    final var predictionTable = ((PredictionTable) table);
                    predictionTable.setScrollToVisible(true);
                    BreezeTablePanel innerTable = predictionTable.getInnerTable();

                    if (innerTable.getTable().getModel() instanceof SortedTableModel sortedModel) {
                        sortedModel.sortByColumn(0, true);
                    }
                    innerTable.setRowHeight(BreezeProperties.getInstance().getTableCellHeight());
                    innerTable.setColumnWidth(BreezeProperties.getInstance().getTableCellWidth());
                }
            }, 0, 1, 1, 1);
        }

        // The train/test selector sits below the views, outside the tables.
        this.add(trainTestInputField, BorderLayout.SOUTH);
        // These buttons act on getTable, which reads the matrix panel's current visualization at
        // click time, not at construction.
        viewPanel.addComponent(EntryMainHelper.createButton("Table height", "material/height",
                () -> getTable().getInnerTable().showCellHeightDialog(mainPanel)));
        viewPanel.addComponent(EntryMainHelper.createButton("Table width", "material/width",
                () -> getTable().getInnerTable().showCellWidthDialog(mainPanel)));
        // Auto-fit writes width 0 both to the table and to the shared properties, so tableSetup on
        // any later table also receives 0.
        viewPanel.addComponent(EntryMainHelper.createButton("Table auto-fit", "material/fit_width", () -> {
            getTable().getInnerTable().setColumnWidth(0);
            BreezeProperties.getInstance().setTableCellWidth(0);
        }));
        this.setLeftSettingsPanel(previewPanel = new InteractionPreviewPanel(null));
        this.setRightSettingsPanel(settingsPanel);
        
        viewPanel.addSeparator();
        viewPanel.addComponent(EntryMainHelper.createApplyButton(mainPanel, new ProgressAction() {
            @Override
            public void runAction() {
                // Apply does not retrain; it only drops cached data sets for the entry and marks
                // the panel dirty.
                DataSetCache.clear((Analyse) entrydata);
                mainPanel.setDirty(true);
            }
        }));
        viewPanel.addSeparator();
        // The file is saved under the analysis name of the stored entry.
        viewPanel.addComponent(EntryMainHelper.createButton("Save", "file_save", () -> classificationTable.save(((BasicAnalyse) entrydata).getName())));
        
        // Setup settings panels
        modelCutOff.addModelSettings(settingsPanel, criticalValues -> {
            // On confidence level change
            BreezeProgressDialog.startProgress(getFrame(), new ProgressAction() {
            
                @Override
                public void runAction() {
                    // Retrain model if confidence level is changed
                    final Analyse entrydata = (Analyse) PredictionTableViewContainer.this.entrydata;
                    ModelProperties properties = new ModelProperties(entrydata);
                    // Order matters: cut-offs are written as strings, pushed into the analysis
                    // with updateAnalyseProperties, and only then is updateModel called, so
                    // retraining sees the new values; the cache is cleared afterwards so results
                    // from the old model are not reused.
                    properties.getProperty("cutOffLow").value = RtDataFormat.toString(criticalValues.getCutOffLow());
                    properties.getProperty("cutOffHigh").value = RtDataFormat.toString(criticalValues.getCutOffHigh());
                    properties.updateAnalyseProperties(entrydata);
                    
                    entrydata.updateModel(getProgressManager());
                    DataSetCache.clear(entrydata);
                    PredictionTableViewContainer.this.getMainPanel().setDirty(true);
                }
                
            }, "Retraining");
        }, false, false, "Confidence Level");
        
        // Dcrit
        dcritSection = new DcritSection(mainPanel, settingsPanel);
    }

    @Override
    public boolean showLeftSettingsPanel() {
        return false;
    }
    
    /**
     * Re-shows the stored entry through the superclass only with a null header; it does not
     * refresh the preview, cut-off or dcrit widgets the way this class's showEntry does.
     */
    @Override
    public void setData(boolean globalUpdate) {
        super.showEntry(entrydata, null);
    }

	@Override
	public void showEntry(Object entrydata, Object header) {
        super.showEntry(entrydata, header);
        // Stored only after the superclass has handled the entry.
        this.entrydata = entrydata;

        // All widget updates below depend on previewPanel being set and on the entry being an
        // Analyse; otherwise only the stored entry changes.
        if (previewPanel != null) {
            previewPanel.enableInteraction(mainpanel);

            if (entrydata instanceof Analyse analyse) {
                previewPanel.setSegmentationLevel(analyse.getSegmentationIdentifier().Level, analyse.getSegmentationIdentifier().HashId);
                
                // For models without cut-off support the whole settings panel, including the dcrit
                // section, is hidden. If building CriticalValues throws, the error is logged and
                // modelCutOff and dcritSection keep their previous values.
                if (analyse.getModelMethod().supportCutOff()) {
                    settingsPanel.setVisible(true);
                    try {
                        criticalValues = new ModelProperties.CriticalValues(analyse);
                        modelCutOff.update(criticalValues);
                        dcritSection.update(analyse, criticalValues);
                    } catch (Exception e) {
                        Logg.warn("Classification table error", e);
                    }
                } else {
                    settingsPanel.setVisible(false);
                }

                // Example: with Test (External) selected and an analysis that has an empty
                // external group list, the selector is set back to Train.
                if (trainTestInputField.getType().equals(ClassificationViewType.TestExternal) && analyse.getExternalGroups().isEmpty()) {
                    // Fall back to Train when the analyse has no external test groups
                    trainTestInputField.setType(ClassificationViewType.Train);
                }
            }
        }
    }

    /**
     * Casts the matrix panel's visualization; the buttons above depend on it being a
     * BreezeInnerTable.
     */
    private BreezeInnerTable getTable() {
        return ((BreezeInnerTable)viewPanel.getVisualization());
    }
    
    /**
     * Non-static so its listener can read the container's current entrydata.
     */
    private class TrainTestInputField extends JPanel {

        private final BreezeComboBoxInputField<ClassificationViewType> comboBox;

        public TrainTestInputField() {
            super(new GridBagLayout());
            comboBox = new BreezeComboBoxInputField<ClassificationViewType>("Type", "", BreezeInputFieldHelper.Format.OneRow);
            this.setOpaque(false);

            // Items are added in enum order, so index 0 is Train.
            for (ClassificationViewType type : ClassificationViewType.values()) {
                comboBox.addItem(type);
            }
            comboBox.setChangedListener((ClassificationViewType event) -> {
                if (entrydata instanceof Analyse analyse) {
                    // Choosing an external type for an analysis without external groups shows an
                    // information dialog and selects index 0 (Train); any other choice clears the
                    // cached data sets and marks the panel dirty so the matrix is rebuilt with the
                    // new type.
                    if (getType().isExternal() && analyse.getExternalGroups().isEmpty()) {
                        BreezeOptionDialog.showDialog(getMainPanel(), AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                                .setTitle("No external test group available").setText("Please add at least one external record test group under Edit and try again"));
                        comboBox.setSelectedIndex(0);
                    } else {
                        DataSetCache.clear(analyse);
                        getMainPanel().setDirty(true);
                    }
                }
            });
            comboBox.setPreferredSize(new Dimension(250, 26));
                    
            final GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.weightx = 1;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(2, 0, 2, 2);
            this.add(comboBox, c);
        }
        
        public ClassificationViewType getType() {
            return comboBox.getSelectedItem();
        }

        public void setType(ClassificationViewType type) {
            comboBox.setSelectedItem(type);
        }
    }

    /**
     * train is true for Train and Test (External) but false for Test; external is true only for
     * Test (External). toString returns the label shown in the combo box.
     */
    public enum ClassificationViewType {

        Train("Train", true, false),
        Test("Test", false, false),
        TestExternal("Test (External)", true, true);

        private final String name;
        @Getter
        private final boolean train;
        @Getter
        private final boolean external;

        ClassificationViewType(String name, boolean train, boolean external) {
            this.name = name;
            this.train = train;
            this.external = external;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }
    
    /**
     * Static, so it keeps its own copies of the analysis and critical values, which update
     * replaces each time an entry is shown.
     */
    private static class DcritSection {
        private final EntryMainPanel mainPanel;
        /**
         * Raised while update sets widget values so the item and change listeners return early
         * instead of retraining the model.
         */
        private boolean updateingEntry = false;
        private final DefaultSettingsPanel.SectionPanel section;
        private final BreezeCheckBox enableDcritButton;
        private BreezeInputField.Number dcritInputField;

        private Analyse analyse;
        private ModelProperties.CriticalValues criticalValues;
        
        public DcritSection(EntryMainPanel mainPanel, DefaultSettingsPanel defaultSettingsPanel) {
            this.mainPanel = mainPanel;
            section = defaultSettingsPanel.addSection("Critical distance");
            enableDcritButton = new BreezeCheckBox("Enable", false);
            enableDcritButton.addItemListener(e -> {
                if (updateingEntry) {
                    return;
                }
                
                // Toggling retrains with the dcrit stored in criticalValues, not with the number
                // currently typed in the field.
                dcritInputField.setEnabled(enableDcritButton.isSelected());
                setDcritAndUpdateModel(criticalValues.getDcrit());
            });
            section.addComponentVertical(enableDcritButton);

            dcritInputField = new BreezeInputField.Number("Dcrit", 0.5, "");
            // Accepts any value from 0 up to Double.MAX_VALUE.
            dcritInputField.addValidator(new NumericMinMaxValidator(0d, Double.MAX_VALUE));
            dcritInputField.addChangeListener(inputEvent -> {
                if (updateingEntry) {
                    return;
                }
                setDcritAndUpdateModel(inputEvent.getValue());
            });
            section.addComponentVertical(dcritInputField);
        }

        public void update(Analyse analyse, ModelProperties.CriticalValues criticalValues) {
            this.analyse = analyse;
            this.criticalValues = criticalValues;
        
            // The section is shown only for ClassificationPlsDa models.
            section.setVisible(analyse.getModelMethod().equals(BasicAnalyse.ModelMethod.ClassificationPlsDa));
            updateingEntry = true;
            enableDcritButton.setSelected(criticalValues.isDcrit());
            dcritInputField.setEnabled(criticalValues.isDcrit());
            dcritInputField.setValue(criticalValues.getDcrit());
            updateingEntry = false;
        }
        
        /**
         * With the checkbox selected, the dcrit property is added if absent and then set to the
         * given value; with it cleared, the property is removed. Retraining then follows the same
         * order as for the cut-offs: write the properties, update the model, clear the cache, mark
         * the panel dirty.
         */
        private void setDcritAndUpdateModel(double dcrit) {
            BreezeProgressDialog.startProgress(mainPanel.getFrame(), new ProgressAction() {
            
                @Override
                public void runAction() {
                    ModelProperties properties = new ModelProperties(analyse);
                    ModelProperties.Property property = properties.getProperty("dcrit");
                    
                    if (enableDcritButton.isSelected()) {
                        if (property == null) {
                            properties.addProperty(property = new ModelProperties.Property("dcrit", "", ""));
                        }
                        property.value = RtDataFormat.toString(dcrit);
                    } else {
                        properties.removeProperty(property);
                    }
                    properties.updateAnalyseProperties(analyse);

                    analyse.updateModel(getProgressManager());
                    DataSetCache.clear(analyse);
                    mainPanel.setDirty(true);
                }

            }, "Retaining");
        }
    }
}
