/*
 * Hamcrest assertions for tests on recorded measurements. The single-measurement checks look at
 * files on disk (xml, raw data and header, thumbnail, prediction raw and header), header pixel
 * width and frame count, metadata values, references, samples and descriptor values. Each
 * group-level variant loops over a copy of the group's child list and applies the matching single
 * check to every child. assertMeasurements chains four group checks into one call. The assertRaw
 * overloads compare the frames of two raw files through AssertFrame, either with its own tolerance
 * or with a given percent.
 */
package se.telsatia.breeze.test.asserts;

import java.util.ArrayList;
import java.util.Map;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;

import se.telsatia.breeze.common.entry.measurement.MeasurementFileLocation;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorHolder;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.test.asserts.AssertCloseTo;
import se.telsatia.breeze.common.util.test.asserts.AssertFrame;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;

public class AssertMeasurement {


	/**
	 * Checks the xml, raw, raw header and thumbnail files exist; references and prediction files
	 * are not checked.
	 */
	public static void assertMeasurementHasAllFiles_noReferences_noPrediction(Measurement measurement) {
		MatcherAssert.assertThat("measurement has xml file", measurement.getXml().exists());
		MatcherAssert.assertThat("measurement has raw file", new MeasurementFileLocation.Raw().file(measurement).exists());
		MatcherAssert.assertThat("measurement has raw header file", new MeasurementFileLocation.Raw().header(measurement).exists());
		MatcherAssert.assertThat("measurement has thumbnail file", measurement.getThumbnailFile().exists());
	}

	/**
	 * The same file checks as above, plus hasReferences must be true.
	 */
	public static void assertMeasurementHasAllFiles_noPrediction(Measurement measurement) {
		MatcherAssert.assertThat("measurement has xml file", measurement.getXml().exists());
		MatcherAssert.assertThat("measurement has raw file", new MeasurementFileLocation.Raw().file(measurement).exists());
		MatcherAssert.assertThat("measurement has raw header file", new MeasurementFileLocation.Raw().header(measurement).exists());
		MatcherAssert.assertThat("measurement has thumbnail file", measurement.getThumbnailFile().exists());
		MatcherAssert.assertThat("measurement has all files", measurement.hasReferences());
	}

	/**
	 * Raw data files are not checked here; the xml, thumbnail, references and both prediction
	 * files must exist.
	 */
	public static void assertMeasurementHasAllFiles_onlyPrediction(Measurement measurement) {
		MatcherAssert.assertThat("measurement has xml file", measurement.getXml().exists());
		MatcherAssert.assertThat("measurement has thumbnail file", measurement.getThumbnailFile().exists());
		MatcherAssert.assertThat("measurement has all files", measurement.hasReferences());
		MatcherAssert.assertThat("measurement has all files", measurement.getPredictionRawFile().exists());
		MatcherAssert.assertThat("measurement has all files", measurement.getPredictionHdrFile().exists());
	}

	/**
	 * The strictest file check: it combines the raw file checks with the reference and prediction
	 * file checks.
	 */
	public static void assertMeasurementHasAllFiles(Measurement measurement) {
		MatcherAssert.assertThat("measurement has xml file", measurement.getXml().exists());
		MatcherAssert.assertThat("measurement has raw file", new MeasurementFileLocation.Raw().file(measurement).exists());
		MatcherAssert.assertThat("measurement has raw header file", new MeasurementFileLocation.Raw().header(measurement).exists());
		MatcherAssert.assertThat("measurement has thumbnail file", measurement.getThumbnailFile().exists());
		MatcherAssert.assertThat("measurement has all files", measurement.hasReferences());
		MatcherAssert.assertThat("measurement has all files", measurement.getPredictionRawFile().exists());
		MatcherAssert.assertThat("measurement has all files", measurement.getPredictionHdrFile().exists());
	}

	/**
	 * Checks the same conditions as the onlyPrediction variant above.
	 */
	public static void assertMeasurementHasAllFiles_noRaw(Measurement measurement) {
		MatcherAssert.assertThat("measurement has xml file", measurement.getXml().exists());
		MatcherAssert.assertThat("measurement has thumbnail file", measurement.getThumbnailFile().exists());
		MatcherAssert.assertThat("measurement has all files", measurement.hasReferences());
		MatcherAssert.assertThat("measurement has all files", measurement.getPredictionRawFile().exists());
		MatcherAssert.assertThat("measurement has all files", measurement.getPredictionHdrFile().exists());
	}

	public static void assertMeasurementsHasCorrectPixelsAndFrames(Group group, PixelWidth pixels, FrameCount frames) {
		// Iterates over a new ArrayList copy of the group's children rather than the group's own
		// list, as every group loop here does.
		for (Measurement measurement : new ArrayList<Measurement>(group.getChildList())) {
			assertMeasurementHasCorrectPixelsAndFrames(measurement, pixels, frames);
		}
	}
	
	/**
	 * Compares the raw header against the expected values with equalTo, so the result rests on
	 * PixelWidth and FrameCount equality. The message is prefixed with the measurement name and
	 * uid.
	 */
	public static void assertMeasurementHasCorrectPixelsAndFrames(Measurement measurement, PixelWidth pixels, FrameCount frames) {
		RawFile rawFile = measurement.rawFile();
		String text = measurement.getName() + "(" + measurement.getUid() + ") hdr file ";
		MatcherAssert.assertThat(text + "pixels", rawFile.header().pixelWidth(), CoreMatchers.equalTo(pixels));
		MatcherAssert.assertThat(text + "frames", rawFile.header().frameCount(), CoreMatchers.equalTo(frames));
	}

	public static void assertMeasurementsHasCorrectMetadataPixelsAndFrames(Group group, PixelWidth pixels, FrameCount frames) {
		for (Measurement measurement : new ArrayList<Measurement>(group.getChildList())) {
			assertMeasurementHasCorrectMetadataPixelsAndFrames(measurement, pixels, frames);
		}
	}
	
	/**
	 * Metadata is held as strings and parsed with Integer.valueOf, so a missing or non-numeric
	 * value throws NumberFormatException instead of failing an assertion. For example,
	 * "PixelsPerLine" of "384" matches a PixelWidth whose value is 384.
	 */
	private static void assertMeasurementHasCorrectMetadataPixelsAndFrames(Measurement measurement, PixelWidth pixels, FrameCount frames) {
		String propPixelsPerLine = measurement.getMetaValue("PixelsPerLine");
		String propFrames = measurement.getMetaValue("Frames");

		MatcherAssert.assertThat(measurement.getUid() + " metadata pixels", Integer.valueOf(propPixelsPerLine), CoreMatchers.equalTo(Integer.valueOf(pixels.value)));
		MatcherAssert.assertThat(measurement.getUid() + " metadata frames", Integer.valueOf(propFrames), CoreMatchers.equalTo(Integer.valueOf(frames.value)));
	}

	public static void assertMeasurementsHasPixelsAndFrames(Group group) {
		for (Measurement measurement : new ArrayList<Measurement>(group.getChildList())) {
			assertMeasurementHasPixelsAndFrames(measurement);
		}
	}

	/**
	 * Only requires the header pixel width and frame count to be above zero; exact values are
	 * checked by assertMeasurementHasCorrectPixelsAndFrames.
	 */
	private static void assertMeasurementHasPixelsAndFrames(Measurement measurement) {
		RawFile rawFile = measurement.rawFile();
		MatcherAssert.assertThat(measurement.getUid() + " has header file pixels", rawFile.header().pixelWidth().value > 0);
		MatcherAssert.assertThat(measurement.getUid() + " has header file frames", rawFile.header().frameCount().value > 0);
	}

	public static void assertMeasurementsHasWhiteAndDarkReference(Group group) {
		for (Measurement measurement : new ArrayList<Measurement>(group.getChildList())) {
			assertMeasurementHasHasWhiteAndDarkReference(measurement);
		}
	}

	/**
	 * Relies only on hasReferences; the next check tests each reference kind on its own.
	 */
	public static void assertMeasurementHasHasWhiteAndDarkReference(Measurement measurement) {
		MatcherAssert.assertThat("measurement " + measurement.toString() + " has not all references", measurement.hasReferences());
	}

	public static void assertMeasurementsHasWhiteAndAllDarkReference(Group group) {
		for (Measurement measurement : new ArrayList<Measurement>(group.getChildList())) {
			assertMeasurementHasHasWhiteAndAllDarkReference(measurement);
		}
	}

	/**
	 * Four separate assertions, so a failure names which of the dark, dark after, dark wr or white
	 * reference is empty.
	 */
	public static void assertMeasurementHasHasWhiteAndAllDarkReference(Measurement measurement) {
		MatcherAssert.assertThat("measurement " + measurement.toString() + " has no dark reference", !measurement.darkReference().isEmpty());
		MatcherAssert.assertThat("measurement " + measurement.toString() + " has no dark after reference", !measurement.darkReferenceAfter().isEmpty());
		MatcherAssert.assertThat("measurement " + measurement.toString() + " has no dark wr reference", !measurement.darkReferenceWr().isEmpty());
		MatcherAssert.assertThat("measurement " + measurement.toString() + " has no white reference", !measurement.whiteReference().isEmpty());
	}

	public static void assertMeasurementsHasNoReferences(Group group) {
		for (Measurement measurement : new ArrayList<Measurement>(group.getChildList())) {
			assertMeasurementHasHasNoReference(measurement);
		}
	}

	public static void assertMeasurementsHasAllFiles_noPrediction(Group group) {
		for (Measurement measurement : new ArrayList<Measurement>(group.getChildList())) {
			assertMeasurementHasAllFiles_noPrediction(measurement);
		}
	}

	/**
	 * The opposite of assertMeasurementHasHasWhiteAndDarkReference: hasReferences must be false.
	 */
	private static void assertMeasurementHasHasNoReference(Measurement measurement) {
		MatcherAssert.assertThat("measurement " + measurement.toString() + " has no references", !measurement.hasReferences());
	}

	/**
	 * Measurements without data are skipped, so they may have any number of samples.
	 */
	public static void assertOneSampleInEveryMeasurementWithData(Group group) {
		for (Measurement measurement : new ArrayList<>(group.getChildList())) {
			if (measurement.hasData()) {
				assertOneSampleInMeasurement(measurement);
			}
		}
	}

	/**
	 * Requires exactly one child, then casts it to BasicSample, so a child of another type throws
	 * ClassCastException.
	 */
	public static void assertOneSampleInMeasurement(Measurement measurement) {
		MatcherAssert.assertThat("measurement has one sample", measurement.getChildList().size(), CoreMatchers.equalTo(Integer.valueOf(1)));
		MatcherAssert.assertThat("sample has name", ((BasicSample) measurement.getChildList().get(0)).getName(), CoreMatchers.notNullValue());
	}

	public static void assertMeasurementsHasRawData(Group group) {
		for (Measurement measurement : new ArrayList<Measurement>(group.getChildList())) {
			// Uses hasData rather than checking the raw file on disk, despite the message.
			MatcherAssert.assertThat("measurement has raw file", measurement.hasData());
		}
	}

	public static void assertMeasurementsHasPredictedData(Group group) {
		for (Measurement measurement : new ArrayList<>(group.getChildList())) {
			MatcherAssert.assertThat("measurement has result file", measurement.getPredictionRawFile().exists());
			MatcherAssert.assertThat("measurement has result header file", measurement.getPredictionHdrFile().exists());
		}
	}

	/**
	 * First compares the counts from getSamples(1), then walks both sample trees from the root.
	 */
	public static void assertMeasurementsHasEqualSampleDescriptorValues(Measurement measurement0, Measurement measurement1) {
		MatcherAssert.assertThat("Number of samples does not agree", measurement0.getSamples(1).size(),
				CoreMatchers.equalTo(measurement1.getSamples(1).size()));
		
		assertEqualSampleDescriptorValues(measurement0.getRootSample(), measurement1.getRootSample());
	}


	/**
	 * Recursive: for each descriptor in sample1, the result under the same key in sample2 is
	 * compared within 0.001. Descriptors that exist only in sample2 are never visited.
	 */
	private static void assertEqualSampleDescriptorValues(Sample sample1, Sample sample2) {

		DescriptorHolder dh1 = sample1.getDescriptorHolder();
		DescriptorHolder dh2 = sample2.getDescriptorHolder();

		for (Map.Entry<String, FunctionResult> e : dh1.entrySet()) {
			FunctionResult fr1 = e.getValue();
			FunctionResult fr2 = dh2.getFunctionResult(e.getKey());

			AbstractBreezeFunction function = fr1.getFunction();
			
			// Builds a message of the form "Measurement <uid>, Descriptor <name> (<node text>)" so
			// a failure points to the descriptor.
			StringBuilder errorMessage = new StringBuilder();
			
			errorMessage.append("Measurement ");
			errorMessage.append(sample1.measurement().getUid());
			errorMessage.append(", Descriptor ");
			errorMessage.append(function.getName());
			errorMessage.append(" (");
			errorMessage.append(function.getNodeString(fr1.getNode(), 0, FunctionTreeNode.TextType.Normal));
			errorMessage.append(")");
			
			AssertCloseTo.assertThatNumberIsCloseTo(errorMessage.toString(), fr2.getValue(), fr1.getValue(), 0.001);
		}

		// Children are paired by index up to sample1's child count, so extra children in sample2
		// are not compared.
		for (int ii = 0; ii < sample1.getChildCount(); ii++) {
			assertEqualSampleDescriptorValues(sample1.getChild(ii), sample2.getChild(ii));
		}
	}
	

	/**
	 * Runs four group checks in order: metadata values, then raw header values, then references,
	 * then one sample per measurement with data.
	 */
	public static void assertMeasurements(
			Group group, 
			PixelWidth pixels, 
			FrameCount frames) {
		assertMeasurementsHasCorrectMetadataPixelsAndFrames(group, pixels, frames);
		assertMeasurementsHasCorrectPixelsAndFrames(group, pixels, frames);
		assertMeasurementsHasWhiteAndDarkReference(group);
		assertOneSampleInEveryMeasurementWithData(group);
	}
	

	
	
	public static void assertRaw(Measurement measurement0, Measurement measurement1) {
		assertRaw(measurement0.rawFile(), measurement1.rawFile());
	}
	
	/**
	 * Uses AssertFrame's own tolerance; the three-argument overload passes an explicit percent.
	 */
	public static void assertRaw(RawFile raw1, RawFile raw2) {
		AssertFrame.closeTo(raw1.readFrames(), raw2.readFrames());
	}
	
	public static void assertRaw(RawFile raw1, RawFile raw2, double percent) {
		AssertFrame.closeTo(raw1.readFrames(), raw2.readFrames(), percent);
	}

}
