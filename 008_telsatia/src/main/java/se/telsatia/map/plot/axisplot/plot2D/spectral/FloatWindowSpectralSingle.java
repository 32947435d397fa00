/*
 * A FloatWindowSpectral that passes both constructors straight to the parent and changes only its
 * tree type code and hasZoneArray.
 */
package se.telsatia.map.plot.axisplot.plot2D.spectral;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;

public class FloatWindowSpectralSingle extends FloatWindowSpectral {
		
	public FloatWindowSpectralSingle(AbstractPlotBaseWindow parent,PlotInit init,double x,double y,double width,double height) {
		super(parent,init,x,y,width,height);
	}
	
	public FloatWindowSpectralSingle(RandomInputStream is, MapProperty properties) throws IOException {
		super(is, properties);
	}
	
	public byte getTreeType() {
		return 21;
	}
	
	/**
	 * Overrides the parent's zone array setting to false.
	 */
	protected boolean hasZoneArray() {
		return false;
	}
}
