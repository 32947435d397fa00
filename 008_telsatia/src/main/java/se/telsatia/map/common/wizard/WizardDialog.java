/*
 * Hosts a wizard panel in a dialog placed over the main frame. An inner AbstractWizardPanel
 * subclass routes the panel's title changes to the dialog title, disposes of the dialog when the
 * wizard finishes, and shows it on wizardShow. Every WizardInterface call on the dialog is passed
 * straight to that panel. After packing, the packed size becomes a floor that a resize listener
 * enforces, and the root pane binds Up, Down and Backspace to the panel's arrow-key handling and
 * previous-page step. cleanUpChild cleans up the panel and clears the field.
 */
package se.telsatia.map.common.wizard;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;

import javax.help.CSH;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import se.telsatia.map.common.cleanup.CleanUpDialog;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.script.EvinceScriptCommands;

public class WizardDialog extends CleanUpDialog implements WizardInterface {

	class WizardPanelDialog extends AbstractWizardPanel {
		public WizardPanelDialog(final String title, final AbstractWizard wizard,
				final AbstractBannerPanel bannerPanel, final boolean showNextTime,
				final boolean finish, final boolean primal) {
			super(title, wizard, bannerPanel, showNextTime, finish, primal);
		}

		@Override
		public void setTitle(final String title) {
			WizardDialog.this.setTitle(title);
		}

		@Override
		public void wizardFinished() {
			WizardDialog.this.dispose();
		}

		@Override
		public void wizardShow() {
			WizardDialog.this.setVisible(true);
		}
	}

	private WizardPanelDialog wizardPanelDialog;

	public WizardDialog(final Frame frame, final String title, final AbstractWizard wizard,
			final AbstractBannerPanel bannerPanel, final boolean showNextTime,
			final boolean finish, final boolean primal) {
		super(frame, title, true);

		// The dialog's component name is the title with spaces removed, and its context help ID
		// comes from the wizard.
		setName(EvinceScriptCommands.removeSpace(title));
		CSH.setHelpIDString(this, wizard.getHelpID());

		wizardPanelDialog = new WizardPanelDialog(title, wizard, bannerPanel, showNextTime, finish,
				primal);

		getContentPane().add(wizardPanelDialog, BorderLayout.CENTER);

		pack();

		setLocationRelativeTo(IniManager.getMainFrame());

		// The packed size is the smallest the dialog may take; the resize listener below restores
		// it when a drag goes under it.
		setMinimumSize(new Dimension(getWidth(), getHeight()));
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(final ComponentEvent e) {
				final Dimension minimumSize = WizardDialog.this.getMinimumSize();
				// Each side is raised to the minimum independently: with a packed size of 400 by
				// 300, a resize to 350 by 320 is set back to 400 by 320.
				WizardDialog.this.setSize(Math.max(WizardDialog.this.getWidth(), minimumSize.width),
						Math.max(WizardDialog.this.getHeight(), minimumSize.height));
			}
		});
	}

	/**
	 * Uses the main frame as owner and no banner panel.
	 */
	public WizardDialog(final String title, final AbstractWizard wizard,
			final boolean showNextTime, final boolean finish, final boolean primal) {
		this(IniManager.getMainFrame(), title, wizard, null, showNextTime, finish, primal);
	}

	public void addNextListener(final JTextField textField) {
		wizardPanelDialog.addNextListener(textField);
	}

	public boolean doFinished() {
		return wizardPanelDialog.doFinished();
	}

	public boolean doNext() {
		return wizardPanelDialog.doNext();
	}

	public boolean doPrevious() {
		return wizardPanelDialog.doPrevious();
	}

	public int executeWizard() {
		return wizardPanelDialog.executeWizard();
	}

	/**
	 * With only a page type given, the back button is passed as disabled.
	 */
	public int executeWizard(final int currentPageType) {
		return wizardPanelDialog.executeWizard(currentPageType, true);
	}

	public int executeWizard(final int currentPageType, final boolean backDisabled) {
		return wizardPanelDialog.executeWizard(currentPageType, backDisabled);
	}

	public void setShowNextTime(final boolean show) {
		wizardPanelDialog.setShowNextTime(show);
	}

	public boolean showNextTime() {
		return wizardPanelDialog.showNextTime();
	}

	public int showWizard() {
		return wizardPanelDialog.showWizard();
	}

	public void updateButtons() {
		wizardPanelDialog.updateButtons();
	}

	public void updateButtons(final boolean back) {
		wizardPanelDialog.updateButtons(back);
	}

	public void updateTitle() {
		wizardPanelDialog.updateTitle();
	}

	@Override
	protected void cleanUpChild() {
		wizardPanelDialog.cleanUp();
		wizardPanelDialog = null;
	}

	@Override
	protected JRootPane createRootPane() {
		final JRootPane rootPane = super.createRootPane();
		final KeyStroke up = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);

		// Up calls arrowKeyPressed(true) and Down calls arrowKeyPressed(false), letting the
		// current page react to the arrow direction.
		Action action = new AbstractAction() {
			public void actionPerformed(final ActionEvent e) {
				wizardPanelDialog.arrowKeyPressed(true);
			}
		};
		final KeyStroke down = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);
		rootPane.registerKeyboardAction(action, up, JComponent.WHEN_IN_FOCUSED_WINDOW);

		action = new AbstractAction() {
			public void actionPerformed(final ActionEvent e) {
				wizardPanelDialog.arrowKeyPressed(false);
			}
		};

		rootPane.registerKeyboardAction(action, down, JComponent.WHEN_IN_FOCUSED_WINDOW);

		final KeyStroke back = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0);

		// Backspace steps back a page through the same doPrevious the public method uses; its
		// boolean result is dropped here.
		action = new AbstractAction() {
			public void actionPerformed(final ActionEvent e) {
				wizardPanelDialog.doPrevious();
			}
		};

		rootPane.registerKeyboardAction(action, back, JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rootPane;
	}
}
