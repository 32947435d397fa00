/*
 * Draws a small illustration of one segmentation option: five circles on a 25-pixel grid, overlaid
 * with dashed rectangles that show how objects are grouped into measurements. setOption stores the
 * option, sets a matching tooltip and repaints. The inner panel reads the stored option each time
 * it paints. setOption has to be called before the first paint, because switching on a null enum
 * throws a NullPointerException.
 */
package se.telsatia.breeze.frontend.wizard.measure.step;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import se.telsatia.breeze.common.util.image.RtPixelFloat;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;

public class SegmentationOptionPanel extends JPanel {
	private SegmentationOption option;
	private final SegmentationObjectPanel objectPanel;

	public enum SegmentationOption {
		Sequential, Parallel, Crop
	}

	public SegmentationOptionPanel() {
		super(new BorderLayout());
		objectPanel = new SegmentationObjectPanel();
		this.setOpaque(false);
		this.add(objectPanel, BorderLayout.CENTER);
		// 100 by 120 pixels fits the drawing: four 25-pixel grid columns, and the lowest shape,
		// the Sequential box from y 76 with height 37, ends at 113.
		objectPanel.setPreferredSize(new Dimension(100, 120));
		objectPanel.setMinimumSize(new Dimension(100, 120));
		objectPanel.setOpaque(false);
	}

	public void setOption(SegmentationOption option) {
		this.option = option;
		objectPanel.setToolTipText(getDescription(option));
		repaint();
	}

	private String getDescription(SegmentationOption option) {
		return switch (option) {
			case Sequential -> "Generates image measurement after an empty horizontal line is seen across the image view or if max line setting is reached";
			case Parallel -> "Generates image measurement after each object";
			case Crop -> "Crop object (image a rectangular shape around the object";
		};
	}


	private class SegmentationObjectPanel extends JPanel {
		/**
		 * Dashes and gaps are both 5 pixels, drawn with a 2-pixel line.
		 */
		final float[] dashPattern = { 5.0f };
		final BasicStroke dashed = new BasicStroke(2.0f, BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_MITER, 10.0f, dashPattern, 0.0f);

		/**
		 * Object centres in 1-based grid units; the first object at (1,1) is the one drawn with
		 * the highlighted rectangle.
		 */
		private final List<RtPixelFloat> objects;
		/**
		 * Pixels per grid unit, used by both drawing helpers.
		 */
		private final int size = 25;

		public SegmentationObjectPanel() {
			objects = new ArrayList<>();
			objects.add(new RtPixelFloat(1, 1));
			objects.add(new RtPixelFloat(3, 1.5f));
			objects.add(new RtPixelFloat(1.5f, 2.2f));
			objects.add(new RtPixelFloat(2.7f, 3));
			objects.add(new RtPixelFloat(1, 4.4f));
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			// Circles are drawn first so the dashed rectangles sit on top of them.
			for (RtPixelFloat point : objects) {
				drawObject(g2, point.x, point.y);
			}
			g2.setStroke(dashed);
			BreezeTheme theme = BreezeTheme.getInstance();

			g2.setColor(theme.getLabelForegroundMoreDifuse());
			Color selectionBackground = theme.getSelectionBackground();
			switch (option) {
				case Sequential -> {
					// Sequential: a grey box covers grid rows 4 to 5.5 for the next group, and the
					// highlighted 3-by-3 box covers rows 1 to 4 as one measurement.
					drawRect(g2, 1, 4, 3, 1.5);
					g2.setColor(selectionBackground);
					drawRect(g2, 1, 1, 3, 3);
				}
				case Parallel -> {
					// Index 0 is skipped in the loop because it receives the highlighted band
					// drawn afterwards; every other object gets a full-width band one unit tall at
					// its own y.
					for (int i = 1; i < objects.size(); i++) {
						drawRect(g2, 1, objects.get(i).y, 3, 1);
					}
					g2.setColor(selectionBackground);
					drawRect(g2, 1, 1, 3, 1);
				}
				case Crop -> {
					// Crop: a one-unit box at each object's grid position, for example x 3 gives a
					// box from 50 to 75 pixels that holds its circle at 53 to 73.
					for (int i = 1; i < objects.size(); i++) {
						drawRect(g2, objects.get(i).x, objects.get(i).y, 1, 1);
					}
					g2.setColor(selectionBackground);
					drawRect(g2, 1, 1, 1, 1);
				}
			}
		}

		private void drawObject(Graphics2D g2, double x, double y) {
			final int padding = 5;
			// Example: x 3 gives (int)(50 + 2.5) + 1 = 53, and with a diameter of 20 the circle
			// sits inside its 25-pixel cell.
			int posX = ((int) ((x - 1) * size + padding / 2.0)) + 1;
			int posY = ((int) ((y - 1) * size + padding / 2.0)) + 1;
			g2.setColor(Color.lightGray);
			g2.fillOval(posX, posY, size - padding, size - padding);
			g2.setColor(Color.black);
			g2.drawOval(posX, posY, size - padding, size - padding);
		}

		private void drawRect(Graphics2D g2, double x, double y, double width, double height) {
			// Uses the same grid-to-pixel mapping and +1 offset as the circles, so (1, 4, 3, 1.5)
			// becomes a rectangle at x 1, y 76, width 75 and height 37.
			g2.drawRect((int) ((x - 1) * size) /* X */ + 1,
					(int) ((y - 1) * size) /* Y */ + 1,
					(int) (width * size),
					(int) (height * size));
		}
	}
}
