/*
 * JPanel base whose cleanUp empties the panel, detaches it from its parent, hides it, then marks
 * it cleaned and runs cleanUpChild. cleanUpChildOnly does only the last two steps and leaves the
 * panel in place.
 */
package se.telsatia.map.common.cleanup;

import java.awt.LayoutManager;

public abstract class CleanUpPanel extends javax.swing.JPanel implements CleanUpInterface
{
    private boolean hascleanup=false;

    public CleanUpPanel()
    {
        // The cast selects the String constructor over the LayoutManager one.
        this((String)null);
    }

    public CleanUpPanel(LayoutManager layout)
    {
	    this("CleanUpPanel", layout);
    }

    public CleanUpPanel(String name)
    {
    }

    public CleanUpPanel(String title, LayoutManager layout)
    {
	    super(layout);
    }

    public final synchronized boolean cleanUp()
    {
	    // Returns true if either cleanUp or cleanUpChildOnly has already run.
	    if(hascleanup)return true;
	    removeAll();
	    if(this.getParent()!=null)
	    {
			this.getParent().remove(this);
	    }
	    this.setVisible(false);
	    cleanUpChildOnly();
	    return false;
    }
    
    public final void cleanUpChildOnly()
    {
	    hascleanup=true;
	    cleanUpChild();
    }
    
    public boolean isCleaned()
    {
    	return hascleanup;
    }

    protected abstract void cleanUpChild();
}
