package se.telsatia.map.plot.axisplot.windows;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import se.telsatia.map.common.resource.ImageResource;

/**
 * This class writes an image to a plot zone.
 */
public class PlotZoneImage extends PlotZone {
	/* Layout settings */
	private double padding = 0.05;
	/**
	 * Only value 0 moves the image inside the zone when painting; other values leave it at the
	 * padded origin.
	 */
	private byte alignment = 2;

	/* Other variables */
	private ImageResource image;

	/**
	 * Create a plot zone image.
	 * 
	 * @param bkcolor
	 * @param zonePosition
	 * @param renegadePreferredSize
	 * @param maxRenegedeSize
	 * @param logo
	 */
	public PlotZoneImage(Color bkcolor, int zonePosition, double renegadePreferredSize, double maxRenegedeSize,
			boolean logo) {
		// The zone handles content bit 1 only; zonePosition and logo do not affect the zone.
		super(bkcolor, renegadePreferredSize, maxRenegedeSize, (byte) 1);

	}

	/**
	 * Get image.
	 * 
	 * @return the image
	 */
	public ImageResource getImage() {
		return image;
	}

	/**
	 * Get padding.
	 * 
	 * @return the padding as a fraction of the zone size
	 */
	public double getPadding() {
		return padding;
	}

	/**
	 * Paint the zone image.
	 * 
	 * @param g
	 * @param contentHandle
	 * @param screenRenegadePerInch
	 */
	@Override
	public void paint(Graphics2D g, byte contentHandle, double screenRenegadePerInch) {
		// Check if parent exist
		if (floatWindow != null) {
			// Get image size
			double imgwidth = image.getWidth();
			// The image must be set before painting once a parent exists, since its size is read
			// here.
			double imgheight = image.getHeight();

			// Get window size
			double dx = width;
			double dy = height;

			// Add padding
			double paddingHor = dx * padding;
			// Padding is a fraction of the zone on each side; with 0.05 and width 200, 10 pixels
			// are removed on each side, leaving 180.
			double paddingVert = dy * padding;
			dx -= paddingHor * 2;
			dy -= paddingVert * 2;

			// Store current graphics transform
			AffineTransform currentTransform = g.getTransform();

			// Calculate image scale
			double sc = dx / imgwidth;
			double sc_inv = dy / imgheight;
			// Takes the smaller of the two scale factors so the whole image fits inside the padded
			// area while keeping its aspect ratio.
			if (!(sc < sc_inv)) {
				sc = sc_inv;
			}

			// Draw background
			if (bkcolor != null) {
				g.setColor(bkcolor);
				// Background and border are drawn at the zone origin before the transform moves
				// there.
				g.fillRect(origoX, origoY, width, height);
			}

			// Draw border
			if (bordercolor != null) {
				g.setColor(bordercolor);
				g.drawRect(origoX, origoY, width - 1, height - 1);
			}

			// Move to this zone
			g.translate(origoX + paddingHor, origoY + paddingVert);

			// Zoom image
			g.scale(sc, sc);

			// Move to center of window
			if (alignment == 0)
				g.translate((dx / sc - imgwidth) / 2, 0);

			// Draw image
			image.draw(g);

			// Set back transform
			g.setTransform(currentTransform);
		}
	}

	/**
	 * Set alignment.
	 * 
	 * @param alignment
	 */
	public void setAlignment(byte alignment) {
		this.alignment = alignment;
	}

	/**
	 * Set image.
	 * 
	 * @param image
	 */
	public void setImage(ImageResource image) {
		this.image = image;
		// Kept separate from setImageNoResize even though setRelativeSize currently does nothing.
		setRelativeSize();
	}

	/**
	 * Set image without resizing it.
	 * 
	 * @param image
	 */
	public void setImageNoResize(ImageResource image) {
		this.image = image;
	}

	/**
	 * Set padding.
	 * 
	 * @param padding
	 */
	public void setPadding(double padding) {
		this.padding = padding;
	}

	/**
	 * Does nothing; the relative size is not derived from the image.
	 */
	public void setRelativeSize() {
	}
}
