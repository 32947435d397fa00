/*
 * Properties dialog for axis plots that adds Graphics, Axis and Legends tabs to the inherited
 * tabbed pane, each filled from the window's axis plot. On apply, the axis, legend and graphics
 * settings are written to the plot in that order, and the plot then recalculates and repaints its
 * axes.
 */
package se.telsatia.map.plot.axisplot.properties;

import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.properties.LegendProperties;
import se.telsatia.map.plot.properties.PlotProperties;

public class PlotAxisProperties extends PlotProperties {
    protected AxisProperties axisProperties;
    private final GraphicsProperties graphicsProperties;
    private final LegendProperties legendProperties;

    public PlotAxisProperties(AbstractPlotBaseWindow window) {
        super(window);
        final AbstractAxisPlot p = window.getAxisPlot();

        axisProperties = new AxisProperties(p);

        legendProperties = new LegendProperties(p);

        graphicsProperties = new GraphicsProperties(p);

        PropertiesTabbedPane1.add(graphicsProperties, "Graphics");
        PropertiesTabbedPane1.add(axisProperties, "Axis");
        PropertiesTabbedPane1.add(legendProperties, "Legends");

        // Packed before positioning so that the final size is known when the dialog is centred on
        // screen.
        this.pack();
        this.setLocationRelativeTo(null);
    }

    protected void applyChanges(AbstractAxisPlot p) {
        if (p != null) {
            axisProperties.applyChanges(p);
            legendProperties.applyChanges(p);
            graphicsProperties.applyChanges(p);
            p.calculateAndRepaintSetAxis(true, false);
        }
    }

    @Override
    protected void applyChanges(final AbstractWindow win) {
        // Windows that are not plot base windows, or that have no axis plot, are left untouched.
        if (win instanceof AbstractPlotBaseWindow pbw) {
            final AbstractAxisPlot p = pbw.getAxisPlot();
            if (p != null) {
                applyChanges(p);
                p.repaintPlot((byte) 7);
            }
        }
    }
}
