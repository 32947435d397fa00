package se.telsatia.map.plot.axisplot.windows;

import se.telsatia.map.plot.axisplot.AbstractAxisLayer;

/**
 * A settings box that fills a legend window with its values.
 */
public interface LegendInterface {

    /**
     * Writes title, colors and descriptions of the current values into the legend.
     */
    void collectLegendValues(LegendWindow legendWindow);

    /**
     * The layer a legend saves, so that a reloaded legend finds this box again.
     */
    AbstractAxisLayer getLayer();

    LegendHolderInterface getLegendHolder();

    String getLegendType();
}
