/*
 * Shows an image that a subclass paints, scaled to fit and then zoomed and panned, with a crop box
 * (four insets in source pixels), edge handles and an optional tile grid drawn over it. Mouse
 * events change the shared state: zoomMul, viewX/viewY and the insets. Painting turns that state
 * into panel pixels, and drawTriangle saves each handle's position in tpos for the hover code to
 * test against later. Every change to the insets goes through insetsChanged, which clamps them
 * according to the panel's InsetsType, sends a copy to the listener and repaints. Whenever the
 * panel or image size changes, recomputeBaseZooms, ensureMinZoom and clampView run in that order,
 * because each step uses the zoom the previous one produced.
 */
package se.telsatia.breeze.frontend.main.settings.sensor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.util.raw.GenericGridTiler;
import se.telsatia.map.plot.axisplot.rubberband.RubberbandRectangle;

/**
 * Swing panel with zoom/pan + grid cropping overlay.
 *
 * Controls:
 * - Mouse wheel: zoom (with min zoom floor)
 * - Middle-drag: pan
 * - Shift+Left-drag: either zoom-to-selection or update crop (Insets), depending on rubberbandZoomEnabled
 *
 * Demo keys:
 * - C: reset insets
 * - R: reset zoom
 * - Z: toggle rubberband-zoom (soft, doesn't change insets)
 */
public abstract class InsetsPanel extends JPanel {

	/**
	 * Index constants into insetsArray; the same numbers serve as the side index in tadjusting
	 * and, times two, as the first handle of that side in tpos.
	 */
	public static final int TOP = 0, BOTTOM = 1, LEFT = 2, RIGHT = 3;

	public static enum InsetsType {
		WidthOnly, HeightOnly, Segmentation, Import, WhiteReference
	}

	/**
	 * The listener gets a four-element copy ordered by these index constants (TOP, BOTTOM, LEFT,
	 * RIGHT), so editing it does not change the panel.
	 */
	public static interface InsetsChanged {
		void changed(int[] insets);
	}

	private boolean enabled = true;
	/**
	 * Crop distances in source pixels, each measured inward from its own image edge.
	 */
	private final int[] insetsArray = new int[4];
	/**
	 * Panel-pixel anchors of the eight handles, two per side. They are rewritten on every paint,
	 * so hover hit-testing uses the positions from the last paint, and all of them are zero before
	 * the first paint.
	 */
	private final double[][] tpos = new double[8][2];
	/**
	 * Side picked by the last mouse move, or -1 for none; a drag edits an inset only when this is
	 * set, so a drag keeps the side that was hovered when it began.
	 */
	private int tadjusting = -1;

	/**
	 * Serves as the margin around the content area, the triangle size and half the hover capture
	 * distance.
	 */
	private int handleSize = 10;

	private int imageWidth; // natural size in source pixels
	private int imageHeight;

	private InsetsChanged insetsChanged;
	private final BasicStroke stroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f);
	private GeneralPath triangle;
	private final RubberbandRectangle rubberBand;
	private InsetsType typeForThisPanel = InsetsType.Segmentation;

	private boolean gridEnabled = false;
	private int gridRows = 1, gridColumns = 1;

	public void setInsetsChanged(InsetsChanged insetsChanged) {
		this.insetsChanged = insetsChanged;
	}

	public void setInsetsEnabled(boolean enabled) {
		this.enabled = enabled;
		repaint();
	}

	/**
	 * Returns the live array, so writes to it bypass clamping, the listener and the repaint.
	 */
	public int[] getInsetsArray() {
		return insetsArray;
	}

	public void setGrid(boolean gridEnabled) {
		this.gridEnabled = gridEnabled;
		repaint();
	}

	public void setGrid(int gridRows, int gridColumns) {
		this.gridRows = gridRows;
		this.gridColumns = gridColumns;
		repaint();
	}

	public boolean isGridEnabled() {
		return gridEnabled;
	}

	public int getGridRows() {
		return gridRows;
	}

	public int getGridColumns() {
		return gridColumns;
	}

	/**
	 * A 1x1 grid has only one tile, so it does not count even when enabled.
	 */
	public boolean hasGrid() {
		return gridEnabled && (gridRows > 1 || gridColumns > 1);
	}

	/**
	 * Writes straight into the other panel's fields; that panel gets no listener call and no
	 * repaint here.
	 */
	public void copyInsets(InsetsPanel panel) {
		System.arraycopy(insetsArray, 0, panel.insetsArray, 0, insetsArray.length);
		panel.gridEnabled = gridEnabled;
		panel.gridColumns = gridColumns;
		panel.gridRows = gridRows;
	}

	public void setRubberbandZoomEnabled(boolean rubberbandZoomEnabled) {
		this.rubberbandZoomEnabled = rubberbandZoomEnabled;
	}

	/**
	 * Panel pixel where source pixel (0,0) is drawn.
	 */
	public Point getViewOrigin() {
		return new Point(ox(), oy());
	}

	public double getZoomFactor() {
		return zoomMul;
	}

	public void setImageSize(int width, int height) {
		// Sizes below 1 are raised to 1 so the base-zoom divisions stay finite.
		this.imageWidth = Math.max(1, width);
		this.imageHeight = Math.max(1, height);
		recomputeBaseZooms();
		ensureMinZoom();
		clampView();
		repaint();
	}

	public void setInsets(int top, int left, int bottom, int right) {
		// Goes through insetsChanged, so out-of-range values are clamped and the listener fires
		// even when nothing changed.
		insetsArray[TOP] = top;
		insetsArray[LEFT] = left;
		insetsArray[BOTTOM] = bottom;
		insetsArray[RIGHT] = right;
		insetsChanged(imageWidth, imageHeight, typeForThisPanel);
	}

	public void setInsets(int[] insets) {
		// Takes at most four values in index order; a shorter array leaves the remaining sides as
		// they were.
		for (int i = 0; i < insets.length; i++) {
			insetsArray[i] = insets[i];
		}
		insetsChanged(imageWidth, imageHeight, typeForThisPanel);
	}

	public void setType(InsetsType typeForThisPanel) {
		// Existing insets are not re-clamped here; the new type applies from the next change.
		this.typeForThisPanel = typeForThisPanel;
	}

	/**
	 * True scales both axes by the smaller fit factor; false stretches each axis to fill the
	 * content area.
	 */
	private boolean aspectRatio = true;

	public void setAspectRatio(boolean aspectRatio) {
		this.aspectRatio = aspectRatio;
		recomputeBaseZooms();
		ensureMinZoom();
		clampView();
		repaint();
	}

	public boolean shouldCrop() {
		// Insets are never negative after clamping, so any positive side means a real crop.
		if (hasGrid())
			return true;
		for (int inset : insetsArray) {
			if (inset > 0)
				return true;
		}
		return false;
	}

	public double getPercentCropped() {
		// Gives the fraction of the area that is kept: 1600x1000 with left=right=100 gives
		// 1400*1000/1600000 = 0.875.
		int area = imageWidth * imageHeight;
		int croppedArea = (imageWidth - insetsArray[LEFT] - insetsArray[RIGHT])
				* (imageHeight - insetsArray[TOP] - insetsArray[BOTTOM]);
		return area == 0 ? 1 : (double) croppedArea / area;
	}

	public InsetsPanel() {
		// Uses a 1600x1000 source size until setImageSize is called.
		this(1600, 1000, InsetsType.Segmentation);
	}

	public InsetsPanel(int imageWidth, int imageHeight, InsetsType typeForThisPanel) {
		// The panel has no size yet, so contentWidth() is negative here and the base zooms set at
		// the end are provisional; componentResized recomputes them once the panel is laid out.
		this.imageWidth = Math.max(1, imageWidth);
		this.imageHeight = Math.max(1, imageHeight);
		this.typeForThisPanel = typeForThisPanel;

		setOpaque(false);
		setFocusable(true);

		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				// Ignored during a rubber-band selection or with Shift held, so a Shift selection
				// does not also grab an edge handle.
				if (enabled && !rubberBand.isActive() && !e.isShiftDown()) {
					updateHandleHover(e.getPoint());
				}
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				// Panning (middle button)
				if (panAnchor != null) {
					// The anchor moves with every event, so each step adds only the movement since
					// the last event; clampView then stops the image from being pulled away from
					// the content edges.
					viewX += (e.getX() - panAnchor.x);
					viewY += (e.getY() - panAnchor.y);
					panAnchor = e.getPoint();
					clampView();
					repaint();
					return;
				}

				if (rubberBand.isActive()) {
					return;
				}

				// Side handle adjust
				if (tadjusting >= 0) {
					// Top and left insets take the cursor's source coordinate directly; bottom and
					// right are measured from the far edge. For example, wy = 850.4 on a 1000-high
					// image gives BOTTOM = 150. insetsChanged then clamps any value that falls
					// outside the image.
					Point p = e.getPoint();
					double wx = screenToWorldX(p.x);
					double wy = screenToWorldY(p.y);

					switch (tadjusting) {
					case TOP:
						insetsArray[TOP] = (int) Math.round(wy);
						break;
					case BOTTOM:
						insetsArray[BOTTOM] = (int) Math.round(InsetsPanel.this.imageHeight - wy);
						break;
					case LEFT:
						insetsArray[LEFT] = (int) Math.round(wx);
						break;
					case RIGHT:
						insetsArray[RIGHT] = (int) Math.round(InsetsPanel.this.imageWidth - wx);
						break;
					}
					insetsChanged(InsetsPanel.this.imageWidth, InsetsPanel.this.imageHeight, typeForThisPanel);
				}
			}
		});

		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isMiddleMouseButton(e)) {
					// Returns early, so a middle press with Shift starts a pan and not a
					// selection.
					panAnchor = e.getPoint();
					return;
				}

				if (SwingUtilities.isLeftMouseButton(e) && e.isShiftDown()) {
					rubberBand.setActive(true);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (SwingUtilities.isMiddleMouseButton(e)) {
					panAnchor = null;
					return;
				}

				if (SwingUtilities.isLeftMouseButton(e) && rubberBand.isActive()) {
					rubberBand.setActive(false);
					Rectangle r = rubberBand.getBoundingBox();
					// A selection of 2 px or less on either axis is treated as a click and changes
					// nothing.
					if (r.width <= 2 || r.height <= 2)
						return;

					if (rubberbandZoomEnabled) {
						// Soft zoom-to-selection
						double oldZ = zoomMul;
						// The axis that needs less magnification decides the zoom, so the whole
						// selection stays visible. For example, a 1000x600 content area and a
						// 250x300 selection give min(4, 2) = 2, which doubles zoomMul before it is
						// limited to [minZoomMul, 8].
						double est = oldZ * Math.min(contentWidth() / (double) r.width,
								contentHeight() / (double) r.height);
						double newZ = clamp(est, minZoomMul, maxZoomMul);

						double sx = r.getCenterX();
						double sy = r.getCenterY();
						double ax = ox();
						double ay = oy();

						double factor = newZ / oldZ;
						// Scaling the origin about the selection centre and moving that centre to
						// the middle of the content area makes the selection fill the view; the
						// clamp that follows may still shift it.
						double anchorX = contentLeft() + contentWidth() / 2.0 - (sx - ax) * factor;
						double anchorY = contentTop() + contentHeight() / 2.0 - (sy - ay) * factor;

						zoomMul = newZ;
						// viewX stores the origin minus handleSize because ox() adds handleSize
						// back.
						viewX = anchorX - handleSize;
						viewY = anchorY - handleSize;

						clampView();
						repaint();
					} else {
						// Update crop
						int imgWidth = InsetsPanel.this.imageWidth;
						int imgHeight = InsetsPanel.this.imageHeight;
						// Selection corners become source pixels and are clamped to the image. For
						// example, corners at x 200 and 1300 on a 1600-wide image give LEFT = 200
						// and RIGHT = 300.
						double wLeftF = screenToWorldX(r.x);
						double wTopF = screenToWorldY(r.y);
						double wRightF = screenToWorldX(r.x + r.width);
						double wBottomF = screenToWorldY(r.y + r.height);

						// clamp to image bounds
						wLeftF = clamp(wLeftF, 0, imgWidth);
						wRightF = clamp(wRightF, 0, imgWidth);
						wTopF = clamp(wTopF, 0, imgHeight);
						wBottomF = clamp(wBottomF, 0, imgHeight);

						double left = Math.min(wLeftF, wRightF);
						double right = Math.max(wLeftF, wRightF);
						double top = Math.min(wTopF, wBottomF);
						double bottom = Math.max(wTopF, wBottomF);

						insetsArray[LEFT] = (int) Math.round(left);
						insetsArray[RIGHT] = (int) Math.round(imgWidth - right);
						insetsArray[TOP] = (int) Math.round(top);
						insetsArray[BOTTOM] = (int) Math.round(imgHeight - bottom);

						insetsChanged(imgWidth, imgHeight, typeForThisPanel);
					}
				}
			}
		});

		addMouseWheelListener((MouseWheelEvent e) -> {
			if (!enabled)
				return;
			double oldZ = zoomMul;
			// Each wheel notch scales by 1.1, and a negative rotation zooms in: -1 gives 1.1 and
			// +1 gives 1/1.1.
			double k = Math.pow(1.1, -e.getPreciseWheelRotation());
			double newZ = clamp(oldZ * k, minZoomMul, maxZoomMul);
			// At a zoom limit the view is left untouched, so it does not drift.
			if (newZ == oldZ)
				return;

			// Keep the point under the cursor fixed while zooming
			Point p = e.getPoint();
			double factor = newZ / oldZ;
			double oldOx = ox(), oldOy = oy();
			// Scales the origin about the cursor. With the cursor at 500, the old origin at 100
			// and factor 2, the new origin is -300; the point 400 px right of the origin is now
			// 800 px right of it, so it is still at 500.
			double newOx = p.x - (p.x - oldOx) * factor;
			double newOy = p.y - (p.y - oldOy) * factor;

			zoomMul = newZ;

			viewX = newOx - handleSize;
			viewY = newOy - handleSize;

			clampView();
			repaint();
		});

		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// The size changed, so the fit zoom, the zoom floor and the centring all have to
				// be recomputed in this order.
				recomputeBaseZooms();
				ensureMinZoom();
				clampView();
				repaint();
			}
		});

		setHandleSize(10);
		rubberBand = new RubberbandRectangle(this);

		recomputeBaseZooms();
		ensureMinZoom();
	}

	public int getHandleSize() {
		return handleSize;
	}

	public void setHandleSize(int handleSize) {
		// The triangle's tip is at (0,0) and its base at x = handleSize spans y from -handleSize
		// to +handleSize; drawTriangle rotates it for each handle. No repaint happens here.
		this.handleSize = handleSize;
		triangle = new GeneralPath();
		triangle.moveTo(0, 0);
		triangle.lineTo(handleSize, handleSize);
		triangle.lineTo(handleSize, -handleSize);
		triangle.closePath();
	}

	// ======== Zoom / pan state ========
	public boolean rubberbandZoomEnabled = false;

	/**
	 * Base zooms map source pixels to panel pixels so the image fits at zoomMul 1; zoomMul is the
	 * user's zoom on top of that.
	 */
	private double baseZoomX = 1, baseZoomY = 1;
	public double zoomMul = 1;
	private double viewX = 0, viewY = 0;
	/**
	 * recomputeBaseZooms sets this back to 1, so the view cannot zoom out past the fit size.
	 */
	private double minZoomMul = 1;
	private final double maxZoomMul = 8;
	/**
	 * Non-null only while a middle-button drag is in progress.
	 */
	private Point panAnchor = null;

	// ======== Convenience mapping helpers ========
	private double zoomX() {
		// Effective scale from source pixels to panel pixels on each axis.
		return baseZoomX * zoomMul;
	}

	private double zoomY() {
		return baseZoomY * zoomMul;
	}

	private int ox() {
		// Adds the margin back, so viewX is measured from the content area's left edge.
		return handleSize + (int) Math.round(viewX);
	}

	private int oy() {
		return handleSize + (int) Math.round(viewY);
	}

	private double screenToWorldX(double sx) {
		// Inverse of worldToScreenX, apart from rounding.
		return (sx - ox()) / zoomX();
	}

	private double screenToWorldY(double sy) {
		return (sy - oy()) / zoomY();
	}

	private int worldToScreenX(double wx) {
		return (int) Math.round(ox() + wx * zoomX());
	}

	private int worldToScreenY(double wy) {
		return (int) Math.round(oy() + wy * zoomY());
	}

	// ======== Fit / zoom utilities ========
	private int contentLeft() {
		return handleSize;
	}

	private int contentTop() {
		return handleSize;
	}

	private int contentWidth() {
		// Negative when the panel is narrower than two handle margins.
		return getWidth() - 2 * handleSize;
	}

	private int contentHeight() {
		return getHeight() - 2 * handleSize;
	}

	public void recomputeBaseZooms() {
		// For example, a 1000x600 content area and a 1600x1000 image give zx 0.625 and zy 0.6;
		// with aspectRatio on, both become 0.6, so the image is drawn 960x600.
		double zx = contentWidth() / (double) Math.max(1, imageWidth);
		double zy = contentHeight() / (double) Math.max(1, imageHeight);
		if (aspectRatio) {
			double z = Math.min(zx, zy);
			baseZoomX = baseZoomY = z;
		} else {
			baseZoomX = zx;
			baseZoomY = zy;
		}
		minZoomMul = 1.0;
	}

	private void ensureMinZoom() {
		if (zoomMul < minZoomMul)
			zoomMul = minZoomMul;
	}

	public void clampView() {
		// On each axis, an image that fits is centred: (1000 - 960) / 2 = 20. A larger image keeps
		// viewX between cw - vw and 0 so it covers the content area; for example, vw 1920 and cw
		// 1000 allow -920 to 0.
		int cw = contentWidth();
		int ch = contentHeight();

		int vw = (int) Math.round(imageWidth * zoomX());
		int vh = (int) Math.round(imageHeight * zoomY());

		if (vw <= cw) {
			viewX = (cw - vw) / 2d;
		} else {
			viewX = Math.max(cw - vw, Math.min(0, viewX));
		}
		if (vh <= ch) {
			viewY = (ch - vh) / 2d;
		} else {
			viewY = Math.max(ch - vh, Math.min(0, viewY));
		}
	}

	private static double clamp(double v, double lo, double hi) {
		return Math.max(lo, Math.min(hi, v));
	}

	private static int clampInt(int v, int lo, int hi) {
		return Math.max(lo, Math.min(hi, v));
	}

	// ======== Painting ========
	@Override
	public void paint(Graphics g1) {
		// The overlay is drawn after the normal painting, so it sits on top of the component's own
		// output.
		super.paint(g1);
		Graphics2D g = (Graphics2D) g1;
		drawContent(g);
	}

	public void drawContent(Graphics2D g) {
		// While disabled nothing is drawn here: no background, no image and no overlay.
		if (!enabled)
			return;

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);

		// Erase panel bg
		g.setColor(BreezeTheme.getInstance().getPanelBackground());
		g.fillRect(0, 0, getWidth(), getHeight());

		// On-screen view rect (in panel pixels)
		int vw = (int) Math.round(imageWidth * zoomX());
		int vh = (int) Math.round(imageHeight * zoomY());
		int vx = ox(), vy = oy();

		// Draw content (subclass provides)
		drawContent(g, vx, vy, vw, vh);

		// Overlays mapped by zoom+pan
		drawLines(g, vx, vy, vw, vh, zoomX(), zoomY());

		// Drawing all eight handles also refreshes tpos for the hover code.
		for (int i = 0; i < 8; i++) {
			drawTriangle(g, i);
		}
	}

	public abstract void drawContent(Graphics2D g, int x, int y, int vw, int vh);

	public void drawLines(Graphics2D g, int originX, int originY, int viewW, int viewH, double zoomXLocal,
			double zoomYLocal) {

		// Insets (world coords) -> panel pixels with pan/zoom
		int left = worldToScreenX(insetsArray[LEFT]);
		// Unclamped crop edges in panel pixels; they can lie outside the panel after panning.
		int right = worldToScreenX(imageWidth - insetsArray[RIGHT]);
		int top = worldToScreenY(insetsArray[TOP]);
		int bottom = worldToScreenY(imageHeight - insetsArray[BOTTOM]);

		// Content & image rectangles in panel pixels
		int cx0 = contentLeft(), cy0 = contentTop(), cw = contentWidth(), ch = contentHeight();
		int cx1 = cx0 + cw - 1, cy1 = cy0 + ch - 1;
		int ix0 = originX, iy0 = originY, ix1 = originX + viewW - 1, iy1 = originY + viewH - 1;

		// ---- CLAMP to image rect ----
		int clampedLeft = clampInt(left, ix0, ix1);
		// Clamping to the image rectangle keeps the shading and the grid on the image even when a
		// crop edge is scrolled off screen.
		int clampedRight = clampInt(right, ix0, ix1);
		int clampedTop = clampInt(top, iy0, iy1);
		int clampedBottom = clampInt(bottom, iy0, iy1);

		g.setStroke(stroke);

		// Fill outside crop as semi-transparent rectangles
		g.setColor(new Color(100, 100, 100, 150));
		// Top and bottom bands span only the crop's width; the left and right bands run the full
		// image height, so the corners are shaded once.
		if (insetsArray[TOP] > 0)
			g.fillRect(clampedLeft, iy0, Math.max(0, clampedRight - clampedLeft), Math.max(0, clampedTop - iy0));
		if (insetsArray[LEFT] > 0)
			g.fillRect(ix0, iy0, Math.max(0, clampedLeft - ix0), Math.max(0, iy1 - iy0));
		if (insetsArray[BOTTOM] > 0)
			g.fillRect(clampedLeft, clampedBottom + 1, Math.max(0, clampedRight - clampedLeft),
					Math.max(0, iy1 - clampedBottom));
		if (insetsArray[RIGHT] > 0)
			g.fillRect(clampedRight + 1, iy0, Math.max(0, ix1 - clampedRight), Math.max(0, iy1 - iy0));

		// Grid (only inside crop), drawn only when there is more than one tile
		if (hasGrid()) {
			g.setColor(Color.YELLOW);
			try {
				// Works in panel pixels inside the clamped crop box; the callback draws each
				// tile's left and bottom edges.
				GenericGridTiler.split(clampedLeft, clampedTop, clampedRight, clampedBottom, gridColumns, gridRows,
						(x0, y0, x1, y1, col, row) -> {
							g.drawLine(x0, y0, x0, y1);
							g.drawLine(x0, y1, x1, y1);
						});
			} catch (Exception ignored) {
				// The grid overlay is skipped if tiling fails
			}
		}

		// Boundary guides (full content)
		g.setColor(Color.RED);
		// The guides use the unclamped edges and run across the whole content area, not just the
		// image.
		g.drawLine(cx0, top, cx1, top);
		g.drawLine(cx0, bottom, cx1, bottom);
		g.drawLine(left, cy0, left, cy1);
		g.drawLine(right, cy0, right, cy1);
	}

	/**
	 * Recomputes the crop box on every call, so each of the eight handles follows the current zoom
	 * and pan.
	 */
	private void drawTriangle(Graphics2D g, int tindex) {
		AffineTransform oldTransform = g.getTransform();

		// Apply the same mapping the inset lines use
		int boxLeft = worldToScreenX(insetsArray[LEFT]);
		int boxRight = worldToScreenX(imageWidth - insetsArray[RIGHT]);
		int boxTop = worldToScreenY(insetsArray[TOP]);
		int boxBottom = worldToScreenY(imageHeight - insetsArray[BOTTOM]);

		// The effective drawing rect of the image (panel coords)
		int vw = (int) Math.round(imageWidth * zoomX());
		int vh = (int) Math.round(imageHeight * zoomY());
		int ox = ox(), oy = oy();

		// CLAMP to image rect
		int ix0 = ox, iy0 = oy;
		int ix1 = ox + vw - 1, iy1 = oy + vh - 1;
		int viewLeft = clampInt(boxLeft, ix0, ix1);
		int viewRight = clampInt(boxRight, ix0, ix1);
		int viewTop = clampInt(boxTop, iy0, iy1);
		int viewBottom = clampInt(boxBottom, iy0, iy1);

		int right = getWidth() - 1;
		int bottom = getHeight() - 1;

		// Triangle anchor points, two per side at index side * 2 and side * 2 + 1
		tpos[TOP * 2][0] = handleSize;
		// The two top and bottom handles sit at the panel's left and right margins; the left and
		// right handles sit at its top and bottom margins.
		tpos[TOP * 2][1] = viewTop;
		tpos[TOP * 2 + 1][0] = right - handleSize;
		tpos[TOP * 2 + 1][1] = viewTop;

		tpos[BOTTOM * 2][0] = handleSize;
		tpos[BOTTOM * 2][1] = viewBottom;
		tpos[BOTTOM * 2 + 1][0] = right - handleSize;
		tpos[BOTTOM * 2 + 1][1] = viewBottom;

		tpos[LEFT * 2][0] = viewLeft;
		tpos[LEFT * 2][1] = handleSize;
		tpos[LEFT * 2 + 1][0] = viewLeft;
		tpos[LEFT * 2 + 1][1] = bottom - handleSize;

		tpos[RIGHT * 2][0] = viewRight;
		tpos[RIGHT * 2][1] = handleSize;
		tpos[RIGHT * 2 + 1][0] = viewRight;
		tpos[RIGHT * 2 + 1][1] = bottom - handleSize;

		// Use the moved point
		g.setColor(Color.RED);
		g.translate(tpos[tindex][0], tpos[tindex][1]);

		// Rotate according to orientation (indices)
		switch (tindex) {
		// Indices 0 and 2 turn the body left into the left margin, 4 and 6 turn it up, and 5 and 7
		// turn it down; 1 and 3 are not rotated, so the body extends right. In every case the tip
		// points inward at the crop line.
		case 0:
		case 2:
			g.rotate(Math.PI);
			break;
		case 4:
		case 6:
			g.rotate(3 * Math.PI / 2);
			break;
		case 5:
		case 7:
			g.rotate(Math.PI / 2);
			break;
		default:
			break;
		}

		g.fill(triangle);
		g.setColor(Color.BLACK);
		g.draw(triangle);

		g.setTransform(oldTransform);
	}

	/**
	 * Only the first anchor of each side is tested, and only across the line, so any point along
	 * that row or column counts. With handleSize 10, a cursor less than 20 px from a line selects
	 * it; sides are tried in index order and the first match wins.
	 */
	private void updateHandleHover(Point p) {
		tadjusting = -1;
		for (int i = 0; i < insetsArray.length; ++i) {
			int idx = i * 2;
			double d = i < 2 ? Math.abs(p.y - tpos[idx][1]) : Math.abs(p.x - tpos[idx][0]);
			if (d < handleSize * 2) {
				tadjusting = i;
				break;
			}
		}
		if (tadjusting == -1) {
			setCursor(Cursor.getDefaultCursor());
		} else {
			if (tadjusting == TOP || tadjusting == BOTTOM) {
				setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
			} else {
				setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
			}
		}
	}

	/**
	 * RIGHT is clamped to [0, w] first and LEFT then to [0, w - RIGHT], so their sum never exceeds
	 * the width and RIGHT wins a conflict; for example, w = 1600 with RIGHT 1700 and LEFT 50 gives
	 * 1600 and 0. The same applies vertically with BOTTOM first. HeightOnly skips the horizontal
	 * pair, WidthOnly skips the vertical pair.
	 */
	private void insetsChanged(int imgWidth, int imgHeight, InsetsType type) {
		if (!type.equals(InsetsType.HeightOnly)) {
			insetsArray[RIGHT] = (int) clamp(insetsArray[RIGHT], 0, imgWidth);
			insetsArray[LEFT] = (int) clamp(insetsArray[LEFT], 0, imgWidth - insetsArray[RIGHT]);
		}
		if (!type.equals(InsetsType.WidthOnly)) {
			insetsArray[BOTTOM] = (int) clamp(insetsArray[BOTTOM], 0, imgHeight);
			insetsArray[TOP] = (int) clamp(insetsArray[TOP], 0, imgHeight - insetsArray[BOTTOM]);
		}

		if (insetsChanged != null) {
			insetsChanged.changed(Arrays.copyOf(insetsArray, 4));
		}
		repaint();
	}

	// --- demo ---
	public static void main(String[] args) {
		// Builds the Swing frame on the event dispatch thread.
		EventQueue.invokeLater(() -> {
			JFrame f = new JFrame("InsetsPanel demo");
			f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

			// Example "image" painter: simple gradient
			InsetsPanel panel = new InsetsPanel(1600, 1000, InsetsType.Segmentation) {
				@Override
				public void drawContent(Graphics2D g, int x, int y, int vw, int vh) {
					// Draw a test image scaled into (x,y,vw,vh): gradient
					BufferedImage img = new BufferedImage(Math.max(1, vw), Math.max(1, vh),
							BufferedImage.TYPE_INT_RGB);
					// Red rises from left to right, green from top to bottom, and blue stays
					// fixed; the image is rebuilt at on-screen size on every paint.
					for (int py = 0; py < vh; py++) {
						int g1 = (int) (255.0 * py / Math.max(1, vh - 1));
						for (int px = 0; px < vw; px++) {
							int r = (int) (255.0 * px / Math.max(1, vw - 1));
							int b = 0x40;
							int rgb = (r << 16) | (g1 << 8) | b;
							img.setRGB(px, py, rgb);
						}
					}
					g.drawImage(img, x, y, null);

					// Frame around image
					g.setColor(Color.BLACK);
					g.drawRect(x, y, Math.max(0, vw - 1), Math.max(0, vh - 1));
				}
			};

			panel.setPreferredSize(new Dimension(1100, 700));
			panel.setAspectRatio(false);
			panel.setGrid(true);
			panel.setGrid(3, 4);
			panel.setInsetsChanged(is -> System.out.println("Insets: " + Arrays.toString(is)));

			// Keyboard helpers
			panel.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					switch (e.getKeyCode()) {
					// Goes through setInsets, so the listener prints the cleared values.
					case KeyEvent.VK_C -> panel.setInsets(0, 0, 0, 0);
					case KeyEvent.VK_R -> {
						// zoomMul 1 equals the fit size, so clampView recentres the whole image.
						panel.zoomMul = 1.0;
						panel.clampView();
						panel.repaint();
					}
					case KeyEvent.VK_Z -> {
						panel.setRubberbandZoomEnabled(!panel.rubberbandZoomEnabled);
						f.setTitle("InsetsPanel demo - rubberbandZoom=" + panel.rubberbandZoomEnabled);
					}
					}
				}
			});

			f.setContentPane(panel);
			f.pack();
			f.setLocationRelativeTo(null);
			f.setVisible(true);
			panel.requestFocusInWindow();
		});
	}
}
