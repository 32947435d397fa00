package se.telsatia.map.common.progress;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import se.telsatia.map.common.SwingTimer;
import se.telsatia.map.common.cleanup.CleanUpClass;
import se.telsatia.map.common.cleanup.CleanUpDialog;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.main.Evince;
import se.telsatia.map.main.IniManager;

public abstract class ProgressManagerImpl extends CleanUpClass implements ProgressManager {

	/**
	 * The most recently initialized progress manager, cleared on clean-up
	 */
	private static ProgressManagerImpl pManager = null;

	/**
	 * The most recently initialized progress manager, cleared on clean-up
	 *
	 * @return pManager
	 */
	public static ProgressManagerImpl getProgressManager() {
		return pManager;
	}

	/**
	 * @return the current parent for the progress bar to display itself on top off, if any dialogs
	 */
	public static Component getParentComponent() {
		ProgressManagerImpl manager = getProgressManager();
		if (manager != null) {
			Window window = manager.getWindow();
			if (window != null) {
				return window;
			}
		}
		return IniManager.getMainFrame();
	}

	private Result modalresult = Result.notDone;

	protected Object[] arguments;

	protected ProgressPanel contentPane = new ProgressPanel(this); // this is for now simple can be changed.

	protected Dimension preferredDimension;

	private SwingWorker worker; // should maybe be moved to SwingManager

	/**
	 * will be set to true by SwingWorker when finished. Is also set to true when invoking abort or Finish
	 */
	private boolean isfinished = false;

	/**
	 * if this is set to true then the progress manager is in init state and it will not automatically
	 * display progressbar
	 */
	private boolean initializing = true;

	/**
	 * If true then the total cannot be changed. Used incase the task has abortet to avoid handling
	 * during shutdown
	 */
	private boolean lockforchanges = false;

	/*
	 * Since the group progress bar starts with 0 no matter what the internal max is we need a double
	 * group step no matter what will be maximum size.
	 */
	private double groupstepsize;

	/*
	 * Since the group progress bar starts with 0 no matter what the internal max is we need a double
	 * curpos since we need it when we jump above 1 and or non integer steps
	 */
	private double groupcurpos;

	/**
	 * Number of concurrent request to show group progress bar, only true after last hide call
	 */
	private int groupShowIndex = 0;

	/**
	 * Calculates value based on total. stepsize = range/total step size is declared as double since
	 * max is int and we get jump when using integer.
	 */
	private double stepsize;

	/**
	 * Current position. since the progressbar only takes integer as setValue but we need to add
	 * fractions we keep a double pos around that takes the fractions.
	 */
	private double curpos;

	/**
	 * Always 0; getTotalStep never reflects the steps passed to the constructors.
	 */
	private final int totalstep = 0;

	/**
	 * number of 50 ms waits before showing progress window if not finished before.
	 */
	private int deciseconds = 10;

	/**
	 * Window to be used for progress. Previously it was a dialog only and it should still be possible
	 * if it passed in from the outside. It can also then be a frame or it will create a dialog in the
	 * constructor.
	 */
	private Window progressWindow;

	private boolean abortable = false;

	/**
	 * Default max for progress manager, internally the progress is always scaled to this value if it
	 * is not specified by caller
	 */
	private final int DEFAULT_MAX_INT = 50;
	private final double DEFAULT_MAX = DEFAULT_MAX_INT;

	private int maxtextlength = DEFAULT_MAX_INT;

	private String infoText;
	private JPanel holderPanel = null;

	private final SwingTimer infoTextUpdateTimer = new SwingTimer(50, (ActionEvent ae) -> {
		// Each tick shortens infoText in place, so text longer than maxtextlength is kept as the
		// cut version plus "...".
		if (lockforchanges) {
			return;
		}

		// Now we want the text displayed to be smaller than maxtextlength.
		if (infoText.length() > maxtextlength) {
			infoText = infoText.subSequence(0, maxtextlength) + "...";
		}
		contentPane.setText(infoText);
	});

	public ProgressManagerImpl() {
		this(IniManager.getMainFrame(), 10000000);
	}

	/**
	 * Set up progress manager for specified component, will use parent window
	 *
	 * @param c component from which we want to use parent Window
	 */
	public ProgressManagerImpl(JComponent c) {
		this(SwingUtilities.getWindowAncestor(c), 10000000);
	}

	/**
	 * Set up progress manager for specified Window
	 *
	 * @param window Window on top of which the progress manager should display progress
	 */
	public ProgressManagerImpl(Window window) {
		this(window, 10000000);
	}

	/**
	 * Set up progress manager for specified component
	 *
	 * @param window Window on top of which the progress manager should display progress
	 * @param totalSteps number of steps in task
	 */
	public ProgressManagerImpl(Window window, int totalSteps) {
		// Any owner that is not a JDialog is cast to Frame, so a null owner or another Window type
		// ends up in a Frame constructor.
		if (window instanceof JDialog) {
			progressWindow = new CleanUpDialog((JDialog) window, "Progress Bar", true) {
				@Override
				protected void cleanUpChild() {
					// Don't need specialized clean-up.
				}
			};
		} else {
			progressWindow = new CleanUpDialog((Frame) window, "Progress Bar", true) {
				@Override
				protected void cleanUpChild() {
					// Don't need specialized clean-up.
				}
			};
		}
		// init records this instance as the static pManager, so the most recently built manager
		// takes over as parent for later dialogs.
		init(totalSteps);
	}

	/**
	 * For an application that does its own frame.
	 */
	public ProgressManagerImpl(JPanel holderPanel) {
		this.holderPanel = holderPanel;
		init(10000000);
	}

	/**
	 * main entry point for normal
	 *
	 * @param arguments Object[] parameters to be forwarded to Worker object
	 */
	public ProgressManagerImpl(Object[] arguments) {
		this();
		this.arguments = arguments;
	}

	/**
	 * entry point for all other modules that doesn't have a Frame or Dialog owner
	 *
	 * @param title title of the progress frame
	 */
	public ProgressManagerImpl(String title) {
		JFrame frame = new JFrame(title);
		Evince.setFrameIcons(frame);
		frame.setResizable(false);
		progressWindow = frame;
		init(10000000);
	}

	@Override
	public void setMaxtextlength(int max) {
		maxtextlength = max;
	}

	/**
	 * kinda Swing specific. Should probably be moved to SwingManagerImpl
	 */
	@Override
	public void abort() {
		modalresult = Result.abort; // we want to abort
	}

	/**
	 * handles abort by button in UI
	 */
	@Override
	public void abortButtonClicked() {
		modalresult = Result.abort;
		isfinished = true;
		cleanUp();
	}

	@Override
	public void addDistributionInfo() {
	}

	/**
	 * Increase the maximum by the given number of steps.
	 *
	 * @param addition size of the addition
	 */
	public final void addMaximum(int addition) {
		if (lockforchanges) {
			return;
		}
		addMaximumInternal(addition);
	}

	@Override
	public void bringToFront() {
		if (progressWindow != null) {
			progressWindow.toFront();
		}
	}

	/**
	 * This is where the real work is done. Can not throw Exception, so need to catch YOUR!
	 *
	 * @return result of work
	 */
	public abstract Object doWork();

	/**
	 * Stops the progress display, marks the work as finished and cleans up the progress window.
	 */
	@Override
	public void Finish() {
		contentPane.stop();
		// An earlier abort is kept as the result; otherwise finishing counts as ok.
		if (!isAborted()) {
			modalresult = Result.ok;
		}
		isfinished = true;
		if (progressWindow != null) {
			cleanUp();
		}
	}

	/**
	 * Get arguments passed to Worker object
	 *
	 * @return arguments passed to Worker object
	 */
	@Override
	public Object[] getArguments() {
		return arguments;
	}

	/**
	 * Get panel containing the view
	 *
	 * @return panel containing the view
	 */
	@Override
	public ProgressPanel getContentPane() {
		return contentPane;
	}

	@Override
	public Result getModalResults() {
		return modalresult;
	}

	@Override
	public Object getResult() {
		// worker is created only in run, so calling this before run throws a NullPointerException.
		return worker.getValue();
	}

	@Override
	public int getTotalStep() {
		return totalstep;
	}

	/**
	 * Get Window containing progress bar and buttons
	 *
	 * @return window containing the progress bar
	 */
	@Override
	public Window getWindow() {
		return progressWindow;
	}

	/**
	 * Will Hide the manager. This is kinda for when not using setVisible or not using invoke and wait.
	 * Can be used by Worker object to hide and show some other modal window.
	 */
	public void Hide() {
		contentPane.stop();
		modalresult = Result.ok;
		if (progressWindow != null) {
			progressWindow.setVisible(false);
		}
	}

	@Override
	public final void hideAnimationPanel() {
		contentPane.hideAnimationPanel();
	}

	@Override
	public final void incStep() {
		incStepInternal(1);
	}

	@Override
	public final void incStep(int size) {
		incStepInternal(size);
	}

	@Override
	public final void incStepGroup(int size) {
		if (lockforchanges) {
			return;
		}
		// Only single group steps are counted; any other size is ignored.
		if (size != 1) {
			// TODO. Not sure what meaning is for group, and if we want something other then 1
			return;
		}
		int prog = (int) groupcurpos;
		groupcurpos += groupstepsize;
		if (prog != (int) groupcurpos) {
			contentPane.setGroupValue((int) groupcurpos);
			// The percentage is taken from groupcurpos on the 0..DEFAULT_MAX scale, so position 25
			// of 50 is shown as 50 %.
			contentPane.setGroupString("Completed " + (int) ((groupcurpos / DEFAULT_MAX) * 100) + " of 100 %");
		}
		return;
	}

	/**
	 * invoke and wait current Thread
	 */
	public void invokeAndWait() {
		try {
			SwingUtilities.invokeAndWait(this);
		} catch (Exception e) {
			ErrorHandler.logAndReportException(e);
		}
	}

	@Override
	public void invokeLater() {
		SwingUtilities.invokeLater(this);
	}

	@Override
	public void invokeNow() {
		this.run();
	}

	/**
	 * hang invoking Thread until isFinished (should be called from EventDispatchThread)
	 */
	@Override
	public void invokeNowAndWaitFinish() {
		run();
		try {
			// Busy-waits in 50 ms steps until isfinished is set, by the worker, by Finish or by
			// abortButtonClicked.
			while (!isfinished) {
				Thread.sleep(50);
			}
		} catch (InterruptedException ex) {
			ErrorHandler.logAndReportException(ex);
		}
	}

	@Override
	public final boolean isAborted() {
		return modalresult == Result.abort;
	}

	/**
	 * see if the work is finished
	 *
	 * @return finished
	 */
	public final boolean isFinished() {
		return isfinished;
	}

	/**
	 * See if the group progress bar is visible
	 *
	 * @return if the group progress bar is visible
	 */
	public boolean isGroupProgressBarVisible() {
		return contentPane.isGroupVisible();
	}

	/**
	 * Enable or disable locking for changes. If locked we will not update the progress bar and it
	 * will display indeterminate.
	 *
	 * @param locked whether to lock or unlock
	 */
	@Override
	public void lockForChanges(boolean locked) {
		lockforchanges = locked;
		// The flag is set at once, but the bar's display change is queued on the event thread, and
		// any error from it is swallowed.
		SwingUtilities.invokeLater(() -> {
			try {
				contentPane.setIndeterminate(locked);
			} catch (Throwable ex) {
				// Errors here are ignored
			}
		});
	}

	public void resetProgressValue() {
		if (lockforchanges) {
			return;
		}
		resetProgressValueInternal();
	}

	/**
	 * kinda runnable Should probably be moved to somewhere else but for now its nice here since it
	 * has all field it needs.
	 */
	@Override
	public void run() {
		worker = new SwingWorker() {
			@Override
			public Object construct() {
				Object result = doWork();
				// Set on the worker thread so the polling loops in run and invokeNowAndWaitFinish
				// can stop before finished() runs on the event thread.
				isfinished = true;
				return result;
			}

			/**
			 * <p>
			 * Called on the event dispatching thread (not on the worker thread) after the <code>construct
			 * </code> method has returned.
			 * </p>
			 */
			@Override
			public void finished() {
				Finish();
			}
		};

		try {
			isfinished = false;
			worker.start();
			// now we wait up to deciseconds times 50 ms (longer while initializing) and
			// check if worker is done
			int count = 0;
			// The worker gets at least 50 ms plus deciseconds further waits of 50 ms (default 10,
			// about 0.55 s in all) to finish before the progress window appears; short tasks never
			// show it.
			Thread.sleep(50);
			// While initializing is true, the loop keeps waiting whatever count says, so the
			// window is not shown before init has completed.
			while (!isfinished && (count < deciseconds || initializing)) { // if we have not given
				// up and work is not done
				// yet we want to
				// continue to wait 50
				// milliseconds;
				Thread.sleep(50);
				count++;
			}

			// The window is shown only when the work is still running, and Show blocks while the
			// modal dialog stays open.
			if (!isfinished) {
				runInternal();
			}

		} catch (InterruptedException ex) {
			Finish();
		} catch (Exception ex) {
			ErrorHandler.logAndReportException(ex);
			Finish();
		}
	}

	/**
	 * if set to true, then the abort is visible/active, using default is visible, but not active
	 *
	 * @param aflag whether abort is active
	 */
	@Override
	public void setAbortable(boolean aflag) {
		abortable = aflag;
		contentPane.setAbortable(abortable);
		if (progressWindow instanceof JDialog) {
			JDialog dialog = (JDialog) progressWindow;
			if (abortable) {
				dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			} else {
				dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			}
		}
	}

	@Override
	public void setArguments(Object[] arguments) {
		this.arguments = arguments;
	}

	@Override
	public void setDeciSeconds(int deciseconds) {
		this.deciseconds = deciseconds;
	}

	/**
	 * Reset group progress bar and set maximum. If maximum is not positive the group progress bar is
	 * hidden and set to indeterminate
	 *
	 * @param max maximum
	 * @return current count of group progress bar visibility
	 */
	@Override
	public final int setGroupMaximumAndReset(int max) {
		if (lockforchanges) {
			return groupShowIndex;
		}
		if (max > 0) {
			showGroupProgressBar(true);
			// Only the first show request resets the group bar; nested requests (groupShowIndex
			// above 1) leave the outer group's position and step size alone.
			if (groupShowIndex == 1) {
				groupcurpos = 0;
				groupstepsize = 0;
				contentPane.setGroupValue(0);
				contentPane.setGroupString("Completed 0 of 100%");
				contentPane.setGroupIndeterminate(false);
				// With max 4 each group step adds 50/4 = 12.5, and 12.5/50*100 gives 25 percent.
				groupstepsize = DEFAULT_MAX / (double) max;
				contentPane.setGroupMaximum(DEFAULT_MAX_INT);
			}
		} else {
			showGroupProgressBar(false);
			contentPane.setGroupIndeterminate(true);
		}

		return groupShowIndex;
	}

	@Override
	public void setIndeterminate(boolean aflag) {
		contentPane.setIndeterminate(aflag);
	}

	@Override
	public void setInfoText(String newString) {
		// The text is compared with equals on the new value, so a null argument throws; the timer
		// then collects rapid updates into one label refresh.
		if (!newString.equals(infoText)) {
			infoText = newString;
			infoTextUpdateTimer.restart();
		}
	}

	@Override
	public String getInfoText() {
		return infoText;
	}

	@Override
	public void setMaximumAndReset(int max) {
		setMaximumAndResetInternal(max, true);
	}

	public final void setMaximumAndResetDirectly(int max) {
		setMaximumAndResetInternal(max, false);
	}

	@Override
	public void setProgressValue(int progressvalue) {
		if (lockforchanges) {
			return;
		}
		setProgressValueInternal(progressvalue); // directed to the real progressbar
	}

	@Override
	public void setProgressValueDirectly(int progressvalue) {
		if (!lockforchanges) {
			contentPane.setValue(progressvalue);
		}
	}

	/**
	 * this will be possible to call from worker. How to enforce this? Nothing as long as SwingManager
	 * does this
	 */
	public void Show() {
		contentPane.start();
		modalresult = Result.notDone; // we are probably reshowing it
		// after hide
		if (progressWindow != null) {
			try {
				progressWindow.setVisible(true);
			} catch (Throwable e) {
				ErrorHandler.logAndReportException(e);
			}
		}
	}

	/**
	 * Call within a modal dialog to reveal group bar and cause it to resize. Make sure to call once
	 * with 'true' and once with 'false' or it might stay visible.
	 *
	 * @param newShowGroup Whether the group progress bar should be visible or not.
	 */
	@Override
	public void showGroupProgressBar(boolean newShowGroup) {
		if (newShowGroup) {
			groupShowIndex++;
		} else {
			groupShowIndex--;
		}

		// Visibility and packing change only when the count moves between 0 and 1, so nested show
		// and hide calls must be balanced or the bar stays visible.
		if (groupShowIndex <= 1) {
			contentPane.setGroupVisible(groupShowIndex != 0);
			if (progressWindow != null) {
				progressWindow.pack();
			}
		}
	}

	@Override
	public final void subMaximum(int sub) {
		addMaximum(-sub);
	}

	@Override
	protected void cleanUpChild() {
		this.arguments = null;
		contentPane.cleanUp();
		preferredDimension = null;
		if (progressWindow != null) {
			if (progressWindow instanceof CleanUpDialog) {
				if (progressWindow.isVisible()) {
					progressWindow.setVisible(false);
				}
				((CleanUpDialog) progressWindow).cleanUp();
			} else if (progressWindow.isVisible()) {
				progressWindow.setVisible(false);
			}
			progressWindow = null;
		}
		// Cleared unconditionally, even when a newer manager has since become pManager.
		pManager = null;
	}

	private final void addMaximumInternal(int add) {
		if (!lockforchanges) {
			// The addition is converted to bar units with the current stepsize; after a reset but
			// before a new maximum, stepsize is 0 and the maximum does not change.
			contentPane.setMaximum(contentPane.getMaximum() + (int) (add * stepsize));
		}
	}

	private final void incStepInternal(int size) {
		if (lockforchanges) {
			return;
		}
		int prog = (int) curpos;
		curpos += stepsize * size;
		if (prog != (int) curpos) {
			contentPane.setValue((int) curpos);
		}
	}

	/**
	 * Initialization called from the constructors
	 *
	 * @param totalSteps number of steps
	 */
	protected void init(int totalSteps) {
		pManager = this;
		contentPane.setIndeterminate(true);
		contentPane.setMinimum(0);

		contentPane.setMaximum(totalSteps);

		jbInit();
		if (progressWindow != null) {
			progressWindow.pack();
			// A copy of the packed preferred size is stored so later resizes of the window do not
			// change it.
			preferredDimension = (Dimension) progressWindow.getPreferredSize().clone(); // save dimension
			progressWindow.setLocationRelativeTo(null);
		}
		if (holderPanel != null) {
			holderPanel.add(contentPane.getProgressBar(), BorderLayout.CENTER);
			holderPanel.revalidate();
			holderPanel.repaint();
		}

		initializing = false; // done initializing
	}

	private void jbInit() {
		contentPane.setGroupVisible(false);
		if (progressWindow != null) {
			if (progressWindow instanceof JDialog) {
				((JDialog) progressWindow).setContentPane(contentPane);
			} else {
				((JFrame) progressWindow).setContentPane(contentPane);
			}
		}
		// Makes the dialog ignore the close button until setAbortable(true) is called.
		setAbortable(false); // to set soem GUIs properties
	}

	/**
	 * Resets progress value and sets it to 0
	 */
	private void resetProgressValueInternal() {
		if (!lockforchanges) {
			curpos = 0;
			stepsize = 0;
			contentPane.setValue(0);
		}
	}

	/**
	 * this will be possible to call from worker. How to enforce this? Nothing as long as SwingManager
	 * does this
	 */
	private void runInternal() {
		contentPane.setAbortable(abortable);
		Cursor oldCursor = null;

		if (progressWindow != null) {
			oldCursor = progressWindow.getCursor();
			progressWindow.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		Show();
		if (progressWindow != null) {
			progressWindow.setCursor(oldCursor);
		}
	}

	private void setMaximumAndResetInternal(int max, boolean scaled) {
		if (lockforchanges) {
			return;
		}
		// Safety should not set maximum 0 can get div by zero
		if (max > 0) {
			// Resetting clears stepsize to 0, so stepsize must be assigned after this call or it
			// would be wiped.
			resetProgressValue();
			contentPane.setIndeterminate(false);
			// Progress is tracked internally on a 0..DEFAULT_MAX scale: a max of 200 gives a
			// stepsize of 50/200 = 0.25 per step, and a max of 20 gives 2.5.
			stepsize = DEFAULT_MAX / (double) max; //internally calculate from 0 - DEFAULT_MAX
			if (scaled) {
				contentPane.setMaximum(DEFAULT_MAX_INT); // since we want to calculate the steps the steps will be scalled from 0 to
				// DEFAULT_MAX_INT
			} else {
				// In the unscaled case the bar maximum is max and positions advance one unit per
				// step, so the bar reaches the end after max steps.
				stepsize = 1;
				contentPane.setMaximum(max); // no need to scale so the progesslabel will show corrosponding to input step
			}
		} else {
			contentPane.setIndeterminate(true);
		}
		return;
	}

	private void setProgressValueInternal(int progressvalue) {
		if (lockforchanges) {
			return;
		}
		int prog = (int) curpos;
		curpos = stepsize * progressvalue;
		if (prog != (int) curpos) {
			contentPane.setValue((int) curpos);
		}
	}

}
