/*
 * Builds the right-click context menus for a Breeze table, one for column headers and one for body
 * cells. Both adapters decide what to offer from the value in row 0 of the clicked column, build a
 * BreezeContextMenu, and show it only when its resize() returns true, adding it as a frame page
 * positioned at the mouse press. Header actions sort columns, delete, rename or edit factors and
 * identifiers, and open summary dialogs. Cell actions either write typed or chosen input into the
 * selected rows through BreezeTableModel.setValuesAt, or change samples: pin, move or add to
 * manual segmentations, merge, split, delete and retrain. Changes are then persisted by saving the
 * workflow or measurements and refreshing the view or applying changes.
 */
package se.telsatia.breeze.frontend.common.swing.table;

import static se.telsatia.breeze.backend.measure.applychanges.ReferenceValueCopyer.updateSample;
import static se.telsatia.breeze.frontend.main.play.WorkflowMainPanel.removeFactorFromSamples;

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
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.SampleVariableOrIdentifier;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNodeList;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNodeList.SegmentationOverlap;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNodeList.SegmentationSamples;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredClassificationAreaDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredClassificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredDescriptor.TableRetrainDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredQuantificationDescriptor;
import se.telsatia.breeze.common.realtime.segmentation.spatial.ManualSegmentation;
import se.telsatia.breeze.common.realtime.unmixing.SelectMembersPanel.CatClassListCellRenderer;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.sample.SamplePath;
import se.telsatia.breeze.entry.sample.SamplePath.SelectionPath;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.entry.workflow.Workflow.HighlighedSamples;
import se.telsatia.breeze.entry.workflow.Workflow.WorkflowType;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog.MessageType;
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
import se.telsatia.breeze.frontend.main.record.edit.common.AbstractEditEntryMainPanel;
import se.telsatia.breeze.frontend.main.record.panel.EditMeasurementTableInteraction;
import se.telsatia.map.register.RegInfo;

/**
 * Holds only static members: the two mouse adapters and the shared remove helper, so it has no
 * state of its own.
 */
public class BreezeTablePopup {

  /**
   * ---------------------- Table Header Popup ----------------
   */

  public static class TableHeaderPopupAdapter extends MouseAdapter {

    /**
     * Supplies the frame and the main panel, used for page colour and edit panels, and is
     * refreshed with setData(true) after a delete or rename.
     */
    private final AbstractViewPanel viewPanel;
    /**
     * Source of the workflow, the table, the current entry and the table list that the menu
     * actions read.
     */
    private final BreezeTablePanel tablePanel;

    public TableHeaderPopupAdapter(AbstractViewPanel viewPanel, BreezeTablePanel tablePanel) {
      this.viewPanel = viewPanel;
      this.tablePanel = tablePanel;
    }

    /**
     * Nothing happens without a workflow, and only right presses build a menu; every item is added
     * before the single resize-and-show step at the end.
     */
    @Override
    public void mousePressed(MouseEvent e) {
      Workflow workflow = tablePanel.getWorkflow();
      if (workflow == null) {
        return;
      }
      if (SwingUtilities.isRightMouseButton(e)) {
        BreezeFrame frame = viewPanel.getFrame();

        BreezeContextMenu popupDialog = new BreezeContextMenu(frame, Color.red);

        BreezeTable table = tablePanel.getTable();
        int column = table.columnAtPoint(e.getPoint());
        // The kind of column is judged from its first row only, so each column is taken to hold
        // one kind of value throughout.
        Object object = table.getValueAt(0, column);
        // Sorting is offered only for sortable models; "Reset" sorts column 0 ascending instead of
        // restoring a stored order.
        if (table.getModel() instanceof SortedTableModel sortModel) {
          popupDialog.addSubMenu("Sort", sortMenu -> {
            sortMenu.addButtonCloseClick("Ascending",
                () -> sortModel.sortColumn(table, column, true));
            sortMenu.addButtonCloseClick("Reset", () -> sortModel.sortColumn(table, 0, true));
            sortMenu.addButtonCloseClick("Descending",
                () -> sortModel.sortColumn(table, column, false));
          });
        }

        // Variables and identifiers get delete, rename and edit entries; property and category
        // factors then get their own summary entry as well.
        if (object instanceof SampleVariableOrIdentifier varOrId) {
          popupDialog.addSeparator();
          // Deletion runs only in the confirm callback; factors go through remove(), which also
          // clears their values from samples, identifiers through the identifier list, and the
          // workflow is saved before the view is refreshed.
          popupDialog.addButtonCloseClick("Delete", () -> BreezeOptionDialog.showDialog(frame,
              viewPanel.getMainPanel().getPageColor(), MessageType.CONFIRM_OPTION,
              "Confirm delete", AbstractEditEntryMainPanel.getDeleteText(varOrId.toString()), null,
              event -> {
                if (varOrId instanceof Factor) {
                  remove(workflow, (Factor) varOrId);
                } else if (varOrId instanceof Identifier) {
                  workflow.getIdentifiers().remove(workflow, (Identifier) varOrId);
                }
                workflow.save();
                viewPanel.setData(true);
              }));

          // The input dialog starts with the current name; the typed text replaces it and the
          // workflow is saved and the view refreshed.
          popupDialog.addButtonCloseClick("Rename",
              () -> BreezeOptionDialog.showDialog(frame, viewPanel.getMainPanel().getPageColor(),
                  MessageType.INPUT_OPTION, "Rename", "Enter new name:", varOrId.getName(),
                  e1 -> {
                    varOrId.setName(e1.getInputText());
                    workflow.save();
                    viewPanel.setData(true);
                  }));

          popupDialog.addButtonCloseClick("Edit", () -> EntryMainHelper
              .showEditPanel(viewPanel.getMainPanel(), true, varOrId));
          // The property summary is built on the row-0 column object and labelled "Property",
          // while function results use "Descriptor".
          if (varOrId instanceof PropertyFactor) {
            popupDialog.addSeparator();
            popupDialog.addButtonCloseClick("Show summary", () -> {
              BreezeOptionDialog.showDialog(frame, viewPanel.getMainPanel().getPageColor(),
                  MessageType.INFORMATION_OPTION, "Summary", "", new ViewPanelCustomPanel(
                      new SummaryViewContainer(viewPanel
                          .getMainPanel(),
                          object, tablePanel.getEntry(), "Property"),
                      tablePanel.getEntry(), 0.85),
                  null, null);
            });
          }
          if (varOrId instanceof CategoryFactor) {
            popupDialog.addSeparator();
            popupDialog.addButtonCloseClick("Summary", () -> {
              CategoryFactor category = (CategoryFactor) varOrId;
              StringBuilder sb = new StringBuilder();

              sb.append("<table style=\"width:100%\"><tr>");
              sb.append(
                  "<th style=\"width:40%\" align=\"left\">Name</th><th align=\"right\">Number</th>");
              sb.append("<th align=\"right\">Percent</th></tr>");

              // Counts come from every table row, and each percentage divides by the full row
              // count, so rows with no class value lower all percentages; e.g. 10 rows with 3 in
              // one class give 3 and 0.3 passed to toPercent.
              int[] summary = getClassSummary(table, category);
              for (CatClass c : category.getAllClasses()) {
                sb.append("<tr><td>");
                sb.append(c.getName());
                sb.append("</td><td align=\"right\">");
                // The counts array is indexed by class index, which getClassSummary sized as
                // getMaxIndex() + 1.
                int number = summary[category.getClassIndex(c)];
                sb.append(number);
                sb.append("</td ><td align=\"right\">");
                sb.append(RtDataFormat.toPercent((float) number / table.getRowCount()));
                sb.append("</td></tr>");
              }
              // The total is the table's row count, not the sum of the class counts.
              sb.append("<tr></tr><tr><th align=\"left\">Total</th><th align=\"right\">");
              sb.append(table.getRowCount());
              sb.append("</th></tr></table>");

              BreezeOptionDialog.showDialog(frame, viewPanel.getMainPanel().getPageColor(),
                  MessageType.INFORMATION_OPTION, category.getName() + " summary", "",
                  new BreezeHtmlPanel(sb.toString()), null, null);
            });
          }
        }

        // Classification and quantification results get their own summaries only when a factor is
        // attached; every other case, including those two without a factor, gets the generic
        // summary.
        if (object instanceof FunctionResult functionResult) {
          AbstractBreezeFunction function = functionResult.getFunction();
          if (function instanceof PlsPredClassificationDescriptor
              && functionResult.getFactor() != null) {
            popupDialog.addButtonCloseClick("Show classification summary",
                () -> BreezeOptionDialog.showDialog(frame, viewPanel.getMainPanel().getPageColor(),
                    MessageType.INFORMATION_OPTION, "Classification summary", "",
                    new ViewPanelCustomPanel(
                        new ClassificationSummaryViewContainer(viewPanel.getMainPanel(),
                            workflow, functionResult, tablePanel.getEntry()),
                        workflow, 0.85),
                    null, null));
          } else if (function instanceof PlsPredQuantificationDescriptor
              && functionResult.getFactor() != null) {
            popupDialog.addButtonCloseClick("Show prediction summary",
                () -> BreezeOptionDialog.showDialog(frame, viewPanel.getMainPanel().getPageColor(),
                    MessageType.INFORMATION_OPTION, "Prediction summary", "",
                    new ViewPanelCustomPanel(
                        new PredictionSummaryViewContainer(viewPanel.getMainPanel(),
                            workflow, functionResult, tablePanel.getEntry()),
                        tablePanel.getEntry(), 0.85),
                    null, null));
          } else {
            popupDialog.addSeparator();
            // Area classification results also get a summary image built from the samples that
            // DescriptorCellRenderer reads from the table.
            if (function instanceof PlsPredClassificationAreaDescriptor) {
              popupDialog.addButtonCloseClick("Show summary image", () -> BreezeOptionDialog
                  .showDialog(frame, viewPanel.getMainPanel().getPageColor(),
                      MessageType.INFORMATION_OPTION, "Summary image", "",
                      new ViewPanelCustomPanel(
                          new PlsPredClassificationAreaDescriptor.SummaryImageViewContainer(
                              viewPanel.getMainPanel(), functionResult,
                              DescriptorCellRenderer.getSamples(tablePanel.getTable()),
                              "Descriptor"),
                          tablePanel.getEntry(), 0.85),
                      null, null));
            }
            popupDialog.addButtonCloseClick("Show summary",
                () -> BreezeOptionDialog.showDialog(frame, viewPanel.getMainPanel().getPageColor(),
                    MessageType.INFORMATION_OPTION, "Summary", "", new ViewPanelCustomPanel(
                        new SummaryViewContainer(viewPanel
                            .getMainPanel(),
                            functionResult, tablePanel.getEntry(), "Descriptor"),
                        tablePanel.getEntry(), 0.85),
                    null, null));
          }
        }

        // The segmentation summary is offered only when the workflow has at least one segmentation
        // node.
        if (object instanceof SegmentationNode) {
          SegmentationNodeList nodes = workflow.getSegmentationNodes();
          if (!nodes.isEmpty()) {
            popupDialog.addButtonCloseClick("Summary", () -> {
              StringBuilder sb = new StringBuilder();

              sb.append("<table style=\"width:100%\"><tr>");
              sb.append(
                  "<th style=\"width:40%\" align=\"left\">Name</th><th align=\"right\">Samples</th>");
              // One overlap column per other node, so n nodes give n − 1 overlap headers; e.g.
              // three nodes give "Overlap 1" and "Overlap 2".
              for (int i = 1; i < nodes.size(); i++) {
                sb.append("<th align=\"right\">Overlap ").append(i).append("</th>");
              }
              sb.append("</tr>");

              // Each node's samples are taken from the table's current list, so the summary
              // reflects what the table shows.
              ArrayList<SegmentationSamples> list = new ArrayList<>();
              for (SegmentationNode node : nodes) {
                list.add(new SegmentationSamples(node, tablePanel.getTableList()));
              }

              // Each entry records overlaps with every other entry in list order, skipping itself,
              // so every row has n − 1 overlap cells lined up with the header.
              for (SegmentationSamples seg : list) {
                for (SegmentationSamples s2 : list) {
                  if (seg != s2) {
                    seg.addOverlap(s2);
                  }
                }

                sb.append("<tr><td>");
                sb.append(seg.getNode().getAliasOrNodeString());
                sb.append("</td><td align=\"right\">");
                sb.append(seg.getNumber());
                sb.append("</td>");

                for (SegmentationOverlap overlap : seg.getOverlaps()) {
                  sb.append("<td align=\"right\">");
                  // The overlap fraction is scaled by 100 before formatting, so 0.25 appears as 25
                  // followed by "%".
                  sb.append(RtDataFormat.toString(overlap.percent() * 100, 6, false)).append("%");
                  sb.append("</td>");
                }
                sb.append("</tr>");
              }
              sb.append("</table>");

              BreezeOptionDialog.showDialog(frame, viewPanel.getMainPanel().getPageColor(),
                  MessageType.INFORMATION_OPTION, "Segmentation summary", "",
                  new BreezeHtmlPanel(sb.toString()), null, null);
            });

          }
        }
        // The menu is shown only when resize() reports true; otherwise it is dropped unseen.
        if (popupDialog.resize()) {
          frame.addPage(popupDialog);
          popupDialog.setPositionLater(e);
        }
      }
    }

    /**
     * Tallies class indexes of the Sample in column 0 of every row; values are truncated to int
     * and used directly as indexes, and samples without a value are skipped.
     */
    private int[] getClassSummary(JTable table, CategoryFactor factor) {
      int[] summary = new int[factor.getMaxIndex() + 1];
      for (int i = 0; i < table.getRowCount(); i++) {
        Sample sample = (Sample) table.getValueAt(i, 0);
        Float variableValue = sample.getVariableValue(factor);
        if (variableValue != null) {
          summary[variableValue.intValue()]++;
        }
      }
      return summary;
    }
  }

  /**
   * Picks the category or property list by the factor's type, removes it, then removes its values
   * from the workflow's samples; saving is left to the caller, as the header Delete action does.
   */
  public static void remove(Workflow workflow, Factor factor) {
    if (factor instanceof CategoryFactor) {
      workflow.getCategoryFactors().getList().remove(factor);
    } else {
      workflow.getPropertyFactors().getList().remove(factor);
    }
    removeFactorFromSamples(workflow, factor);
  }

  /**
   * ---------------------- Table Cell Popup ----------------
   */

  public static class TableCellPopupAdapter extends MouseAdapter {

    private final BreezeMainPanel mainPanel;
    private final BreezeTablePanel tablePanel;
    private final BreezeTable table;
    /**
     * Created once per adapter and appended to every cell menu through addToPopupMenu.
     */
    private final BreezeTableActions actions;
    /**
     * Used to apply changes after retraining and to reach the main panel for segmentation, merge,
     * split and delete.
     */
    private final AbstractViewPanel abstractViewPanel;

    public TableCellPopupAdapter(BreezeMainPanel mainPanel, BreezeTablePanel tablePanel,
                                 AbstractViewPanel abstractViewPanel) {
      this.mainPanel = mainPanel;
      this.tablePanel = tablePanel;
      // The table is read once here, so this adapter keeps working on that instance.
      table = tablePanel.getTable();
      this.abstractViewPanel = abstractViewPanel;
      actions = new BreezeTableActions(table, true, true);
    }

    /**
     * Unlike the header adapter there is no workflow check; the workflow is taken from the
     * selected samples where needed.
     */
    @Override
    public void mousePressed(MouseEvent e) {
      BreezeFrame frame = mainPanel.getFrame();

      if (SwingUtilities.isRightMouseButton(e)) {
        BreezeContextMenu popupDialog = new BreezeContextMenu(frame, Color.red);

        int column = table.columnAtPoint(e.getPoint());
        Object v = table.getValueAt(0, column);

        // The menu is told the clicked column before any items are added.
        popupDialog.setColumn(column);

        // Identifiers, measurements, property factors and value cells share a free-text field;
        // only measurements and value cells get a generic title instead of the column object's
        // text.
        if (v instanceof Identifier || v instanceof Measurement || v instanceof PropertyFactor
            || v instanceof ValueCellInterface) {

          String label = v.toString();
          if (v instanceof Measurement) {
            label = "Measurement";
          }
          if (v instanceof ValueCellInterface) {
            label = "Value";
          }
          popupDialog.addTitle(label);
          BreezeTextField breezeTextField = new BreezeTextField();
          breezeTextField.setText(null);
          // Property factors and value cells take numbers only.
          if (v instanceof PropertyFactor || v instanceof ValueCellInterface) {
            breezeTextField.setNumberField(true);
          }
          // Each change writes the text into the selected rows and closes the menu; a change
          // caused by losing focus closes it without writing.
          breezeTextField.addChangeListener(
              e1 -> onInputChange(popupDialog, table, column, e1, e1.isFocusLost()));
          breezeTextField.requestFocus();
          breezeTextField.setName("tableInput");
          popupDialog.addComponent(breezeTextField);
        } else if (v instanceof CategoryFactor factor && factor.isEditable()) {

          popupDialog.addTitle(v.toString());
          BreezeComboBox cb = new BreezeComboBox(true);
          cb.setRenderer(new CatClassListCellRenderer());
          cb.setModel(new DefaultComboBoxModel<>(factor.getClasses().toArray()));
          // getSelectedIndex can return an index beyond the class list, so it is applied only when
          // the combo holds that many items.
          int index = getSelectedIndex(table.getSelectedValues(), factor);
          if (index < cb.getItemCount()) {
            cb.setSelectedIndex(index);
          }
          // The value written is the toString() of the event source, and the menu closes
          // afterwards.
          cb.addActionListener(e1 -> onInputChange(popupDialog, table, column, e1, false));
          cb.requestFocus();
          cb.setName("tableInput");
          popupDialog.addComponent(cb);

          popupDialog.addSeparator();
          popupDialog.addTitle("New class");
          BreezeTextField newClassTextField = new BreezeTextField();
          newClassTextField.setText("");
          newClassTextField.addChangeListener(
              e1 -> onInputChange(popupDialog, table, column, e1, e1.isFocusLost()));
          popupDialog.addComponent(newClassTextField);
          // "Add" writes the typed text straight to the selected rows in this column, bypassing
          // the focus check.
          popupDialog.addButtonCloseClick("Add",
              () -> onInputChange(table, column, newClassTextField.getText(), false));
        } else if (v instanceof FunctionResult result && RegInfo.isApplicationFeature()) {
          if (result.getFunction() instanceof TableRetrainDescriptor
              && tablePanel.getWorkflowType().equals(WorkflowType.Record)
              && result.getAnalyse() instanceof Analyse analyse) {
            popupDialog.addTitle(StringUtils.abbreviate(analyse.getName(), 25));
            // Train, Test and Exclude write those literal strings into the selected rows of the
            // result column.
            popupDialog.addButtonCloseClick("Train",
                () -> onInputChange(table, column, "train", false));
            popupDialog.addButtonCloseClick("Test",
                () -> onInputChange(table, column, "test", false));
            popupDialog.addButtonCloseClick("Exclude",
                () -> onInputChange(table, column, "exclude", false));

            popupDialog.addSeparator();
            // The checkbox is created before the Retrain action but added after it; its state is
            // read only when retraining runs.
            BreezeCheckBox balanceCheckBox = new BreezeCheckBox("Balance data", false);
            // Inside a cancellable progress dialog, all measurements are first marked as needing
            // changes applied and the analysis checked as parsed, then it retrains and the panel
            // applies changes with the same progress manager.
            popupDialog.addButtonCloseClick("Retrain",
                () -> BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {
                  @Override
                  public void runAction() {
                    analyse.getWorkflow().setApplyChangesNeededOnAllMeasurements();
                    analyse.checkFullyParsed();
                    analyse.autoReTrain(getProgressManager(), true, balanceCheckBox.isSelected(),
                        true);
                    abstractViewPanel.applyChangesOnPanel(getProgressManager());
                  }
                }, "Retraining"));
            popupDialog.addComponent(balanceCheckBox);

            boolean copyPredToVariable = true;
            if (copyPredToVariable) {
              popupDialog.addSeparator();
              // After confirmation, "update" is written to the selected rows, asking the model to
              // copy predictions into the result's factor.
              popupDialog.addButtonCloseClick("Variable ← Prediction",
                  () -> BreezeOptionDialog.showDialog(frame, BreezeType.Project.getColor(),
                      MessageType.CONFIRM_OPTION, "Update variables", "Do you want to update the"
                          + " variable (" + result.getFactor()
                          + ") with the predicted values from the selected samples?",
                      null, event -> onInputChange(table, column, "update", false)));
            }
          }
        } else if (v instanceof Sample || v instanceof ThumbnailSample) {
          int[] selected = table.getSelectedRows();
          if (selected.length > 0) {
            // Only the first selected row's Sample, read from column 0, is used for navigation and
            // for finding the workflow.
            Sample sample = (Sample) table.getValueAt(selected[0], 0);
            popupDialog.addButtonCloseClick("Go to measurement",
                () -> EntryMainHelper.showMeasurementPanel(mainPanel, sample));
            Workflow workflow = sample.measurement().getWorkflow();
            HighlighedSamples highlightedSamples = workflow.getHighlighedSamples();
            // Pin or Unpin follows the first selected sample but applies to all; e.g. if the first
            // is unpinned and the second pinned, "Pin" pins both.
            boolean doHighlight = !highlightedSamples.contains(sample);
            popupDialog.addButtonCloseClick(doHighlight ? "Pin" : "Unpin", () -> {
              for (int element : selected) {
                var s = (Sample) table.getValueAt(element, 0);
                highlightedSamples.update(s, doHighlight);
              }
              // The open preview, if any, is told to redraw its highlighted samples.
              InteractionPreviewPanel instance = InteractionPreviewPanel.getSelectedInstance();
              if (instance != null) {
                instance.updateHighlightSamples();
              }
            });
            popupDialog.addSeparator();
            addSampleButtons(frame, popupDialog, workflow);
          }
        } else if (v instanceof SegmentationNode) {
          // Selected values are cast to Sample throughout this branch.
          List selected = table.getSelectedValues();
          if (!selected.isEmpty()) {
            // The first selected value gives the workflow for every selected sample.
            // The selection is therefore expected to hold Samples from one workflow.
            Sample firstSample = (Sample) selected.getFirst();
            Workflow workflow = firstSample.measurement().getWorkflow();
            SegmentationNodeList segmentations = workflow.getSegmentationNodes();

            // When every selected sample already comes from manual segmentations, samples are
            // moved; otherwise copies are added and the originals kept.
            boolean fromOnlyManual = isOnlyManualSegmentations(selected, segmentations);

            List<SegmentationNode> manualSegmentations = segmentations.getManualSegmentations();
            if (!manualSegmentations.isEmpty()) {
              for (SegmentationNode manualSegmentation : manualSegmentations) {
                // Manual segmentation nodes are expected to carry a ManualSegmentation function,
                // whose class is then stamped on the samples.
                ManualSegmentation function = (ManualSegmentation) manualSegmentation.
                    getFunction();
                CatClass catClass = function.getCatClass();
                popupDialog.addButtonCloseClick(
                    (fromOnlyManual ? "Move" : "Add") + " to "
                        + manualSegmentation.getAliasOrNodeString(),
                    () -> BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {

                      @Override
                      public void runAction() {
                        HashSet<Measurement> measurements = new HashSet<Measurement>();
                        for (Object s : selected) {
                          Sample sample = (Sample) s;
                          Sample parent = (Sample) sample.getParent();
                          // Samples already in the target segmentation are skipped, and their
                          // measurements are neither saved nor re-applied.
                          if (!sample.getSegmentationHashId()
                              .equals(manualSegmentation.getUid())) {
                            Sample newSample = sample;
                            // Move only relabels the sample; Add creates a sibling under the same
                            // parent with the same selection paths, passes it and the original to
                            // updateSample, then attaches it.
                            if (fromOnlyManual) {
                              sample.setSegmentationHashId(manualSegmentation.getUid());
                            } else {
                              newSample = new Sample(parent, manualSegmentation.getUid());
                              newSample.getSamplePath()
                                  .setSelectionPaths(sample.getSamplePath().getSelectionPaths());
                              updateSample(workflow, newSample, sample);
                              parent.addChild(newSample);
                            }
                            // The target's class value is set only for a real class, not for none
                            // or the no-class entry.
                            if (catClass != null && !catClass.isNoClass()) {
                              newSample.getSampleValues()
                                  .setValue(catClass.getFactor(), catClass.getClassIndex());
                            }
                            // Measurements are collected in a set so each one is saved and
                            // re-applied once, even with several samples from it.
                            measurements.add(sample.measurement());
                          }
                        }
                        for (Measurement m : measurements) {
                          m.save();
                        }

                        // Changes are applied and the main panel marked dirty only when at least
                        // one sample changed.
                        if (!measurements.isEmpty()) {
                          ApplyChanges.applyChanges(getProgressManager(),
                              new ArrayList<Measurement>(measurements));
                          abstractViewPanel.getMainPanel().setDirty(true);
                        }
                      }
                    }, "Adding sample(s)"));
              }
              popupDialog.addSeparator();
            }
            addSampleButtons(frame, popupDialog, workflow);
          }
        }

        if (actions != null) {
          actions.addToPopupMenu(popupDialog);
        }

        if (popupDialog.resize()) {
          frame.addPage(popupDialog);
          popupDialog.setPositionLater(e);
        }
      }
    }

    /**
     * Collects the distinct segmentation ids of the selection; ids not found in the node list do
     * not count against it, so an empty selection or unknown ids give true.
     */
    private static boolean isOnlyManualSegmentations(List selected,
                                                     SegmentationNodeList segmentations) {
      HashSet<String> fromSegmentations = new HashSet<>();
      for (Object s : selected) {
        fromSegmentations.add(((Sample) s).getSegmentationHashId());
      }
      for (String segId : fromSegmentations) {
        SegmentationNode seg = segmentations.getSegmentation(segId);
        if (seg != null && !(seg.getFunction() instanceof ManualSegmentation)) {
          return false;
        }
      }
      return true;
    }

    /**
     * Uses the table panel's selection; Merge and Split are offered only when every sample comes
     * from manual segmentations.
     */
    private void addSampleButtons(BreezeFrame frame, BreezeContextMenu popupDialog,
                                  Workflow workflow) {
      List selected = tablePanel.getSelectedValues();
      if (isOnlyManualSegmentations(selected, workflow.getSegmentationNodes())) {
        // Merging needs at least two samples.
        if (selected.size() > 1) {
          popupDialog.addButtonCloseClick("Merge", () -> BreezeProgressDialog
              .startProgressWithCancel(frame, new ProgressAction() {
                @Override
                public void runAction() {
                  EditMeasurementTableInteraction.TableSettingsPanel.withSamples(abstractViewPanel
                      .getMainPanel(), tablePanel, samples -> {
                        // The first sample keeps its selection paths and gains all others' paths,
                        // and the rest are removed from their parents.
                        SamplePath samplePath = samples.getFirst().getSamplePath();
                        for (int i = 1; i < samples.size(); i++) {
                          Sample sample = samples.get(i);
                          samplePath.addSelectionPaths(sample.getSamplePath().getSelectionPaths());
                          sample.getParent().removeChild(sample);
                        }
                      }, getProgressManager());
                }
              }, "Merging samples(s)"));
        }
        // Split is offered if any selected sample has more than one selection path.
        if (canSplit(selected)) {
          popupDialog.addButtonCloseClick("Split",
              () -> BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {
                @Override
                public void runAction() {
                  EditMeasurementTableInteraction.TableSettingsPanel.withSamples(abstractViewPanel
                      .getMainPanel(), tablePanel, samples -> {
                        // A sample with k paths gets k − 1 new siblings, one path each, inserted
                        // right after it; going from the last path down keeps them in path order,
                        // e.g. paths a, b, c leave the original with a followed by b and c.
                        for (Sample sample : samples) {
                          Sample parent = (Sample) sample.getParent();
                          int index = parent.getChildIndex(sample) + 1;
                          List<SelectionPath> paths = sample.getSamplePath()
                              .getSelectionPaths();
                          if (paths.size() > 1) {
                            for (int i = paths.size() - 1; i >= 1; i--) {
                              Sample newSample = new Sample(parent,
                                  sample.getSegmentationHashId());
                              newSample.getSamplePath()
                                  .setSelectionPaths(Collections.singletonList(paths.get(i)));
                              updateSample(workflow, newSample, sample);
                              parent.addChild(index, newSample);
                            }
                            sample.getSamplePath()
                                .setSelectionPaths(Collections.singletonList(paths.getFirst()));
                          }
                        }
                      }, getProgressManager());
                }
              }, "Splitting samples(s)"));
        }
      }

      // Deleting samples is offered only for segmented workflows; deleting measurements is always
      // offered.
      if (workflow.getSegmentationLevel() > 0) {
        popupDialog.addButtonCloseClick("Delete Samples", () -> {
          EditMeasurementTableInteraction.TableSettingsPanel
              .deleteSelectedSamples(abstractViewPanel.getMainPanel(), tablePanel);
        });
      }
      popupDialog.addButtonCloseClick("Delete Measurements", () -> {
        EditMeasurementTableInteraction.TableSettingsPanel
            .deleteSelectedMeasurement(abstractViewPanel.getMainPanel(), tablePanel);
      });
    }

    /**
     * Non-Sample values are ignored.
     */
    private boolean canSplit(List selected) {
      for (Object value : selected) {
        if (value instanceof Sample
            && ((Sample) value).getSamplePath().getSelectionPaths().size() > 1) {
          return true;
        }
      }
      return false;
    }

    /**
     * Returns the class index shared by all selected samples that have a value, or 0 when they
     * differ or none has one; e.g. 2, 2 and no value give 2, while 2 and 3 give 0.
     */
    private int getSelectedIndex(List selectedValues, CategoryFactor factor) {
      int lastValue = -1;
      for (Object value : selectedValues) {
        if (value instanceof Sample) {
          Float v = ((Sample) value).getVariableValue(factor);
          if (v != null) {
            if (lastValue == -1) {
              lastValue = v.intValue();
            } else if (lastValue != v.intValue()) {
              return 0;
            }
          }
        }
      }
      return Math.max(lastValue, 0);
    }

    /**
     * Closes the menu after every event, whether or not a value was written.
     */
    private void onInputChange(BreezeContextMenu popupDialog, JTable table, int column,
                               ActionEvent e1, boolean isFocusLost) {
      onInputChange(table, column, e1, isFocusLost);
      popupDialog.close();
    }

    private void onInputChange(JTable table, int column, ActionEvent e1, boolean isFocusLost) {
      onInputChange(table, column, e1.getSource().toString(), isFocusLost);
    }

    /**
     * Writes the value to every selected row in the given column, but only when the change did not
     * come from losing focus; the model must be a BreezeTableModel.
     */
    private void onInputChange(JTable table, int column, String value, boolean isFocusLost) {
      if (!isFocusLost) {
        ((BreezeTableModel) table.getModel()).setValuesAt(value, table.getSelectedRows(), column);
      }
    }

  }
}
