package se.telsatia.map.common;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon that paints nothing; it keeps the text of items without an icon in line with the
 * others.
 */
public class EmptyIcon implements Icon {
	private final int width;
	private final int height;

	public EmptyIcon(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Paints nothing; only its size takes room, which lines the text up with items that have an
	 * icon of that size.
	 */
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
	}

	@Override
	public int getIconWidth() {
		return width;
	}

	@Override
	public int getIconHeight() {
		return height;
	}
}
