/*
 * Draws a square block with a 5 by 5 grid of dots at a fixed 80 by 80 size. Selection is shown as
 * a dashed yellow square.
 */
package se.telsatia.map.components.paint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * Paints for BLOCKGRAPH.
 *
 */

public class PaintGraph extends AbstractPaint {

    static final Dimension dim = new Dimension(80, 80);
    static final Color color = new Color(235, 235, 235);
    
    public PaintGraph(String name) {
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
        // Unlike most blocks here, the fill and black outline are drawn whatever outlined is. Only
        // selected changes the stroke and the fill colour.
        if (selected) {
            g.setStroke(stroke);
            g.setColor(Color.green);
        } else {
            g.setStroke(stroke2);
            g.setColor(getColor());
        }
        g.fillRect(10, 10, dim.width - 20, dim.height - 20);
        g.setColor(Color.black);
        g.drawRect(10, 10, dim.width - 20, dim.height - 20);
        
        // Draw grid points
        for(int i = 20; i < dim.width - 10; i+=10) {
            for(int j = 20; j < dim.height - 10; j+=10) {
                g.drawOval(i, j, 1, 1);
            }
        }
    }

    @Override
    protected int getTextCorr() {
        return 0;
    }
}
