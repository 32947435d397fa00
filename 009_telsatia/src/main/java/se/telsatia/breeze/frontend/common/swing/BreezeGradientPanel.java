package se.telsatia.breeze.frontend.common.swing;

import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * Panel painted with a vertical gradient from its background colour at the top to its foreground
 * colour at the bottom. Used for title and button bars.
 */
public class BreezeGradientPanel extends JPanel {

    public BreezeGradientPanel() {
        super(new GridBagLayout());
    }

    @Override
    protected void paintComponent(Graphics g) {
        // A panel that is not opaque leaves its parent showing through, as any JPanel does.
        if (!isOpaque()) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setPaint(new GradientPaint(0, 0, getBackground(), 0, getHeight(), getForeground()));
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.dispose();
    }
}
