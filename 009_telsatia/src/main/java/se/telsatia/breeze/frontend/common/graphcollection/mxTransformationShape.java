/*
 * Builds the outline of a transformation vertex from the bounds of its cell.
 */
package se.telsatia.breeze.frontend.common.graphcollection;

import com.mxgraph.canvas.mxGraphics2DCanvas;
import com.mxgraph.view.mxCellState;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Polygon;

/**
 * Transformation vertex: a parallelogram leaning right by a quarter of the height.
 */
public class mxTransformationShape extends mxGraphShape {

	@Override
	public Shape createShape(mxGraphics2DCanvas canvas, mxCellState state) {
		Rectangle r = state.getRectangle();
		// For a 100 by 40 cell at (0,0) slant is 10, so the top runs from (10,0) to (100,0) and
		// the bottom from (0,40) to (90,40). Below 4 pixels of height slant is 0 and the shape is
		// a plain rectangle.
		int slant = r.height / 4;
		return new Polygon(new int[]{r.x + slant, r.x + r.width, r.x + r.width - slant, r.x},
				new int[]{r.y, r.y, r.y + r.height, r.y + r.height}, 4);
	}
}
