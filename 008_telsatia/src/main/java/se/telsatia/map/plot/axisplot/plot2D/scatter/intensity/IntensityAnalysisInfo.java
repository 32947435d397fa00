/*
 * Provides the density analysis for 2D scatter plots. It reuses the histogram bucketing of
 * `IntensityHistogramPlot` to get the density range. It converts percent thresholds to densities
 * and collects the primary index of each point that falls inside. The indexes are returned
 * one-based as `Double` values.
 */
package se.telsatia.map.plot.axisplot.plot2D.scatter.intensity;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.model.analysis.AbstractAnalysisInfo;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.AbstractDensityField;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot2D.scatter.Scatter2D;

/**
 * Analysis that returns the one-based indexes of all points of a 2D scatter
 * plot whose density lies between a min and a max threshold given in percent.
 */
public class IntensityAnalysisInfo extends AbstractAnalysisInfo {

	public IntensityAnalysisInfo() {
	}

	@Override
	public Object performAnalysis(final ProgressManager pm, Object[] param, Properties properties) {
		// The parameters must come in the order scatter plot, minimum percent, maximum percent,
		// which `supportParam` checks before this runs.
		Scatter2D scatter = (Scatter2D) param[0];

		Double minThresholdPer = ((Double) param[1]);
		Double maxThresholdPer = ((Double) param[2]);
		// `n` serves both as the number of histogram buckets and as the divisor that turns percent
		// into a fraction.
		int n = 100;
		AbstractAxisPlot window = (AbstractAxisPlot) scatter.getMainWindow();

		int[] histogram = new int[n];
		// Only the density range is used here; the bucket counts filled into `histogram` are
		// ignored.
		double[] resArray = IntensityHistogramPlot.doBucketingAlgorithm(window, histogram);
		double min = resArray[0];
		double max = resArray[1];
		// Percent to density: with min 0, max 10 and 50 percent, the result is 50 / 100 * 10
		// + 0 = 5.0. No offset is applied, as in
		// IntensityHistogramPlot.getMinThresholdReal.
		double minThreshold = ((double) minThresholdPer) / n * (max - min) + min;
		double maxThreshold = ((double) maxThresholdPer) / n * (max - min) + min;
		List indexes = new ArrayList();
		int len = window.getLayerCount();
		for (int p = 0, pp = len; p < pp; p++) {
			AbstractAxisLayer layer = window.getLayer(p);
			AbstractDensityField df = layer.calcDensity();
			List l = layer.getRootList();
			for (int d = 0; d < l.size(); d++) {
				ZoneLeaf zl = (ZoneLeaf) l.get(d);
				double value = df.getDensityAt(zl);
				// Both bounds are inclusive, so a point whose density equals a threshold is
				// returned.
				if (value >= minThreshold && value <= maxThreshold) {
					indexes.add(Integer.valueOf(zl.getPrimaryIndex()));
				}
			}
		}
		Double[] ret = new Double[indexes.size()];
		for (int i = 0; i < indexes.size(); i++) {
			// Indexes are shifted to one-based values; a point with primary index 0 becomes 1.0.
			ret[i] = Double.valueOf(((Integer) indexes.get(i)).intValue() + 1);
		}
		return ret;
	}

	@Override
	public boolean supportParam(Object[] params) {
		// At least three parameters are required, and extra ones are ignored.
		return params.length > 2 && params[0] instanceof Scatter2D && params[1] instanceof Double
				&& params[2] instanceof Double;
	}

	@Override
	public String toString() {
		return "Density";
	}

}
