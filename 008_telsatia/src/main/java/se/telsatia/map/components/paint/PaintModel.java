/*
 * Draws a circle for a model block at a fixed 80 by 80 size, adding a red inner ring when the
 * block is external. Selection draws the same circle dashed in yellow.
 */
package se.telsatia.map.components.paint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;

/**
 * Paints for MODELBLOCK implementation.
 *
 */

public class PaintModel extends AbstractPaint {

    static final Dimension dim = new Dimension(80, 80);
    static final Color color = PerfectSpread.generateColor(1);
    /**
     * Set once per instance; it decides whether drawBody adds the red inner ring.
     */
    private final boolean external;
    
    public PaintModel(String name, boolean external) {
        super(dim, name);
        this.external = external;
    }
    
    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void paintSelection(Graphics2D g) {
        g.setStroke(dashed);
        g.setColor(Color.yellow);
        g.drawOval(10, 10, dim.width - 20, dim.height - 20);
    }

    @Override
    protected void drawBody(Graphics2D g, boolean selected, boolean outlined) {
        if (outlined) {
            if (selected) {
                g.setStroke(stroke);
                g.setColor(Color.green);
            } else {
                g.setStroke(stroke2);
                g.setColor(getColor());
            }
        }
        // The circle's bounds are x and y 10..70, a diameter of 60, matching paintSelection.
        g.fillOval(10, 10, dim.width - 20, dim.height - 20);
        if(outlined) {
            g.setColor(Color.black);
            g.drawOval(10, 10, dim.width - 20, dim.height - 20);
        }
        // Drawn last so it lies on top of the fill and the outline. Bounds of 25..55 give a
        // 30-wide ring centred at (40, 40). It is drawn even when outlined is false.
        if (external) {
            g.setColor(Color.red);
            g.setStroke(stroke4);
            g.drawOval(25, 25, dim.width - 50, dim.height - 50);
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
