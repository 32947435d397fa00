/*
 * Opens a panel as a progress action. runAction builds the panel through the subclass's
 * createOpenPanel and keeps it. actionComplete then adds it as a page to the panel's own frame. If
 * actionPrepare ran with a size fraction below 1, the panel is placed in a dialog first.
 */
package se.telsatia.breeze.frontend.common.entry;

import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;

/**
 * Helper class to simplify opening panel using a progress action.
 */
public abstract class OpenEntryProgressAction extends ProgressAction {

	private BreezeMainPanel openPanel = null;
	private final BreezeFrame frame;
	private AbstractBreezeDialog.BreezeDialog dialog;
	private final double sizePercent;

	public OpenEntryProgressAction(BreezeFrame frame) {
		this(frame, 1);
	}

	public OpenEntryProgressAction(BreezeFrame frame, double sizePercent) {
		super();
		this.frame = frame;
		this.sizePercent = sizePercent;
	}

	@Override
	public void actionPrepare() {
		// With the default of 1 no dialog is made, so addPage adds the panel directly.
		if (sizePercent < 1) {
			dialog = new AbstractBreezeDialog.BreezeDialog(frame, sizePercent);
		}
	}

	@Override
	public void actionComplete() {
		addPage(true);
	}

	protected void addPage(boolean selectFirst) {
		// If runAction never set a panel, or createOpenPanel returned null, nothing is added.
		if (openPanel != null) {
			// Only an EntryMainPanel can select its first item. Every other case shows the current
			// selection instead.
			if (selectFirst && openPanel instanceof EntryMainPanel) {
				((EntryMainPanel)openPanel).selectFirstItem(true);
			} else {
				openPanel.showSelectedEntry(false);
			}
			if (dialog != null) {
				dialog.addPanel(openPanel);
				openPanel.getFrame().addPage(dialog);
			} else {
				openPanel.getFrame().addPage(openPanel);
			}
		}
	}

	@Override
	public void runAction() throws Exception {
		setInfoText("Opening window");
		openPanel = createOpenPanel();
	}

	/**
	 * 
	 * @return A panel to add to the content.
	 * @throws Exception
	 *             If opening panel failed
	 */
	protected abstract BreezeMainPanel createOpenPanel() throws Exception;

	/**
	 * 
	 * @return The opened panel
	 */
	public BreezeMainPanel getOpenPanel() {
		return openPanel;
	}

	public static abstract class OpenEntryDialogProgressAction extends OpenEntryProgressAction {

		public OpenEntryDialogProgressAction(BreezeFrame frame) {
			// A fraction of 0.9 is below 1, so actionPrepare creates a dialog and the opened panel
			// goes into it.
			super(frame, 0.9);
		}

	}

}
