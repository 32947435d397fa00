package se.telsatia.map.components.paint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * Paints a blue rounded rectangle inset 5 pixels in a fixed 85x70 box, with a dashed yellow
 * outline of the same shape for selection.
 */
public class PaintCustomExtLib extends AbstractPaint {
	
	/**
	 * Hides the inherited dim field, so drawing stays at 85x70.
	 */
	static final Dimension dim = new Dimension(85,70);

	static final Color color = Color.blue;
	
	public PaintCustomExtLib(String text) {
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
        g.drawRoundRect(5, 5, dim.width-10, dim.height-10, dim.width/2, dim.height/2);
	}

	@Override
	protected void drawBody(Graphics2D g2, boolean getShapePath, boolean fill) {
		// Only the fill pass sets stroke and color and draws the black border. Bevel passes just
		// fill in whatever paint paintComponent set.
		if (fill) {
	        if (getShapePath) {
		        g2.setStroke(stroke);
				g2.setColor(Color.green);
			}
	        else {
	        	g2.setStroke(stroke2);
				g2.setColor(this.getColor());
	        }
		}
        // The rectangle is 75x60 at (5,5), with corner arcs of half the width and height (42x35),
        // which gives strongly rounded ends.
        g2.fillRoundRect(5, 5, dim.width-10, dim.height-10, dim.width/2, dim.height/2);
		if (fill) {
	        g2.setColor(Color.black);
	        g2.drawRoundRect(5, 5, dim.width-10, dim.height-10, dim.width/2, dim.height/2);
		}
	}
	
	@Override
	protected int getTextCorr() {
		return 0;
	}
}
