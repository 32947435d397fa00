package se.telsatia.breeze.frontend;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

import lombok.Getter;

/**
 * Rounded outline in one colour. Unlike BreezeButton.RoundedBorder it needs no parent component
 * and leaves the inside unpainted.
 */
public class RoundedBorder extends AbstractBorder {
    @Getter
    private final Color color;
    protected final int radius;
    protected final int thickness;

    /**
     * Radius is half the corner arc, so the arc passed to drawRoundRect is 2 * radius.
     */
    public RoundedBorder(Color color, int radius, int thickness) {
        this.color = color;
        this.radius = radius;
        this.thickness = thickness;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // A copy of the graphics is used so the stroke and hints do not leak to later painting.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(color);
        g2.setStroke(new BasicStroke(thickness));
        // Half the stroke lies outside the shape, so the shape is inset by it to keep the line
        // inside the component.
        int offset = thickness / 2;
        // For thickness 3 the offset is 1 and the shape is 3 pixels narrower and lower, so the
        // line stays within the bounds.
        g2.drawRoundRect(x + offset, y + offset, width - thickness, height - thickness, 2 * radius, 2 * radius);
        g2.dispose();
    }

    @Override
    public Insets getBorderInsets(Component c) {
        // A fresh Insets is filled, so callers may keep the result.
        return getBorderInsets(c, new Insets(0, 0, 0, 0));
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        // The corners need room for the curve as well as the line.
        int inset = thickness + radius / 2;
        insets.set(inset, inset, inset, inset);
        return insets;
    }
}
