package se.telsatia.map.plot.axisplot.plot3D.properties;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.plot3D.Abstract3dPlotBaseWindow;
import se.telsatia.map.plot.axisplot.plot3D.FloatWindowPlot3D;
import se.telsatia.map.plot.axisplot.properties.PlotAxisProperties;

/**
 * Properties dialog for 3D plots: the inherited axis-plot tabs plus one extra "3D settings" tab.
 */
public class Plot3DProperties extends PlotAxisProperties
{
	private Settings3DPanel settings3DPanel;

  /**
   * Constructor, creates dialog box for different settings that
   * is used for 3D plots.
   *
   * @param wnd EvincePlot that these properties is used for.
   */
	public Plot3DProperties(Abstract3dPlotBaseWindow wnd)
	{
		super(wnd);
		// The cast needs the window's axis plot to be a FloatWindowPlot3D. If it fails, the error
		// is logged and reported rather than thrown, and the dialog keeps only the inherited tabs.
		try
		{
			settings3DPanel = create3dSettings((FloatWindowPlot3D)wnd.getAxisPlot());
			PropertiesTabbedPane1.add(settings3DPanel,"3D settings");
		} catch (Exception E)
		{
			ErrorHandler.logAndReportException(E);
		}
	}

	@Override
	protected void applyChanges(AbstractAxisPlot dp)
	{
		// The inherited axis settings are applied first, then the 3D render settings.
		super.applyChanges(dp);
		settings3DPanel.applyChanges(dp);
	}

	/**
	 * Subclasses can override this to supply their own panel. It is called from the constructor,
	 * after super(wnd) has run.
	 */
	protected Settings3DPanel create3dSettings(FloatWindowPlot3D wnd3D)
	{
		return new Settings3DPanel(wnd3D);
	}
}
