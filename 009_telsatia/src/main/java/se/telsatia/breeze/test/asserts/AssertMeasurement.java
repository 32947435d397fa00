/*
 * Hamcrest test assertions over measurements and groups of measurements. They cover which files
 * exist on disk, pixel and frame counts in both the raw header and the metadata, white and dark
 * references, sample structure, descriptor values and raw frame data. Each group-level helper
 * copies the group's child list and runs the matching single-measurement check on every entry, so
 * the first failing measurement stops the run. assertMeasurements chains four group checks, and
 * the assertRaw overloads narrow from measurements to raw files to a frame comparison.
 */
package se.telsatia.breeze.test.asserts;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.MatcherAssert.assertThat;
import static se.telsatia.breeze.common.util.test.asserts.AssertCloseTo.assertThatNumberIsCloseTo;
import static se.telsatia.breeze.common.util.test.asserts.AssertFrame.closeTo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.telsatia.breeze.common.entry.measurement.MeasurementFileLocation;
import se.telsatia.breeze.common.entry.measurement.MeasurementFileLocation.Raw;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorHolder;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;

public class AssertMeasurement {
    /**
     * Checks that the xml, raw, raw header and thumbnail files exist. Neither the reference state
     * nor the prediction files are inspected, so this passes whether or not references are
     * present.
     */
    public static void assertMeasurementHasAllFiles_noReferences_noPrediction(Measurement measurement) {
        assertThat("measurement has xml file", measurement.getXml().exists());
        assertThat("measurement has raw file", new MeasurementFileLocation.Raw().file(measurement).exists());
        assertThat("measurement has raw header file", new MeasurementFileLocation.Raw().header(measurement).exists());
        assertThat("measurement has thumbnail file", measurement.getThumbnailFile().exists());
    }

    /**
     * Runs the same file checks as above plus hasReferences, but does not require the prediction
     * raw and header files.
     */
    public static void assertMeasurementHasAllFiles_noPrediction(Measurement measurement) {
        assertThat("measurement has xml file", measurement.getXml().exists());
        assertThat("measurement has raw file", new Raw().file(measurement).exists());
        assertThat("measurement has raw header file", new Raw().header(measurement).exists());
        assertThat("measurement has thumbnail file", measurement.getThumbnailFile().exists());
        assertThat("measurement has all files", measurement.hasReferences());
    }

    /**
     * Requires references and both prediction files but never looks at the raw file or raw header,
     * so a measurement that carries only prediction output passes.
     */
    public static void assertMeasurementHasAllFiles_onlyPrediction(Measurement measurement) {
        assertThat("measurement has xml file", measurement.getXml().exists());
        assertThat("measurement has thumbnail file", measurement.getThumbnailFile().exists());
        assertThat("measurement has all files", measurement.hasReferences());
        assertThat("measurement has all files", measurement.getPredictionRawFile().exists());
        assertThat("measurement has all files", measurement.getPredictionHdrFile().exists());
    }

    /**
     * Covers both the raw and the prediction variants: all seven conditions must hold, checked in
     * order, stopping at the first that fails.
     */
    public static void assertMeasurementHasAllFiles(Measurement measurement) {
        assertThat("measurement has xml file", measurement.getXml().exists());
        assertThat("measurement has raw file", new Raw().file(measurement).exists());
        assertThat("measurement has raw header file", new Raw().header(measurement).exists());
        assertThat("measurement has thumbnail file", measurement.getThumbnailFile().exists());
        assertThat("measurement has all files", measurement.hasReferences());
        assertThat("measurement has all files", measurement.getPredictionRawFile().exists());
        assertThat("measurement has all files", measurement.getPredictionHdrFile().exists());
    }

    /**
     * Checks the same five conditions as the prediction-only variant, so the raw file and header
     * may be absent or present.
     */
    public static void assertMeasurementHasAllFiles_noRaw(Measurement measurement) {
        assertThat("measurement has xml file", measurement.getXml().exists());
        assertThat("measurement has thumbnail file", measurement.getThumbnailFile().exists());
        assertThat("measurement has all files", measurement.hasReferences());
        assertThat("measurement has all files", measurement.getPredictionRawFile().exists());
        assertThat("measurement has all files", measurement.getPredictionHdrFile().exists());
    }

    public static void assertMeasurementsHasCorrectPixelsAndFrames(Group group, PixelWidth pixels, FrameCount frames) {
        // Iterating a copy keeps the loop independent of the group's own child list.
        List<Measurement> children = new ArrayList<>(group.getChildList());
        for (Measurement measurement : children) {
            assertMeasurementHasCorrectPixelsAndFrames(measurement, pixels, frames);
        }
    }

    /**
     * Compares the pixel width and frame count from the raw file header with equalTo, so equality
     * of PixelWidth and FrameCount decides the result. The message prefix carries the name and
     * uid, so a failure shows which measurement broke.
     */
    public static void assertMeasurementHasCorrectPixelsAndFrames(Measurement measurement, PixelWidth pixels, FrameCount frames) {
        RawFile rawFile = measurement.rawFile();
        String messagePrefix = measurement.getName() + "(" + measurement.getUid() + ") hdr file ";
        assertThat(messagePrefix + "pixels", rawFile.header().pixelWidth(), equalTo(pixels));
        assertThat(messagePrefix + "frames", rawFile.header().frameCount(), equalTo(frames));
    }

    public static void assertMeasurementsHasCorrectMetadataPixelsAndFrames(Group group, PixelWidth pixels, FrameCount frames) {
        List<Measurement> children = new ArrayList<>(group.getChildList());
        for (Measurement measurement : children) {
            assertMeasurementHasCorrectMetadataPixelsAndFrames(measurement, pixels, frames);
        }
    }

    /**
     * Parses the PixelsPerLine and Frames metadata strings and compares them with the wrapped int
     * values; for example, PixelsPerLine "320" against a PixelWidth holding 320 passes. A null or
     * non-numeric string makes Integer.valueOf throw NumberFormatException, which surfaces as an
     * error rather than an assertion failure.
     */
    private static void assertMeasurementHasCorrectMetadataPixelsAndFrames(Measurement measurement, PixelWidth pixels, FrameCount frames) {
        String metaPixels = measurement.getMetaValue("PixelsPerLine");
        String metaFrames = measurement.getMetaValue("Frames");
        assertThat(measurement.getUid() + " metadata pixels", Integer.valueOf(metaPixels), equalTo(pixels.value));
        assertThat(measurement.getUid() + " metadata frames", Integer.valueOf(metaFrames), equalTo(frames.value));
    }

    public static void assertMeasurementsHasPixelsAndFrames(Group group) {
        List<Measurement> children = new ArrayList<>(group.getChildList());
        for (Measurement measurement : children) {
            assertMeasurementHasPixelsAndFrames(measurement);
        }
    }

    /**
     * Only requires both header values to be strictly positive, so a header reporting zero pixels
     * or zero frames fails.
     */
    private static void assertMeasurementHasPixelsAndFrames(Measurement measurement) {
        RawFile rawFile = measurement.rawFile();
        assertThat(measurement.getUid() + " has header file pixels", rawFile.header().pixelWidth().value > 0);
        assertThat(measurement.getUid() + " has header file frames", rawFile.header().frameCount().value > 0);
    }

    public static void assertMeasurementsHasWhiteAndDarkReference(Group group) {
        List<Measurement> children = new ArrayList<>(group.getChildList());
        for (Measurement measurement : children) {
            assertMeasurementHasHasWhiteAndDarkReference(measurement);
        }
    }

    /**
     * Passes when hasReferences is true, and puts the measurement's toString into the failure
     * message.
     */
    public static void assertMeasurementHasHasWhiteAndDarkReference(Measurement measurement) {
        assertThat("measurement " + measurement.toString() + " has references", measurement.hasReferences());
    }

    public static void assertMeasurementsHasNoReferences(Group group) {
        List<Measurement> children = new ArrayList<>(group.getChildList());
        for (Measurement measurement : children) {
            assertMeasurementHasHasNoReference(measurement);
        }
    }

    public static void assertMeasurementsHasAllFiles_noPrediction(Group group) {
        List<Measurement> children = new ArrayList<>(group.getChildList());
        for (Measurement measurement : children) {
            assertMeasurementHasAllFiles_noPrediction(measurement);
        }
    }

    /**
     * Inverse of the reference check: fails as soon as a measurement reports references.
     */
    private static void assertMeasurementHasHasNoReference(Measurement measurement) {
        assertThat("measurement " + measurement.toString() + " has no references", !measurement.hasReferences());
    }

    public static void assertOneSampleInEveryMeasurementWithData(Group group) {
        List<Measurement> measurements = new ArrayList<>(group.getChildList());
        for (Measurement measurement : measurements) {
            // Measurements without data are skipped, so they may hold any number of samples.
            if (measurement.hasData()) {
                assertOneSampleInMeasurement(measurement);
            }
        }
    }

    public static void assertOneSampleInMeasurement(Measurement measurement) {
        // The size check runs first, so an empty child list fails here instead of throwing from
        // get(0) on the next line.
        assertThat("measurement has one sample", Integer.valueOf(measurement.getChildList().size()), equalTo(1));
        assertThat("sample has name", measurement.getChildList().get(0).getName(), notNullValue());
    }
    
    public static void assertMeasurementsHasRawData(Group group) {
        List<Measurement> measurements = new ArrayList<>(group.getChildList());
        for (Measurement measurement : measurements) {
            // Uses hasData as the raw-data test, the same condition that gates the one-sample
            // check above.
            assertThat("measurement has raw file", measurement.hasData());
        }
    }

    public static void assertMeasurementsHasPredictedData(Group group) {
        List<Measurement> measurements = new ArrayList<>(group.getChildList());
        for (Measurement measurement : measurements) {
            // Both prediction outputs must exist for every measurement; the raw file is not
            // checked here.
            assertThat("measurement has result file", measurement.getPredictionRawFile().exists());
            assertThat("measurement has result header file", measurement.getPredictionHdrFile().exists());
        }
    }

    public static void assertMeasurementsHasEqualSampleDescriptorValues(Measurement measurement1, Measurement measurement2) {
        // The two getSamples(1) counts must match before the recursive descriptor walk starts from
        // each root sample.
        assertThat(
                "Number of samples does not agree",
                measurement1.getSamples(1).size(),
                equalTo(measurement2.getSamples(1).size()));
        assertEqualSampleDescriptorValues(measurement1.getRootSample(), measurement2.getRootSample());
    }

    /**
     * Walks two sample trees in parallel and compares each descriptor of s1 with the same-keyed
     * descriptor of s2, allowing a tolerance of 0.001.
     */
    private static void assertEqualSampleDescriptorValues(Sample s1, Sample s2) {
        DescriptorHolder holder1 = s1.getDescriptorHolder();
        DescriptorHolder holder2 = s2.getDescriptorHolder();
        // Only keys in s1's holder are iterated, so any extra descriptors held by s2 are never
        // compared.
        for (Map.Entry<String, FunctionResult> entry : holder1.entrySet()) {
            FunctionResult result1 = entry.getValue();
            FunctionResult result2 = holder2.getFunctionResult(entry.getKey());
            AbstractBreezeFunction function = result1.getFunction();
            // The message carries the measurement uid, the function name and its rendered node
            // text, so a mismatch points to one descriptor.
            assertThatNumberIsCloseTo(
                    "Measurement " + s1.measurement().getUid() + ", Descriptor " +
                    function.getName() + " (" + function.getNodeString(result1.getNode(), 0, FunctionTreeNode.TextType.Normal) + ")",
                    result2.getValue(),
                    result1.getValue(),
                    0.001);
        }
        // Children are paired by index up to s1's child count. If s1 has two children, child 0 is
        // compared with child 0 and child 1 with child 1, and any further children of s2 are never
        // visited.
        for (int i = 0; i < s1.getChildCount(); i++) {
            assertEqualSampleDescriptorValues(s1.getChild(i), s2.getChild(i));
        }
    }

    /**
     * Runs the metadata, header, reference and sample checks in that order. The first failure
     * stops the rest, so a metadata mismatch hides any header problem.
     */
    public static void assertMeasurements(Group group, PixelWidth pixels, FrameCount frames) {
        assertMeasurementsHasCorrectMetadataPixelsAndFrames(group, pixels, frames);
        assertMeasurementsHasCorrectPixelsAndFrames(group, pixels, frames);
        assertMeasurementsHasWhiteAndDarkReference(group);
        assertOneSampleInEveryMeasurementWithData(group);
    }

    /**
     * Delegates to the raw-file overload, passing each measurement's raw file.
     */
    public static void assertRaw(Measurement measurementA, Measurement measurementB) {
        assertRaw(measurementA.rawFile(), measurementB.rawFile());
    }

    public static void assertRaw(RawFile rawA, RawFile rawB) {
        // Reads every frame of both files and compares them with the two-argument closeTo.
        closeTo(rawA.readFrames(), rawB.readFrames());
    }
    
    /**
     * Same comparison, with the caller's delta passed through to closeTo.
     */
    public static void assertRaw(RawFile rawA, RawFile rawB, double delta) {
        closeTo(rawA.readFrames(), rawB.readFrames(), delta);
    }
}
