/*
 * Base for 3D plot layers. It adds a show-lines flag and a perspective setting (an enabled flag
 * plus two numbers) to the shared axis-layer state, which is built either from plot setup data or
 * read from a stream.
 */
package se.telsatia.map.plot.axisplot.plot3D;

import com.jogamp.opengl.GL2;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.LeafList;

public abstract class Abstract3DLayer extends AbstractAxisLayer {
	private boolean perspectiveSize = false;
	private double perspectiveMin = 1;
	private double perspectiveMax = 1;
	private boolean showlines;

	public Abstract3DLayer(final AbstractAxisPlot basewin,
			final PlotInit plotInit, final LeafList xdata,
			final LeafList ydata, final int id) {
		super(plotInit, basewin, xdata, ydata, id);
		showlines = false;
	}

	public Abstract3DLayer(final RandomInputStream in,
			final MapProperty baseproperty) throws IOException {
		super(in, baseproperty);
	}

	/**
	 * Does nothing in this class; subclasses may override it.
	 */
	public void beginLines(final GL2 gl) {
	}

	/**
	 * Copies the second and third arguments of the last setPerspective call into minMax[0] and
	 * minMax[1] (1 and 1 by default), so minMax needs at least two slots, and returns the enabled
	 * flag.
	 */
	public boolean getPerspective(final double[] minMax) {
		minMax[0] = perspectiveMin;
		minMax[1] = perspectiveMax;
		return perspectiveSize;
	}

	public boolean isShowLines() {
		return showlines;
	}

	public void setPerspective(final boolean enabled, final double fov,
			final double zNear) {
		perspectiveSize = enabled;
		perspectiveMin = fov;
		perspectiveMax = zNear;
	}

	@Override
	public void setShowLines(final boolean v) {
		showlines = v;
	}
}
