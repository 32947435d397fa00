package se.telsatia.map.plot.properties;

import se.telsatia.map.main.window.AbstractWindowProperties;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

/**
 * Class implements a PlotProperties dialog box.
 */
public abstract class PlotProperties extends AbstractWindowProperties
{
	/**
	 * Creates a new PlotProperties.
	 * @param parent Parent plot parent.
	 */
	public PlotProperties(AbstractPlotLayout parent) {
		super(parent, "Plot Properties");
	}
	
	/**
	 * Both flags are true for every plot properties dialog unless a subclass overrides them.
	 */
	public boolean isAntialiased()
	{
		return true;
	}
	
	public boolean isRendering()
	{
		return true;
	}
}
