/*
 * Base for non-Swing objects that need one-time cleanup. cleanUpChild runs only on the first
 * cleanUp call; later calls return true and do nothing.
 */
package se.telsatia.map.common.cleanup;

public abstract class CleanUpClass implements CleanUpInterface
{
	private boolean hascleanup=false;

	public CleanUpClass()
	{
		this(null);
	}

	public CleanUpClass(String title)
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
