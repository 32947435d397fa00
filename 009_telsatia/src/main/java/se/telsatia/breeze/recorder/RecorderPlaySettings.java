/*
 * Builds the options panel for measuring with object recognition. One section chooses sequential
 * or parallel object processing and shows a matching SegmentationOptionPanel. The other section
 * holds checkboxes for saving measurements, saving full spectral data and cropping to the object.
 * Every user change passes through updateOption or a checkbox callback into
 * updateMeasureSettingsAndSave, which copies the widget state into the shared
 * ByObjectSaveSettings, mirrors it into four local workflow properties and saves the workflow. The
 * two inner panels call into each other through the outer fields, so the segmentation panel must
 * be built before the general panel, and the updating flag keeps construction from saving.
 */
package se.telsatia.breeze.recorder;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.backend.measure.settings.MeasureSaveSettings;
import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportBreezeRuntime;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeRadioButton;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlProperties;
import se.telsatia.breeze.frontend.wizard.measure.step.SegmentationOptionPanel;
import se.telsatia.breeze.hardware.SampleMover;

public class RecorderPlaySettings extends JPanel {

    private final Workflow workflow;
    private final MeasureSettings measureSettings;
    /**
     * True while the constructor builds the sections. While it is set,
     * updateMeasureSettingsAndSave returns early, so the initial updateOption call and any
     * callbacks fired during setup neither overwrite the settings nor save the workflow.
     */
    private boolean updating;

    private MeasurementSegmentationPanel segmentationPanel;
    private GeneralPanel generalPanel;

    public RecorderPlaySettings(Workflow workflow, MeasureSettings measureSettings, boolean measurementsExists, SampleMover sampleMover) {
        super(new GridBagLayout());
        this.workflow = workflow;
        setBackground(BreezeTheme.getInstance().getPanelBackground());
        updating = true;
        removeAll();
        this.measureSettings = measureSettings;
        // The save settings must be a ByObjectSaveSettings, or this cast throws
        // ClassCastException. Both sections read their initial state from this object, and later
        // changes are written back into the same object.
        ByObjectSaveSettings saveSettings = (ByObjectSaveSettings) measureSettings.getSaveSettings();
        // The segmentation panel is assigned first because GeneralPanel's constructor calls
        // updateCropMeasurementVisibility, which reads segmentationPanel's Parallel button. While
        // the segmentation panel is being built, generalPanel is still null, and updateOption
        // checks for that.
        addOption(segmentationPanel = new MeasurementSegmentationPanel(saveSettings));
        addOption(generalPanel = new GeneralPanel(workflow, saveSettings, measureSettings, measurementsExists, sampleMover));
        // With an empty analyse tree, both sections are shown but disabled.
        if (workflow.getAnalyseTree().isEmpty()) {
            segmentationPanel.setEnabled(false);
            generalPanel.setEnabled(false);
        }
        revalidate();
        repaint();
        // Cleared last, so only changes made after construction reach the workflow.
        updating = false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Passes the state only to direct children that are SectionPanel instances, which includes
        // both sections added through addOption.
        super.setEnabled(enabled);
        for (int i = 0; i < getComponentCount(); i++) {
            if (getComponent(i) instanceof DefaultSettingsPanel.SectionPanel p) {
                p.setEnabled(enabled);
            }
        }
    }

    public void addOption(DefaultSettingsPanel.SectionPanel panel) {
        // The new panel goes in the row after the existing children, and every row after the first
        // gets a 2-pixel top gap. For example, the second call uses row 1 with a top inset of 2.
        int i = getComponentCount();
        add(panel, GridBagHelper.createWithWeigthX1(i, new Insets(i > 0 ? 2 : 0, 0, 0, 0)));
    }

    /**
     * Copies the current widget state into the save settings, writes the same four values as local
     * workflow properties, then saves the workflow. The crop flag comes from
     * shouldCropMeasurement, so a crop box that is checked but hidden is stored as false.
     */
    private void updateMeasureSettingsAndSave() {
        if (updating) {
            return;
        }
        ByObjectSaveSettings saveSettings = (ByObjectSaveSettings) measureSettings.getSaveSettings();
        saveSettings.setShouldSaveMeasurements(generalPanel.isSaveMeasurements());
        saveSettings.setShouldSaveRawData(generalPanel.isSaveRawData());
        saveSettings.setObjectProcessing(segmentationPanel.getObjectProcessing());
        saveSettings.setCropMeasurement(generalPanel.shouldCropMeasurement());
        XmlProperties properties = workflow.getProperties();
        properties.setPropertyBoolLocal("measure/saveMeasurements", saveSettings.shouldSaveMeasurements());
        properties.setPropertyBoolLocal("measure/saveRawData", saveSettings.shouldSaveRawData());
        // Stored as the boolean form of the processing mode; the segmentation panel starts with
        // its Parallel button selected when this value is true.
        properties.setPropertyBoolLocal("measure/parallelMeasurementSegmentation", saveSettings.getObjectProcessing().boolValue());
        properties.setPropertyBoolLocal("measure/cropMeasurement", saveSettings.isCropMeasurement());
        workflow.save();
    }

    /**
     * Save settings for measuring by object: byObject always reports true, and the four flags are
     * the ones updateMeasureSettingsAndSave keeps in step with the panel.
     */
    public static class ByObjectSaveSettings implements MeasureSaveSettings {

        private boolean shouldSaveMeasurements = true;
        private boolean shouldSaveRawData = true;
        private PPExportBreezeRuntime.ObjectProcessing objectProcessing = PPExportBreezeRuntime.ObjectProcessing.Sequential;
        private boolean cropMeasurement;

        /**
         * Loads all four values from the workflow, so the field initializers never survive
         * construction.
         */
        public ByObjectSaveSettings(Workflow workflow) {
            this.shouldSaveMeasurements = workflow.shouldSaveMeasurementsWithObjectRecognition();
            this.shouldSaveRawData = workflow.shouldSaveRawDataWhenMeasuringWithObjectRecognition();
            this.objectProcessing = workflow.isParallelMeasurementSegmentation();
            this.cropMeasurement = workflow.isCropMeasurement();
        }

        @Override
        public boolean byObject() {
            return true;
        }

        public void setShouldSaveRawData(boolean shouldSaveRawData) {
            this.shouldSaveRawData = shouldSaveRawData;
        }

        @Override
        public boolean shouldSaveMeasurements() {
            return shouldSaveMeasurements;
        }

        public void setShouldSaveMeasurements(boolean shouldSaveMeasurements) {
            this.shouldSaveMeasurements = shouldSaveMeasurements;
        }

        @Override
        public boolean shouldSaveRawData() {
            return shouldSaveRawData;
        }

        public void setObjectProcessing(PPExportBreezeRuntime.ObjectProcessing objectProcessing) {
            this.objectProcessing = objectProcessing;
        }

        @Override
        public PPExportBreezeRuntime.ObjectProcessing getObjectProcessing() {
            return objectProcessing;
        }

        public void setCropMeasurement(boolean cropMeasurement) {
            this.cropMeasurement = cropMeasurement;
        }

        @Override
        public boolean isCropMeasurement() {
            return cropMeasurement;
        }

        @Override
        public String getComment() {
            return "";
        }

        @Override
        public void onMeasurementCallback(Measurement measurement) {
        }

        @Override
        public String getMeasurementName(Group group) {
            return null;
        }
    }

    /**
     * Section with the save and crop checkboxes. It reads segmentationPanel directly, so it can
     * only be built once that field is set.
     */
    private class GeneralPanel extends DefaultSettingsPanel.SectionPanel {

        private final BreezeCheckBox saveMeasurementsCheckBox, saveRawDataCheckBox, cropMeasurementCheckBox;

        public GeneralPanel(final Workflow workflow, final ByObjectSaveSettings saveSettings, final MeasureSettings measureSettings, boolean measurementsExists, final SampleMover sampleMover) {
            super("");
            // The callbacks of both save checkboxes only trigger a save. The raw-data box is then
            // kept visible and enabled only while saving measurements is checked.
            addComponentHorizontal(saveMeasurementsCheckBox = new BreezeCheckBox("Save measurements for objects", saveSettings.shouldSaveMeasurements(),
                    b -> {
                        updateMeasureSettingsAndSave();
                    }), 5);
            saveMeasurementsCheckBox.setFontSize(12);
            saveMeasurementsCheckBox.setName("savemeasurements");
            addComponentHorizontal(saveRawDataCheckBox = new BreezeCheckBox("Also save full spectral data", saveSettings.shouldSaveRawData(),
                    b -> {
                        updateMeasureSettingsAndSave();
                    }), 0);
            saveRawDataCheckBox.setFontSize(12);
            saveRawDataCheckBox.setName("saverawdata");
            saveRawDataCheckBox.setVisible(saveMeasurementsCheckBox.isSelected());
            // The crop box does not save directly: it passes its callback's boolean to
            // updateOption, which refreshes the option display and the crop visibility and then
            // saves.
            cropMeasurementCheckBox = new BreezeCheckBox("Crop to object", false,
                    b -> {
                        segmentationPanel.updateOption(b);
                    });
            cropMeasurementCheckBox.setFontSize(12);
            addComponentHorizontal(cropMeasurementCheckBox, 0);
            cropMeasurementCheckBox.setSelected(false);
            saveRawDataCheckBox.setEnabled(saveMeasurementsCheckBox.isSelected());
            // Besides its save callback, toggling save measurements shows or hides the raw-data
            // box and reruns updateOption, with crop true only when both boxes are checked.
            // updateOption then also refreshes the crop box's visibility.
            saveMeasurementsCheckBox.addItemListener(e -> {
                saveRawDataCheckBox.setEnabled(saveMeasurementsCheckBox.isSelected());
                saveRawDataCheckBox.setVisible(saveMeasurementsCheckBox.isSelected());
                segmentationPanel.updateOption(cropMeasurementCheckBox.isSelected() && saveMeasurementsCheckBox.isSelected());
            });
            // Sets the crop box's initial visibility from the loaded state.
            updateCropMeasurementVisibility();
        }

        public void updateCropMeasurementVisibility() {
            // Cropping applies only to parallel processing while measurements are saved. For
            // example, with save checked and Sequential selected, the box is hidden and disabled.
            boolean b = saveMeasurementsCheckBox.isSelected() && segmentationPanel.parallelMeasurementSegmentationRadioButton.isSelected();
            cropMeasurementCheckBox.setVisible(b);
            cropMeasurementCheckBox.setEnabled(b);
        }

        public boolean isSaveMeasurements() {
            return saveMeasurementsCheckBox.isSelected();
        }

        public boolean isSaveRawData() {
            return saveRawDataCheckBox.isSelected();
        }

        /**
         * Raw selection, which the radio callbacks use even when the box is hidden.
         */
        public boolean isCropMeasurement() {
            return cropMeasurementCheckBox.isSelected();
        }

        /**
         * Counts only when the box is also enabled, and updateCropMeasurementVisibility ties that
         * to saving measurements with parallel processing.
         */
        public boolean shouldCropMeasurement() {
            return cropMeasurementCheckBox.isSelected() && cropMeasurementCheckBox.isEnabled();
        }
    }

    /**
     * Section with the Sequential/Parallel choice. The two radio buttons share buttonGroup, and
     * the one that starts selected matches the loaded processing mode.
     */
    public class MeasurementSegmentationPanel extends DefaultSettingsPanel.SectionPanel {

        private final BreezeRadioButton sequentialMeasurementSegmentationRadioButton;
        private final BreezeRadioButton parallelMeasurementSegmentationRadioButton;
        private final ButtonGroup buttonGroup = new ButtonGroup();
        private final JPanel leftPanel = new JPanel(new GridBagLayout());
        private final SegmentationOptionPanel optionPanel = new SegmentationOptionPanel();

        public MeasurementSegmentationPanel(final ByObjectSaveSettings saveSettings) {
            super("");
            leftPanel.setOpaque(false);
            InputFieldHelper.addPanel(leftPanel, sequentialMeasurementSegmentationRadioButton = new BreezeRadioButton("Sequential", 12, buttonGroup,
                    !saveSettings.getObjectProcessing().boolValue(), (b, selected) -> {
                        // A change on either radio button reruns updateOption with the crop box's
                        // raw selection.
                        updateOption(generalPanel.isCropMeasurement());
                    }));
            sequentialMeasurementSegmentationRadioButton.setName("sequential");
            InputFieldHelper.addPanel(leftPanel, parallelMeasurementSegmentationRadioButton = new BreezeRadioButton("Parallel", 12, buttonGroup,
                    saveSettings.getObjectProcessing().boolValue(), (b, selected) -> {
                        updateOption(generalPanel.isCropMeasurement());
                    }));
            parallelMeasurementSegmentationRadioButton.setName("parallel");
            JPanel panel = new JPanel(new GridBagLayout());
            panel.setOpaque(false);
            GridBagConstraints c = GridBagHelper.create(0, new Insets(0, 0, 0, 0), false);
            c.anchor = GridBagConstraints.NORTHWEST;
            panel.add(leftPanel, c);
            // The option panel is added after the radio panel with a 20-pixel left inset and shows
            // whichever option updateOption last set.
            panel.add(optionPanel, GridBagHelper.create(1, new Insets(0, 20, 0, 0), true));
            CollapsePanel optionsPanel = new CollapsePanel("Object processing", true, !WorkspaceManager.GUITEST);
            optionsPanel.setLabelFontSize(12);
            optionsPanel.addPanel(panel);
            addComponentHorizontal(optionsPanel);
            // Sets the initial display; the save at the end of updateOption is skipped because
            // updating is still true.
            updateOption(false);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            for (int i = 0; i < leftPanel.getComponentCount(); i++) {
                Component component = leftPanel.getComponent(i);
                component.setEnabled(enabled);
            }
        }

        /**
         * Sequential wins whenever that button is selected, whatever crop is. Otherwise the
         * display is Crop when crop is true and Parallel when it is false; for example, Parallel
         * selected with crop true shows Crop. The method then refreshes the crop visibility once
         * generalPanel exists, and saves.
         */
        private void updateOption(boolean crop) {
            if (sequentialMeasurementSegmentationRadioButton.isSelected()) {
                optionPanel.setOption(SegmentationOptionPanel.SegmentationOption.Sequential);
            } else if (crop) {
                optionPanel.setOption(SegmentationOptionPanel.SegmentationOption.Crop);
            } else {
                optionPanel.setOption(SegmentationOptionPanel.SegmentationOption.Parallel);
            }
            if (generalPanel != null) {
                generalPanel.updateCropMeasurementVisibility();
            }
            updateMeasureSettingsAndSave();
        }

        public PPExportBreezeRuntime.ObjectProcessing getObjectProcessing() {
            // Derived only from whether the Parallel button is selected.
            return PPExportBreezeRuntime.ObjectProcessing.parse(parallelMeasurementSegmentationRadioButton.isSelected());
        }
    }
}
