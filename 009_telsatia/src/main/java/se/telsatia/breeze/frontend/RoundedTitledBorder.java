/*
 * Paints a rounded outline whose top line runs through the middle of a title row, with the
 * optional icon and the title set into it over a patch of background colour. paintBorder and
 * getBorderInsets size the title row the same way, as the taller of the font height and the icon
 * height, so the top inset always covers the row the line passes through. The Lombok setters only
 * store the new title, icon or active flag and do not repaint or revalidate.
 */
package se.telsatia.breeze.frontend;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.border.AbstractBorder;

import lombok.Getter;
import lombok.Setter;

import se.telsatia.breeze.frontend.common.swing.BreezeTheme;

/**
 * Rounded outline with a title, and an optional icon before it, set into the top line. An active
 * border is drawn in the theme's glow colour and a thicker line.
 */
public class RoundedTitledBorder extends AbstractBorder {
    private static final Font TITLE_FONT = new Font("Tahoma", Font.PLAIN, 12);
    private static final int TEXT_GAP = 4;

    @Getter
    @Setter
    private String title;
    @Setter
    private Icon icon;
    @Getter
    @Setter
    private boolean active = false;
    private final int radius;

    public RoundedTitledBorder(String title, int radius) {
        this.title = title;
        this.radius = radius;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        BreezeTheme theme = BreezeTheme.getInstance();
        g2.setFont(TITLE_FONT);
        FontMetrics metrics = g2.getFontMetrics();
        int titleHeight = Math.max(metrics.getHeight(), icon != null ? icon.getIconHeight() : 0);
        // The line runs through the middle of the title row.
        int lineY = y + titleHeight / 2;
        int stroke = active ? 2 : 1;
        g2.setStroke(new BasicStroke(stroke));
        g2.setColor(active ? theme.getActiveGlow() : theme.getLabelForegroundMoreDifuse());
        // The rectangle starts at lineY and is inset by half the stroke. With stroke 1, height 100
        // and a title row of 16, lineY is y + 8 and the rectangle is 91 high.
        g2.drawRoundRect(x + stroke / 2, lineY, width - stroke, height - (lineY - y) - stroke, 2 * radius, 2 * radius);

        int textX = x + radius + TEXT_GAP;
        int textWidth = (icon != null ? icon.getIconWidth() + TEXT_GAP : 0) + (title != null ? metrics.stringWidth(title) : 0);
        if (textWidth > 0) {
            // The line is cleared behind the title with the background of the component.
            g2.setColor(c.getParent() != null && !c.isOpaque() ? c.getParent().getBackground() : c.getBackground());
            // The patch reaches TEXT_GAP past the content on both sides, so it starts radius
            // pixels in from x.
            g2.fillRect(textX - TEXT_GAP, y, textWidth + 2 * TEXT_GAP, titleHeight);
            if (icon != null) {
                icon.paintIcon(c, g2, textX, y + (titleHeight - icon.getIconHeight()) / 2);
                textX += icon.getIconWidth() + TEXT_GAP;
            }
            if (title != null) {
                g2.setColor(theme.getLabelForeground());
                // Centres the text in the row: with an icon 20 high and a font 15 high, the text
                // box starts 2 pixels down and the baseline lies one ascent below that.
                g2.drawString(title, textX, y + (titleHeight - metrics.getHeight()) / 2 + metrics.getAscent());
            }
        }
        g2.dispose();
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return getBorderInsets(c, new Insets(0, 0, 0, 0));
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        FontMetrics metrics = c.getFontMetrics(TITLE_FONT);
        int titleHeight = Math.max(metrics.getHeight(), icon != null ? icon.getIconHeight() : 0);
        // With radius 8 the sides get 6 pixels. The top gets the title row plus 2, so setting an
        // icon taller than the font also changes the insets.
        int side = 2 + radius / 2;
        insets.set(titleHeight + 2, side, side, side);
        return insets;
    }
}
