/*
 * Asks the user to place the white reference in front of the camera and then captures it through
 * ReferenceHelper.takeWhiteReference. The capture gets the camera and the optional sample mover,
 * and its status is kept for the getter. The Next button is styled as an action labelled "Take".
 */
package se.telsatia.breeze.frontend.wizard.measure.step;

import lombok.Getter;

import se.telsatia.breeze.common.util.measure.ReferenceStatus;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.record.measurement.panel.DescriptionPanel;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceHelper;
import se.telsatia.breeze.frontend.wizard.WizardPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.SampleMover;

public class TakeNewWhiteReferenceStep implements WizardStep {

    private final Camera camera;
    private final BreezeFrame frame;
    private final ViewClass viewClass;
    /**
     * Passed unchanged to takeWhiteReference. Unlike the dark step, enterStep does not move it.
     */
    private final SampleMover mover;
    @Getter
    private ReferenceStatus referenceStatus;

    public TakeNewWhiteReferenceStep(BreezeFrame frame, Camera camera, SampleMover mover) {
        this.frame = frame;
        this.camera = camera;
        this.mover = mover;

        DescriptionPanel panel = new DescriptionPanel("Place the white reference in front of the camera",
                "PlaceWhiteReference2");
        viewClass = new ManualDarkReferenceStep.CameraViewClass(camera, "Place White Reference", "Place white reference",
                panel);
        viewClass.setSubtitle2(camera.formatType());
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
        return WizardStep.actionStyle("Take");
    }

    /**
     * hasNext is not checked, so every leave, forward or backward, starts the white-reference
     * capture and overwrites referenceStatus.
     */
    @Override
    public LeaveResult leaveStep(WizardControlCallback wizardCallback, boolean hasNext) {
        return WizardPanel.LeaveProgressAction.createWithCancel(frame, wizardCallback,
                (manager) -> referenceStatus = ReferenceHelper.takeWhiteReference(manager, camera, mover, true),
                "Taking White Reference");
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }
}
