/*
 * JFrame counterpart of the cleanup dialog base. The first cleanUp call empties the frame, runs
 * cleanUpChild, then queues dispose on the event thread; later calls return true. Escape disposes
 * without marking the frame cleaned, and pack fixes the content pane's minimum size at its packed
 * size.
 */
package se.telsatia.map.common.cleanup;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public abstract class CleanUpFrame extends JFrame implements CleanUpInterface
{
	private boolean hascleanup=false;
	protected static int dialogIndx=1;

	public CleanUpFrame()
	{
		this("No title");
	}

	public CleanUpFrame(String text)
	{
		super(text);
	}

	public final synchronized boolean cleanUp()
	{
		if(hascleanup)return true;
		hascleanup=true;
		removeAll();
		cleanUpChild();
		// Because dispose is queued, the frame stays displayable until events already waiting on
		// the event thread have run.
		SwingUtilities.invokeLater(()->dispose());
		return false;
	}
	
    public boolean isCleaned()
    {
		return hascleanup;
    }
        
    public void pack()
    {
        super.pack();
        JPanel pane = (JPanel)this.getContentPane();
        pane.setMinimumSize((Dimension)(pane.getSize().clone()));
    }
    
    protected abstract void cleanUpChild();

    protected JRootPane createRootPane()
    {
        ActionListener listener=(e) -> dispose();
        JRootPane rootPane = new JRootPane();
        rootPane.registerKeyboardAction(listener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }
}
