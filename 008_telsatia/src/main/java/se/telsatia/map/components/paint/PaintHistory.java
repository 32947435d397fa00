/*
 * Draws four horizontal rows, each a short box beside a long bar, at a fixed 80 by 80 size.
 * Selection redraws the same boxes dashed in yellow.
 */
package se.telsatia.map.components.paint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * Paints for PAEHISTORYBLOCK implementation.
 *
 */

public class PaintHistory extends AbstractPaint {

    static final Dimension dim = new Dimension(80, 80);
    static final Color color = new Color(0, 0, 0);
    
    public PaintHistory(String name) {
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
        // Uses the same geometry as drawBody, so the selection marker traces exactly the shapes
        // painted there.
        for (int i = 0; i < 4; i++) {
            g.drawRect(10, 15 + i * 15, 10, 5);
            g.drawRect(30, 15 + i * 15, dim.width - 40, 5);
        }
    }

    @Override
    protected void drawBody(Graphics2D g, boolean selected, boolean outlined) {
        // When outlined is false, the stroke and colour are left as they already are on g.
        if (outlined) {
            if (selected) {
                g.setStroke(stroke);
                g.setColor(Color.green);
            } else {
                g.setStroke(stroke2);
                g.setColor(getColor());
            }
        }
        // Rows sit at y 15, 30, 45 and 60, each 5 high. The small box spans x 10..20 and the bar
        // spans x 30..70, a width of 80 - 40.
        for (int i = 0; i < 4; i++) {
            g.fillRect(10, 15 + i * 15, 10, 5);
            g.fillRect(30, 15 + i * 15, dim.width - 40, 5);
        }
        if(outlined) {
            g.setColor(Color.black);
            for (int i = 0; i < 4; i++) {
                g.drawRect(10, 15 + i * 15, 10, 5);
                g.drawRect(30, 15 + i * 15, dim.width - 40, 5);
            }
        }
    }

    @Override
    protected int getGradientEnd() {
        return 20;
    }

    @Override
    protected int getGradientStart() {
        return 20;
    }

    @Override
    protected int getTextCorr() {
        return 1;
    }
}
