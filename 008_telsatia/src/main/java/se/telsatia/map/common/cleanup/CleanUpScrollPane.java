/*
 * Scroll pane base with one-shot cleanup. The first cleanUp call marks the pane and runs
 * cleanUpChild, and later calls return true. It does not remove its children itself.
 */
package se.telsatia.map.common.cleanup;

public abstract class CleanUpScrollPane extends javax.swing.JScrollPane implements CleanUpInterface
{
	private boolean hascleanup=false;

	public CleanUpScrollPane()
	{
		this(null);
	}

	public CleanUpScrollPane(String title)
	{
	}
	
    public final synchronized boolean cleanUp()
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

    protected abstract void cleanUpChild();
}
