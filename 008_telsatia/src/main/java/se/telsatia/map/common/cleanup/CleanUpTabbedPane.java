/*
 * Tabbed pane base whose single cleanUp removes all tabs, detaches the pane from its parent and
 * hides it, then runs cleanUpChild. Later calls return true.
 */
package se.telsatia.map.common.cleanup;

public abstract class CleanUpTabbedPane extends javax.swing.JTabbedPane implements CleanUpInterface
{
    private boolean hascleanup=false;

    public CleanUpTabbedPane()
    {
        this((String)null);
    }

    public CleanUpTabbedPane(String name)
    {
    }

    public final synchronized boolean cleanUp()
    {
	    if(hascleanup)return true;
	    removeAll();
	    if(this.getParent()!=null)
	    {
			this.getParent().remove(this);
	    }
	    this.setVisible(false);
	    // The flag is set only after detaching and hiding, just before cleanUpChild runs.
	    hascleanup=true;
	    cleanUpChild();
	    return false;
    }
    
    public boolean isCleaned()
    {
    	return hascleanup;
    }

    protected abstract void cleanUpChild();
}
