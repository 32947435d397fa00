/*
 * Provides the shared base for wizards that record from a list of cameras and a sample mover into
 * a group. Subclass constructors must assign measureSettings and then measurementTaker before
 * calling addWhiteAndDarkReferenceStepsAddPlaceSampleStep, because the step builders read both
 * fields. For each camera that method appends five reference steps, then one place-sample step
 * shared by all cameras. The hardware settings panel shows the cameras and the mover, with
 * integration time editable per camera. Recording errors are logged, shown in a dialog and send
 * the wizard back, and finishing also goes back.
 */
package se.telsatia.breeze.frontend.wizard.measure;

import java.util.List;

import se.telsatia.breeze.backend.measure.MeasurementTaker;
import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
import se.telsatia.breeze.backend.measure.settings.ReferenceSettings;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.frontend.client.select.active.ActiveRealtimePanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.main.settings.focus.HardwareRightPanel;
import se.telsatia.breeze.frontend.wizard.Wizard;
import se.telsatia.breeze.frontend.wizard.measure.step.ManualDarkReferenceStep;
import se.telsatia.breeze.frontend.wizard.measure.step.ManualRemoveDarkReferenceStep;
import se.telsatia.breeze.frontend.wizard.measure.step.ManualRemoveWhiteReferenceStep;
import se.telsatia.breeze.frontend.wizard.measure.step.ManualWhiteReferenceStep;
import se.telsatia.breeze.frontend.wizard.measure.step.PlaceSampleStep;
import se.telsatia.breeze.frontend.wizard.measure.step.TakeDarkReferenceStep;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.recorder.BreezeRecorder;
import se.telsatia.breeze.util.Holder;
import se.telsatia.map.common.error.Logg;

public abstract class MeasureWizard extends Wizard {

    /**
     * Assigned only by addWhiteAndDarkReferenceStepsAddPlaceSampleStep, so it is null until that
     * call has run; subclasses read it while building their measure steps.
     */
    protected PlaceSampleStep placeSampleStep;

    /**
     * Each constant's name is passed to BreezeRecorder.RecordMode.valueOf in
     * createMeasurementTaker, so every constant here must have a same-named recorder constant or
     * that call throws IllegalArgumentException.
     */
    public enum RecordMode {
        Measurement, Play,
    }

    private final EntryMainPanel mainPanel;
    private final List<Camera> cameras;
    private final SampleMover mover;
    protected final Group group;
    /**
     * Left null by this constructor; a subclass constructor assigns it after super returns, and
     * createMeasurementTaker and the step builders read it, so it must be set first.
     */
    protected MeasureSettings measureSettings;
    /**
     * Also assigned by the subclass, after measureSettings, and handed to every reference step
     * built below.
     */
    protected MeasurementTaker measurementTaker;

    public MeasureWizard(final BreezeProgress progressManager,
                         final EntryMainPanel mainPanel,
                         final Group group,
                         final BreezeType pageType,
                         final String name,
                         final List<Camera> cameras,
                         final SampleMover mover) {

        super(progressManager, mainPanel.getFrame(), pageType, name, false);
        this.mainPanel = mainPanel;
        this.group = group;
        this.cameras = cameras;
        this.mover = mover;
        getEntryList().setEnabled(false);
    }

    /**
     * One WizardControlCallback is shared by every reference step and the place-sample step. The
     * group argument goes only to PlaceSampleStep and may be null, as the play wizard passes it.
     */
    protected void addWhiteAndDarkReferenceStepsAddPlaceSampleStep(final Group group) {
        final WizardControlCallback wizardControl = createWizardControl();

        for (final Camera camera : cameras) {
            addWhiteAndDarkReferenceSteps(camera, wizardControl);
        }
        // Added after the loop, so it always follows all reference steps; with two cameras the
        // order is ten reference steps, then this step.
        addWizardStep(placeSampleStep = new PlaceSampleStep(
                this,
                wizardControl,
                measureSettings.sampleMoverSettings().sampleMover(),
                group,
                getFrame(),
                getPageType(),
                measureSettings.referenceSettings(),
                cameras));
    }

    private void addWhiteAndDarkReferenceSteps(final Camera camera,
                                               final WizardControlCallback wizardControl) {
        // Built first and kept in a local because the matching remove-dark step below takes it as
        // an argument.
        final ManualDarkReferenceStep manualDarkReferenceStep = new ManualDarkReferenceStep(
                wizardControl,
                measurementTaker,
                getFrame(),
                camera,
                measureSettings);
        addWizardStep(manualDarkReferenceStep);
        addWizardStep(new ManualRemoveDarkReferenceStep(camera,
                                                        measurementTaker,
                                                        manualDarkReferenceStep));
        addWizardStep(new TakeDarkReferenceStep(measurementTaker,
                                                getFrame(),
                                                camera,
                                                measureSettings));
        // Kept in a local for the same reason: the remove-white step needs it. Only the white
        // steps receive the mover.
        final ManualWhiteReferenceStep manualWhiteReferenceStep = new ManualWhiteReferenceStep(
                wizardControl,
                measurementTaker,
                getFrame(),
                camera,
                measureSettings,
                mover);
        addWizardStep(manualWhiteReferenceStep);
        addWizardStep(new ManualRemoveWhiteReferenceStep(
                camera,
                measurementTaker,
                manualWhiteReferenceStep,
                mover));
    }

    /**
     * The panel starts empty except for its main panel and type; update fills in cameras and
     * mover.
     */
    public HardwareRightPanel createHardwareSettingsPanel(final Camera camera) {
        final HardwareRightPanel settingsPanel = new HardwareRightPanel(
                mainPanel,
                HardwareRightPanel.HardwareType.RecordWizard, null);
        updateHardwareSettingsPanel(camera, settingsPanel);
        return settingsPanel;
    }

    public void updateHardwareSettingsPanel(final Camera camera,
                                            final HardwareRightPanel settingsPanel) {
        final ReferenceSettings referenceSettings = measureSettings.referenceSettings();

        // Measure mode is on only in the recording wizard and only when no single camera is given.
        settingsPanel.setMeasure(this instanceof MeasurementRecordWizard && camera == null);
        // Integration time stays editable when the reference cache check is off; when it is on, a
        // camera is editable only if its reference settings require taking all references.
        // Example: check on and shouldTakeAllReferences false gives a read-only integration time.
        final boolean canUpdateIntegrationTime = !BreezeProperties.getInstance().isReferenceCacheIntegrationTimeCheck();
        // A given camera shows only that camera; null shows every camera of this wizard with the
        // same rule.
        if (camera != null) {
            settingsPanel.setCamera(
                    camera,
                    camera.getId(),
                    canUpdateIntegrationTime ||
                    referenceSettings.shouldTakeAllReferences(camera));
        } else {
            for (final Camera c : cameras) {
                settingsPanel.setCamera(
                        c,
                        c.getId(),
                        canUpdateIntegrationTime ||  referenceSettings.shouldTakeAllReferences(c));
            }
        }
        settingsPanel.setSampleMover(mover);
    }

    protected MeasurementTaker createMeasurementTaker(final BreezeProgress progressManager,
                                                      final EntryMainPanel mainPanel) {
        final Holder<MeasurementTaker> measurementTakerHolder = new Holder<>(null);
        final MeasurementTaker measurementTaker = new MeasurementTaker(
                mainPanel,
                new ActiveRealtimePanel.ActiveTablePanel(mainPanel),
                group,
                measureSettings,
                exception -> {
                    Logg.error("Error while recording", exception);
                    BreezeOptionDialog.showErrorDialog(
                            MeasureWizard.this.getFrame(),
                            "Error while recording",
                            exception);
                    backButtonClicked();
                    return true;
                },
                // The wizard's own mode under the recorder's name; analysis runs while recording,
                // as the measure steps show the runtime panel.
                cameras, BreezeRecorder.RecordMode.valueOf(getMode().name()), null,
                BreezeProperties.getInstance().getMultiCameraSetting().mode(),
                BreezeRecorder.RecordAnalyseMode.CONTINUOUS);
        measurementTakerHolder.setValue(measurementTaker);
        return measurementTaker;
    }

    @Override
    protected void cancelWizard() {

    }

    @Override
    protected void finishWizard() {
        // Finishing leaves the wizard the same way the back button does.
        backButtonClicked();
    }

    @Override
    protected String getEntryName(final Object entry) {
        // Appends the measure name to the base entry name; for example a base name "Run" and a
        // measure name "Batch" give "Run - Batch".
        return super.getEntryName(entry) + " - " + getMeasureName();
    }

    protected abstract String getMeasureName();

    /**
     * Called from createMeasurementTaker inside the subclass constructor, so implementations must
     * not depend on fields the subclass sets later.
     */
    protected abstract RecordMode getMode();

    public abstract MeasurementTaker.MeasurementStatus getStatus();

}
