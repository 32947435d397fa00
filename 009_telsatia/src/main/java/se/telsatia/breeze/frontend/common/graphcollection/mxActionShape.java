package se.telsatia.breeze.frontend.common.graphcollection;

import com.mxgraph.canvas.mxGraphics2DCanvas;
import com.mxgraph.view.mxCellState;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

/**
 * Action vertex: a rectangle with corners rounded by a third of the height.
 */
public class mxActionShape extends mxGraphShape {

	@Override
	public Shape createShape(mxGraphics2DCanvas canvas, mxCellState state) {
		Rectangle r = state.getRectangle();
		// A 90 by 30 cell gets corner arcs of 10; float division keeps the fraction for heights
		// not divisible by 3.
		return new RoundRectangle2D.Float(r.x, r.y, r.width, r.height, r.height / 3f, r.height / 3f);
	}
}
