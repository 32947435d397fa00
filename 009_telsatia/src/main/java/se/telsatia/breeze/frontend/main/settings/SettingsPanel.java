/*
 * Builds the Settings view: a vertically scrollable column of collapsible sections for general
 * settings, defaults for new projects, and two property editors for visualization and modelling.
 * Each input in the new-projects section writes its choice straight into the BreezeProperties
 * singleton through a callback, and save() later persists that singleton. The two
 * XmlPropertyViewPanels are created empty in the constructor and receive their property nodes only
 * when showEntry is called. The nested MeasurementLengthPanel is a separate reusable control that
 * edits the measurement length of the first pushbroom recording camera, keeping value, unit and
 * allowed maximum in step with the HardwareRegistry.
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
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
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

public class SettingsPanel extends AbstractViewPanel implements EntryWithSave
{
    /**
     * Holds only the color scale node, supplied on each showEntry call; empty until the first
     * call.
     */
    public final XmlPropertyViewPanel visualizationPanel;
    /**
     * Filled by showEntry with three nodes: the excluded wavelength percentages at the start and
     * at the end, and the default number of samples to include.
     */
    public final XmlPropertyViewPanel modellingPanel;

    public SettingsPanel(MaintenancePanel emp)
    {
        super(emp);
        setLayout(new BorderLayout());

        JPanel content = new JPanel(new GridBagLayout());
        content.setBackground(BreezeTheme.getInstance().getPanelBackground());

        // Next GridBag row in content. It is also bumped by the constraints passed to the two
        // inner XML panels, so sections land on rows 0, 1, 3 and 5 and the sink on row 6;
        // GridBagLayout gives rows without components zero height, so the gaps leave no visible
        // space.
        int y = 0;

        // General Settings
        // =======================
        CollapsePanel generalPanel = new CollapsePanel("General settings", false, false);
        generalPanel.getLabel().setFontStyle(Font.BOLD);
        generalPanel.addPanel(new GeneralSettingsPanel(emp));
        content.add(generalPanel, GridBagHelper.createWithWeigthX1(y++, new Insets(12, 0, 0, 0)));

        // Projects
        // =======================
        // Section with settings done for the new projects to be created
        // =======================
        // Measure the max string length for the labels, which is a mess since the font is different on Windows and Mac/Linux
        int labelWidth = SystemUtils.IS_OS_WINDOWS ? 350 : 380;
        CollapsePanel projectsPanel = new CollapsePanel("Settings for new projects", true, false);
        projectsPanel.labelWidth = labelWidth;

        {
            // Image Type
            // Add a inputfield for changing the image type
            BreezeComboBoxInputField<RtFramePredictor.ReferenceConvertTo> dec2ecParamsCombo = new BreezeComboBoxInputField<>("Convert to",
                    Arrays.asList(RtFramePredictor.ReferenceConvertTo.values()),
                    BreezeProperties.getInstance().getReferenceConvertTo(),
                    (r2tc) -> BreezeProperties.getInstance().setReferenceConvertTo(r2tc),
                    BreezeInputFieldHelper.Format.OneRow);
            dec2ecParamsCombo.setValueWidth(200);
            projectsPanel.addPanel(dec2ecParamsCombo);
        }

        {
            // Default unit
            GeneralSettingsPanel.UnitComoBoxInputField defaultUnitSetting = new GeneralSettingsPanel.UnitComoBoxInputField(BreezeProperties.getInstance().getDefaultUnit(), (u) -> {
                // Save the setting in the properties XML file
                BreezeProperties.getInstance().setDefaultUnit(u);
            });
            defaultUnitSetting.setLabelWidth(labelWidth);
            defaultUnitSetting.setValueWidth(200);
            projectsPanel.addPanel(defaultUnitSetting);
        }

        {
            // Visualisation direction
            // Add a combo-box for selecting visualisation direction
            BreezeComboBoxInputField<String> visDirectionCombo = new BreezeComboBoxInputField<>("Visualization direction",
                    Arrays.asList("vertical", "horizontal"),
                    BreezeProperties.getInstance().getVisualisationDirection(),
                    (pal) -> BreezeProperties.getInstance().setVisualisationDirection(pal),
                    BreezeInputFieldHelper.Format.OneRow);
            // The renderer only changes how the items are displayed; the value handed to
            // setVisualisationDirection is still the raw "vertical" or "horizontal" string from
            // the list.
            visDirectionCombo.setRenderer(new BreezeComboBox.FormatStringCellRenderer());
            visDirectionCombo.setLabelWidth(labelWidth);
            visDirectionCombo.setValueWidth(200);
            projectsPanel.addPanel(visDirectionCombo);
        }

        content.add(projectsPanel, GridBagHelper.createWithWeigthX1(y++, new Insets(12, 0, 0, 0)));

        // Visualization
        // =======================
        CollapsePanel visualizationCollapsePanel = new CollapsePanel("Visualization for new projects", true, false);
        // The second argument is this panel, an EntryWithSave whose save() writes
        // BreezeProperties.
        visualizationPanel = new XmlPropertyViewPanel(emp, this);
        // Uses row 2 inside the collapse panel and increments y, so the section itself goes on row
        // 3.
        visualizationCollapsePanel.addPanel(visualizationPanel, GridBagHelper.createWithWeigthX1(y++, new Insets(12, 0, 0, 0)));
        content.add(visualizationCollapsePanel, GridBagHelper.createWithWeigthX1(y++, new Insets(12, 0, 0, 0)));

        // Modelling
        // =======================
        CollapsePanel modellingCollapsePanel = new CollapsePanel("Modelling settings for new projects", true, false);
        modellingPanel = new XmlPropertyViewPanel(emp, this);
        modellingCollapsePanel.addPanel(modellingPanel, GridBagHelper.createWithWeigthX1(y++, new Insets(12, 0, 0, 0)));
        content.add(modellingCollapsePanel, GridBagHelper.createWithWeigthX1(y++, new Insets(12, 0, 0, 0)));

        // Sink
        {
            // Takes the final row, 6, after every section; y is not incremented because nothing
            // follows.
            content.add(new BreezeLabel(""), GridBagHelper.createLast(y, new Insets(0, 0, 0, 0)));
        }

        // Added without a BorderLayout constraint, so the scroll pane goes to the centre and fills
        // the whole view; only vertical scrolling is offered.
        BreezeScrollPane.VerticalOnly scrollPane = new BreezeScrollPane.VerticalOnly(content);
        add(scrollPane);
    }

    @Override
    public String getType()
    {
        return "Settings";
    }

    @Override
    public String toString()
    {
        // Returns an empty string, unlike getType, which returns the type name.
        return "";
    }

    @Override
    public void showEntry(Object type, Object action)
    {
        // Both arguments are ignored. Each call rebuilds the node lists from the current
        // properties, so showing the entry again reflects any changes made to them in the
        // meantime.
        List visNodes = new ArrayList<>();
        visNodes.add(BreezeProperties.getInstance().getPropertyNode("gui/colorScale"));
        visualizationPanel.updatePanel(null, visNodes);

        List modNodes = new ArrayList<>();
        modNodes.add(BreezeProperties.getInstance().getPropertyNode("modelling/excludeWavelengthsBeginningPercent"));
        modNodes.add(BreezeProperties.getInstance().getPropertyNode("modelling/excludeWavelengthsEndPercent"));
        modNodes.add(BreezeProperties.getInstance().getPropertyNode("modelling/defaultNumberOfSamplesToInclude"));
        modellingPanel.updatePanel(null, modNodes);
    }

    @Override
    public void save()
    {
        // Persists all values the field callbacks have already written into BreezeProperties; the
        // fields themselves never save.
        BreezeProperties.getInstance().save();
    }

    /**
     * Editable length field with a unit selector for the first pushbroom recording camera. Typing
     * a valid length writes it to that camera in the selected unit. Choosing another unit converts
     * the camera's current length into that unit and writes it back. The controls are enabled only
     * while such a camera exists.
     */
    public static class MeasurementLengthPanel extends JPanel
    {
        final private BreezeComboBoxInputField<String> measurementLengthComboInput;
        final private BreezeComboBox unitComboBox = new BreezeComboBox();
        /**
         * Assigned near the end of the constructor, after the change listener is installed; the
         * listener checks for null, so text changes before that point skip validation.
         */
        private NumericMinMaxValidator validator = null;

        public MeasurementLengthPanel()
        {
            // Without an entry panel, changes update the camera but no entry list is repainted.
            this(null);
        }

        public MeasurementLengthPanel(EntryMainPanelInterface emp)
        {
            super(new GridBagLayout());
            setOpaque(false);
            measurementLengthComboInput = new BreezeComboBoxInputField<>("Length", "", BreezeInputFieldHelper.Format.TwoRows);
            measurementLengthComboInput.setEditable(true);

            // Fills the list from the recent lengths before any listener is attached.
            populateMeasureLengthComboWithoutListeners(null);

            // Unit
            // -----
            for (MeasurementLength.LengthUnit unit : MeasurementLength.LengthUnit.values(HardwareRegistry.getInstance().getSampleMover()))
            {
                unitComboBox.addItem(unit);
            }
            unitComboBox.setPreferredSize(new Dimension(100, 25));


            unitComboBox.addItemListener((ev) ->
            {
                // A JComboBox fires DESELECTED for the old item and SELECTED for the new one; only
                // the latter is handled, so each unit change converts once.
                if (ev.getStateChange() == ItemEvent.SELECTED)
                {
                    Camera c = getFirstCameraWithMeasurementLength();
                    if (c != null)
                    {
                        // Converts the camera's current length into the newly chosen unit, then
                        // shows that value and stores it back, so the camera keeps its length in
                        // the displayed unit.
                        MeasurementLength measurementLength = MeasurementLength.convertTo(c.getMeasurementLength(), (MeasurementLength.LengthUnit) unitComboBox.getSelectedItem(), c);
                        measurementLengthComboInput.setValue(NiceDataFormat.toString(measurementLength.value));
                        c.setMeasureLength(measurementLength);
                    }
                    // The entry list is repainted even when no camera was found.
                    if (emp != null)
                        emp.repaintEntryList();
                }
            });

            // Layout
            GridBagConstraints gbc = GridBagHelper.create(0, new Insets(0, 0, 0, 0), false);
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1;
            gbc.anchor = GridBagConstraints.WEST;
            add(measurementLengthComboInput, gbc);
            gbc = GridBagHelper.create(1, new Insets(0, 5, 0, 0), false);
            // South-west anchoring lines the unit combo up with the bottom of the taller two-row
            // length field.
            gbc.anchor = GridBagConstraints.SOUTHWEST;
            add(unitComboBox, gbc);

            // Runs on each text change. Text the validator rejects is ignored, so the camera keeps
            // its last accepted length. Accepted text is parsed and stored with the currently
            // selected unit, e.g. "12.5" becomes a length of 12.5 in that unit, and the list is
            // then rebuilt.
            measurementLengthComboInput.setChangedListener((text) ->
            {
                // Do nothing if the field is in error state
                if (validator != null && validator.validate(text) != null)
                {
                    return;
                }

                // The parsed number is narrowed to float, which is what this MeasurementLength
                // constructor is given.
                float value = (float) NiceDataFormat.toNumber(text);
                Camera camera = getFirstCameraWithMeasurementLength();
                if (camera != null)
                {
                    camera.setMeasureLength(new MeasurementLength(value, (MeasurementLength.LengthUnit) unitComboBox.getSelectedItem()));
                }
                if (emp != null)
                    emp.repaintEntryList();

                // Reloads the recent lengths and puts the typed text back, with item listeners
                // detached during the rebuild.
                populateMeasureLengthComboWithoutListeners(text);
            });

            // Length validator
            validator = new NumericMinMaxValidator(0, (double) Integer.MAX_VALUE, "max length");

            measurementLengthComboInput.setName("measurementLength");

            // Must follow creation of the validator, since it calls validator.setMinMax; it also
            // loads the camera's length and unit without firing listeners and sets the enabled
            // state.
            updateValueFromCurrentHardware();
        }

        /**
         * Clearing and refilling a JComboBox fires item events. The item listeners are detached
         * for the whole rebuild and re-added afterwards, so listing the recent values does not
         * push them into the camera. Entries are written with Float.toString, so a stored 5
         * appears as "5.0".
         */
        private void populateMeasureLengthComboWithoutListeners(String valueToBeSet)
        {
            ItemListener[] listeners = measurementLengthComboInput.removeAllItemListeners();
            measurementLengthComboInput.removeAllItems();

            BreezeProperties.getInstance().getRecentMeasurementLengths().forEach(fl -> measurementLengthComboInput.addItem(Float.toString(fl)));

            if (valueToBeSet != null)
                measurementLengthComboInput.setValue(valueToBeSet);

            measurementLengthComboInput.addItemListeners(listeners);
        }

        /**
         * Returns the first recording camera whose capture type is pushbroom, or null if there is
         * none. With a single camera, it is returned only when it is pushbroom. Example: cameras
         * [non-pushbroom, pushbroom] give the second one; [non-pushbroom] gives null.
         */
        private Camera getFirstCameraWithMeasurementLength()
        {
            List<Camera> cams = HardwareRegistry.getInstance().getCamerasForRecord();
            Camera c = cams.stream().filter((cam) -> cam.getCaptureType().isPushbroom()).findFirst().orElse(null);
            if (c != null)
            {
                // For normal settings if we have only one source camera we just return it if it is a pushbroom type
                if (cams.size() == 1)
                {
                    return cams.getFirst() == c ? c : null;
                }

                // For dual or more source cameras we return the first pushbroom camera
                return c;
            }
            return null;
        }

        /**
         * Called from the constructor and from setEnabled. Selections are made without listeners,
         * so showing the camera's values never writes them back. The validator maximum is
         * refreshed on every call, even when no camera is found.
         */
        public void updateValueFromCurrentHardware()
        {
            Camera c = getFirstCameraWithMeasurementLength();
            enableControls(c != null);
            if (c != null)
            {
                MeasurementLength csv = c.getMeasurementLength();
                // Shown through NiceDataFormat here, while list entries use Float.toString, so the
                // same length can appear in two text forms.
                measurementLengthComboInput.setSelectedItemWithoutListeners(NiceDataFormat.toString(csv.value));
                unitComboBox.setSelectedItemWithoutListeners(csv.getUnit());
            }

            // Also update the validator min/max to reflect the samplemover connected
            validator.setMinMax(0.0d, SampleMover.getValidatorMaxLength(HardwareRegistry.getInstance().getSampleMover(), Integer.MAX_VALUE).value);
        }

        private void enableControls(boolean enabled)
        {
            measurementLengthComboInput.setEnabled(enabled);
            unitComboBox.setEnabled(enabled);
        }

        /**
         * The argument is ignored and the JPanel version is not called: the controls follow the
         * hardware through updateValueFromCurrentHardware, so they are enabled whenever a
         * pushbroom camera is present, whatever value is passed.
         */
        @Override
        public void setEnabled(boolean enabled)
        {
            updateValueFromCurrentHardware();
        }

    }
}
