package se.telsatia.map.plot.axisplot.plot2D.scatter;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisPlotInfo;
import se.telsatia.map.plot.plotgenerator.PlotGeneratorWizard;

/**
 * This class describes the information needed by the wizard to use the window.
 * 
 * 
 */
public class Scatter2DInfo extends AbstractAxisPlotInfo {

    private final ImageIcon imageIcon;

    /**
     * Constructor.
     */
    public Scatter2DInfo() {
        // The icon is looked up relative to the PlotGeneratorWizard class, so the image file must
        // sit next to that class.
        imageIcon = new ImageIcon(PlotGeneratorWizard.class.getResource("image/scatter2Dplot.gif"));
    }

    /**
     * This method creates a new instance of this window.
     * 
     * @param gui
     * @param init
     * @return The created window.
     */
    @Override
    public AbstractWindow createWindow(AbstractWindow_GUI gui, AbstractInit init) {
        Scatter2D w;

        // Call super method.
        super.createWindow(gui, init);

        // Create new window.
        PlotInit pinit;
        pinit = (PlotInit) init;
        w = new Scatter2D((Plot_GUI) gui, (PlotInit) init);

        // Apply settings.
        applySettings(w);
        // Keeping the aspect ratio is only switched on, never off, so the axis plot's own default
        // applies otherwise.
        if (pinit.aspectratio) {
            w.getAxisPlot().setKeepAspectRatio(true);
        }

        return w;
    }

    /**
     * Return 2.
     */
    @Override
    public int getAxisNumber() {
        // A scatter plot always uses an X and a Y axis.
        return 2;
    }

    @Override
    public ImageIcon getWizardImage() {
        return imageIcon;
    }

    @Override
    public String getWizardInfo() {
        return "Creates a Scatter 2D plot from two vectors of the selected data. The Scatter 2D plot is useful for finding differences between the plotted objects.";
    }

    @Override
    public String toString() {
        return "Scatter 2D";
    }

}
