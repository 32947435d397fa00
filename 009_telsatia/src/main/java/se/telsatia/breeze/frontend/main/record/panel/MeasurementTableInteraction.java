/*
 * Shows the measurement table for a workflow entry as a view container, with an optional preview
 * panel on the left and a row of action buttons. The constructor builds a TableViewPanel whose
 * tableSetup override configures the inner table. It sorts column 0, applies the stored cell
 * sizes, sets the visualisation node, hooks up the preview panel and adds toolbar buttons.
 * showEntry stores the shown entry in entrydata, and both tableSetup and the button lambdas read
 * that field later, so they act on whatever entry was shown last. Static helpers open dialogs that
 * create a sample model, offer a choice of model types, or add an identifier, property or category
 * column to a workflow and save it. AddColumnPanel is the custom panel for that last dialog.
 */
package se.telsatia.breeze.frontend.main.record.panel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyseList;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.AnalyseList;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.LabelEntry;
import se.telsatia.breeze.frontend.common.entry.OpenEntryProgressAction;
import se.telsatia.breeze.frontend.common.swing.BreezeActionListener;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeList;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeTogglePanel;
import se.telsatia.breeze.frontend.common.swing.table.BreezeInteractionTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.swing.table.SortedTableModel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.BreezeUserManager;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.preview.InteractionPreviewPanel;
import se.telsatia.breeze.frontend.common.view.visualization.TableViewPanel;
import se.telsatia.breeze.frontend.main.model.ModelMainPanel;
import se.telsatia.breeze.frontend.main.record.edit.common.EditBreezeList;
import se.telsatia.breeze.frontend.main.record.measurement.panel.MeasurementTable;
import se.telsatia.breeze.frontend.wizard.model.ClassificationModelWizard;
import se.telsatia.breeze.frontend.wizard.model.QuantificationModelWizard;
import se.telsatia.breeze.frontend.wizard.model.SampleModelWizard;
import se.telsatia.map.data.AbstractTable;
import se.telsatia.map.register.RegInfo;

/**
 * View container pairing one measurement table panel, at grid cell 0,0, with an optional preview
 * panel held in the left settings area.
 */
public class MeasurementTableInteraction extends ViewContainer {

    private final TableViewPanel viewPanel;
    private InteractionPreviewPanel previewPanel;
    /**
     * Last entry passed to showEntry, null until the first call; tableSetup and the button actions
     * read it when they run, not when they are created.
     */
    protected Object entrydata = null;

    /**
     * scrollToVisible and sortAsc are captured by the tableSetup override below; tablePreview
     * alone decides whether previewPanel is created, otherwise it stays null.
     */
    public MeasurementTableInteraction(EntryMainPanel mainpanel, Workflow visualisationEntry,
            boolean scrollToVisible, boolean sortAsc, boolean tablePreview) {
        super(mainpanel, false);

        // Preview panel
        if (tablePreview) {
            previewPanel = new InteractionPreviewPanel(visualisationEntry);
            setLeftSettingsPanel(previewPanel);
        }

        // Visualisation panel
        TableViewPanel visPanel = new TableViewPanel(mainpanel, "", "MeasurementTable", "xtraining") {
            // Reports interaction as available whatever the argument is.
            @Override
            public boolean hasInteraction(boolean interactive) {
                return true;
            }

            @Override
            public void tableSetup(AbstractTable table) throws Exception {
                // The cast assumes the panel hands in a MeasurementTable; any other table type
                // throws ClassCastException here.
                MeasurementTable mt = (MeasurementTable) table;
                mt.setScrollToVisible(scrollToVisible);
                final BreezeTablePanel innerTable = mt.getInnerTable();

                // Sort on the first column
                TableModel tableModel = innerTable.getTable().getModel();
                // Only a SortedTableModel can be sorted; any other model keeps its own row order.
                if (tableModel instanceof SortedTableModel) {
                    ((SortedTableModel) tableModel).sortByColumn(0, sortAsc);
                }

                // Settings
                innerTable.setRowHeight(BreezeProperties.getInstance().getTableCellHeight());
                innerTable.setColumnWidth(BreezeProperties.getInstance().getTableCellWidth());
                innerTable.setAbstractViewPanel(MeasurementTableInteraction.this);
                // The node is set only if an entry was already shown; an explicit
                // visualisationEntry wins, otherwise entrydata itself must be a Workflow and is
                // passed as both workflow and data.
                if (MeasurementTableInteraction.this.entrydata != null) {
                    if (visualisationEntry != null) {
                        innerTable.setVisualisationNode(visualisationEntry, MeasurementTableInteraction.this.entrydata);
                    } else if (MeasurementTableInteraction.this.entrydata instanceof Workflow) {
                        Workflow workflow = (Workflow) MeasurementTableInteraction.this.entrydata;
                        innerTable.setVisualisationNode(workflow, MeasurementTableInteraction.this.entrydata);
                    }
                }

                // Let the preview panel follow the preview columns
                innerTable.addPreviewColumnListener(MeasurementTableInteraction.this.previewPanel);

                // Toolbar actions
                innerTable.addToToolbar(EntryMainHelper.createButton("Table height", "material/height", () -> MeasurementTableInteraction.this.getTable().getInnerTable().showCellHeightDialog(mainpanel)));
                innerTable.addToToolbar(EntryMainHelper.createButton("Table width", "material/width", () -> MeasurementTableInteraction.this.getTable().getInnerTable().showCellWidthDialog(mainpanel)));
                // Width 0 is applied to the table and also stored in BreezeProperties, so the next
                // tableSetup reads 0 at the setColumnWidth call above and keeps auto-fit.
                innerTable.addToToolbar(EntryMainHelper.createButton("Table auto-fit", "material/fit_width", () -> {
                    MeasurementTableInteraction.this.getTable().getInnerTable().setColumnWidth(0);
                    BreezeProperties.getInstance().setTableCellWidth(0);
                }));

                // The legend callback is wired only when a preview panel exists; without one this
                // step is skipped.
                if (MeasurementTableInteraction.this.previewPanel != null) {
                    MeasurementTableInteraction.this.previewPanel.getLegendCallback().setTable(innerTable.getTable());
                }
            }
        };

        viewPanel = visPanel;
        // The panel fills the single grid cell 0,0 with a span of 1 by 1.
        addViewPanel(viewPanel, 0, 0, 1, 1);
        viewPanel.setName("measurementTable");
        // The selected sample is read at click time, so the button opens whichever row is selected
        // then.
        viewPanel.addComponent(EntryMainHelper.createButton("Go to measurement", "explore/tab_move", () -> EntryMainHelper.showMeasurementPanel(mainpanel, getTable().getSelectedSample())));
        viewPanel.addSeparator();
        // The model and column buttons are offered only on project pages; other page types get
        // just the navigation and apply buttons.
        if (mainpanel.getPageType().equals(BreezeType.Project)) {
            if (RegInfo.isApplicationFeature()) {
                // Shown only with the application feature, and disabled unless the user has the
                // AnalyseTree access right; the workflow is resolved from entrydata at click time.
                BreezeButton btn = EntryMainHelper.createButton("Add Sample model", "material/tab_new_right", () -> addNewSegmentation(mainpanel, Workflow.getWorkflow(entrydata)));
                btn.setEnabled(BreezeUserManager.hasAccess(BreezeUserManager.AccessRight.AnalyseTree));
                viewPanel.addComponent(btn);
            }
            viewPanel.addComponent(EntryMainHelper.createButton("Add Variable or Id", "material/variable_add", () -> {
                addColumn(mainpanel, Workflow.getWorkflow(entrydata));
            }));
            viewPanel.addSeparator();
        }
        viewPanel.addComponent(EntryMainHelper.createApplyButton(mainpanel));
    }

    /**
     * Ignores applyWorkflow and only marks the main panel dirty.
     */
    @Override
    public void setData(boolean applyWorkflow) {
        mainpanel.setDirty(true);
    }

    @Override
    public void showEntry(Object entry, Object original) {
        // The superclass is updated first; the rest only adjusts the preview and the table.
        super.showEntry(entry, original);

        // Entry changed? Update the preview panel
        if (entry != entrydata) {
            entrydata = entry;
            if (previewPanel != null) {
                // A non-Workflow entry leaves the preview's workflow unchanged, but interaction is
                // still enabled and the selection still cleared.
                if (entry instanceof Workflow) {
                    previewPanel.setWorkflow((Workflow) entry);
                }
                previewPanel.enableInteraction(mainpanel);
                previewPanel.clearSelection();
            }
        }

        // Update the visualisation node of the table
        if (entry instanceof Entry) {
            Entry tableEntry = (Entry) entry;
            setVisualisationNode(Workflow.getWorkflow(entry), tableEntry);
        }

        // Select first row for interaction when table is ready.
        onContentReady(viewPanel::selectFirstRowIfNoSelection);
    }

    /**
     * Does nothing when no table visualization exists yet; tableSetup covers that case once the
     * table is built.
     */
    public void setVisualisationNode(Workflow visualisationEntry, Entry entrydata) {
        BreezeInteractionTable table = getTable();
        if (table != null) {
            table.getInnerTable().setVisualisationNode(visualisationEntry, entrydata);
        }
    }

    /**
     * Casts the panel's current visualization; this returns null before one is created.
     */
    protected BreezeInteractionTable getTable() {
        return (BreezeInteractionTable) viewPanel.getVisualization();
    }

    /**
     * Asks for a model name, defaulting to a name made unique within the cached analyse list from
     * the model info name and the workflow name. On confirm it creates and saves the analyse, adds
     * it to that list and opens the sample model wizard behind a progress dialog. dpw is
     * dereferenced for its name, so a null workflow throws before the dialog opens.
     */
    public static void addNewSegmentation(EntryMainPanel pp, Workflow dpw) {
        AnalyseList retChildNodeList = BreezeMasterCache.getInstance().getAnalyseList();
        SampleModelWizard.Info info = new SampleModelWizard.Info();
        BreezeOptionDialog.showDialog(pp.getFrame(), AbstractBreezeDialog.MessageType.INPUT_OPTION.createConfig().setColor(pp.getPageColor()).setTitle("New segmentation").setText("Enter name for the new " + info.getName() + " Model:").setInputObject(EntryMainHelper.getUniqueName(info.getName() + " - " + dpw.getName(), retChildNodeList)).setActionListener(new BreezeActionListener() {
            @Override
            public void actionPerformed(BreezeActionListener.BreezeActionEvent e) {
                Analyse analyse = ModelMainPanel.createAnalyseAndSave(dpw, e.result().toString(), info);
                ((BasicAnalyseList) retChildNodeList).add(analyse);
                startSampleModelWizard(pp, analyse);
            }

            private void startSampleModelWizard(EntryMainPanel mainPanelDc, Analyse analyse) {
                BreezeProgressDialog.startProgress(mainPanelDc.getFrame(), new OpenEntryProgressAction.OpenEntryDialogProgressAction(mainPanelDc.getFrame()) {
                    @Override
                    protected BreezeMainPanel createOpenPanel() {
                        // The callback given to the wizard marks the originating panel dirty.
                        return ModelMainPanel.createModelWizard(getProgressManager(), mainPanelDc, analyse, () -> {
                            mainPanelDc.setDirty(true);
                        });
                    }
                }, "Opening...");
            }

        }));
    }

    /**
     * Opens a cancel-style dialog with a toggle panel of three model kinds, sample, quantification
     * and classification, with index 0 preselected.
     */
    public static void addNewModel(EntryMainPanel pp, Workflow dpw) {
        // Info list
        List infoList = new ArrayList<>();
        infoList.add(new ModelMainPanel.ModelToggleItem(dpw, new SampleModelWizard.Info()));
        infoList.add(new ModelMainPanel.ModelToggleItem(dpw, new QuantificationModelWizard.Info()));
        infoList.add(new ModelMainPanel.ModelToggleItem(dpw, new ClassificationModelWizard.Info()));

        BreezeOptionDialog.showDialog(pp.getFrame(), AbstractBreezeDialog.MessageType.CANCEL_OPTION.createConfig().setColor(pp.getPageColor()).setTitle("New Model").setCustomPanel(new BreezeTogglePanel(infoList, pp.getPageType(), "", (togglePanel, item) -> {
            // With a workflow the proposed name is "<model name> - <workflow name>"; without one
            // it is just the model name.
            if (dpw != null) {
                togglePanel.setInputName(item.getName() + " - " + dpw.getName());
            } else {
                togglePanel.setInputName(item.getName());
            }
        }, 0)));
    }

    /**
     * Index 1 preselects Property, since AddColumnPanel lists Identifier, Property, Category in
     * that order.
     */
    public static void addColumn(BreezeMainPanel mainPanel, Workflow workflow) {
        addColumn(mainPanel, workflow, 1);
    }

    /**
     * On confirm the chosen column is added to the workflow, then the workflow is saved, then its
     * cached data sets are cleared, and finally the panel is marked dirty.
     */
    public static void addColumn(BreezeMainPanel mainPanel, Workflow workflow, int selectedIndex) {
        BreezeOptionDialog.showDialog(mainPanel.getFrame(),
                AbstractBreezeDialog.MessageType.POPUP_OPTION.createConfig()
                        .setColor(mainPanel.getPageColor())
                        .setTitle("Add Variable or Id")
                        .setCustomPanel(new AddColumnPanel(selectedIndex))
                        .setActionListener(new BreezeActionListener() {
                            @Override
                            public void actionPerformed(BreezeActionListener.BreezeActionEvent e) {
                                // The panel's getResult returns null, so the type and name are
                                // read directly from the panel.
                                AddColumnPanel customPanel = (AddColumnPanel) e.getBreezeCustomPanel();
                                addColumn(customPanel.getType(), customPanel.getVariableName());

                                workflow.save();
                                // Cached data sets for this workflow are dropped after its columns
                                // changed.
                                DataSetCache.clear(workflow);

                                mainPanel.setDirty(true);
                            }

                            private void addColumn(EditBreezeList.BreezeListType type, String name) {
                                // Each branch makes the name unique against the list it is added
                                // to, so a duplicate name is replaced by getUniqueName's variant
                                // instead of colliding.
                                switch (type) {
                                    case Identifier:
                                        workflow.getIdentifiers().add(new Identifier(
                                                EntryMainHelper.getUniqueName(name, workflow.getIdentifiers().getList())));
                                        break;
                                    case Property:
                                        workflow.getPropertyFactors().add(new PropertyFactor(
                                                EntryMainHelper.getUniqueName(name, workflow.getPropertyFactors().getList())));
                                        break;
                                    case Category:
                                        workflow.getCategoryFactors().add(CategoryFactor.withNoClass(
                                                EntryMainHelper.getUniqueName(name, workflow.getCategoryFactors().getList())));
                                        break;
                                }
                            }
                        }));
    }

    /**
     * Dialog body with a single-selection list of column types and a name field; choosing a type
     * pre-fills the name field with that type's text, selected for overwriting.
     */
    public static class AddColumnPanel extends AbstractBreezeCustomPanel {

        private final BreezeList list = new BreezeList();
        private final BreezeInputField nameField = new BreezeInputField("Name:", "", "");

        public AddColumnPanel() {
            // Defaults to index 1, Property.
            this(1);
        }

        public AddColumnPanel(int selectedIndex) {
            setLayout(new GridBagLayout());
            setOpaque(false);
            // The 550 by 400 size is used because usePreferredSize returns true.
            setPreferredSize(new Dimension(550, 400));

            BreezeLabel selectLabel = new BreezeLabel("Type:");
            selectLabel.setName("topText");
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.BOTH;
            c.insets = new Insets(40, 12, 0, 12);
            add(selectLabel, c);

            // -------------------------------------------------------------------------------
            //   Type list
            // -------------------------------------------------------------------------------
            c = new GridBagConstraints();
            c.gridy = 1;
            c.weightx = 1;
            c.weighty = 1;
            c.fill = GridBagConstraints.BOTH;
            c.insets = new Insets(6, 24, 0, 12);
            list.setBackground(BreezeTheme.getInstance().getDialogBackground());
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.setCellRenderer(new LabelEntry(150, 14) {
                @Override
                protected String getText(Object value) {
                    return ((EditBreezeList.BreezeListType) value).getNameWithDescription();
                }
            });
            list.setModel(Arrays.asList(EditBreezeList.BreezeListType.Identifier, EditBreezeList.BreezeListType.Property, EditBreezeList.BreezeListType.Category));
            // Registered before setSelectedIndex below, so the initial selection already fills the
            // name field.
            list.addListSelectionListener(e -> {
                nameField.setText(list.getSelectedValue().toString());
                nameField.requestFocusAndSelectAll();
            });
            // With the fixed three-item model, 0 is Identifier, 1 is Property and 2 is Category.
            list.setSelectedIndex(selectedIndex);
            add(list, c);

            // -------------------------------------------------------------------------------
            //   Name field
            // -------------------------------------------------------------------------------
            add(nameField, GridBagHelper.create(2, new Insets(12, 12, 40, 12)));
        }

        @Override
        public void customButton(BreezeButton customButton, BreezeButton okButton, BreezeButton cancelButton) {
            // Only the OK button's label is changed, to "Add".
            okButton.setText("Add");
        }

        /**
         * Returns no result; the caller reads getType and getVariableName instead.
         */
        @Override
        public Object getResult() {
            return null;
        }

        @Override
        public boolean usePreferredSize() {
            return true;
        }

        public EditBreezeList.BreezeListType getType() {
            return (EditBreezeList.BreezeListType) list.getSelectedValue();
        }

        public String getVariableName() {
            return nameField.getValue();
        }
    }
}
