package se.telsatia.map.common.progress;

import java.awt.Window;

public interface ProgressManager extends Runnable {

	/**
	 * constants for modalresult. This is to avoid confusion as JOptionPane also defines
	 * similar constants
	 */
	public enum Result {
		/**
		 * Lower-case names are kept as they stand, since callers compare these values directly.
		 */
		abort, notDone, ok
	};

	static ProgressManagerImpl createEmpty() {
		// A manager with no work and an empty init, so the constructor sets up no bar range or
		// window layout.
		return new ProgressManagerImpl() {
			@Override
			public Object doWork() {
				return null;
			}

			@Override
			protected void init(int totalstep) {
			}
		};
	}

	void abort();

	/**
	 * Handles programmatically generated progress Button as opposed to default progress button from
	 * init and work
	 */
	void abortButtonClicked();

	/**
	 * Adds additional options displayed for some types of concurrent workers
	 */
	void addDistributionInfo();

	/**
	 * Bring progress window to front
	 */
	void bringToFront();

	/**
	 * Finish work regardless if it is done or not
	 */
	void Finish();

	Object[] getArguments();

	/**
	 * Get panel containing the view.
	 *
	 * @return panel containing the view
	 */
	ProgressPanelInterface getContentPane();

	/**
	 * Get text describing state of ongoing task.
	 *
	 * @return text describing state of ongoing task
	 */
	String getInfoText();

	Result getModalResults();

	Object getResult();

	int getTotalStep();

	/**
	 * Get Window containing progress bar and buttons
	 *
	 * @return window containing the progress bar
	 */
	Window getWindow();

	void hideAnimationPanel();

	void incStep();

	void incStep(int step);

	/**
	 * increased the group progress bar. No effect if no group progress bar
	 */
	void incStepGroup(int size);

	/**
	 * The three invoke variants differ only in which thread runs the manager and whether the
	 * caller waits for the work to finish.
	 */
	void invokeLater();

	void invokeNow();

	void invokeNowAndWaitFinish();

	boolean isAborted();

	/**
	 * if set to true, then the abort is visible/active, using default is visible, but not active
	 *
	 * @param active whether abort is active
	 */
	void setAbortable(boolean active);

	void setArguments(Object[] arguments);

	void setDeciSeconds(int deciseconds);

	/**
	 * Reset group progress bar and set maximum. If maximum is not positive, progress bar is set to
	 * indeterminate. That is, it should be used when you do not know how long the work will take.
	 *
	 * @param max maximum, if not positive the progress bar will be set to indeterminate
	 * @return current group progress bar counter
	 */
	int setGroupMaximumAndReset(int max);

	/**
	 * Set progress bar to indeterminate. That is, it should be used when you do not know how long the
	 * work will take.
	 *
	 * @param indeterminate whether progress bar should be set to indeterminate
	 */
	void setIndeterminate(boolean indeterminate);

	/**
	 * Set text describing state of ongoing task.
	 *
	 * @param text text describing state of ongoing task
	 */
	void setInfoText(String text);

	void setMaxtextlength(int max);

	void setMaximumAndReset(int maximum);

	void setProgressValue(int value);

	void setProgressValueDirectly(int value);

	/**
	 * Will show or hide the group progress bar.
	 *
	 * @param visible whether to show or hide the group progress bar
	 */
	void showGroupProgressBar(boolean visible);

	void subMaximum(int sub);

	/**
	 * Enable or disable locking for changes. If locked we will not update the progress bar and it
	 * will display indeterminate.
	 *
	 * @param lock whether to lock or unlock
	 */
	void lockForChanges(boolean lock);

}
