/*
 * Top-level window for a line plot. When created from a PlotInit, it marks the init as a range
 * plot, builds either a stacked FloatWindowSpectral or a FloatWindowSpectralSingle, and registers
 * it as the window's axis plot. The stream constructor restores a saved window through the parent.
 */
package se.telsatia.map.plot.axisplot.plot2D.spectral;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.window.AbstractWindowProperties;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.plot2D.spectral.properties.SpectralProperties;

public class Spectral2D extends AbstractPlotBaseWindow{

	public Spectral2D(Plot_GUI parent,PlotInit init, boolean stacked) {
		super(parent,init);
		// Any exception while building the inner plot is logged and shown in a dialog instead of
		// being thrown. The window then stays without a registered axis plot.
		try{
			init.range_plot=true;
			FloatWindowSpectral floatSpectral;
			// The stacked flag alone chooses the class. Both use the same relative bounds of 0.1,
			// 0.1, 0.9, 0.9.
			if(stacked){
				floatSpectral=new FloatWindowSpectral(this,init,0.1,0.1,0.9,0.9);
			}else{
				floatSpectral=new FloatWindowSpectralSingle(this,init,0.1,0.1,0.9,0.9);
			}
			floatPlotWindow=floatSpectral;
			addWindow(floatPlotWindow,0,4);
			floatSpectral.setTitle(init.title);
			floatSpectral.setLabel((byte) 0,"Line");
		}catch (Exception ex) {
			ErrorHandler.logAndShowEvinceErrorDialogForException(ex);
		}
	}
	
	public byte getTreeType() {
		return 3;
	}
	
	public Spectral2D(RandomInputStream is, MapProperty properties) throws IOException {
		super(is, properties);
	}
	
	protected AbstractWindowProperties createProperties() {
		return new SpectralProperties(this);
	}
	@Override
	protected String getDefaultTitle() {
		return "Line";
	}

	@Override
	protected String getHelpID() {
		return "evinceSpectral";
	}

}
