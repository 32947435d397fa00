/*
 * A plot zone that paints a dark triangular arrow centred in its area, inset on each side by a
 * padding fraction, with the direction byte choosing the rotation. Nothing is painted until the
 * zone belongs to a float window. The optional background and border are drawn first. The arrow is
 * then drawn in a translated and rotated frame, and the saved transform is restored afterwards.
 */
package se.telsatia.map.plot.layout;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

import se.telsatia.map.plot.axisplot.windows.PlotZone;

public class PlotZoneSwitch extends PlotZone {

    public final static byte LEFT = 0;
    public final static byte RIGHT = 1;
    public final static byte UP = 2;
    public final static byte DOWN = 3;
    private byte direction;
    /**
     * The fraction of width and height trimmed from each side before sizing the arrow.
     */
    private double padding = 0.15;

    public PlotZoneSwitch (final Color bkcolor, final int origoX,
            final double width, final double height, final boolean border,
            final byte direction) {
        super(bkcolor, width, height, (byte) 1);
        this.direction = direction;
    }

    public byte getDirection () {
        return direction;
    }

    public double getPadding () {
        return padding;
    }

    @Override
    public void paint (final Graphics2D g2d, final byte paintType,
            final double scale) {
        if(floatWindow==null)
            return;

        // Example: width 20, height 100 and padding 0.15 give wpad 3 and hpad 15, so w=14, h=70,
        // and the arrow side is 14.
        final double wpad = width * padding;
        final double hpad = height * padding;
        AffineTransform savedTransform = g2d.getTransform();

        final double w = width - wpad * 2;
        final double h = height - hpad * 2;
        final double side = (w < h ? w : h);

        if (bkcolor != null) {
            g2d.setColor(bkcolor);
            g2d.fillRect(0, 0, width, height);
        }

        if (bordercolor != null) {
            g2d.setColor(bordercolor);
            g2d.drawRect(0, 0, width - 1, height - 1);
        }

        // Moves the origin to the zone centre. The base triangle points toward positive x; LEFT
        // and UP apply the same half turn, and any other value leaves it unrotated.
        g2d.translate(origoX + width / 2, origoY + height / 2);
        switch (direction) {
        case LEFT:
            g2d.rotate(Math.PI);
            break;
        case UP:
            g2d.rotate(Math.PI);
            break;
        default:
            break;
        }

        GeneralPath tri = new GeneralPath();
        // The tip is at (side/2, 0), and the base lies at x = -side/2, spanning y from -side/2 to
        // side/2.
        tri.moveTo((float) (side * 0.5), 0);
        tri.lineTo((float) (side * (-0.5)), (float) (side * 0.5));
        tri.lineTo((float) (side * (-0.5)), (float) (side * (-0.5)));
        tri.closePath();

        g2d.setColor(Color.darkGray);
        g2d.fill(tri);
        g2d.setColor(Color.black);
        g2d.draw(tri);
        // Restoring the transform keeps the translate and rotate from affecting later drawing.
        g2d.setTransform(savedTransform);

    }

    public void setDirection (byte direction) {
        this.direction = direction;
    }

    public void setPadding (double padding) {
        this.padding = padding;
    }
}
