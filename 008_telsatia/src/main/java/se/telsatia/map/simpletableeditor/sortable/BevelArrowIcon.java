package se.telsatia.map.simpletableeditor.sortable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * The sort arrow of a column header: a small triangle pointing up or down, drawn with a light and
 * a dark edge so it looks raised (or sunk when pressed).
 */
public class BevelArrowIcon implements Icon {
	public static final int UP = 0;
	public static final int DOWN = 1;

	private static final int SIZE = 11;

	private final int direction;
	private final Color lightEdge;
	private final Color darkEdge;
	private final Color fill;

	/**
	 * @param direction     {@link #UP} or {@link #DOWN}
	 * @param isRaisedView  true for the lighter colours of a raised header
	 * @param isPressedView true to swap the edges, so the arrow looks pressed in
	 */
	public BevelArrowIcon(int direction, boolean isRaisedView, boolean isPressedView) {
		this.direction = direction;
		// UIManager returns null for a key the look and feel does not define, so each colour has a
		// fallback below.
		Color highlight = isRaisedView ? UIManager.getColor("controlLtHighlight") : UIManager.getColor("controlHighlight");
		Color shadow = isRaisedView ? UIManager.getColor("controlShadow") : UIManager.getColor("controlDkShadow");
		highlight = highlight != null ? highlight : Color.white;
		shadow = shadow != null ? shadow : Color.darkGray;
		// Pressed swaps the two edges, so the light edge falls bottom-right and the arrow looks
		// sunk instead of raised.
		this.lightEdge = isPressedView ? shadow : highlight;
		this.darkEdge = isPressedView ? highlight : shadow;
		Color control = UIManager.getColor("control");
		this.fill = control != null ? control.darker() : Color.gray;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// Corners within the 11-pixel square: x at 0, 5 and 10; an up arrow has its base on row 9
		// and its tip on row 1, a down arrow the reverse.
		int[] xs = { x, x + SIZE / 2, x + SIZE - 1 };
		int[] ys = direction == UP ? new int[] { y + SIZE - 2, y + 1, y + SIZE - 2 } : new int[] { y + 1, y + SIZE - 2, y + 1 };
		g.setColor(fill);
		g.fillPolygon(xs, ys, 3);
		// The light edge always lands on the upper-left sides and the dark edge on the
		// lower-right, whichever way the arrow points.
		g.setColor(direction == UP ? lightEdge : darkEdge);
		g.drawLine(xs[0], ys[0], xs[1], ys[1]);
		g.setColor(direction == UP ? darkEdge : lightEdge);
		g.drawLine(xs[1], ys[1], xs[2], ys[2]);
		g.setColor(direction == UP ? darkEdge : lightEdge);
		g.drawLine(xs[2], ys[2], xs[0], ys[0]);
	}

	@Override
	public int getIconWidth() {
		return SIZE;
	}

	@Override
	public int getIconHeight() {
		return SIZE;
	}
}
