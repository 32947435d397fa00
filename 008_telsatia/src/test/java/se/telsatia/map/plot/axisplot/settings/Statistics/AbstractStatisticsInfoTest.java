/*
 * Builds an AbstractSerieLayer stub whose leaf iterator yields one ZoneArray of four y values. It
 * checks that calculateMeanAndVariance counts four points from that single leaf and gets the x and
 * y means and spreads.
 */
package se.telsatia.map.plot.axisplot.settings.Statistics;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.LeafList;
import se.telsatia.map.plot.axisplot.ZoneArray;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot2D.serie.AbstractSerieLayer;
import se.telsatia.map.plot.axisplot.plot2D.serie.statistic.LimitsSerieStatisticInfo;

public class AbstractStatisticsInfoTest {

	@Test
	public void arrayLeafIsCountedOncePerPoint() {
		final double[] y = { 1, 2, 3, 4 };
		AbstractSerieLayer layer = new AbstractSerieLayer(null, new PlotInit(null), null, null, 0, "t") {
			@Override
			protected void init() {
			}

			@Override
			protected void InitLayer() {
			}

			@Override
			protected void InitLayerChild() {
			}

			@Override
			public AbstractAxisLayer createSubLayer(LeafList l, int n, PlotInit p) {
				return null;
			}

			@Override
			public Iterator<ZoneLeaf> getLeafIterator() {
				// One array leaf stands for four points; only the child count and the indexed
				// value are overridden.
				ZoneLeaf array = new ZoneArray(this, 0) {
					@Override
					public int getNoChildren() {
						return y.length;
					}

					@Override
					public double getValue(int index, byte dataID) {
						return y[index];
					}
				};
				return Arrays.asList(array).iterator();
			}
		};
		LimitsSerieStatisticInfo info = new LimitsSerieStatisticInfo();
		// The returned count is four, one per child of the array, not one for the leaf.
		assertEquals(4, info.calculateMeanAndVariance(layer));
		// x is 0, 1, 2, 3 and y is 1, 2, 3, 4: mean 1.5 and 2.5, both with spread sqrt(5/3)
		assertEquals(1.5, info.xMean, 1e-9);
		assertEquals(2.5, info.yMean, 1e-9);
		// The variance fields are compared with a square root: the squared deviations 2.25 + 0.25
		// + 0.25 + 2.25 = 5, over n - 1 = 3.
		assertEquals(Math.sqrt(5.0 / 3), info.xVariance, 1e-9);
		assertEquals(Math.sqrt(5.0 / 3), info.yVariance, 1e-9);
	}
}
