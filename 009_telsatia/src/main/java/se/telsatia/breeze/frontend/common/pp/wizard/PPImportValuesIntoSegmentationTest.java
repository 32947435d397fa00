/*
 * Checks that importing a one-band, three-pixel frame cube into a measurement's segmentation adds
 * one property factor to the enclosing workflow and stores a value for each sample. The
 * measurement is placed under a group and a workflow, so the test can read the factor from the top
 * of that chain. Each sample's value is then read back for that factor.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.util.raw.FrameCube;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;
import se.telsatia.breeze.test.stubs.WorkflowWithoutIO;

public class PPImportValuesIntoSegmentationTest {

	@Test
	public void testImportValuesIntoSegmentation() {

		// One band, three pixels and one frame give three single-value spectra to sample from.
		FrameCube fc = new FrameCube(new BandCount(1), new PixelWidth(3), new FrameCount(1), DataSize.BYTE_1);
		// y is incremented after each call, so the values 1.0, 2.0 and 3.0 land at indices 0, 1
		// and 2.
		int y = 0;
		fc.setSpectrum(0, y++, new float[] { 1.0f });
		fc.setSpectrum(0, y++, new float[] { 2.0f });
		fc.setSpectrum(0, y++, new float[] { 3.0f });

		MeasurementWithoutIO measurementWithoutIO = new MeasurementWithoutIO();
		GroupWithoutIO groupWithoutIO = new GroupWithoutIO();
		groupWithoutIO.addChild(measurementWithoutIO);
		// The workflow is the object whose property factors are checked at the end, so the
		// measurement must be linked to it through the group.
		WorkflowWithoutIO cache = new WorkflowWithoutIO();
		cache.addChild(groupWithoutIO);

		RootSample rs = new RootSample();
		measurementWithoutIO.replaceRootSample(rs);

		Sample sample1 = new Sample();
		// Closed five-point path: the last point repeats the first.
		sample1.getSamplePath().setSelectionPath(new int[][] { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 }, { 0, 0 } });
		rs.addChild(sample1);
		
		Sample sample2 = new Sample();
		// Path spans x from 1 to 3; the repeated point (3, 1) is kept as written.
		sample2.getSamplePath().setSelectionPath(new int[][] { { 1, 0 }, { 3, 0 }, { 3, 1 }, { 3, 1 }, { 1, 0 } });
		rs.addChild(sample2);

		// No method is called on importData; the assertions below depend on the constructor itself
		// having added the factor and written the sample values.
		PPImportValuesIntoSegmentation.ImportFromImageFile importData = new PPImportValuesIntoSegmentation.ImportFromImageFile(
				BreezeProgressManager.createEmpty(), measurementWithoutIO, new FrameCube.FrameCubeRawFile(fc), true, 1);

		
		MatcherAssert.assertThat(cache.getPropertyFactors().size(), Matchers.is(1));
		PropertyFactor pp = cache.getPropertyFactors().get(0);
		
		MatcherAssert.assertThat(sample1.getSampleValues().getValue(pp), Matchers.is(1.0f));
		// The expected 2.5 is the mean of 2.0 and 3.0, two of the three values written above.
		MatcherAssert.assertThat(sample2.getSampleValues().getValue(pp), Matchers.is(2.5f));

		
	}
}
