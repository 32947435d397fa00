/*
 * Renders text, usually a number, in bold into a square ARGB image and uses that image as the
 * icon. The shorter constructors chain to the full one with a default size of 64 pixels and no
 * background.
 */
package se.telsatia.breeze.frontend.common.pp;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class TextIcon extends ImageIcon {

    public TextIcon(int number, Color textColor) {
        this(number, 64, textColor);
    }

    public TextIcon(int number, int size, Color textColor) {
        this(String.valueOf(number), size, null, textColor);
    }

    public TextIcon(String text, int size, Color bgColor, Color textColor) {
        final BufferedImage bufferdImage = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2 = (Graphics2D) bufferdImage.getGraphics();
        // With a null background the pixels stay fully transparent.
        if (bgColor != null) {
            g2.setColor(bgColor);
            g2.fillRect(0, 0, size, size);
        }
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(textColor); // Text color
        final Font font = g2.getFont();
        // The font size is two thirds of the side, truncated; for example, 64 gives 42.
        g2.setFont(new Font(font.getName(), Font.BOLD, (int)(size / 1.5)));
        final FontMetrics fm = g2.getFontMetrics();

        // Center text
        final int width = fm.stringWidth(text);
        // x subtracts half the text width from the center. The baseline sits a quarter of the font
        // height below the middle, so the glyphs appear roughly centered vertically.
        g2.drawString(text, size / 2 - width / 2 , size / 2 + fm.getHeight() / 4);

        // Use the rendered image as the icon image
        g2.dispose();
        setImage(bufferdImage);
    }

}
