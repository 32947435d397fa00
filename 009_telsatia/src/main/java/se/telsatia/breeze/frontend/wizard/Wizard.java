/*
 * Runs a step-by-step wizard over an entry list. Registered steps are filtered by their conditions
 * into an active list, numbered, and shown as entries. Every move follows one pattern: the current
 * step's leaveStep may veto it, then enterStep activates the target, selects its entry and records
 * it as current. Steps control the buttons and navigation through a WizardControlCallback, and
 * subclasses supply finishWizard and cancelWizard.
 */
package se.telsatia.breeze.frontend.wizard;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.TextIcon;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.map.common.error.Logg;

public abstract class Wizard extends EntryMainPanel implements WizardInterface {

	/**
	 * Holds every registered step, while wizardSteps holds the subset whose conditions hold,
	 * rebuilt by setupEntryList.
	 */
	private final List<WizardStep> allWizardSteps = new ArrayList<>();
	private final List<WizardStep> wizardSteps = new ArrayList<>();
	private WizardStep currentStep;
	private final BreezeButton previousButton = createPreviousButton();
	private final boolean showPreviousButtonByDefault;

	public Wizard(BreezeProgress progressManager, BreezeFrame frame, BreezeType pageType, String title, boolean showPreviousButtonByDefault) {
		super(frame, pageType, title, "Next", false, true, 380);
		this.showPreviousButtonByDefault = showPreviousButtonByDefault;
	}

	@Override
	protected int getMainHeight() {
		return 100;
	}

	@Override
	public Color getImageBgColor() {
		return BreezeTheme.getInstance().getImage2Background();
	}

	private BreezeButton createPreviousButton() {
		BreezeButton.BreezeRectangleButton button = new BreezeButton.BreezeRectangleButton();
		button.setText("Previous");
		button.setName("previous");
		button.setBackground(getPageColor());
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				previousButtonClicked();
			}
		});
		return button;
	}

	/**
	 * Re-evaluates the conditions and numbers each step by its position in the active list. For
	 * example, with three steps where the second's condition is false, the third gets icon 2.
	 */
	private void setupEntryList() {
		wizardSteps.clear();
		List<ViewClass> viewClassList = new ArrayList<>();
		for (WizardStep step : allWizardSteps) {
			if (step instanceof WizardStep.WizardStepConditional) { // continue if not meet this condition
				WizardStep.WizardStepConditional wsc = (WizardStep.WizardStepConditional) step;
				if (!wsc.isCondition())
					continue;
			}
			ViewClass viewClass = step.getViewClass();
			wizardSteps.add(step);
			viewClassList.add(viewClass);
			viewClass.setIcon(new TextIcon(wizardSteps.size(), getPageColor()));
		}
		setLists(viewClassList, viewClassList, "Wizard");
		if (viewClassList.size() > 0) {
			selectEntry(viewClassList.get(0));
		}
	}

	@Override
	protected void addCustomButton() {
		addRight2Button(previousButton);
	}

	@Override
	protected void nextButtonClicked(Object selected) {
		moveToNextStep(true);
	}

	/**
	 * indexOf(null) is -1, so with no current step this enters step 0. On the last step,
	 * leaveStep(forward=true) runs whatever leaveCurrent is, and only an ok result disables Next
	 * and finishes. Otherwise, passing false skips leaveStep.
	 */
	public void moveToNextStep(boolean leaveCurrent) {
		int nextStepIndex = wizardSteps.indexOf(currentStep) + 1;
		if (nextStepIndex >= wizardSteps.size()) {
			if (currentStep.leaveStep(createWizardControl(), true).ok()) {
				enabledNextButton(false);
				finishWizard();
			}
		} else {
			WizardStep nextWizardStep = wizardSteps.get(nextStepIndex);
			if (leaveCurrent)
				leaveCurrentAndEnterNewStep(nextWizardStep, true);
			else
				enterStep(nextWizardStep);
		}
	}

	private void previousButtonClicked() {
		int currentIndex = wizardSteps.indexOf(currentStep);
		int previousIndex = currentIndex - 1;
		// At index 0 there is no earlier step, so only a warning is logged.
		if (previousIndex < 0) {
			Logg.warn("Trying to step to previous from first wizard page");
		} else {
			WizardStep previousWizardStep = wizardSteps.get(previousIndex);
			leaveCurrentAndEnterNewStep(previousWizardStep, false);
		}
	}

	protected abstract void cancelWizard();
	protected abstract void finishWizard();

	@Override
	public void backButtonClicked() {
		// The leave result is ignored, so cancelling always proceeds.
		currentStep.leaveStep(createWizardControl(), false);
		cancelWizard();
		super.backButtonClicked();
	}

	private void leaveCurrentAndEnterNewStep(WizardStep newWizardStep, boolean forward) {
		if (currentStep != null)
			if (!currentStep.leaveStep(createWizardControl(), forward).ok())
				return;
		enterStep(newWizardStep);
	}

	public void enterStep(WizardStep newWizardStep) {
		newWizardStep.enterStep();
		int newStepIndex = wizardSteps.indexOf(newWizardStep);
		// Previous is visible only from the second active step onward, and only when shown by
		// default.
		createWizardControl().setPreviousVisible(showPreviousButtonByDefault && newStepIndex > 0);
		selectEntry(newWizardStep.getViewClass());
		currentStep = newWizardStep;
	}

	/**
	 * Needs at least one step whose condition holds, because it enters index 0 of the rebuilt
	 * list.
	 */
	public void enterFirstStep() {
		setupEntryList();
		enterStep(wizardSteps.get(0));
	}

	/**
	 * Each addition rebuilds the active list. When that list holds exactly one step, the step is
	 * entered through the leave-then-enter path.
	 */
	protected void addWizardStep(WizardStep wizardStep) {
		allWizardSteps.add(wizardStep);
		setupEntryList();
		if (wizardSteps.size() == 1) {
			leaveCurrentAndEnterNewStep(wizardSteps.get(0), false);
		}
	}

	/**
	 * Returns a new callback on each call. leaveWithControl and enterNextStepWithoutLeave both
	 * advance without calling leaveStep, and setEnabled toggles Next and Previous together.
	 */
	protected WizardControlCallback createWizardControl() {
		return new WizardControlCallback() {
			@Override
			public void leaveWithControl() {
				moveToNextStep(false);
			}

			@Override
			public void setNextText(String text) {
				Wizard.this.setNextText(text);
			}

			@Override
			public void setEnabled(boolean enabled) {
				enabledNextButton(enabled);
				previousButton.setEnabled(enabled);
			}

			@Override
			public void resetText() {
				Wizard.this.setNextText("Next");
				previousButton.setText("Previous");
			}

			@Override
			public void setPreviousText(String text) {
				previousButton.setText(text);
			}

			@Override
			public void setPreviousVisible(boolean visible) {
				previousButton.setVisible(visible);
			}

			@Override
			public void enterNextStepWithoutLeave() {
				moveToNextStep(false);
			}

			@Override
			public void restart() {
				enterFirstStep();
			}
		};
	}

	/**
	 * Groups are shown as "parent / group", and any other entry data uses its toString.
	 */
	public static String getEntryDataName(Object entryData) {
		if (entryData instanceof Group) {
			Group group = (Group) entryData;
			return group.getParent() + " / " + group;
		}
		return entryData.toString();
	}

	/**
	 * Adds control of the Next and Previous buttons, plus a restart that rebuilds the list and
	 * re-enters the first step.
	 */
	public interface WizardControlCallback extends WizardStep.WizardControlCallback {
		void setNextText(String text);

		void setPreviousText(String text);

		void setEnabled(boolean enabled);

		void setPreviousVisible(boolean visible);

		void resetText();

		void enterNextStepWithoutLeave();

		void restart();
	}
}
