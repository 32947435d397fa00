package se.telsatia.map.plot.axisplot.plot2D.serie.histogram;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;

/**
 * <p>Title: Histogram2D</p>
 *
 * <p>Description: Draws a histogram</p>
 *
 *
 */
public class Histogram2D extends AbstractPlotBaseWindow {

    /**
     * Constructor
     * @param plot_gui Plot_GUI
     * @param init PlotInit
     */
    public Histogram2D(Plot_GUI plot_gui, PlotInit init) {

        super(plot_gui, init);

        try {
            // The plot area spans 10% to 90% of the window on each axis, leaving a margin for
            // title and labels.
            FloatWindowHistogram plotwindow = new FloatWindowHistogram(this, init, 0.1, 0.1, 0.9, 0.9);
            floatPlotWindow = plotwindow;
            addWindow(floatPlotWindow, 0, 4);

            plotwindow.setTitle(init.title);
            // Axis 1 is the vertical count axis; axis 0 takes the name of the single data axis
            // chosen in the wizard.
            plotwindow.setLabel((byte) 1, "Count");
            plotwindow.setLabel((byte) 0, init.axislable[0]);
        } catch (Exception e) {
            ErrorHandler.logAndShowEvinceErrorDialogForException(e);
        }

    }

    /**
     * Constructor
     * @param dis RandomInputStream
     * @param property MapProperty
     * @throws IOException
     */
    public Histogram2D(RandomInputStream dis, MapProperty property) throws
            IOException {
        // Restores a saved plot from a stream; the plot area is not rebuilt here.
        super(dis, property);
    }

    /**
     * Tree type of Histogram2D
     * @return byte
     */
    public byte getTreeType() {
        return 5;
    }

    /**
     * Histogram
     * @return String
     */
    protected String getDefaultTitle() {
        return "Histogram";
    }

    /**
     * Help id for plot
     * @return String
     */
    protected String getHelpID() {
        return "evinceHistogram";
    }

}
