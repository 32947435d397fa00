/*
 * Wizard step that follows the white capture, shows its reference status and lets the user open
 * the stored references. Its visibility mirrors ManualWhiteReferenceStep.isCondition, its info
 * panel is refreshed from that step's status on each entry, and leaving never fails.
 */
package se.telsatia.breeze.frontend.wizard.measure.step;

import se.telsatia.breeze.backend.measure.MeasurementTaker;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.record.measurement.panel.DescriptionPanel;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceHelper;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.SampleMover;

public class ManualRemoveWhiteReferenceStep implements WizardStep.WizardStepConditional {

    private final ViewClass viewClass;
    private final ManualWhiteReferenceStep manualWhiteReferenceStep;
    private final Camera camera;
    private final ReferenceInfoPanel infoPanel = new ReferenceInfoPanel();

    public ManualRemoveWhiteReferenceStep(Camera camera, MeasurementTaker measurementTaker,
                                          ManualWhiteReferenceStep manualWhiteReferenceStep,
                                         SampleMover sampleMover) {
        this.camera = camera;
        this.manualWhiteReferenceStep = manualWhiteReferenceStep;
        // A null mover counts as having no white-reference state, so the text then also asks the
        // user to remove the reference from the camera. A mover with such a state only gets the
        // capture confirmed.
        boolean hasWhiteRef = sampleMover != null && sampleMover.hasWhiteRefState();
        DescriptionPanel descriptionPanel = new DescriptionPanel(hasWhiteRef
                ? "White reference has been captured"
                : "White reference has been captured. Remove the white reference from the camera", "RemoveWhiteReference2");
        viewClass = new ManualDarkReferenceStep.CameraViewClass(camera,"Remove White Reference", "Remove white reference", descriptionPanel);
        viewClass.setSubtitle2(camera.formatType());
        descriptionPanel.addOption(infoPanel);
        // Opens the stored references of this camera over the measurement taker's main panel.
        descriptionPanel.addOptionNoFill(EntryMainHelper.createSmallTextButton("View", () -> {
            ReferenceHelper.viewReferences(measurementTaker.getMainPanel(), camera);
        }));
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
        // Read on entry because the white step sets the status only while leaving; it is null if
        // no capture ran.
        infoPanel.update(manualWhiteReferenceStep.getReferenceStatus(), camera);
    }

    @Override
    public WizardStep.LeaveResult leaveStep(WizardStep.WizardControlCallback wizardControlCallback, boolean next) {
        return WizardStep.LeaveResult.Ok;
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }

    @Override
    public boolean isCondition() {
        // Uses the same condition as the capture step, so this step appears only when a white
        // reference is captured.
        return manualWhiteReferenceStep.isCondition();
    }
}
