/*
 * Commits the in-place text editor when it loses focus; the zone ignores an empty editor and
 * leaves it in place.
 */
package se.telsatia.map.plot.axisplot.windows;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextArea;

class PlotZoneTextFocusListener extends FocusAdapter {
	final PlotZoneTextMouseListener mouseListener;

	PlotZoneTextFocusListener(final PlotZoneTextMouseListener listener) {
		super();
		this.mouseListener = listener;
	}

	@Override
	public void focusLost(FocusEvent e) {
		mouseListener.zone.setTextFromTextArea((JTextArea) e.getSource());
	}
}
