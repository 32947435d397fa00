/*
 * Wizard step shown after a white reference has been captured. It asks the user to remove the
 * white reference and shows the new reference's quality rows with a View button. When a sample
 * mover is supplied, entering the step moves it to its return position and leaving calls
 * exitWhiteRefState; both calls are skipped when the mover is null. Leaving the step always marks
 * the main panel dirty.
 */
package se.telsatia.breeze.frontend.wizard.measure.step;

import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.record.measurement.panel.DescriptionPanel;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceHelper;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.SampleMover;

public class RemoveNewWhiteReferenceStep implements WizardStep {
    private final ViewClass viewClass;
    private final Camera camera;
    private final TakeNewWhiteReferenceStep takeNewWhiteReferenceStep;
    private final ReferenceInfoPanel infoPanel;
    private final BreezeMainPanel mainPanel;
    /**
     * Optional; null when there is no sample mover, and every use checks for that.
     */
    private final SampleMover mover;

    public RemoveNewWhiteReferenceStep(Camera camera, TakeNewWhiteReferenceStep takeNewWhiteReferenceStep, BreezeMainPanel mainPanel, SampleMover mover) {
        infoPanel = new ReferenceInfoPanel();
        this.camera = camera;
        this.mainPanel = mainPanel;
        this.mover = mover;
        this.takeNewWhiteReferenceStep = takeNewWhiteReferenceStep;
        DescriptionPanel descriptionPanel = new DescriptionPanel("White reference has been taken. Remove the white reference from the camera", "RemoveWhiteReference2");
        // Reuses the camera view class defined in ManualDarkReferenceStep, with wording for
        // removing the white reference.
        this.viewClass = new ManualDarkReferenceStep.CameraViewClass(camera, "Remove White Reference", "Remove white reference", descriptionPanel);
        viewClass.setSubtitle2(camera.formatType());
        descriptionPanel.addOption(infoPanel);

        // The View button opens the references for this step's camera through ReferenceHelper.
        descriptionPanel.addOptionNoFill(EntryMainHelper.createSmallTextButton(
                "View", () -> ReferenceHelper.viewReferences(mainPanel, camera)));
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
        if (mover != null) {
            mover.moveToReturnPosition(camera);
        }
        // The status is fetched from the capture step on each entry, after any mover call, so the
        // rows show the latest white reference.
        infoPanel.update(takeNewWhiteReferenceStep.getReferenceStatus(), camera);
    }

    @Override
    public LeaveResult leaveStep(WizardControlCallback wizardControlCallback, boolean b) {
        if (mover != null) {
            mover.exitWhiteRefState();
        }
        // The dirty flag is set on every leave, whether or not a mover is present.
        mainPanel.setDirty(true);

        return LeaveResult.Ok;
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }
}
