/*
 * Records measurements into a group: after the dark and white reference steps for every camera and
 * the place-sample step, a RecordGroupMeasureStep does the recording and supplies the rescan,
 * next-scan and stop buttons. The constructor builds the settings in a fixed order: measure
 * settings, then the taker that reads them, then the steps that read both. Save settings come from
 * an inner class that always saves measurements and raw data. Names and comments come from the
 * place-sample step once it exists. After each measurement it stores the logging field values and
 * then calls the supplied callback.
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
import se.telsatia.breeze.common.realtime.descriptor.usgs.DepthRegistrationPanel;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportBreezeRuntime;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.wizard.measure.step.RecordGroupMeasureStep;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.Conveyor;
import se.telsatia.breeze.hardware.SampleMover;

public class MeasurementRecordWizard extends MeasureWizard {

    private final RecordGroupMeasureStep measureStep;

    public MeasurementRecordWizard(final BreezeProgress pManager,
                                   final EntryMainPanel mainPanel,
                                   final Group group,
                                   final List<Camera> cameras,
                                   final SampleMover mover,
                                   final BreezeType pageType,
                                   final String title) {
        // The default callback ignores the measurement and clears the cached data sets of this
        // group after each one.
        this(pManager, mainPanel, group, cameras, mover, pageType, title,
             m -> DataSetCache.clear(group));
    }

    public MeasurementRecordWizard(final BreezeProgress pManager,
                                   final EntryMainPanel mainPanel,
                                   final Group group,
                                   final List<Camera> cameras,
                                   final SampleMover mover,
                                   final BreezeType pageType,
                                   final String title,
                                   final OnMeasurementCallback onMeasurementCallback) {
        super(pManager, mainPanel, group, pageType, title, cameras, mover);
        // Mover settings depend on the mover type, and length settings use the first camera, so an
        // empty camera list throws IndexOutOfBoundsException here. These settings must exist
        // before createMeasurementTaker reads them.
        measureSettings = new MeasureSettings(
                sampleMoverSettingsByType(mover),
                new ByLengthMeasureLengthSettings(cameras.get(0), false),
                new GroupRecordMmtCreateAndSaveSettings(onMeasurementCallback),
                ReferenceSettings.FromPropertiesCaptureMode(cameras, mover));
        measurementTaker = createMeasurementTaker(pManager, mainPanel);

        addWhiteAndDarkReferenceStepsAddPlaceSampleStep(group);
        // Needs placeSampleStep, which is set only by the call on the previous line, so the two
        // calls cannot swap.
        addWizardStep(measureStep = new RecordGroupMeasureStep(mainPanel,
                placeSampleStep,
                group,
                createWizardControl(),
                measurementTaker,
                pageType,
                measureSettings));
    }

    @Override
    protected void addCustomButton() {
        // When measureStep is still null, no buttons are added. Otherwise rescan, a separator and
        // next-scan go on the right, and stop goes on the second right row.
        if (measureStep != null) {
            addRightButton(getRescanButton());
            addRightButton(new BreezeSeparator(1));
            addRightButton(getNextscanButton());
            addRight2Button(getStopButton());
        }
    }

    public RecordGroupMeasureStep.StopButton getStopButton() {
        return measureStep.getStopButton();
    }

    public BreezeButton getRescanButton() {
        return measureStep.getRescanButton();
    }

    public BreezeButton getNextscanButton() {
        return measureStep.getNextscanButton();
    }

    /**
     * A Conveyor gets the by-length multi conveyor settings; any other mover, null included, falls
     * back to tray settings.
     */
    private MoverMeasureSettings sampleMoverSettingsByType(final SampleMover sampleMover) {
        if (sampleMover instanceof Conveyor) {
            return new ConveyorMeasureSettings.SampleMoverConveyorByLengthMultiSettings(sampleMover);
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
        return RecordMode.Measurement;
    }

    @Override
    public MeasurementTaker.MeasurementStatus getStatus() {
        return measurementTaker.getStatus();
    }

    /**
     * A non-static inner class, so it reads the wizard's current placeSampleStep at call time
     * rather than a value captured when it was built.
     */
    private class GroupRecordMmtCreateAndSaveSettings implements MeasureSaveSettings {

        private final OnMeasurementCallback onMeasurementCallback;

        public GroupRecordMmtCreateAndSaveSettings(final OnMeasurementCallback onMeasurementCallback) {
            this.onMeasurementCallback = onMeasurementCallback;
        }

        @Override
        public boolean byObject() {
            return false;
        }

        @Override
        public boolean shouldSaveMeasurements() {
            return true;
        }

        @Override
        public boolean shouldSaveRawData() {
            return true;
        }

        @Override
        public String getMeasurementName(final Group group) {
            // Before the place-sample step exists, the group supplies its next measurement name
            // instead.
            if (placeSampleStep != null) {
                return placeSampleStep.getMeasurementName();
            } else {
                return group.nextMeasurementName();
            }
        }

        @Override
        public String getComment() {
            return placeSampleStep != null ? placeSampleStep.getComment() : "";
        }

        @Override
        public PPExportBreezeRuntime.ObjectProcessing getObjectProcessing() {
            return PPExportBreezeRuntime.ObjectProcessing.Sequential;
        }

        @Override
        public boolean isCropMeasurement() {
            return false;
        }

        @Override
        public void onMeasurementCallback(final Measurement measurement) {
            // Each logging field is stored as the property "logging/" plus the field name, with
            // its number divided by the depth factor; for example 250 with a factor of 100 stores
            // the formatted 2.5. The save runs inside the loop, once per field.
            if (placeSampleStep != null && placeSampleStep.getLoggingFields().size() > 0) {
                final DepthRegistrationPanel.MeasurementDepthInfo measurementDepthInfo = new DepthRegistrationPanel.MeasurementDepthInfo(measurement);
                for (final BreezeInputField field : placeSampleStep.getLoggingFields()) {
                    measurement.getProperties().setPropertyLocal(
                            "logging/" + field.getName(),
                            DepthRegistrationPanel.format(field.getNumber() / measurementDepthInfo.factor));
                    measurement.save();
                }
            }
            // Runs for every measurement, with or without logging fields, and always after those
            // properties are written.
            onMeasurementCallback.onMeasurement(measurement);
        }

    }

    /**
     * Receives each measurement after its logging properties have been stored and saved.
     */
    public interface OnMeasurementCallback {
        void onMeasurement(Measurement measurement);
    }

}
