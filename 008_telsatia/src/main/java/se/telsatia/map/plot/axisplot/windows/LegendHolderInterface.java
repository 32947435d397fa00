/*
 * Gives access to a combo-box legend chosen by byte index.
 */
package se.telsatia.map.plot.axisplot.windows;

public interface LegendHolderInterface {
    LegendInterface getComboBoxLegend(byte index);
}
