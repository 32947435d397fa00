/*
 * Draws a circle for a statistics block at a fixed 80 by 80 size, adding a red inner ring when
 * external is set. Selection draws the same circle dashed in yellow.
 */
package se.telsatia.map.components.paint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * Paints for STATISTICSBLOCK implementation.
 *
 */

public class PaintStatistics extends AbstractPaint {

    static final Dimension dim = new Dimension(80, 80);
    static final Color color = new Color(255, 128, 0);
    /**
     * Fixed at construction and read only by drawBody.
     */
    private final boolean external;
    
    public PaintStatistics(String name, boolean external) {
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
        // When outlined is false, the fill uses the stroke and colour g already holds.
        if (outlined) {
            if (selected) {
                g.setStroke(stroke);
                g.setColor(Color.green);
            } else {
                g.setStroke(stroke2);
                g.setColor(getColor());
            }
        }
        // A 60-pixel circle from 10 to 70 on both axes, the same bounds that paintSelection draws.
        g.fillOval(10, 10, dim.width - 20, dim.height - 20);
        if (outlined) {
            g.setColor(Color.black);
            g.drawOval(10, 10, dim.width - 20, dim.height - 20);
        }
        // The inner ring is 30 wide at 25..55, concentric with the main circle, and is painted
        // regardless of outlined.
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
