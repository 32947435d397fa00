/*
 * Supplies a spectral description zone for plot layouts, offered only for data matrices that
 * report themselves foldable; createDesc builds a PlotZoneSpectral for the given tree node and
 * index.
 */
package se.telsatia.image.plot.info;

import se.telsatia.image.plot.PlotZoneSpectral;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.plot.axisplot.windows.PlotZone;
import se.telsatia.map.plot.layout.AbstractDescInfo;

public class SpectralDescInfo extends AbstractDescInfo {
	@Override
	public PlotZone createDesc(DataTreeInterface dti, int index) {
		return new PlotZoneSpectral(1, 0.5, dti, index);
	}

	@Override
	protected void cleanUpChild() {
	}

	@Override
	public boolean supportData(DataTreeInterface dti) {
		// Any node that is not a data matrix is rejected outright.
		if (dti instanceof AbstractDataMatrix) {
			return ((AbstractDataMatrix) dti).isFoldable();
		}
		return false;
	}
}
