/*
 * Forwards a release inside the enabled source panel to the wrapped listener as a click, so
 * pressing and then dragging out before release fires nothing.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

public class ButtonMouseAdapter extends MouseAdapter {
	/**
	 * Public so the owning panel can read the hover state when painting.
	 */
	public boolean mouseinside = false;
	private final JPanel source;
	private final MouseListener origListener;

	public ButtonMouseAdapter(JPanel source, MouseListener origListener) {
		this.source = source;
		this.origListener = origListener;
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		mouseinside = true;
	}

	@Override
	public void mouseExited(MouseEvent e) {
		mouseinside = false;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (mouseinside && source.isEnabled()) {
			triggerEvent(e);
		}
	}

	public void triggerEvent(MouseEvent e) {
		origListener.mouseClicked(e);
	}

}
