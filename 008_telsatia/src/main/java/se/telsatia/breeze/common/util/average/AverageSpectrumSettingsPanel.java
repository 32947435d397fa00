/*
 * Builds the average-spectrum sidebar and wires each control to the AverageSpectralViewer and its
 * preview panels. The sections are analysis data, mouse mode, selection shape, plots and Y axis.
 * setMeasurement loads a measurement's segmentations, supported conversions and signal maximum
 * while the updating flag is set, so any combo box listener call made during the load does
 * nothing. A user change of the spectral conversion is stored in the workflow, then the maximum,
 * title and samples are recomputed under a cancellable progress dialog. Mode and shape buttons
 * share previousShapeType, so Add and Select modes restore the last shape chosen.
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
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.evince.EvinceHelper;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinner;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinnerInputPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.BreezeToggleButton;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.table.SegmentationPanel;
import se.telsatia.breeze.frontend.common.view.preview.BasicPreviewPanel;
import se.telsatia.breeze.frontend.main.play.edit.custompanels.EditTransformationPanel;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband.RubberType;
import se.telsatia.map.register.RegInfo;

public class AverageSpectrumSettingsPanel extends DefaultSettingsPanel {
    private final SegmentationPanel segmentationPanel;
    private final BreezeCheckBox autoAdjustCheckBox;
    private final AverageSpectralViewer viewer;
    /**
     * Current reference conversion; setMaxValue reads it, so it must be up to date before that
     * call.
     */
    public RtFramePredictor.ReferenceConvertTo convertTo = RtFramePredictor.ReferenceConvertTo.None;
    /**
     * Shape restored when Add or Select mode is chosen; starts as Rectangle to match the shape
     * button created selected.
     */
    private RubberType previousShapeType = RubberType.Rectangle;
    private final ButtonGroup modeButtonGroup = new ButtonGroup();
    private final ButtonGroup selectionButtonGroup = new ButtonGroup();
    private Measurement measurement;
    private final JPanel plotsPanel = new JPanel(new GridBagLayout());
    /**
     * True only inside setMeasurement; the conversion listener ignores changes while it is set.
     */
    private boolean updating;
    /**
     * Static, so the last visibility recorded by toggled is shared by every instance.
     */
    public static boolean shownedDuringSession = true;
    /**
     * Assigned after the auto-adjust checkbox is built, whose listener reads it; this works only
     * because that listener runs after construction.
     */
    private BreezeSpinnerInputPanel maxInputField;
    private final BreezeComboBoxInputField<RtFramePredictor.ReferenceConvertTo> convertToComboBox;

    public AverageSpectrumSettingsPanel(BreezeMainPanel parent, AverageSpectralViewer viewer, boolean hasSetups) {
        super(300, false);
        this.viewer = viewer;
        final AverageSpectrumMainPanel.PreviewPanels preview = viewer.previewPanels;

        segmentationPanel = new SegmentationPanel(BreezeInputFieldHelper.Format.TwoRows, level -> viewer.levelChanged(),
                hasSetups ? BreezeInputFieldHelper.Format.TwoRows : BreezeInputFieldHelper.Format.OneRow);
        convertToComboBox = new BreezeComboBoxInputField<>("Spectral data", "", BreezeInputFieldHelper.Format.TwoRows);
        convertToComboBox.getComboBox().setMinimumSize(new Dimension(120, 26));
        convertToComboBox.getComboBox().setPreferredSize(new Dimension(120, 26));
        // Runs on selection changes and relies on setMeasurement having run first, since
        // measurement is only assigned there.
        convertToComboBox.setChangedListener(to -> {
            if (!updating) {
                convertTo = to;
                measurement.getWorkflow().setPixelExploreReferenceConvertTo(to);
                // setMaxValue runs first inside the action because it reads the convertTo value
                // just stored.
                BreezeProgressDialog.startProgressWithCancel(viewer.getFrame(), new ProgressAction() {
                    @Override
                    public void runAction() {
                        setMaxValue(measurement);
                        viewer.updateTitle();
                        viewer.resetOrShowMiddleSpectrum();
                        viewer.updateSamples(getProgressManager());
                    }
                }, "Applying changes");
            }
        });

        // The analysis data section, like the conversion combo box below, appears only when setups
        // exist.
        if (hasSetups) {
            addSection("Analysis data").addComponentHorizontal(segmentationPanel);
        }
        SectionPanel panel = addSection("Mouse mode");
        // Add is created selected, but the shape buttons stay disabled until a mode button's
        // action runs.
        panel.addComponent(new BreezeToggleButton("Add area", "material/add", modeButtonGroup, true, () -> {
            preview.setSelectionMode(BasicPreviewPanel.SelectionMode.Add);
            preview.setSelectionTool(previousShapeType);
            EnableAndUpdateShapeButtons(true);
        }));
        panel.addComponent(new BreezeToggleButton("Select areas", "explore/select_rect", modeButtonGroup, false, () -> {
            preview.setSelectionMode(BasicPreviewPanel.SelectionMode.Selection);
            preview.setSelectionTool(previousShapeType);
            EnableAndUpdateShapeButtons(true);
        }));
        panel.addComponent(new BreezeToggleButton("Move area", "explore/pan", modeButtonGroup, false, () -> {
            preview.setSelectionMode(BasicPreviewPanel.SelectionMode.Move);
            EnableAndUpdateShapeButtons(false);
        }));
        // Zoom forces a rectangle tool without touching previousShapeType, so the remembered shape
        // survives a zoom.
        panel.addComponentLast(new BreezeToggleButton("Zoom", "explore/zoom_area", modeButtonGroup, false, () -> {
            preview.setSelectionMode(BasicPreviewPanel.SelectionMode.Zoom);
            preview.setSelectionTool(RubberType.Rectangle);
            EnableAndUpdateShapeButtons(false);
        }));
        EnableAndUpdateShapeButtons(false);

        panel = addSection("Selection shape" );
        // Each button's text is the type's iconName, which EnableAndUpdateShapeButtons matches to
        // reselect it; Normal is added with addComponentLast to close the row.
        for (RubberType type : new RubberType[]{RubberType.Freehand, RubberType.Ellipse, RubberType.Rectangle, RubberType.Normal}) {
            BreezeToggleButton button = new BreezeToggleButton(type.iconName(), "selection" + type.name(), selectionButtonGroup, type.equals(RubberType.Rectangle), () -> {
                previousShapeType = type;
                preview.setSelectionTool(type);
            });
            if (type.equals(RubberType.Normal)) {
                panel.addComponentLast(button);
            } else {
                panel.addComponent(button);
            }
        }

        panel = addSection("Plots");
        panel.addComponent(EntryMainHelper.createButton("Add", "explore/library_add", () -> viewer.addPlot(AveragePlotPanel.AbstractPlot.PlotTypes.Spectrum, null, "")));
        panel.addSeparator();
        panel.addComponentLast(EntryMainHelper.createButton("Switch layout", "material/rotate_90_degrees_ccw", viewer::switchView));
        if (hasSetups) {
            panel.addComponentHorizontal(convertToComboBox);
        }
        plotsPanel.setOpaque(false);
        panel.addComponentVertical(plotsPanel, 10);
        panel = addSection("Y axis");
        // Checked passes a null maximum to every plot for automatic scaling; unchecked passes the
        // spinner value and enables the spinner.
        panel.addComponentHorizontal(autoAdjustCheckBox = new BreezeCheckBox("Auto adjust", true, selected -> viewer.forEach(plot -> {
            plot.setYMax(selected ? null : maxInputField.getValueDouble());
            maxInputField.setEnabled(!selected);
        })));
        // Range and value start at zero; setMaxValue sets the real maximum once a measurement is
        // loaded.
        panel.addComponentHorizontal(maxInputField = new BreezeSpinnerInputPanel("Max", "", 0.0F, 0.0F, 1.0F, 0.0F,
                BreezeInputFieldHelper.Format.OneRow, BreezeSpinner.NumberInputLocation.LEFT, "", value -> {
            // With auto adjust on, spinner edits still clear the plot maximum rather than apply
            // the value.
            if (autoAdjustCheckBox.isSelected()) {
                viewer.forEach(p -> p.setYMax(null));
            } else {
                viewer.forEach(p -> p.setYMax(value));
            }
        }));
        // The Y axis section is built but kept hidden.
        panel.setVisible(false);
    }

    /**
     * Enables or disables every shape button and reselects the one whose text equals
     * previousShapeType's iconName, then refreshes the mode buttons.
     */
    private void EnableAndUpdateShapeButtons(Boolean enabled) {
        for (Enumeration<AbstractButton> buttons = selectionButtonGroup.getElements(); buttons.hasMoreElements(); ) {
            BreezeToggleButton button = (BreezeToggleButton) buttons.nextElement();
            button.setEnabled(enabled);
            if (button.getText().equals(previousShapeType.iconName())) {
                button.setSelected(true);
            }
        }
        EnableModeButtons();
    }

    /**
     * Select and Move are enabled only when the viewer has samples; buttons are found by label
     * text, so renaming a label breaks the match.
     */
    public void EnableModeButtons() {
        for (Enumeration<AbstractButton> buttons = modeButtonGroup.getElements(); buttons.hasMoreElements(); ) {
            BreezeToggleButton button = (BreezeToggleButton) buttons.nextElement();
            if (button.getText().equals("Select areas") || button.getText().equals("Move area")) {
                button.setEnabled(!viewer.samples.isEmpty());
            }
        }
    }

    /**
     * Segmentation and conversion controls always go to the parent's right toolbar; the sample and
     * Evince buttons appear only when their feature checks pass.
     */
    public void addRightButtons(BreezeMainPanel parent, AverageSpectrumMainPanel main) {
        parent.addRightButton(segmentationPanel);
        parent.addRightButton(convertToComboBox);
        if (RegInfo.isApplicationFeature()) {
            parent.addRightButton(new BreezeSeparator.Vertical());
            BreezeButton button = EntryMainHelper.createButton("Add Sample(s)", "explore/docs_add_on", () -> {
                viewer.addAllSamples(parent);
            });
            button.setToolTipText("Add Sample(s) in Table from selected pixels");
            parent.addRightButton(button);
        }
        if (EvinceHelper.isEvinceAvailable()) {
            parent.addRightButton(new BreezeSeparator.Vertical());
            parent.addRightButton(EntryMainHelper.createButton("Open in Evince", "Evince_24", () -> {
                EvinceHelper.startEvince(parent.getSelectedEntries());
            }));
        }
    }

    /**
     * Items are set before the selection so the stored conversion is in the list, and convertTo is
     * read before setMaxValue so the maximum matches it.
     */
    public void setMeasurement(Measurement measurement) {
        updating = true;
        this.measurement = measurement;
        segmentationPanel.updateSegmentations(measurement.getWorkflow());
        convertToComboBox.setItems(RtFramePredictor.ReferenceConvertTo.supported(measurement));
        convertTo = measurement.getWorkflow().getPixelExploreReferenceConvertTo();
        convertToComboBox.setSelectedItem(convertTo);
        setMaxValue(measurement);
        updateFilters();
        updating = false;
    }

    /**
     * Rebuilds the plot editor list from scratch. The counter starts at 1 and serves as both title
     * number and grid row, so the second plot gets the title "<type> (2)" in row 2.
     */
    public void updateFilters() {
        plotsPanel.removeAll();
        IntHolder index = new IntHolder(1);
        viewer.forEach(plot -> {
            final EditTransformationPanel editPanel = plot.transformationPanel;
            final TitledBorder border = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(BreezeTheme.getInstance().getLabelForegroundMoreDifuse()), plot.getPlot().getType() + " (" + index.getValue() + ")");
            border.setTitleColor(BreezeTheme.getInstance().getLabelForeground());
            editPanel.setBorder(border);
            EntryMainHelper.addComponentVertical(plotsPanel, editPanel, false, index.getValue(), 0, 1, 0);
            index.increase();
        });
        // Swing needs revalidate and repaint after removeAll and re-adding children to show the
        // new layout.
        plotsPanel.revalidate();
        plotsPanel.repaint();
    }

    /**
     * The maximum is the measurement's max signal, or 10 when references exist and a conversion is
     * active. The step is one hundredth of it: max 4095 gives step 40.95, converted data gives 10
     * and 0.1.
     */
    private void setMaxValue(Measurement measurement) {
        float max = measurement.getMaxSignal().value;
        if (measurement.hasReferences() && !convertTo.equals(RtFramePredictor.ReferenceConvertTo.None)) {
            max = 10;
        }
        maxInputField.setMax(max);
        maxInputField.setStep(max / 100);
        maxInputField.setValue(max);
    }

    public RtFramePredictor.ReferenceConvertTo getConvertTo() {
        return convertTo;
    }

    @Override
    public String getDescription() {
        return "Toolbar";
    }

    @Override
    public void toggled(boolean visible) {
        // Records visibility in the shared static flag before normal toggle handling.
        shownedDuringSession = visible;
        super.toggled(visible);
    }
}
