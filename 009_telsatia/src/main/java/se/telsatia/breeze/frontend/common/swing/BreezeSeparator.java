/*
 * A separator drawn in one colour for the line and a brighter version of it for the background. It
 * defaults to the theme's panel colour, can be given a fixed size, and has a vertical subclass.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JSeparator;

public class BreezeSeparator extends JSeparator {

    public BreezeSeparator() {
        this(JSeparator.HORIZONTAL);
    }

    public BreezeSeparator(int orient, int width, int height) {
        this(orient);
        // Setting the minimum size too keeps layouts from shrinking it below the requested size.
        setPreferredSize(new Dimension(width, height));
        setMinimumSize(new Dimension(width, height));
    }

    public BreezeSeparator(int orient) {
        // The default colour is the theme's panel background shade.
        this(orient, BreezeTheme.getInstance().getPanelBackground150());
    }

    public BreezeSeparator(int orient, Color color) {
        super(orient);
        setColor(color);
    }

    public void setColor(Color color) {
        setForeground(color);
        // The background is a brighter version of the same colour, giving the line a lighter
        // second edge.
        setBackground(color.brighter());
    }

    public static class Vertical extends BreezeSeparator {

        public Vertical() {
            super(JSeparator.VERTICAL);
        }
    }
}
