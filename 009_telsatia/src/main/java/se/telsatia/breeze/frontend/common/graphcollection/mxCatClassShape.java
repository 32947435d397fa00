/*
 * A rectangle shape that lets mxGraphShape paint the label, then adds a small colour square read
 * from the style key "classcolor".
 */
package se.telsatia.breeze.frontend.common.graphcollection;

import com.mxgraph.canvas.mxGraphics2DCanvas;
import com.mxgraph.util.mxUtils;
import com.mxgraph.view.mxCellState;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Map;

public class mxCatClassShape extends mxGraphShape {

	@Override
	public Shape createShape(mxGraphics2DCanvas canvas, mxCellState state) {
		return state.getRectangle();
	}

	@Override
	public void paintShape(mxGraphics2DCanvas canvas, mxCellState state) {
		super.paintShape(canvas, state);
		Graphics2D g = canvas.getGraphics();
		Map<String, Object> style = state.getStyle();
		drawClassColor(g, state.getRectangle(), mxUtils.getColor(style, "classcolor"));
	}

	public static void drawClassColor(Graphics2D g, Rectangle r, Color color) {
		// The square's side is 60% of the cell height, inset 20% from the top-left corner. A
		// height of 30 gives an 18 px square at offset 6, vertically centred. It is filled, then
		// outlined in black.
		int border = (int) (r.height * 0.2);
		int size = (int) (r.height * 0.6);
		g.setColor(color);
		g.fillRect(r.x + border, r.y + border, size, size);
		g.setColor(Color.black);
		g.drawRect(r.x + border, r.y + border, size, size);
	}
}
