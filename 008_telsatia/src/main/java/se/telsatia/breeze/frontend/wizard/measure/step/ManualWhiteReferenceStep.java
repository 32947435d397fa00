/*
 * Counterpart of the dark reference step for the white reference. It tells the user to place the
 * white reference in front of the camera, or to confirm it sits at its sample mover position, and
 * then either captures it through MeasurementTaker behind a progress dialog or, when skipped,
 * marks it as taken and advances. The skip checkbox and the camera-titled view come from the
 * nested classes of ManualDarkReferenceStep and behave the same way here.
 */
package se.telsatia.breeze.frontend.wizard.measure.step;

import lombok.Getter;

import se.telsatia.breeze.backend.measure.MeasurementTaker;
import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
import se.telsatia.breeze.common.util.measure.ReferenceStatus;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.record.measurement.panel.DescriptionPanel;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceHelper;
import se.telsatia.breeze.frontend.wizard.WizardPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.SampleMover;

public class ManualWhiteReferenceStep implements WizardStep.WizardStepConditional {

    private final MeasurementTaker measurementTaker;
    private final ViewClass viewClass;
    private final BreezeFrame mainFrame;
    private final Camera camera;

    private final MeasureSettings measureSettings;

    private final ManualDarkReferenceStep.SkipReferenceCheckBox skipCheckBox;

    /**
     * Lombok generates getReferenceStatus; the value stays null until the capture lambda in
     * leaveStep has run.
     */
    @Getter
    private ReferenceStatus referenceStatus;

    public ManualWhiteReferenceStep(WizardControlCallback nextButtonCallback, MeasurementTaker measurementTaker, BreezeFrame mainFrame,
                                    Camera camera, MeasureSettings measureSettings, SampleMover sampleMover) {
        this.measurementTaker = measurementTaker;
        this.mainFrame = mainFrame;
        this.camera = camera;
        this.measureSettings = measureSettings;

        // A null mover counts as having no white reference position, so the text asks for the
        // reference to be placed in front of the camera.
        boolean hasWhiteRefState = sampleMover != null && sampleMover.hasWhiteRefState();
        DescriptionPanel descriptionPanel = new DescriptionPanel(hasWhiteRefState ?
                "Confirm that the white reference is placed at its position on the sample mover" :
                "Place the white reference in front of the camera", "PlaceWhiteReference2");

        this.viewClass = new ManualDarkReferenceStep.CameraViewClass(camera, "Place White Reference",
                "Place white reference", descriptionPanel);
        this.viewClass.setSubtitle2(camera.formatType());

        // Built with "white", giving the component name "skipwhite"; it is shown only when a
        // stored white reference exists for this camera.
        skipCheckBox = new ManualDarkReferenceStep.SkipReferenceCheckBox("white", nextButtonCallback);
        if (measureSettings.referenceSettings().hasWhiteReference(camera)) {
            descriptionPanel.addOption(skipCheckBox);
        }
    }

    @Override
    public boolean cleanUp() {
        return true;
    }

    public boolean isCleaned() {
        return true;
    }

    @Override
    public void enterStep() {

    }

    @Override
    public NextStyle getNextStyle() {
        // Starts as "Take"; the checkbox callback changes it to "Skip" while the box is ticked.
        return WizardStep.actionStyle("Take");
    }

    @Override
    public LeaveResult leaveStep(final WizardControlCallback nextButtonCallback, boolean forward) {
        // Going back just leaves. Skipping still marks the white reference as taken and advances
        // the wizard.
        if(!forward) {
            return LeaveResult.Ok;
        }
        // The skip path only records the white reference as taken and does not run the dark
        // pre-capture below.
        if(!isCondition()) {
            // no need to wait for progress
            measurementTaker.addTookWhiteReference(camera);
            skipCheckBox.skipNext();
            return LeaveResult.Ok;
        }
        return WizardPanel.LeaveProgressAction.createWithCancel(mainFrame, nextButtonCallback,
                (manager) -> {
                    // with white intensity, grab a dark reference first if the camera has none
                    if (BreezeProperties.getInstance().useWhiteIntensity() && !ReferenceHelper.hasDarkReference(camera)) {
                        measurementTaker.grabManualDarkReference(manager, camera, SpectralReference.ReferenceType.DarkWr);
                    }
                    referenceStatus = measurementTaker.grabManualWhiteReference(manager, camera);
                },
                "Taking White Reference");
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }

    /**
     * Same rule as the dark step: a ticked box means no capture, otherwise
     * shouldTakeWhiteReferenceManually for this camera decides.
     */
    @Override
    public boolean isCondition() {
        if (skipCheckBox.isSelected()) {
            return false;
        }
        return measureSettings.referenceSettings().shouldTakeWhiteReferenceManually(camera);
    }

}
