package se.telsatia.map.plot.axisplot.rubberband;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.GeneralPath;

import javax.swing.SwingUtilities;

import se.telsatia.map.plot.axisplot.AbstractAxisPlot;

/**
 * General rubberband shape interface with support of different shape types.
 *
 *
 */
public abstract class AbstractRubberband {

	/**
	 * The selectable band shapes; createRubberband maps each constant to its concrete class.
	 */
	public enum RubberType {
		Ellipse, Freehand, Normal, Rectangle, Vertical, Horizontal, Similar, Line;

		/**
		 * Maps a type to the short icon name used for it; types without a special case use their
		 * constant name.
		 */
		public String iconName() {
			String ret;
			switch (this) {
			case Freehand:
				ret = "Free";
				break;
			case Normal:
				ret = "Pixel";
				break;
			case Rectangle:
				ret = "Rect";
				break;
			default:
				ret = this.name();
			}

			return ret;
		}
	}

	public enum RubberAction {
		Selection, Zoom, Pan
	}

	/**
	 * Dash pattern of 10 on, 10 off for the band outline.
	 */
	private final static float dash1[] = { 10.0f };
	/**
	 * Dashed stroke used while stretching and finishing a band.
	 */
	public final static BasicStroke robberStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
			10.0f, dash1, 0.0f);

	/**
	 * Solid stroke used for the plus and minus marks next to the cursor.
	 */
	protected final static BasicStroke normalStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
			10.0f);

	/** First point where the mouse is clicked. */
	protected Point anchorPt = new Point(0, 0);

	/**
	 * Current drag point; with anchorPt it spans the band given by getBounds.
	 */
	protected Point stretchedPt = new Point(0, 0);

	/**
	 * Point before the latest stretch, kept so the previous XOR outline can be drawn again and so
	 * erased.
	 */
	protected Point lastPt = new Point(0, 0);

	/**
	 * Point where the last drag ended.
	 */
	protected Point endPt = new Point(0, 0);

	/** Component handle */
	protected Component component = null;

	/**
	 * The mark last drawn by paintPlusMinus, kept so the next call can erase it in XOR mode.
	 */
	private final GeneralPath plusminus = new GeneralPath();

	private RubberAction action = RubberAction.Selection;
	/**
	 * True until the first stretch after an anchor, because there is no earlier outline to erase
	 * yet.
	 */
	private boolean firstStretch = true;
	private boolean firstPlusminus = true;
	private boolean active = false;
	private boolean mouseInside = false;
	/**
	 * Never assigned, so the key handlers always take the branch that returns false.
	 */
	private final Point lastMouseLocation = null;

	private Cursor cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);

	/**
	 * Creates a new rubber band using the specified component.
	 *
	 * @param component
	 *            the component handle for drawing.
	 */
	public AbstractRubberband(final Component component) {
		super();
		// This registers the mouse listeners on the component; assigning the field again
		// afterwards changes nothing.
		setComponentHandle(component);
		this.component = component;
	}

	public AbstractRubberband(final Component component, final RubberAction atype) {
		this(component);
		action = atype;
	}

	/**
	 * Set the first mouse press event.
	 *
	 * @param p
	 *            current point.
	 */
	public void anchor(final Point p) {
		// Resetting all three points to the press point makes the first drag draw from a zero
		// sized band.
		firstStretch = true;
		anchorPt.x = p.x;
		anchorPt.y = p.y;
		stretchedPt.x = lastPt.x = anchorPt.x;
		stretchedPt.y = lastPt.y = anchorPt.y;
	}

	/**
	 * Clears the rubber band.
	 */
	public abstract void clear();

	/**
	 * Draw the last rubberband.
	 *
	 * @param g2
	 *            the graphics handle
	 */
	public abstract void drawLast(final Graphics2D g2);

	/**
	 * Draw the next rubberband.
	 *
	 * @param g2
	 *            the graphics handle.
	 */
	public abstract void drawNext(final Graphics2D g2);

	/**
	 * Finish the rubberband shape.
	 */
	public abstract void end();

	/**
	 * Set the last mouse move point, finish the shape and draw it once more.
	 *
	 * @param p
	 *            new mouse click point
	 */
	public void end(final Point p) {
		// lastPt is set as well, so drawLast draws over the outline that ends at the release
		// point.
		lastPt.x = endPt.x = p.x;
		lastPt.y = endPt.y = p.y;
		Graphics2D g2 = (Graphics2D) component.getGraphics();
		if (g2 != null) {
			g2.setStroke(robberStroke);
		}
		// end runs even when no graphics are available, so the shape is still finished off screen.
		end();
		if (g2 != null) {
			try {
				g2.setColor(component.getForeground());
				// XOR mode makes this second drawing remove the outline left by the last stretch.
				g2.setXORMode(component.getBackground());
				drawLast(g2);
			} finally {
				g2.dispose();
			}
		}
	}

	/**
	 * Get the first anchor point.
	 *
	 * @return the mouse anchor point
	 */
	public Point getAnchor() {
		return anchorPt;
	}

	/**
	 * Gets the shape of the rubber band.
	 *
	 * @return the rubber band
	 */
	public Shape getShape() {
		return getBoundingBox();
	}

	/**
	 * Gets the shape of the rubber band.
	 *
	 * @param selection
	 *            if true, an empty band yields a one pixel rectangle
	 * @return the rubber band
	 */
	public Shape getShape(final boolean selection) {
		Shape outh = null;
		Rectangle bbox = getBounds();
		// With selection set, a band that is flat in either direction becomes a 1 by 1 rectangle
		// at its corner, so a plain click still selects.
		if (selection && (bbox.getWidth() == 0. || bbox.getHeight() == 0.)) {
			outh = new Rectangle(bbox.x, bbox.y, 1, 1);
		} else {
			outh = getShape();
		}
		return outh;
	}

	/**
	 * Get the bounding box of the plot image
	 *
	 * @return the bounding box rectangle
	 */
	public abstract Rectangle getBoundingBox();

	/**
	 * Get the band bounds.
	 *
	 * @return the view bounds
	 */
	public Rectangle getBounds() {
		// Normalised so width and height are never negative; for example anchor (50,40) and drag
		// point (20,60) give x 20, y 40, width 30, height 20.
		return new Rectangle((stretchedPt.x < anchorPt.x) ? stretchedPt.x : anchorPt.x,
				(stretchedPt.y < anchorPt.y) ? stretchedPt.y : anchorPt.y, Math.abs(stretchedPt.x - anchorPt.x),
				Math.abs(stretchedPt.y - anchorPt.y));
	}

	/**
	 * Get the cursor.
	 *
	 * @return the cursor.
	 */
	public Cursor getCursor() {
		return cursor;
	}

	public Point getEnd() {
		return endPt;
	}

	public Point getLast() {
		return lastPt;
	}

	public abstract RubberType getRubberType();

	/**
	 * Get the start point of the band.
	 *
	 * @return the start point, null if the band has none
	 */
	public Point getStart() {
		// Only RubberbandLine returns a point here.
		return null;
	}

	public Point getStretched() {
		return stretchedPt;
	}

	/**
	 * Set band type zoom, selection, pan etc
	 *
	 */
	public void setType(final RubberAction atype) {
		action = atype;
	}

	/**
	 * Get band type zoom, selection, pan etc
	 *
	 * @return the band action type.
	 */
	public RubberAction getType() {
		return action;
	}

	/**
	 * Return the state of the actor.
	 *
	 * @return if true then the rubberband is active
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Status if the point given is inside of the shape.
	 *
	 * @param x
	 * @param y
	 * @return if true than given point is inside of the shape.
	 */
	public abstract boolean isInside(int x, int y);

	/**
	 * Returns true and consumes the event only while the mouse is inside the component; the mark
	 * is painted just for events not yet consumed.
	 */
	public boolean keyPressed(final KeyEvent e) {
		boolean res = true;

		if (mouseInside && lastMouseLocation != null) {
			if (!e.isConsumed()) {
				paintPlusMinus(e.getModifiersEx(), lastMouseLocation);
			}
			e.consume();
		} else {
			res = false;
		}
		return res;
	}

	public boolean keyReleased(final KeyEvent e) {
		boolean res = true;
		if (mouseInside && lastMouseLocation != null) {
			if (!e.isConsumed()) {
				paintPlusMinus(e.getModifiersEx(), lastMouseLocation);
			}
			e.consume();
		} else {
			res = false;
		}
		return res;
	}

	/**
	 * Like getBounds but spanned by the previous point, so the earlier outline can be drawn again.
	 */
	public Rectangle lastBounds() {
		return new Rectangle((lastPt.x < anchorPt.x) ? lastPt.x : anchorPt.x,
				(lastPt.y < anchorPt.y) ? lastPt.y : anchorPt.y, Math.abs(lastPt.x - anchorPt.x),
				Math.abs(lastPt.y - anchorPt.y));
	}

	/**
	 * Support for multiple selections.
	 *
	 * @return if true then support for multiple selection.
	 */
	public boolean multipleSelection() {
		return true;
	}

	/**
	 * Start action for the actor.
	 *
	 * @param active
	 *            for the actor
	 */
	public void setActive(final boolean active) {
		// Deactivating clears the shape, while the cursor is left as it was.
		if (active) {
			component.setCursor(cursor);
		} else {
			clear();
		}
		this.active = active;
	}

	/**
	 * Sets the component handle to listen for mouse events.
	 *
	 * @param component
	 *            the component handle.
	 */
	public void setComponentHandle(final Component component) {
		this.component = component;
		this.component.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(final MouseEvent evt) {
				// mouseClicked comes after mouseReleased, so a click calls end a second time with
				// the same point.
				if (isReady()) {
					if (SwingUtilities.isLeftMouseButton(evt)) {
						end(evt.getPoint());
					}
				}
			}

			@Override
			public void mouseEntered(final MouseEvent e) {
				mouseInside = true;
			}

			@Override
			public void mouseExited(final MouseEvent e) {
				mouseInside = false;
			}

			@Override
			public void mousePressed(final MouseEvent evt) {
				if (isReady()) {
					if (SwingUtilities.isLeftMouseButton(evt)) {
						anchor(evt.getPoint());
					}
				}
			}

			@Override
			public void mouseReleased(final MouseEvent evt) {
				if (isReady()) {
					if (SwingUtilities.isLeftMouseButton(evt)) {
						end(evt.getPoint());
					}
				}
			}
		});

		this.component.addMouseMotionListener(new MouseMotionAdapter() {

			@Override
			public void mouseDragged(final MouseEvent evt) {
				// Drags only stretch when the band is ready, which already includes being active.
				if (!isReady()) {
					return;
				}
				if (SwingUtilities.isLeftMouseButton(evt)) {
					if (isActive()) {
						stretch(evt.getPoint());
					}
				}
			}
		});
	}

	/**
	 * Is the band ready for action
	 *
	 * @return if true then the band is ready
	 */
	public boolean isReady() {
		boolean ret = true;
		// Only axis plots can hold back the band until their layout content is ready.
		if (component instanceof AbstractAxisPlot) {
			if (!((AbstractAxisPlot) component).getPlotLayout().isContentReady()) {
				ret = false;
			}
		}
		if (ret) {
			return active;
		}
		return false;
	}

	/**
	 * Set the band cursor.
	 *
	 * @param cursor
	 *            the cursor handle
	 */
	public void setCursor(final Cursor cursor) {
		this.cursor = cursor;
		component.setCursor(cursor);
	}

	/**
	 * Streches the rubberband.
	 *
	 * @param p
	 *            current point to stretch to.
	 */
	public void stretch(final Point p) {
		// The old point is saved first so drawLast can erase the previous outline.
		lastPt.x = stretchedPt.x;
		lastPt.y = stretchedPt.y;
		stretchedPt.x = p.x;
		stretchedPt.y = p.y;

		Graphics2D g2 = (Graphics2D) component.getGraphics();
		if (g2 != null) {
			g2.setStroke(robberStroke);
			try {
				g2.setColor(component.getForeground());
				g2.setXORMode(component.getBackground());

				// Nothing has been drawn yet after an anchor, so the first stretch only draws.
				if (firstStretch) {
					firstStretch = false;
				} else {
					// draw last shape
					drawLast(g2);
				}
				// draw current shape
				drawNext(g2);
			} finally {
				g2.dispose();
			}
		}
	}

	public boolean supportHandSelection() {
		return false;
	}

	protected Point getCurPoint() {
		return stretchedPt;
	}

	protected Point getLastPoint() {
		return lastPt;
	}

	private void paintPlusMinus(final int modifiers, final Point lastPt) {
		Graphics2D g2 = (Graphics2D) component.getGraphics();
		if (g2 != null) {
			try {
				g2.setStroke(normalStroke);
				g2.setColor(component.getForeground());
				g2.setXORMode(component.getBackground());
				// The first call has no earlier mark to erase.
				if (firstPlusminus) {
					firstPlusminus = false;
				} else {
					/*
					 * remove previous from mark
					 */
					g2.draw(plusminus);
				}
				plusminus.reset();
				// Ctrl draws a plus sign and Shift a minus sign, offset 6 to 11 pixels from the
				// point; Ctrl wins when both are held.
				if ((modifiers & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK) {
					plusminus.moveTo(lastPt.x + 6, lastPt.y + 8);
					plusminus.lineTo(lastPt.x + 11, lastPt.y + 8);
					plusminus.moveTo(lastPt.x + 8, lastPt.y + 6);
					plusminus.lineTo(lastPt.x + 8, lastPt.y + 7);
					plusminus.moveTo(lastPt.x + 8, lastPt.y + 9);
					plusminus.lineTo(lastPt.x + 8, lastPt.y + 11);
					g2.draw(plusminus);
				} else if ((modifiers & KeyEvent.SHIFT_DOWN_MASK) == KeyEvent.SHIFT_DOWN_MASK) {
					plusminus.moveTo(lastPt.x + 6, lastPt.y + 8);
					plusminus.lineTo(lastPt.x + 11, lastPt.y + 8);
					g2.draw(plusminus);
				}
			} finally {
				g2.dispose();
			}
		}
	}

	/**
	 * Create a rubberband of the given type with the given measured pixels.
	 *
	 * @param type
	 * @param baction
	 *            type
	 * @param bwidth
	 *            if Normal then the pixel size
	 * @param component
	 *            the plot for the rubberband
	 * @return the actual rubber band.
	 */
	public static AbstractRubberband createRubberband(final RubberType type, final RubberAction baction,
			final int bwidth, final Component component) {
		AbstractRubberband brubber = createRubberband(type, bwidth, component);
		brubber.setType(baction);
		return brubber;
	}

	/**
	 * Create a rubberband of the given type with the given measured pixels.
	 *
	 * @param type
	 * @param bwidth
	 * @param component
	 * @return the actual rubber band or Ellipse if unknown type
	 */
	public static AbstractRubberband createRubberband(RubberType type, final int bwidth, final Component component) {
		// Vertical and Horizontal bands are made without a min/max handler, so their anchor and
		// stretch fail until one is supplied.
		AbstractRubberband brubber = null;
		switch (type) {
		case Ellipse:
			brubber = new RubberbandEllipse(component);
			break;
		case Freehand:
			brubber = new RubberbandFreehand(component);
			break;
		case Normal:
			brubber = new RubberbandNormal(component, bwidth, RubberAction.Selection);
			break;
		case Rectangle:
			brubber = new RubberbandRectangle(component);
			break;
		case Vertical:
			brubber = new RubberbandVertical(component, (RubberbandHorizontal.RubberbandMinMax) null,
					RubberAction.Selection);
			break;
		case Horizontal:
			brubber = new RubberbandHorizontal(component, (RubberbandHorizontal.RubberbandMinMax) null,
					RubberAction.Selection);
			break;
		case Similar:
			brubber = new RubberbandSimilar(component);
			break;
		case Line:
			brubber = new RubberbandLine(component);
			break;
		default:
			brubber = new RubberbandEllipse(component);
			break;
		}
		return brubber;
	}

}
