/*
 * Popup menu that cleans itself up after being hidden. Its cleanup calls cleanUp on each child
 * component that implements CleanUpInterface. After the first cleanup, later hides only return
 * early.
 */
package se.telsatia.map.common.cleanup;

import javax.swing.SwingUtilities;

public class CleanUpPopupMenu extends javax.swing.JPopupMenu implements CleanUpInterface
{
    private boolean hascleanup=false;

    public CleanUpPopupMenu()
    {
        this("");
    }

    public CleanUpPopupMenu(String title)
    {
	    super(title);
    }

    public boolean cleanUp()
    {
	    if(hascleanup)return true;
	    hascleanup=true;
	    cleanUpChild();
	    return false;
    }
    
    public boolean isCleaned()
    {
    	return hascleanup;
    }
    
    public void setVisible(boolean visible)
    {
	    super.setVisible(visible);
	    if (!visible)
	    {
			// Deferred so the cleanup runs after events already queued on the event thread.
			SwingUtilities.invokeLater(() -> cleanUp());
	    }
    }

    protected void cleanUpChild()
    {
	    for(int i=0;i<getComponentCount();i++)
	    {
			if(getComponent(i) instanceof CleanUpInterface)
			{
			    ((CleanUpInterface)getComponent(i)).cleanUp();
			}
	    }
    }
}
