/*
 * Hosts a wizard panel in a top-level application frame. The inner panel subclass sets the frame
 * title, shows the frame on wizardShow, and ends the JVM with System.exit(0) when the wizard
 * finishes; closing the window also exits. WizardInterface calls are passed to the panel. The
 * constructor sets the cancel button's visibility and the product's frame icons before packing and
 * centring over the main frame.
 */
package se.telsatia.map.common.wizard;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JTextField;

import se.telsatia.map.common.cleanup.CleanUpFrame;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.main.IniManager;

public class WizardFrame extends CleanUpFrame implements WizardInterface {
	class WizardPanelDialog extends AbstractWizardPanel {
		public WizardPanelDialog(final String title, final AbstractWizard wizard,
				final AbstractBannerPanel bannerPanel, final boolean showNextTime,
				final boolean finish, final boolean primal) {
			super(title, wizard, bannerPanel, showNextTime, finish, primal);
		}

		@Override
		public void setTitle(final String title) {
			WizardFrame.this.setTitle(title);
		}

		/**
		 * Finishing ends the whole process, not just this window.
		 */
		@Override
		public void wizardFinished() {
			System.exit(0);
		}

		@Override
		public void wizardShow() {
			WizardFrame.this.setVisible(true);
		}
	}

	private WizardPanelDialog wizardPanelDialog;

	public WizardFrame(final String title, final AbstractWizard wizard,
			final AbstractBannerPanel bannerPanel, final UpdateHelper.Product product,
			final boolean showNextTime, final boolean finish, final boolean primal,
			final boolean showCancelButton) {
		super(title);

		wizardPanelDialog = new WizardPanelDialog(title, wizard, bannerPanel, showNextTime,
				finish, primal);
		// Cancel button visibility is set on the panel before it is added and the frame is packed.
		wizardPanelDialog.showCancelButton(showCancelButton);

		product.setFrameIcons(this);

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		getContentPane().add(wizardPanelDialog, BorderLayout.CENTER);
		pack();

		setLocationRelativeTo(IniManager.getMainFrame());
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
	 * With only a page type, back is passed as disabled, as in WizardDialog.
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

	public void updateButtons() {
		wizardPanelDialog.updateButtons();
	}

	public void updateButtons(final boolean back) {
		wizardPanelDialog.updateButtons(back);
	}

	public void updateTitle() {
		wizardPanelDialog.updateTitle();
	}

	/**
	 * Cleans up the panel and drops the reference; the frame's delegating methods all go through
	 * this field, so they are for use before cleanup.
	 */
	@Override
	protected void cleanUpChild() {
		wizardPanelDialog.cleanUp();
		wizardPanelDialog = null;
	}
}
