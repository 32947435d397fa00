/*
 * Draws the arrow itself instead of using a border or a filled content area. The combo box is kept
 * only so that each paint reads its enabled state.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;

/**
 * The arrow button of a Breeze combo box: a flat button that draws a downward chevron, dimmed
 * while the combo box is disabled.
 */
public class BreezeArrowButton extends JButton {
    private final JComboBox<?> comboBox;

    public BreezeArrowButton(JComboBox<?> comboBox) {
        this.comboBox = comboBox;
        setBorder(BorderFactory.createEmptyBorder());
        setContentAreaFilled(false);
        setFocusable(false);
        setPreferredSize(new Dimension(20, 20));
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Painting goes to a copy of the graphics, which is disposed at the end, so the
        // antialiasing and stroke do not carry over to other painting.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(comboBox.isEnabled() ? BreezeTheme.getInstance().getLabelForeground()
                : BreezeTheme.getInstance().getLabelForegroundMoreDifuse());
        g2.setStroke(new BasicStroke(1.5f));
        int midX = getWidth() / 2;
        int midY = getHeight() / 2;
        // At the 20 by 20 preferred size the middle is (10,10), which gives the points (6,8),
        // (10,12) and (14,8): a chevron 8 wide and 4 high.
        g2.drawPolyline(new int[]{midX - 4, midX, midX + 4}, new int[]{midY - 2, midY + 2, midY - 2}, 3);
        g2.dispose();
    }
}
