/*
 * Commits the in-place text editor when Enter is pressed, handing the JTextArea that fired the
 * event to the zone.
 */
package se.telsatia.map.plot.axisplot.windows;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;

class PlotZoneTextKeyListener extends KeyAdapter {
	final PlotZoneTextMouseListener mouseListener;

	PlotZoneTextKeyListener(final PlotZoneTextMouseListener listener) {
		super();
		this.mouseListener = listener;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Other keys are left to the text area.
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			mouseListener.zone.setTextFromTextArea((JTextArea) e.getSource());
		}
	}
}
