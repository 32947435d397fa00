/*
 * Paints one plot axis along the edge of a rectangle. AxisRange supplies tick positions and labels
 * for the axis length in pixels, and the converter maps each tick position to a screen coordinate.
 * Each tick inside the rectangle gets a 5-pixel mark and a label outside the bottom or left edge,
 * plus an optional grid line across the rectangle. Optional category texts replace the computed
 * labels, and the axis title is drawn last.
 */
package se.telsatia.map.plot.spectral;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.List;

import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.TickInfo;

public class PlotAxisPainter {

	public static interface ICoordinateConverter {
		int toScreen(double pos);
	}
	
	/**
	 * Draws an axis
	 */
	public static void drawAxis(Graphics2D g2d, AxisRange axisRange, 
			ICoordinateConverter coordinateConverter, 
			Rectangle screenRect, boolean isX, String axisDescription, 
			Color axisFontColor, Color axisLineColor, boolean showTicks, String tickTexts[]) {
		
		if (axisRange == null) {
			return;
		}

		final FontMetrics fm = g2d.getFontMetrics();
		
		// The axis length in pixels is the width for x and the height for y.
		axisRange.setAxisTicks(isX ? screenRect.width : screenRect.height);
		
		final List<TickInfo> ticks = axisRange.getTickList();

		if (tickTexts != null) {
			for (TickInfo info : ticks) {
				// The tick position is truncated to an index into tickTexts, so a pos of 2.7 takes
				// tickTexts[2]. An index outside the array keeps the computed label.
				int j = (int) info.pos;
				if (j >= 0 && j < tickTexts.length) {
					info.text = NiceDataFormat.tryGetNiceString(tickTexts[j]);
				}
			}
		}

		for (TickInfo info : ticks) {
			int screenPos = coordinateConverter.toScreen(info.pos);
			if (isX) {
				// A tick whose screen position falls outside the rectangle (ends included) is
				// skipped entirely, label and all.
				if (screenPos >= screenRect.x && screenPos <= screenRect.x + screenRect.width) {
					g2d.setColor(axisLineColor);
					if (showTicks) {
						g2d.drawLine(screenPos, screenRect.y, screenPos, screenRect.y + screenRect.height);
					}
					g2d.drawLine(screenPos, screenRect.y + screenRect.height, 
							screenPos, screenRect.y + screenRect.height + 5);
					g2d.setColor(axisFontColor);
					// The label is centered on the tick, with its baseline below the 5-pixel mark
					// by the font ascent plus 2.
					g2d.drawString(info.text, screenPos-fm.stringWidth(info.text)/2, 
							screenRect.y + screenRect.height + 5 + fm.getAscent() + 2);
				}
			} else {
				if (screenPos >= screenRect.y && screenPos <= screenRect.y + screenRect.height) {
					g2d.setColor(axisLineColor);
					if (showTicks) {
						g2d.drawLine(screenRect.x, screenPos, 
								screenRect.x + screenRect.width, screenPos);
					}
					g2d.drawLine(screenRect.x-5, screenPos,
							screenRect.x, screenPos);
					g2d.setColor(axisFontColor);
					// The label is right-aligned 8 pixels left of the rectangle and lowered by
					// half the ascent, so it sits roughly centered on the tick.
					g2d.drawString(info.text, 
							screenRect.x - 8 - fm.stringWidth(info.text), screenPos + fm.getAscent()/2);
				}
			}
		}
		
		drawAxisDescription(g2d, screenRect, fm, isX, axisDescription, axisFontColor);
	}

	private static void drawAxisDescription(Graphics2D g2d, Rectangle screenRect, FontMetrics fm,
			boolean isX,
			String axisDescription, Color axisFontColor) {
		if (axisDescription == null || axisDescription.isEmpty() || axisFontColor == null) {
			return;
		}
		g2d.setColor(axisFontColor);
		if (isX) {
			// The x title is centered on the rectangle's width, 33 pixels below its bottom edge.
			g2d.drawString(axisDescription, screenRect.x + screenRect.width/2 - fm.stringWidth(axisDescription)/2, 
					screenRect.y + screenRect.height + 33);
		} else {
			AffineTransform backup = g2d.getTransform();
			try {
				// The x offset is measured from the graphics origin, not from the rectangle.
				// Adding half the text width before the -90 degree rotation centers the
				// upward-reading title on the rectangle's height.
				g2d.translate(fm.getHeight()/2+5, screenRect.y + screenRect.height/2 + fm.stringWidth(axisDescription)/2);
				g2d.rotate(-Math.PI/2);
				g2d.drawString(axisDescription, 0, 0);
			} finally {
				// Restoring the transform keeps any later drawing on this Graphics2D from being
				// rotated, even if drawString throws.
				g2d.setTransform(backup);
			}
		}
	}
}
