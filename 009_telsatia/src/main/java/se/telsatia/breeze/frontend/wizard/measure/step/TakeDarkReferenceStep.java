/*
 * Builds the optional wizard step that captures a dark reference automatically from the camera.
 * The constructor sets up a description panel with a checkbox that writes straight to the stored
 * preference, so the choice takes effect on later runs through isCondition. When the user moves
 * forward, leaveStep runs the grab under a cancellable progress action.
 */
package se.telsatia.breeze.frontend.wizard.measure.step;

import se.telsatia.breeze.backend.measure.MeasurementTaker;
import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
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

	public TakeDarkReferenceStep(MeasurementTaker measurementTaker, BreezeFrame mainFrame, Camera camera, MeasureSettings measureSettings) {
		this.measurementTaker = measurementTaker;
		this.mainFrame = mainFrame;
		this.camera = camera;
		this.measureSettings = measureSettings;
		DescriptionPanel panel = new DescriptionPanel("The dark reference will be taken", null);
		// The checkbox starts from the stored preference, and each toggle saves isSelected at
		// once. Unchecking it makes isCondition return false from then on.
		panel.addOption(showWizardStepCheckBox = new BreezeCheckBox("Always show this step",
				BreezeProperties.getInstance().showDarkReferenceWizardStep()));
		showWizardStepCheckBox.addActionListener(e -> BreezeProperties.getInstance()
				.setShowDarkReferenceWizardStep(showWizardStepCheckBox.isSelected()));
		// Unlike the "new reference" steps, camera.formatType() goes in as a constructor argument
		// here rather than through setSubtitle2.
		viewClass = new ManualDarkReferenceStep.CameraViewClass(camera, "Take Dark Reference", camera.formatType(), panel);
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
	public LeaveResult leaveStep(WizardControlCallback wizardCallback, boolean hasNext) {
		// The capture runs only when hasNext is true. Any other exit returns Ok without touching
		// the camera.
		if (hasNext) {
			Logg.debug("Taking dark reference wizard step");
			return WizardPanel.LeaveProgressAction.createWithCancel(mainFrame, wizardCallback,
					(manager) -> measurementTaker.grabManualDarkReference(manager, camera),
					"Taking Dark Reference");
		}
		return LeaveResult.Ok;
	}

	@Override
	public ViewClass getViewClass() {
		return viewClass;
	}

	@Override
	public boolean isCondition() {
		// Both checks must hold: the user preference is on and the reference settings ask for an
		// automatic dark reference for this camera.
		return BreezeProperties.getInstance().showDarkReferenceWizardStep() && measureSettings.referenceSettings().shouldTakeDarkReferenceAutomatically(camera);
	}
}
