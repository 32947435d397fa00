/*
 * Draws a one-pixel cell outline in the theme's selection-border colour, on only the sides chosen
 * at construction. Insets stay at 1 on every side whichever sides are drawn, so cell content keeps
 * the same position as neighbouring cells switch sides on and off.
 */
package se.telsatia.breeze.frontend.common.swing.table;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

import se.telsatia.breeze.frontend.common.swing.BreezeTheme;

public class BreezeCellBorder implements Border {
    private boolean hasLeftBorder = true;
    private boolean hasRightBorder = true;
    private boolean hasTopBorder = true;
    private boolean hasBottomBorder = true;

    public BreezeCellBorder(boolean leftBorder, boolean rightBorder, boolean topBorder, boolean bottomBorder) {
        hasLeftBorder = leftBorder;
        hasRightBorder = rightBorder;
        hasTopBorder = topBorder;
        hasBottomBorder = bottomBorder;
    }

    /**
     * Fixed at 1 on all four sides, even for sides that are not painted.
     */
    public Insets getBorderInsets(Component c) {
        return new Insets(1, 1, 1, 1);
    }

    public boolean isBorderOpaque() {
        return false;
    }

    /**
     * The colour is read from the theme on every paint. Lines end at width - 1 and height - 1
     * because those are the last pixels inside the area: with x = 0 and width = 10, the top line
     * spans 0..9.
     */
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        g.setColor(BreezeTheme.getInstance().getSelectionBorder());

        if (hasTopBorder) {
            g.drawLine(x, y, x + width - 1, y);
        }

        if (hasBottomBorder) {
            g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
        }
        if (hasLeftBorder) {
            g.drawLine(x, y, x, y + height - 1);
        }
        if (hasRightBorder) {
            g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
        }
    }
}
