package se.telsatia.breeze.frontend;

import javax.swing.SwingUtilities;

import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.map.common.error.ErrorHandler;

/**
 * Shows errors that nothing else handled in a dialog on the frame: an information message as
 * information, any other error as an error. The error handler then logs and reports the error as
 * usual.
 */
public class GeneralErrorDialog {
    private final BreezeFrame frame;

    public GeneralErrorDialog(BreezeFrame frame) {
        this.frame = frame;
    }

    /**
     * The dialog is queued on the event thread, so this callback can come from any thread. It
     * returns at once, without waiting for the dialog.
     */
    public ErrorHandler.OnExceptionCallback onExceptionCallback() {
        return throwable -> {
            SwingUtilities.invokeLater(() -> {
                if (throwable instanceof ErrorHandler.InformationMessageException) {
                    // Information messages take the page colour; errors use the error dialog's own
                    // look.
                    BreezeOptionDialog.showExceptionDialog(frame, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                            .setTitle("Information").setColor(frame.getPageColor()), throwable);
                } else {
                    BreezeOptionDialog.showErrorDialog(frame, "Error", throwable);
                }
            });
            return true;
        };
    }
}
