/*
 * Records with object recognition, driven by the group's parent workflow. The constructor picks
 * mover and length settings from the mover type and reads the save options and the
 * dark-reference-after-sample flag from the workflow. The steps run as a settings step, then the
 * per-camera reference steps and a place-sample step without a group, then the
 * PlayGroupMeasureStep, which is given the settings step. One ByObjectSaveSettings instance is
 * shared by the measure settings and the settings step.
 */
package se.telsatia.breeze.frontend.wizard.measure;

import java.util.List;

import se.telsatia.breeze.backend.measure.MeasurementTaker;
import se.telsatia.breeze.backend.measure.settings.ConveyorMeasureSettings;
import se.telsatia.breeze.backend.measure.settings.MeasureSaveSettings;
import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
import se.telsatia.breeze.backend.measure.settings.MoverMeasureSettings;
import se.telsatia.breeze.backend.measure.settings.ReferenceSettings;
import se.telsatia.breeze.backend.measure.settings.TrayMeasureSettings;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.hardware.settings.ByLengthMeasureLengthSettings;
import se.telsatia.breeze.common.hardware.settings.ByObjectMeasureLengthSettings;
import se.telsatia.breeze.common.hardware.settings.MeasureLengthSettings;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportBreezeRuntime;
import se.telsatia.breeze.frontend.wizard.measure.step.MeasureByObjectSettingsStep;
import se.telsatia.breeze.frontend.wizard.measure.step.PlayGroupMeasureStep;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.Conveyor;
import se.telsatia.breeze.hardware.SampleMover;

public class PlayMeasureWizard extends MeasureWizard {

    public PlayMeasureWizard(final BreezeProgress pManager,
                             final EntryMainPanel mainPanel,
                             final Group group,
                             final List<Camera> cameras,
                             final SampleMover mover,
                             final BreezeType pageType,
                             final String title) {
        super(pManager, mainPanel, group, pageType, title, cameras, mover);
        // The first camera drives the settings, so an empty list throws IndexOutOfBoundsException
        // here.
        final Camera primaryCamera = cameras.get(0);
        final MoverMeasureSettings sampleMoverSettings = getSampleMoverSettings(pManager, group, primaryCamera, mover);
        // This instance is passed to both the measure settings and the settings step, so a change
        // made through its setters is visible in both places.
        final ByObjectSaveSettings saveSettings = new ByObjectSaveSettings(pManager, group.getParent());
        measureSettings = new MeasureSettings(
                sampleMoverSettings,
                getLengthSettings(pManager, group, primaryCamera, mover, saveSettings),
                saveSettings,
                ReferenceSettings.FromPropertiesCaptureMode(cameras, mover));
        // Written straight onto the reference settings after they are built, and before the taker
        // is created from measureSettings.
        measureSettings.referenceSettings().isDarkReferenceAfterSample = group.getParent().shouldTakeDarkReferenceAfterSampleInObjectRecoginition();
        measurementTaker = createMeasurementTaker(pManager, mainPanel);

        final MeasureByObjectSettingsStep settingsStep = new MeasureByObjectSettingsStep(
                this,
                saveSettings,
                measureSettings,
                group.getParent(), primaryCamera, mover);

        // Added before the reference steps, so the by-object settings come first in the wizard.
        addWizardStep(settingsStep);

        // A null group means the place-sample step is built without this wizard's group.
        addWhiteAndDarkReferenceStepsAddPlaceSampleStep(null);

        addWizardStep(new PlayGroupMeasureStep(
                pManager,
                group,
                createWizardControl(),
                this,
                measurementTaker,
                primaryCamera,
                measureSettings,
                settingsStep));
    }

    private MeasureLengthSettings getLengthSettings(final BreezeProgress pManager,
                                                    final Group group,
                                                    final Camera camera,
                                                    final SampleMover sampleMover,
                                                    final ByObjectSaveSettings saveSettings) {
        // With no mover or a conveyor, length comes from the detected objects; a tray uses a fixed
        // length from the camera. Example: a null mover gives ByObjectMeasureLengthSettings.
        if (sampleMover == null || sampleMover instanceof Conveyor) {
            return new ByObjectMeasureLengthSettings();
        } else {
            return new ByLengthMeasureLengthSettings(camera, false);
        }
    }

    private MoverMeasureSettings getSampleMoverSettings(final BreezeProgress pManager,
                                                        final Group group,
                                                        final Camera cameraDevice,
                                                        final SampleMover sampleMover) {
        // Unlike the length choice above, a null mover falls through to tray settings here, so no
        // mover pairs by-object length with tray mover settings.
        if (sampleMover instanceof Conveyor) {
            return new ConveyorMeasureSettings.SampleMoverConveyorByObjectSettings(sampleMover);
        } else {
            return new TrayMeasureSettings(sampleMover, false);
        }
    }

    @Override
    protected String getMeasureName() {
        return getEntryDataName(group);
    }

    @Override
    protected RecordMode getMode() {
        return RecordMode.Play;
    }

    @Override
    public MeasurementTaker.MeasurementStatus getStatus() {
        return measurementTaker.getStatus();
    }

    /**
     * Static and self-contained: its values start from the workflow, and the setters let holders
     * of the instance change them afterwards.
     */
    public static class ByObjectSaveSettings implements MeasureSaveSettings {

        /**
         * These initial values are always overwritten by the constructor from the workflow.
         */
        private boolean shouldSaveMeasurements = true;
        private boolean shouldSaveRawData = true;
        private boolean parallelMeasurementSegmentation = false;
        private boolean cropMeasurement;

        public ByObjectSaveSettings(final BreezeProgress pManager, final Workflow workflow) {
            shouldSaveMeasurements = workflow.shouldSaveMeasurementsWithObjectRecognition();
            shouldSaveRawData = workflow.shouldSaveRawDataWhenMeasuringWithObjectRecognition();
            parallelMeasurementSegmentation = workflow.isParallelMeasurementSegmentation().boolValue();
            cropMeasurement = workflow.isCropMeasurement();
        }

        @Override
        public boolean byObject() {
            return true;
        }

        public void setShouldSaveRawData(final boolean shouldSaveRawData) {
            this.shouldSaveRawData = shouldSaveRawData;
        }

        @Override
        public boolean shouldSaveMeasurements() {
            return shouldSaveMeasurements;
        }

        public void setShouldSaveMeasurements(final boolean shouldSaveMeasurements) {
            this.shouldSaveMeasurements = shouldSaveMeasurements;
        }

        @Override
        public boolean shouldSaveRawData() {
            return shouldSaveRawData;
        }

        public void setParallelMeasurementSegmentation(final boolean parallelMeasurementSegmentation) {
            this.parallelMeasurementSegmentation = parallelMeasurementSegmentation;
        }

        public boolean isParallelMeasurementSegmentation() {
            return parallelMeasurementSegmentation;
        }

        @Override
        public PPExportBreezeRuntime.ObjectProcessing getObjectProcessing() {
            // The processing mode follows the parallel segmentation flag, while the group
            // recording settings always report Sequential.
            return PPExportBreezeRuntime.ObjectProcessing.parse(parallelMeasurementSegmentation);
        }

        public void setCropMeasurement(final boolean cropMeasurement) {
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
        public String getMeasurementName(final Group group) {
            return null;
        }

        @Override
        public void onMeasurementCallback(final Measurement measurement) {
        }

    }

}
