/*
 * Builds the right-click menus for a table panel: one for the column header and one for the table
 * cells. Both adapters read the value in row 0 of the clicked column and offer items based on its
 * type. Header items sort, delete, rename or edit variables, or open summary dialogs. Cell items
 * write a typed or chosen value into the selected rows, start retraining, or change samples and
 * their segmentations. A menu is added to the frame and placed at the mouse point only when
 * resize() returns true.
 */
package se.telsatia.breeze.frontend.common.swing.table;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.backend.measure.applychanges.ReferenceValueCopyer;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.SampleVariableOrIdentifier;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNodeList;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredClassificationAreaDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredClassificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredQuantificationDescriptor;
import se.telsatia.breeze.common.realtime.segmentation.spatial.ManualSegmentation;
import se.telsatia.breeze.common.realtime.unmixing.SelectMembersPanel;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.sample.SamplePath;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMeasurementPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeActionListener;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.table.renderer.DescriptorCellRenderer;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailSample;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewPanelCustomPanel;
import se.telsatia.breeze.frontend.common.view.preview.InteractionPreviewPanel;
import se.telsatia.breeze.frontend.main.model.table.ClassificationSummaryViewContainer;
import se.telsatia.breeze.frontend.main.model.table.PredictionSummaryViewContainer;
import se.telsatia.breeze.frontend.main.model.table.SummaryViewContainer;
import se.telsatia.breeze.frontend.main.play.WorkflowMainPanel;
import se.telsatia.breeze.frontend.main.record.edit.common.AbstractEditEntryMainPanel;
import se.telsatia.breeze.frontend.main.record.panel.EditMeasurementTableInteraction;
import se.telsatia.map.register.RegInfo;

/**
 * Holds the header and cell adapters and the shared remove helper that detaches a factor from a
 * workflow.
 */
public class BreezeTablePopup {

    /**
     * Header mouse listener. It reacts only to right presses, and only when the table panel has a
     * workflow, because deletes and renames are saved to that workflow.
     */
    public static class TableHeaderPopupAdapter extends MouseAdapter {

        /**
         * Supplies the frame and the page colour for dialogs, and is reloaded with setData(true)
         * after any change the menu makes to the workflow.
         */
        private final AbstractViewPanel abstractViewPanel;
        private final BreezeTablePanel breezeTablePanel;

        public TableHeaderPopupAdapter(AbstractViewPanel abstractViewPanel, BreezeTablePanel breezeTablePanel) {
            this.abstractViewPanel = abstractViewPanel;
            this.breezeTablePanel = breezeTablePanel;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            final Workflow workflow = breezeTablePanel.getWorkflow();
            if (workflow != null && SwingUtilities.isRightMouseButton(e)) {
                final BreezeFrame frame = abstractViewPanel.getFrame();
                final BreezeContextMenu popupMenu = new BreezeContextMenu(frame, Color.red);
                final BreezeTable table = breezeTablePanel.getTable();
                // Row 0 of the clicked column stands for the whole column: its runtime type
                // decides which items the menu gets. A column of PropertyFactor values therefore
                // gets the variable actions plus "Show summary".
                final int column = table.columnAtPoint(e.getPoint());
                final Object firstValue = table.getValueAt(0, column);
                // Sorting is offered only when the model is a SortedTableModel. Ascending and
                // Descending sort the clicked column; Reset sorts column 0 ascending.
                if (table.getModel() instanceof SortedTableModel tm) {
                    popupMenu.addSubMenu("Sort", subMenu -> {
                        subMenu.addButtonCloseClick("Ascending", () -> {
                            tm.sortColumn(table, column, true);
                        });
                        subMenu.addButtonCloseClick("Reset", () -> tm.sortColumn(table, 0, true));
                        subMenu.addButtonCloseClick("Descending", () -> {
                            tm.sortColumn(table, column, false);
                        });
                    });
                }
                // Actions on Property, Category and Identifier variables
                if (firstValue instanceof SampleVariableOrIdentifier svi) {
                    popupMenu.addSeparator();
                    // Deletion happens only after the confirm dialog fires its listener. The
                    // workflow is saved and the view reloaded after the removal, so the table no
                    // longer shows the deleted column.
                    popupMenu.addButtonCloseClick("Delete", () -> {
                        BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                                .setColor(abstractViewPanel.getMainPanel().getPageColor())
                                .setTitle("Confirm delete")
                                .setText(AbstractEditEntryMainPanel.getDeleteText(svi.toString()))
                                .setActionListener(actionEvent -> {
                                    // A value that is neither a Factor nor an Identifier is not
                                    // removed, but the workflow is still saved and the view
                                    // reloaded.
                                    if (svi instanceof Factor factor) {
                                        remove(workflow, factor);
                                    } else if (svi instanceof Identifier identifier) {
                                        workflow.getIdentifiers().remove(workflow, identifier);
                                    }
                                    workflow.save();
                                    abstractViewPanel.setData(true);
                                }));
                    });
                    // The input dialog is prefilled with the current name. The entered text is set
                    // unchanged as the new name, then the workflow is saved and the view
                    // refreshed.
                    popupMenu.addButtonCloseClick("Rename", () -> {
                        BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.INPUT_OPTION.createConfig()
                                .setColor(abstractViewPanel.getMainPanel().getPageColor())
                                .setTitle("Rename")
                                .setText("Enter new name:")
                                .setInputObject(svi.getName())
                                .setActionListener(actionEvent -> {
                                    svi.setName(actionEvent.getInputText());
                                    workflow.save();
                                    abstractViewPanel.setData(true);
                                }));
                    });
                    popupMenu.addButtonCloseClick("Edit", () -> EntryMainHelper.showEditPanel(abstractViewPanel.getMainPanel(), true, svi));
                    // A property column gets a summary dialog built from the column's row-0 value
                    // and the panel entry, tagged "Property", with 0.85 passed to the custom
                    // panel.
                    if (svi instanceof PropertyFactor) {
                        popupMenu.addSeparator();
                        popupMenu.addButtonCloseClick("Show summary", () -> BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                                .setColor(abstractViewPanel.getMainPanel().getPageColor())
                                .setTitle("Summary")
                                .setCustomPanel(new ViewPanelCustomPanel(
                                        new SummaryViewContainer(abstractViewPanel.getMainPanel(), firstValue, breezeTablePanel.getEntry(), "Property"), breezeTablePanel.getEntry(), 0.85))));
                    }
                    if (svi instanceof CategoryFactor) {
                        popupMenu.addSeparator();
                        // Summary of class counts
                        popupMenu.addButtonCloseClick("Summary", () -> {
                            // The instanceof check above guarantees that svi is a CategoryFactor
                            // here.
                            final CategoryFactor cf = (CategoryFactor) svi;
                            StringBuilder sb = new StringBuilder();
                            sb.append("<table style=\"width:100%\"><tr>");
                            sb.append("<th style=\"width:40%\" align=\"left\">Name</th><th align=\"right\">Number</th>");
                            sb.append("<th align=\"right\">Percent</th></tr>");
                            // Counts are taken when the item is clicked, not when the menu is
                            // built, so they reflect the table's rows at that moment.
                            final int[] classSummary = getClassSummary(table, cf);
                            for (CatClass catClass : cf.getAllClasses()) {
                                sb.append("<tr><td>").append(catClass.getName()).append("</td><td align=\"right\">");
                                // Each class's count is found by its class index. The percent is
                                // count divided by the total row count, so 3 of 12 rows gives 0.25
                                // to toPercent. Rows with no value are counted nowhere, so the
                                // percents can add up to less than 100.
                                final int i = classSummary[cf.getClassIndex(catClass)];
                                sb.append(i).append("</td ><td align=\"right\">");
                                sb.append(RtDataFormat.toPercent((float) i / table.getRowCount())).append("</td></tr>");
                            }
                            // The total is the table's row count, which includes rows that have no
                            // class value.
                            sb.append("<tr></tr><tr><th align=\"left\">Total</th><th align=\"right\">");
                            sb.append(table.getRowCount()).append("</th></tr></table>");

                            BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                                    .setColor(abstractViewPanel.getMainPanel().getPageColor())
                                    .setTitle(cf.getName() + " summary")
                                    .setCustomPanel(new BreezeHtmlPanel(sb.toString())));
                        });
                    }
                }
                // Actions on Descriptor Results
                if (firstValue instanceof FunctionResult fr) {
                    // The classification and prediction summaries need a non-null factor on the
                    // result. A classification or quantification result without one falls through
                    // to the generic branch below.
                    final AbstractBreezeFunction f = fr.getFunction();
                    // Unlike the other summaries, this one passes the workflow rather than the
                    // panel entry as the custom panel's second argument.
                    if (f instanceof PlsPredClassificationDescriptor && fr.getFactor() != null) {
                        popupMenu.addButtonCloseClick("Show classification summary", () -> BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                                .setColor(abstractViewPanel.getMainPanel().getPageColor())
                                .setTitle("Classification summary")
                                .setCustomPanel(
                                        new ViewPanelCustomPanel(
                                                new ClassificationSummaryViewContainer(abstractViewPanel.getMainPanel(), workflow, fr, breezeTablePanel.getEntry()),
                                                workflow, 0.85))));
                    } else if (f instanceof PlsPredQuantificationDescriptor && fr.getFactor() != null) {
                        popupMenu.addButtonCloseClick("Show prediction summary", () -> BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                                .setColor(abstractViewPanel.getMainPanel().getPageColor())
                                .setTitle("Prediction summary")
                                .setCustomPanel(new ViewPanelCustomPanel(
                                        new PredictionSummaryViewContainer(abstractViewPanel.getMainPanel(), workflow, fr, breezeTablePanel.getEntry()),
                                        breezeTablePanel.getEntry(), 0.85))));
                    } else {
                        // This is the generic branch. It adds the "Show summary" item for every
                        // remaining descriptor, preceded by a summary image item when the function
                        // is a classification-area descriptor.
                        popupMenu.addSeparator();
                        if (f instanceof PlsPredClassificationAreaDescriptor) {
                            popupMenu.addButtonCloseClick("Show summary image", () -> BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                                    .setColor(abstractViewPanel.getMainPanel().getPageColor())
                                    .setTitle("Summary image")
                                    .setCustomPanel(new ViewPanelCustomPanel(
                                            new PlsPredClassificationAreaDescriptor.SummaryImageViewContainer(abstractViewPanel.getMainPanel(), fr,
                                                    DescriptorCellRenderer.getSamples(breezeTablePanel.getTable()),
                                                    "Descriptor"),
                                            breezeTablePanel.getEntry(), 0.85))));
                        }
                        popupMenu.addButtonCloseClick("Show summary", () -> BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                                .setColor(abstractViewPanel.getMainPanel().getPageColor())
                                .setTitle("Summary")
                                .setCustomPanel(new ViewPanelCustomPanel(
                                        new SummaryViewContainer(abstractViewPanel.getMainPanel(), fr, breezeTablePanel.getEntry(), "Descriptor"),
                                        breezeTablePanel.getEntry(), 0.85))));
                    }
                }

                // Summary of Segmentations
                if (firstValue instanceof SegmentationNode) {
                    // The summary covers every segmentation node of the workflow, not only the
                    // clicked column. The item is left out when the workflow has none.
                    final SegmentationNodeList sList = workflow.getSegmentationNodes();
                    if (!sList.isEmpty()) {
                        popupMenu.addButtonCloseClick("Summary", () -> {
                            StringBuilder sb = new StringBuilder();
                            sb.append("<table style=\"width:100%\"><tr>");
                            sb.append("<th style=\"width:40%\" align=\"left\">Name</th><th align=\"right\">Samples</th>");
                            // There is one overlap column for each other node. With 3 nodes the
                            // header reads Name, Samples, Overlap 1, Overlap 2.
                            for (int i = 1; i < sList.size(); i++) {
                                sb.append("<th align=\"right\">Overlap ").append(i).append("</th>");
                            }
                            sb.append("</tr>");

                            // Each node is paired with the panel's table list. SegmentationSamples
                            // supplies the sample count and collects overlaps.
                            ArrayList<SegmentationNodeList.SegmentationSamples> aList = new ArrayList<>();
                            for (SegmentationNode sn : sList) {
                                aList.add(new SegmentationNodeList.SegmentationSamples(sn, breezeTablePanel.getTableList()));
                            }
                            // Before a node's row is written, it gains an overlap with every other
                            // node in list order, so each row has size minus one overlap cells,
                            // matching the header. The pair check keeps a node from overlapping
                            // with itself.
                            for (SegmentationNodeList.SegmentationSamples a : aList) {
                                for (SegmentationNodeList.SegmentationSamples b : aList) {
                                    if (a != b) {
                                        a.addOverlap(b);
                                    }
                                }
                                sb.append("<tr><td>").append(a.getNode().getAliasOrNodeString()).append("</td><td align=\"right\">");
                                sb.append(a.getNumber()).append("</td>");
                                for (SegmentationNodeList.SegmentationOverlap so : a.getOverlaps()) {
                                    sb.append("<td align=\"right\">");
                                    // The overlap fraction is scaled by 100 before formatting, so
                                    // 0.25 is shown as 25 followed by a percent sign.
                                    sb.append(RtDataFormat.toString(so.percent() * 100.0, 6, false)).append("%");
                                    sb.append("</td>");
                                }
                                sb.append("</tr>");
                            }
                            sb.append("</table>");
                            BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                                    .setColor(abstractViewPanel.getMainPanel().getPageColor())
                                    .setTitle("Segmentation summary")
                                    .setCustomPanel(new BreezeHtmlPanel(sb.toString())));
                        });
                    }
                }
                // When resize() returns false, nothing is added to the frame and no menu appears.
                if (popupMenu.resize()) {
                    frame.addPage(popupMenu);
                    popupMenu.setPositionLater(e);
                }
            }
        }

        /**
         * Counts rows per class index for the given factor. The array is sized by the factor's
         * highest index plus one, and each row's column-0 Sample value is truncated to an int and
         * used as the index. With a max index of 2 and values 0, 2, 2 and null, the result is [1,
         * 0, 2]. Column 0 must hold a Sample and each value must lie within 0..max index.
         */
        private int[] getClassSummary(JTable table, CategoryFactor cf) {
            final int[] classSummary = new int[cf.getMaxIndex() + 1];
            Float f;
            for (int j = 0; j < table.getRowCount(); j++) {
                f = ((Sample) table.getValueAt(j, 0)).getVariableValue(cf);
                if (f != null) {
                    classSummary[f.intValue()]++;
                }
            }
            return classSummary;
        }
    }

    /**
     * Removes the factor from the category list or the property list, chosen by its type; any
     * non-category factor goes to the property list. It then strips the factor from the samples.
     * Nothing is saved here; the header delete action saves afterwards.
     */
    public static void remove(Workflow workflow, Factor factor) {
        if (factor instanceof CategoryFactor) {
            workflow.getCategoryFactors().getList().remove(factor);
        } else {
            workflow.getPropertyFactors().getList().remove(factor);
        }
        WorkflowMainPanel.removeFactorFromSamples(workflow, factor);
    }

    /**
     * Cell mouse listener. On a right press it builds a menu for the clicked column. Its items act
     * on the selected rows, and the table actions are appended at the end.
     */
    public static class TableCellPopupAdapter extends MouseAdapter {

        private final BreezeMainPanel mainPanel;
        private final BreezeTablePanel breezeTablePanel;
        private final BreezeTable table;
        private final BreezeTableActions actions;
        private final AbstractViewPanel abstractViewPanel;

        public TableCellPopupAdapter(BreezeMainPanel mainPanel, BreezeTablePanel breezeTablePanel, AbstractViewPanel abstractViewPanel) {
            this.mainPanel = mainPanel;
            this.breezeTablePanel = breezeTablePanel;
            // The table is taken from the panel once, at construction, and every later click uses
            // it.
            this.table = breezeTablePanel.getTable();
            this.abstractViewPanel = abstractViewPanel;
            // Created once and appended to every cell menu after the type-specific items.
            actions = new BreezeTableActions(table, true, true);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            final BreezeFrame frame = mainPanel.getFrame();
            // On a measurement page, "Go to measurement" and the measurement delete and move items
            // are not offered.
            final boolean isMeasurementPage = mainPanel instanceof EntryMeasurementPanel;

            if (SwingUtilities.isRightMouseButton(e)) {
                final BreezeContextMenu popupMenu = new BreezeContextMenu(frame, Color.red);
                final int column = table.columnAtPoint(e.getPoint());
                // As in the header, row 0 decides the editor type, while the edit itself goes to
                // all selected rows of this column.
                final Object firstValue = table.getValueAt(0, column);
                popupMenu.setColumn(column);
                // Identifier, measurement, property and value columns get a free-text entry. The
                // title is the value's text, except for measurements ("Measurement") and value
                // cells ("Value").
                if (firstValue instanceof Identifier || firstValue instanceof Measurement
                        || firstValue instanceof PropertyFactor || firstValue instanceof ValueCellInterface) {
                    String title = firstValue.toString();
                    if (firstValue instanceof Measurement) {
                        title = "Measurement";
                    }
                    if (firstValue instanceof ValueCellInterface) {
                        title = "Value";
                    }
                    popupMenu.addTitle(title);
                    // entry field
                    final BreezeTextField entryField = new BreezeTextField();
                    entryField.setText(null);
                    // Property factor and value cells only take numbers.
                    if (firstValue instanceof PropertyFactor || firstValue instanceof ValueCellInterface) {
                        entryField.setNumberField(true);
                    }
                    // Every change event closes the menu, but only events that are not a focus
                    // loss write a value. Clicking away therefore discards the typed input.
                    entryField.addChangeListener(event -> {
                        onInputChange(popupMenu, table, column, event, event.isFocusLost());
                    });
                    entryField.requestFocus();
                    entryField.setName("tableInput");
                    popupMenu.addComponent(entryField);
                } else if (firstValue instanceof CategoryFactor cf && cf.isEditable()) {
                    popupMenu.addTitle(firstValue.toString());
                    // data input cat panel
                    final BreezeComboBox dataComboBox = new BreezeComboBox(true);
                    dataComboBox.setRenderer(new SelectMembersPanel.CatClassListCellRenderer());
                    dataComboBox.setModel(new DefaultComboBoxModel(cf.getClasses().toArray()));
                    // The chooser opens on the class the selected samples share. It falls back to
                    // index 0 when they differ or have no value, and keeps its default when the
                    // index is beyond the listed classes.
                    final int selectedIndex = getSelectedIndex(table.getSelectedValues(), cf);
                    if (selectedIndex < dataComboBox.getItemCount()) {
                        dataComboBox.setSelectedIndex(selectedIndex);
                    }
                    // Choosing a class always writes, since focusLost is false, and then closes
                    // the menu.
                    dataComboBox.addActionListener(e1 -> {
                        onInputChange(popupMenu, table, column, e1, false);
                    });
                    dataComboBox.requestFocus();
                    dataComboBox.setName("tableInput");
                    popupMenu.addComponent(dataComboBox);
                    // Add new class method
                    popupMenu.addSeparator();
                    popupMenu.addTitle("New class");
                    // new class panel
                    final BreezeTextField newClassField = new BreezeTextField();
                    newClassField.setText("");
                    // Both a change event in this field and the Add button hand the typed text to
                    // the model as the new cell value for the selected rows.
                    newClassField.addChangeListener(e1 -> {
                        onInputChange(popupMenu, table, column, e1, e1.isFocusLost());
                    });
                    popupMenu.addComponent(newClassField);
                    popupMenu.addButtonCloseClick("Add", () -> {
                        onInputChange(table, column, newClassField.getText(), false);
                    });
                } else if (firstValue instanceof FunctionResult fr && RegInfo.isApplicationFeature()) {
                    final AbstractBreezeFunction f = fr.getFunction();
                    if (f instanceof PlsPredDescriptor.TableRetrainDescriptor
                            && breezeTablePanel.getWorkflowType().equals(Workflow.WorkflowType.Record)
                            && fr.getAnalyse() instanceof Analyse analyse) {
                        // Long analysis names are cut by abbreviate to at most 25 characters,
                        // ellipsis included.
                        popupMenu.addTitle(StringUtils.abbreviate(analyse.getName(), 25));
                        // classifications
                        popupMenu.addButtonCloseClick("Train", () -> {
                            onInputChange(table, column, "train", false);
                        });
                        popupMenu.addButtonCloseClick("Test", () -> {
                            onInputChange(table, column, "test", false);
                        });
                        popupMenu.addButtonCloseClick("Exclude", () -> {
                            onInputChange(table, column, "exclude", false);
                        });
                        popupMenu.addSeparator();
                        // Retrain
                        popupMenu.addButtonCloseClick("Retrain", () -> {
                            // After confirmation, retraining runs in a cancellable progress
                            // dialog. All measurements are first flagged as needing apply-changes,
                            // the analysis is fully parsed, it is retrained with the panel's
                            // balance and auto-fit choices, and the view panel then applies
                            // changes using the same progress manager.
                            BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                                    .setColor(mainPanel.getPageColor())
                                    .setTitle("Retrain")
                                    .setText("")
                                    .setCustomPanel(new Analyse.RetainPanel(frame, analyse))
                                    .setActionListener(new BreezeActionListener() {
                                        @Override
                                        public void actionPerformed(BreezeActionListener.BreezeActionEvent actionEvent) {
                                            // The balance and auto-fit options are read from the
                                            // dialog's custom panel at confirm time, not when the
                                            // menu was built.
                                            final Analyse.RetainPanel retainPanel = (Analyse.RetainPanel) actionEvent.getBreezeCustomPanel();
                                            BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {
                                                @Override
                                                public void runAction() {
                                                    analyse.getWorkflow().setApplyChangesNeededOnAllMeasurements();
                                                    analyse.checkFullyParsed();
                                                    analyse.autoReTrain(getProgressManager(), true, retainPanel.isBalanceDataSelected(),
                                                            true, retainPanel.isAutoFit());
                                                    abstractViewPanel.applyChangesOnPanel(getProgressManager());
                                                }
                                            }, "Retraining");
                                        }
                                    }));
                        });
                        // Update variable from prediction
                        popupMenu.addSeparator();
                        // After confirmation, the literal "update" is written to the selected
                        // rows. This dialog uses the Project colour rather than the page colour.
                        popupMenu.addButtonCloseClick("Variable ← Prediction", () -> {
                            BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                                    .setColor(BreezeType.Project.getColor())
                                    .setTitle("Update variables")
                                    .setText("Do you want to update the variable (" + fr.getFactor() + ") with the predicted values from the selected samples?")
                                    .setActionListener(event -> {
                                        onInputChange(table, column, "update", false);
                                    }));
                        });

                    }
                } else if (firstValue instanceof Sample || firstValue instanceof ThumbnailSample) {
                    final int[] selectedRows = table.getSelectedRows();
                    if (selectedRows.length > 0) {
                        // Only the first selected row's column-0 Sample drives navigation, the
                        // workflow and the pin state.
                        final Sample firstSelected = (Sample) table.getValueAt(selectedRows[0], 0);
                        if (!isMeasurementPage) {
                            popupMenu.addButtonCloseClick("Go to measurement", () -> {
                                EntryMainHelper.showMeasurementPanel(mainPanel, firstSelected);
                            });
                        }
                        final Workflow workflow = firstSelected.measurement().getWorkflow();
                        final Workflow.HighlighedSamples hs = workflow.getHighlighedSamples();
                        // The first selected sample decides the direction for all selected
                        // samples. If it is unpinned, every selected sample is pinned, including
                        // any already pinned.
                        final boolean add = !hs.contains(firstSelected);
                        popupMenu.addButtonCloseClick(add ? "Pin" : "Unpin", () -> {
                            for (int i : selectedRows) {
                                hs.update((Sample) table.getValueAt(i, 0), add);
                            }
                            // The preview is refreshed only when a selected instance exists.
                            final InteractionPreviewPanel ipp = InteractionPreviewPanel.getSelectedInstance();
                            if (ipp != null) {
                                ipp.updateHighlightSamples();
                            }
                        });
                        popupMenu.addSeparator();
                        addSampleButtons(frame, popupMenu, workflow, isMeasurementPage);
                    }
                } else if (firstValue instanceof SegmentationNode) {
                    List<Object> selectedValues = table.getSelectedValues();
                    if (!selectedValues.isEmpty()) {
                        // Assumes the selected values are Samples and that they share the first
                        // sample's workflow.
                        final Sample sample = (Sample) selectedValues.getFirst();
                        final Workflow workflow = sample.measurement().getWorkflow();
                        final SegmentationNodeList nodeList = workflow.getSegmentationNodes();
                        // When every selected sample lies in a manual segmentation or none, the
                        // items move samples by retagging them. Otherwise they add copies to the
                        // target segmentation.
                        final boolean onlyManual = isOnlyManualSegmentations(selectedValues, nodeList);
                        final List<SegmentationNode> mSegList = nodeList.getManualSegmentations();
                        if (!mSegList.isEmpty()) {
                            // Each manual segmentation node gets its own item, and the class tied
                            // to its ManualSegmentation is captured here.
                            for (SegmentationNode msn : mSegList) {
                                final ManualSegmentation ms = (ManualSegmentation) msn.getFunction();
                                final CatClass catClass = ms.getCatClass();
                                popupMenu.addButtonCloseClick((onlyManual ? "Move" : "Add") + " to " + msn.getAliasOrNodeString(), () -> {
                                    BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {
                                        @Override
                                        public void runAction() {
                                            // Samples already carrying the target uid are skipped.
                                            // Each other sample is either retagged in place or
                                            // copied into a new sample under the same root. The
                                            // resulting sample then gets the segmentation's class
                                            // unless that class is null or the no-class value.
                                            final String uid = msn.getUid();
                                            final HashSet<Measurement> mList = new HashSet<>();
                                            for (Sample s : (List<Sample>) (List<?>) selectedValues) {
                                                final Sample root = (Sample) s.getParent();
                                                if (!uid.equals(s.getSegmentationHashId())) {
                                                    Sample sn = s;
                                                    if (onlyManual) {
                                                        // Just change Hash
                                                        sn.setSegmentationHashId(uid);
                                                    } else {
                                                        // New sample
                                                        sn = new Sample(root, uid);
                                                        // A new sample copies the selection paths and
                                                        // reference values of the original, then joins the
                                                        // same root as the original.
                                                        sn.getSamplePath().setSelectionPaths(s.getSamplePath().getSelectionPaths());
                                                        ReferenceValueCopyer.updateSample(workflow, sn, s);
                                                        root.addChild(sn);
                                                    }
                                                    if (catClass != null && !catClass.isNoClass()) {
                                                        sn.getSampleValues().setValue(catClass.getFactor(), catClass.getClassIndex());
                                                    }
                                                    // The set holds the source sample's measurement, so
                                                    // a measurement touched by many samples is saved and
                                                    // reprocessed once. Changes are applied and the main
                                                    // panel marked dirty only when at least one sample
                                                    // changed.
                                                    mList.add(s.measurement());
                                                }
                                            }
                                            for (Measurement m : mList) {
                                                m.save();
                                            }
                                            if (!mList.isEmpty()) {
                                                ApplyChanges.applyChanges(getProgressManager(), new ArrayList(mList));
                                                abstractViewPanel.getMainPanel().setDirty(true);
                                            }
                                        }
                                    }, "Adding sample(s)");
                                });
                            }
                            popupMenu.addSeparator();
                        }
                        addSampleButtons(frame, popupMenu, workflow, isMeasurementPage);
                    }
                }
                if (actions != null) {
                    actions.addToPopupMenu(popupMenu);
                }
                if (popupMenu.resize()) {
                    frame.addPage(popupMenu);
                    popupMenu.setPositionLater(e);
                }
            }
        }

        /**
         * Collects the distinct non-null segmentation hashes of the selected values, each cast to
         * Sample. It returns false as soon as one hash maps to a node whose function is not a
         * ManualSegmentation. Unknown hashes, null hashes and an empty selection all give true.
         */
        private static boolean isOnlyManualSegmentations(List<Object> selectedValues, final SegmentationNodeList nodeList) {
            final HashSet<String> set = new HashSet<>();
            for (Object o : selectedValues) {
                final String hash = ((Sample) o).getSegmentationHashId();
                if (hash != null) {
                    set.add(hash);
                }
            }
            for (String hash : set) {
                final SegmentationNode sn = nodeList.getSegmentation(hash);
                if (sn != null && !(sn.getFunction() instanceof ManualSegmentation)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Merge and Split are offered only when the selection lies entirely in manual
         * segmentations. Deleting samples needs a segmentation level above zero. Measurement
         * deletion and moving are hidden on a measurement page.
         */
        private void addSampleButtons(BreezeFrame frame, BreezeContextMenu popupMenu, Workflow workflow, boolean isMeasurementPage) {
            final List<Object> selectedValues = breezeTablePanel.getSelectedValues();
            if (isOnlyManualSegmentations(selectedValues, workflow.getSegmentationNodes())) {
                if (selectedValues.size() > 1) {
                    // Merge needs at least two selected values. The first sample in the list
                    // absorbs the selection paths of all the others, which are then removed from
                    // their parents.
                    popupMenu.addButtonCloseClick("Merge", () -> {
                        BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {
                            @Override
                            public void runAction() {
                                EditMeasurementTableInteraction.TableSettingsPanel.withSamples(abstractViewPanel.getMainPanel(), breezeTablePanel, samples -> {
                                    final SamplePath sp = samples.getFirst().getSamplePath();
                                    for (int i = 1; i < samples.size(); i++) {
                                        final Sample s = samples.get(i);
                                        sp.addSelectionPaths(s.getSamplePath().getSelectionPaths());
                                        s.getParent().removeChild(s);
                                    }
                                }, getProgressManager());
                            }
                        }, "Merging samples(s)");
                    });
                }
                if (canSplit(selectedValues)) {
                    // Every sample with n selection paths is split into itself plus n minus one
                    // new samples, one path each. Each new sample keeps the segmentation hash and
                    // copies reference values.
                    popupMenu.addButtonCloseClick("Split", () -> {
                        BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {
                            @Override
                            public void runAction() {
                                EditMeasurementTableInteraction.TableSettingsPanel.withSamples(abstractViewPanel.getMainPanel(), breezeTablePanel, samples -> {
                                    for (Sample s : samples) {
                                        final Sample parent = (Sample) s.getParent();
                                        int index = parent.getChildIndex(s) + 1;
                                        List<SamplePath.SelectionPath> sps = s.getSamplePath().getSelectionPaths();
                                        if (sps.size() > 1) {
                                            // Inserting from the last path down to the second,
                                            // always at the slot just after the source sample,
                                            // leaves them in path order. With paths A, B, C at
                                            // child index 4, C goes in at 5 and then B at 5,
                                            // giving A, B, C. The source sample keeps only its
                                            // first path.
                                            for (int i = sps.size() - 1; i >= 1; i--) {
                                                final Sample sn = new Sample(parent, s.getSegmentationHashId());
                                                sn.getSamplePath().setSelectionPaths(Collections.singletonList(sps.get(i)));
                                                ReferenceValueCopyer.updateSample(workflow, sn, s);
                                                parent.addChild(index, sn);
                                            }
                                            s.getSamplePath().setSelectionPaths(Collections.singletonList(sps.getFirst()));
                                        }
                                    }
                                }, getProgressManager());
                            }
                        }, "Splitting samples(s)");
                    });
                }
            }
            if (workflow.getSegmentationLevel() > 0) {
                popupMenu.addButtonCloseClick("Delete Samples", () -> EditMeasurementTableInteraction.TableSettingsPanel.deleteSelectedSamples(abstractViewPanel.getMainPanel(), breezeTablePanel));
            }
            if (!isMeasurementPage) {
                popupMenu.addButtonCloseClick("Delete Measurements", () -> EditMeasurementTableInteraction.TableSettingsPanel.deleteSelectedMeasurement(abstractViewPanel.getMainPanel(), breezeTablePanel));
                popupMenu.addButtonCloseClick("Move Measurements", () -> EntryMeasurementPanel.showMoveMeasurementsDialog(
                        abstractViewPanel.getMainPanel(),
                        EditMeasurementTableInteraction.TableSettingsPanel.getSelectedMeasurements(breezeTablePanel)));
            }
        }

        /**
         * Returns true when any selected Sample has more than one selection path. Other value
         * types are ignored, and an empty selection gives false.
         */
        private boolean canSplit(List<Object> selectedValues) {
            for (Object o : selectedValues) {
                if (o instanceof Sample sample) {
                    if (sample.getSamplePath().getSelectionPaths().size() > 1) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Returns the class index shared by the selected samples, using the int part of each value
         * and skipping null values. Values 2, 2 and null give 2; 2 and 3 give 0; no values leave
         * -1, which becomes 0.
         */
        private int getSelectedIndex(List<Object> selected, CategoryFactor cf) {
            int index = -1;
            for (Object o : selected) {
                if (o instanceof Sample sample) {
                    final Float value = sample.getVariableValue(cf);
                    if (value != null) {
                        if (index == -1) {
                            index = value.intValue();
                        } else if (index != value.intValue()) {
                            // Multiple selected from different classes
                            return 0;
                        }
                    }
                }
            }
            return Math.max(index, 0);
        }

        /**
         * Closes the menu after every call, even when the input is discarded because focus was
         * lost.
         */
        private void onInputChange(BreezeContextMenu popupMenu, JTable table, int column, ActionEvent e, boolean focusLost) {
            onInputChange(table, column, e, focusLost);
            popupMenu.close();
        }

        private void onInputChange(JTable table, int column, ActionEvent e, boolean focusLost) {
            // The value written is the string form of the event source, the text field or combo
            // box that fired.
            onInputChange(table, column, e.getSource().toString(), focusLost);
        }

        /**
         * Writes only when the event is not a focus loss. The same string goes into the given
         * column of every selected row through the BreezeTableModel, and an empty selection passes
         * an empty row array.
         */
        private void onInputChange(JTable table, int column, String value, boolean focusLost) {
            if (!focusLost) {
                // Set data to selected rows
                final BreezeTableModel model = (BreezeTableModel) table.getModel();
                model.setValuesAt(value, table.getSelectedRows(), column);
            }
        }
    }

}
