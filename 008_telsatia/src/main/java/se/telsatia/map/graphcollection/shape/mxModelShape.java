package se.telsatia.map.graphcollection.shape;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;

import com.mxgraph.canvas.mxGraphics2DCanvas;
import com.mxgraph.shape.mxBasicShape;
import com.mxgraph.view.mxCellState;

/**
 * The vertex of a model in the data graph: a hexagon whose left and right corners lie on the
 * middle of the cell's sides.
 */
public class mxModelShape extends mxBasicShape {

	@Override
	public Shape createShape(mxGraphics2DCanvas canvas, mxCellState state) {
		Rectangle r = state.getRectangle();
		// Integer division: a cell 10 wide gives an inset of 2, and any cell narrower than 4 gives
		// 0, which turns the hexagon into a rectangle with extra points at the middle of its
		// sides.
		int inset = r.width / 4;
		Polygon hexagon = new Polygon();
		// The points run clockwise on screen from the top-left corner. For r = (0, 0, 100, 40)
		// they are (25,0), (75,0), (100,20), (75,40), (25,40), (0,20).
		hexagon.addPoint(r.x + inset, r.y);
		hexagon.addPoint(r.x + r.width - inset, r.y);
		// r.height / 2 is also integer division, so for an odd height the side corners sit half a
		// pixel above the true middle.
		hexagon.addPoint(r.x + r.width, r.y + r.height / 2);
		hexagon.addPoint(r.x + r.width - inset, r.y + r.height);
		hexagon.addPoint(r.x + inset, r.y + r.height);
		hexagon.addPoint(r.x, r.y + r.height / 2);
		return hexagon;
	}
}
