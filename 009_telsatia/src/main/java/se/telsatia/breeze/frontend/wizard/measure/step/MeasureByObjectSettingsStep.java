/*
 * Builds the settings page of the by-object measurement wizard: a description panel with general
 * save and dark-reference options, segmentation options and a demo-mode option, plus an optional
 * hardware panel on the right. The widgets start from the same save-settings and measure-settings
 * objects they later write back to. On leaving the step, updateMeasureSettingsFromGui copies every
 * widget state into those shared objects and swaps the length settings between the original and a
 * demo wrapper. saveSettingsInWorkflow then writes the stored values into the workflow properties
 * and saves the workflow. It only sees GUI choices after the step has been left at least once.
 */
package se.telsatia.breeze.frontend.wizard.measure.step;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
import se.telsatia.breeze.backend.measure.settings.ReferenceSettings;
import se.telsatia.breeze.common.hardware.settings.ByObjectMeasureLengthSettings;
import se.telsatia.breeze.common.hardware.settings.MeasureLengthSettings;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeRadioButton;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.SectionPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlProperties;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.settings.focus.HardwareRightPanel;
import se.telsatia.breeze.frontend.wizard.measure.MeasureWizard;
import se.telsatia.breeze.frontend.wizard.measure.PlayMeasureWizard;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.Conveyor;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.util.ScreenResolution;

/**
 * Wizard step providing settings for real time analysis
 *
 */
public class MeasureByObjectSettingsStep implements WizardStep {
    /**
     * Holds every widget of the page; the constructor builds it and leaveStep reads it back.
     */
    private final MeasureWithObjectRecognitionSettingsPanel settingsViewPanel;
    private final Workflow workflow;
    /**
     * Shared with the wizard: the inner panel writes it on leave and saveSettingsInWorkflow reads
     * it.
     */
    private final PlayMeasureWizard.ByObjectSaveSettings saveSettings;
    private final ViewClass viewClass;
    private final MeasureSettings measureSettings;

    public MeasureByObjectSettingsStep(MeasureWizard measureWizard, PlayMeasureWizard.ByObjectSaveSettings saveSettings, MeasureSettings measureSettings, Workflow workflow, Camera camera, SampleMover mover) {
        // This panel is handed to the inner panel, which shows it on the right only when
        // showRightSettingsPanel allows.
        HardwareRightPanel settingsPanel = measureWizard.createHardwareSettingsPanel(null);
        // camera.hasShutter() is read once here, so whether the dark-reference box can be used is
        // fixed for the life of this step.
        this.settingsViewPanel = new MeasureWithObjectRecognitionSettingsPanel(
                settingsPanel, saveSettings, measureSettings, camera.hasShutter(),
                mover
        );
        this.workflow = workflow;
        this.saveSettings = saveSettings;
        this.measureSettings = measureSettings;
        this.viewClass = new ViewClass("Settings", "Settings for real time analysis", settingsViewPanel);
    }

    @Override
    public void enterStep() {
        // Nothing to do here
    }

    /**
     * Copies the GUI into the settings whichever way the wizard moves, including backwards, and
     * never refuses to leave.
     */
    @Override
    public LeaveResult leaveStep(WizardControlCallback wizardControlCallback, boolean forward) {
        settingsViewPanel.updateMeasureSettingsFromGui();

        return LeaveResult.Ok;
    }

    @Override
    public boolean cleanUp() {
        return true;
    }

    public boolean isCleaned() {
        return true;
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }

    /**
     * Persists the current values under "measure/" keys and then saves the workflow. Values come
     * from the shared objects, not from the widgets, so calling this before leaveStep stores the
     * values the page was opened with.
     */
    public void saveSettingsInWorkflow() {
        XmlProperties workflowProperties = workflow.getProperties();
        workflowProperties.setPropertyBoolLocal("measure/saveMeasurements", saveSettings.shouldSaveMeasurements());
        workflowProperties.setPropertyBoolLocal("measure/saveRawData", saveSettings.shouldSaveRawData());

        workflowProperties.setPropertyBoolLocal("measure/parallelMeasurementSegmentation", saveSettings.isParallelMeasurementSegmentation());
        workflowProperties.setPropertyBoolLocal("measure/cropMeasurement", saveSettings.isCropMeasurement());

        // This flag is read from the reference settings, where updateMeasureSettingsFromGui stores
        // it, and not from saveSettings.
        workflowProperties.setPropertyBoolLocal("measure/referenceAfterSample", measureSettings.referenceSettings().isDarkReferenceAfterSample);

        workflow.save();
    }

    private static class MeasureWithObjectRecognitionSettingsPanel extends PPDescriptionPanel {
        private final GeneralPanel generalPanel;
        private final DemoPanel demoPanel;
        private final PlayMeasureWizard.ByObjectSaveSettings saveSettings;
        private final MeasureSettings measureSettings;
        /**
         * Captures the length settings as they were at construction. Because of this, toggling
         * demo mode always wraps or restores this original. For example, leave with demo on
         * (settings become a wrapper), come back, turn demo off, leave again: the original object
         * is put back, not the wrapper.
         */
        private final MeasureLengthSettings defaultLengthSettings;
        private final MeasurementSegmentationPanel segmentationPanel;
        private final HardwareRightPanel settingsPanel;

        public MeasureWithObjectRecognitionSettingsPanel(HardwareRightPanel settingsPanel, PlayMeasureWizard.ByObjectSaveSettings saveSettings, MeasureSettings measureSettings, boolean hasShutter, SampleMover mover) {
            super("Settings for running your workflow for continuous real time analysis");
            this.settingsPanel = settingsPanel;

            addOption(generalPanel = new GeneralPanel(saveSettings, measureSettings, hasShutter, mover));
            // Low resolution mode halves the gap above the segmentation section, giving a top
            // inset of 20 instead of 40.
            final boolean lowRow = ScreenResolution.getInstance().getMode().equals(ScreenResolution.ResolutionMode.Low);
            addOption(segmentationPanel = new MeasurementSegmentationPanel(saveSettings), new Insets(lowRow ? 20 : 40, 0, 0, 0));
            this.measureSettings = measureSettings;
            // Must be taken here, before any call to updateMeasureSettingsFromGui replaces the
            // length settings with a demo wrapper.
            this.defaultLengthSettings = measureSettings.lengthSettings();
            addBottomOption(demoPanel = new DemoPanel(mover));
            this.saveSettings = saveSettings;
        }

        /**
         * Builds the dark-reference box. It can be used only with a shutter and is shown only for
         * a Conveyor mover. With no shutter and a stored value of true, the box starts unchecked
         * and disabled. isDarkReferenceAfterSample then returns false, and the next leave writes
         * false back over the stored true.
         */
        private static BreezeCheckBox createDarkReferenceCheckBox(ReferenceSettings referenceSettings, boolean hasShutter, SampleMover mover) {
            BreezeCheckBox darkReferenceCheckBox = new BreezeCheckBox(
                    "Take automatic dark reference after sample",
                    hasShutter && referenceSettings.isDarkReferenceAfterSample
            );
            darkReferenceCheckBox.setName("darkreference");
            darkReferenceCheckBox.setEnabled(hasShutter);
            // The box starts from the stored reference setting when the camera has a shutter.
            darkReferenceCheckBox.setSelected(hasShutter && referenceSettings.isDarkReferenceAfterSample);
            // Hiding the box does not disable it, so with a non-conveyor mover and a shutter the
            // hidden box's stored state is still read back on leave.
            darkReferenceCheckBox.setVisible(mover instanceof Conveyor);
            return darkReferenceCheckBox;
        }

        /**
         * Order matters at the end: the scan mode and the length settings are both derived from
         * the same demo flag, so they always agree.
         */
        public void updateMeasureSettingsFromGui() {
            saveSettings.setShouldSaveMeasurements(generalPanel.isSaveMeasurements());
            saveSettings.setShouldSaveRawData(generalPanel.isSaveRawData());

            saveSettings.setParallelMeasurementSegmentation(segmentationPanel.isParallelObject());
            saveSettings.setCropMeasurement(segmentationPanel.isCropMeasurement());

            measureSettings.referenceSettings().isDarkReferenceAfterSample = generalPanel.isDarkReferenceAfterSample();

            // demoPanel.enabled() is true only when the mover is a tray and the box is checked, so
            // for any other mover the non-demo mode is always chosen.
            measureSettings.sampleMoverSettings().setMode(SampleMover.ScanMode.fromDemo(demoPanel.enabled()));
            if (demoPanel.enabled()) {
                // A new wrapper is made on every leave, always around the original settings, never
                // around a previous wrapper.
                measureSettings.setLengthSettings(new ByObjectDemoSettings(defaultLengthSettings));
            } else {
                measureSettings.setLengthSettings(defaultLengthSettings);
            }
        }

        @Override
        public EntrySettingsPanel.SettingsComponent getRightSettingsPanel(EntrySettingsPanel holder) {
            return settingsPanel;
        }

        @Override
        public boolean showRightSettingsPanel() {
            // The right panel needs both a panel instance and the global show-hardware-settings
            // property.
            return settingsPanel != null && BreezeProperties.getInstance().isShowHardwareSettings();
        }

        private static class GeneralPanel extends SectionPanel {
            private final BreezeCheckBox saveMeasurementsCheckBox;
            private final BreezeCheckBox saveRawDataCheckBox;
            private final BreezeCheckBox darkReferenceCheckBox;

            public GeneralPanel(PlayMeasureWizard.ByObjectSaveSettings saveSettings, MeasureSettings measureSettings, boolean hasShutter, SampleMover moverOrFake) {
                super("General");

                addPanel(
                        saveMeasurementsCheckBox = new BreezeCheckBox("Save image measurements and calculated descriptors", saveSettings.shouldSaveMeasurements())
                );
                saveMeasurementsCheckBox.setName("savemeasurements");

                addPanel(
                        saveRawDataCheckBox = new BreezeCheckBox("Include spectral raw data", saveSettings.shouldSaveRawData()),
                        new Insets(10, 40, 0, 0)
                );
                saveRawDataCheckBox.setName("saverawdata");
                // The raw-data box follows the save-measurements box only in its enabled state.
                // Unchecking save measurements leaves raw data selected, so isSaveRawData can
                // still return true.
                saveRawDataCheckBox.setEnabled(saveMeasurementsCheckBox.isSelected());
                saveMeasurementsCheckBox.addItemListener(evt -> saveRawDataCheckBox.setEnabled(saveMeasurementsCheckBox.isSelected()));

                addPanel(darkReferenceCheckBox = createDarkReferenceCheckBox(measureSettings.referenceSettings(), hasShutter, moverOrFake));
            }

            public boolean isSaveMeasurements() {
                return saveMeasurementsCheckBox.isSelected();
            }

            public boolean isSaveRawData() {
                return saveRawDataCheckBox.isSelected();
            }

            public boolean isDarkReferenceAfterSample() {
                // A disabled box counts as off even if checked, so without a shutter this always
                // returns false.
                return darkReferenceCheckBox.isEnabled() && darkReferenceCheckBox.isSelected();
            }
        }

        private static class MeasurementSegmentationPanel extends SectionPanel {
            private final ButtonGroup buttonGroup = new ButtonGroup();
            private final BreezeRadioButton sequentialMeasurementSegmentationRadioButton;
            private final BreezeRadioButton parallelMeasurementSegmentationRadioButton;
            private final BreezeCheckBox cropMeasurementCheckBox;

            public MeasurementSegmentationPanel(PlayMeasureWizard.ByObjectSaveSettings saveSettings) {
                super("Measurement segmentation");
                final JPanel leftPanel = new JPanel(new GridBagLayout());
                leftPanel.setOpaque(false);
                final SegmentationOptionPanel optionPanel = new SegmentationOptionPanel();

                // Toggling crop re-runs updateOption so the option preview follows the checkbox.
                cropMeasurementCheckBox = new BreezeCheckBox("Crop", saveSettings.isCropMeasurement(), selected -> updateOption(optionPanel));

                InputFieldHelper.addPanel(
                        leftPanel,
                        sequentialMeasurementSegmentationRadioButton = new BreezeRadioButton("Sequential", buttonGroup, !saveSettings.isParallelMeasurementSegmentation(), (selectedRadioButton, selected) -> updateOption(optionPanel))
                );
                sequentialMeasurementSegmentationRadioButton.setName("sequantial");
                InputFieldHelper.addPanel(
                        leftPanel,
                        parallelMeasurementSegmentationRadioButton = new BreezeRadioButton("Parallel", buttonGroup, saveSettings.isParallelMeasurementSegmentation(), (selectedRadioButton, selected) -> updateOption(optionPanel))
                );
                parallelMeasurementSegmentationRadioButton.setName("parallel");
                InputFieldHelper.addPanel(
                        leftPanel,
                        cropMeasurementCheckBox,
                        true,
                        new Insets(10, 40, 0, 0)
                );

                final JPanel mainPanel = new JPanel(new GridBagLayout());
                mainPanel.setOpaque(false);
                GridBagConstraints leftConstraints = GridBagHelper.create(0, new Insets(0, 0, 0, 0), false);
                leftConstraints.anchor = GridBagConstraints.NORTHWEST;
                mainPanel.add(leftPanel, leftConstraints);
                mainPanel.add(optionPanel, GridBagHelper.create(1, new Insets(0, 80, 0, 0), true));

                addPanel(mainPanel);

                // Sets the preview and the crop box's enabled state from the initial radio and
                // crop values before the user touches anything.
                updateOption(optionPanel);
                cropMeasurementCheckBox.setEnabled(parallelMeasurementSegmentationRadioButton.isSelected());
            }

            /**
             * Maps the controls to one preview: sequential gives Sequential with crop disabled;
             * parallel with crop checked gives Crop; parallel without crop gives Parallel. The
             * crop box keeps its checked state when disabled, so switching back to parallel
             * restores Crop.
             */
            private void updateOption(SegmentationOptionPanel optionPanel) {
                if (sequentialMeasurementSegmentationRadioButton.isSelected()) {
                    cropMeasurementCheckBox.setEnabled(false);
                    optionPanel.setOption(SegmentationOptionPanel.SegmentationOption.Sequential);
                } else {
                    cropMeasurementCheckBox.setEnabled(true);
                    if (cropMeasurementCheckBox.isSelected()) {
                        optionPanel.setOption(SegmentationOptionPanel.SegmentationOption.Crop);
                    } else {
                        optionPanel.setOption(SegmentationOptionPanel.SegmentationOption.Parallel);
                    }
                }
            }

            public boolean isParallelObject() {
                return parallelMeasurementSegmentationRadioButton.isSelected();
            }

            public boolean isCropMeasurement() {
                // A checked crop box counts only while parallel is selected; sequential with crop
                // checked returns false.
                return cropMeasurementCheckBox.isEnabled() && cropMeasurementCheckBox.isSelected();
            }
        }

        private static class DemoPanel extends SectionPanel {
            private final BreezeCheckBox demoCheckBox;

            public DemoPanel(SampleMover moverOrFake) {
                super("Demo mode");
                // Demo mode always starts off each time the step is built, regardless of earlier
                // runs.
                demoCheckBox = new BreezeCheckBox("Enabled", false);
                demoCheckBox.setName("demo");
                // Only a tray mover can run demo mode, and a disabled box makes enabled() return
                // false.
                demoCheckBox.setEnabled(SampleMover.isTray(moverOrFake));
                // Replaces the "Enabled" label given to the constructor with the full description.
                demoCheckBox.setText("Sample mover will loop forward and backwards until \"Finish\" is pressed");
                addPanel(demoCheckBox);
            }

            public boolean enabled() {
                return demoCheckBox.isEnabled() && demoCheckBox.isSelected();
            }
        }
    }

    /**
     * Length settings for demo runs: everything comes from the by-object base class defaults
     * except the scan length, which is taken from the original settings. The mover therefore
     * travels the same distance as in a normal run.
     */
    private static class ByObjectDemoSettings extends ByObjectMeasureLengthSettings {
        private final MeasureLengthSettings defaultLengthSettings;

        public ByObjectDemoSettings(MeasureLengthSettings defaultLengthSettings) {
            super();
            this.defaultLengthSettings = defaultLengthSettings;
        }

        @Override
        public LengthValue sampleMoverScanLength() {
            return defaultLengthSettings.sampleMoverScanLength();
        }
    }

}
