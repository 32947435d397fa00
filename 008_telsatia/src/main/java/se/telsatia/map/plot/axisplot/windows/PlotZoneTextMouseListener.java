/*
 * Forwards each click to the zone's float window and, on a double click, lays a JTextArea over the
 * zone; Enter or loss of focus then commits it.
 */
package se.telsatia.map.plot.axisplot.windows;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTextArea;

class PlotZoneTextMouseListener extends MouseAdapter {
	final PlotZoneText zone;

	PlotZoneTextMouseListener(final PlotZoneText text) {
		super();

		zone = text;
	}

	@Override
	public void mouseClicked(MouseEvent e) {

		zone.floatWindow.mouseClicked(e);

		// Open an editor for the text on double click
		if (e.getClickCount() > 1) {
			// The editor starts from the formatted text, so a commit saves tag values, not the
			// tags, as the raw text.
			String text = zone.getFormatedText();

			final JTextArea area = new JTextArea(text);
			area.setBackground(Color.white);
			area.setCaretPosition(text.length());
			zone.floatWindow.add(area);
			area.requestFocus();

			area.selectAll();
			area.setSize(zone.getWidth(), zone.getHeight());
			area.setLocation(zone.getOrigoX(), zone.getOrigoY());

			area.addKeyListener(new PlotZoneTextKeyListener(this));

			area.addFocusListener(new PlotZoneTextFocusListener(this));
		}
	}
}
