package se.telsatia.map.main;

import se.telsatia.map.common.error.ErrorHandler;

/**
 *
 * This class handles all exeptions thrown by any core gui method
 * This class keeps On beeing called when an error occurs.
 *
 */
public class ExceptionGroup extends ThreadGroup {
	/**
	 * Keeps the last reported throwable, so the same instance reaching uncaughtException again is
	 * not shown twice. A different instance is always reported.
	 */
	Throwable last = null;

	public ExceptionGroup() {
		super("ExceptionGroup");
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// only output exceptions once
		if (e != last)
			ErrorHandler.logAndShowEvinceErrorDialogForException(e);

		last = e;
	}
}
