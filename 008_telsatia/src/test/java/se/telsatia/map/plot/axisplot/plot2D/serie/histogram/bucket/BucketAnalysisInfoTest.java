/*
 * Runs BucketAnalysisInfo on two one-column matrices with five buckets and checks that the range
 * of the resulting BucketDataClass spans the smallest and largest values of both matrices.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.histogram.bucket;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;

public class BucketAnalysisInfoTest {

	/**
	 * Two matrices with values 1, 2 and 5, 6: the automatic range spans both, 1..6.
	 */
	@Test
	public void automaticRangeCoversAllMatrices() {
		MVmatrix first = new MVmatrix(new double[][] { { 1 }, { 2 } });
		MVmatrix second = new MVmatrix(new double[][] { { 5 }, { 6 } });
		Properties prop = new Properties();
		// Only the bucket count is given, so the minimum and maximum come from the data.
		prop.setProperty("buckets", "5");

		BucketDataClass buckets = (BucketDataClass) new BucketAnalysisInfo()
				.performAnalysis(ProgressManager.createEmpty(), new Object[] { first, second }, prop);
		// 1 comes from the first matrix and 6 from the second, so neither matrix alone gives both
		// bounds.
		assertEquals(1.0, buckets.getXmin(), 0.0);
		assertEquals(6.0, buckets.getXmax(), 0.0);
	}
}
