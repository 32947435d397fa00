package se.telsatia.map.common.progress;

import javax.swing.SwingUtilities;

/**
 * Runs construct on its own thread, then finished on the event dispatching thread. The value
 * construct returned is kept for getValue.
 */
public abstract class SwingWorker {
	/**
	 * Volatile, so the value set on the worker thread is seen by other threads.
	 */
	private volatile Object value;
	private Thread thread;

	/**
	 * The work, done on the worker thread.
	 *
	 * @return the value getValue gives afterwards
	 */
	public abstract Object construct();

	/**
	 * Called on the event dispatching thread after construct has returned.
	 */
	public void finished() {
	}

	/**
	 * @return the value construct returned, or null while it runs
	 */
	public Object getValue() {
		return value;
	}

	public synchronized void start() {
		thread = new Thread(() -> {
			try {
				// The thread is cleared even when construct throws. Then the exception leaves the
				// thread and finished is never scheduled.
				value = construct();
			} finally {
				synchronized (SwingWorker.this) {
					thread = null;
				}
			}
			// Reached only after construct returned normally.
			SwingUtilities.invokeLater(this::finished);
		}, "SwingWorker");
		thread.start();
	}

	/**
	 * Interrupts the worker thread, if it still runs.
	 */
	public synchronized void interrupt() {
		if (thread != null) {
			thread.interrupt();
		}
		// Interrupting only sets the flag. If construct returns afterwards, finished still runs.
		thread = null;
	}
}
