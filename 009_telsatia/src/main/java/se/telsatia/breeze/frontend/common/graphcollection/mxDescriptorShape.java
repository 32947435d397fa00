/*
 * Supplies a graph shape for the JGraphX canvas whose outline is exactly the cell state's bounding
 * rectangle, not a custom path.
 */
package se.telsatia.breeze.frontend.common.graphcollection;

import com.mxgraph.canvas.mxGraphics2DCanvas;
import com.mxgraph.view.mxCellState;

import java.awt.Shape;

public class mxDescriptorShape extends mxGraphShape {

	@Override
	public Shape createShape(mxGraphics2DCanvas canvas, mxCellState state) {
		return state.getRectangle();
	}
}
