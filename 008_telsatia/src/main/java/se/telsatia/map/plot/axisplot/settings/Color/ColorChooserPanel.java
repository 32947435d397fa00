/*
 * Supplies a Swing color chooser tab titled Samples that shows a fixed grid of 9 rows by 31
 * columns of colours and sets the chooser's selected colour to the cell the user presses. The grid
 * is computed once in ColorFields, painted as bordered cells scaled to the component size, and
 * each cell's RGB values are shown as its tooltip.
 */
package se.telsatia.map.plot.axisplot.settings.Color;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.colorchooser.AbstractColorChooserPanel;

@SuppressWarnings("serial")
public class ColorChooserPanel extends AbstractColorChooserPanel {

	private class ColorFields extends JPanel {
		/**
		 * Rows index the brightness ratio and columns the hue pattern computed by getColor.
		 */
		private final Color[][] colors = new Color[9][31];

		public ColorFields() {
			for (int i = 0; i < colors.length; i++) {
				for (int j = 0; j < colors[i].length; j++) {
					colors[i][j] = getColor(i, j);
				}
			}
			setOpaque(true);
			setBackground(Color.white);
			setRequestFocusEnabled(false);
			// Setting any tooltip text registers the component with the tooltip manager, so
			// getToolTipText(MouseEvent) is asked for each position.
			setToolTipText("");

			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent evt) {
					final int height = getHeight() / colors.length;
					final int width = getWidth() / colors[0].length;
					Color c = colors[evt.getY() / width][evt.getX() / height];
					getColorSelectionModel().setSelectedColor(c);
				}
			});
		}

		@Override
		public Dimension getPreferredSize() {
			// Ten pixels per cell, giving 310 by 90.
			return new Dimension(10 * colors[0].length, 10 * colors.length);
		}

		@Override
		public String getToolTipText(MouseEvent evt) {
			final int height = getHeight() / colors.length;
			final int width = getWidth() / colors[0].length;
			Color c = colors[evt.getY() / width][evt.getX() / height];
			return "(" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + ")";
		}

		@Override
		protected void paintComponent(Graphics g) {
			final int height = getHeight() / colors.length;
			final int width = getWidth() / colors[0].length;
			// The background is cleared first; each cell is then filled one pixel inside its
			// bounds, with black lines along its right and bottom edges.
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			for (int i = 0; i < colors.length; i++) {
				for (int j = 0; j < colors[i].length; j++) {
					g.setColor(colors[i][j]);
					g.fillRect(j * height + 1, i * width + 1, height - 2, width - 2);
					g.setColor(Color.black);
					g.drawLine((j + 1) * height - 1, i * width + 1, (j + 1) * height - 1, (i + 1) * width - 1);
					g.drawLine(j * height + 1, (i + 1) * width - 1, (j + 1) * height - 1, (i + 1) * width - 1);
				}
			}
		}

		private Color getColor(int i, int j) {
			// ratio runs from 0 on row 0 to 1 on row 8, so column 0 is a grey ramp from white down
			// to black.
			final float ratio = (float) i / (colors.length - 1);
			if (j == 0) {
				return new Color(1.0f - ratio, 1.0f - ratio, 1.0f - ratio);
			} else {
				j--;
				// The remaining 30 columns form three bands of l = 10, with r running 0 to 1
				// within a band; e.g. column 11 becomes j = 10, band two, r = 0, so row 4 (ratio
				// 0.5) gives Color(0.5, 1, 1).
				final int l = (colors[0].length - 1) / 3;
				final float r = (float) (j % l) / (l - 1);
				if (j < l) {
					return new Color(r, ratio, 1.0f - r);
				} else if (j < 2 * l) {
					return new Color(ratio, 1.0f - r, 1.0f - r);
				} else {
					return new Color(r, 1.0f - r, ratio);
				}
			}
		}
	}

	@Override
	public String getDisplayName() {
		return "Samples";
	}

	@Override
	public Icon getLargeDisplayIcon() {
		return null;
	}

	@Override
	public Icon getSmallDisplayIcon() {
		return null;
	}

	@Override
	protected void buildChooser() {
		JPanel holder = new JPanel(new BorderLayout());
		holder.add(new ColorFields(), BorderLayout.CENTER);
		add(holder);
	}

	@Override
	public void updateChooser() {
	}

}
