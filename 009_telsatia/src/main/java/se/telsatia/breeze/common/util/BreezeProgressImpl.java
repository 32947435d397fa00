/*
 * Holds progress state for a task in plain fields: info text, maximum, step count and an aborted
 * flag. Display-related calls (invoke, indeterminate, console, groups) do nothing here. The nested
 * abstract dialog extends ProgressManagerImpl and owns a subclass of this class that forwards
 * setters, steps, groups and abort to that manager. Code written against BreezeProgress can
 * therefore drive the manager, and run wires a callback into a panel-hosted manager.
 */
package se.telsatia.breeze.common.util;

import javax.swing.JPanel;

import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.map.common.progress.ProgressManagerImpl;

public class BreezeProgressImpl implements BreezeProgress
{

    /**
     * Only one listener is kept, so addAbortListener replaces any earlier one, and null means no
     * listener.
     */
    private Runnable abortListener;

    public static BreezeProgressImpl createEmpty()
    {
        BreezeProgressImpl r = new BreezeProgressImpl();
        // With the flag off, throwOnAborted() stays false even after abort(), so callers that poll
        // it keep running.
        r.throwOnAborted = false;
        return r;
    }

    private boolean aborted = false;

    private String infoText;

    private int max = 0;

    private int progress = 0;

    private boolean throwOnAborted = true;

    public final void abortNoThrow()
    {
        // The flag stays cleared, so any later abort() on this object also reports false from
        // throwOnAborted().
        throwOnAborted = false;
        abort();
    }

    @Override
    public void abort()
    {
        // The listener runs before the flag is set, so isAborted() still returns false while the
        // listener runs.
        if (abortListener != null)
            abortListener.run();

        aborted = true;
    }

    @Override
    public void addAbortListener(Runnable action)
    {
        abortListener = action;
    }

    @Override
    public final String getInfoText()
    {
        return infoText;
    }

    @Override
    public final void incStep()
    {
        incStep(1);
    }

    @Override
    public void incStep(int steps)
    {
        // Steps are added without bounds checks, so with max 10 a call to incStep(12) leaves
        // progress at 12.
        this.progress += steps;
    }

    @Override
    public void setComplete()
    {
        // Copies the current maximum; if none was set, progress becomes 0.
        progress = max;
    }

    @Override
    public void incStepGroup(int steps)
    {
    }

    @Override
    public final void invokeLater()
    {
    }

    @Override
    public final void invokeNow()
    {
    }

    @Override
    public final void invokeNowAndWaitFinish()
    {
    }

    @Override
    public final boolean isAborted()
    {
        return aborted;
    }

    @Override
    public boolean throwOnAborted()
    {
        // Example: after abort() with the default flag this returns true, but after abortNoThrow()
        // it returns false.
        return aborted && throwOnAborted;
    }

    @Override
    public int setGroupMaximumAndReset(int maximum)
    {
        return 0;
    }

    @Override
    public final void setIndeterminate(boolean indeterminate)
    {
    }

    @Override
    public void setInfoText(String text)
    {
        infoText = text;
    }

    @Override
    public void setMaximumAndReset(int maximum)
    {
        // Only the maximum is stored; progress keeps its current value.
        max = maximum;
    }

    public final int getMax()
    {
        return max;
    }

    @Override
    public final int getProgress()
    {
        return progress;
    }


    @Override
    public void setConsoleVisible(boolean visible)
    {
    }

    @Override
    public void addConsoleText(String text)
    {
    }

    @Override
    public ProgressAction getAction()
    {
        return null;
    }

    public static abstract class BreezeProgressManagerDialog extends ProgressManagerImpl
    {
        /**
         * Lets the anonymous progress object below reach the dialog's own methods, since inside it
         * bare method names resolve to its inherited BreezeProgressImpl methods.
         */
        private final ProgressManagerImpl base = this;

        public BreezeProgressManagerDialog()
        {
        }

        public BreezeProgressManagerDialog(JPanel panel)
        {
            super(panel);
        }

        // Forwards progress calls to the enclosing progress manager
        private final BreezeProgressImpl breezeProgress = new BreezeProgressImpl()
        {

            @Override
            public void setMaximumAndReset(int maximum)
            {
                base.setMaximumAndReset(maximum);
            }

            @Override
            public void setInfoText(String text)
            {
                base.setInfoText(text);
            }

            @Override
            public final void incStep(int steps)
            {
                base.incStep(steps);
            }

            @Override
            public final int setGroupMaximumAndReset(int maximum)
            {
                return base.setGroupMaximumAndReset(maximum);
            }

            @Override
            public final void incStepGroup(int steps)
            {
                base.incStepGroup(steps);
            }

            // Cancels the manager first, then runs the local abort so the listener fires and
            // isAborted() turns true. The getters are not overridden, so getProgress and
            // getInfoText read this object's own fields, which the forwarding setters leave
            // unchanged.
            @Override
            public void abort()
            {
                base.abort();
                super.abort();
            }
        };

        public BreezeProgressImpl getBreezeProgress()
        {
            return breezeProgress;
        }

        /**
         * Builds a manager inside holderPanel whose work step passes the forwarding progress to
         * the callback and then clears the panel.
         */
        public static void run(JPanel holderPanel, ProgressCallback action)
        {
            new BreezeProgressManagerDialog(holderPanel)
            {
                @Override
                public Object doWork()
                {
                    action.run(getBreezeProgress());
                    // Runs only if the callback returns normally; an exception skips the panel
                    // cleanup.
                    holderPanel.removeAll();
                    holderPanel.revalidate();
                    holderPanel.repaint();
                    return null;
                }
            }.invokeLater();

        }
    }

    public static interface ProgressCallback
    {
        public void run(BreezeProgress progress);
    }
}
