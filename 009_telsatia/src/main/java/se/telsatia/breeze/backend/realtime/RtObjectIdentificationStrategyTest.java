/*
 * Checks how RtObjectIdentification splits a stream of one-band frames into measurements, under
 * ByObjectIdentificationMeasurementStrategy and under
 * ByObjectParallelIdentificationMeasurementStrategy. Each test draws a picture as strings, one
 * string per frame, with 'X' marking a lit pixel. createCube turns the picture into a FrameCube,
 * and testStrategy feeds its frames one at a time and collects every measurement that ends.
 * assertSection then checks one result's area, the lit pixels it covers and its frame count. Frame
 * stacks are reference counted: addInfoToList releases the stacks of each ended measurement, and
 * testStrategy can require every usage to be back at zero.
 */
package se.telsatia.breeze.backend.realtime;

import java.util.ArrayList;
import java.util.List;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Test;

import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.realtime.RtObjectIdentification;
import se.telsatia.breeze.common.realtime.RtObjectIdentification.CreateAverageCallback;
import se.telsatia.breeze.common.realtime.RtObjectIdentification.MeasurementEndInformation;
import se.telsatia.breeze.common.realtime.RtObjectIdentification.SampleInLine;
import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.realtime.frame.RtFrameStack;
import se.telsatia.breeze.common.realtime.segmentation.RealtimeSampleDetectionSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.RealtimeSampleDetectionSegmentation.RealtimeSampleDetectionSegmentationList;
import se.telsatia.breeze.common.realtime.strategy.ByObjectParallelIdentificationMeasurementStrategy;
import se.telsatia.breeze.common.realtime.strategy.MeasurementStrategy;
import se.telsatia.breeze.common.realtime.strategy.MeasurementStrategy.ByObjectIdentificationMeasurementStrategy;
import se.telsatia.breeze.common.util.IntHolder;
import se.telsatia.breeze.common.util.image.RtSpatialObject;
import se.telsatia.breeze.common.util.raw.FrameCube;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.test.MockBreezeTestProperties;

@SuppressWarnings("javadoc")
public class RtObjectIdentificationStrategyTest extends MockBreezeTestProperties {

	@Test
	public void shouldFoundOneParallelObject() {
		final List<String> sb = new ArrayList<>();

		sb.add("------");
		sb.add("--X---");
		sb.add("-X--X-");
		sb.add("----X-");
		sb.add("------");

		// The same picture yields two measurements under the parallel strategy in
		// shouldFoundMoreParallelObject, but only one is expected here.
		MatcherAssert.assertThat(testStrategy(new ByObjectIdentificationMeasurementStrategy(), createCube(sb)).size(), CoreMatchers.is(1));
	}

	@Test
	public void shouldFoundMoreParallelObjectSimple() {
		final List<String> sb = new ArrayList<>();

		sb.add("X");
		sb.add("X");
		sb.add("-");

		final List<MeasurementEndInformation> list = testStrategy(new ByObjectParallelIdentificationMeasurementStrategy(), createCube(sb));

		MatcherAssert.assertThat(list.size(), CoreMatchers.is(1));

		// The trailing empty line ends the two-pixel column, so assertSection expects three
		// frames: height 2 plus that line.
		assertSection(list, 0, 2);
	}

	@Test
	public void shouldFoundMoreParallelObject() {
		final List<String> sb = new ArrayList<>();

		sb.add("------");
		sb.add("--X---");
		sb.add("-X--X-");
		sb.add("----X-");
		sb.add("------");

		final List<MeasurementEndInformation> list = testStrategy(new ByObjectParallelIdentificationMeasurementStrategy(), createCube(sb));

		// The diagonal pair in rows 1–2 and the vertical pair in column 4 are expected as two
		// measurements of two pixels each.
		MatcherAssert.assertThat(list.size(), CoreMatchers.is(2));

		assertSection(list, 0, 2);
		assertSection(list, 1, 2);
	}

	@Test
	public void shouldFoundMoreParallelObjectEdge() {
		final List<String> sb = new ArrayList<>();

		sb.add("X--");
		sb.add("--X");
		sb.add("X--");
		sb.add("--X");
		sb.add("---");

		final List<MeasurementEndInformation> list = testStrategy(new ByObjectParallelIdentificationMeasurementStrategy(), createCube(sb));

		// Columns 0 and 2 never touch and each line holds one lit pixel, so four one-pixel
		// measurements are expected.
		MatcherAssert.assertThat(list.size(), CoreMatchers.is(4));

		for (int i = 0; i < 4; i++)
		assertSection(list, i, 1);
	}

	@Test
	public void shouldFoundMoreParallelObject2() {
		final List<String> sb = new ArrayList<>();

		sb.add("-XXXXXXXXX-");
		sb.add("-X---X---X-");
		sb.add("-X-X-X-X-X-");
		sb.add("---X---X---");
		sb.add("-XXXXXXXXX-");
		sb.add("-----------");

		final List<MeasurementEndInformation> list = testStrategy(new ByObjectParallelIdentificationMeasurementStrategy(), createCube(sb));

		// The 28 lit pixels split into 15 for the top shape (row 0 plus columns 1, 5 and 9 in rows
		// 1–2) and 13 for the bottom one (columns 3 and 7 in rows 2–3 plus row 4). Results are
		// appended in the order they end.
		MatcherAssert.assertThat(list.size(), CoreMatchers.is(2));

		assertSection(list, 0, 15);
		assertSection(list, 1, 13);
	}

	@Test
	public void shouldFoundMoreParallelObject3() {
		final List<String> sb = new ArrayList<>();

		sb.add("-XXXXXXXXX-");
		sb.add("---X---X---");
		sb.add("-X-X-X-X-X-");
		sb.add("-X---X---X-");
		sb.add("-XXXXXXXXX-");
		sb.add("-----------");

		final List<MeasurementEndInformation> list = testStrategy(new ByObjectParallelIdentificationMeasurementStrategy(), createCube(sb));

		// This is the previous picture mirrored vertically, so the two areas swap: 13 comes first
		// and 15 second.
		MatcherAssert.assertThat(list.size(), CoreMatchers.is(2));

		assertSection(list, 0, 13);
		assertSection(list, 1, 15);
	}

	@Test
	public void shouldFoundMoreParallelObject4() {
		final List<String> sb = new ArrayList<>();

		sb.add("-XXXX-X");
		sb.add("-X----X");
		sb.add("-X-XXXX");
		sb.add("-X----X");
		sb.add("-XXXX-X");
		sb.add("-------");

		final List<MeasurementEndInformation> list = testStrategy(new ByObjectParallelIdentificationMeasurementStrategy(), createCube(sb));

		// The left shape (11 pixels) and the right shape (8 pixels) do not touch, even diagonally,
		// yet a single measurement covering all 19 is expected.
		MatcherAssert.assertThat(list.size(), CoreMatchers.is(1));

		assertSection(list, 0, 19);
	}

	@Test
	public void shouldFoundMoreParallelObject5() {
		final List<String> sb = new ArrayList<>();

		sb.add("-X-XXXX");
		sb.add("-X----X");
		sb.add("-XXXX-X");
		sb.add("-X----X");
		sb.add("-X-XXXX");
		sb.add("-------");

		final List<MeasurementEndInformation> list = testStrategy(new ByObjectParallelIdentificationMeasurementStrategy(), createCube(sb));

		MatcherAssert.assertThat(list.size(), CoreMatchers.is(1));

		// Mirror image of shouldFoundMoreParallelObject4, again expected as one measurement of 19.
		assertSection(list, 0, 19);
	}

	@Test
	public void shouldFoundMoreParallelObjectRound() {
		final List<String> sb = new ArrayList<>();

		sb.add("--XX--");
		// This line contains a space, which createCube leaves unlit like '-', so the ring has 8
		// lit pixels.
		sb.add("-X- X-");
		sb.add("-X--X-");
		sb.add("--XX--");
		sb.add("------");

		final List<MeasurementEndInformation> list = testStrategy(new ByObjectParallelIdentificationMeasurementStrategy(), createCube(sb));

		MatcherAssert.assertThat(list.size(), CoreMatchers.is(1));

		assertSection(list, 0, 8);
	}

	@Test
	public void shouldFoundMoreParallelObjectHook() {
		final List<String> sb = new ArrayList<>();

		sb.add("XXXX");
		sb.add("X--X");
		sb.add("----");

		final List<MeasurementEndInformation> list = testStrategy(new ByObjectParallelIdentificationMeasurementStrategy(), createCube(sb));

		MatcherAssert.assertThat(list.size(), CoreMatchers.is(1));

		// The area is 4 + 2 = 6.
		assertSection(list, 0, 6);
	}

	@Test
	public void shouldFoundMoreParallelObjectHook2() {
		final List<String> sb = new ArrayList<>();

		sb.add("---XX-");
		sb.add("XXXXXX");
		sb.add("X-XXXX");
		sb.add("---XX-");
		sb.add("------");

		final List<MeasurementEndInformation> list = testStrategy(new ByObjectParallelIdentificationMeasurementStrategy(), createCube(sb));

		MatcherAssert.assertThat(list.size(), CoreMatchers.is(1));

		// The area is 2 + 6 + 5 + 2 = 15.
		assertSection(list, 0, 15);
	}

	@Test
	public void shouldFoundMoreParallelObjectHook3() {
		final List<String> sb = new ArrayList<>();

		sb.add("----XX-");
		sb.add("XXXXXXX");
		sb.add("XX-XXXX");
		sb.add("X---XXX");
		sb.add("X------");
		sb.add("-------");

		final List<MeasurementEndInformation> list = testStrategy(new ByObjectParallelIdentificationMeasurementStrategy(), createCube(sb));

		MatcherAssert.assertThat(list.size(), CoreMatchers.is(1));

		// The area is 2 + 7 + 6 + 4 + 1 = 20.
		assertSection(list, 0, 20);
	}

	@Test
	public void shouldFoundMoreParallelObjectHook4() {
		final List<String> sb = new ArrayList<>();

		sb.add("----XX--");
		sb.add("XXXXXXXX");
		sb.add("XX-XXXXX");
		sb.add("X---XXXX");
		sb.add("X-----XX");
		sb.add("-------X");
		sb.add("--------");

		final List<MeasurementEndInformation> list = testStrategy(new ByObjectParallelIdentificationMeasurementStrategy(), createCube(sb));

		MatcherAssert.assertThat(list.size(), CoreMatchers.is(1));

		// The area is 2 + 8 + 7 + 5 + 3 + 1 = 26.
		assertSection(list, 0, 26);
	}

	@Test
	public void shouldFoundMoreParallelObjectTwo() {
		final List<String> sb = new ArrayList<>();

		sb.add("-----X------");
		sb.add("-XX--X-X----");
		sb.add("XXXXXXXX----");
		sb.add("XX-----X--X-");

		sb.add("-XX--XX---XX");
		sb.add("-------X---X");
		sb.add("-----------X");
		sb.add("------------");

		final List<MeasurementEndInformation> list = testStrategy(new ByObjectParallelIdentificationMeasurementStrategy(), createCube(sb));

		// Of the 26 lit pixels, the five in columns 10–11 of rows 3–6 form the second measurement
		// and the other 21 form the first.
		MatcherAssert.assertThat(list.size(), CoreMatchers.is(2));

		assertSection(list, 0, 21);
		assertSection(list, 1, 5);
	}

	@Test
	public void shouldFoundMoreParallelObjectOneTooSmallArea() {
		final List<String> sb = new ArrayList<>();

		sb.add("X--");
		sb.add("X--");
		sb.add("--X");
		sb.add("XXX");

		sb.add("--X");
		sb.add("X--");
		sb.add("X--");
		sb.add("---");

		// With minArea 4 there are three groups: two pixels in column 0 at rows 0–1, five in rows
		// 2–4, and two at rows 5–6. Only the five-pixel group reaches the minimum, so one result
		// remains.
		final List<MeasurementEndInformation> list = testStrategy(new ByObjectParallelIdentificationMeasurementStrategy(), createCube(sb), 4, 1);

		MatcherAssert.assertThat(list.size(), CoreMatchers.is(1));

		assertSection(list, 0, 5);
	}

	@Test
	public void shouldFoundMoreParallelObjectSeveralTimes() {
		final List<String> sb = new ArrayList<>();

		sb.add("X---X---X---X---X");
		sb.add("--X---X---X---X--");

		// Twenty passes make 40 frames that alternate five and four lit pixels with no empty line
		// between them. Each frame is expected as its own measurement, which gives 39, because the
		// last frame's measurement ends only through forceMeasurementEnd and that result is not
		// added.
		final List<MeasurementEndInformation> list = testStrategy(new ByObjectParallelIdentificationMeasurementStrategy(), createCube(sb), 1, 20);

		MatcherAssert.assertThat(list.size(), CoreMatchers.is(39));

		for (int i = 0; i < list.size(); i++)
		assertSection(list, i, i % 2 == 0 ? 5 : 4);
	}

	@Test
	public void ShouldTestMaxLines() {
		final List<String> sb = new ArrayList<>();

		sb.add("X----X------");
		sb.add("X----XXX----");
		sb.add("X-----------");
		sb.add("X--X---XX---");

		sb.add("X-----------");
		sb.add("X---XX------");
		sb.add("X---XX------");
		sb.add("X------XX---");

		sb.add("X------XX---");
		sb.add("X------XX---");
		sb.add("X------XX---");
		sb.add("X--XX--XX---");

		sb.add("------------");

		// Column 0 stays lit for 12 lines while getMaxLines returns 10. checkFrames is false, so
		// stack usages are not required to return to zero.
		final List<MeasurementEndInformation> list = testStrategy(new ByObjectParallelIdentificationMeasurementStrategy(), createCube(sb), 1, 1, false);

		MatcherAssert.assertThat(list.size(), CoreMatchers.is(5));

		assertSection(list, 0, 4);
		assertSection(list, 1, 3);
		assertSection(list, 2, 4);

		// An addHeight of 0 means this measurement's frame list equals its base-area height, with
		// no extra line. The five areas sum to 35, which is every lit pixel in the picture.
		assertSection(list, 3, 16, 0);

		assertSection(list, 4, 8);
	}

	/**
	 * Uses defaults of minimum area 1 and a single pass over the cube.
	 */
	private static List<MeasurementEndInformation> testStrategy(final MeasurementStrategy strategy, final FrameCube cube) {
		return testStrategy(strategy, cube, 1, 1);
	}

	private static List<MeasurementEndInformation> testStrategy(final MeasurementStrategy strategy, final FrameCube cube, final int minArea, final int times) {
		return testStrategy(strategy, cube, minArea, times, true);
	}

	/**
	 * Pushes every frame of the cube `times` times, with a capture index that keeps counting
	 * across passes, and then forces an end. Only ends reported inside the loop are returned; the
	 * forced one is checked and released but dropped, so a measurement still open after the last
	 * frame never appears in the list.
	 */
	private static List<MeasurementEndInformation> testStrategy(final MeasurementStrategy strategy, final FrameCube cube, final int minArea, final int times, final boolean checkFrames) {
		final Workflow workflow = new Workflow("workflowuid", null) {
			// The segmentation takes its minimum area from the parameter, while the minimum pixel
			// count stays fixed at 1.
			@Override public RealtimeSampleDetectionSegmentationList getSampleDetectionSegmentation() { return new RealtimeSampleDetectionSegmentationList(new RealtimeSampleDetectionSegmentationWithFrames(minArea)); }
			@Override public int getMinPixels() { return 1; }
			@Override public int getMaxLines() { return 10; }
		};

		// This average callback returns null; the checks below look only at areas, pixels and
		// frames.
		final CreateAverageCallback callback = () -> null;

		final RtObjectIdentification identification = new RtObjectIdentification(workflow, strategy);
		final List<MeasurementEndInformation> list = new ArrayList<>();

		int capturedFrameCount = 0;

		final List<RtFrameStack> frameStacks = new ArrayList<>();

		for (int i = 0; i < times; i++)
		for (final Frame frame : cube.getFrameList())
		{
			// Each frame gets its own stack. frameStacks keeps every one so their usage can be
			// checked after all measurements are released.
			final RtFrameStack frameStack = new RtFrameStack(new RtFrame(frame, 1));
			addInfoToList(list, identification.applyFrameAndReturnMeasurementEnd(frameStack, capturedFrameCount++, callback), true);
			frameStacks.add(frameStack);
		}

		// doAdd is false here, so a measurement closed by the forced end is released but not
		// returned.
		addInfoToList(list, identification.forceMeasurementEnd(callback), false);

		if (strategy instanceof ByObjectParallelIdentificationMeasurementStrategy)
			((ByObjectParallelIdentificationMeasurementStrategy) strategy).print();

		// Every stack must be back at usage 0, which holds only if each stack a measurement took
		// was released through addInfoToList.
		if (checkFrames)
		for (final RtFrameStack frameStack : frameStacks)
		{
			MatcherAssert.assertThat(frameStack.getUsage(), CoreMatchers.is(0));
		}

		return list;
	}

	/**
	 * Does nothing unless the measurement has ended. Otherwise it appends the measurement if doAdd
	 * is set, asserts that each of its stacks is still held, and releases them. The NoClear
	 * release keeps the list entries, so assertSection can still read the raw frames later.
	 */
	private static void addInfoToList(final List<MeasurementEndInformation> list, final MeasurementEndInformation info, final boolean doAdd)
	{
		if (info.measurementEnded())
		{
			if (doAdd)
			list.add(info);

			for (final RtFrameStack infoFs : info.frameStackList())
			MatcherAssert.assertThat(infoFs.getUsage() > 0, CoreMatchers.is(true));

			info.frameStackList().releaseFrameStacksNoClear();
		}
	}

	private static FrameCube createCube(final List<String> data)
	{
		// The first string sets the width, and the number of strings sets the frame count.
		final FrameCube cube = new FrameCube(new BandCount(1), new PixelWidth(data.get(0).length()), new FrameCount(data.size()), DataSize.BYTE_1);

		for (int i = 0; i < data.size(); i++)
		for (int j = 0; j < data.get(i).length(); j++)
		{
			// String i becomes frame i; column j of band 0 is set to 1.0 for each 'X'.
			if (data.get(i).charAt(j) == 'X') cube.setValue(i, 0, j, 1.0f);
		}

		return cube;
	}

	/**
	 * The default addHeight of 1 expects one frame beyond the object's height, such as the empty
	 * line that ended it.
	 */
	private void assertSection(final List<MeasurementEndInformation> list, final int index, final int expected) { assertSection(list, index, expected, 1); }

	private void assertSection(final List<MeasurementEndInformation> list, final int index, final int expected, final int addHeight)
	{
		final MeasurementEndInformation info = list.get(index);

		final RtSpatialObject baseArea = info.getBaseArea();
		MatcherAssert.assertThat(baseArea.getArea(), CoreMatchers.is(expected));

		final IntHolder pixelCount = new IntHolder();
		final List<RtFrame> frames = info.frameStackList().getRawFrameList();
		// y is used directly as an index into this measurement's own frame list, so coordinates
		// count from its first frame.
		baseArea.forEveryPixel((x, y, value) -> { if (frames.get(y).getFrameValue(0, x) == 1.0f) pixelCount.increase(); });

		MatcherAssert.assertThat(frames.size(), CoreMatchers.is(baseArea.getHeight() + addHeight));

		// The count matches the area only if every pixel of the base area is lit in those frames.
		MatcherAssert.assertThat(pixelCount.getValue(), CoreMatchers.is(expected));
	}

	/**
	 * Marks column i of a line as sample when band 0 is above zero, and reports the minimum area
	 * given to the constructor.
	 */
	private static class RealtimeSampleDetectionSegmentationWithFrames implements RealtimeSampleDetectionSegmentation
	{
		private final int minArea;

		public RealtimeSampleDetectionSegmentationWithFrames(final int minArea) { this.minArea = minArea; }

		@Override
		public void pixelCountWithSampleInLine(final RtFrameStack frameStack, final SampleInLine line)
		{
			final RtFrame rawFrame = frameStack.rawFrame();

			for (int i = 0; i < rawFrame.getColumns().value; i++)
			line.set(i, rawFrame.getFrameValue(0, i) > 0.0f);
		}

		@Override
		public int getMinArea() { return minArea; }

		/**
		 * Returns the same instance; its only state is the final minArea.
		 */
		@Override
		public RealtimeSampleDetectionSegmentation CreateCloneForThreadSafety() { return this; }
	}
}
