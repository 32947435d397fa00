/*
 * Base window for 3D plots that keeps the z-axis label itself and passes the other axes on to the
 * base window. It saves and restores that label under the key "zlabel", after the base window's
 * own properties.
 */
package se.telsatia.map.plot.axisplot.plot3D;

import java.awt.Font;
import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.windows.FloatTextWindow;

/**
 * Property for the basewindow of 3d-plots
 */
public abstract class Abstract3dPlotBaseWindow extends AbstractPlotBaseWindow {
	private FloatTextWindow labelZ;

	/**
	 * Constructor
	 * 
	 * @param plot
	 * @param data
	 */
	public Abstract3dPlotBaseWindow(final Plot_GUI plot,
			final PlotInit data) {
		super(plot, data);
		// The label is created up front, so getLabelWindow for the z-axis normally finds one
		// without creating it.
		labelZ = new FloatTextWindow(new Font("SansSerif", Font.BOLD, 25));
	}

	/**
	 * Constructor: read from inputstream
	 * 
	 * @param in
	 * @param prop
	 * @throws IOException
	 */
	public Abstract3dPlotBaseWindow(final RandomInputStream in,
			final MapProperty prop) throws IOException {
		super(in, prop);
		// Reads the label under the same key SaveProperty writes, after the base fields, so the
		// read order mirrors the save order.
		labelZ = (FloatTextWindow) prop.resolveNodeFromName(in, "zlabel");
	}

	@Override
	protected void addLabelWindow(final byte axis, final FloatTextWindow label) {
		// do nothing. Labels are already created.
	}

	@Override
	public FloatTextWindow getLabelWindow(final byte axis, final boolean create) {
		// axis 2 is the z-axis
		if (axis == 2) {
			// Builds a new label only when the caller asks to create one and none exists;
			// otherwise the result may be null.
			if (create && labelZ == null) {
				labelZ = new FloatTextWindow(new Font("SansSerif", Font.BOLD,
						25));
			}
			return labelZ;
		}
		return super.getLabelWindow(axis, create);
	}

	@Override
	public void SaveProperty(final RandomOutputStream out) throws IOException {
		super.SaveProperty(out);
		out.writePropertyNode("zlabel", labelZ);
	}
}
