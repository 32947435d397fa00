package se.telsatia.map.components.paint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Paints a red circle decorated with a white cross, a small dot and a rotated square. Every size
 * is derived from dim, so resizing through setDimension works. The stroke for the white lines is
 * cached and rebuilt only when its width changes. The selection mark is a dashed yellow ring on
 * the circle's bounds.
 */
public class PaintEvince extends AbstractPaint {
	
	private static final 
	Color evinceColor = Color.red;
	
	/**
	 * Built lazily in drawBody and reused while the width stays dim.width/20.
	 */
	private BasicStroke evinceStroke = null;


	public PaintEvince(String text) {
		super(new Dimension(80,80), text);
	}

	@Override
	public Color getColor() {
		return evinceColor;
	}

	@Override
	public boolean handleDimensionChange() {
		return true;
	}
	

	@Override
	public void paintSelection(Graphics2D g) {
		final int corr = dim.width/8;
		g.setStroke(dashed);
		g.setColor(Color.yellow);
        g.drawOval(corr, corr, dim.width-2*corr, dim.height-2*corr);
	}
	
	@Override
	protected void drawBody(Graphics2D g2, boolean getShapePath, boolean fill) {
		if (fill) {
	        g2.setStroke(stroke);
	        if (getShapePath) {
				g2.setColor(Color.green);
			}
	        else {
				g2.setColor(this.getColor());
	        }
		}
		// Line width is a twentieth of the width: 4 at 80 pixels and 0.8 in a 16-pixel icon.
		final float linewidth = dim.width/20.0f;
		if (evinceStroke == null ||
			Float.compare(evinceStroke.getLineWidth(), linewidth) != 0) //do not recreate stroke if not needed
			evinceStroke = new BasicStroke(linewidth, BasicStroke.CAP_ROUND,
										   BasicStroke.JOIN_MITER, 10.0f);
		
		
		// An inset of width/8 gives a 60x60 circle at (10,10) in the default 80x80 box.
		final int corr = dim.width/8;
		g2.fillOval(corr, corr, dim.width-2*corr, dim.height-2*corr);
		if (fill) g2.drawOval(corr, corr, dim.width-2*corr, dim.height-2*corr);
		g2.setColor(Color.white);
		g2.setStroke(evinceStroke);
		// Cross arms run through the centre from a quarter to three quarters of each side: at
		// 80x80 that is 20..60 on both axes.
		g2.drawLine(dim.width/2,dim.height/4,dim.width/2,dim.height-dim.height/4);
		g2.drawLine(dim.width/4,dim.height/2,dim.width-dim.width/4,dim.height/2);
		// At 80x80 this is an 8x8 dot at (50,22), up and to the right of the cross.
		g2.fillOval(dim.width-dim.width/3-dim.width/20,dim.height/3-dim.width/20,dim.width/10,dim.height/10);
		// The rotation is undone by restoring the saved transform, so later bevel layers and text
		// stay upright.
		AffineTransform origTrans = g2.getTransform();
		g2.rotate(Math.toRadians(45),dim.width/2,dim.height/2);
		// A 13x13 square at (34,34) rotated 45° about the centre, which shows as a diamond over
		// the cross.
		g2.fillRoundRect(dim.width/2-dim.width/12,dim.height/2-dim.height/12,dim.width/6,dim.height/6,dim.width/20,dim.height/20);
		g2.setTransform(origTrans);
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
