package se.telsatia.breeze.frontend.wizard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.Breeze;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryTabPanel;
import se.telsatia.breeze.frontend.common.entry.MainCardPanel;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.pp.TextIcon;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeProgressBar;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep.LeaveResult;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep.WizardControlCallback;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.main.Project_GUI;

/**
 * GUI for a Wizard style interface Wizard step are represented by a presentation
 * panel associated with a ViewClass. Each step can do lengthy background "leave
 * work" and control when/if the Wizard moves to next step or returns to
 * previous step.
 *
 */
public abstract class WizardPanel extends BreezeMainPanel {
	/**
	 * Progress is counted in half-steps. With N steps the maximum is 2N and step i shows 2i+1, the
	 * midpoint of its segment.
	 */
	private final BreezeProgressBar progressBar = new BreezeProgressBar();
	/**
	 * allWizardSteps holds every registered step. wizardSteps is rebuilt from it on each
	 * enterFirstStep and leaves out conditional steps whose condition is false.
	 */
	private final List<WizardStep> allWizardSteps = new ArrayList<>();
	private final List<WizardStep> wizardSteps = new ArrayList<>();

	// Panel holding the step specific buttons
	private final JPanel buttonsPanel = new JPanel(new GridBagLayout());
	private WizardStep currentStep;
	private final JPanel stepLabelsPanel;
	private final BreezeButton previousButton;
	private final BreezeButton nextButton;
	private final MainCardPanel centerPanel;
	private Project_GUI evinceProject;

	// Main state control callback making it possible for WizardSteps to do
	// lengthy "leave work" and control if Wizard moves to next step or returns
	// to previous
	private final WizardControlCallback control = createWizardControl();

	/**
	 * Constructor setting overall layout
	 *
	 * @param frame                 the active frame
	 * @param title                 Wizard title
	 * @param showPreviousButton    if Previous button is shown
	 */
	public WizardPanel(BreezeFrame frame, String title, boolean showPreviousButton) {
		super(frame);

		Color panelBackground = BreezeTheme.getInstance().getPanelBackground();

		// Progress bar on top
		progressBar.setStringPainted(false);
		// Height is fixed at 5 px while the width keeps the preferred value, so the bar is a thin
		// strip above the step labels.
		progressBar.setPreferredSize(new Dimension((int) progressBar.getPreferredSize().getWidth(), 5));
		progressBar.setMinimumSize(new Dimension((int) progressBar.getPreferredSize().getWidth(), 5));
		progressBar.setForeground(BreezeTheme.getInstance().getProgressBarColor());
		progressBar.setBackground(panelBackground);

		// Step label
		stepLabelsPanel = new JPanel();
		stepLabelsPanel.setLayout(new BoxLayout(stepLabelsPanel, BoxLayout.X_AXIS));
		stepLabelsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		stepLabelsPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
		stepLabelsPanel.setBackground(panelBackground);

		// Add title header
		GridBagConstraints c = new GridBagConstraints();
		// Each row's gridy is the current component count, so rows stack in the order they are
		// added.
		c.gridy = getComponentCount();
		c.fill = GridBagConstraints.BOTH;
		add(new BreezeOptionDialog.TopPanel(title, () -> exitWizard(false)), c);

		JPanel progressPanel = new JPanel(new BorderLayout());
		progressPanel.add(progressBar, BorderLayout.NORTH);
		progressPanel.add(stepLabelsPanel, BorderLayout.SOUTH);
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.gridy = getComponentCount();
		add(progressPanel, c);

		// Center panel dominates main pane
		centerPanel = new MainCardPanel();
		c = new GridBagConstraints();
		c.gridy = getComponentCount();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1f;
		c.weighty = 1f;
		add(centerPanel, c);

		// Components in buttons panel pane

		// Right button group - custom buttons
		JPanel rightButtonPanel = new JPanel(new BorderLayout());
		rightButtonPanel.setPreferredSize(new Dimension(0, 55));
		rightButtonPanel.setMinimumSize(new Dimension(0, 55));
		rightButtonPanel.setOpaque(false);

		// Left part is buttons group
		buttonsPanel.setOpaque(false);
		rightButtonPanel.add(buttonsPanel, BorderLayout.CENTER);

		// Right part is navigation buttons
		JPanel navigatePanel = new JPanel(new GridBagLayout());
		navigatePanel.setOpaque(false);
		c = new GridBagConstraints();
		c.gridx = navigatePanel.getComponentCount();
		c.insets = new Insets(0, 0, 0, 20);
		navigatePanel.add(
				EntryMainHelper.createTextButton("Cancel", "cancel", () -> cancelWizard()), c);
		c = new GridBagConstraints();
		c.gridx = navigatePanel.getComponentCount();
		c.insets = new Insets(0, 0, 0, 0);
		previousButton = EntryMainHelper.createTextButton("Previous", "previous",
				() -> previousStep());
		navigatePanel.add(previousButton, c);
		previousButton.setVisible(showPreviousButton);
		c = new GridBagConstraints();
		c.gridx = navigatePanel.getComponentCount();
		c.insets = new Insets(0, 10, 0, 0);
		nextButton = EntryMainHelper.createTextButton("Next", "next",
				() -> moveToNextStep(true));
		// Next stays disabled until the entered step's panel reports its content ready.
		nextButton.setEnabled(false);
		navigatePanel.add(nextButton, c);

		rightButtonPanel.add(navigatePanel, BorderLayout.EAST);

		// Add the navigation panel to the Wizard
		c = new GridBagConstraints();
		c.gridy = getComponentCount();
		c.insets = new Insets(0, 10, 5, 10);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.EAST;
		add(rightButtonPanel, c);

		setBackground(panelBackground);
	}

	@Override
	public void addRightButton(JComponent component) {
		EntryMainHelper.addComponent(buttonsPanel, component);
	}

	/**
	 * On Cancel, override for specific behavior if needed
	 */
	protected void cancelWizard() {
		closeWizard();
	}

	@Override
	public void cleanUp() {
		cleanUpSteps();
		super.cleanUp();
	}

	private void cleanUpSteps() {
		// Only the active steps are cleaned. Registered steps skipped by a condition are not.
		for (WizardStep s : wizardSteps) {
			s.cleanUp();
		}
	}

	/**
	 * On Finish, override for specific behavior if needed
	 */
	protected void finishWizard() {
		closeWizard();
	}

	/**
	 * The project is closed and the steps cleaned before the page is removed from the frame.
	 */
	protected void closeWizard() {
		closeEvinceProject();
		cleanUpSteps();
		frame.removePage(this);
	}

	public void exitWizard(boolean finish) {
		if (finish) {
			finishWizard();
		} else {
			cancelWizard();
		}
	}

	/**
	 * Get the name of the entry evaluated in the Wizard
	 *
	 * @param entry the object evaluated in wizard
	 * @return the entry name
	 */
	protected String getEntryName(Object entry) {
		return "N/A";
	}

	/**
	 * Set up registered lists of steps using all given ViewClasses
	 *
	 * @param viewClasses the views, one step each
	 */
	protected void setLists(List<ViewClass> viewClasses) {
		// Replaces all registered steps, one generic step per view. The active list is rebuilt
		// only when enterFirstStep runs.
		allWizardSteps.clear();
		for (ViewClass viewClass : viewClasses) {
			addWizardStep(new WizardStep() {
				@Override
				public ViewClass getViewClass() {
					return viewClass;
				}

				@Override
				public LeaveResult leaveStep(WizardControlCallback control, boolean forward) {
					if (forward) {
						if (viewClass.checkValidContent(control).ok()) {
							return LeaveResult.Ok;
						}
						// A failed validation re-enables Next so the user can correct the input
						// and try again. Going backward always succeeds.
						enabledNextButton(true);
						return LeaveResult.Failed;
					}
					return LeaveResult.Ok;
				}

				@Override
				public void enterStep() {
					viewClass.getPanel().showEntry(null, null);
				}

				@Override
				public boolean cleanUp() {
					return true;
				}

				public boolean isCleaned() {
					return true;
				}
			});
		}
	}

	/**
	 * Register a Wizard step
	 *
	 * @param step the Wizard step
	 */
	protected void addWizardStep(WizardStep step) {
		allWizardSteps.add(step);
	}

	/**
	 * Create my control class
	 *
	 * @return the WizardControlCallback
	 */
	protected WizardControlCallback createWizardControl() {
		return new WizardControlCallback() {
			@Override
			public void leaveWithControl() {
				moveToNextStep(false);
			}

			@Override
			public void setNextText(String text) {
				WizardPanel.this.setNextText(text);
			}

			@Override
			public void resetText() {
				setNextText("Next");
				// Restores the default colours that updateNextText may have replaced with a step's
				// own style.
				nextButton.setBackground(BreezeTheme.getInstance().getPanelBackground());
				nextButton.setForeground(BreezeTheme.getInstance().getLabelForeground());
			}

			@Override
			public void setEnabled(boolean enabled) {
				enabledNextButton(enabled);
			}

			@Override
			public void restart() {
				// Rebuilds the active step list, because conditions may have changed since the
				// wizard started.
				enterFirstStep();
			}
		};
	}

	/**
	 * Enable the next button
	 *
	 * @param enabled if enabled
	 */
	protected void enabledNextButton(boolean enabled) {
		nextButton.setEnabled(enabled);
	}

	@Override
	public void showSelectedEntry(boolean ctrlShowRelationObjects) {
		enterFirstStep();
	}

	/**
	 * Setup the ViewClass entry list and other fields and enter first step
	 */
	public void enterFirstStep() {
		enabledNextButton(false);
		setupEntryList();
		// Maximum is twice the number of steps, for example 4 steps give a maximum of 8 with the
		// first step at 1.
		progressBar.setMaximum(wizardSteps.size() * 2);
		progressBar.setValue(1);
		updateStepLabels(0);
		enterStep(0);
	}

	/**
	 * Get the current progress value
	 *
	 * @return the progress
	 */
	public int getProgressValue() {
		return progressBar.getValue();
	}

	@Override
	public void setDirty(boolean refresh) {
		if (refresh) {
			int index = wizardSteps.indexOf(currentStep);
			// Assumes currentStep is in the active list. If it is not, indexOf returns -1 and get
			// throws.
			wizardSteps.get(index).getViewClass().getPanel().showEntry(null, null);
		}
	}

	/**
	 * Enter a given step by index
	 *
	 * @param i the step index
	 */
	public void enterStep(int i) {
		// An index past the end is ignored, so enterFirstStep with no active steps shows nothing.
		if (i >= wizardSteps.size()) {
			return;
		}
		WizardStep step = wizardSteps.get(i);
		if (step instanceof AbstractViewPanel abstractPanel)
			abstractPanel.showEntry(null, null);
		step.enterStep();
		int index = wizardSteps.indexOf(step);
		previousButton.setEnabled(index > 0);
		AbstractViewPanel panel = step.getViewClass().getPanel();
		centerPanel.showPanel(panel);
		panel.showEntrySettings(null, null);
		buttonsPanel.removeAll();
		// The panel adds its own buttons back to this page through addRightButton.
		panel.addComponent(this);
		// Invisible filler in column 100 with weightx 1 takes the spare width and pushes the step
		// buttons to the left.
		buttonsPanel.add(new JLabel(""),
				new GridBagConstraints(100, 0, 0, 0, 1, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		buttonsPanel.repaint();
		currentStep = step;
		// Waiting for contentReady happens off the event thread so the UI stays responsive. The
		// Next text, colour and enabled state are then set on the event thread if the step is
		// still current.
		new Thread(() -> {
			ThreadUtil.awaitOrThrow(panel::contentReady);
			SwingUtilities.invokeLater(() -> {
				if (currentStep == step) {
					updateNextText(step, i);
					enabledNextButton(true);
				}
			});
		}).start();
	}

	/**
	 * Get a label for one step in list of steps
	 *
	 * @param max   the index of the current step
	 * @param i     the step index
	 * @param width width for one step
	 * @return the label
	 */
	private JLabel getStepLabel(int max, int i, int width) {
		JLabel label = new JLabel(wizardSteps.get(i).getViewClass().getTitle(), SwingConstants.CENTER);
		label.setFont(new Font("Tahoma", Font.PLAIN, 12));
		label.setMinimumSize(new Dimension(width, label.getPreferredSize().height));
		label.setPreferredSize(new Dimension(width, label.getPreferredSize().height));
		// Steps before the current one are shown dimmed, the current one in bold, and later steps
		// more dimmed.
		if (i < max) {
			label.setForeground(BreezeTheme.getInstance().getLabelForegroundLittleMoreDifuse());
		} else if (i == max) {
			label.setForeground(BreezeTheme.getInstance().getLabelForeground());
			label.setFont(label.getFont().deriveFont(Font.BOLD));
		} else {
			label.setForeground(BreezeTheme.getInstance().getLabelForegroundMoreDifuse());
		}
		return label;
	}

	/**
	 * Leave current step and enter step number index
	 *
	 * @param index   the requested step index to enter
	 * @param forward direction
	 * @return the outcome
	 */
	private LeaveResult leaveCurrentAndEnterNewStep(int index, boolean forward) {
		if (currentStep != null) {
			LeaveResult willMove = currentStep.leaveStep(control, forward);
			// Failed, Retry or Control stop the move. Under Control the step moves on later
			// through leaveWithControl.
			if (!willMove.ok()) {
				return willMove;
			}
		}
		enterStep(index);
		return LeaveResult.Ok;
	}

	/**
	 * Try to move to next step. isNext indicates that this was triggered from next
	 * button marks the difference between next and finish
	 *
	 * @param isNext if is "next"
	 */
	public void moveToNextStep(boolean isNext) {
		// When currentStep is not in the list, indexOf gives -1 and index becomes 0.
		int index = wizardSteps.indexOf(currentStep) + 1;
		enabledNextButton(false);
		// Past the last step this is Finish. The button path asks the step to leave; the control
		// path (isNext false) means leave work already finished, so it exits directly.
		if (index >= wizardSteps.size()) {
			// Final NEXT step (finish)
			if (isNext) {
				LeaveResult finish = currentStep.leaveStep(control, true);
				if (finish.ok()) {
					exitWizard(true);
				} else if (finish.failed()) {
					enabledNextButton(true); // Re-enable finish button
				} else if (finish.retry()) {
					// Re-enter current step
					currentStep.enterStep();
					enabledNextButton(true);
					return;
				}
			} else {
				exitWizard(true);
			}
		} else {
			if (isNext) {
				// Try to leave step
				if (leaveCurrentAndEnterNewStep(index, true).failed()) {
					// Re-enable button of leave failed
					enabledNextButton(true);
				}
			} else {
				enterStep(index);
			}
		}
		// Runs even when the leave failed or is still pending, so labels can run ahead while a
		// Control leave is in progress.
		updateProgress(index);
	}

	/**
	 * Update the progressbar at index
	 *
	 * @param index the step index
	 */
	private void updateProgress(int index) {
		// Compares a step index against the half-step maximum. For example 3 steps give a maximum
		// of 6, so the guard allows indexes up to 4, while a finish index of 3 would set the value
		// to 7.
		if (index < progressBar.getMaximum() - 1) {
			progressBar.setValue(index * 2 + 1);
			updateStepLabels(index);
		}
	}

	/**
	 * Update next/finish button text and color
	 *
	 * @param wp the visible wizard step
	 */
	private void updateNextText(WizardStep wp, int index) {
		WizardStep.NextStyle nextStyle;
		// The last active step always shows the finish text in action style, overriding its own
		// style.
		if (index < wizardSteps.size() - 1) {
			nextStyle = wp.getNextStyle();
		} else {
			nextStyle = WizardStep.actionStyle(getFinishText());
		}
		setNextText(nextStyle.text());
		nextButton.setBackground(nextStyle.background());
		nextButton.setDescForegroundReal(nextStyle.foreground());
	}

	protected String getFinishText() {
		return "Finish";
	}

	/**
	 * Step back to the previous step, leaving the current step without moving
	 * forward. Logs a warning when already at the first step.
	 */
	private void previousStep() {
		int index = wizardSteps.indexOf(currentStep) - 1;
		if (index < 0) {
			Logg.warn("Trying to step to previous from first wizard page");
		} else if (leaveCurrentAndEnterNewStep(index, false).ok()) {
			// After going back, Next is enabled right away and does not wait for enterStep's
			// background readiness check.
			enabledNextButton(true);
			progressBar.setValue(index * 2 + 1);
			updateStepLabels(index);
		}
	}

	/**
	 * @param text to set on the next button
	 */
	protected void setNextText(String text) {
		nextButton.setText(text);
	}

	/**
	 * Build the list of active steps, skipping conditional steps whose condition
	 * is not met
	 */
	private void setupEntryList() {
		wizardSteps.clear();
		List<ViewClass> viewClasses = new ArrayList<>();
		for (WizardStep step : allWizardSteps) {
			if (step instanceof WizardStep.WizardStepConditional conditional && !conditional.isCondition()) {
				continue;
			}
			ViewClass vc = step.getViewClass();
			wizardSteps.add(step);
			viewClasses.add(vc);
			// Steps are numbered from 1 in active order, so the icon numbers stay consecutive when
			// conditional steps are skipped.
			vc.setIcon(new TextIcon(wizardSteps.size(), getPageColor()));
		}
		centerPanel.addPanelsFromViewList(viewClasses);
	}

	/**
	 * Update the step labels
	 *
	 * @param currentStep the current step
	 */
	private void updateStepLabels(int currentStep) {
		int labelsCount = wizardSteps.size();
		stepLabelsPanel.removeAll();
		stepLabelsPanel.setLayout(new GridLayout(1, labelsCount));
		int progressBarWidth = progressBar.getWidth();
		if (labelsCount > 0) {
			// Each label gets an equal share of the bar's current width, which is 0 before layout.
			int labelWidth = progressBarWidth / labelsCount;
			for (int j = 0; j < labelsCount; j++) {
				stepLabelsPanel.add(getStepLabel(currentStep, j, labelWidth));
			}
		}
		stepLabelsPanel.revalidate();
		stepLabelsPanel.repaint();
	}

	public abstract static class LeaveProgressAction extends ProgressAction {
		private final WizardControlCallback control;

		/**
		 * Private constructor, so instances come only from create or createWithCancel.
		 */
		private LeaveProgressAction(WizardControlCallback callback) {
			control = callback;
		}

		/**
		 * Leave action, subclass implements this, in compliance with ProgressAction the
		 * leave action might throw a anticipated exception invoking actionFailed or
		 * terminate with a requestStop() invoking abortedAction caller not need a
		 * try/catch
		 */
		public abstract void leaveAction();

		@Override
		public void runAction() throws Exception {
			leaveAction();
			// Runs only if leaveAction returned normally. It then moves the wizard forward through
			// moveToNextStep(false).
			control.leaveWithControl();
		}

		@Override
		public boolean actionFailed(Exception e) {
			control.setEnabled(true);
			// Returns false so the progress dialog shows the error. Next is re-enabled first so
			// the user can try again.
			return false; // Show dialog
		}

		@Override
		public void actionAborted() {
			control.setEnabled(true);
		}

		/**
		 * Set up a ProgressAction to show progress when the Wizard is "waiting" do to
		 * lengthy "leave work" task when a Wizard step enters background progress on
		 * leave step, abort or failed it just enables the Next button the wait/control
		 * is given back to the Wizard through WizardControlCallback interface
		 *
		 * @param frame     the active frame
		 * @param control   the controller
		 * @param runAction would perform that background work
		 * @param title     progress title
		 * @return WizardStep.LeaveResult.Control
		 */
		public static WizardStep.LeaveResult create(BreezeFrame frame, WizardControlCallback control,
				BreezeProgressDialog.RunAction runAction, String title) {
			BreezeProgressDialog.startProgress(frame,
					new LeaveProgressAction(control) {
						@Override
						public void leaveAction() {
							runAction.runAction(getProgressManager());
						}
					}, title, 0);
			// Control tells the wizard to wait. The move happens when the background work calls
			// leaveWithControl.
			return WizardStep.LeaveResult.Control;
		}

		/**
		 * Variant with cancel
		 *
		 * @param frame     the active frame
		 * @param callback  the call back
		 * @param runAction would perform that background work
		 * @param title     progress title
		 * @return WizardStep.LeaveResult.Control
		 */
		public static WizardStep.LeaveResult createWithCancel(BreezeFrame frame,
				WizardControlCallback callback, BreezeProgressDialog.RunAction runAction, String title) {
			BreezeProgressDialog.startProgressWithCancel(frame, new LeaveProgressAction(callback) {
				@Override
				public void leaveAction() {
					runAction.runAction(getProgressManager());
				}
			}, title);

			return WizardStep.LeaveResult.Control;
		}

	}

	/**
	 * Create a very simple wizard
	 *
	 * @param args not used
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			BreezeFrame myFrame = new BreezeFrame(UpdateHelper.Product.Breeze);
			WizardPanel wizardPanel = new WizardPanel(myFrame, "Wizard", true) {
				@Override
				protected void cancelWizard() {
					System.exit(0);
				}

				@Override
				protected void finishWizard() {
					System.exit(0);
				}

				@Override
				public BreezeType getPageType() {
					return BreezeType.Project;
				}
			};
			// Test initialization, add basic steps
			for (int i = 1; i <= 5; i++) {
				String prefix = "Step " + i;
				ViewClass viewClass = new ViewClass(prefix, "Description " + prefix,
						new PPDescriptionPanel("Panel " + prefix));
				wizardPanel.addWizardStep(new WizardStep() {
					@Override
					public ViewClass getViewClass() {
						return viewClass;
					}

					@Override
					public void enterStep() {
						// Do nothing
					}

					@Override
					public LeaveResult leaveStep(WizardControlCallback callback, boolean forward) {
						return LeaveResult.Ok;
					}

					@Override
					public boolean cleanUp() {
						return true;
					}

					public boolean isCleaned() {
						return true;
					}
				});
			}
			wizardPanel.enterFirstStep();
			// Integrate the WizardPanel with the test frame
			myFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			Breeze.setFrameIcons(myFrame);
			myFrame.getContentPane().add(wizardPanel, BorderLayout.CENTER);
			myFrame.setSize(800, 600);
			myFrame.setLocationRelativeTo(null);
			myFrame.setVisible(true);
		});
	}

	@Override
	public Project_GUI getOrCreateEvinceProject() {
		// Created on first use and reused until closeEvinceProject is called.
		if (evinceProject == null) {
			evinceProject = EntryTabPanel.createEvinceProject("Wizard", getColorScale());
		}
		return evinceProject;
	}

	public void closeEvinceProject() {
		if (evinceProject != null) {
			try {
				evinceProject.closeProject(false);
			} catch (Exception e) {
				Logg.error("Error closing Evince project", e);
			}
			// The reference is cleared even when closing throws, so the next call to
			// getOrCreateEvinceProject builds a new project.
			evinceProject = null;
		}
	}

}
