/*
 * Defines the contract through which a long task reports progress and checks for cancellation. A
 * caller sets a maximum and info text, advances plain or grouped steps, can mark the work
 * complete, and may stream text to a console. Abort state is checked with isAborted or
 * throwOnAborted, and abort listeners can react to a cancel.
 */
package se.telsatia.breeze.common.util;

import se.telsatia.breeze.frontend.Toast;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;

public interface BreezeProgress
{
    void invokeLater();

    /**
     * Built with a fixed "Aborted by user" text and a warning icon, which are passed to the toast
     * message exception base.
     */
    public static class ProgressActionCancelledException extends ToastHandler.ToasterMessageException
    {
        public ProgressActionCancelledException()
        {
            super("Aborted by user", Toast.IconType.Warning);
        }
    }

    boolean throwOnAborted();

    void setInfoText(String text);

    void invokeNowAndWaitFinish();

    void setMaximumAndReset(int maximum);

    void setIndeterminate(boolean indeterminate);

    void incStep(int steps);

    int setGroupMaximumAndReset(int maximum);

    void incStepGroup(int steps);

    boolean isAborted();

    void abort();

    void invokeNow();

    String getInfoText();

    int getProgress();

    void incStep();

    void setComplete();

    void addAbortListener(Runnable action);

    void setConsoleVisible(boolean visible);

    void addConsoleText(String text);

    ProgressAction getAction();
}
