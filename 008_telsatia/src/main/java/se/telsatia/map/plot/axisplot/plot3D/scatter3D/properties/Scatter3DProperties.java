/*
 * Reuses the 3D plot properties but overrides the create3dSettings hook to supply a
 * Scatter3DPanel, which adds the 3D/2D render-object choice. The cast means the hook must be
 * handed a FloatWindowScatter3D.
 */
package se.telsatia.map.plot.axisplot.plot3D.scatter3D.properties;

import se.telsatia.map.plot.axisplot.plot3D.Abstract3dPlotBaseWindow;
import se.telsatia.map.plot.axisplot.plot3D.FloatWindowPlot3D;
import se.telsatia.map.plot.axisplot.plot3D.properties.Plot3DProperties;
import se.telsatia.map.plot.axisplot.plot3D.properties.Settings3DPanel;
import se.telsatia.map.plot.axisplot.plot3D.scatter3D.FloatWindowScatter3D;

public class Scatter3DProperties extends Plot3DProperties {

    public Scatter3DProperties(Abstract3dPlotBaseWindow plot) {
        super(plot);
    }

    @Override
    protected Settings3DPanel create3dSettings(FloatWindowPlot3D plot){
      return new Scatter3DPanel((FloatWindowScatter3D)plot);
    }

}
