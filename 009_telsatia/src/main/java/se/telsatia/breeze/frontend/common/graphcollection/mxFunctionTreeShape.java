/*
 * Provides a swimlane-style shape for the JGraphX canvas; its painting override hands the canvas
 * and cell state straight to the inherited swimlane drawing.
 */
package se.telsatia.breeze.frontend.common.graphcollection;

import com.mxgraph.canvas.mxGraphics2DCanvas;
import com.mxgraph.shape.mxSwimlaneShape;
import com.mxgraph.view.mxCellState;

public class mxFunctionTreeShape extends mxSwimlaneShape {

	@Override
	public void paintShape(mxGraphics2DCanvas canvas, mxCellState state) {
			super.paintShape(canvas, state);
	}
}
