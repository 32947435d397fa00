/*
 * Shows a window that plots a sample mover's motor position live: a vertical tray gauge on the
 * left and a scrolling position-over-time graph in the centre. Position values arrive through a
 * live event property. A background task binds that property once the TCP runtime reports
 * available. Each value is stamped with its offset from window creation and appended to a list
 * that both panels read when painting, and a repaint of both is then queued on the Swing thread.
 * Closing the window unbinds the property.
 */
package se.telsatia.breeze.hardware.samplemover.tray;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.Breeze;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.entry.application.status.StatusList;
import se.telsatia.breeze.frontend.common.swing.live.FloatLiveEventProperty;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public class TrayDialog extends JFrame {
	private final RemoteSampleMover<?> mover;
	/**
	 * Samples in arrival order, oldest first, appended by handlePositionEvent and trimmed to
	 * MAX_POINTS; both paint methods read the newest entries from the end.
	 */
	private final List<MoverStatus> positionsOverTime = new ArrayList<>(1024 * 8);
	private final long startTime;
	private final TrayPanel trayPanel = new TrayPanel();
	private final TimePositionPanel timePanel = new TimePositionPanel();
	private FloatLiveEventProperty property;

	private static final int MAX_POINTS = 500_000;
	/**
	 * Graph layout passed to TimePositionPanel.setScale: seconds of history map to 80 px each, and
	 * the margins in pixels surround the plot rectangle.
	 */
	private static final int PIXELS_PER_SECOND = 80;
	private static final int LEFT_MARGIN = 40;
	private static final int RIGHT_MARGIN = 20;
	private static final int TOP_MARGIN = 10;
	private static final int BOTTOM_MARGIN = 24;

	public TrayDialog(RemoteSampleMover<?> mover) {
		this.mover = mover;

		setTitle("Camera Index Sample Mover");
		setPreferredSize(new Dimension(900, 600));
		setLayout(new BorderLayout());

		trayPanel.setPreferredSize(new Dimension(200, 0));
		add(trayPanel, BorderLayout.WEST);

		timePanel.setScale(PIXELS_PER_SECOND, LEFT_MARGIN, RIGHT_MARGIN, TOP_MARGIN, BOTTOM_MARGIN);
		add(timePanel, BorderLayout.CENTER);

		this.startTime = System.currentTimeMillis();
		Breeze.setFrameIcons(this);
		// Seeds one sample at position 0 so both panels draw at once; each panel skips painting
		// while the list is empty.
		handlePositionEvent(0f);
		// Polls every 50 ms until the runtime is available, then creates the property and binds
		// it, so the events start only after that point.
		CompletableFuture.runAsync(() -> {
					while (!TcpManager.getInstance().isRuntimeAvailable()) {
						try {
							TimeUnit.MILLISECONDS.sleep(50);
						} catch (InterruptedException e) {
							// Restores the interrupt flag; the loop keeps polling afterwards.
							Thread.currentThread().interrupt();
						}
					}
				})
				.thenRun(() -> {
					property = new FloatLiveEventProperty("MotorPosition", 0f);
					property.bind(this::handlePositionEvent);
				});
		// Both closing and closed call shutdownPoller, so the property is unbound whichever event
		// fires; the null check covers a close before binding.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				shutdownPoller();
			}

			@Override
			public void windowClosing(WindowEvent e) {
				shutdownPoller();
			}
		});
	}

	/**
	 * State is fixed to Idle here, so every graph segment and the tray marker use Idle's colour.
	 */
	private void handlePositionEvent(float pos) {
		long timeOffset = System.currentTimeMillis() - startTime;
		StatusList.ServerState state;
		state = StatusList.ServerState.Idle;

		final MoverStatus status = new MoverStatus(timeOffset, pos, state);
		positionsOverTime.add(status);
		// Keeps only the newest MAX_POINTS samples; at 500,001 entries toRemove is 1 and only
		// index 0 is cleared.
		if (positionsOverTime.size() > MAX_POINTS) {
			int toRemove = positionsOverTime.size() - MAX_POINTS;
			positionsOverTime.subList(0, toRemove).clear();
		}
		// updateNow moves the graph's right edge to this sample's time and refreshes its vertical
		// scale from maxLength before both panels repaint.
		SwingUtilities.invokeLater(() -> {
			timePanel.updateNow(timeOffset, mover.maxLength().value);

			trayPanel.repaint();
			var vr = timePanel.getVisibleRect();
			timePanel.repaint(vr.x, vr.y, vr.width, vr.height);
		});
	}

	private void shutdownPoller() {
		if (property != null) {
			property.unbind();
		}
	}

	/**
	 * Draws a gray vertical bar with 11 labelled ticks from 0 to the scale top and a marker at the
	 * newest position.
	 */
	private final class TrayPanel extends JPanel {
		/**
		 * Bar width, marker width and marker height in pixels.
		 */
		private final int cw = 20;
		private final int tw = 80;
		private final int th = 10;

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (positionsOverTime.isEmpty()) return;
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				var status = positionsOverTime.getLast();
				final double position = status.position;
				// Scale top is the larger of 1.5 × maxLength and 2% above the position, keeping an
				// overshoot on screen: maxLength 1000 and position 500 give 1500, position 1600
				// gives 1632.
				final double currentMaxLength = Math.max((double) mover.maxLength().value * 1.5, position * 1.02);

				final int width = getWidth();
				final int height = getHeight();
				final FontMetrics fm = g2.getFontMetrics();

				for (int i = 0; i <= 10; i++) {
					final double frac = i / 10.0;
					final int y = (int) Math.round(height * (1 - frac));
					g2.drawLine(width / 2, y, width / 2 + cw, y);
					g2.drawString(RtDataFormat.toString(frac * currentMaxLength), (width / 2) + cw + 5, y + (fm.getAscent() / 2));
				}

				g2.setColor(Color.GRAY);
				g2.fillRect(width / 2 - (cw / 2), 0, cw, height);

				// Position 0 is the bottom edge: height 600, scale 1500, position 500 give ty =
				// 600 − 200 = 400.
				final int ty = (int) Math.round(height - (position / currentMaxLength) * height);
				g2.setColor(status.state.getColor());
				g2.fillRect(width / 2 - tw / 2, ty - th / 2, tw, th);
				g2.drawString(RtDataFormat.toString(position), width / 2 - tw / 2 - 5, ty - th / 2 - 3);
			} finally {
				g2.dispose();
			}

		}
	}

	/**
	 * Plots position against time with the newest sample time at the right edge and plotW /
	 * pxPerSec seconds of history.
	 */
	private final class TimePositionPanel extends JPanel {
		private final BasicStroke stroke = new BasicStroke(2f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10f);
		private int pxPerSec = 80;
		private int left = 40, right = 20, top = 10, bottom = 24;
		private long nowMs = 0;
		private double cachedMaxLen = 1.0;

		void setScale(int pxPerSec, int left, int right, int top, int bottom) {
			this.pxPerSec = Math.max(1, pxPerSec);
			this.left = left;
			this.right = right;
			this.top = top;
			this.bottom = bottom;
			revalidate();
			repaint();
		}

		void updateNow(long nowMs, double maxLength) {
			// nowMs never moves backward, so an update queued out of order cannot shift the window
			// left.
			this.nowMs = Math.max(this.nowMs, nowMs);
			// Scale is 1.5 × maxLength, floored at 1 so yScale in paintComponent stays finite.
			this.cachedMaxLen = Math.max(1.0, maxLength * 1.5);
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(600, 400);
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (positionsOverTime.isEmpty()) return;

			Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setStroke(stroke);

				int w = getWidth(), h = getHeight();
				int plotW = Math.max(1, w - left - right);
				int plotH = Math.max(1, h - top - bottom);

				g2.setColor(new Color(0, 0, 0, 70));
				g2.drawRect(left, top, plotW, plotH);

				// An 840 px plot at 80 px/s covers 10,500 ms; startMs is clamped at 0, so early on
				// the data starts at the left edge.
				long windowMs = (long) Math.floor((plotW / (double) pxPerSec) * 1000.0);
				long now = nowMs;
				long startMs = Math.max(0, now - windowMs);
				double yScale = plotH / cachedMaxLen;
				double xScale = pxPerSec / 1000.0;

				MoverStatus prev = null;
				int size = positionsOverTime.size();
				// The loop after this steps back while the preceding sample is still inside the
				// window, so drawing begins at the earliest in-window sample, or at the last
				// sample if none precede it.
				int startIdx = Math.max(0, size - 1);
				while (startIdx > 0 && positionsOverTime.get(startIdx - 1).time >= startMs) startIdx--;
				for (int i = startIdx; i < size; i++) {
					var p = positionsOverTime.get(i);
					if (p.time > now) break;
					int cx = left + (int) Math.round((p.time - startMs) * xScale);
					int cy = top + (int) Math.round(plotH - p.position * yScale);
					if (prev != null) {
						var pp = prev;
						int px = left + (int) Math.round((pp.time - startMs) * xScale);
						int py = top + (int) Math.round(plotH - pp.position * yScale);
						// A segment is dropped only when both ends lie off the same side;
						// otherwise its ends are clamped into the plot rectangle.
						if (px < left && cx < left || px > left + plotW && cx > left + plotW) {
							prev = p;
							continue;
						}
						g2.setColor(p.state.getColor());
						g2.drawLine(Math.clamp(px, left, left + plotW), Math.clamp(py, top, top + plotH), Math.clamp(cx, left, left + plotW), Math.clamp(cy, top, top + plotH));
					}
					prev = p;
				}

				g2.setFont(getFont().deriveFont(11f));
				g2.setColor(new Color(0, 0, 0, 120));
				g2.drawString(String.format("Showing last %.1fs", windowMs / 1000.0), left, h - 6);
			} finally {
				g2.dispose();
			}
		}

	}

	/**
	 * One sample: ms since the dialog opened, position, and the state whose colour draws it.
	 */
	private static final class MoverStatus {
		final long time;
		final double position;
		final StatusList.ServerState state;

		MoverStatus(long time, double position, StatusList.ServerState state) {
			this.time = time;
			this.position = position;
			this.state = state;
		}

	}

	/**
	 * Sizes the window from the panels' preferred sizes and centres it on screen.
	 */
	public static void showDialog(RemoteSampleMover<?> mover) {
		TrayDialog dlg = new TrayDialog(mover);
		dlg.pack();
		dlg.setLocationRelativeTo(null);
		dlg.setVisible(true);
	}

	/**
	 * Opens the dialog standalone with a stub driver whose maxLength of 1000 sets both scale tops
	 * to 1500.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			RemoteSampleMover<?> m = new CameraIndexSampleMover.CameraIndexSampleMoverDriver() {
				@Override
				public LengthValue maxLength() {
					return new LengthValue(1000f);
				}

				@Override
				public float getPosition() {
					return 500f;
				}
			};
			showDialog(m);
		});
	}
}
