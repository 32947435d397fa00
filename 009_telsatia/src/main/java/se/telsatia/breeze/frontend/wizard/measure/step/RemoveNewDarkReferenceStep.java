/*
 * Wizard step shown after a dark reference has been captured. It asks the user to open the light
 * path: turn on the source for X-ray cameras, or remove the lens shutter for other cameras. It
 * also shows the quality rows of the new dark reference. enterStep reads the status from the
 * TakeNewDarkReferenceStep passed in and refreshes the info panel. leaveStep marks the main panel
 * dirty.
 */
package se.telsatia.breeze.frontend.wizard.measure.step;

import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.record.measurement.panel.DescriptionPanel;
import se.telsatia.breeze.hardware.Camera;

public class RemoveNewDarkReferenceStep implements WizardStep {

    private final ViewClass viewClass;
    private final Camera camera;
    private final TakeNewDarkReferenceStep takeNewDarkReferenceStep;
    private final ReferenceInfoPanel infoPanel;
    private final EntryMainPanel mainPanel;


    public RemoveNewDarkReferenceStep(Camera camera, TakeNewDarkReferenceStep takeNewDarkReferenceStep, EntryMainPanel mainPanel) {
        infoPanel = new ReferenceInfoPanel();
        this.camera = camera;
        this.takeNewDarkReferenceStep = takeNewDarkReferenceStep;
        this.mainPanel = mainPanel;
        DescriptionPanel descriptionPanel;
        // X-ray cameras get source wording and other cameras get shutter wording; both use the
        // same image name.
        if (Camera.isXray(camera)) {
            descriptionPanel = new DescriptionPanel("Turn on the source and press next", "RemoveShutter2");
            this.viewClass = new ManualDarkReferenceStep.CameraViewClass(camera, "Turn on source", "Turn on the source", descriptionPanel);
        } else {
            descriptionPanel = new DescriptionPanel("Remove the shutter from the lens", "RemoveShutter2");
            this.viewClass = new ManualDarkReferenceStep.CameraViewClass(camera, "Remove Shutter", "Remove shutter on lens", descriptionPanel);
        }
        this.viewClass.setSubtitle2(camera.formatType());
        descriptionPanel.addOption(infoPanel);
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
        // The status is read on each entry, so the rows reflect the latest capture; a null status
        // hides the info panel.
        infoPanel.update(takeNewDarkReferenceStep.getReferenceStatus(), camera);
    }

    @Override
    public LeaveResult leaveStep(WizardControlCallback wizardControlCallback, boolean b) {
        mainPanel.setDirty(true); // Force it to be dirty because a new dark reference has just been taken
        return LeaveResult.Ok;
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }
}
