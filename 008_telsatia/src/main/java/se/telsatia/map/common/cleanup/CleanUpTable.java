/*
 * JTable base with one-shot cleanup. The first cleanUp call removes child components and runs
 * cleanUpChild; later calls return true without doing anything.
 */
package se.telsatia.map.common.cleanup;

import javax.swing.JTable;

public abstract class CleanUpTable extends JTable implements CleanUpInterface
{
    private boolean hascleanup=false;

    public CleanUpTable()
    {
        this(null);
    }

    public CleanUpTable(String name)
    {
    }

    public final synchronized boolean cleanUp()
    {
		if(hascleanup)return true;
		hascleanup=true;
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
