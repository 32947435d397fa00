/*
 * The base for shapes that paint a centred, multi-line label under their cell. getNodeString
 * builds the text from the cell value, and "@@" marks line breaks. When the value is a
 * FunctionTreeNode holding a ConnectionDescriptor, a class-colour square is also drawn.
 */
package se.telsatia.breeze.frontend.common.graphcollection;

import com.mxgraph.canvas.mxGraphics2DCanvas;
import com.mxgraph.model.mxCell;
import com.mxgraph.shape.mxBasicShape;
import com.mxgraph.util.mxUtils;
import com.mxgraph.view.mxCellState;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.model.ConnectionDescriptor;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;

public abstract class mxGraphShape extends mxBasicShape {
	@Override
	public void paintShape(mxGraphics2DCanvas canvas, mxCellState state) {
		super.paintShape(canvas, state);
		Rectangle r = state.getRectangle();
		int x = r.x;
		int y = r.y;
		int w = r.width;
		int h = r.height;
		Graphics2D g = canvas.getGraphics();
		String string = getNodeString(state);
		// With no text, only the base shape is painted.
		if (string == null)
			return;
		String[] s = string.split("@@");
		double zoom = canvas.getScale();
		Font font = g.getFont();
		g.setFont(new Font(font.getName(), font.getStyle(), (int) (13 * zoom)));
		FontMetrics fontMetrics = g.getFontMetrics();
		int height = fontMetrics.getHeight();
		g.setColor(Color.black);
		int i = 0;
		for (String string2 : s) {
			// Each line is cut to at most 22 characters, ending in "...".
			string2 = StringUtils.abbreviate(string2, 22);
			int wordW = fontMetrics.stringWidth(string2);
			// Lines are spread around the vertical centre using integer division. With 3 lines and
			// height 15, the offsets are -10, 5 and 20.
			g.drawString(string2, x + w / 2 - wordW / 2, y + h / 2 + height / 3 + height * (i - s.length / 2));
			i++;
		}
		// Draw additional graphics for ConnectionDescriptor only.
		if (((mxCell)state.getCell()).getValue() instanceof FunctionTreeNode node) {
			if (node.getFunction() instanceof ConnectionDescriptor conn) {
				// The square is drawn only when a CatClass is found for the connection class.
				CatClass cc = ConnectionDescriptor.getClass(conn.getConnectionClass(), node);
				if (cc != null)
					mxCatClassShape.drawClassColor(g, r, cc.getColor());
			}
		}
	}

	/**
	 * FunctionTreeNode values that are not comparisons get the style's "result" after a single
	 * "@", which stays on the same line. Transformation labels put each word on its own line. Any
	 * other value uses toString.
	 */
	protected String getNodeString(mxCellState state) {
		Object value = ((mxCell) state.getCell()).getValue();
		if (value instanceof FunctionTreeNode node) {
			String nodeString = getNodeString(node);
			if (!node.isComparison()) {
				String string = mxUtils.getString(state.getStyle(), "result");
				if (string != null)
					return nodeString + "@" + string;
			}
			return nodeString;
		}
		if (value instanceof ModelProperties.TransformationProperties props)
			return StringHelper.formatLabel(props.getTransformation().toString()).replace(" ", "@@");
		return value.toString();
	}

	private String getNodeString(FunctionTreeNode node) {
		// For segmentation nodes each word of the alias goes on its own line.
		if (node instanceof SegmentationNode)
			return node.getAliasOrNodeString().replace(" ", "@@");
		return node.getAliasOrNodeString();
	}
}
