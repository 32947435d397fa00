/*
 * Creates the cube 3D plot window. The plotting constructor builds a FloatWindowCube3D, registers
 * it as the floating plot window and gives it the init's title; the stream constructor restores
 * the window from saved data. Properties reuse Scatter3DProperties.
 */
package se.telsatia.map.plot.axisplot.plot3D.cube3D;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.window.AbstractWindowProperties;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.plot3D.Abstract3dPlotBaseWindow;
import se.telsatia.map.plot.axisplot.plot3D.scatter3D.properties.Scatter3DProperties;

public class Cube3D extends Abstract3dPlotBaseWindow {

	public Cube3D(Plot_GUI parent_GUI, PlotInit init) {
		super(parent_GUI,init);

		try {
			// The four fractions place the rendering window from 0.1 to 0.9 of the owner's width
			// and height.
			FloatWindowCube3D plotWindow=new FloatWindowCube3D(this,init,0.1,0.1,0.9,0.9); //this is the plot window with the rendering
			floatPlotWindow=plotWindow;
			addWindow(floatPlotWindow,0,4);
			plotWindow.setTitle(init.title);

		} catch (Exception ex) {
			// Failures are logged and shown in a dialog, so the constructor still returns
			// normally.
			ErrorHandler.logAndShowEvinceErrorDialogForException(ex);
		}
	}

	public Cube3D(RandomInputStream in, MapProperty property)
			throws IOException {
		super(in, property);
	}

	@Override
	public byte getTreeType()
	{
		return 15;
	}

	@Override
	protected AbstractWindowProperties createProperties()
	{
		return new Scatter3DProperties(this);
	}

	@Override
	protected String getDefaultTitle()
	{
		return "Cube 3D";
	}

	@Override
	protected String getHelpID()
	{
		return "evinceCube3d";
	}
}
