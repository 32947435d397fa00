package se.telsatia.breeze.frontend.common.graphcollection;

import com.mxgraph.canvas.mxGraphics2DCanvas;
import com.mxgraph.view.mxCellState;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;

/**
 * Evaluation vertex, also the root of a tree: an ellipse filling the cell.
 */
public class mxEvaluateShape extends mxGraphShape {

	@Override
	public Shape createShape(mxGraphics2DCanvas canvas, mxCellState state) {
		Rectangle r = state.getRectangle();
		// The ellipse touches the middle of each side; a square cell gives a circle.
		return new Ellipse2D.Float(r.x, r.y, r.width, r.height);
	}
}
