package se.telsatia.map.common.swing.specialswing;

import se.telsatia.map.common.EmptyIcon;

/**
 * An icon that paints nothing, taking the room of a small icon (11 by 11 unless given).
 */
public class BlankIcon extends EmptyIcon {

	public BlankIcon() {
		this(11, 11);
	}

	public BlankIcon(int width, int height) {
		super(width, height);
	}
}
