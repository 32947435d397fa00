/*
 * JDialog base that tears itself down once: cleanUp empties the dialog, runs the subclass cleanup,
 * then disposes it later on the Swing event thread. Showing the dialog registers it with
 * IniManager as the help window, and any dispose clears that registration. Pressing Escape
 * disposes the dialog directly. pack fixes the content pane's minimum size at its packed size.
 */
package se.telsatia.map.common.cleanup;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.main.IniManager;

public abstract class CleanUpDialog extends JDialog implements CleanUpInterface {
    private boolean hascleanup = false;
    /**
     * Static and shared by all subclasses; nothing in this class reads or changes it.
     */
    protected static int dialogIndx = 1;

    public CleanUpDialog() {
        this((Frame) null, "No title", false);
    }

    public CleanUpDialog(Frame owner,boolean modal) {
        this(owner,"No title",modal);
    }

    public CleanUpDialog(Frame owner,String title) {
        this(owner,title, false);
    }

    public CleanUpDialog(Frame owner,String title,boolean modal) {
        super(owner,title,modal);
    }

    public CleanUpDialog(JDialog owner,String title) {
        this(owner,title, false);
    }

    public CleanUpDialog(JDialog owner,String title,boolean modal) {
        super(owner,title,modal);
    }

    public CleanUpDialog(Window owner, String title) {
        super(owner,title);
    }

    public final synchronized boolean cleanUp() {
        // A repeat call returns true without emptying or disposing again.
        if (hascleanup)return true;
        hascleanup=true;
        removeAll();
        cleanUpChild();
        // Disposal is queued with invokeLater, so it runs on the event dispatch thread after
        // events already queued. An exception from dispose is logged and reported rather than
        // thrown into the event loop.
        SwingUtilities.invokeLater(() -> {
            try {
                dispose();
            } catch (Exception exp) {
                ErrorHandler.logAndReportException(exp);
            }
        });
        return false;
    }

    public void dispose() {
        super.dispose();
        IniManager.setHelpWindow(null);
    }

    public boolean isCleaned() {
        return hascleanup;
    }
        
    public void pack()
    {
        super.pack();
        // The cast assumes the content pane is a JPanel; its packed size is copied so that later
        // changes to the size do not alter the minimum.
        JPanel pane = (JPanel)this.getContentPane();
        pane.setMinimumSize((Dimension)(pane.getSize().clone()));
    }
    
    public void setVisible(boolean visible) {
        if(visible) {
            IniManager.setHelpWindow(this);
        }

        super.setVisible(visible);
    }
    
    protected abstract void cleanUpChild();

    protected JRootPane createRootPane() {
        // Escape calls dispose directly, bypassing cleanUp, so hascleanup stays false and
        // cleanUpChild is not run.
        ActionListener escapeListener=(e) -> dispose();
        JRootPane rootPane = new JRootPane();
        rootPane.registerKeyboardAction(escapeListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }
}
