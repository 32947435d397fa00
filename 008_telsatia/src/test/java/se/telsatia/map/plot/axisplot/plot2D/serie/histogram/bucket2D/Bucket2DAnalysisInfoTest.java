package se.telsatia.map.plot.axisplot.plot2D.serie.histogram.bucket2D;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;

public class Bucket2DAnalysisInfoTest {

	/**
	 * Pairs (x, y) of bands 1 and 2 with x limits 0..10 from the script: the y range still comes
	 * from the data, 0..5, so ten x buckets give five y buckets.
	 */
	@Test
	public void scriptXLimitsKeepTheYRangeOfTheData() throws Exception {
		new Main_GUI(false);
		ProgressManager pm = ProgressManager.createEmpty();
		Project_GUI project = Project_GUI.createNewProject(false, "Test");
		// four pixels of a 2x2 image, with two bands each
		MVmatrix image = new MVmatrix(new double[][] { { 1, 0 }, { 4, 2 }, { 6, 3 }, { 9, 5 } });
		image.setFoldN(2);
		DataSet dataSet = project.getOrCreatePrimaryCase().importCaseFromMatrix(image, project, pm, 1);
		Properties prop = new Properties();
		prop.setProperty("buckets", "10");
		prop.setProperty("min", "0");
		prop.setProperty("max", "10");
		prop.setProperty("xindex", "1");
		prop.setProperty("yindex", "2");

		Bucket2DDataClass buckets = (Bucket2DDataClass) new Bucket2DAnalysisInfo().performAnalysis(pm,
				new Object[] { dataSet.getMatrix(0) }, prop);
		assertEquals(5, buckets.getYBuckets());
	}
}
