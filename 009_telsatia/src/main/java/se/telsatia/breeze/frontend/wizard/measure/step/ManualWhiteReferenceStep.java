/*
 * Wizard step that has the user place a white reference, either at its position on the sample
 * mover or in front of the camera, and captures a manual white reference when "Take" is pressed.
 * It reuses the dark step's skip checkbox and view class. When white intensity is enabled and no
 * dark reference exists for the camera, it captures a dark reference first within the same
 * progress action. The result is kept for ManualRemoveWhiteReferenceStep, which reads it through
 * the generated getter.
 */
package se.telsatia.breeze.frontend.wizard.measure.step;

import lombok.Getter;

import se.telsatia.breeze.backend.measure.MeasurementTaker;
import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
import se.telsatia.breeze.common.util.measure.ReferenceStatus;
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
     * Lombok generates getReferenceStatus(). The value is null until a capture runs in leaveStep.
     */
    @Getter
    private ReferenceStatus referenceStatus;

    public ManualWhiteReferenceStep(WizardStep.WizardControlCallback wizardControlCallback,
                                    MeasurementTaker measurementTaker,
                                    BreezeFrame mainFrame, Camera camera,
                                    MeasureSettings measureSettings,
                                    SampleMover sampleMover) {
        this.measurementTaker = measurementTaker;
        this.mainFrame = mainFrame;
        this.camera = camera;
        this.measureSettings = measureSettings;
        // With no mover, or with a mover that has no white-reference state, the user is told to
        // hold the reference in front of the camera.
        boolean hasWhiteRef = sampleMover != null && sampleMover.hasWhiteRefState();
        DescriptionPanel descriptionPanel = new DescriptionPanel(hasWhiteRef
                ? "Confirm that the white reference is placed at its position on the sample mover"
                : "Place the white reference in front of the camera", "PlaceWhiteReference2");
        viewClass = new ManualDarkReferenceStep.CameraViewClass(camera,"Place White Reference", "Place white reference", descriptionPanel);
        viewClass.setSubtitle2(camera.formatType());
        skipCheckBox = new ManualDarkReferenceStep.SkipReferenceCheckBox("white", wizardControlCallback);
        // The skip option is offered only when a white reference is already stored to use instead.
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
    public WizardStep.NextStyle getNextStyle() {
        // The forward button reads "Take"; the skip checkbox switches it to "Skip" while checked.
        return WizardStep.actionStyle("Take");
    }

    @Override
    public WizardStep.LeaveResult leaveStep(WizardStep.WizardControlCallback wizardControlCallback, boolean next) {
        if (next && isCondition()) {
            return WizardPanel.LeaveProgressAction.createWithCancel(mainFrame, wizardControlCallback,
                    manager -> {
                        // The status of this dark capture is not kept; only the white capture's
                        // status ends up in referenceStatus.
                        if (BreezeProperties.getInstance().useWhiteIntensity() && !ReferenceHelper.hasDarkReference(camera)) {
                            measurementTaker.grabManualDarkReference(manager, camera);
                        }
                        referenceStatus = measurementTaker.grabManualWhiteReference(manager, camera);
                    }
                    , "Taking White Reference");
        } else {
            // Reached on skip, back, or when the step does not apply; marks the reference as taken
            // and lets the wizard move on only when moving forward.
            if (next) {
                measurementTaker.addTookWhiteReference(camera);
                skipCheckBox.skipNext();
            }
            return WizardStep.LeaveResult.Ok;
        }
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }

    @Override
    public boolean isCondition() {
        // Checking skip overrides the settings; otherwise the reference settings decide for this
        // camera.
        if (skipCheckBox.isSelected()) {
            return false;
        }
        return measureSettings.referenceSettings().shouldTakeWhiteReferenceManually(camera);
    }
}
