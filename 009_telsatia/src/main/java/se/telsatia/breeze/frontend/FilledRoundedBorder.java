package se.telsatia.breeze.frontend;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Rounded box filled with one colour, for components with a transparent background such as the
 * toast window, whose corners then stay see-through.
 */
public class FilledRoundedBorder extends RoundedBorder {

    /**
     * The order is thickness then radius, the reverse of RoundedBorder's constructor.
     */
    public FilledRoundedBorder(Color color, int thickness, int radius) {
        super(color, radius, thickness);
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(getColor());
        // The fill is one pixel smaller than the component so its right and bottom edges are not
        // clipped. The corners outside the curve stay unpainted.
        g2.fillRoundRect(x, y, width - 1, height - 1, 2 * radius, 2 * radius);
        // The outline is a darker shade of the fill so the box stands out on a light background.
        g2.setColor(getColor().darker());
        // Each ring is inset one more pixel, so a thickness of 3 gives three nested outlines drawn
        // inward.
        for (int i = 0; i < thickness; i++) {
            g2.drawRoundRect(x + i, y + i, width - 1 - 2 * i, height - 1 - 2 * i, 2 * radius, 2 * radius);
        }
        g2.dispose();
    }
}
