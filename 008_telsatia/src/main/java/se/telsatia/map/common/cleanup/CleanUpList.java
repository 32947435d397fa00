package se.telsatia.map.common.cleanup;

/**
 * The title argument is ignored.
 */
public abstract class CleanUpList extends javax.swing.JList implements CleanUpInterface
{
	private boolean hascleanup=false;

	public CleanUpList(String title)
	{
	}
	
    public final synchronized boolean cleanUp()
    {
	    if(hascleanup)return true;
	    hascleanup=true;
	    // Children are removed before the subclass hook runs.
	    removeAll();//should not be needed but to be on the safe side
	    cleanUpChild();
	    return false;
    }
    
    public boolean isCleaned()
    {
    	return hascleanup;
    }

    protected abstract void cleanUpChild();
}
