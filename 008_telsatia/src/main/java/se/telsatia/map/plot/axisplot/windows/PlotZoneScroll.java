package se.telsatia.map.plot.axisplot.windows;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;

import se.telsatia.map.plot.axisplot.AbstractAxisPlot;

/**
 * This class represents a scroll bar. It is always inside a plot (axis plot).
 * 
 */
public class PlotZoneScroll extends PlotZone {
	/* Inner classes */
	/**
	 * Inner class that represent what happens in an up- or down button was clicked.
	 */
	public class ArrowButton {
		/* Static constants */
		public final static byte UP = 0;
		public final static byte DOWN = 1;
		public final static byte LEFT = 2;
		public final static byte RIGHT = 3;

		/* Other variables */
		private final byte direction;
		private int originX;
		private int originY;
		private int width;
		private int height;

		/**
		 * Create a up or down button.
		 * 
		 * @param direction
		 */
		ArrowButton(final byte direction) {
			this.direction = direction;
		}

		/**
		 * Mouse event that occurs when the mouse button is pressed up.
		 * 
		 * @param e
		 */
		public void mouseReleased(MouseEvent e) {
			// Left and top edges are inclusive, right and bottom exclusive, so adjacent buttons
			// never both claim a point.
			if (e.getX() >= originX && e.getX() < originX + width && e.getY() >= originY && e.getY() < originY + height) {
				e.consume();

				// Send remote click
				buttonClicked(direction);
			}
		}

		/**
		 * Paints the button.
		 * 
		 * @param g
		 */
		void paint(Graphics2D g) {
			// Draw rectangle
			g.drawRect(originX, originY, width, height);

			// Each arrow is a closed triangle inside the middle half of the button, pointing in
			// the button's direction.
			GeneralPath myPath = new GeneralPath();

			// Draw arrow
			switch (direction) {
			case UP:
				// Draw a path
				myPath.moveTo(originX + width / 2f, originY + height / 4f);
				myPath.lineTo(originX + width / 4f, originY + 3f * height / 4);
				myPath.lineTo(originX + 3f * width / 4, originY + 3f * height / 4);
				myPath.lineTo(originX + width / 2f, originY + height / 4f);
				break;

			case DOWN:
				// Draw a path
				myPath.moveTo(originX + width / 2f, originY + 3f * height / 4);
				myPath.lineTo(originX + 3f * width / 4, originY + height / 4f);
				myPath.lineTo(originX + width / 4f, originY + height / 4f);
				myPath.lineTo(originX + width / 2f, originY + 3f * height / 4);
				break;
			case LEFT:
				// Draw a path
				myPath.moveTo(originX + width / 4f, originY + height / 2f);
				myPath.lineTo(originX + 3f * width / 4f, originY + 3 * height / 4f);
				myPath.lineTo(originX + 3f * width / 4f, originY + height / 4f);
				myPath.lineTo(originX + width / 4f, originY + height / 2f);
				break;
			case RIGHT:
				// Draw a path
				myPath.moveTo(originX + 3f * width / 4, originY + height / 2f);
				myPath.lineTo(originX + width / 4f, originY + height / 4f);
				myPath.lineTo(originX + width / 4f, originY + 3f * height / 4);
				myPath.lineTo(originX + 3f * width / 4, originY + height / 2f);
				break;
			}
			// Draw arrow
			g.fill(myPath);
		}

		/**
		 * Set position of button.
		 * 
		 * @param newOriginX
		 * @param newOriginY
		 * @param newWidth
		 * @param newHeight
		 */
		void setPosition(final int newOriginX, final int newOriginY, final int newWidth, final int newHeight) {
			this.originX = newOriginX;
			this.originY = newOriginY;
			this.width = newWidth;
			this.height = newHeight;
		}
	}

	/* Flags */
	private boolean horizontal = false;
	private boolean hidden = false;

	/* Steps */
	private int barPos = 0;
	/**
	 * Bar state in steps: the visible bar spans barPos up to barPos + barSize, within 0 to nSteps.
	 */
	private int nSteps = 10;
	private int barSize = 1;

	/* Pixel sizes */
	private int scrollOrigoX = 0;
	private int scrollOrigoY = 0;
	private int scrollWidth = 0;
	private int scrollHeight = 0;
	private double stepSize = 0;

	/* Other variables */
	private int selectedStep = -1;
	private ArrowButton buttonUp;
	private ArrowButton buttonDown;
	private final AbstractAxisPlot axisPlot;

	/**
	 * Create a plot zone scroll.
	 * 
	 * @param axisPlot
	 * @param bkcolor
	 * @param renegadeWidth
	 * @param renegadeHeight
	 * @param vertical
	 */
	public PlotZoneScroll(final AbstractAxisPlot axisPlot, final Color bkcolor, final double renegadeWidth,
			final double renegadeHeight, final boolean vertical) {
		this(axisPlot, bkcolor, renegadeWidth, renegadeHeight, vertical, (byte) 1);
	}

	/**
	 * Create a plot zone scroll.
	 * 
	 * @param axisPlot
	 * @param bkcolor
	 * @param renegadeWidth
	 * @param renegadeHeight
	 * @param vertical
	 * @param handleContent
	 */
	public PlotZoneScroll(final AbstractAxisPlot axisPlot, final Color bkcolor, final double renegadeWidth,
			final double renegadeHeight, final boolean vertical, final byte handleContent) {

		/* Super constructor */
		super(bkcolor, renegadeWidth, renegadeHeight, handleContent);

		this.axisPlot = axisPlot;

		// Horizontal bars get left and right buttons; vertical ones get up and down, which
		// buttonClicked treats the same way.
		horizontal = !vertical;

		if (horizontal) {
			buttonUp = new ArrowButton(ArrowButton.LEFT);
			buttonDown = new ArrowButton(ArrowButton.RIGHT);
		} else {
			buttonUp = new ArrowButton(ArrowButton.UP);
			buttonDown = new ArrowButton(ArrowButton.DOWN);
		}
	}

	/**
	 * Get bar position
	 * 
	 * @return the bar position in steps
	 */
	public int getBarPos() {
		return barPos;
	}

	/**
	 * Get bar size.
	 * 
	 * @return the bar size in steps
	 */
	public int getBarSize() {
		return barSize;
	}

	/**
	 * Mouse event that occurs when the mouse has been dragged.
	 * 
	 * @param e
	 */
	public void mouseDragged(MouseEvent e) {
		/* If no selected bar, return */
		if (selectedStep < 0) {
			return;
		}

		/* Move the bar with the drag */
		barPos = getStep(e.getX(), e.getY(), true) - selectedStep;

		/* Keep bar within limits */
		if (barPos < 0) {
			barPos = 0;
		} else if ((barPos + barSize) >= nSteps) {
			barPos = nSteps - barSize;
		}

		/* Repaint */
		floatWindow.contentPaint((byte) 7);

		/* Consume the event */
		e.consume();
	}

	/**
	 * Mouse event that occurs when the mouse button is pressed down.
	 * 
	 * @param e
	 */
	public void mousePressed(MouseEvent e) {
		/* Select the correct bar */
		int step = getStep(e.getX(), e.getY(), false);

		if (step >= 0) {
			/* If inside the middle of the bar, remember offset */
			if (step >= barPos && step < barPos + barSize) {
				// A press on the bar starts a drag at this offset; a press elsewhere jumps the bar
				// there and starts no drag.
				selectedStep = step - barPos;
			} else {
				setBarPos(step);
				selectedStep = -1;
			}

			/* Repaint */
			floatWindow.contentPaint((byte) 7);

			/* Consume the mouse event */
			e.consume();
		}
	}

	/**
	 * Mouse event that occurs when the mouse button is pressed up.
	 * 
	 * @param e
	 */
	public void mouseReleased(MouseEvent e) {
		/* If inside the bar */
		if (selectedStep >= 0) {
			/* Release bar and repaint */
			selectedStep = -1;
			floatWindow.contentPaint((byte) 7);
			e.consume();
		} else {
			/* Send remote button up clicked */
			buttonUp.mouseReleased(e);
			buttonDown.mouseReleased(e);
		}
	}

	/**
	 * Set bar position. Check limits.
	 * 
	 * @param barPos
	 */
	public void setBarPos(int barPos) {
		this.barPos = barPos;

		// The upper limit is applied first so that, when barSize exceeds nSteps, the lower clamp
		// leaves barPos at 0.
		if (this.barPos + barSize > nSteps) {
			this.barPos = nSteps - barSize;
		}

		if (this.barPos < 0) {
			this.barPos = 0;
		}
	}

	/**
	 * Set bar size. Check limits.
	 * 
	 * @param barSize
	 */
	public void setBarSize(int barSize) {
		this.barSize = barSize;

		if (barPos + this.barSize > nSteps) {
			barPos = nSteps - this.barSize;
		}

		if (barPos < 0) {
			barPos = 0;
		}
	}

	/**
	 * Set number of steps.
	 * 
	 * @param nSteps
	 */
	public void setNsteps(int nSteps) {
		this.nSteps = nSteps;

		if (barSize > this.nSteps) {
			barSize = this.nSteps;
		}

		if (horizontal) {
			// Four pixels of track are reserved for the 2-pixel inset on each side; e.g. track
			// width 104 and 10 steps give 10 pixels per step.
			stepSize = (double)(scrollWidth - 4) / this.nSteps;
		} else {
			stepSize = (double)(scrollHeight - 4) / this.nSteps;
		}

		if (barPos + barSize > this.nSteps) {
			barPos = this.nSteps - barSize;
		}

		if (barPos < 0) {
			barPos = 0;
		}
	}

	/**
	 * Set the size of plot zone scroll.
	 * 
	 * @param newOrigoX
	 * @param newOrigoY
	 * @param newwidth
	 * @param newheight
	 */
	@Override
	public boolean setPlotSize(int newOrigoX, int newOrigoY, int newwidth, int newheight) {
		// The track is rebuilt from the full zone each time, so repeated calls do not shrink it
		// further.
		boolean ret = super.setPlotSize(newOrigoX, newOrigoY, newwidth, newheight);

		/* Reset scroll frame in base size */
		scrollOrigoX = origoX;
		scrollOrigoY = origoY;
		scrollWidth = width;
		scrollHeight = height;

		/* Reduce size to make room for buttons */
		if (horizontal) {
			/* Horizontal scroll */
			scrollHeight /= 2;
			scrollOrigoY += scrollHeight / 2;

			int buttonSize = scrollWidth / 10;

			buttonUp.setPosition(scrollOrigoX, scrollOrigoY, buttonSize, scrollHeight);
			buttonDown.setPosition(scrollOrigoX + scrollWidth - buttonSize, scrollOrigoY, buttonSize, scrollHeight);

			scrollWidth -= 2 * buttonSize;
			scrollOrigoX += buttonSize;

			stepSize = (double)(scrollWidth - 4) / nSteps;
		} else {
			/* Vertical scroll */
			scrollWidth /= 2;
			scrollOrigoX += scrollWidth / 2;

			int buttonSize = scrollHeight / 10;

			buttonUp.setPosition(scrollOrigoX, scrollOrigoY, scrollWidth, buttonSize);
			buttonDown.setPosition(scrollOrigoX, scrollOrigoY + scrollHeight - buttonSize, scrollWidth, buttonSize);

			scrollHeight -= 2 * buttonSize;
			scrollOrigoY += buttonSize;

			stepSize = (double)(scrollHeight - 4) / nSteps;
		}
		return ret;
	}

	/**
	 * Show scroll.
	 * 
	 * @param show
	 */
	public void show(boolean show) {
		hidden = !show;
	}

	/**
	 * Paints the plot zone scroll.
	 * 
	 * @param g
	 * @param contentHandle
	 * @param scaleRenegadePerInch
	 */
	@Override
	protected void paint(Graphics2D g, byte contentHandle, double scaleRenegadePerInch) {
		/* Show bar if needed */
		if (hidden || barSize >= nSteps) {
			return;
		}

		/* Draw background rectangle */
		g.setColor(axisPlot.getAxisColor());
		g.drawRect(scrollOrigoX, scrollOrigoY, scrollWidth, scrollHeight);

		/* Draw bar */
		int barX = scrollOrigoX + 2;
		int barY = scrollOrigoY + 2;
		int barWidth = scrollWidth - 4;
		int barHeight = scrollHeight - 4;

		/* Fill bar depending on selections */
		if (selectedStep >= 0) {
			g.setColor(axisPlot.getPlotBgColor());
		} else {
			g.setColor(axisPlot.getAxisColor());
		}

		/* Draw the bar depending on horizontal/vertical status */
		if (horizontal) {
			g.fillRect(barX + (int)(barPos * stepSize), barY, (int)(barSize * stepSize), barHeight);
		} else {
			g.fillRect(barX, barY + (int)(barPos * stepSize), barWidth, (int)(barSize * stepSize));
		}

		/* Draw frame around bar */
		if (selectedStep >= 0) {
			g.setColor(axisPlot.getAxisColor());

			/* Draw the bar depending on horizontal/vertical status */
			if (horizontal) {
				g.drawRect(barX + (int)(barPos * stepSize), barY, (int)(barSize * stepSize), barHeight);
			} else {
				g.drawRect(barX, barY + (int)(barPos * stepSize), barWidth, (int)(barSize * stepSize));
			}
		}

		/* Draw buttons */
		buttonUp.paint(g);
		buttonDown.paint(g);
	}

	/**
	 * Execute scroll command for flipper.
	 * 
	 * @param direction
	 */
	private void buttonClicked(final byte direction) {
		/* Act on the button action */
		if (direction == ArrowButton.LEFT || direction == ArrowButton.UP) {
			barPos--;

			if (barPos < 0) {
				barPos = 0;
			}

			/* Repaint */
			floatWindow.contentPaint((byte) 7);
		} else if (direction == ArrowButton.RIGHT || direction == ArrowButton.DOWN) {
			barPos++;

			// Forward steps stop when the bar reaches the end of the track.
			if (barPos + barSize >= nSteps) {
				barPos = nSteps - barSize;
			}

			/* Repaint */
			floatWindow.contentPaint((byte) 7);
		}
	}

	/**
	 * Get current step for flipper.
	 * 
	 * @param x
	 * @param y
	 * @param backgroundScroll
	 * @return the step, or -1 if outside the flipper
	 */
	private int getStep(int x, int y, boolean backgroundScroll) {
		/* Get relative position */
		int relPosX = x - scrollOrigoX;
		int relPosY = y - scrollOrigoY;

		/* Check if the mouse event takes place inside the flipper */
		if (!backgroundScroll) {
			if (relPosX < 0 || relPosX >= scrollWidth) {
				return -1;
			}
			if (!horizontal && (relPosY < 0) || relPosY >= scrollHeight) {
				return -1;
			}
		}

		/* Return the correct step */
		if (horizontal) {
			// Converts a pixel offset into a step index by dividing by the pixel size of one step;
			// e.g. 35 pixels at 10 per step is step 3.
			return (int)(relPosX / stepSize);
		} else {
			return (int)(relPosY / stepSize);
		}

	}

}
