package se.telsatia.map.graphcollection.shape;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;

import com.mxgraph.canvas.mxGraphics2DCanvas;
import com.mxgraph.shape.mxBasicShape;
import com.mxgraph.view.mxCellState;

/**
 * The vertex of a class (category) in the data graph: an ellipse filling the cell.
 */
public class mxClassShape extends mxBasicShape {

	/**
	 * Ellipse2D.Double takes its bounding box, so the ellipse touches the middle of each side of
	 * the cell. A cell with zero width or height gives a shape with no area.
	 */
	@Override
	public Shape createShape(mxGraphics2DCanvas canvas, mxCellState state) {
		Rectangle r = state.getRectangle();
		// The int rectangle is widened to double here, so the shape keeps exactly the cell's
		// bounds.
		return new Ellipse2D.Double(r.x, r.y, r.width, r.height);
	}
}
