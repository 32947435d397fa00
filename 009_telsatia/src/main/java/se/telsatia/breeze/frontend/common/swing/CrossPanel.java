/*
 * Round-free clickable close cross drawn at the centre of the panel, with a filled backdrop and a
 * lighter colour while the pointer hovers. Each added mouse listener is wrapped in a
 * ButtonMouseAdapter that repaints on enter and exit and delivers clicks only on a release inside
 * the panel.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

public class CrossPanel extends JPanel {
	private static final BasicStroke stroke = new BasicStroke(2.0f,
			BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f);

	/**
	 * Holds the most recently added wrapper; paintComponent reads its hover flag.
	 */
	private ButtonMouseAdapter mouseAdapter;

	public CrossPanel() {
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	@Override
	public synchronized void addMouseListener(MouseListener l) {
		// The listener given by the caller is wrapped rather than added directly, so it gets click
		// calls only through a release inside the panel.
		super.addMouseListener(mouseAdapter = new ButtonMouseAdapter(this, l) {
			@Override
			public void mouseEntered(MouseEvent e) {
				super.mouseEntered(e);
				repaint();
			}

			@Override
			public void mouseExited(MouseEvent e) {
				super.mouseExited(e);
				repaint();
			}
		});
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		int w = getWidth();
		int h = getHeight();

		int min = Math.min(w, h);

		double fraction = 0.2;

		// Each arm reaches 20% of the smaller side from the centre. For example, a 30x30 panel
		// gives halfSize 6, so the lines run from 9,9 to 21,21 and from 9,21 to 21,9.
		int halfSize = (int) (min * fraction);
		int halfWidth = w/2;
		int halfHeight = h/2;

		int ws = halfWidth - halfSize;
		int hs = halfHeight - halfSize;
		int we = halfWidth + halfSize;
		int he = halfHeight + halfSize;

		if (mouseAdapter != null && mouseAdapter.mouseinside) {
			g2.setColor(BreezeTheme.getInstance().getSettingPanelBackground());
			g2.fillOval(ws - 2, hs - 2, halfWidth + 1, halfWidth + 1);
			g2.setColor(
					BreezeTheme.getInstance().getLabelForegroundLittleMoreDifuse());
		} else {
			g2.setColor(getForeground());
		}

		g2.setStroke(stroke);
		g2.drawLine(ws, hs, we, he);
		g2.drawLine(ws, he, we, hs);
	}
}
