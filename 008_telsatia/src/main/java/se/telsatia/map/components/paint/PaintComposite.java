/*
 * Paints a magenta ellipse inset 5 pixels in a fixed 70x65 box with a black outline, and marks
 * selection with a dashed yellow ellipse of the same bounds.
 */
package se.telsatia.map.components.paint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

public class PaintComposite extends AbstractPaint {

	/**
	 * Hides the inherited dim field, so this class's drawing always uses 70x65, whatever
	 * setDimension stores.
	 */
	static final Dimension dim = new Dimension(70,65);

	public PaintComposite(String text) {
		super(dim, text);
	}
	
	@Override
	public Color getColor() {
		return Color.magenta;
	}

	@Override
	public void paintSelection(Graphics2D g) {
		g.setStroke(dashed);
		g.setColor(Color.yellow);
        g.drawOval(5, 5, dim.width-11, dim.height-11);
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
		// The width and height minus 11 give a 59x54 ellipse spanning x 5..64 and y 5..59.
		g2.fillOval(5, 5, dim.width-11, dim.height-11);
		g2.setColor(Color.black);
        g2.drawOval(5, 5, dim.width-11, dim.height-11);
	}
	
	@Override
	protected int getTextCorr() {
		return 0;
	}
}
