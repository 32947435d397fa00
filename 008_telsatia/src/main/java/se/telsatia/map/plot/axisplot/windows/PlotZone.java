package se.telsatia.map.plot.axisplot.windows;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.DataTreeClass;

/**
 * Abstract base layer class for any layer object that should be drawn inside a float window
 *
 */
public abstract class PlotZone extends DataTreeClass {
	// Plot this zone to given graphics
	public void makeScreenShot(Graphics2D g, byte contentHandle, double screenResolution) {

		// Remove plot clip
		g.setClip(null);

		// Paint zone
		paint(g, contentHandle, screenResolution);
	}



	// Check if zone can handle plot content
	public boolean canHandleContent(byte contentHandle) {
		// True when this zone's content mask shares at least one bit with the requested content,
		// e.g. 1 & 3 gives true and 2 & 1 gives false.
		return (contentHandle & handleContent) != 0;
	}

	/**
	 * Calculate the absolute height from the relative height, never less than the minimum height.
	 * 
	 * @param maxLength full length available
	 * @param fromEnd   Flag to return the remaining length instead
	 * @return Height in absolute length
	 */
	public double getAbsoluteHeight(double maxLength, boolean fromEnd) {
		// Example: maxLength 400 and relative height 0.25 give 100; with minHeight 120 the result
		// is 120, or 280 when fromEnd is set.
		double dim = maxLength * relativeheight;
		if (minHeight > dim)
			dim = minHeight;

		// Return dimension
		if (fromEnd)
			return maxLength - dim;
		else
			return dim;
	}

	/**
	 * Calculate the absolute width from the relative width, never less than the minimum width.
	 * 
	 * @param maxLength full length available
	 * @param fromEnd   Flag to return the remaining length instead
	 * @return Width in absolute length
	 */
	public double getAbsoluteWidth(double maxLength, boolean fromEnd) {
		// The minimum wins over the relative share, so with fromEnd the remainder can go negative
		// when minWidth exceeds maxLength.
		double dim = maxLength * relativewidth;
		if (minWidth > dim)
			dim = minWidth;

		// Return dimension
		if (fromEnd)
			return maxLength - dim;
		else
			return dim;
	}

	// Get height of this zone
	public final int getHeight() {
		// Index 0 is passed so subclasses holding several plots can report per-index sizes; the
		// base ignores the index.
		return getHeight(0);
	}

	public int getHeight(int index) {
		return height;
	}

	public int getMinHeight() {
		return minHeight;
	}

	public int getMinWidth() {
		return minWidth;
	}

	@Override
	public byte getNodeType() {
		return 0;
	}

	// Get origo x and y for this zone
	public final int getOrigoX() {
		return getOrigoX(0);
	}

	public int getOrigoX(int index) {
		return origoX;
	}

	public final int getOrigoY() {
		return getOrigoY(0);
	}

	public int getOrigoY(int index) {
		return origoY;
	}

	public int getPlotUnderCoords(double x, double y) {
		return 0;
	}

	public double getPreferredRelativeHeight() {
		return preferredRelativeHeight;
	}

	public double getPreferredRelativeWidth() {
		return preferredRelativeWidth;
	}

	public double getRelativeHeight() {
		return relativeheight;
	}

	public double getRelativeWidth() {
		return relativewidth;
	}

	@Override
	public byte getTreeType() {
		return 0;
	}

	public final int getWidth() {
		return getWidth(0);
	}

	public int getWidth(int index) {
		return width;
	}

	// Check if given point (x and y) is inside the rectangel for this zone.
	public boolean isInside(int x, int y) {
		// Both edges count as inside, so the hit area is width + 1 by height + 1 pixels.
		if (x < origoX)
			return false;
		else if (x > origoX + width)
			return false;
		else if (y < origoY)
			return false;
		else if (y > origoY + height)
			return false;
		else
			return true;
	}

	// Check if given point (x) is inside the rectangel for this zone.
	public boolean isInsideX(int x) {
		if (x < origoX)
			return false;
		else if (x > origoX + width)
			return false;
		else
			return true;
	}

	// Check if given point (y) is inside the rectangel for this zone.
	public boolean isInsideY(int y) {
		if (y < origoY)
			return false;
		else if (y > origoY + height)
			return false;
		else
			return true;
	}

	// Draw the outline of the zone at the given position
	public void paintFloated(Graphics2D g, int x, int y) {
		g.drawRect(x, y, width, height);
	}

	// Paint the zone if it has a size
	public void paintZone(Graphics2D g, byte contentHandle, double screenResolution) {
		// A zone with zero width or height is skipped entirely, unlike makeScreenShot, which
		// always paints.
		if (width != 0 && height != 0) {
			// Remove plot clip
			g.setClip(null);

			// Paint zone
			paint(g, contentHandle, screenResolution);
		}
	}

	// Update plot size with current values
	public void resizeGlobal() {
		if (floatWindow != null) {
			// Asks the parent window to redo its layout after a size field changes; with no parent
			// the new size just waits for the next layout.
			floatWindow.componentResized(1, 1, true, true);
		}
	}

	public void setBackgroundColor(Color bkcolor) {
		this.bkcolor = bkcolor;

		if (floatWindow != null) {
			floatWindow.contentPaint((byte) 7);
		}
	}

	public void setBorderColor(Color bordercolor) {
		this.bordercolor = bordercolor;

		if (floatWindow != null) {
			floatWindow.contentPaint((byte) 7);
		}
	}

	/**
	 * Set preferred, relative and minimum size from two values.
	 * 
	 * @param values width and height
	 */
	public void setDimension(Double[] values) {
		// Exactly two values are required: width first, then height.
		if (values.length != 2) {
			throw new RuntimeException("Illigal number of parameters");
		}
		// Set max size
		preferredRelativeWidth = values[0];
		preferredRelativeHeight = values[1];

		// Set as default size
		relativewidth = values[0];
		relativeheight = values[1];

		// The same values feed the relative sizes and, truncated to int, the minimum sizes; e.g.
		// 0.3 gives a minimum of 0, while 120.0 gives 120.
		minWidth = values[0].intValue();
		minHeight = values[1].intValue();
	}

	public void setHeight(int height) {
		this.height = height;
		resizeGlobal();
	}

	public void setMinHeight(int minHeight) {
		this.minHeight = minHeight;
	}

	public void setMinWidth(int minWidth) {
		this.minWidth = minWidth;
	}

	public void setParent(FloatWindow floatWindow) {
		this.floatWindow = floatWindow;
	}

	// Set size of plot zone, returns true if anything changed
	public boolean setPlotSize(int newOrigoX, int newOrigoY, int newwidth, int newheight) {
		// Returning false when nothing changed lets callers skip relayout and repaint.
		if (origoX == newOrigoX && origoY == newOrigoY && width == newwidth && height == newheight) {
			return false;
		} else {
			origoX = newOrigoX;
			origoY = newOrigoY;
			width = newwidth;
			height = newheight;

			// Set result variable
			return true;
		}
	}

	public void setPreferredRelativeHeight(double preferredRelativeHeight) {
		this.preferredRelativeHeight = preferredRelativeHeight;
	}

	public void setPreferredRelativeWidth(double preferredRelativeWidth) {
		this.preferredRelativeWidth = preferredRelativeWidth;
	}

	public void setRelativeHeight(double relativeheight) {
		this.relativeheight = relativeheight;
	}

	public void setRelativeWidth(double relativewidth) {
		this.relativewidth = relativewidth;
	}

	public void setWidth(int newwidth) {
		width = newwidth;
		resizeGlobal();
	}

	// Translate a given position relative to the zone to a float window position.
	// Returns x and y relative to float window
	public int[] translateToZone(int x, int y) {
		int ret[] = new int[2];
		// Adds the zone origin to a zone-relative point, e.g. (5, 7) with origin (100, 20) gives
		// (105, 27).
		ret[0] = x + origoX;
		ret[1] = y + origoY;
		return ret;
	}

	/**
	 * Clear reference to other objects
	 */
	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		// Drops the parent link so the window is no longer reachable from this zone after cleanup.
		floatWindow = null;
	}

	protected abstract void paint(Graphics2D g, byte contentHandle, double screenResolution);

	@Override
	protected void SavePropertyLocal(RandomOutputStream stream) throws IOException {
		// These keys must match the ones read by the stream constructor; colors are written only
		// when set, so a missing key means no color.
		stream.writePropertyInt("w", width);
		stream.writePropertyInt("h", height);
		stream.writePropertyInt("oX", origoX);
		stream.writePropertyInt("oY", origoY);
		stream.writePropertyDouble("rw", relativewidth);
		stream.writePropertyDouble("rh", relativeheight);
		stream.writePropertyDouble("prw", preferredRelativeWidth);
		stream.writePropertyDouble("prh", preferredRelativeHeight);
		if (bkcolor != null)
			stream.writePropertyInt("bkc", bkcolor.getRGB());
		if (bordercolor != null)
			stream.writePropertyInt("bc", bordercolor.getRGB());
		stream.writePropertyByte("hC", handleContent);
	}

	// Position and size of layer

	protected int width; // Width of zone inside float window
	protected int height; // Height of zone inside float window
	protected int origoX; // Origo of upper left corner
	protected int origoY; // Origo of upper left corner
	/**
	 * -1 means no minimum set; every computed size is at least -1, so it never wins.
	 */
	private int minWidth = -1; // Min size of zone
	private int minHeight = -1; // Min size of zone
	private double preferredRelativeWidth; // Preferred size in relation to parent component
	private double preferredRelativeHeight; // Preferred size in relation to parent component
	private double relativewidth; // Width of zone in relation to containing window
	private double relativeheight; // Height of zone in relation to containing window

	// Parent float window
	protected FloatWindow floatWindow;

	protected Color bkcolor = null;
	protected Color bordercolor = null;
	/**
	 * Fixed at construction or load; canHandleContent tests requests against these bits.
	 */
	private final byte handleContent; // Content flags this zone can handle

	// Constructors
	public PlotZone(Color bkcolor, double renegadeSize, double maxRenegadeSize, byte handleContent) {
		super("PlotZone");
		this.handleContent = handleContent;
		preferredRelativeWidth = renegadeSize;
		preferredRelativeHeight = maxRenegadeSize;
		relativewidth = renegadeSize;
		relativeheight = maxRenegadeSize;
		this.bkcolor = bkcolor;
	}

	public PlotZone(double renegadeSize, double maxRenegadeSize, byte handleContent) {
		this(null, renegadeSize, maxRenegadeSize, handleContent);
	}

	// Constructor by datastream
	public PlotZone(RandomInputStream stream, MapProperty setup) throws IOException {
		super(stream, setup);

		// Load size
		width = setup.getPropertyInt("w");
		height = setup.getPropertyInt("h");
		origoX = setup.getPropertyInt("oX");
		origoY = setup.getPropertyInt("oY");

		relativewidth = setup.getPropertyDouble("rw");
		relativeheight = setup.getPropertyDouble("rh");
		preferredRelativeWidth = setup.getPropertyDouble("prw");
		preferredRelativeHeight = setup.getPropertyDouble("prh");

		// The color value is read through getLVInt immediately after hasProperty succeeds, so
		// these two calls must stay paired.
		if (setup.hasProperty("bkc"))
			bkcolor = new Color(setup.getLVInt());
		if (setup.hasProperty("bc"))
			bordercolor = new Color(setup.getLVInt());
		handleContent = setup.getPropertyByte("hC");
	}

}
