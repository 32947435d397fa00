/*
 * Toolbar base that every constructor gives a white background and no border. The first cleanUp
 * call removes all items and runs cleanUpChild; later calls return true.
 */
package se.telsatia.map.common.cleanup;

import java.awt.Color;

import javax.swing.JToolBar;

public abstract class CleanUpToolBar extends JToolBar implements CleanUpInterface
{
	private boolean hascleanup=false;

	public CleanUpToolBar()
	{
		super();
		this.setBackground(Color.white);
		this.setBorder(null);
	}

	public CleanUpToolBar(int orientation)
	{
		super(orientation);
		this.setBackground(Color.white);
		this.setBorder(null);
	}

	public CleanUpToolBar(String title)
	{
		super(title);
		this.setBackground(Color.white);
		this.setBorder(null);
	}
	
    public final synchronized boolean cleanUp()
    {
		if(hascleanup)return true;
		hascleanup=true;
		removeAll();
		cleanUpChild();
		return false;
    }
    
    public boolean isCleaned()
    {
    	return hascleanup;
    }

    protected abstract void cleanUpChild();
}
