/*
 * Plot frame for 2D RGB images that places a single RGB image window over most of its area. The
 * first constructor forces a range plot, creates the window at fractions 0.1 to 0.9 of the frame,
 * adds it and turns off grid and zero lines; the stream constructor leaves the frame to the
 * superclass.
 */
package se.telsatia.image.plot;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;

/**
 * Class for 2D RGB image plots.
 *
 */
public class RgbImagePlot extends AbstractPlotBaseWindow implements DataTreeExtLibInterface {
	
	/** Constructs the plot
	 *  
	 * @param parent the top-level Plot_GUI
	 * @param plotInit the data to be plotted
	 */
	public RgbImagePlot(Plot_GUI parent, PlotInit plotInit) {
    	super(parent, plotInit); 
		try { 
			// Set before the window is built, so the window sees a range plot.
			plotInit.range_plot = true; // force range plot
			// The four fractions place the window from 0.1 to 0.9 of the frame in each direction.
			FloatWindowRgbImage rgbWindow = new FloatWindowRgbImage(this, plotInit, 0.1d, 0.1d, 0.9d, 0.9d);
    		floatPlotWindow = rgbWindow;
    		addWindow(floatPlotWindow, 0, 4);
			rgbWindow.setShowGrid(false);
			rgbWindow.setShowZeroLines(false);
			rgbWindow.setTitle(plotInit.title);
		} catch (Exception e) {
			// Any failure while building the window is logged and shown in a dialog instead of
			// leaving the constructor.
			ErrorHandler.logAndShowEvinceErrorDialogForException(e);
		}
	}
	
	public RgbImagePlot(RandomInputStream inputStream, MapProperty mapProperty) throws IOException {
		super(inputStream,mapProperty);
	}
	
	@Override
	public ExtClassLoader.LicenseLibrary getLibrary() {
		return ExtClassLoader.LicenseLibrary.IMAGE;
	}
	
	@Override
	public int getInteractiveTag() {
		// Interactive tag 3, like the node and tree codes below, is a fixed code for this plot
		// class.
		return 3;
	}
	
	@Override
	public byte getNodeType() {
		return 5;
	}

	@Override
	public byte getTreeType() {
		return 1;
	}
	
	
	@Override
	protected String getDefaultTitle() {
		return "RGB Image";
	}
	
	@Override
	protected String getHelpID() {
		return "evinceContour2d";
	}

}
