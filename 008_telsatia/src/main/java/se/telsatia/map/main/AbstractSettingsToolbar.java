package se.telsatia.map.main;

import java.util.Vector;

/**
 * Untyped collection of the components shown in a settings toolbar.
 */
public abstract class AbstractSettingsToolbar extends Vector
{
	/**
	 * Default width in pixels of the settings bar.
	 */
	public int getPreferedWidth()
	{
		return 80;
	}
}
