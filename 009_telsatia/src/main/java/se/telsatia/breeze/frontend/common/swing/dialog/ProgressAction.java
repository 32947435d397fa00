/*
 * Base for a task run under a progress dialog: subclasses implement runAction and may override the
 * empty lifecycle hooks. The progress manager, dialog interface and triggering click are injected
 * through setters before use; setInfoText, setIndeterminate and abort need the manager, and
 * setTitle needs the interface.
 */
package se.telsatia.breeze.frontend.common.swing.dialog;

import java.awt.event.MouseEvent;

import se.telsatia.map.common.progress.ProgressDialogInterface;

public abstract class ProgressAction {

	private ProgressDialogInterface progressInterface;
	private BreezeProgressManager progressManager;
	private MouseEvent clickEvent;

	public void actionPrepare() {

	}

	public abstract void runAction() throws Exception;


	public void actionComplete() {

	}

	public void actionFinished() {

	}

	public void actionAborted() {

	}

	/**
	 * Returns false unless overridden.
	 */
	public boolean actionFailed(Exception ex) {
		return false;
	}

	public BreezeProgressManager getProgressManager() {
		return progressManager;
	}


	public void setInfoText(String infoText) {
		this.progressManager.setInfoText(infoText);
	}

	public void setIndeterminate() {
		this.progressManager.setIndeterminate(true);
	}

	public void setProgressInterface(ProgressDialogInterface progressInterface) {
		this.progressInterface = progressInterface;
	}

	public void setProgressManager(BreezeProgressManager progressManager) {
		this.progressManager = progressManager;
	}

	public void setTitle(String title) {
		this.progressInterface.setTitle(title);
	}

	public void abort() {
		this.progressManager.abort();
	}

	public void setClickEvent(MouseEvent clickEvent) {
		this.clickEvent = clickEvent;
	}

	/**
	 * True only when both Ctrl and Shift were held; false when no click event was set.
	 */
	public boolean hasCtrShiftDown() {
		if (this.clickEvent != null) {
			return this.clickEvent.isControlDown() && this.clickEvent.isShiftDown();
		}
		return false;
	}

	public boolean hasShiftDown() {
		if (this.clickEvent != null) {
			return this.clickEvent.isShiftDown();
		}
		return false;
	}

	public void onClose() {

	}

	/**
	 * Wraps a Runnable as an action; unchecked exceptions from it pass straight out of runAction.
	 */
	public static ProgressAction of(Runnable r) {
		return new ProgressAction() {
			@Override
			public void runAction() {
				r.run();
			}
		};
	}
}
