/*
 * JTree base with one-shot cleanup. The first cleanUp call removes child components and detaches
 * every tree selection listener registered at that moment, then runs cleanUpChild. Later calls
 * return true.
 */
package se.telsatia.map.common.cleanup;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class CleanUpTree extends JTree implements CleanUpInterface
{
	private boolean hascleanup=false;

	public CleanUpTree()
	{
		// With a null root, the JTree is built without any nodes.
		this(null,null);
	}

	public CleanUpTree(DefaultMutableTreeNode root)
	{
		this(root,null);
	}
	
	public CleanUpTree(DefaultMutableTreeNode root, String title)
	{
		super(root);
	}

	public CleanUpTree(String title)
	{
		this(null,title);
	}
	
    public final synchronized boolean cleanUp()
    {
		if(hascleanup)return true;
		hascleanup=true;
		removeAll();//should not be needed but to be on the safe side
		TreeSelectionListener[] lis = getTreeSelectionListeners();
		// Removes each selection listener from the array fetched above, so none of them receive
		// later selection events.
		for(int i=lis.length-1;i>=0;i--)
		{
			removeTreeSelectionListener(lis[i]);
		}
		cleanUpChild();
		return false;
    }
    
    public boolean isCleaned()
    {
    	return hascleanup;
    }

    protected abstract void cleanUpChild();
}
