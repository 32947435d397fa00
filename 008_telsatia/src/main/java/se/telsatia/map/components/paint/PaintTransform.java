/*
 * Draws a rounded square rotated 45 degrees into a diamond for a transform block at a fixed 80 by
 * 80 size. After the text, it overlays an orange "Inactive" banner once setActive(false) has been
 * called. Both drawBody and paintSelection rotate g about the centre, draw, and then restore the
 * saved transform, so later painting on g is not rotated.
 */
package se.telsatia.map.components.paint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Paints for TRANSFORMERBLOCK implementation.
 *
 */

public class PaintTransform extends AbstractPaint {

    static final Dimension dim = new Dimension(80, 80);
    /**
     * Starts true, so the banner appears only after setActive(false).
     */
    private boolean active = true;
    
    public PaintTransform(String name) {
        super(dim, name);
    }

    @Override
    public Color getColor() {
        return Color.cyan;
    }

    @Override
    public void paintSelection(Graphics2D g) {
        g.setStroke(dashed);
        g.setColor(Color.yellow);

        AffineTransform transform = g.getTransform();
        g.rotate(Math.toRadians(45), dim.width / 2, dim.height / 2);
        // Before rotation about (40, 40), the box sits at (12, 12), 55 by 55, with 26-pixel corner
        // arcs.
        g.drawRoundRect(dim.width / 8 + 2, dim.height / 8 + 2, 
                        dim.width - dim.width / 4 - 5, dim.height - dim.height / 4 - 5, 
                        dim.width / 3, dim.height / 3);
        g.setTransform(transform);
    }

    @Override
    public void paintText(Graphics2D g) {
        // The banner is drawn after super, so it lies on top of whatever super.paintText drew.
        super.paintText(g);
        if(!active) {
            drawInActive(g);
        }
    }
    
    @Override
    public void setActive(boolean active) {
        this.active = active;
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

        AffineTransform transform = g.getTransform();
        g.rotate(Math.toRadians(45), dim.width / 2, dim.height / 2);
        g.fillRoundRect(dim.width / 8 + 2, dim.height / 8 + 2, 
                        dim.width - dim.width / 4 - 5, dim.height - dim.height / 4 - 5, 
                        dim.width / 3, dim.height / 3);
        if(outlined) {
            g.setColor(Color.black);
            g.drawRoundRect(dim.width / 8 + 2, dim.height / 8 + 2, 
                            dim.width - dim.width / 4 - 5, dim.height - dim.height / 4 - 5, 
                            dim.width / 3, dim.height / 3);
        }
        // Restoring is needed because rotate changes g's transform for every later call on it.
        g.setTransform(transform);
    }

    @Override
    protected int getTextCorr() {
        return 1;
    }

    private void drawInActive(Graphics2D g) {
        g.setColor(Color.orange);
        // The banner covers x 5..75 and y 25..52, and the text baseline sits at y 42 inside it.
        g.fillRect(5, 25, dim.width - 10, 27);
        g.setColor(Color.black);
        g.drawRect(5, 25, dim.width - 10, 27);
        g.drawString("Inactive", 22, dim.height / 2 + 2);
    }
}
