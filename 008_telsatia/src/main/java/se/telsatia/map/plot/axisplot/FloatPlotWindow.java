/*
 * Base for floating plot windows that hold the current rubberband. When built with a plot layout,
 * the window registers itself as its own mouse-wheel listener. setRubberband moves the active flag
 * from the old rubberband to the new one, and cleanUpChild drops the reference.
 */
package se.telsatia.map.plot.axisplot;

import java.awt.Cursor;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JToolBar;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband;
import se.telsatia.map.plot.axisplot.windows.FloatMainWindow;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

/**
 * 
 * A simple floating frame that can contain a plot layout
 * 
 */
public abstract class FloatPlotWindow extends FloatMainWindow implements MouseWheelListener, InteractionInterface {
	protected AbstractRubberband rubberband; // Currently used rubberband

	public FloatPlotWindow(AbstractPlotLayout aPlot, double aX, double aY, double aWidth, double aHeight) {
		super(true, aPlot, aX, aY, aWidth, aHeight, true);
		init(aPlot);
	}

	public FloatPlotWindow(RandomInputStream stream, MapProperty globalDefaults) throws IOException {
		super(stream, globalDefaults);
		// Uses the plot field filled by the superclass stream constructor.
		init(plot);
	}

	@Override
	public boolean doInteraction(InteractionInterface from) {
		// This window never takes part in an interaction.
		return false;
	}

	@Override
	public void finishInteraction() {
		// Repaints the content with code 1.
		contentPaint((byte) 1);
	}

	public int getHandWidth() {
		// A fixed width of 6, which AxisPlotRubberband passes to RubberbandNormal.
		return 6;
	}

	@Override
	public ImageIcon getIcon(byte anIcon) {
		if (plot != null) {
			return plot.getIcon(anIcon);
		}
		return null;
	}

	public AbstractRubberband getRubberband() {
		return rubberband;
	}

	@Override
	public void getToolbars(Vector<JToolBar> toolbars) {
	}

	public void setRubberband(AbstractRubberband aRubber) {
		// The old rubberband is deactivated and the cursor reset before the new one is activated;
		// passing null only clears.
		if (rubberband != null) {
			rubberband.setActive(false);
			setCursor(Cursor.getDefaultCursor());
		}
		if (aRubber != null) {
			aRubber.setActive(true);
		}
		rubberband = aRubber;

	}

	@Override
	public String toString() {
		if (plot != null) {
			return plot + " Window";
		}
		return "Window";
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		rubberband = null;
	}

	/**
	 * Creates the base image at the window's current size. Subclasses may
	 * override this.
	 * 
	 */
	protected BufferedImage createBaseImage() {
		return new BufferedImage((int) getTryWidth(), (int) getTryHeight(), BufferedImage.TYPE_INT_RGB);
	}

	protected void init(AbstractPlotLayout aPlot) {
		// The wheel listener is registered only when a plot layout exists.
		if (aPlot != null) {
			addMouseWheelListener(this);
		}
	}

}
