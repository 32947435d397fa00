/*
 * Wizard step that tells the user a dark reference will be taken and captures it when the user
 * moves forward. The constructor builds the step's view: a description with a checkbox that stores
 * in BreezeProperties whether this step should be shown. isCondition combines that preference with
 * the measurement settings to decide whether the wizard includes the step. Leaving forward starts
 * a cancellable progress action that grabs a manual dark reference of the configured type; going
 * back captures nothing.
 */
package se.telsatia.breeze.frontend.wizard.measure.step;

import se.telsatia.breeze.backend.measure.MeasurementTaker;
import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.record.measurement.panel.DescriptionPanel;
import se.telsatia.breeze.frontend.wizard.WizardPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.map.common.error.Logg;

public class TakeDarkReferenceStep implements WizardStep.WizardStepConditional {

    private final MeasurementTaker measurementTaker;
    private final BreezeFrame mainFrame;
    private final ViewClass viewClass;
    private final BreezeCheckBox showWizardStepCheckBox;
    private final Camera camera;
    private final MeasureSettings measureSettings;
    private final SpectralReference.ReferenceType type;

    public TakeDarkReferenceStep(MeasurementTaker measurementTaker, BreezeFrame mainFrame, Camera camera, MeasureSettings measureSettings, SpectralReference.ReferenceType type) {
        this.measurementTaker = measurementTaker;
        this.mainFrame = mainFrame;
        this.camera = camera;
        this.measureSettings = measureSettings;
        this.type = type;
        DescriptionPanel descriptionPanel = new DescriptionPanel("The dark reference will be taken", null);

        showWizardStepCheckBox = new BreezeCheckBox("Always show this step", BreezeProperties.getInstance().showDarkReferenceWizardStep());
        // Each toggle writes the preference immediately, and the checkbox starts from the stored
        // value.
        showWizardStepCheckBox.addActionListener(ev -> BreezeProperties.getInstance().setShowDarkReferenceWizardStep(showWizardStepCheckBox.isSelected()));
        descriptionPanel.addOption(showWizardStepCheckBox);

        // The view reuses ManualDarkReferenceStep's CameraViewClass, titled for this step and
        // given the camera's format type.
        viewClass = new ManualDarkReferenceStep.CameraViewClass(camera, "Take Dark Reference", camera.formatType(), descriptionPanel);
    }

    /**
     * The step holds no resources, so cleanup always reports success.
     */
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
    public WizardStep.LeaveResult leaveStep(WizardStep.WizardControlCallback controlCallback, boolean isNext) {
        if (isNext) {
            Logg.debug("Taking dark reference wizard step");
            // The grab runs inside a progress action that offers cancel, and that action's result
            // becomes the step's LeaveResult.
            return WizardPanel.LeaveProgressAction.createWithCancel(mainFrame, controlCallback,
                    manager -> measurementTaker.grabManualDarkReference(manager, camera, type), "Taking Dark Reference");
        } else {
            return WizardStep.LeaveResult.Ok;
        }
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }

    @Override
    public boolean isCondition() {
        // Both must be true: the user preference and the settings saying the dark reference is
        // taken automatically for this camera. Unchecking the box therefore drops the step on
        // later runs.
        return BreezeProperties.getInstance().showDarkReferenceWizardStep() && measureSettings.referenceSettings().shouldTakeDarkReferenceAutomatically(camera);
    }
}
