package se.telsatia.map.plot.axisplot.windows;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JTextArea;

import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.StringFun;
import se.telsatia.map.plot.PlotInit;

/**
 * A PlotArea that just shows text and resizes the floatWindow to fit the text.
 */
public class PlotZoneText extends PlotZone {

	/**
	 * Local fields
	 */
	private Color fontColor = Color.black;
	private String rawtext = "";
	private boolean rotate;
	private Font font = new Font("SansSerif", Font.BOLD, 16);

	/**
	 * A temporary 1 by 1 image, only to get a Graphics2D object without
	 * drawing into the screen.
	 */
	private final BufferedImage tempImage = new BufferedImage(1, 1,
			BufferedImage.TYPE_INT_ARGB);
	private final boolean editable = false;
	private int alignment;
	private double padding = 0.05;

	/**
	 * Initiate with centered alignment
	 * 
	 * @param bkcolor
	 * @param x
	 * @param y
	 * @param auto
	 */
	public PlotZoneText(Color bkcolor, double x, double y, boolean auto) {
		this(bkcolor, 0, x, y, auto);
	}

	/**
	 * Initiate
	 * 
	 * @param bkcolor
	 * @param alignment
	 * @param x
	 * @param y
	 * @param auto
	 */
	public PlotZoneText(Color bkcolor, int alignment, double x, double y,
			boolean auto) {
		super(bkcolor, x, y, (byte) 1);
		this.alignment = alignment;
	}

	/**
	 * Get the font colour of the text
	 * 
	 * @return
	 */
	public Color getFontColor() {
		return fontColor;
	}

	/**
	 * Get the font size of the text
	 * 
	 * @return
	 */
	public int getFontSize() {
		return font.getSize();
	}

	/**
	 * Get the horizontal alignment index
	 * 
	 * @return
	 */
	public int getHorizontalAlignment() {
		return alignment;
	}

	/**
	 * Get the padding
	 * 
	 * @return
	 */
	public double getPadding() {
		return padding;
	}

	/**
	 * Get the font
	 * 
	 * @return
	 */
	public Font getTextFont() {
		return font;
	}

	/**
	 * Should the PlotArea be rotated 90°
	 * 
	 * @return
	 */
	public boolean isRotate() {
		return rotate;
	}

	@Override
	public void paint(Graphics2D g, byte orientation, double textScale) {
		String text = getFormatedText();

		if (text.length() > 0 && floatWindow != null) {
			g.setFont(font);

			// Get the text in different lines
			ArrayList<String> textarray = getTextRows(text);

			// Get the line height
			FontMetrics metrics = g.getFontMetrics(font);
			double maxStringWidth = getMaxStringWidth(metrics, textarray);
			double lineHeight = metrics.getHeight();

			int numberoflines = textarray.size();

			// Calculate the window size
			double windowSizeX = calcWindowSize(maxStringWidth, 1);
			double windowSizeY = calcWindowSize(lineHeight, numberoflines);

			/* Get the current area size (considering rotation) */
			double curWidth;
			double curHeight;

			// switch if the text is rotated
			if (rotate) {
				curWidth = height;
				curHeight = width;
			} else {
				curWidth = width;
				curHeight = height;
			}

			// Calculate maximum text line height
			double fontWidth = calcTextSize(curWidth, 1);
			double fontHeight = calcTextSize(curHeight, numberoflines);

			// save initial transformation
			final AffineTransform originalTransform = g.getTransform();

			// Get the correct scaling
			double scaleX = curWidth / windowSizeX;
			double scaleY = curHeight / windowSizeY;
			// The smaller of the two factors wins so the text keeps its aspect ratio and fits both
			// ways; a tall narrow window is limited by width.
			double scale = (scaleX < scaleY ? scaleX : scaleY);

			// paint background
			if (bkcolor != null) {
				g.setColor(bkcolor);
				g.fillRect(origoX, origoY, width, height);
			}

			// paint border
			if (bordercolor != null) {
				g.setColor(bordercolor);
				g.drawRect(origoX, origoY, width - 1, height - 1);
			}

			// Rotate if rotate is triggered
			if (rotate) {
				// After the translate and a quarter turn counterclockwise, text runs bottom-to-top
				// and the rotated x axis spans the window height, matching the swapped curWidth
				// and curHeight.
				g.translate(0, height);
				g.rotate(-Math.PI / 2);
			}

			// Move to origo (top-left) of the text area
			g.translate(origoX + curWidth * padding, origoY);

			// Set text colour
			g.setColor(fontColor);

			// put scaling to transform
			g.scale(scale, scale);

			// Now draw the text!
			for (String str : textarray) {
				// Offsets are divided by scale because the transform is already scaled, so they
				// come out in unscaled window pixels.
				g.translate(0, (curHeight * padding) / scale);
				drawString(g, str, fontWidth, fontHeight, scale, rotate);
				g.translate(0, fontHeight / scale);
			}

			// restore transform
			g.setTransform(originalTransform);
		}
	}

	@Override
	public void SavePropertyLocal(RandomOutputStream ros) throws IOException {
		super.SavePropertyLocal(ros);

		// Save the text
		ros.writePropertyStringUTF("text", rawtext);
	}

	/**
	 * Set the font
	 * 
	 * @param font
	 * @param refresh
	 */
	public void setFont(Font font, boolean refresh) {
		this.font = font;

		// Refresh re-runs setText so the window is resized for the new font.
		if (refresh) {
			setText(rawtext);
		}
	}

	/**
	 * Set the font colour
	 * 
	 * @param fontColor
	 */
	public void setFontColor(Color fontColor) {
		this.fontColor = fontColor;
		// Needs a parent window; calling this before setParent fails on null.
		floatWindow.contentPaint((byte) 7);
	}

	/**
	 * Set the horizontal alignment
	 * 
	 * @param alignment
	 */
	public void setHorizontalAlignment(int alignment) {
		this.alignment = alignment;
	}

	/**
	 * Set the padding
	 * 
	 * @param padding
	 */
	public void setPadding(double padding) {
		this.padding = padding;
	}

	@Override
	public void setParent(FloatWindow floatWindow) {
		super.setParent(floatWindow);
	}

	/**
	 * Set relative size
	 */
	public void setRelativeSize() {
		Graphics2D g = tempImage.createGraphics();

		if (g != null && floatWindow != null) {

			String text = getFormatedText();

			FontMetrics metrics = g.getFontMetrics(font);

			// Get the text in different lines
			ArrayList<String> textarray = getTextRows(text);

			// Get the line height
			double maxStringWidth = getMaxStringWidth(metrics, textarray);
			double lineHeight = metrics.getHeight();

			int numberoflines = textarray.size();

			// Calculate the window size
			double windowSizeX = calcWindowSize(maxStringWidth, 1);
			double windowSizeY = calcWindowSize(lineHeight, numberoflines);

			// Convert the pixel size to a relative size, at most the whole area
			double stdWidth = Math.min(1.0, windowSizeX * 0.0015);
			double stdHeight = Math.min(1.0, windowSizeY * 0.0015);

			// swap width and height if the text is rotated
			if (rotate) {
				double tmp = stdHeight;
				stdHeight = stdWidth;
				stdWidth = tmp;
			}

			// The new size is centred on the old window centre, then clamped so the window stays
			// inside the 0..1 relative range.
			double stdX = floatWindow.getRelativeX()
					+ 0.5
					* (floatWindow.getRelativeWidth() - stdWidth);
			double stdY = floatWindow.getRelativeY()
					+ 0.5
					* (floatWindow.getRelativeHeight() - stdHeight);

			double reX = Math.min(1 - stdWidth,
					Math.max(0, stdX));
			double reY = Math.min(1 - stdHeight,
					Math.max(0, stdY));

			floatWindow.setRelativeSize(stdWidth, stdHeight);
			floatWindow.setRelativePosition(reX, reY);
		}
	}

	/**
	 * Set rotated or not
	 * 
	 * @param rotate
	 * @param refresh
	 */
	public void setRotate(boolean rotate, boolean refresh) {
		this.rotate = rotate;

		if (refresh) {
			setText(rawtext);
		}
	}

	/**
	 * Set the text
	 * 
	 * @param text
	 */
	public void setText(String text) {
		this.rawtext = text;

		setRelativeSize();
	}

	/**
	 * set text without resizing
	 * 
	 * @param text
	 */
	public void setTextNoResize(String text) {
		this.rawtext = text;
	}

	@Override
	public String toString() {
		return rawtext;
	}

	/**
	 * Calculate the text size, considering padding
	 * 
	 * @param windSize
	 * @param numElements
	 * @return
	 */
	private double calcTextSize(double windSize, int numElements) {
		// Each of the numElements items plus one extra gap takes a padding share; with padding
		// 0.05 and 3 lines, each line gets 0.8 / 3 of windSize. The result turns zero or negative
		// once padding * (numElements + 1) reaches 1.
		double newWindSize = windSize
				* (1 - padding * (numElements + 1)) / numElements;
		return newWindSize;
	}

	/**
	 * Calculate the Window size, considering padding
	 * 
	 * @param textSize
	 * @param numElements
	 * @return
	 */
	private double calcWindowSize(double textSize, int numElements) {
		// Inverse of calcTextSize: with padding 0.05 and 3 lines of height 20, the window is 60 /
		// (1 - 0.2) = 75, leaving 0.05 * 75 above each line and below the last.
		double windSize = textSize * numElements
				/ (1 - padding * (numElements + 1));
		return windSize;
	}

	/**
	 * Draw a string on the class Graphics2D
	 * 
	 * @param g
	 * @param str
	 * @param curX
	 * @param curY
	 * @param scale
	 * @param rotate
	 */
	private void drawString(Graphics2D g, String str, double curX, double curY,
			final double scale, boolean rotate) {
		/* Save Transform */
		final AffineTransform originalTransform = g.getTransform();

		/* Y position */
		FontMetrics metrics = g.getFontMetrics(font);
		double stringwidth = (double) metrics.stringWidth(str);
		// Half the line slot, in unscaled units, plus a third of the font height puts the baseline
		// near the vertical middle of the slot.
		double stringvcenter = curY / 2 / scale + metrics.getHeight() / 3;

		/* X position */
		if (alignment == 2) {
			g.translate(0, stringvcenter);
		} else if (alignment == 0) {
			// Box is centered
			g.translate(curX / 2 / scale - stringwidth / 2, stringvcenter);
		} else {
			// Box is right aligned.
			g.translate(curX / scale - stringwidth,
					stringvcenter);
		}

		/* Draw String */
		g.drawString(str, 0, 0);

		/* Reset transform */
		g.setTransform(originalTransform);
	}

	/**
	 * Replace keywords in the text with values/models/strings etc.
	 * 
	 * @return
	 */
	final String getFormatedText() {
		String text = rawtext;

		// Get the selected dataset in the dataset explorer
		if (floatWindow != null) {
			if (floatWindow.getParentBaseWindow() != null) {
				PlotInit pin = floatWindow.getParentBaseWindow().getPlotInit();
				if (pin != null && pin.getDataTreeInterface() != null) {
					text = TagHelper.formatText(pin.getDataTreeInterface(),
							floatWindow, text);
				}
			}
		}

		return text;
	}

	/**
	 * Get the maximum width from the lines using the given font
	 * 
	 * @param metrics
	 * @param source
	 * @return
	 */
	private double getMaxStringWidth(FontMetrics metrics,
			ArrayList<String> source) {
		double retval = 0;
		double numLine = source.size();
		for (int i = 0; i < numLine; i++) {
			double strWidth = metrics.stringWidth(source.get(i));
			if (strWidth > retval) {
				retval = strWidth;
			}
		}

		return retval;
	}

	/**
	 * Get the text as an array (one string for each row)
	 * 
	 * @param text
	 * @return
	 */
	private ArrayList<String> getTextRows(String text) {
		return StringFun.cutIntoRows(text);
	}

	/**
	 * Set the text to the text of the text area and remove the text
	 * area
	 * 
	 * @param text
	 */
	final void setTextFromTextArea(JTextArea text) {
		String formatedtext = text.getText();
		if (formatedtext.length() > 0) {
			setText(formatedtext);
			floatWindow.remove(text);
			floatWindow.getParentBaseWindow().repaint();
		}
	}

}
