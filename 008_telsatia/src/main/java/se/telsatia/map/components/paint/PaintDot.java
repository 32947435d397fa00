package se.telsatia.map.components.paint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * Paints a fixed 10-pixel green circle at (2,2) on a default 16x16 size. Its selection ring
 * instead grows with dim, using an inset of width/8.
 */
public class PaintDot extends AbstractPaint {
	
	private static final Color dotColor = new Color(138, 185, 56);
	
	public PaintDot(String text) {
		super(new Dimension(16,16), text);
	}

	@Override
	public Color getColor() {
		return dotColor;
	}

	/**
	 * Lets createIcon resize this painter via setDimension. drawBody still draws the 10-pixel
	 * circle, while paintSelection follows the new size.
	 */
	@Override
	public boolean handleDimensionChange() {
		return true;
	}
	

	@Override
	public void paintSelection(Graphics2D g) {
		final int corr = dim.width/8;
		g.setStroke(dashed);
		g.setColor(Color.yellow);
        // At 16x16 the inset is 2, giving a 12x12 ring at (2,2).
        g.drawOval(corr, corr, dim.width-2*corr, dim.height-2*corr);
	}

	@Override
	protected void drawBody(Graphics2D g2, boolean getShapePath, boolean fill) {
		// Ignores both flags, so bevel passes also redraw the same green circle with a black
		// outline.
		g2.setColor(dotColor);
		int radius = 10;
		g2.fillOval(2, 2, radius, radius);
		g2.setColor(Color.black);
        g2.drawOval(2, 2, radius, radius);
	}
	@Override
	protected int getGradientEnd() {
		return 20;
	}	
	
	@Override
	protected int getGradientStart() {
		return 20;
	}
	
	@Override
	protected int getTextCorr() {
		return 1;
	}
}
