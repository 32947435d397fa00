package se.telsatia.map.plot.axisplot.rubberband;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A normal square shape.
 *
 *
 */
public class RubberbandNormal extends AbstractRubberband {

	private int bwidth;

	/**
	 * Creates a new rubber band using the specified component.
	 *
	 * @param component
	 *            the component handle for drawing.
	 */
	public RubberbandNormal(final Component component, final int bwidth, final RubberAction atype) {
		super(component, atype);
		this.bwidth = bwidth;
	}

	@Override
	public void clear() {
		// nothing is drawn, so nothing to clear
	}

	@Override
	public void drawLast(final Graphics2D g2) {
		// nothing is drawn for this band
	}

	@Override
	public void drawNext(final Graphics2D g2) {
		// nothing is drawn for this band
	}

	@Override
	public void end() {
		// clearing this shape does not need any values
	}



	@Override
	public Rectangle getBoundingBox() {
		Point curPt = getCurPoint();
		// A square of bwidth pixels centred on the point, for example bwidth 5 at (10,10) gives x
		// 8, y 8; below 1 an empty box at the point.
		if (bwidth >= 1) {
			return new Rectangle(curPt.x - bwidth / 2, curPt.y - bwidth / 2, bwidth, bwidth);
		}
		return new Rectangle(curPt.x, curPt.y, 0, 0);
	}

	public void setBwidth(final int bwidth) {
		this.bwidth = bwidth;
	}

	public int getBWidth() {
		return bwidth;
	}

	@Override
	public RubberType getRubberType() {
		return RubberType.Normal;
	}

	@Override
	public boolean isInside(final int x, final int y) {
		return true;
	}

	@Override
	public boolean supportHandSelection() {
		// Selection is picked around the point rather than by a drawn outline.
		return true;
	}
}
