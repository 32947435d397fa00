/*
 * Draws a skewed four-sided panel for a visualization block at a fixed 80 by 80 size. The path is
 * built once in the constructor and shared by drawBody and paintSelection, so both trace the same
 * outline.
 */
package se.telsatia.map.components.paint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * Paints for VISUALIZATIONBLOCK implementation.
 *
 */

public class PaintVisualization extends AbstractPaint {

    static final Dimension dim = new Dimension(80, 80);
    static final Color color = Color.white;
    private final GeneralPath path;
    
    public PaintVisualization(String name) {
        super(dim, name);
        
        path = new GeneralPath();
        // Corners are (10, 20), (70, 10), (70, 60) and (10, 70). Both vertical edges are 50 high,
        // with the right one shifted 10 up, giving a parallelogram.
        path.moveTo(10, 20);
        path.lineTo(dim.width - 10, 10);
        path.lineTo(dim.width - 10, dim.height - 20);
        path.lineTo(10, dim.height - 10);
        path.closePath();
    }
    
    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void paintSelection(Graphics2D g) {
        g.setStroke(dashed);
        g.setColor(Color.yellow);
        g.draw(path);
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
        // When outlined is false, the fill uses g's existing colour and stroke.
        g.fill(path);
        if (outlined) {
            g.setColor(Color.black);
            g.draw(path);
        }
    }

    @Override
    protected double getButtonCorr() {
        return 0.92;
    }

    @Override
    protected int getGradientEnd() {
        return 25;
    }

    @Override
    protected int getTextCorr() {
        return -2;
    }
}
