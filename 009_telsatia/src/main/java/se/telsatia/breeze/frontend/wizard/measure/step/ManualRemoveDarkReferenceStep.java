/*
 * Wizard step shown after the dark capture that asks the user to undo it, by turning the source
 * back on or removing the shutter, and shows the captured reference status. It does no work of its
 * own on leave. Its visibility follows ManualDarkReferenceStep.isCondition, and its info panel is
 * refreshed from that step's status each time it is entered, so it must be built with the dark
 * step for the same camera.
 */
package se.telsatia.breeze.frontend.wizard.measure.step;

import se.telsatia.breeze.backend.measure.MeasurementTaker;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.record.measurement.panel.DescriptionPanel;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceHelper;
import se.telsatia.breeze.hardware.Camera;

public class ManualRemoveDarkReferenceStep implements WizardStep.WizardStepConditional {

    private final ViewClass viewClass;
    private final ManualDarkReferenceStep manualDarkReferenceStep;
    private final Camera camera;
    private final ReferenceInfoPanel infoPanel = new ReferenceInfoPanel();

    public ManualRemoveDarkReferenceStep(Camera camera, MeasurementTaker measurementTaker,
                                         ManualDarkReferenceStep manualDarkReferenceStep) {
        this.camera = camera;
        this.manualDarkReferenceStep = manualDarkReferenceStep;
        DescriptionPanel descriptionPanel;
        if (Camera.isXray(camera)) {
            descriptionPanel = new DescriptionPanel("Turn on the source and press next", "RemoveShutter2");
            viewClass = new ManualDarkReferenceStep.CameraViewClass(camera,"Turn on source", "Turn on the source", descriptionPanel);
        } else {
            descriptionPanel = new DescriptionPanel("Remove the shutter from the lens", "RemoveShutter2");
            viewClass = new ManualDarkReferenceStep.CameraViewClass(camera,"Remove Shutter", "Remove shutter on lens", descriptionPanel);
        }
        viewClass.setSubtitle2(camera.formatType());
        descriptionPanel.addOption(infoPanel);
        // The View button opens the stored references of this camera over the measurement taker's
        // main panel.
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
        // The status is read on entry rather than in the constructor because the dark step only
        // sets it during its own leaveStep; it is null when no capture has run.
        infoPanel.update(manualDarkReferenceStep.getReferenceStatus(), camera);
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
        // Shown only when the dark step actually captures, that is, when skip is unchecked and the
        // settings ask for a manual dark reference.
        return manualDarkReferenceStep.isCondition();
    }
}
