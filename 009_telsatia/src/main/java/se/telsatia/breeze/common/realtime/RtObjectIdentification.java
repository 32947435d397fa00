/*
 * Decides, frame stack by frame stack, whether a measurement is running, using a
 * MeasurementStrategy that can be replaced. Each applied frame is first scored by the segmentation
 * list into a SampleInLine. Outside a measurement, a frame is released unless the strategy starts
 * a measurement with it. Inside one, frames accumulate in FrameStacksAndSamplePixelCount until the
 * strategy says to stop. A valid stop returns an Ended result whose frame list is cut to the
 * strategy's base area. A partial end keeps the frames from the next object's start line for the
 * measurement that follows. Continue means there is no result for this frame.
 */
package se.telsatia.breeze.common.realtime;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.entry.workflow.BasicWorkflow;
import se.telsatia.breeze.common.realtime.frame.RtFrameStack;
import se.telsatia.breeze.common.realtime.frame.RtFrameStackList;
import se.telsatia.breeze.common.realtime.segmentation.RealtimeSampleDetectionSegmentation;
import se.telsatia.breeze.common.realtime.strategy.MeasurementStrategy;
import se.telsatia.breeze.common.util.ListFactory;
import se.telsatia.breeze.common.util.image.RtIdentifiedObject;
import se.telsatia.breeze.common.util.image.RtPixel;
import se.telsatia.breeze.common.util.image.RtSpatialObject;

public class RtObjectIdentification {
	/**
	 * Only applyFrameAndReturnMeasurementEnd changes this state.
	 */
	private State inMeasurementOrNot = State.NotInMeasurement;
	protected RtVisualisationInfo currentRealtimeVisualisationInfo;
	private FrameStacksAndSamplePixelCount currentFrameStacks;
	private MeasurementStrategy measurementStrategy;
	private final RealtimeSampleDetectionSegmentation.RealtimeSampleDetectionSegmentationList sampleDetectionSegmentations;
	private final int maxLines;
	private final int minArea;

	private enum State {
		NotInMeasurement, InMeasurement
	}

	public interface CreateAverageCallback {
		float[] calcAverage();
	}

	public RtObjectIdentification(BasicWorkflow workflow, MeasurementStrategy measurementStrategy) {
		this.measurementStrategy = measurementStrategy;
		this.sampleDetectionSegmentations = getSampleDetectionSegmentation(workflow);
		this.maxLines = workflow.getMaxLines();
		this.minArea = sampleDetectionSegmentations.getMinArea();
	}

	public void updateMeasurementStrategy(MeasurementStrategy measurementStrategy) {
		this.measurementStrategy = measurementStrategy;
	}

	/**
	 * If the workflow supplies no segmentation, a fallback is added to the list it returned. With
	 * maxLines above zero, the fallback counts the whole frame width as sample; otherwise it
	 * counts zero. It has a minimum area of 0 and returns itself as its clone.
	 */
	private RealtimeSampleDetectionSegmentation.RealtimeSampleDetectionSegmentationList getSampleDetectionSegmentation(BasicWorkflow workflow) {
		RealtimeSampleDetectionSegmentation.RealtimeSampleDetectionSegmentationList segmentations = workflow.getSampleDetectionSegmentation();
		if (segmentations.size() == 0) {
			boolean useMaxLines = workflow.getMaxLines() > 0;
			segmentations.add(new RealtimeSampleDetectionSegmentation() {
				@Override
				public void pixelCountWithSampleInLine(RtFrameStack frameStack, RtObjectIdentification.SampleInLine line) {
					line.setCount(useMaxLines ? frameStack.getWidth().value : 0);
				}

				@Override
				public int getMinArea() {
					return 0;
				}

				@Override
				public RealtimeSampleDetectionSegmentation CreateCloneForThreadSafety() {
					return this;
				}
			});
		}
		return segmentations;
	}

	public MeasurementEndInformation applyFrameAndReturnMeasurementEnd(RtFrameStack frameStack, int capturedFramesCount) {
		// With this overload, the average handed to Ended is null.
		return applyFrameAndReturnMeasurementEnd(frameStack, capturedFramesCount, () -> null);
	}

	public MeasurementEndInformation applyFrameAndReturnMeasurementEnd(RtFrameStack frameStack, int capturedFramesCount, CreateAverageCallback callback) {
		SampleInLine sampleInLine = sampleDetectionSegmentations.pixelCountWithSampleInLine(frameStack);
		if (this.inMeasurementOrNot == State.NotInMeasurement) {
			if (measurementStrategy.shouldStartMeasurement(sampleInLine, maxLines)) {
				this.inMeasurementOrNot = State.InMeasurement;
				// Start and end are both the frame count at which the measurement began.
				this.currentRealtimeVisualisationInfo = new RtVisualisationInfo(capturedFramesCount, capturedFramesCount);
				this.currentFrameStacks = new FrameStacksAndSamplePixelCount(frameStack, sampleInLine);
			} else
				frameStack.releaseFramesNoUsage();
		} else {
			// The frame is added before the stop check, so the frame that ends a measurement is
			// part of it.
			currentFrameStacks.add(frameStack, sampleInLine);
			if (measurementStrategy.shouldStopMeasurement(maxLines, currentFrameStacks, sampleInLine, minArea)) {
				RtSpatialObject partialArea = measurementStrategy.getBaseArea();
				boolean partial = measurementStrategy.isPartial();
				int baseAreaStartLine = 0;
				// A partial end stays InMeasurement so the carried-over frames continue the next
				// object; a full end returns to NotInMeasurement.
				if(partial)
					baseAreaStartLine = partialArea.getBoundingBox().y;
				else
					inMeasurementOrNot = State.NotInMeasurement;
				if (measurementStrategy.isValidMeasurement(currentFrameStacks, minArea)) {
					// The result is built from the current list before that list is replaced
					// below.
					MeasurementEndInformation.Ended info = new MeasurementEndInformation.Ended(currentFrameStacks, this.currentRealtimeVisualisationInfo, callback.calcAverage(), partialArea, measurementStrategy.isCropImage());
					if (partial) {
						int nextObjectStartLine = measurementStrategy.getNextObjectStartLine();
						currentFrameStacks = new FrameStacksAndSamplePixelCount(currentFrameStacks, baseAreaStartLine, nextObjectStartLine);
						// In that example 4 frames are carried, so the new visualisation info
						// starts 4 frames before capturedFramesCount.
						this.currentRealtimeVisualisationInfo = new RtVisualisationInfo(capturedFramesCount - currentFrameStacks.size(), capturedFramesCount);
					}
					return info;
				} else if (partial) {
					// As after a valid partial end, frames from the next object's start line on
					// carry over; all others are released.
					FrameStacksAndSamplePixelCount released = currentFrameStacks;
					currentFrameStacks = new FrameStacksAndSamplePixelCount(released, 0, measurementStrategy.getNextObjectStartLine());
					released.releaseFrames();
					this.currentRealtimeVisualisationInfo = new RtVisualisationInfo(capturedFramesCount - currentFrameStacks.size(), capturedFramesCount);
				} else
					currentFrameStacks.releaseFrames();
			}
		}
		return new MeasurementEndInformation.Continue();
	}

	public MeasurementEndInformation forceMeasurementEnd(CreateAverageCallback callback) {
		// Returns Ended only when a measurement is running and is valid. It changes no state and
		// releases no frames.
		if (this.inMeasurementOrNot == State.InMeasurement && measurementStrategy.isValidMeasurement(currentFrameStacks, minArea))
			return new MeasurementEndInformation.Ended(currentFrameStacks, this.currentRealtimeVisualisationInfo, callback.calcAverage(), measurementStrategy.getBaseArea(), measurementStrategy.isCropImage());
		return new MeasurementEndInformation.Continue();
	}

	public boolean isInMeasurement() {
		return this.inMeasurementOrNot == State.InMeasurement;
	}

	/**
	 * Holds the frames of the running measurement, each with its usage increased on entry, plus
	 * the running sum of their sample pixel counts.
	 */
	public static class FrameStacksAndSamplePixelCount {
		public final List<RtFrameStack> frameStacksToRelease = new ArrayList<>();
		public final List<RtFrameStack> frameStacks;
		public int totalPixelCountWithSample;

		public FrameStacksAndSamplePixelCount(RtFrameStack frameStack, SampleInLine line) {
			frameStacks = ListFactory.listWith(frameStack);
			// Sets the running total and the frame's own count from the same line count.
			frameStack.setPixelCountWithSample(totalPixelCountWithSample = line.getCount());
			frameStack.increaseUsage();
		}

		/**
		 * Used for carry-over after a partial end. Frames before baseAreaStartLine are only kept
		 * for later release and add nothing to the total. Each carried frame adds its stored pixel
		 * count and gets one more usage.
		 */
		public FrameStacksAndSamplePixelCount(FrameStacksAndSamplePixelCount copy, int baseAreaStartLine, int nextObjectStartLine) {
			frameStacks = new ArrayList<>();
			for(int i = 0; i < baseAreaStartLine; i++)
				frameStacksToRelease.add(copy.frameStacks.get(i));
			for(int i = nextObjectStartLine; i < copy.frameStacks.size(); i++) {
				RtFrameStack frameStack = copy.frameStacks.get(i);
				totalPixelCountWithSample += frameStack.getPixelCountWithSample();
				frameStack.increaseUsage();
				frameStacks.add(frameStack);
			}
		}

		public void add(RtFrameStack frameStack, SampleInLine line) {
			frameStacks.add(frameStack);
			frameStack.setPixelCountWithSample(line.getCount());
			frameStack.increaseUsage();
			this.totalPixelCountWithSample += frameStack.getPixelCountWithSample();
		}

		/**
		 * Releases both the carried frames and the frames kept only for release.
		 */
		public void releaseFrames() {
			for (RtFrameStack frameStack : frameStacksToRelease)
				frameStack.releaseFrames();
			for (RtFrameStack frameStack : frameStacks)
				frameStack.releaseFrames();
		}

		public int size() {
			return frameStacks.size();
		}
	}

	/**
	 * Per-position sample flags for one line, with a count of true values set.
	 */
	public static class SampleInLine {
		public boolean[] array = new boolean[0];
		private int count;

		public SampleInLine(int size) {
			updateSizeAndReset(size);
		}

		/**
		 * A same-size array is reused with its old flags intact; only the count resets to zero.
		 */
		public void updateSizeAndReset(int size) {
			if (array.length != size)
				array = new boolean[size];
			count = 0;
		}

		/**
		 * The count rises on every true write, even at a position that is already true.
		 */
		public final void set(int i, boolean value) {
			array[i] = value;
			if (value)
				++count;
		}

		/**
		 * Writes only where the flag is still false, so a position that is already true is not
		 * counted twice.
		 */
		public final void setOr(int i, boolean value) {
			if (!array[i])
			    set(i, value);
		}

		public final boolean get(int i) {
			return array[i];
		}

		public final int getCount() {
			return count;
		}

		/**
		 * Overrides the count without touching the flags; the fallback segmentation relies on
		 * this.
		 */
		public final void setCount(int count) {
			this.count = count;
		}

		public final int size() {
			return array.length;
		}
	}

	public interface MeasurementEndInformation {
		boolean measurementEnded();
		RtFrameStackList frameStackList();
		RtVisualisationInfo realtimeVisualisationInfo();
		RtSpatialObject getBaseArea();

		/**
		 * Signals that the measurement goes on: both accessors throw, and the base area is null.
		 */
		class Continue implements MeasurementEndInformation {
			@Override
			public boolean measurementEnded() {
				return false;
			}

			@Override
			public RtVisualisationInfo realtimeVisualisationInfo() {
				throw new RuntimeException("No realtime object information for measurement end status 'continue'");
			}

			@Override
			public RtFrameStackList frameStackList() {
				throw new RuntimeException("No frame stack list for measurement end status 'continue'");
			}

			@Override
			public RtSpatialObject getBaseArea() {
				return null;
			}
		}

		class Ended implements MeasurementEndInformation {
			private final RtVisualisationInfo realtimeVisualisationInfo;
			private final RtSpatialObject baseArea;
			private final RtFrameStackList frameStackList;

			/**
			 * With a base area, the frame list is cut to the rows of its bounding box. A crop box
			 * is passed on only when cropImage is set. Without a base area, all current frames are
			 * kept uncropped.
			 */
			public Ended(FrameStacksAndSamplePixelCount currentFrameStacks, RtVisualisationInfo realtimeVisualisationInfo, float[] average, RtSpatialObject baseArea, boolean cropImage) {
				this.realtimeVisualisationInfo = realtimeVisualisationInfo;
				this.baseArea = baseArea;
				if (baseArea != null) {
					Rectangle boundingBox = cropImage ? baseArea.getBoundingBox() : null;
					this.frameStackList = new RtFrameStackList(getFrameStackWithinAndAdjustBaseArea(baseArea, currentFrameStacks.frameStacks), boundingBox, average);
				} else
					this.frameStackList = new RtFrameStackList(currentFrameStacks.frameStacks, null, average);
			}

			private List<RtFrameStack> getFrameStackWithinAndAdjustBaseArea(RtSpatialObject baseArea, List<RtFrameStack> frameStacks) {
				Rectangle boundingBox = baseArea.getBoundingBox();
				List<RtFrameStack> frameStacksWithArea = new ArrayList<>();
				// The range includes one row past y + height and is clamped to the list size. For
				// example, y=3 and height=4 with 20 frames keep indices 3 to 7.
				int yMax = Math.min(boundingBox.y + boundingBox.height + 1, frameStacks.size());
				for (int i = boundingBox.y; i < yMax; i++)
					frameStacksWithArea.add(frameStacks.get(i));
				// Rebases the area so its coordinates start at the first kept frame: pixel y
				// values shift by box.y, the visualisation start line moves forward by the same
				// amount, and box.y becomes 0. This branch requires the base area to be an
				// RtIdentifiedObject.
				if (boundingBox.y > 0) {
					RtIdentifiedObject identifiedArea = (RtIdentifiedObject) baseArea;
					for (RtPixel p : identifiedArea.getPointList())
						p.y -= boundingBox.y;
					realtimeVisualisationInfo.setStartLine(realtimeVisualisationInfo.getStartLine() + boundingBox.y);
					boundingBox.y = 0;
				}
				return frameStacksWithArea;
			}

			@Override
			public boolean measurementEnded() {
				return true;
			}

			@Override
			public RtVisualisationInfo realtimeVisualisationInfo() {
				return realtimeVisualisationInfo;
			}

			@Override
			public RtFrameStackList frameStackList() {
				return frameStackList;
			}

			@Override
			public RtSpatialObject getBaseArea() {
				return baseArea;
			}
		}
	}
}
