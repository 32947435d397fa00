package se.telsatia.breeze.frontend.common.graphcollection;

import com.mxgraph.canvas.mxGraphics2DCanvas;
import com.mxgraph.view.mxCellState;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Polygon;

/**
 * Segmentation vertex: a hexagon whose left and right points are a quarter of the height in from the sides.
 */
public class mxSegmentationShape extends mxGraphShape {

	@Override
	public Shape createShape(mxGraphics2DCanvas canvas, mxCellState state) {
		Rectangle r = state.getRectangle();
		// The inset rounds down: a height of 30 gives 7.
		int inset = r.height / 4;
		// The six points run clockwise from the left point.
		return new Polygon(new int[]{r.x, r.x + inset, r.x + r.width - inset, r.x + r.width, r.x + r.width - inset, r.x + inset},
				new int[]{r.y + r.height / 2, r.y, r.y, r.y + r.height / 2, r.y + r.height, r.y + r.height}, 6);
	}
}
