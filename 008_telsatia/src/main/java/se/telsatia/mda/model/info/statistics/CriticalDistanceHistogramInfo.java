/*
 * Configures the critical-distance statistic for histogram plots: only the x entry is included, x
 * is reported as the base axis, the combo axis index is 0, and only FloatWindowHistogram data is
 * accepted.
 */
package se.telsatia.mda.model.info.statistics;

import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.plot.axisplot.plot2D.serie.histogram.FloatWindowHistogram;

public class CriticalDistanceHistogramInfo extends CriticalDistanceInfo {

	public CriticalDistanceHistogramInfo() {
		super(new boolean[] { true, false, false });
	}

	@Override
	protected byte getComboAxisIndex() {
		return 0;
	}

	@Override
	protected boolean isBaseX() {
		return true;
	}

	@Override
	protected boolean supportDti(DataTreeInterface dti) {
		return dti instanceof FloatWindowHistogram;
	}
}
