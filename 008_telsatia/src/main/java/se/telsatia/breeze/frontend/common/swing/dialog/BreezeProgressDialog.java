/*
 * Shows a progress dialog as a BreezeFrame page while a ProgressAction runs under a
 * BreezeProgressManager, then reports the outcome back through the action's lifecycle callbacks.
 * Every public start method leads to prepareProgressManager, which calls actionPrepare, builds the
 * dialog, and creates an anonymous manager. That manager's doWork runs the action, then finishes
 * the dialog and either removes it or turns it into an OK prompt. startProgress schedules the work
 * with invokeLater and returns at once; startProgressWait uses invokeNowAndWaitFinish and rethrows
 * any failure captured in a Holder. A static one-shot callback, shared by all dialogs, fires in
 * doWork's finally block when the next action ends and is then cleared.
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

public class BreezeProgressDialog extends AbstractBreezeDialog implements ProgressDialogInterface {
    /**
     * Static, so one registered callback applies to whichever progress action finishes next, in
     * any dialog. doWork clears it after one call, and registering again before then replaces the
     * earlier callback.
     */
    private static OnNextActionFinishCallback onNextActionFinishCallback = null;
    public static void onNextActionFinish(OnNextActionFinishCallback runnable) {
        onNextActionFinishCallback = runnable;
    }

    private final ProgressAction progressAction;

    public static void startProgress(BreezeFrame frame, ProgressAction progressAction, String title) {
        startProgress(frame, progressAction, title, 0, false);
    }

    /**
     * Wraps a RunAction in an anonymous ProgressAction so the lambda receives the manager from
     * getProgressManager(). prepareProgressManager sets that manager on the action before the work
     * can run.
     */
    public static void startProgress(BreezeFrame frame, RunAction runAction, String title) {
        startProgress(frame, new ProgressAction() {
            @Override
            public void runAction() throws Exception {
                runAction.runAction(getProgressManager());
            }
        }, title, 0, false);
    }

    public static void startProgress(BreezeFrame frame, ProgressAction progressAction, String title, int deciSeconds) {
        startProgress(frame, progressAction, title, deciSeconds, false);
    }

    public static void startProgressWithCancel(BreezeFrame frame, ProgressAction progressAction, String title) {
        startProgress(frame, progressAction, title, 0, true);
    }

    /**
     * A deciSeconds value of 0 or less leaves the manager's own timing as it is. withCancel only
     * decides whether the button row is visible.
     */
    public static void startProgress(BreezeFrame frame, ProgressAction progressAction, String title, int deciSeconds, boolean withCancel) {
        prepareProgressManager(frame, progressAction, title, deciSeconds, withCancel, null).invokeLater();
    }

    public static void startProgressAndWait(BreezeFrame frame, ProgressAction progressAction, String title, int deciSeconds) throws Exception {
        startProgressWait(frame, progressAction, title, deciSeconds, false);
    }

    /**
     * exception::setValue serves as onException, so doWork stores a failure instead of reporting
     * it, and the failure is thrown here after the wait. A ProgressActionCancelledException is not
     * stored, so cancelling returns normally.
     */
    public static void startProgressWait(BreezeFrame frame, ProgressAction progressAction, String title, int deciSeconds, boolean withCancel) throws Exception {
        Holder<Exception> exception = new Holder<>();
        prepareProgressManager(frame, progressAction, title, deciSeconds, withCancel, exception::setValue).invokeNowAndWaitFinish();
        if(exception.getValue() != null) {
            throw exception.getValue();
        }
    }

    /**
     * When onException is non-null it is the only place failures are reported. When it is null,
     * actionFailed and then ErrorHandler decide.
     */
    private static BreezeProgress prepareProgressManager(BreezeFrame frame, ProgressAction progressAction, String title, int deciSeconds, boolean withCancel, OnExceptionCallback onException){
        progressAction.actionPrepare();
        BreezeProgressDialog dialogPanel = new BreezeProgressDialog(frame, progressAction, withCancel);
        dialogPanel.setTitle(title + getSuffix(progressAction));
        BreezeProgressManager progressManager = new BreezeProgressManager(dialogPanel.getProgressPanel(), 10000000) {
            @Override
            public ProgressAction getAction() {
                return progressAction;
            }

            @Override
            public Object doWork() {
                // On success the calls run in this order: runAction, then actionAborted or
                // actionComplete depending on isAborted, then the dialog is finished.
                // actionFinished comes last and only when not aborted, so it always sees the
                // dialog already finished.
                try {
                    progressAction.runAction();
                    final boolean aborted = isAborted();
                    if(aborted) {
                        progressAction.actionAborted();
                    } else {
                        progressAction.actionComplete();
                    }
                    finishAndRemoveDialog(frame, dialogPanel);
                    if(!aborted) {
                        progressAction.actionFinished();
                    }
                } catch (ProgressActionCancelledException ce) {
                    finishAndRemoveDialog(frame, dialogPanel);
                    progressAction.actionAborted();
                } catch (Exception e) {
                    finishAndRemoveDialog(frame, dialogPanel);
                    // With a callback present the exception goes only to it, and the early return
                    // skips actionFailed. The finally block still runs.
                    if(onException != null) {
                        onException.handleException(e);
                        return null;
                    }
                    // actionFailed returning false means the action did not handle the error
                    // itself, so it goes to the global handler.
                    if (!progressAction.actionFailed(e)) {
                        ErrorHandler.handleUncaughtException(e);
                    }
                }finally {
                    // Runs on every path, including the early return above. Nulling the field
                    // afterwards stops the callback from firing again for later actions.
                    if(onNextActionFinishCallback != null) {
                        onNextActionFinishCallback.actionFinished();
                        onNextActionFinishCallback = null;
                    }
                }
                return null;
            }

            @Override
            public void setConsoleVisible(boolean visible){
                super.setConsoleVisible(visible);
                // Raises the center panel from its initial 450 to 600 to make room for the
                // console. This happens whether the console is shown or hidden, because visible is
                // not checked.
                dialogPanel.setCenterPanelSize(600);
            }

            // If the content pane closes on finish, the page is removed at once. Otherwise the
            // Cancel button becomes an OK button: its old listeners, including the abort click
            // callback, are cleared, so a click only closes the page.
            private void finishAndRemoveDialog(BreezeFrame frame, BreezeProgressDialog dialogPanel) {
                Finish();
                if(contentPane.isCloseOnFinish()) {
                    onClose();
                } else {
                    BreezeButton cancelButton = dialogPanel.cancelButton;
                    cancelButton.setText("OK");
                    cancelButton.setEnabled(true);
                    cancelButton.clearMouseListeners();
                    cancelButton.addClickCallBack(this::onClose);
                }
            }

            public void onClose() {
                progressAction.onClose();
                // frame may be null; show then never adds the page, so there is nothing to remove.
                if(frame != null) {
                    frame.removePage(dialogPanel, false);
                }
            }

            @Override
            public void show(){
                super.show();
                // The isFinished check stops the page being added when the work ended before show
                // ran, because the finish path has already done its removal by then.
                if(frame != null && !isFinished()) {
                    frame.addPage(dialogPanel);
                }
            }
        };
        // set progress manager to action
        progressAction.setProgressManager(progressManager);
        // The dialog is the action's ProgressDialogInterface, so the action can change the header
        // text through setTitle or ask to abort through close.
        progressAction.setProgressInterface(dialogPanel);
        if(deciSeconds > 0) {
            progressManager.setDeciSeconds(deciSeconds);
        }
        progressManager.getContentPane().setTouchScreen(dialogPanel.getProgressPanel().getBackground());
        return progressManager;
    }

    /**
     * Lets callers pass a lambda that receives the manager instead of subclassing ProgressAction.
     */
    public interface RunAction {
        void runAction(BreezeProgressManager progressManager);
    }

    private interface OnExceptionCallback {
        void handleException(Exception e);
    }

    /**
     * Appends " *" to the title when hasCtrShiftDown returns true, and appends nothing otherwise.
     */
    private static String getSuffix(ProgressAction progressAction) {
        return progressAction.hasCtrShiftDown() ? " *" : "";
    }

    private final BreezeButton cancelButton = new BreezeButton();
    private final JPanel centerPanel = new JPanel(new GridBagLayout());
    private final JPanel progressPanel = new JPanel();
    private final JLabel topLabel = new JLabel();

    /**
     * Builds a bordered center panel with a gradient header holding the title, an empty progress
     * area, and an optional button row. The panel sits in a horizontally stretched cell with
     * 180-pixel side insets. The manager fills the progress area through getProgressPanel.
     */
    public BreezeProgressDialog(BreezeFrame frame, ProgressAction progressAction, boolean withCancelButton) {
        super(frame, null, withCancelButton, false, 100);
        setName("progressDialog");
        this.progressAction = progressAction;

        BreezeTheme theme = BreezeTheme.getInstance();

        JPanel buttonPanel = new JPanel();

        setLayout(new GridBagLayout());
        centerPanel.setBackground(theme.getDialogBackground());
        // Sets the initial height; setConsoleVisible later raises it to 600.
        setCenterPanelSize(450);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0D;
        gridBagConstraints.insets = new java.awt.Insets(0, 180, 0, 180);
        add(centerPanel, gridBagConstraints);

        progressPanel.setBackground(theme.getDialogBackground());
        progressPanel.setMinimumSize(new java.awt.Dimension(0, 100));
        progressPanel.setLayout(new BorderLayout());

        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 1.0D;
        gridBagConstraints1.weighty = 1.0D;
        gridBagConstraints1.insets = new java.awt.Insets(20, 120, 20, 120);
        centerPanel.add(progressPanel, gridBagConstraints1);

        BreezeGradientPanel panel = new BreezeGradientPanel();
        panel.setLayout(new GridBagLayout());
        panel.setBackground(theme.getPanelGradientBackground2());
        panel.setForeground(theme.getPanelGradientBackground1());

        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.fill = GridBagConstraints.BOTH;
        centerPanel.add(panel, gridBagConstraints2);

        topLabel.setForeground(theme.getLabelForeground());
        topLabel.setBackground(new java.awt.Color(150, 150, 150));
        topLabel.setFont(new java.awt.Font("Tahoma", 0, 18));
        topLabel.setText("Progress");

        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.anchor = GridBagConstraints.WEST;
        gridBagConstraints3.weightx = 1.0D;
        gridBagConstraints3.insets = new java.awt.Insets(15, 15, 15, 15);
        panel.add(topLabel, gridBagConstraints3);

        buttonPanel.setOpaque(false);
        buttonPanel.setLayout( new GridBagLayout() );

        cancelButton.setTextFontSize(14);
        cancelButton.setForeground( theme.getButtonForeground() );
        cancelButton.setPreferredAndMinimumSize(120,35);

        cancelButton.setText( "Cancel" );

        // Clicking Cancel does not remove the page. close only disables the button and asks the
        // action to abort; the page is removed when doWork reaches its finish path.
        cancelButton.addClickCallBack(() -> close(false, ""));

        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 0;
        gridBagConstraints4.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints4.weightx = 1.0D;
        gridBagConstraints4.weighty = 1.0D;
        gridBagConstraints4.insets = new java.awt.Insets(0, 30, 30, 20);
        buttonPanel.add(cancelButton, gridBagConstraints4);

        GridBagConstraints gridBagConstraints2b = new GridBagConstraints();
        gridBagConstraints2b.gridx = 0;
        gridBagConstraints2b.gridy = 3;
        gridBagConstraints2b.fill = GridBagConstraints.BOTH;
        centerPanel.add(buttonPanel, gridBagConstraints2b);

        // The button is always built, but its row is shown only when a cancel button was
        // requested.
        buttonPanel.setVisible(withCancelButton);

        centerPanel.setBorder(BorderFactory.createLineBorder(BreezeTheme.getInstance().getLabelForegroundMoreDifuse()));

    }

    /**
     * A width of 0 lets the horizontal fill decide the width, so only the height is fixed here.
     */
    private void setCenterPanelSize(int y) {
        centerPanel.setMinimumSize(new java.awt.Dimension(0, y));
        centerPanel.setPreferredSize(new java.awt.Dimension(0, y));
    }

    public JPanel getProgressPanel() {
        return progressPanel;
    }

    @Override
    public void setTitle(String title) {
        topLabel.setText(title);
    }

    @Override
    public void close(boolean force, Object controllerCallbackHandler) {
        cancelButton.setText("Aborting...");
        cancelButton.setEnabled(false);
        progressAction.abort();
    }

    public interface OnNextActionFinishCallback {
        void actionFinished();
    }

}
