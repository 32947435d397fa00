/*
 * Builds the settings view: a vertically scrolling column of collapsible sections for general
 * settings, defaults for new projects, visualization and modelling. The default fields write each
 * change straight into the BreezeProperties singleton, and save later persists that singleton. The
 * two XmlPropertyViewPanel sections stay empty until showEntry hands them property nodes. The
 * nested MeasurementLengthPanel edits the measurement length of the first pushbroom camera being
 * recorded, using an editable value combo and a unit combo. It refills the recent-lengths list
 * with its listeners detached so that its own refills are not taken as user edits.
 */
package se.telsatia.breeze.frontend.main.settings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;

import org.apache.commons.lang3.SystemUtils;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.entry.EntryWithSave;
import se.telsatia.breeze.common.util.type.MeasurementLength;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanelInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeExternalLinkPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.validator.NumericMinMaxValidator;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlPropertyViewPanel;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.main.settings.measurement.GeneralSettingsPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.map.common.NiceDataFormat;

/**
 * Acts as a view panel whose content is global application properties rather than one entry, so
 * there is no per-entry state.
 */
public class SettingsPanel extends AbstractViewPanel implements EntryWithSave {

    /**
     * Edits the measurement length of the first pushbroom recording camera, keeping the displayed
     * value and unit in step with that camera.
     */
    public static class MeasurementLengthPanel extends JPanel {

        private final BreezeComboBoxInputField<String> measurementLengthComboInput;
        private final BreezeComboBox unitComboBox = new BreezeComboBox();
        private NumericMinMaxValidator validator = null;

        public MeasurementLengthPanel() {
            // With no entry main panel, edits are applied to the camera but no entry list is
            // repainted.
            this(null);
        }

        public MeasurementLengthPanel(EntryMainPanelInterface entryMainPanel) {
            super(new GridBagLayout());
            setOpaque(false);
            measurementLengthComboInput = new BreezeComboBoxInputField<>("Length", "",
                    BreezeInputFieldHelper.Format.TwoRows);
            measurementLengthComboInput.setEditable(true);
            populateMeasureLengthComboWithoutListeners(null);
            // The unit choices depend on the current sample mover, so they are fixed when the
            // panel is built.
            for (Object o : MeasurementLength.LengthUnit.values(HardwareRegistry.getInstance().getSampleMover()))
                unitComboBox.addItem(o);
            unitComboBox.setPreferredSize(new Dimension(100, 25));
            // Only SELECTED events are handled, so the DESELECTED event for the old unit is
            // ignored and the conversion runs once per switch. The camera's length is converted to
            // the new unit, shown, and stored back on the camera.
            unitComboBox.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    Camera camera = getFirstCameraWithMeasurementLength();
                    if (camera != null) {
                        MeasurementLength measurementLength = MeasurementLength.convertTo(camera.getMeasurementLength(),
                                (MeasurementLength.LengthUnit) unitComboBox.getSelectedItem(), camera);
                        measurementLengthComboInput.setValue(NiceDataFormat.toString(measurementLength.value));
                        camera.setMeasureLength(measurementLength);
                    }
                    if (entryMainPanel != null) {
                        entryMainPanel.repaintEntryList();
                    }
                }
            });

            // The value field stretches across column 0; the unit combo sits in column 1 with a 5
            // px gap and is anchored to the bottom-left of its cell.
            GridBagConstraints gridBagConstraints = GridBagHelper.create(0, new Insets(0, 0, 0, 0), false);
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.weightx = 1;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            add(measurementLengthComboInput, gridBagConstraints);

            gridBagConstraints = GridBagHelper.create(1, new Insets(0, 5, 0, 0), false);
            gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
            add(unitComboBox, gridBagConstraints);
            // A value the validator rejects (a non-null result) is dropped without touching the
            // camera. An accepted value is parsed as a float and stored in the currently selected
            // unit. The list is then rebuilt with the typed text kept as its value.
            measurementLengthComboInput.setChangedListener(value -> {
                if (validator != null && validator.validate(value) != null) {
                    return;
                }
                float v = (float) NiceDataFormat.toNumber(value);
                Camera camera = getFirstCameraWithMeasurementLength();
                if (camera != null) {
                    camera.setMeasureLength(new MeasurementLength(v, (MeasurementLength.LengthUnit) unitComboBox.getSelectedItem()));
                }
                if (entryMainPanel != null) {
                    entryMainPanel.repaintEntryList();
                }
                populateMeasureLengthComboWithoutListeners(value);
            });
            // Starts with a range of 0 to Integer.MAX_VALUE; updateValueFromCurrentHardware below
            // then narrows the maximum for the current sample mover.
            validator = new NumericMinMaxValidator(0, Integer.MAX_VALUE, "max length");

            measurementLengthComboInput.setName("measurementLength");
            updateValueFromCurrentHardware();
        }

        /**
         * Item listeners are removed before the items are cleared and refilled, so the clearing
         * and refilling fire no selection events; the same listeners are reattached at the end.
         * Entries are formatted with Float.toString, e.g. 10 becomes "10.0" and 12.5 becomes
         * "12.5".
         */
        private void populateMeasureLengthComboWithoutListeners(String value) {
            ItemListener[] listeners = measurementLengthComboInput.removeAllItemListeners();
            measurementLengthComboInput.removeAllItems();
            BreezeProperties.getInstance().getRecentMeasurementLengths().forEach(m ->
                    measurementLengthComboInput.addItem(Float.toString(m.floatValue())));
            if (value != null) {
                measurementLengthComboInput.setValue(value);
            }
            measurementLengthComboInput.addItemListeners(listeners);
        }

        /**
         * Returns the first camera whose capture type is pushbroom, or null if no recording camera
         * is pushbroom. When exactly one camera is recorded, it is returned only if it is that
         * pushbroom camera.
         */
        private Camera getFirstCameraWithMeasurementLength() {
            List<Camera> cameras = HardwareRegistry.getInstance().getCamerasForRecord();
            Camera pushbroomCamera = cameras.stream().filter(c -> c.getCaptureType().isPushbroom()).findFirst()
                    .orElse(null);
            if (pushbroomCamera != null) {
                if (cameras.size() == 1) {
                    return cameras.getFirst() == pushbroomCamera ? pushbroomCamera : null;
                }
                return pushbroomCamera;
            }
            return null;
        }

        /**
         * Without a pushbroom camera both controls are disabled and their values are left as they
         * were. With one, the camera's value and unit are selected without firing listeners, so
         * showing the values does not write them back to the camera.
         */
        public void updateValueFromCurrentHardware() {
            Camera camera = getFirstCameraWithMeasurementLength();
            enableControls(camera != null);
            if (camera != null) {
                MeasurementLength ml = camera.getMeasurementLength();
                measurementLengthComboInput.setSelectedItemWithoutListeners(NiceDataFormat.toString(ml.value));
                unitComboBox.setSelectedItemWithoutListeners(ml.getUnit());
            }
            // The upper bound comes from SampleMover.getValidatorMaxLength for the current sample
            // mover, given Integer.MAX_VALUE; only the value field of the result is used.
            validator.setMinMax(0, SampleMover.getValidatorMaxLength(
                    HardwareRegistry.getInstance().getSampleMover(), Integer.MAX_VALUE).value);
        }

        private void enableControls(boolean enable) {
            measurementLengthComboInput.setEnabled(enable);
            unitComboBox.setEnabled(enable);
        }

        /**
         * The requested flag is ignored and super.setEnabled is not called. Whether the controls
         * are enabled follows the hardware: they are enabled only when a pushbroom camera exists.
         */
        @Override
        public void setEnabled(boolean enable) {
            updateValueFromCurrentHardware();
        }

    }

    /**
     * Both panels are built empty in the constructor and filled with property nodes in showEntry.
     */
    public final XmlPropertyViewPanel visualizationPanel;
    public final XmlPropertyViewPanel modellingPanel;

    public SettingsPanel(MaintenancePanel mainPanel) {
        super(mainPanel);

        setLayout(new BorderLayout());
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(BreezeTheme.getInstance().getPanelBackground());
        // Serves as the row counter for the outer grid. The inner addPanel calls also advance it,
        // so some outer rows stay empty; GridBagLayout gives empty rows no height.
        int y = 0;

        CollapsePanel generalCollapsePanel = new CollapsePanel("General settings", false, false);
        generalCollapsePanel.getLabel().setFontStyle(Font.BOLD);
        generalCollapsePanel.addPanel(new GeneralSettingsPanel(mainPanel));
        panel.add(generalCollapsePanel, GridBagHelper.createWithWeigthX1(y++, new Insets(12, 0, 0, 0)));

        // The label width is shared by the default rows so their value columns line up: 350 px on
        // Windows and 380 px elsewhere.
        int width = SystemUtils.IS_OS_WINDOWS ? 350 : 380;

        CollapsePanel defaultsPanel = new CollapsePanel("Settings for new projects", true, false);
        defaultsPanel.labelWidth = width;

        // Each default field writes its value into BreezeProperties through its change callback as
        // soon as it changes; nothing reaches disk until save.
        BreezeComboBoxInputField<RtFramePredictor.ReferenceConvertTo> referenceConvertTo =
                new BreezeComboBoxInputField<>("Convert to", Arrays.asList(RtFramePredictor.ReferenceConvertTo.values()),
                        BreezeProperties.getInstance().getReferenceConvertTo(),
                        value -> BreezeProperties.getInstance().setReferenceConvertTo(value), BreezeInputFieldHelper.Format.OneRow);
        referenceConvertTo.setValueWidth(200);
        defaultsPanel.addPanel(referenceConvertTo);

        GeneralSettingsPanel.UnitComoBoxInputField unit = new GeneralSettingsPanel.UnitComoBoxInputField(BreezeProperties.getInstance().getDefaultUnit(),
                value -> BreezeProperties.getInstance().setDefaultUnit(value));
        unit.setLabelWidth(width);
        unit.setValueWidth(200);
        defaultsPanel.addPanel(unit);

        BreezeComboBoxInputField<String> directionCombo = new BreezeComboBoxInputField<>("Visualization direction",
                Arrays.asList("vertical", "horizontal"), BreezeProperties.getInstance().getVisualisationDirection(),
                value -> BreezeProperties.getInstance().setVisualisationDirection(value), BreezeInputFieldHelper.Format.OneRow);
        directionCombo.setRenderer(new BreezeComboBox.FormatStringCellRenderer());
        directionCombo.setLabelWidth(width);
        directionCombo.setValueWidth(200);
        defaultsPanel.addPanel(directionCombo);

        BreezeCheckBoxInputField valueCorrection = new BreezeCheckBoxInputField("Apply value correction by default",
                BreezeProperties.getInstance().isApplyValueCorrection(),
                BreezeProperties.getInstance()::setApplyValueCorrection);
        valueCorrection.setLabelWidth(width);
        valueCorrection.setValueWidth(32);
        defaultsPanel.addPanel(valueCorrection);
        // The link panel is tied to the checkbox and uses the key "value-correction".
        defaultsPanel.addPanel(new BreezeExternalLinkPanel(valueCorrection, "value-correction"));

        panel.add(defaultsPanel, GridBagHelper.createWithWeigthX1(y++, new Insets(12, 0, 0, 0)));

        CollapsePanel visualizationPanelCollapse = new CollapsePanel("Visualization for new projects", true, false);
        visualizationPanel = new XmlPropertyViewPanel(mainPanel, this);
        visualizationPanelCollapse.addPanel(visualizationPanel, GridBagHelper.createWithWeigthX1(y++, new Insets(12, 0, 0, 0)));
        panel.add(visualizationPanelCollapse, GridBagHelper.createWithWeigthX1(y++, new Insets(12, 0, 0, 0)));

        CollapsePanel modellingPanelCollapse = new CollapsePanel("Modelling settings for new projects", true, false);
        modellingPanel = new XmlPropertyViewPanel(mainPanel, this);
        modellingPanelCollapse.addPanel(modellingPanel, GridBagHelper.createWithWeigthX1(y++, new Insets(12, 0, 0, 0)));
        panel.add(modellingPanelCollapse, GridBagHelper.createWithWeigthX1(y++, new Insets(12, 0, 0, 0)));

        // An empty label fills the row after the last section, placed with
        // GridBagHelper.createLast.
        panel.add(new BreezeLabel(""), GridBagHelper.createLast(y, new Insets(0, 0, 0, 0)));

        // The whole column scrolls vertically only.
        add(new BreezeScrollPane.VerticalOnly(panel));
    }

    @Override
    public String getType() {
        return "Settings";
    }

    @Override
    public String toString() {
        return "";
    }

    @Override
    public void showEntry(Object value, Object mainWindow) {
        ArrayList nodes = new ArrayList<>();
        nodes.add(BreezeProperties.getInstance().getPropertyNode("gui/colorScale"));
        visualizationPanel.updatePanel(null, nodes);

        nodes = new ArrayList<>();
        nodes.add(BreezeProperties.getInstance().getPropertyNode("modelling/excludeWavelengthsBeginningPercent"));
        nodes.add(BreezeProperties.getInstance().getPropertyNode("modelling/excludeWavelengthsEndPercent"));
        nodes.add(BreezeProperties.getInstance().getPropertyNode("modelling/defaultNumberOfSamplesToInclude"));
        modellingPanel.updatePanel(null, nodes);
    }

    @Override
    public void save() {
        // Persists every property held by the BreezeProperties singleton, including the defaults
        // changed through the callbacks above.
        BreezeProperties.getInstance().save();
    }
}
