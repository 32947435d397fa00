/*
 * Shows progress for work that runs on a background SwingWorker, either in a window of its own or
 * inside a holder panel the caller supplies. Subclasses supply doWork. run starts it and shows the
 * progress content only if the work is still running after a short delay, so quick jobs never show
 * anything. Value, maximum, group and info-text updates all go to one BreezeProgressPanel and are
 * dropped while lockForChanges is on. Finish, called when the worker completes or when waiting
 * fails, stops the animation, records the result and releases the window.
 */
package se.telsatia.breeze.frontend.common.swing.dialog;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.map.common.SwingTimer;
import se.telsatia.map.common.cleanup.CleanUpClass;
import se.telsatia.map.common.cleanup.CleanUpDialog;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressPanelInterface;
import se.telsatia.map.common.progress.SwingWorker;
import se.telsatia.map.main.Evince;
import se.telsatia.map.main.IniManager;

/**
 * BreezeProgressManager
 */
public abstract class BreezeProgressManager extends CleanUpClass implements ProgressManager, BreezeProgress {

	/**
	 * Because init is overridden as empty here, the window gets no content pane and initializing
	 * stays true, so run's delay loop just waits for the work to end and never shows progress.
	 */
	public static BreezeProgressManager createEmpty() {

		return new BreezeProgressManager() {
			@Override
			public Object doWork() {
				return null;
			}

			@Override
			protected void init(int max) {

			}
		};
	}

	/**
	 * Only one listener is kept; addAbortListener replaces any earlier one.
	 */
	private Runnable abortListener;
	private static final int MAXSIZE = 10000000;

	/**
	 * notDone after show, ok after Finish (unless aborted) or Hide, abort after abort; isAborted
	 * reads this.
	 */
	private ProgressManager.Result modalresult = ProgressManager.Result.notDone;
	protected Object[] arguments;
	protected BreezeProgressPanel contentPane = new BreezeProgressPanel(this);
	protected Dimension preferredDimension;
	private SwingWorker worker;
	/**
	 * Set from the worker thread and polled by run and invokeNowAndWaitFinish.
	 */
	private boolean isfinished = false;
	/**
	 * Stays true until init completes; while it is true, run keeps waiting instead of showing
	 * progress.
	 */
	private boolean initializing = true;
	/**
	 * While true, value, maximum, group and info-text updates are dropped.
	 */
	private boolean lockforchanges = false;
	/**
	 * Nesting depth of group-progress users; the group bar is configured only at depth 1.
	 */
	private int groupShowIndex = 0;
	private final int totalstep = 0;
	/**
	 * Number of 50 ms polls run waits before showing progress, 10 by default.
	 */
	private int deciseconds = 10;
	private Window progressWindow;
	private boolean abortable = false;
	private String infoText;

	private JPanel holderPanel = null;

	/**
	 * Merges info-text updates: each new text restarts the 50 ms timer, so during a burst of
	 * changes only the text current when the timer fires is shown.
	 */
	private final SwingTimer infoTextUpdateTimer = new SwingTimer(50, e -> {
		if (!lockforchanges) {
			contentPane.setText(infoText);
		}
	});

	/**
	 * ProgressManager
	 */
	public BreezeProgressManager() {
		this(IniManager.getMainFrame(), MAXSIZE);
	}

	/**
	 * ProgressManager
	 *
	 * @param frame Frame
	 */
	public BreezeProgressManager(Frame frame) {
		this(frame, MAXSIZE);
		progressWindow.setSize(450, 250);
		progressWindow.setLocationRelativeTo(null);
	}

	/**
	 * ProgressManager
	 *
	 * @param frame Frame
	 * @param max   int
	 */
	public BreezeProgressManager(Frame frame, int max) {
		progressWindow = new CleanUpDialog(frame, "Progress Bar", true) {
			protected void cleanUpChild() {
			}
		};
		// init runs after the window exists so it can set the content pane and pack the window.
		init(max);
	}

	/**
	 * ProgressManager
	 *
	 * @param dialog JDialog
	 */
	public BreezeProgressManager(JDialog dialog) {
		this(dialog, MAXSIZE);
	}

	/**
	 * ProgressManager
	 *
	 * @param dialog JDialog
	 * @param max    int
	 */
	public BreezeProgressManager(JDialog dialog, int max) {
		progressWindow = new CleanUpDialog(dialog, "Progress Bar", true) {
			protected void cleanUpChild() {
			}
		};
		init(max);
	}

	/**
	 * ProgressManager
	 *
	 * @param holderPanel JPanel
	 * @param max         int
	 */
	public BreezeProgressManager(JPanel holderPanel, int max) {
		// There is no window in this mode: Finish skips cleanUp, and runInternal adds the content
		// into the holder instead.
		this.holderPanel = holderPanel;
		init(max);
	}

	/**
	 * ProgressManager
	 *
	 * @param arguments Object[]
	 */
	public BreezeProgressManager(Object[] arguments) {
		this();
		this.arguments = arguments;
	}

	/**
	 * ProgressManager
	 *
	 * @param title String
	 */
	public BreezeProgressManager(String title) {
		JFrame progressFrame = new JFrame(title);
		Evince.setFrameIcons(progressFrame);
		progressFrame.setResizable(false);
		progressWindow = progressFrame;
		init(MAXSIZE);
	}


	public void setMaxtextlength(int maxtextlength) {
	}

	/**
	 * abort
	 */
	public void abort() {
		// Only records the request and notifies the listener; nothing here stops the worker, so
		// doWork must check isAborted itself.
		modalresult = ProgressManager.Result.abort;

		if (abortListener != null) {
			abortListener.run();
		}

	}

	public void addAbortListener(Runnable listener) {
		this.abortListener = listener;
	}

	/**
	 * abortButtonClicked
	 */
	public void abortButtonClicked() {
		// Unlike abort, this also marks the manager finished and releases the window at once,
		// which ends any invokeNowAndWaitFinish wait.
		abort();
		isfinished = true;
		cleanUp();
	}

	public void addDistributionInfo() {

	}

	/**
	 * bringToFront
	 */
	public void bringToFront() {
		if (progressWindow != null) {
			progressWindow.toFront();
		}
	}

	/**
	 * doWork
	 *
	 * @return Object
	 */
	public abstract Object doWork();

	/**
	 * Finish
	 */
	public void Finish() {
		// An abort already recorded is kept rather than overwritten with ok.
		contentPane.stop();

		if (!isAborted()) {
			modalresult = ProgressManager.Result.ok;
		}

		isfinished = true;

		if (progressWindow != null) {
			cleanUp();
		}

	}

	/**
	 * getArguments
	 *
	 * @return Object[]
	 */
	public Object[] getArguments() {
		return arguments;
	}

	/**
	 * getContentPane
	 *
	 * @return ProgressPanelInterface
	 */
	public ProgressPanelInterface getContentPane() {
		return contentPane;
	}

	/**
	 * getModalResults
	 *
	 * @return ProgressManager.Result
	 */
	public ProgressManager.Result getModalResults() {
		return modalresult;
	}

	/**
	 * getResult
	 *
	 * @return Object
	 */
	public Object getResult() {
		// Valid only after run has created the worker.
		return worker.getValue();
	}

	/**
	 * getTotalStep
	 *
	 * @return int
	 */
	public int getTotalStep() {
		return totalstep;
	}

	/**
	 * getWindow
	 *
	 * @return Window
	 */
	public Window getWindow() {
		return progressWindow;
	}

	/**
	 * hide
	 */
	public void Hide() {
		contentPane.stop();
		// Sets ok even after an earlier abort, unlike Finish.
		modalresult = ProgressManager.Result.ok;

		if (progressWindow != null) {
			progressWindow.setVisible(false);
		}
	}

	/**
	 * hideAnimationPanel
	 */
	public final void hideAnimationPanel() {
		contentPane.hideAnimationPanel();
	}

	/**
	 * incStep
	 */
	public final void incStep() {
		incStepInternal(1);
	}

	@Override
	public final void incStep(int step) {
		incStepInternal(step);
	}

	public void setComplete() {
		if (!lockforchanges) {
			contentPane.setComplete();
		}
	}

	/**
	 * incStepGroup
	 *
	 * @param group int
	 */
	public final void incStepGroup(int group) {
		// Only group 1 advances the group bar; other group numbers are ignored.
		if (!lockforchanges && (group == 1)) {
			contentPane.setGroupValue(contentPane.getGroupValue() + 1);
		}
	}

	/**
	 * invokeAndWait
	 */
	public void invokeAndWait() {
		try {
			javax.swing.SwingUtilities.invokeAndWait(this);
		} catch (Exception ex) {
			ErrorHandler.logAndReportException(ex);
		}
	}

	/**
	 * invokeLater
	 */
	public void invokeLater() {
		javax.swing.SwingUtilities.invokeLater(this);
	}

	/**
	 * Run without new thread
	 */
	public void invokeNow() {
		run();
	}

	@Override
	public void invokeNowAndWaitFinish() {
		run();
		// run can return while the work is still going, for example after adding progress to a
		// holder panel, so this waits for isfinished with no time limit.
		ThreadUtil.awaitOrThrow(() -> isfinished, Time.Forever);
	}

	/**
	 * isAborted
	 *
	 * @return boolean
	 */
	public final boolean isAborted() {
		return (modalresult == ProgressManager.Result.abort);
	}

	@Override
	public boolean throwOnAborted() {
		return isAborted();
	}


	/**
	 * isFinished
	 *
	 * @return boolean
	 */
	public final boolean isFinished() {
		return isfinished;
	}

	/**
	 * isGroupProgressBarVisible
	 *
	 * @return boolean
	 */
	public boolean isGroupProgressBarVisible() {
		return contentPane.isGroupVisible();
	}

	/**
	 * lockForChanges
	 *
	 * @param lockforchanges boolean
	 */
	public void lockForChanges(boolean lockforchanges) {
		// The flag changes at once on the calling thread; the bar's indeterminate state follows
		// later on the event thread, and any error from that step is discarded.
		this.lockforchanges = lockforchanges;

		SwingUtilities.invokeLater(() -> {
			try {
				contentPane.setIndeterminate(lockforchanges);
			} catch (java.lang.Throwable e) {
			}
		});
	}

	/**
	 * resetProgressValue
	 */
	public void resetProgressValue() {
		if (lockforchanges) {
			return;
		}

		contentPane.setValue(0);
	}

	/**
	 * run
	 */
	public void run() {
		// construct runs doWork on the worker's thread and sets isfinished as soon as it returns,
		// before finished calls Finish.
		worker = new SwingWorker() {
			public Object construct() {
				Object result = doWork();
				isfinished = true;
				return result;
			}

			public void finished() {
				Finish();
			}
		};

		try {
			isfinished = false;
			worker.start();

			int count = 0;
			// Worked delay: one 50 ms sleep, then up to deciseconds more 50 ms polls, so with the
			// default 10 progress appears after about 550 ms, and not at all if the work ends
			// first. The loop also keeps waiting while initializing is true.
			Thread.sleep(50);

			while (!isfinished && ((count < deciseconds) || initializing)) {
				Thread.sleep(50);
				count++;
			}

			// Checked again because the work can end during the last sleep.
			if (!isfinished) {
				runInternal();
			}

		} catch (InterruptedException ex) {
			// Both failure paths still call Finish, which sets isfinished and so releases anyone
			// waiting on it.
			Finish();
		} catch (Exception ex) {
			ErrorHandler.logAndReportException(ex);
			Finish();
		}

	}

	/**
	 * setAbortable
	 *
	 * @param abortable boolean
	 */
	public void setAbortable(boolean abortable) {
		this.abortable = abortable;
		contentPane.setAbortable(abortable);

		// For a dialog window, closing is allowed only when abortable; a frame window keeps its
		// close behaviour.
		if (progressWindow instanceof JDialog) {
			JDialog dialog = (JDialog) progressWindow;

			if (abortable) {
				dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			} else {
				dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			}

		}

	}

	/**
	 * setArguments
	 *
	 * @param arguments Object[]
	 */
	public void setArguments(Object[] arguments) {
		this.arguments = arguments;
	}

	/**
	 * setDeciSeconds, delay before progess dialog is shown
	 *
	 * @param deciseconds int
	 */
	public void setDeciSeconds(int deciseconds) {
		this.deciseconds = deciseconds;
	}

	/**
	 * setGroupMaximumAndReset
	 *
	 * @param max int
	 * @return int
	 */
	public final int setGroupMaximumAndReset(int max) {
		// Example: nested calls with max 5 then max 3 raise the depth to 1 and then 2. Only the
		// first sets the group bar to 0 of 5; the second returns 2 and leaves the bar alone. A max
		// of 0 or less lowers the depth and makes the bar indeterminate.
		if (!lockforchanges) {
			if (max > 0) {
				showGroupProgressBar(true);

				if (groupShowIndex == 1) {
					contentPane.setGroupValue(0);
					contentPane.setGroupIndeterminate(false);
					contentPane.setGroupMaximum(max);
				}

			} else {
				showGroupProgressBar(false);
				contentPane.setGroupIndeterminate(true);
			}

		}

		return groupShowIndex;
	}

	/**
	 * setHolderPanel
	 *
	 * @param holderPanel JPanel
	 */
	public void setHolderPanel(javax.swing.JPanel holderPanel) {
		this.holderPanel = holderPanel;
	}

	public void setIndeterminate(boolean indeterminate) {
		contentPane.setIndeterminate(indeterminate);
	}

	public void setInfoText(String infoText) {
		// A null argument throws NullPointerException; repeating the current text does not restart
		// the timer.
		if (!infoText.equals(this.infoText)) {
			this.infoText = infoText;
			infoTextUpdateTimer.restart();
		}
	}

	@Override
	public String getInfoText() {
		return infoText;
	}

	/**
	 * setMaximumAndReset
	 *
	 * @param max int
	 */
	public void setMaximumAndReset(int max) {
		if (!lockforchanges) {
			// A positive max resets the value to 0 and switches to a determinate bar; 0 or less
			// makes the bar indeterminate and keeps the old maximum.
			if (max > 0) {
				resetProgressValue();
				contentPane.setIndeterminate(false);
				contentPane.setMaximum(max);
			} else {
				contentPane.setIndeterminate(true);
			}

		}

	}

	/**
	 * setProgressValue
	 *
	 * @param value int
	 */
	public void setProgressValue(int value) {
	}

	public int getProgress() {
		return contentPane.getValue();
	}

	@Override
	public ProgressAction getAction() {
		// A base manager has no action; the dialog's subclass overrides this.
		return null;
	}

	/**
	 * setProgressValueDirectly
	 *
	 * @param value int
	 */
	public void setProgressValueDirectly(int value) {
		if (!lockforchanges) {
			contentPane.setValue(value);
		}

	}

	/**
	 * show
	 */
	public void show() {
		contentPane.start();
		// Starts the animation and resets the result to notDone before the window is made visible.
		modalresult = ProgressManager.Result.notDone;

		if (progressWindow != null) {
			try {
				progressWindow.setVisible(true);
			} catch (java.lang.Throwable e) {
				ErrorHandler.logAndReportException(e);
			}

		}

	}

	/**
	 * showGroupProgressBar
	 *
	 * @param showGroupProgressBar boolean
	 */
	public void showGroupProgressBar(boolean showGroupProgressBar) {
		if (showGroupProgressBar) {
			groupShowIndex++;
		} else {
			groupShowIndex--;
		}

		// Visibility changes only at the outer level: depth 1 shows the bar, depth 0 hides it, and
		// deeper levels leave it as it is; the window is repacked to fit.
		if (groupShowIndex <= 1) {
			contentPane.setGroupVisible(groupShowIndex != 0);

			if (progressWindow != null) {
				progressWindow.pack();
			}

		}

	}

	/**
	 * subMaximum
	 *
	 * @param sub int
	 */
	public final void subMaximum(int sub) {
		if (!lockforchanges) {
			// Shrinks the maximum by sub, so 100 with sub 10 becomes 90; the current value is left
			// as it is.
			contentPane.setMaximum(contentPane.getMaximum() - sub);

		}

	}

	/**
	 * Drops references and hides the window; a CleanUpDialog also gets its own cleanup. The window
	 * reference is cleared, so later Finish calls skip cleanUp.
	 */
	protected void cleanUpChild() {
		arguments = null;
		preferredDimension = null;

		if (progressWindow != null) {
			if (progressWindow instanceof CleanUpDialog) {
				if (progressWindow.isVisible()) {
					progressWindow.setVisible(false);
				}

				((CleanUpDialog) progressWindow).cleanUp();
			} else {
				if (progressWindow.isVisible()) {
					progressWindow.setVisible(false);
				}

			}

			progressWindow = null;
		}

	}

	/**
	 * incStepInternal
	 *
	 * @param step int
	 */
	private final void incStepInternal(int step) {
		if (!lockforchanges) {
			contentPane.setValue(contentPane.getValue() + step);

		}

	}

	/**
	 * init
	 *
	 * @param max int
	 */
	protected void init(int max) {
		// Starts indeterminate with range 0 to max until the work sets a real maximum.
		contentPane.setIndeterminate(true);
		contentPane.setMinimum(0);
		contentPane.setMaximum(max);

		jbInit();

		if (progressWindow != null) {
			progressWindow.pack();
			// The packed size is kept as a copy, so later size changes to the window do not alter
			// it.
			preferredDimension = (Dimension) progressWindow.getPreferredSize().clone();
			progressWindow.setLocationRelativeTo(null);
		}

		// Only from this point may run show the progress.
		initializing = false;
	}

	/**
	 * jbInit
	 */
	private void jbInit() {
		contentPane.setGroupVisible(false);

		if (progressWindow != null) {
			// Each window is either a JDialog or a JFrame, as the constructors create them.
			if (progressWindow instanceof JDialog) {
				((JDialog) progressWindow).setContentPane(contentPane);
			} else {
				((JFrame) progressWindow).setContentPane(contentPane);
			}

		}

		// A window starts out not closable until setAbortable(true).
		setAbortable(false);
	}

	/**
	 * runInternal
	 */
	private void runInternal() {
		// The wait cursor is shown only while show runs and is then restored.
		contentPane.setAbortable(abortable);

		java.awt.Cursor currentCursor = null;
		if (progressWindow != null) {
			currentCursor = progressWindow.getCursor();
			progressWindow.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
		}

		// In panel mode, the progress content replaces the holder's layout and is added into its
		// center, on the event thread also when run is called from another thread.
		if (holderPanel != null) {
			Runnable addToHolder = () -> {
				holderPanel.setLayout(new BorderLayout());
				holderPanel.add(contentPane, BorderLayout.CENTER);
				holderPanel.revalidate();
				holderPanel.repaint();
			};
			if (SwingUtilities.isEventDispatchThread())
				addToHolder.run();
			else
				SwingUtilities.invokeLater(addToHolder);
		}

		show();

		if (progressWindow != null) {
			progressWindow.setCursor(currentCursor);
		}

	}

	public void setConsoleVisible(boolean visible) {
		contentPane.setConsolePaneVisible(visible);
	}

	public void addConsoleText(String line) {
		contentPane.appendConsoleText(line);
	}

	public JTextPane getConsoleText() {
		return contentPane.getConsolePane();
	}
}
