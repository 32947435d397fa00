/*
 * Draws one message string centred in the panel, using anti-aliased text in the panel's font and
 * foreground colour; setMessage swaps the text and repaints, and dark builds a white-on-black
 * variant.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

public class BreezeMessagePanel extends JPanel {
    private String message;

    public BreezeMessagePanel(String message) {
        this.message = message;
        setFont(new Font("Tahoma", Font.PLAIN, 20));
    }

    public void setMessage(String message) {
        this.message = message;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        Graphics2D g2d = (Graphics2D)g;
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        g2d.setFont(getFont());
        g2d.setColor(getForeground());

        // Calculate position for centered text
        FontMetrics fm = g2d.getFontMetrics();
        int textWidth = fm.stringWidth(message);
        int textHeight = fm.getAscent();

        // Centring example: a 200-wide panel with 80-wide text gives x 60. Height 100, ascent 16
        // and descent 4 give a baseline y of (100+16)/2-4 = 54.
        int x = (getWidth() - textWidth) / 2;
        int y = (getHeight() + textHeight) / 2 - fm.getDescent();

        g2d.drawString(message, x, y);
    }

    /**
     * This factory changes only the colours; the font and message come from the constructor.
     */
    public static BreezeMessagePanel dark(String message) {
        BreezeMessagePanel breezeMessagePanel = new BreezeMessagePanel(message);
        breezeMessagePanel.setBackground(Color.black);
        breezeMessagePanel.setForeground(Color.white);
        return breezeMessagePanel;
    }
}
