package se.telsatia.breeze.frontend.common.swing;

import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * Panel painted with a vertical gradient from its background colour at the top to its foreground
 * colour at the bottom. Used for title and button bars.
 */
public class BreezeGradientPanel extends JPanel {
    /**
     * The width and height of the corner arc, so the corners have a radius of 10.
     */
    private static final int ARC = 20;
    private boolean round = false;

    public BreezeGradientPanel() {
        super(new GridBagLayout());
    }

    /**
     * With round set the gradient is painted with rounded corners, leaving the corners to the
     * parent.
     */
    public void setRound(boolean round) {
        this.round = round;
        // Repaints so the new shape shows without waiting for another change.
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // A copy keeps the paint and antialiasing hint off the caller's Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        // An opaque panel has no parent painted beneath it, so it covers its rounded corners itself.
        if (isOpaque() && round && getParent() != null) {
            g2.setColor(getParent().getBackground());
            g2.fillRect(0, 0, getWidth(), getHeight());
        }
        // The gradient spans exactly 0 to the height, so the top row shows the background colour
        // and the bottom row the foreground colour.
        g2.setPaint(new GradientPaint(0, 0, getBackground(), 0, getHeight(), getForeground()));
        if (round) {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), ARC, ARC);
        } else {
            g2.fillRect(0, 0, getWidth(), getHeight());
        }
        g2.dispose();
    }
}
