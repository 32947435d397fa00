/*
 * Floating plot window for the box plot. It keeps the FloatWindowSerie behaviour and changes only
 * the tree type it reports and the layer it creates, which is a BoxLayer.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.box;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.FloatWindowSerie;

public class FloatWindowBox extends FloatWindowSerie {

	public FloatWindowBox(AbstractPlotBaseWindow serie2d, PlotInit init, double left, double top, double right, double bottom) {
		super(serie2d, init, left, top, right, bottom);
	}

	public FloatWindowBox(RandomInputStream in, MapProperty ioList) throws IOException {
		super(in, ioList);
	}

	@Override
	public byte getTreeType() {
		return 22;
	}

	@Override
	public AbstractAxisLayer createLayer(PlotInit init, int type) {
		// New layers get no zone list or sub zone list, and the requested type becomes the
		// BoxLayer's subLayerType.
		return new BoxLayer(this, init, null, null, type);
	}
}
