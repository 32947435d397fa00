/*
 * Builds a HistogramClass by hand, with bins of ZoneLeaf stubs that report fixed values. It writes
 * the private count and mean by reflection and invokes the private calculateStatistics. It then
 * checks the median, standard deviation and skew for the values 1..6 and 1..5.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.histogram;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import se.telsatia.map.plot.axisplot.ZoneLeaf;

public class HistogramClassTest {

	/** Binned values 1..n, two to a bin, with the count and mean the binning leaves behind. */
	private static HistogramClass binned(int n) throws Exception {
		HistogramClass histogram = new HistogramClass(null, true);
		// There are (n + 1) / 2 bins, so an odd n leaves the last bin with one value: n = 5 gives
		// the bins {1, 2}, {3, 4} and {5}.
		histogram.setSize((n + 1) / 2);
		for (int b = 0; b < histogram.size(); b++) {
			List<ZoneLeaf> bin = new ArrayList<>();
			for (int v = 2 * b + 1; v <= Math.min(2 * b + 2, n); v++) {
				double value = v;
				bin.add(new ZoneLeaf(null, (byte) 0, v - 1, 0, null) {
					@Override
					public double getValue(byte axis) {
						return value;
					}
				});
			}
			histogram.set(b, new ArrayList<>(bin));
		}
		set(histogram, "number", n);
		set(histogram, "mean", (n + 1) / 2.0);
		// The count and the mean of 1..n, (n + 1) / 2 (3.5 for n = 6), are written before the
		// private statistics method runs.
		Method statistics = HistogramClass.class.getDeclaredMethod("calculateStatistics");
		statistics.setAccessible(true);
		statistics.invoke(histogram);
		return histogram;
	}

	private static void set(HistogramClass histogram, String name, double value) throws Exception {
		Field field = HistogramClass.class.getDeclaredField(name);
		field.setAccessible(true);
		field.setDouble(histogram, value);
	}

	/** Every value counts once whichever bin holds it: median, SD and skew of 1..6 and 1..5. */
	@Test
	public void statisticsCountEveryValueOnce() throws Exception {
		HistogramClass six = binned(6);
		assertEquals(3.5, six.getMedian(), 1e-9);
		// For 1..6 the squared deviations from 3.5 sum to 17.5, and 17.5 over 6 is 35/12.
		assertEquals(Math.sqrt(35.0 / 12), six.getSd(), 1e-9);
		assertEquals(0, six.getSkew(), 1e-9);
		HistogramClass five = binned(5);
		assertEquals(3, five.getMedian(), 1e-9);
		// For 1..5 the squared deviations from 3 sum to 10, and 10 over 5 is 2.
		assertEquals(Math.sqrt(2), five.getSd(), 1e-9);
	}
}
