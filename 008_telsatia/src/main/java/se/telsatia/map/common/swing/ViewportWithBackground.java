package se.telsatia.map.common.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JViewport;

/**
 * A viewport that fills its background with a paint, e.g. a gradient, behind a view that is not
 * opaque.
 */
public class ViewportWithBackground extends JViewport {
    private final Paint background;

    /**
     * @param background the paint of the background
     * @param size       the preferred size of the viewport
     */
    public ViewportWithBackground(Paint background, Dimension size) {
        this.background = background;
        setPreferredSize(size);
        // Opaque promises Swing that every pixel is painted, which the fill below does.
        setOpaque(true);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setPaint(background);
        // The whole area is filled with the paint instead of the look and feel's background, so
        // super.paintComponent is not called.
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.dispose();
    }
}
