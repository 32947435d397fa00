package se.telsatia.map.components.paint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * Paints a pink cylinder in a fixed 80x80 box and marks selection with a dashed yellow 60x60
 * square. Both flags only choose the initial color, and every pass draws the same full outlined
 * shape.
 */
public class PaintDataSource extends AbstractPaint {

	static final Dimension dim = new Dimension(80,80);

	static final Color color = new Color(242,155,233);
		
	public PaintDataSource(String text) {
		super(dim, text);
	}
	
	@Override
	public Color getColor() {
		return color;
	}

	@Override
	public void paintSelection(Graphics2D g) {
		g.setStroke(dashed);
		g.setColor(Color.yellow);
        g.drawRect(10, 10, dim.width-20, dim.height-20);
	}

	@Override
	protected void drawBody(Graphics2D g2, boolean getShapePath, boolean fill) {
        if (getShapePath) {
	        g2.setStroke(stroke);
			g2.setColor(Color.green);
		}
        else {
        	g2.setStroke(stroke2);
			g2.setColor(this.getColor());
        }
		// Bottom cap first: an ellipse spanning y 55..75 at x 15..65.
		g2.fillOval(15, dim.height-25, dim.width-30, 20);
		g2.setColor(Color.black);
        g2.drawOval(15, dim.height-25, dim.width-30, 20);
		g2.setColor(this.getColor());
		// The rectangle from y 20 to 65 hides the upper arc of the bottom ellipse, leaving only
		// its lower curve visible as the base.
		g2.fillRect(15, 20, dim.width-30, dim.height-35);
		g2.setColor(Color.black);
        // Side edges from y 20 to 65 join the top cap to the visible lower arc.
        g2.drawLine(15, 20, 15, dim.height-15);
        g2.drawLine(dim.width-15, 20, dim.width-15, dim.height-15);
		g2.setColor(this.getColor());
		// The top cap is drawn last so its full outline sits over the rectangle.
		g2.fillOval(15, 10, dim.width-30, 20);
		g2.setColor(Color.black);
        g2.drawOval(15, 10, dim.width-30, 20);
	}
	
	@Override
	protected int getTextCorr() {
		return 0;
	}
}
