/*
 * Describes the Scatter 2D Density entry in the plot wizard. It reuses the ordinary Scatter 2D
 * init and window from Scatter2DInfo and adjusts both before returning them. The wizard icon is
 * loaded once per instance from a resource next to PlotGeneratorWizard.
 */
package se.telsatia.map.plot.axisplot.plot2D.scatter;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.plotgenerator.PlotGeneratorWizard;

public class DensityScatter2DInfo extends Scatter2DInfo {
    
    private final ImageIcon imageIcon = new ImageIcon(PlotGeneratorWizard.class.getResource("image/scatter2Ddensity.gif")); //$NON-NLS-1$
    
    @Override
    public AbstractInit createInit(DataTreeInterface tree) {
        // The cast assumes the parent returns a PlotInit. On that init the colour type is set to 8
        // and the initial size to 1.
        PlotInit init = (PlotInit) super.createInit(tree);
        init.ccolortype = 8;
        init.initsize = 1;
        return init;
    }
    
    @Override
    public AbstractWindow createWindow(AbstractWindow_GUI gui, AbstractInit init) {
        // The cast assumes the parent builds a Scatter2D. Borders are turned off on its axis plot
        // before the window is returned.
        Scatter2D window = (Scatter2D) super.createWindow(gui, init);
        window.getAxisPlot().setShowBorders(false);
        return window;
    }
    
    @Override
    public ImageIcon getWizardImage() {
        return this.imageIcon;
    }
    
    @Override
    public String getWizardInfo() {
        return "Creates a Scatter 2D Density plot from two vectors of the selected data. This plot is colored according to how tightly the objects are grouped."; //$NON-NLS-1$
    }
    
    @Override
    public String toString() {
        return "Scatter 2D Density"; //$NON-NLS-1$
    }
    
}
