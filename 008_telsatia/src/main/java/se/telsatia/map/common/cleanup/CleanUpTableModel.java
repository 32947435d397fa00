/*
 * Table model base with one-shot cleanup. The first cleanUp call marks the model and runs
 * cleanUpChild, and later calls return true.
 */
package se.telsatia.map.common.cleanup;

public abstract class CleanUpTableModel extends javax.swing.table.DefaultTableModel implements CleanUpInterface
{
	private boolean hascleanup=false;

	public CleanUpTableModel()
	{
		this(null);
	}

	public CleanUpTableModel(String title)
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
