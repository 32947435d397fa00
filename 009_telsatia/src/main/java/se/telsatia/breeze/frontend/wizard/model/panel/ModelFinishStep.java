/*
 * Final wizard step, shown under "Approve" and "Save model", that displays the given text in a
 * description panel. Entering the step does nothing, going back resets the control's text, and
 * leaving always succeeds. addOption adds components to that same panel.
 */
package se.telsatia.breeze.frontend.wizard.model.panel;

import javax.swing.JComponent;

import se.telsatia.breeze.frontend.common.pp.PPClass;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.WizardPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;

public class ModelFinishStep implements WizardStep {
	/**
	 * Assigned inside the ViewClass constructor call, so addOption reaches the panel that is
	 * actually shown.
	 */
	PPDescriptionPanel descriptionPanel;
	private final ViewClass viewClass;

	public ModelFinishStep(String text, PPClass ppclass) {
		viewClass = new ViewClass(
			"Approve",
			"Save model",
			descriptionPanel = new PPDescriptionPanel(text),
			ppclass
			);
	}

	@Override
	public void enterStep() {
	}

	@Override
	public LeaveResult leaveStep(WizardStep.WizardControlCallback control, boolean forward) {
		if (!forward) control.resetText();

		return LeaveResult.Ok;
	}

	@Override
	public boolean cleanUp() {
		return true;
	}

	public boolean isCleaned() {
		return true;
	}

	@Override
	public ViewClass getViewClass() {
		return viewClass;
	}

	public void addOption(JComponent component) {
		descriptionPanel.addOption(component);
	}
}
