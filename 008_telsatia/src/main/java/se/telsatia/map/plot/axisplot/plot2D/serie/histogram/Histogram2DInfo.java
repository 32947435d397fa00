package se.telsatia.map.plot.axisplot.plot2D.serie.histogram;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisPlotInfo;
import se.telsatia.map.plot.plotgenerator.PlotGeneratorWizard;

/**
 * <p>Title: Histogram2DInfo</p>
 *
 * <p>Description: Describes the histogram plotter and creates its window.</p>
 *
 *
 */
public class Histogram2DInfo extends AbstractAxisPlotInfo {

    private final ImageIcon imageIcon;

    public Histogram2DInfo() {
        // The icon is loaded relative to the wizard class, so the image must sit in its resource
        // folder.
        imageIcon = new ImageIcon(PlotGeneratorWizard.class.getResource("image/histogramplot.gif"));
    }

    /**
     * Create new plotter
     * @param mainfc AbstractWindow_GUI
     * @param abstractinit AbstractInit
     * @return AbstractWindow
     */
    public AbstractWindow createWindow(AbstractWindow_GUI mainfc,
            AbstractInit abstractinit) {

        Histogram2D plot2d = null;

        // The base call runs before the window is built, so its setup of the init is in place
        // first.
        super.createWindow(mainfc, abstractinit);
        plot2d = new Histogram2D((Plot_GUI) mainfc, (PlotInit) abstractinit);
        // Settings are applied after construction, once the plot area exists.
        applySettings(plot2d);
        return plot2d;
    }

    /**
     * Number of axes used by the plotter
     * @return int
     */
    public int getAxisNumber() {
        // A histogram reads one data vector; the count axis is derived, not chosen.
        return 1;
    }

    /**
     * Icon
     * @return Icon
     */
    public ImageIcon getWizardImage() {
        return imageIcon;
    }

    /**
     * Wizard description
     * @return String
     */
    public String getWizardInfo() {
        return "Creates a Histogram from the selected data. The histogram shows the distribution of the plotted vector, where the values are binned into intervals.";
    }

    /**
     * Name
     * @return String
     */
    public String toString() {
        return "Histogram";
    }

    /*
     * Names of the axis
     */
    protected String[] getAxisNames() {
        // Must hold as many names as getAxisNumber returns.
        return new String[]{"Range"};
    }

}
