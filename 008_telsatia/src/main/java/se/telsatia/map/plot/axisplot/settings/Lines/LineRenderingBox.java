/*
 * Fills a combo box cell with the four line styles in the order of the LineStyle constants, so an
 * item's index equals its type value, then gives the cell a lowered border.
 */
package se.telsatia.map.plot.axisplot.settings.Lines;

import se.telsatia.map.common.swing.JComboBoxCell;

public class LineRenderingBox extends JComboBoxCell
{
    public LineRenderingBox()
    {
        super();
        addItem(new LineStyle(LineStyle.SOLID));
        addItem(new LineStyle(LineStyle.DASHED));
        addItem(new LineStyle(LineStyle.DASHED2));
        addItem(new LineStyle(LineStyle.DOTTED));

        setLoweredBorder();
    }
}
