/*
 * Describes one of four line kinds and turns it into drawing state. For Java 2D it keeps a
 * BasicStroke that is rebuilt whenever the type or width changes; for OpenGL, beginDraw sets up a
 * matching line stipple. The same object paints itself as a horizontal sample in list and combo
 * cells. Any type other than DASHED, DASHED2 or DOTTED falls through to the solid default in both
 * switches.
 */
package se.telsatia.map.plot.axisplot.settings.Lines;

import com.jogamp.opengl.GL2;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

import se.telsatia.map.common.swing.ComboBoxItemPaint;

public class LineStyle extends ComboBoxItemPaint
{
    public static final int SOLID = 0;
    public static final int DASHED = 1;
    public static final int DASHED2 = 2;
    public static final int DOTTED = 3;

    /**
     * Indexed by the type constants; getDescription returns "None" for a type at or past its
     * length.
     */
    public static final String[] DESCRIPTION = {"   Solid", "   Dashed", "   Dashed2", "   Dotted"};

    private static final float dash1[] = { 10.0f };
    private static final float dash2[] = { 6.0f, 4.0f, 2.0f, 4.0f, 2.0f, 4.0f };
    private static final float dotted[] = { 2.0f, 2.0f };

    private BasicStroke linestyle;
    private int type;
    private float lineWidth = 1.0f;

    public LineStyle(int type) {
	this.type = type;
	setLineStyle();
    }

    /**
     * Sets black colour, the current width and a stipple with repeat factor 1. For SOLID or an
     * unknown type the stipple is switched off again, so a stipple from an earlier call does not
     * carry over.
     */
    public final void beginDraw(GL2 drawable) {
	drawable.glColor3f(0F, 0F, 0F);

	drawable.glLineWidth(lineWidth);
	drawable.glEnable(GL2.GL_LINE_STIPPLE);
	switch (type) {
	case DASHED:
	    drawable.glLineStipple(1, (short) 0xFF00);
	    break;
	case DASHED2:
	    drawable.glLineStipple(1, (short) 0xF39C);
	    break;

	case DOTTED:
	    drawable.glLineStipple(1, (short) 0xCCCC);
	    break;
	default:
	    drawable.glDisable(GL2.GL_LINE_STIPPLE);
	    break;
	}
    }

    /**
     * Sets stroke and colour once, so that a run of drawLineNoSet calls can follow without
     * resetting them.
     */
    public final void beginDraw(Graphics2D g2) {
	g2.setStroke(linestyle);
	g2.setColor(Color.black);
    }

    public final void drawLine(Graphics2D g2, int x0, int y0, int x1, int y1) {
	g2.setStroke(linestyle);
	g2.setColor(Color.black);
	g2.drawLine(x0, y0, x1, y1);
    }

    public final void drawLineNoSet(Graphics2D g2, int x0, int y0, int x1, int y1) {
	g2.drawLine(x0, y0, x1, y1);
    }

    public String getDescription() {
	if (type < DESCRIPTION.length)
	    return DESCRIPTION[type];
	return "None";
    }

    public BasicStroke getStroke() {
	return linestyle;
    }

    @Override
    public void paintCustom(Graphics2D g2) {
        Dimension d = getPreferredSize();
        drawLine(g2,0, d.height / 2, d.width, d.height / 2);
    }

    public void setLineStyle(int type) {
	this.type = type;
	setLineStyle();
    }

    /**
     * Copies only the type; this object keeps its own width.
     */
    public void setLineStyle(LineStyle lineStyle) {
	this.type = lineStyle.type;
	setLineStyle();
    }

    /**
     * Float.compare skips the stroke rebuild when the width is unchanged, NaN included.
     */
    public void setLineWidth(float lineWidth) {
	if (Float.compare(this.lineWidth, lineWidth) != 0) {
	    this.lineWidth = lineWidth;
	    setLineStyle();
	}
    }

    private void setLineStyle() {
	switch (type) {
	// Dashed kinds use butt caps, so each dash ends exactly at its length; dotted and solid use
	// round caps. Miter limit 10 and dash phase 0 are the same for every kind.
	case DASHED:
	    linestyle = new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0F, dash1, 0F);
	    break;
	case DASHED2:
	    linestyle = new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0F, dash2, 0F);
	    break;
	case DOTTED:
	    linestyle = new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10.0F, dotted, 0F);
	    break;
	default:
	    linestyle = new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10.0F);
	    break;
	}
    }
}
