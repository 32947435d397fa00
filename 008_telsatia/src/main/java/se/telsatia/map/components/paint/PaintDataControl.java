package se.telsatia.map.components.paint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * Paints a yellow rounded rectangle for the body and prepares an octagon outline plus two arrow
 * triangles from the fixed 80x80 size. drawBody fills the rectangle in its own color on the fill
 * pass, or in the caller's paint on bevel passes. The selection mark is the same rectangle drawn
 * with the dashed yellow stroke. Labels shift 2 pixels right.
 */
public class PaintDataControl extends AbstractPaint {

	/**
	 * Hides the inherited dim, so every coordinate here is based on 80x80.
	 */
	static final Dimension dim = new Dimension(80,80);

	static final Color color = new Color(255,255,0);
		
	private final GeneralPath  path, arrowtop, arrowbottom;
	
	/**
	 * Instance initializers run after super(...) and before the constructor body, so middleX is
	 * already 40 when the arrows are built.
	 */
	private final int middleX = dim.width/2;
	private final int arrowheight = 7;
	
	public PaintDataControl(String text) {
		super(dim, text);
	    path = new GeneralPath();
	    // Octagon whose corners are cut at thirds. At 80x80 its vertices are (5,26), (26,5),
	    // (54,5), (74,26), (74,54), (54,74), (26,74) and (5,54).
	    path.moveTo(5,dim.height/3);
	    path.lineTo(dim.width/3,5);
	    path.lineTo(dim.width-dim.width/3,5);
	    path.lineTo(dim.width-6,dim.height/3);
	    path.lineTo(dim.width-6,dim.height-dim.height/3);
	    path.lineTo(dim.width-dim.width/3,dim.height-6);
	    path.lineTo(dim.width/3,dim.height-6);
	    path.lineTo(5,dim.height-dim.height/3);
	    path.lineTo(5,dim.height/3);
	    path.closePath();
	    // Downward triangle with its base from (33,2) to (47,2) and its apex at (40,15).
	    arrowtop = new GeneralPath();
	    arrowtop.moveTo(middleX-arrowheight,2);
	    arrowtop.lineTo(middleX+arrowheight,2);
	    arrowtop.lineTo(middleX,2*arrowheight+1);
	    arrowtop.closePath();
	    // Upward triangle with its base from (33,78) to (47,78) and its apex at (40,65).
	    arrowbottom = new GeneralPath();
	    arrowbottom.moveTo(middleX-arrowheight,dim.height-2);
	    arrowbottom.lineTo(middleX+arrowheight,dim.height-2);
	    arrowbottom.lineTo(middleX,dim.height-arrowheight-8);
	    arrowbottom.closePath();
	}
	
	@Override
	public Color getColor() {
		return color;
	}

	@Override
	public void paintSelection(Graphics2D g) {
		g.setStroke(dashed);
		g.setColor(Color.yellow);
        g.drawRoundRect(10, 10, dim.width-15, dim.height-20, dim.width/4, dim.height/4);
	}

	@Override
	protected void drawBody(Graphics2D g2, boolean getShapePath, boolean fill) {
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
        // Body rectangle at (10,10), 65x60, with 20x20 corner arcs.
        g2.fillRoundRect(10, 10, dim.width-15, dim.height-20, dim.width/4, dim.height/4);
		if (fill) {
	        g2.setColor(Color.black);
	        g2.drawRoundRect(10, 10, dim.width-15, dim.height-20, dim.width/4, dim.height/4);
		}
	}
        
	@Override
	protected int getTextCorr() {
		return 2;
	}
}
