package se.telsatia.map.common.wizard;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.help.CSH;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.main.Evince;
import se.telsatia.map.main.Main_GUI;

/**
 * 
 * Implements a wizard panel. The users can press the Next, Back and Finished
 * buttons.
 */
public abstract class AbstractWizardPanel extends CleanUpPanel implements AbstractWizard.WizardControlCallback {
	/**
	 * Returned by executeWizard and showWizard when the wizard is cancelled, or when finishing
	 * reports failure; this is also the initial result.
	 */
	static public final int MODAL_ABORT = 0;

	/**
	 * Returned when the last page or the Finish action reports success, and when there are no
	 * pages at all.
	 */
	static public final int MODAL_OK = 1;

	/*
	 * Pressing Enter in a registered text field triggers the finish action
	 */
	class NextListener extends KeyAdapter {
		@Override
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				finishAction();
			}
		}
	}

	/*
	 * Button in the wizard JDialog
	 */
	class WizardButton extends JButton {
		/**
		 * The text doubles as the component name, although jbInit later renames each of the four
		 * buttons.
		 */
		public WizardButton(String text) {
			super(text);
			setName(text);
			int width = 75;
			int height = 27;
			// On touchscreens the button is 20 percent wider and twice as tall, so 75x27 becomes
			// 90x54. Preferred, minimum and maximum are set equal so BoxLayout cannot stretch or
			// shrink it.
			if (Evince.touchscreen) {
				width = (int) (width * 1.2);
				height *= 2;
			}

			setPreferredSize(new Dimension(width, height));
			setMaximumSize(new Dimension(width, height));
			setMinimumSize(new Dimension(width, height));
		}
	}

	private final WizardButton next = new WizardButton("Next >");

	private final WizardButton previous = new WizardButton("< Back");

	private final WizardButton finish = new WizardButton("Finish");

	private final WizardButton cancel = new WizardButton("Cancel");

	private AbstractBannerPanel bannerPanel = null;

	private AbstractWizard cardPanel;

	protected int modalResult = MODAL_ABORT;

	private final boolean finishbutton;

	private final boolean shownexttime;

	private final JCheckBox checkbox = new JCheckBox("Show this next time Evince starts");

	private final String title;

	private final NextListener nextListener = new NextListener();

	/**
	 * Creates the wizard
	 * 
	 * @param title        - title of the wizard
	 * @param panel        - wizard panel holding the pages
	 * @param banner       - banner component, may be null
	 * @param finishbutton - show the Finish button
	 * @param help         - show the help button
	 * @param shownexttime - show the "show next time" check box
	 */
	public AbstractWizardPanel(String title, AbstractWizard panel, AbstractBannerPanel banner, boolean finishbutton, boolean help, boolean shownexttime) {
		// cardPanel must be non-null here, since its help ID is read first and jbInit reads its
		// page state.
		super(new BorderLayout());

		CSH.setHelpIDString(this, panel.getHelpID());

		this.title = title;
		cardPanel = panel;
		bannerPanel = banner;
		this.finishbutton = finishbutton;
		this.shownexttime = shownexttime;
		jbInit(help);

		// Focus is only requested; it takes effect once the panel is in a displayable window.
		next.requestFocusInWindow();
	}

	/**
	 * The shared listener is added at most once per field, so one Enter press never runs
	 * finishAction twice.
	 */
	public void addNextListener(JTextField keylistener) {
		KeyListener[] listeners = keylistener.getKeyListeners();
		for (KeyListener l : listeners) {
			if (l.equals(nextListener)) {
				return;
			}
		}
		keylistener.addKeyListener(nextListener);
	}

	public void arrowKeyPressed(boolean up) {
		cardPanel.arrowKeyPressed(up);
	}

	public boolean doFinished() {
		if (finish.isEnabled()) {
			finishAction();
			return true;
		}
		return false;
	}

	public boolean doNext() {
		if (next.isEnabled()) {
			nextAction();
			return true;
		}
		return false;
	}

	public boolean doPrevious() {
		if (previous.isEnabled()) {
			// Unlike the Back button, this skips backPressed and does not refresh the buttons.
			return cardPanel.prevPage();
		}
		return false;
	}

	/*
	 * Execute the wizard and returns result
	 */
	public int executeWizard() {
		return executeWizard(0, true);
	}

	/**
	 * Automatically navigate through a specified number of steps.
	 * 
	 * @param steps
	 *                   number of steps given by the absolute value; a
	 *                   non-negative value first notifies a change to the first
	 *                   page, a negative value skips that
	 * @param showDialog
	 *                   if the wizard should be shown with a GUI dialog or not.
	 * @return MODAL_ABORT, or MODAL_OK
	 */
	public int executeWizard(int steps, boolean showDialog) {
		// A wizard without pages counts as completed at once, and no dialog is shown.
		if (cardPanel.getPageCount() > 0) {
			if (steps >= 0)
				cardPanel.pageChanged(0);
			// A negative count only suppresses the pageChanged(0) notice. For example, -3 still
			// advances three pages.
			steps = Math.abs(steps);
			cardPanel.beginWizard();
			boolean result = true;

			// Only the outcome of the last step is kept, and later steps still run after an
			// earlier one fails. With steps == 0 the result stays true.
			for (int i = 0; i < steps; i++) {
				result = doNext();
			}

			if (showDialog) {
				wizardShow();
				return modalResult;
			} else {
				// Without a dialog the result depends only on whether the final automatic step
				// could advance, not on modalResult.
				if (result) {
					return MODAL_OK;
				} else {
					return MODAL_ABORT;
				}
			}
		} else {
			return MODAL_OK;
		}
	}

	public int getModalResult() {
		return modalResult;
	}

	public void setShowNextTime(boolean state) {
		checkbox.setSelected(state);
	}

	public abstract void setTitle(String text);

	public boolean showNextTime() {
		return checkbox.isSelected();
	}

	/*
	 * Show the wizard and returns the result
	 */
	public int showWizard() {
		wizardShow();
		return modalResult;
	}

	public void updateButtons() {
		updateButtons(true);
	}

	/*
	 * Updates enabled control buttons.
	 */
	public void updateButtons(boolean nextOnFinishPage) {
		previous.setEnabled(!cardPanel.isFirstPage());
		finish.setEnabled(cardPanel.canFinish());
		next.setEnabled(cardPanel.canNext());
		// Focus on next step button
		if (nextOnFinishPage) {
			if (cardPanel.isLastPage()) {
				if (cardPanel.canFinish()) {
					finish.requestFocus();
				} else {
					previous.requestFocus();
				}
			} else {
				next.requestFocus();
			}
		}
	}

	/*
	 * Updates the title based on the step information
	 */
	public void updateTitle() {
		if (cardPanel == null) {
			setTitle(title);
		} else {
			StringBuilder str = new StringBuilder(40);
			str.append(title);
			WizardInfoInterface wizInfo;
			boolean show = cardPanel.showStepsOnFirstPage();
			// With showStepsOnFirstPage false, the first page is left unnumbered and counting
			// starts at the second page. For example, page index 2 of 5 pages shows "Step 2 of 4".
			if ((cardPanel.getCurPage() > 0 || show)) {
				int step = cardPanel.getCurPage() + 1;
				int maxStep = cardPanel.getPageCount();
				if (!show) {
					step--;
					maxStep--;
				}
				str.append(" - Step ").append(step);
				str.append(" of ").append(maxStep);

				if (cardPanel.isMultipleSelection()) {
					str.append(" ( Multiple choices )");
				} else {
					wizInfo = cardPanel.createWizardInfo();
					if (wizInfo != null) {
						str.append(" ( ").append(wizInfo).append(" )");
					}
				}

			}
			// Also update the banner
			WizardPageClass page = cardPanel.getCurrentPage();
			if (bannerPanel != null && page != null) {
				// The banner always numbers from the first page, so it can differ from the title
				// numbering by one.
				bannerPanel.setInfoText((cardPanel.getCurPage() + 1) + ". " + page);
			}
			setTitle(str.toString());
		}
	}

	public abstract void wizardFinished();

	/**
	 * Who create the dialog must implement this
	 */
	public abstract void wizardShow();

	@Override
	protected void cleanUpChild() {
		// Nulling the reference lets repeated clean-up calls run safely, but any later navigation
		// call would fail.
		if (cardPanel != null) {
			cardPanel.cleanUp();
			cardPanel = null;
		}
	}

	protected void nextAction() {
		// Advance only if the current page accepts the Next press
		if (cardPanel.nextPressed(this)) {
			advanceWizardStep();
		}
	}

	@Override
	public void advanceWizardStep() {
		// On the last page Next acts as finish: the page's finished() result decides OK or abort,
		// then the dialog is closed.
		if (cardPanel.isLastPage()) {
			if (cardPanel.finished()) {
				modalResult = MODAL_OK;
			} else {
				modalResult = MODAL_ABORT;
			}
			wizardFinished();
		} else {
			cardPanel.nextPage();
			// If the new page takes focus itself, the buttons refresh without moving focus.
			updateButtons(!cardPanel.handleFocus());
		}
	}

	/**
	 * Show the cancel button if specified
	 * 
	 * @param enabled
	 */
	protected void showCancelButton(boolean enabled) {
		cancel.setVisible(enabled);
	};

	private void finishAction() {
		// The page may veto finishing, and in that case nothing changes and the dialog stays open.
		if (cardPanel.finishedPressed(this)) {
			if (cardPanel.finished()) {
				modalResult = MODAL_OK;
			} else {
				modalResult = MODAL_ABORT;
			}
			wizardFinished();
		}
	}

	private void jbInit(boolean help) {
		JPanel panel = new JPanel(new BorderLayout());
		JPanel southpanel = new JPanel();
		southpanel.setLayout(new BoxLayout(southpanel, BoxLayout.X_AXIS));
		JPanel centerpanel = new JPanel(new BorderLayout());
		int southheight = 45;
		if (Evince.touchscreen) {
			southheight *= 2;
		}
		// Only the height matters in BorderLayout.SOUTH. It is 45, or 90 on touchscreens.
		panel.setPreferredSize(new Dimension(10, southheight));

		checkbox.setSelected(true);

		next.setName("next");
		next.setMnemonic('N');
		next.setMargin(new Insets(2, 2, 2, 2));
		next.addActionListener(e -> nextAction());
		// Next starts enabled unless the first page is also the last one.
		next.setEnabled(!cardPanel.isLastPage());

		previous.setName("previous");
		previous.setEnabled(false);
		previous.setMnemonic('B');
		previous.setMargin(new Insets(2, 2, 2, 2));
		previous.addActionListener(e -> {
			if (cardPanel.backPressed()) {
				cardPanel.prevPage();
				updateButtons();
			}
		});

		cancel.setName("cancel");
		cancel.setMnemonic('C');
		cancel.setMargin(new Insets(2, 2, 2, 2));
		cancel.addActionListener(e -> {
			// The page may veto cancelling, and then the wizard stays open.
			if (cardPanel.cancelPressed()) {
				modalResult = MODAL_ABORT;
				wizardFinished();
			}
		});

		finish.setName("finish");
		finish.setEnabled(cardPanel.canFinish());
		finish.setMnemonic('F');
		finish.setMargin(new Insets(2, 2, 2, 2));
		finish.addActionListener(e -> finishAction());

		// Assemble this panel
		add(panel, BorderLayout.SOUTH);
		panel.setBorder(new EmptyBorder(4, 12, 4, 12));
		panel.add(new JSeparator(), BorderLayout.NORTH);
		panel.add(southpanel, BorderLayout.CENTER);
		centerpanel.add(cardPanel, BorderLayout.CENTER);
		if (shownexttime) {
			panel.add(checkbox, BorderLayout.WEST);
		}

		if (help) {
			JButton helpbt = new JButton();
			helpbt.setIcon(new ImageIcon(Main_GUI.class.getResource("icons/common/help.png")));
			helpbt.setPreferredSize(new Dimension(27, 27));
			helpbt.setMnemonic('?');
			helpbt.setMargin(new Insets(2, 2, 2, 2));
			helpbt.addActionListener(e -> Main_GUI.showHelp(e));
			southpanel.add(helpbt);
		}

		southpanel.add(Box.createHorizontalGlue());
		southpanel.add(previous);
		southpanel.add(Box.createRigidArea(new Dimension(4, 0)));
		southpanel.add(next);
		// The Finish button is still created and kept updated when hidden, so doFinished and Enter
		// in a text field can finish the wizard anyway.
		if (finishbutton) {
			southpanel.add(Box.createRigidArea(new Dimension(4, 0)));
			southpanel.add(finish);
		}
		southpanel.add(Box.createRigidArea(new Dimension(4, 0)));
		southpanel.add(cancel);
		southpanel.setBorder(new EmptyBorder(4, 2, 0, 2));
		add(centerpanel, BorderLayout.CENTER);
		if (bannerPanel != null) {
			add(bannerPanel, BorderLayout.NORTH);
		}
	}
}
