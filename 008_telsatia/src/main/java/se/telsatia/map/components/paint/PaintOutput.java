/*
 * Draws a left-pointing triangle for an output block at a fixed 80 by 80 size. Selection draws the
 * same path dashed in yellow. The triangle and an arrow path are built once in the constructor
 * from the instance fields. This relies on the field initialisers running before the constructor
 * body.
 */
package se.telsatia.map.components.paint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * Paints for OUTPUTBLOCK implementation.
 *
 */

public class PaintOutput extends AbstractPaint {

    static final Dimension dim = new Dimension(80, 80);
    static final Color color = new Color(255, 0, 255);
    
    GeneralPath path, arrow;
    /**
     * These evaluate to middleY 40 and arrowwidth 26, since 80 / 3 uses integer division.
     */
    int middleY = dim.height / 2, arrowheight = 4, arrowwidth = dim.width / 3;
    
    public PaintOutput(String name) {
        super(dim, name);
        
        path = new GeneralPath();
        // Corners are (5, 40), (65, 5) and (65, 75): the point is at the left middle and the flat
        // right edge is at x 65.
        path.moveTo(5, middleY);
        path.lineTo(dim.width - 15, 5);
        path.lineTo(dim.width - 15, dim.height - 5);
        path.lineTo(5, middleY);
        path.closePath();
        
        arrow = new GeneralPath();
        // The arrow spans x 54 to a tip at (80, 40). Its shaft spans y 36..44 and its head y
        // 32..48.
        arrow.moveTo(dim.width - arrowwidth, middleY - arrowheight);
        arrow.lineTo(dim.width - 10, middleY - arrowheight);
        arrow.lineTo(dim.width - 10, middleY - arrowheight - arrowheight);
        arrow.lineTo(dim.width, middleY);
        arrow.lineTo(dim.width - 10, middleY + arrowheight + arrowheight);
        arrow.lineTo(dim.width - 10, middleY + arrowheight);
        arrow.lineTo(dim.width - arrowwidth, middleY + arrowheight);
        arrow.closePath();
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
        // When outlined is false, the fill uses whatever paint and stroke g already holds.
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
    protected int getGradientStart() {
        return 25;
    }

    @Override
    protected int getTextCorr() {
        return -1;
    }
}
