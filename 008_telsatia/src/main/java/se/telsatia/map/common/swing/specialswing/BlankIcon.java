package se.telsatia.map.common.swing.specialswing;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon that paints nothing, taking the room of a small icon (11 by 11 unless given).
 */
public class BlankIcon implements Icon {
	private final int width;
	private final int height;

	public BlankIcon() {
		this(11, 11);
	}

	public BlankIcon(int width, int height) {
		this.width = width;
		this.height = height;
	}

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
