/*
 * Provides a zoom and pan model for a two-axis plot, plus an overview thumbnail that shows and
 * steers the visible region. Each ZoomAxis keeps a fixed default range and a current visible
 * range, and converts between data values and pixels. ZoomHandler owns one axis per direction and
 * drives its panel's repaint. After each change it copies its axes into every panel on its sync
 * list. ZoomOverviewPanel reads the handler's axes to draw the view rectangle. It turns mouse
 * drags and wheel events back into handler calls.
 */
package se.telsatia.map.plot.spectral;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Holds one axis: defaultMin/defaultMax is the full data range, min/max is the visible part, and
 * scale multiplies the zoom factor from relative().
 */
public class ZoomAxis {
	public double defaultMin, defaultMax;
	private double scale = 1.0;
	public double max, min;
	private boolean inverted = false;

	/**
	 * Keeps the data value center at the same fraction of the range while resizing it. For
	 * example, rot -3 gives factor 0.95, so 0..100 around 50 becomes 2.5..97.5. Returns true once
	 * the range reaches or passes the defaults, including max equal to defaultMax.
	 */
	public boolean zoom(double center, int rot) {
		double scaleY = 1.0 + (double) rot / 60.0;
		double size = abs();
		if (size == 0) {
			size = 1.0;
		}
		double centerY1 = (center - min) / size;
		double scaledY = size * scaleY;
		min = center - centerY1 * scaledY;
		max = min + scaledY;
		return min < defaultMin || max >= defaultMax;
	}

	/**
	 * A tolerance of 0.001 absorbs floating drift, so a range panned or zoomed back to the
	 * defaults counts as unzoomed.
	 */
	public boolean hasZoom() {
		double deltaGlobal = defaultMax - defaultMin;
		double deltaZoom = abs();

		return Math.abs(deltaZoom - deltaGlobal) > 0.001 || Math.abs(min - defaultMin) > 0.001;
	}

	public void set(double min, double max) {
		this.min = min;
		this.max = max;
	}

	/**
	 * Pixel movement is divided by the current zoom factor, so a drag moves the data by fewer
	 * units when zoomed in further.
	 */
	public void pan(double anchor, double x) {
		double scale = relative();
		if (scale != 0) {
			panScale(anchor, x, 1.0 / scale);
		}
	}

	/**
	 * The overview spans the whole default range over its pixels, so 0..1000 across 100 px moves
	 * 10 units per pixel.
	 */
	public void panOverview(double anchor, double x, int pixels) {
		panScale(anchor, x, (defaultMax - defaultMin) / pixels);
	}

	/**
	 * Shifts both ends by the same amount, then pushes the range back inside the defaults while
	 * keeping its span.
	 */
	public void panScale(double anchor, double x, double scale) {
		double zy = (anchor - x) * scale * (inverted ? -1.0 : 1.0);

		min += zy;
		max += zy;

		double delta = abs();
		if (min < defaultMin) {
			min = defaultMin;
			max = defaultMin + delta;
		} else if (max > defaultMax) {
			max = defaultMax;
			min = defaultMax - delta;
		}
	}

	public double abs() {
		return max - min;
	}

	public void clear() {
		defaultMax = defaultMin = max = min = 0;
	}

	public void reset(double min, double max) {
		defaultMin = min;
		defaultMax = max;
		reset();
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public void reset() {
		min = defaultMin;
		max = defaultMax;
	}

	/**
	 * Gives the pixel offset at which the default origin would sit, shifted by off.
	 */
	public int min(int off) {
		return (off - (int) (relative() * min));
	}

	public int max() {
		return (int) ((defaultMax) * relative());
	}

	/**
	 * Ratio of full span to visible span, times scale; default 0..1000 showing 0..250 at scale 1
	 * gives 4. A zero visible span returns 1.0 to avoid dividing by zero.
	 */
	public double relative() {
		double delta = abs();
		double deltaGlobal = defaultMax - defaultMin;
		if (delta == 0) {
			return 1.0;
		} else {
			return (deltaGlobal / delta) * scale;
		}
	}

	/**
	 * Copies inversion too, so a synced axis maps pixels in the same direction.
	 */
	public void sync(ZoomAxis axis) {
		defaultMin = axis.defaultMin;
		defaultMax = axis.defaultMax;
		scale = axis.scale;
		min = axis.min;
		max = axis.max;
		inverted = axis.inverted;
	}

	public void setInverted(boolean inverted) {
		this.inverted = inverted;
	}

	/**
	 * Example: range 0..100, val 25, off 10, 200 pixels gives 60; when inverted, 160.
	 */
	public int toScreen(double val, int off, int pixels) {
		var diff = (val - min) / abs();
		if (inverted) {
			diff = 1.0 - diff;
		}
		return off + (int) Math.round(diff * pixels);
	}

	/**
	 * Inverse of toScreen without rounding, so pixel values map back into the visible range.
	 */
	public double toData(double pos, int off, int pixels) {
		var diff = (pos - off) / pixels;
		if (inverted) {
			diff= 1.0- diff;
		}
		return min + diff * abs();
	}

	/**
	 * Converts a pixel distance, not a position, so no offset is subtracted.
	 */
	public double toDataDelta(int pos, int pixels) {
		var delta = pos * (abs() / pixels);
		// The sign flips on an inverted axis, matching the direction used by toData.
		return inverted ? -delta : delta;
	}
	
    /**
     * Contract for a panel that a ZoomHandler drives: getImage is drawn in the overview,
     * getOrigImage sets its aspect ratio, and getScale gates wheel zoom.
     */
    public interface IZoomPanel {
		Image getImage();

		Image getOrigImage();

		void contentPaint();

		ZoomHandler getZoomHandler();

		double getScale();

		Color getForeground();
    }

	/**
	 * Every mutating method ends in repaintAndSync, so the own panel, the overview and all synced
	 * panels stay consistent.
	 */
	public static class ZoomHandler {
		private final ZoomAxis xZ = new ZoomAxis();
		private final ZoomAxis yZ = new ZoomAxis();
		private final ZoomOverviewPanel zoomOverviewPanel;
		private final IZoomPanel zoomPanel;
		private final List<IZoomPanel> syncList = new ArrayList<IZoomPanel>();

		public ZoomHandler(IZoomPanel zoomPanel) {
			this.zoomPanel = zoomPanel;
			zoomOverviewPanel = new ZoomOverviewPanel(zoomPanel, this);
		}

		public void Real2Screen(double[] out, double px, double py, Rectangle bd) {
			out[0] = xZ.toScreen(px, bd.x, bd.width);
			out[1] = yZ.toScreen(py, bd.y, bd.height);
		}

		public void Screen2Real(double[] out, double sx, double sy, Rectangle bd) {
			out[0] = xZ.toData(sx, bd.x, bd.width);
			out[1] = yZ.toData(sy, bd.y, bd.height);
		}

		public void repaintAndSync() {
			repaint();
			sync();
		}

		public void pan(double sx, double osx, double sy, double osy) {
			xZ.pan(sx, osx);
			yZ.pan(sy, osy);
			repaintAndSync();
		}

		public void panOverview(double sx, double osx, int scaleX, double sy, double osy, int scaleY) {
			xZ.panOverview(sx, osx, scaleX);
			yZ.panOverview(sy, osy, scaleY);
			repaintAndSync();
		}

		/**
		 * The || short-circuits, so y is not zoomed when x overflows. That is harmless because
		 * both axes are then reset to the full view.
		 */
		public void zoom(double cx, double cy, int rot) {
			if (xZ.zoom(cx, rot) || yZ.zoom(cy, rot)) {
				xZ.reset();
				yZ.reset();
			}
			repaintAndSync();
		}

		/**
		 * Pads the rectangle by one margin before it and two after it: x 10, width 20, scaleX 5
		 * gives 5..40.
		 */
		public void zoomTo(Rectangle b, double scaleX, double scaleY) {
			xZ.set(b.x - scaleX, b.x + b.width + scaleX * 2);
			yZ.set(b.y - scaleY, b.y + b.height + scaleY * 2);
			repaintAndSync();
		}

		/**
		 * Screen offsets are divided by each axis's zoom factor and shifted by the visible
		 * minimum: factor 4, sx 100 gives min + 25.
		 */
		public Point2D getPoint(double sx, double sy) {
			double zx = xZ.relative();
			double zy = yZ.relative();

			double x = sx / zx;
			double y = sy / zy;

			return new Point2D.Double(x + xZ.min, y + yZ.min);
		}

		public void clear() {
			xZ.clear();
			yZ.clear();
			repaintAndSync();
		}

		public void reset() {
			xZ.reset();
			yZ.reset();
			repaintAndSync();
		}

		public void setSize(double b0x, double b1x, double b0y, double b1y, double scale) {
			setSize(b0x, b1x, b0y, b1y, scale, false);
		}

		/**
		 * Axes are reset, inverted and the overview hidden only when the bounds change. Scale is
		 * applied on every call.
		 */
		public void setSize(double b0x, double b1x, double b0y, double b1y, double scale, boolean invertY) {
			if (xZ.defaultMin != b0x || xZ.defaultMax != b1x || yZ.defaultMin != b0y || yZ.defaultMax != b1y) {
				xZ.reset(b0x, b1x);
				yZ.reset(b0y, b1y);
				yZ.setInverted(invertY);
				zoomOverviewPanel.setVisible(false);
			}
			xZ.setScale(scale);
			yZ.setScale(scale);
		}

		/**
		 * The overview is shown only while either axis differs from its defaults.
		 */
		public void repaint() {
			zoomPanel.contentPaint();
			if (hasZoom()) {
				zoomOverviewPanel.setVisible(true);
				zoomOverviewPanel.repaint();
			} else {
				zoomOverviewPanel.setVisible(false);
			}
		}

		public boolean hasZoom() {
			return xZ.hasZoom() || yZ.hasZoom();
		}

		public void sync() {
			syncList.forEach((ip) -> ip.getZoomHandler().sync(ZoomHandler.this));
		}

		/**
		 * Calls repaint rather than repaintAndSync, so state spreads one hop only. Panels listed
		 * in each other's sync lists therefore do not recurse endlessly.
		 */
		public void sync(ZoomHandler zh) {
			xZ.sync(zh.xZ);
			yZ.sync(zh.yZ);
			repaint();
		}

		public ZoomOverviewPanel getZoomOverviewPanel() {
			return zoomOverviewPanel;
		}

		public ZoomAxis getXZoom() {
			return xZ;
		}

		public ZoomAxis getYZoom() {
			return yZ;
		}

		public List<IZoomPanel> getSyncList() {
			return syncList;
		}
	}

	/**
	 * Thumbnail of the whole plot. Dragging inside it pans, dragging within 5 px of the right or
	 * bottom edge resizes it, and the wheel zooms at the point under the cursor.
	 */
	public static class ZoomOverviewPanel extends JPanel {
		private final IZoomPanel zoomPanel;
		private Point panStartPoint, resizeStartPoint;
		private boolean resizeHoriztonal;
		private final ZoomHandler zoomHandler;
		private static final int zoomSize= 100;
		/**
		 * Static, so a size chosen in one overview panel carries over to every other one.
		 */
		private static double zoomLastSize = zoomSize;

		public ZoomOverviewPanel(IZoomPanel zoomPanel, ZoomHandler zoomHandler) {
			this.zoomPanel = zoomPanel;
			this.zoomHandler = zoomHandler;
			setOpaque(false);
			setBounds(0, 0, (int) zoomLastSize, (int) zoomLastSize);
			setVisible(false);

			addMouseMotionListener(new MouseMotionAdapter() {
				// The right edge is tested first, so the bottom-right corner resizes horizontally.
				public void mouseMoved(MouseEvent e) {
					int dx = Math.abs(getWidth() - e.getX());
					int dy = Math.abs(getHeight() - e.getY());
					if (dx < 5) {
						setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
					} else if (dy < 5) {
						setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
					} else {
						setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					}
				}

				public void mouseDragged(MouseEvent e) {
					if (panStartPoint != null) {
						zoomHandler.panOverview(e.getX(), panStartPoint.x, getWidth(), e.getY(), panStartPoint.y, getHeight());
						// Resetting the start point each event makes every pan call use only the
						// movement since the last event.
						panStartPoint = e.getPoint();
					} else if (resizeStartPoint != null) {
						int delta;
						if (resizeHoriztonal) {
							delta = e.getX() - resizeStartPoint.x;
						} else {
							delta = e.getY() - resizeStartPoint.y;
						}

						// Both edge drags change the same width value, and the height then follows
						// from the image's aspect ratio.
						zoomLastSize += delta;
						if(zoomLastSize < 50) {
							zoomLastSize= 50;
						}
						calculateScale();
						repaint();

						resizeStartPoint = e.getPoint();
					}
				}
			});
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					if (SwingUtilities.isLeftMouseButton(e)) {
						int dx = Math.abs(getWidth() - e.getX());
						int dy = Math.abs(getHeight() - e.getY());
						if (dx < 5) {
							resizeStartPoint = e.getPoint();
							resizeHoriztonal = true;
						} else if (dy < 5) {
							resizeStartPoint = e.getPoint();
							resizeHoriztonal = false;						
						} else {
							panStartPoint = e.getPoint();
						}
					}
				}
				public void mouseReleased(MouseEvent e) {
					resizeStartPoint = panStartPoint = null;
				}
			});
			addMouseWheelListener((e) -> {
				// Scroll amount 3 with rotation -1 gives -3, which zooms in by 5 percent.
				int rot = e.getScrollAmount() * e.getWheelRotation();
				if (zoomPanel.getScale() > 0.0) {
					Point2D p = getPointOnData(e.getPoint());
					zoomHandler.zoom(p.getX(), p.getY(), rot);
				}
			});
		}

		/**
		 * Width is zoomLastSize; height keeps the original image's aspect ratio, with at least 40
		 * px. Without an image or with non-positive dimensions, the size is left alone.
		 */
		public void calculateScale() {
			Image zoomImage= zoomPanel.getOrigImage();
			if(zoomImage != null) {
				double w = zoomImage.getWidth(null);
				double h = zoomImage.getHeight(null);
				if (w <= 0 || h <= 0) {
					return;
				}
	
				int ny = (int) (h * (zoomLastSize / w));
				if(ny < 40) {
					ny = 40;
				}
				setSize((int) zoomLastSize, ny);
			}
		}

		/**
		 * Maps across the default range, not the visible one, because the thumbnail always shows
		 * everything. Width 100, x 25, range 0..1000 gives 250. An inverted y counts down from
		 * defaultMax.
		 */
		private Point2D getPointOnData(Point p) {
			ZoomAxis xZ = zoomHandler.xZ;
			ZoomAxis yZ = zoomHandler.yZ;

			double xD = xZ.defaultMax - xZ.defaultMin;
			double yD = yZ.defaultMax - yZ.defaultMin;

			double dx = (((double) p.x / (double) (getWidth())) * xD) + xZ.defaultMin;
			double dy;
			if (yZ.inverted) {
				dy = yZ.defaultMax - (((double) p.y / (double) (getHeight())) * yD);
			} else {
				dy = (((double) p.y / (double) (getHeight())) * yD) + yZ.defaultMin;
			}
			return new Point2D.Double(dx, dy);
		}

		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			Image backImg = zoomPanel.getImage();
			if (backImg == null) {
				return;
			}

			Graphics2D g2 = (Graphics2D) g;

			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.drawImage(backImg, 0, 0, getWidth(), getHeight(), null);

			ZoomAxis xZ = zoomHandler.xZ;
			ZoomAxis yZ = zoomHandler.yZ;

			double xD = xZ.defaultMax - xZ.defaultMin;
			double yD = yZ.defaultMax - yZ.defaultMin;

			// Skipped when either default span is not positive, since the divisions below would
			// fail.
			if (xD > 0 && yD > 0) {
				int x = (int) (((xZ.min - xZ.defaultMin) / xD) * (double) getWidth());
				int y;
				if (yZ.inverted) {
					// On an inverted axis the top of the rectangle corresponds to the visible
					// maximum.
					y = (int) (((yZ.defaultMax - yZ.max) / yD) * (double) getHeight());
				} else {
					y = (int) (((yZ.min - yZ.defaultMin) / yD) * (double) getHeight());
				}

				int w = (int) ((xZ.abs() / xD) * (double) getWidth());
				int h = (int) ((yZ.abs() / yD) * (double) getHeight());

				g2.setColor(zoomPanel.getForeground());
				// At least 2 px, so a deep zoom still shows a visible marker.
				g2.drawRect(x, y, Math.max(2, w), Math.max(2, h));
			}

			g2.setColor(zoomPanel.getForeground());
			g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		}
	}
}
