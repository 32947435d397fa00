/*
 * Draws a raised card for a prediction block at a fixed 80 by 80 size. A dark grey shadow is
 * offset 5 pixels down and right, and the coloured rectangle is painted over it. Selection
 * outlines the front rectangle dashed in yellow.
 */
package se.telsatia.map.components.paint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * Paints for PREDICTIONBLOCK.
 *
 */

public class PaintPrediction extends AbstractPaint {

    static final Dimension dim = new Dimension(80, 80);
    static final Color color = new Color(255, 162, 0);
    
    public PaintPrediction(String name) {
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
        g.drawRect(5, 15, dim.width - 10, dim.height - 30);
    }

    @Override
    protected void drawBody(Graphics2D g, boolean selected, boolean outlined) {
        
        // Painted first so the front rectangle covers all but its lower and right edges. It spans
        // x 10..80 and y 20..70.
        g.setColor(Color.darkGray);
        g.fillRect(10, 20, dim.width - 10, dim.height - 30);
        
        if (outlined) {
            if (selected) {
                g.setStroke(stroke);
                g.setColor(Color.green);
            } else {
                g.setStroke(stroke2);
                g.setColor(getColor());
            }
        }
        // The front rectangle spans x 5..75 and y 15..65.
        g.fillRect(5, 15, dim.width - 10, dim.height - 30);
        
        if(outlined) {
            g.setColor(Color.black);
            g.drawRect(5, 15, dim.width - 10, dim.height - 30);
        }
    }

    @Override
    protected int getTextCorr() {
        return 0;
    }
}
