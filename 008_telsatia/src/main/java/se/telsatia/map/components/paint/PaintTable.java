/*
 * Draws a square for a table block at a fixed 80 by 80 size, with a dashed yellow square marking
 * selection.
 */
package se.telsatia.map.components.paint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * Paints for TABLEBLOCK.
 *
 */

public class PaintTable extends AbstractPaint {

    static final Dimension dim = new Dimension(80, 80);
    static final Color color = new Color(70, 100, 190);
    
    public PaintTable(String name) {
        super(dim, name);
    }
    
    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void paintSelection(Graphics2D g) {
        g.setStroke(dashed);
        g.setColor(Color.yellow);
        g.drawRect(10, 10, dim.width - 20, dim.height - 20);
    }

    @Override
    protected void drawBody(Graphics2D g, boolean selected, boolean outlined) {
        // The fill and the black outline are always drawn, so outlined has no effect here. Only
        // selected picks the stroke and the fill colour.
        if (selected) {
            g.setStroke(stroke);
            g.setColor(Color.green);
        } else {
            g.setStroke(stroke2);
            g.setColor(getColor());
        }
        // The square spans 10..70 on both axes, the same bounds as paintSelection, so the
        // selection marker sits exactly on the block's edge.
        g.fillRect(10, 10, dim.width - 20, dim.height - 20);
        g.setColor(Color.black);
        g.drawRect(10, 10, dim.width - 20, dim.height - 20);
    }

    @Override
    protected int getTextCorr() {
        return 0;
    }
}
