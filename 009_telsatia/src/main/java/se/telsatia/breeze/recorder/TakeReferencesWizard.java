/*
 * Builds a wizard of reference-capture steps for the given cameras, handling them one camera at a
 * time in list order. Each camera gets five steps: a manual dark reference, a removal step linked
 * to it, an automatic dark reference, a manual white reference, and a removal step linked to that
 * one. A single control callback is shared by every manual step. Finishing the wizard runs the
 * caller's callback before the base class finishes.
 */
package se.telsatia.breeze.recorder;

import java.util.List;

import se.telsatia.breeze.backend.measure.MeasurementTaker;
import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.wizard.WizardPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.ManualDarkReferenceStep;
import se.telsatia.breeze.frontend.wizard.measure.step.ManualRemoveDarkReferenceStep;
import se.telsatia.breeze.frontend.wizard.measure.step.ManualRemoveWhiteReferenceStep;
import se.telsatia.breeze.frontend.wizard.measure.step.ManualWhiteReferenceStep;
import se.telsatia.breeze.frontend.wizard.measure.step.TakeDarkReferenceStep;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep.WizardControlCallback;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.SampleMover;

public class TakeReferencesWizard extends WizardPanel {

	private final Runnable onFinish;
	private final BreezeType pageType;

	public TakeReferencesWizard(BreezeProgress progressManager, BreezeMainPanel mainPanel, Group group,
			BreezeType pageType, String title, List<Camera> cameras, SampleMover mover,
			MeasurementTaker measurementTaker, MeasureSettings measureSettings, Runnable onFinish) {
		super(mainPanel.getFrame(), title, false);
		this.onFinish = onFinish;
		this.pageType = pageType;
		// Created once, so the manual steps of all cameras report to the same callback.
		final WizardControlCallback wizardControl = createWizardControl();

		// With two cameras, ten steps are added, and all of the first camera's steps come before
		// any of the second's.
		for (Camera camera : cameras) {
			addWhiteAndDarkReferenceSteps(camera, wizardControl, measurementTaker, measureSettings, mover);
		}
	}

	private void addWhiteAndDarkReferenceSteps(Camera camera, WizardControlCallback wizardControl,
			MeasurementTaker measurementTaker, MeasureSettings measureSettings, SampleMover mover) {
		ManualDarkReferenceStep manualDarkReferenceStep = new ManualDarkReferenceStep(wizardControl, measurementTaker,
				getFrame(), camera, measureSettings);
		addWizardStep(manualDarkReferenceStep);
		// Gets the exact manual step instance built above, which ties the removal step to this
		// camera's dark step.
		addWizardStep(new ManualRemoveDarkReferenceStep(camera, measurementTaker, manualDarkReferenceStep));
		addWizardStep(new TakeDarkReferenceStep(measurementTaker, getFrame(), camera, measureSettings));

		ManualWhiteReferenceStep manualWhiteReferenceStep = new ManualWhiteReferenceStep(wizardControl,
				measurementTaker, getFrame(), camera, measureSettings, mover);
		addWizardStep(manualWhiteReferenceStep);
		// Unlike the dark removal step, this one also receives the sample mover.
		addWizardStep(new ManualRemoveWhiteReferenceStep(camera, measurementTaker, manualWhiteReferenceStep, mover));

	}

	@Override
	public BreezeType getPageType() {
		return pageType;
	}

	@Override
	protected void finishWizard() {
		// Runs before the base finish. A null onFinish would throw here, so super.finishWizard()
		// would not be reached.
		onFinish.run();
		super.finishWizard();
	}
}
