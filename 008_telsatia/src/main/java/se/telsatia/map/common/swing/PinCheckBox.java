package se.telsatia.map.common.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JCheckBox;

/**
 * Check box shown as a pin: selected, the pin is pressed in (the panel is locked to what it shows).
 */
public class PinCheckBox extends JCheckBox {

    public PinCheckBox() {
        this(null);
    }

    public PinCheckBox(String text) {
        super(text);
        setIcon(new PinIcon(false));
        setSelectedIcon(new PinIcon(true));
        setFocusPainted(false);
    }

    private static class PinIcon implements Icon {
        private final boolean pinned;

        PinIcon(boolean pinned) {
            this.pinned = pinned;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Works on a copy, so the hints, translation and stroke do not carry over to the
            // caller's graphics.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The coordinates below are relative to the icon's 14 by 14 box.
            g2.translate(x, y);
            g2.setStroke(new BasicStroke(1.5f));
            // Drawn lighter when the check box is disabled.
            g2.setColor(c.isEnabled() ? Color.darkGray : Color.gray);
            if (pinned) {
                // Pin seen from the side, pointing down into the panel.
                g2.fillRect(4, 1, 6, 2);
                g2.fillRect(5, 3, 4, 5);
                g2.fillRect(2, 8, 10, 2);
                g2.drawLine(7, 10, 7, 13);
            } else {
                // Loose pin lying on its side, pointing right.
                g2.fillRect(1, 4, 2, 6);
                g2.fillRect(3, 5, 5, 4);
                g2.fillRect(8, 2, 2, 10);
                g2.drawLine(10, 7, 13, 7);
            }
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            // All drawing stays within 0 to 13, inside this size.
            return 14;
        }

        @Override
        public int getIconHeight() {
            return 14;
        }
    }
}
