/*
 * Builds the settings sidebar for the average-spectrum viewer and wires each control to the viewer
 * and its preview panels. Its sections are analysis data, mouse mode, selection shape, plots and a
 * hidden Y axis. Mouse-mode toggles set the preview selection mode and enable or disable the shape
 * toggles, and previousShapeType carries the last chosen shape between modes. setMeasurement fills
 * the segmentation and spectral-data controls while the updating flag mutes the combo box
 * listener, then resets the Y-axis range and rebuilds the per-plot transformation panels. Choosing
 * another spectral-data conversion reruns the range and sample update inside a cancellable
 * progress dialog.
 */
package se.telsatia.breeze.common.util.average;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.util.IntHolder;
import se.telsatia.breeze.common.util.average.AverageSpectrumMainPanel.PreviewPanels;
import se.telsatia.breeze.common.util.average.AveragePlotPanel.AbstractPlot.PlotTypes;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.evince.EvinceHelper;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper.Format;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinner.NumberInputLocation;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinnerInputPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.BreezeToggleButton;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.table.SegmentationPanel;
import se.telsatia.breeze.frontend.common.view.preview.BasicPreviewPanel.SelectionMode;
import se.telsatia.breeze.frontend.main.play.edit.custompanels.EditTransformationPanel;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband.RubberType;
import se.telsatia.map.register.RegInfo;

public class AverageSpectrumSettingsPanel extends DefaultSettingsPanel
{
   /**
    * Manual Y-axis maximum; its range, step and value are reset by setMaxValue, and the
    * auto-adjust listener enables it only while auto adjust is cleared.
    */
   private BreezeSpinnerInputPanel maxInputField;
   private final BreezeComboBoxInputField<RtFramePredictor.ReferenceConvertTo> convertToComboBox;

   /**
    * Current spectral-data conversion, written by the combo box listener and by setMeasurement and
    * read by setMaxValue to pick the Y-axis range.
    */
   public RtFramePredictor.ReferenceConvertTo convertTo = RtFramePredictor.ReferenceConvertTo.None;

   /**
    * Last shape picked in the shape group; Add and Select modes reapply it to the preview panels,
    * and EnableAndUpdateShapeButtons reselects its button by matching the button text to the
    * shape's icon name.
    */
   private AbstractRubberband.RubberType previousShapeType = AbstractRubberband.RubberType.Rectangle;
   private final ButtonGroup modeButtonGroup = new ButtonGroup();
   private final ButtonGroup selectionButtonGroup = new ButtonGroup();

   private Measurement measurement;
   private final BreezeCheckBox autoAdjustCheckBox;
   private final AverageSpectralViewer viewer;
   private final SegmentationPanel segmentationPanel;
   private final JPanel plotsPanel = new JPanel(new GridBagLayout());
   /**
    * True only while setMeasurement fills the controls, so that setting the combo box from code
    * does not start a progress job.
    */
   private boolean updating;

   /**
    * Static, so one value is shared by all instances; toggled keeps it equal to the panel's last
    * toggle state.
    */
   public static boolean shownedDuringSession = true;
   
   public AverageSpectrumSettingsPanel(BreezeMainPanel parent, AverageSpectralViewer viewer, boolean showAnalysis)
   {
      super(300, false);

      this.viewer = viewer;

      PreviewPanels previewPanels = viewer.previewPanels;
      // Any level change in the segmentation panel makes the viewer call levelChanged; the last
      // format depends on showAnalysis.
      segmentationPanel = new SegmentationPanel(Format.TwoRows, (c) -> viewer.levelChanged(), showAnalysis ? Format.TwoRows : Format.OneRow);
      convertToComboBox = new BreezeComboBoxInputField<>("Spectral data", "", Format.TwoRows);
      convertToComboBox.getComboBox().setMinimumSize(new Dimension(120, 26));
      convertToComboBox.getComboBox().setPreferredSize(new Dimension(120, 26));
      convertToComboBox.setChangedListener((m) ->
      {
         // Skipped during setMeasurement, which already assigns convertTo and calls setMaxValue
         // itself.
         if (!updating)
         {
            convertTo = m;
            // The steps run in order: the Y-axis range first, because setMaxValue reads the
            // convertTo just assigned, then the title, the live spectrum and finally the samples,
            // which report through the dialog's progress manager.
            BreezeProgressDialog.startProgressWithCancel(viewer.getFrame(), new ProgressAction()
            {
               @Override
               public void runAction()
               {
                  AverageSpectrumSettingsPanel.this.setMaxValue(measurement);
                  viewer.updateTitle();
                  viewer.resetLiveSpectrum();
                  viewer.updateSamples(getProgressManager());
               }
            }, "Applying changes");
         }
      });

      // Analysis data
      if (showAnalysis)
      {
         addSection("Analysis data")
                 .addComponentHorizontal(segmentationPanel);
      }

      // Mouse Mode
      SectionPanel mouseModeSection = addSection("Mouse mode");
      // Add area starts selected. Add and Select both restore the last shape, and they enable the
      // shape toggles.
      mouseModeSection.addComponent(new BreezeToggleButton("Add area", "material/add", modeButtonGroup, true, () ->
      {
         previewPanels.setSelectionMode(SelectionMode.Add);
         previewPanels.setSelectionTool(previousShapeType);
         EnableAndUpdateShapeButtons(true);
      }));
      mouseModeSection.addComponent(new BreezeToggleButton("Select areas", "explore/select_rect", modeButtonGroup, false, () ->
      {
         previewPanels.setSelectionMode(SelectionMode.Selection);
         previewPanels.setSelectionTool(previousShapeType);
         EnableAndUpdateShapeButtons(true);
      }));
      // Move and Zoom disable the shape toggles; Zoom always uses a rectangle but leaves
      // previousShapeType unchanged, so the earlier shape comes back later.
      mouseModeSection.addComponent(new BreezeToggleButton("Move area", "explore/pan", modeButtonGroup, false, () ->
      {
         previewPanels.setSelectionMode(SelectionMode.Move);
         EnableAndUpdateShapeButtons(false);
      }));
      mouseModeSection.addComponentLast(new BreezeToggleButton("Zoom", "explore/zoom_area", modeButtonGroup, false, () ->
      {
         previewPanels.setSelectionMode(SelectionMode.Zoom);
         previewPanels.setSelectionTool(RubberType.Rectangle);
         EnableAndUpdateShapeButtons(false);
      }));
      // Starts with the shape toggles disabled; the call also enables Select and Move only if the
      // viewer already has samples.
      EnableAndUpdateShapeButtons(false);

      // Selection shape
      SectionPanel shapesSection = addSection("Selection shape");
      // Rectangle starts selected, matching the initial previousShapeType. Normal is added with
      // addComponentLast so it closes the row.
      for (RubberType tool : new RubberType[] { RubberType.Freehand, RubberType.Ellipse, RubberType.Rectangle, RubberType.Normal })
      {
         BreezeToggleButton button = new BreezeToggleButton(tool.iconName(), "selection" + tool.name(), selectionButtonGroup,
                 tool.equals(RubberType.Rectangle), () ->
                 {
                    previousShapeType = tool;
                    previewPanels.setSelectionTool(tool);
                 });
         if (tool.equals(RubberType.Normal))
         {
            shapesSection.addComponentLast(button);
         }
         else
         {
            shapesSection.addComponent(button);
         }
      }

      // Plots
      SectionPanel plotsSection = addSection("Plots");
      plotsSection.addComponent(EntryMainHelper.createButton("Add", "explore/library_add", () -> viewer.addPlot(PlotTypes.Spectrum, null, "")));
      plotsSection.addSeparator();
      plotsSection.addComponentLast(EntryMainHelper.createButton("Switch layout", "material/rotate_90_degrees_ccw", viewer::switchView));
      if (showAnalysis)
      {
         plotsSection.addComponentHorizontal(convertToComboBox);
      }

      plotsPanel.setOpaque(false);
      // Holds one transformation panel per plot; updateFilters refills it.
      plotsSection.addComponentVertical(plotsPanel, 10);

      // Y axis
      SectionPanel yAxisSection = addSection("Y axis");
      // When checked, every plot receives null as its Y maximum; when cleared, it receives the
      // field's current value.
      yAxisSection.addComponentHorizontal(autoAdjustCheckBox = new BreezeCheckBox("Auto adjust", true, (a) ->
              viewer.forEach((r) ->
              {
                 r.setYMax(a ? null : maxInputField.getValueDouble());
                 maxInputField.setEnabled(!a);
              })));
      yAxisSection.addComponentHorizontal(maxInputField = new BreezeSpinnerInputPanel("Max", "", 0f, 0.0f, 1f, 0f, Format.OneRow, NumberInputLocation.LEFT, "",
              (m) ->
              {
                 // Reads the checkbox again, so spinner changes have no effect on the plots while
                 // auto adjust is on.
                 if (autoAdjustCheckBox.isSelected())
                 {
                    viewer.forEach((r) -> r.setYMax(null));
                 }
                 else
                 {
                    viewer.forEach((r) -> r.setYMax(m));
                 }
              }));
      // The Y-axis section is built but kept hidden.
      yAxisSection.setVisible(false);
   }

   /**
    * Enables or disables every shape toggle, reselects the button for previousShapeType, then
    * refreshes the mode buttons.
    */
   private void EnableAndUpdateShapeButtons(Boolean state)
   {
      Enumeration<AbstractButton> buttons = selectionButtonGroup.getElements();
      while (buttons.hasMoreElements())
      {
         BreezeToggleButton button = (BreezeToggleButton) buttons.nextElement();
         button.setEnabled(state);
         if (button.getText().equals(previousShapeType.iconName()))
         {
            button.setSelected(true);
         }
      }
      EnableModeButtons();
   }

   /**
    * Finds buttons by their label. Select areas and Move area are usable only when the viewer has
    * at least one sample; Add area and Zoom are never changed here.
    */
   public void EnableModeButtons()
   {
      // Mouse mode
      Enumeration<AbstractButton> buttons1 = modeButtonGroup.getElements();
      while (buttons1.hasMoreElements())
      {
         BreezeToggleButton button = (BreezeToggleButton) buttons1.nextElement();
         if (button.getText().equals("Select areas") || button.getText().equals("Move area"))
         {
            button.setEnabled(!viewer.samples.isEmpty());
         }
      }
   }

   /**
    * Places the segmentation panel and the spectral-data combo box in the parent's right-hand
    * toolbar. The sample-adding button is added only when the application feature is registered,
    * and the Evince button only when Evince is available.
    */
   public void addRightButtons(BreezeMainPanel parent, AverageSpectrumMainPanel spectrumPanel)
   {
      parent.addRightButton(segmentationPanel);
      parent.addRightButton(convertToComboBox);
      if (RegInfo.isApplicationFeature())
      {
         parent.addRightButton(new BreezeSeparator.Vertical());
         BreezeButton addSamplesButton = EntryMainHelper.createButton("Add Sample(s)", "explore/docs_add_on", () -> viewer.addAllSamples(parent));
         addSamplesButton.setToolTipText("Add Sample(s) in Table from selected pixels");
         parent.addRightButton(addSamplesButton);
      }
      if (EvinceHelper.isEvinceAvailable())
      {
         parent.addRightButton(new BreezeSeparator.Vertical());
         parent.addRightButton(EntryMainHelper.createButton("Open in Evince", "Evince_24", () ->
                 EvinceHelper.startEvince(parent.getSelectedEntries())));

      }
   }

   public void setMeasurement(Measurement measurement)
   {
      this.measurement = measurement;
      // Set before the combo box is filled so that its listener ignores these programmatic
      // changes.
      updating = true;
      segmentationPanel.updateSegmentations(measurement.getWorkflow());
      convertToComboBox.setItems(RtFramePredictor.ReferenceConvertTo.supported(measurement));
      // The workflow's stored conversion is copied into convertTo before setMaxValue, which
      // depends on it.
      convertToComboBox.setSelectedItem(convertTo = measurement.getWorkflow().getPixelExploreReferenceConvertTo());
      setMaxValue(measurement);
      updateFilters();
      updating = false;
   }

   /**
    * Rebuilds plotsPanel from scratch. Each plot's transformation panel gets a titled border with
    * the plot type and a number from 1, and the same number is its row. With two plots the borders
    * read the type followed by (1) and (2).
    */
   public void updateFilters()
   {
      plotsPanel.removeAll();
      // A holder is used because the lambda cannot update a local int.
      IntHolder i = new IntHolder(1);
      viewer.forEach((r) ->
      {
         EditTransformationPanel transformationPanel = r.transformationPanel;
         TitledBorder border = BorderFactory.createTitledBorder(
                 BorderFactory.createLineBorder(BreezeTheme.getInstance().getLabelForegroundMoreDifuse()),
                 r.getPlot().getType() + " (" + i.getValue() + ")");
         border.setTitleColor(BreezeTheme.getInstance().getLabelForeground());
         transformationPanel.setBorder(border);
         EntryMainHelper.addComponentVertical(plotsPanel, transformationPanel, false, i.getValue(), 0, 1, 0);
         i.increase();
      });

      // Needed after removeAll and add so that Swing lays out and repaints the new children.
      plotsPanel.revalidate();
      plotsPanel.repaint();
   }

   /**
    * Uses the measurement's max signal, or 10 when it has references and a conversion other than
    * None. The step is one hundredth of the maximum, and the field starts at the maximum: a max of
    * 4000 gives a step of 40, and the converted case gives a step of 0.1.
    */
   private void setMaxValue(Measurement item)
   {
      float max = item.getMaxSignal().value;
      if (item.hasReferences() && !convertTo.equals(RtFramePredictor.ReferenceConvertTo.None))
         max = 10;

      maxInputField.setMax(max);
      float step = max / 100f;
      maxInputField.setStep(step);
      maxInputField.setValue(max);
   }

   public RtFramePredictor.ReferenceConvertTo getConvertTo()
   {
      return convertTo;
   }

   @Override
   public String getDescription()
   {
      return "Toolbar";
   }
   
   @Override
   public void toggled(boolean selected)
   {
      // Records the state in the shared static before passing the toggle to the superclass.
      shownedDuringSession = selected;
      super.toggled(selected);
   }
}
