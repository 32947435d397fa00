/*
 * Runs a ProgressAction in the background and shows its progress as a page inside a BreezeFrame,
 * with a title header, a progress area and an optional Cancel button. The static start methods
 * build the dialog and wrap the action in an anonymous BreezeProgressManager whose holder is the
 * dialog's progress panel. They then either queue the manager on the Swing event thread or run it
 * on the caller and block until it finishes. The action gets callbacks in a fixed order as it
 * completes, aborts or fails, and the Cancel button becomes an OK button when the panel stays open
 * after finishing.
 */
package se.telsatia.breeze.frontend.common.swing.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeGradientPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.util.Holder;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressDialogInterface;

/**
 * Breeze Dialog for Progress.
 *
 */
public class BreezeProgressDialog extends AbstractBreezeDialog implements ProgressDialogInterface {

	/**
	 * Hook for code that needs to know when the next started progress action ends, however it
	 * ends.
	 */
	public interface OnNextActionFinishCallback {
		void actionFinished();
	}


	/**
	 * Shared by every dialog and used up by the first doWork that reaches its finally block, which
	 * runs it and sets it back to null; registering again before that replaces the earlier
	 * callback.
	 */
	private static OnNextActionFinishCallback onNextActionFinishCallback;

	public static void onNextActionFinish(OnNextActionFinishCallback callback) {
		onNextActionFinishCallback = callback;
	}

	public static void startProgress(BreezeFrame frame, ProgressAction progressAction, String title) {
		startProgress(frame, progressAction, title, 0, false);
	}


	public interface RunAction {
		void runAction(BreezeProgressManager progressManager);
	}

	/**
	 * Adapts a RunAction to a ProgressAction, so the body receives the progress manager that
	 * prepareProgressManager sets on the action before it runs.
	 */
	public static void startProgress(BreezeFrame frame, RunAction pRunAction, String title) {
		startProgress(frame, new ProgressAction() {
			@Override
			public void runAction() throws Exception {
				pRunAction.runAction(getProgressManager());
			}
		}, title, 0, false);
	}

	public static void startProgress(BreezeFrame frame, ProgressAction progressAction, String title, int deciseconds) {
		startProgress(frame, progressAction, title, deciseconds, false);
	}

	public static void startProgressWithCancel(BreezeFrame frame, ProgressAction progressAction, String title) {
		startProgress(frame, progressAction, title, 0, true);
	}

	/**
	 * Returns at once: the manager is queued with SwingUtilities.invokeLater, so the delay loop
	 * and the work start later from the event thread. A deciseconds of 0 keeps the manager's
	 * default delay.
	 */
	public static void startProgress(BreezeFrame frame, ProgressAction progressAction, String title, int deciseconds, boolean canCancel) {
		BreezeProgress pManager = prepareProgressManager(frame, progressAction, title, deciseconds, canCancel, null);
		pManager.invokeLater();
	}

	public static void startProgressAndWait(BreezeFrame frame, ProgressAction progressAction, String title, int deciseconds) throws Exception {
		startProgressWait(frame, progressAction, title, deciseconds, false);
	}

	/**
	 * Runs the manager on the calling thread and waits until it reports finished. An exception
	 * from the action is caught in doWork and stored in the holder instead of going to
	 * actionFailed or the error handler, and it is rethrown here after the wait.
	 */
	public static void startProgressWait(BreezeFrame frame, ProgressAction progressAction, String title, int deciseconds, boolean canCancel) throws Exception {
		Holder<Exception> exceptionHolder = new Holder<>();
		BreezeProgress pManager = prepareProgressManager(frame, progressAction, title, deciseconds, canCancel, exceptionHolder::setValue);
		pManager.invokeNowAndWaitFinish();
		if (exceptionHolder.getValue() != null) {
			throw exceptionHolder.getValue();
		}
	}

	private interface OnExceptionCallback {
		void handleException(Exception ex);
	}

	/**
	 * Calls actionPrepare before anything is built, then links the dialog and manager to the
	 * action in both directions, so the action can report progress and the dialog's Cancel button
	 * can reach the action's abort.
	 */
	private static BreezeProgress prepareProgressManager(BreezeFrame frame,
														 final ProgressAction progressAction, String title, int deciseconds, boolean canCancel, OnExceptionCallback onExceptionCallback) {
		progressAction.actionPrepare();

		BreezeProgressDialog dialogPanel = new BreezeProgressDialog(frame, progressAction, canCancel);
		// The title gets a suffix from the modifier keys the action reports.
		dialogPanel.setTitle(title + getPrefix(progressAction));

		// Panel mode: the manager has no window of its own and puts its progress content into the
		// dialog's progress panel.
		BreezeProgressManager pManager = new BreezeProgressManager(dialogPanel.getProgressPanel(), 10000000) {
			@Override
			public ProgressAction getAction() {
				return progressAction;
			}

			// On a normal run the order is actionComplete (or actionAborted if abort was requested
			// during runAction), then the dialog is finished and removed, then actionFinished only
			// when not aborted. A ProgressActionCancelledException goes straight to removal and
			// actionAborted. Any other exception removes the dialog first, then goes to the
			// waiting caller's holder if there is one, else to actionFailed, and to the global
			// error handler only when actionFailed returns false.
			public Object doWork() {
				try {
					progressAction.runAction(); // ----- Call ProgressAction -----
					boolean aborted = isAborted();
					if (aborted) {
						progressAction.actionAborted();
					} else {
						progressAction.actionComplete(); // ----- CallBack -----
					}
					finishAndRemoveDialog(frame, dialogPanel);
					if (!aborted) {
						progressAction.actionFinished(); // ----- CallBack -----
					}
				} catch (BreezeProgress.ProgressActionCancelledException e1) {
					finishAndRemoveDialog(frame, dialogPanel);
					progressAction.actionAborted(); // ----- CallBack -----
				} catch (Exception e) {
					finishAndRemoveDialog(frame, dialogPanel);
					if (onExceptionCallback != null) {
						onExceptionCallback.handleException(e);
					} else if (!progressAction.actionFailed(e)) {
						ErrorHandler.handleUncaughtException(e); // ----- ActionFailed CallBack gives true if handled, otherwise call errorhandler -----
					}
				} finally {
					// Runs after every outcome, exceptions included, so a registered one-shot
					// callback is not left pending.
					if (onNextActionFinishCallback != null) {
						onNextActionFinishCallback.actionFinished();
						onNextActionFinishCallback = null;
					}
				}
				return null;
			}

			@Override
			public void setConsoleVisible(boolean visible) {
				super.setConsoleVisible(visible);
				// The center panel height is set to 600 pixels on this call, up from the 450 the
				// constructor sets.
				dialogPanel.setCenterPanelSize(600);
			}

			// Finish stops the animation and marks the manager finished. When the progress panel
			// is not set to close on finish, the Cancel button is reused as OK; its old listeners
			// are cleared first so a click no longer calls close and abort, only onClose.
			private void finishAndRemoveDialog(BreezeFrame frame, BreezeProgressDialog dialogPanel) {
				Finish();

				if (contentPane.isCloseOnFinish()) {
					onClose();
				} else {

					BreezeButton button = dialogPanel.cancelButton;
					button.setText("OK");
					button.setEnabled(true);
					button.clearMouseListeners();
					button.addClickCallBack(this::onClose);
				}
			}

			// The action is told before the page is removed; with no frame, only the action is
			// told.
			public void onClose() {
				progressAction.onClose();
				if (frame != null) {
					frame.removePage(dialogPanel, false);
				}
			}

			@Override
			public void show() {
				// The page is added only while the work is unfinished, because the work can end
				// between the manager's check and this call, and finishAndRemoveDialog would then
				// already have removed it.
				super.show();
				if (frame != null && !this.isFinished()) {
					frame.addPage(dialogPanel);
				}
			}

		};
		progressAction.setProgressManager(pManager); // ----- CallBack -----
		progressAction.setProgressInterface(dialogPanel); // ----- CallBack -----

		if (deciseconds > 0) {
			pManager.setDeciSeconds(deciseconds);
		}

		// The progress content is given the dialog's progress-panel background.
		pManager.getContentPane().setTouchScreen(dialogPanel.getProgressPanel().getBackground());
		return pManager;
	}

	/**
	 * Ctrl+Shift takes precedence over Shift alone, so with both held the suffix is " *".
	 */
	private static String getPrefix(ProgressAction progressAction) {
		if (progressAction.hasCtrShiftDown()) {
			return " *";
		}

		if (progressAction.hasShiftDown()) {
			return " (Reuse)";
		}

		return "";
	}


	private final ProgressAction progressAction;

	/**
	 * Created once; it serves as Cancel while running and may be relabelled OK by
	 * finishAndRemoveDialog.
	 */
	private final BreezeButton cancelButton = new BreezeButton();
	private final JPanel centerPanel = new JPanel(new GridBagLayout());
	private final JPanel progressPanel = new JPanel();
	private final JLabel topLabel = new JLabel();

	/**
	 * Breeze Dialog Panel for Progress
	 *
	 * @param frame          parent frame
	 * @param progressAction action whose progress is shown
	 * @param canCancel      shall the cancel button be visible?
	 */
	public BreezeProgressDialog(BreezeFrame frame, ProgressAction progressAction, boolean canCancel) {
		super(frame, null,  canCancel, false, 100);

		this.setName("progressDialog");
		this.progressAction = progressAction;

		BreezeTheme theme = BreezeTheme.getInstance();

		JPanel bottomPanel = new JPanel();
		this.setLayout(new GridBagLayout());
		centerPanel.setBackground(theme.getDialogBackground());
		setCenterPanelSize(450);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1;
		// The 180-pixel side insets keep the card narrower than the dialog; its width follows from
		// fill and weight, while setCenterPanelSize fixes only the height.
		gridBagConstraints.insets = new Insets(0, 180, 0, 180);
		this.add(centerPanel, gridBagConstraints);

		progressPanel.setBackground(theme.getDialogBackground());
		progressPanel.setMinimumSize(new Dimension(0, 100));
		progressPanel.setLayout(new BorderLayout());
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 1;
		gridBagConstraints.insets = new Insets(20, 120, 20, 120);
		// Rows in centerPanel: header at 0, progress at 1, buttons at 3.
		centerPanel.add(progressPanel, gridBagConstraints);


		// *** TOP PANEL
		BreezeGradientPanel topPanel = new BreezeGradientPanel();
		topPanel.setLayout(new GridBagLayout());
		topPanel.setBackground(theme.getPanelGradientBackground2());
		topPanel.setForeground(theme.getPanelGradientBackground1());
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		centerPanel.add(topPanel, gridBagConstraints);

		topLabel.setForeground(theme.getLabelForeground());
		topLabel.setBackground(new Color(150, 150, 150));
		topLabel.setFont(new Font("Tahoma", 0, 18));
		topLabel.setText("Progress");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.insets = new Insets(15, 15, 15, 15);

		topPanel.add(topLabel, gridBagConstraints);


		// *** BOTTOM PANEL
		bottomPanel.setOpaque(false);
		bottomPanel.setLayout(new GridBagLayout());

		cancelButton.setTextFontSize(14);
		cancelButton.setForeground(theme.getButtonForeground());
		cancelButton.setPreferredAndMinimumSize(120, 35);
		cancelButton.setText("Cancel");
		cancelButton.addClickCallBack(() -> close(false, ""));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.SOUTH;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 1;
		gridBagConstraints.insets = new Insets(0, 30, 30, 20);
		bottomPanel.add(cancelButton, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		centerPanel.add(bottomPanel, gridBagConstraints);

		// The button row is always built but is shown only when cancelling is allowed.
		bottomPanel.setVisible(canCancel);
		centerPanel.setBorder(BorderFactory.createLineBorder(BreezeTheme.getInstance().getLabelForegroundMoreDifuse()));
	}

	/**
	 * A width of 0 leaves the width to the GridBag fill; only the height is fixed, for both the
	 * minimum and the preferred size.
	 */
	private void setCenterPanelSize(int height) {
		centerPanel.setMinimumSize(new Dimension(0, height));
		centerPanel.setPreferredSize(new Dimension(0, height));
	}

	public JPanel getProgressPanel() {
		return progressPanel;
	}

	@Override
	public void setTitle(String text) {
		topLabel.setText(text);
	}

	/**
	 * Does not remove the page: it disables the button and asks the action to abort, and the page
	 * is removed later when doWork ends. Both arguments are ignored.
	 */
	@Override
	public void close(boolean ok, Object resultObject) {
		cancelButton.setText("Aborting...");
		cancelButton.setEnabled(false);

		progressAction.abort();
	}

}
