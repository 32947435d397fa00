package se.telsatia.map.plot.axisplot.plot2D.serie.histogram.bucket;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;

public class BucketDataClassTest {

	/**
	 * Ten buckets over 0..1 hold 0.15, 0.25 and 0.85, 0.95: a value in the last bucket extends
	 * the selection over its own peak, from the valley up to the end of the range.
	 */
	@Test
	public void selectionInTheLastBucketTakesItsPeak() {
		double[] values = { 0.15, 0.25, 0.85, 0.95 };
		double[][] rows = new double[values.length][1];
		double[] buckets = new double[10];
		for (int i = 0; i < values.length; i++) {
			rows[i][0] = values[i];
			// The bucket is the value times ten, rounded down: 1, 2, 8 and 9.
			buckets[(int) (values[i] * 10)]++;
		}
		BucketDataClass histogram = new BucketDataClass(List.<AbstractDataMatrix>of(new MVmatrix(rows)), buckets);
		// The values run from 0 to 1 and so do the buckets, so the ten buckets are a tenth wide.
		histogram.setLimits(0, 1, 0, 1);
		InteractionArray selection = new InteractionArray(null, 0, values.length);
		// Index 3 is 0.95 in bucket 9. The selection may reach 0.85 in bucket 8, but not cross the
		// empty buckets 3 to 7.
		histogram.extendSelection(new int[] { 3 }, selection);
		assertEquals("[false, false, true, true]", java.util.Arrays.toString(new boolean[] { selection.get(0),
				selection.get(1), selection.get(2), selection.get(3) }));
	}
}
