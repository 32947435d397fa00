package se.telsatia.map.common.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * A combo box or list item that draws itself (e.g. a line style sample) in its preferred size;
 * ComboBoxRenderer shows the item itself in place of its text.
 */
public abstract class ComboBoxItemPaint extends JComponent {

    protected ComboBoxItemPaint() {
        // The default sample size; a subclass may set another.
        setPreferredSize(new Dimension(40, 16));
    }

    /**
     * Draws the item's picture inside getPreferredSize().
     */
    public abstract void paintCustom(Graphics2D g2);

    @Override
    protected void paintComponent(Graphics g) {
        // The renderer makes the item opaque with the list's background, so the selection color
        // shows behind the drawing.
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        paintCustom((Graphics2D) g);
    }
}
