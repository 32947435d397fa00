/*
 * A JGraphX shape that draws an ellipse filling the cell bounds, then paints a centred "+" over it
 * in a muted theme colour.
 */
package se.telsatia.breeze.frontend.common.graphcollection;

import com.mxgraph.canvas.mxGraphics2DCanvas;
import com.mxgraph.shape.mxBasicShape;
import com.mxgraph.view.mxCellState;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;

import se.telsatia.breeze.frontend.common.swing.BreezeTheme;

public class mxAddShape extends mxBasicShape {

	@Override
	public Shape createShape(mxGraphics2DCanvas canvas, mxCellState state) {
		Rectangle bounds = state.getRectangle();

		int x = bounds.x;
		int y = bounds.y;
		int w = bounds.width;
		int h = bounds.height;

		return new Ellipse2D.Float(x, y, w, h);
	}

	@Override
	public void paintShape(mxGraphics2DCanvas canvas, mxCellState state) {
		// The base class paints the ellipse first, so the plus sign lands on top.
		super.paintShape(canvas, state);
		Rectangle r = state.getRectangle();
		int x = r.x;
		int y = r.y;
		int w = r.width;
		int h = r.height;
		Graphics2D g = canvas.getGraphics();
		double zoom = canvas.getScale();
		Font font = g.getFont();
		// The font size scales with zoom: 40 × 0.5 gives 20 pt.
		g.setFont(new Font(font.getName(), font.getStyle(), (int) (40 * zoom)));
		FontMetrics fontMetrics = g.getFontMetrics();
		int height = fontMetrics.getHeight();
		g.setColor(BreezeTheme.getInstance().getLabelForegroundMoreDifuse());
		String s = "+";
		int wordW = fontMetrics.stringWidth(s);
		// drawString positions the baseline, so about height/3.3 is added to lower the glyph to
		// the visual centre; for a height of 47 that is 14 px.
		g.drawString(s, x + w / 2 - wordW / 2, y + h / 2 + (int) ((double) height / 3.3));
	}
}
