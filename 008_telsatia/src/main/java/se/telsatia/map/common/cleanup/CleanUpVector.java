/*
 * ArrayList with one-shot cleanup. cleanUpChild runs before clear, so subclasses can still reach
 * the elements; after that the list is empty.
 */
package se.telsatia.map.common.cleanup;

import java.util.ArrayList;

public abstract class CleanUpVector<E> extends ArrayList<E> implements CleanUpInterface
{
	private boolean hascleanup=false;

	public CleanUpVector()
	{
		this(null);
	}

	public CleanUpVector(String title)
	{
	}
	
    public final synchronized boolean cleanUp()
    {
	    if(hascleanup)return true;
	    hascleanup=true;
	    cleanUpChild();
	    clear();
	    return false;
    }
    
    public boolean isCleaned()
    {
    	return hascleanup;
    }

    protected abstract void cleanUpChild();
}
