/*
 * Guides the user to cover the lens with the shutter and then captures a dark reference. enterStep
 * first moves the optional sample mover into its white-reference state. A forward leave runs
 * ReferenceHelper.takeDarkReference under a cancellable progress action and keeps the returned
 * status for callers to read through the getter.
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

public class TakeNewDarkReferenceStep implements WizardStep {

    private final ViewClass viewClass;
    private final BreezeFrame frame;
    private final Camera camera;
    /**
     * Stays null until a forward leaveStep has run the capture. Each later forward leave replaces
     * it.
     */
    @Getter
    private ReferenceStatus referenceStatus;
    private final SampleMover mover;

    public TakeNewDarkReferenceStep(BreezeFrame frame, Camera camera, SampleMover mover, boolean isDarkFirst) {
        this.frame = frame;
        this.camera = camera;
        this.mover = mover;
        String info = "";
        // With isDarkFirst set, the description gets a leading line, so it reads "A dark refence
        // will always be taken before a white reference.\nTo take a dark reference, ...".
        if (isDarkFirst) {
            info = "A dark refence will always be taken before a white reference.\n";
        }
        viewClass = new ManualDarkReferenceStep.CameraViewClass(camera, "Place Shutter", "Place shutter on lens",
                new DescriptionPanel(info + "To take a dark reference, place the shutter on the lens",
                        "PlaceShutter2"));
        viewClass.setSubtitle2(camera.formatType());
    }

    @Override
    public void enterStep() {
        // The mover is optional: with null, nothing moves before the shutter prompt.
        if (mover != null) {
            mover.enterWhiteRefState(camera);
        }
    }

    @Override
    public NextStyle getNextStyle() {
        return WizardStep.actionStyle("Take");
    }

    @Override
    public LeaveResult leaveStep(WizardControlCallback wizardCallback, boolean hasNext) {
        // Moving backward returns Ok, so the stored referenceStatus stays as it was.
        if (hasNext) {
            return WizardPanel.LeaveProgressAction.createWithCancel(frame, wizardCallback,
                    (manager) -> referenceStatus = ReferenceHelper.takeDarkReference(manager, camera),
                    "Taking Dark Reference");
        }
        return LeaveResult.Ok;
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }

    @Override
    public boolean cleanUp() {
        return true;
    }

    public boolean isCleaned() {
        return true;
    }
}
