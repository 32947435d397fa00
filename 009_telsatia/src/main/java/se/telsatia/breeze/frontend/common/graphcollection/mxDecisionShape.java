package se.telsatia.breeze.frontend.common.graphcollection;

import com.mxgraph.canvas.mxGraphics2DCanvas;
import com.mxgraph.view.mxCellState;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Polygon;

/**
 * Decision vertex: a rhombus with its corners at the middle of each side of the cell.
 */
public class mxDecisionShape extends mxGraphShape {

	@Override
	public Shape createShape(mxGraphics2DCanvas canvas, mxCellState state) {
		Rectangle r = state.getRectangle();
		// Points run top, right, bottom, left. Integer halves round down, so a width of 41 puts
		// the top and bottom points at x + 20.
		return new Polygon(new int[]{r.x + r.width / 2, r.x + r.width, r.x + r.width / 2, r.x},
				new int[]{r.y, r.y + r.height / 2, r.y + r.height, r.y + r.height / 2}, 4);
	}
}
