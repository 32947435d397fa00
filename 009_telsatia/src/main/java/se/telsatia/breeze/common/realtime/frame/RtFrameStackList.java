/*
 * Wraps an ordered list of frame stacks as one batch, with an optional bounding box and an
 * optional precomputed average profile. Accessors build per-frame lists by asking each stack for
 * one kind of frame, while width and band count are read from the first stack. The release methods
 * forward to each stack's counted release. The Builder passes its own list in without copying it,
 * so the builder and the built object share that list.
 */
package se.telsatia.breeze.common.realtime.frame;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.telsatia.breeze.common.util.image.RtSpatialObject;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;

public class RtFrameStackList implements Iterable<RtFrameStack> {

	private final List<RtFrameStack> frameStackList;
	private final Rectangle boundingBox;

	private final float[] average;

	public RtFrameStackList(List<RtFrameStack> frameStackList) {
		this(frameStackList, null, null);
	}

	public RtFrameStackList(
			List<RtFrameStack> frameStackList,
			Rectangle boundingBox, float[] average) {
		this.frameStackList = frameStackList;
		this.boundingBox = boundingBox;
		this.average = average;
	}

	public FrameCount frameCount() {
		return new FrameCount(frameStackList.size());
	}

	/**
	 * Frame numbers are taken to rise from the first stack to the last, and the span minus the
	 * stack count gives the missing frames. Example: numbers 10 to 14 span 5 frames, so with 4
	 * stacks present, 1 was dropped. An empty list or a non-positive span gives 0.
	 */
	public FrameCount droppedFrames() {
		if (frameStackList.size() > 0) {
			long frameDiff = frameStackList.get(frameStackList.size() - 1).getFrameNumber() -
					frameStackList.get(0).getFrameNumber() + 1;
			if (frameDiff > 0) {
				return new FrameCount((int) (frameDiff - frameStackList.size()));
			}
		}
		return new FrameCount(0);
	}

	public boolean isEmpty() {
		return frameCount().value == 0;
	}

	/**
	 * Reads the first stack, so the list must not be empty, or List.get throws
	 * IndexOutOfBoundsException.
	 */
	public PixelWidth getWidth() {
		return frameStackList.get(0).getWidth();
	}

	/**
	 * Falls back to the full frame width when no bounding box was given.
	 */
	public PixelWidth getBoundingBoxWidth() {
		if (boundingBox != null) {
			return new PixelWidth(boundingBox.width);
		}
		return getWidth();
	}

	public BandCount getBandCount() {
		return frameStackList.get(0).getBandCount();
	}

	public Rectangle getBoundingBox() {
		return boundingBox;
	}

	/**
	 * Only the first stack is checked; the isEmpty test runs first, so an empty list returns false
	 * instead of failing on the index.
	 */
	public boolean hasModelFrames() {
		return !isEmpty() && getFrameStack(0).hasModelFrames();
	}

	public RtFrameStack getFrameStack(int index) {
		return frameStackList.get(index);
	}

	public List<RtFrame> getRawFrameList() {
		List<RtFrame> ret = new ArrayList<>(frameStackList.size());
		for (RtFrameStack stack : frameStackList) {
			ret.add(stack.rawFrame());
		}
		return ret;
	}

	public RealtimeFrameList getReflectanceOrRawFrameList() {
		RealtimeFrameList ret = new RealtimeFrameList(frameStackList.size());
		for (RtFrameStack stack : frameStackList) {
			ret.add(stack.getReflectanceOrRawFrame());
		}
		return ret;
	}

	public RealtimeFrameList getReferenceOrRawFrameList() {
		RealtimeFrameList ret = new RealtimeFrameList(frameStackList.size());
		for (RtFrameStack stack : frameStackList) {
			ret.add(stack.getReferenceOrRawFrame());
		}
		return ret;
	}

	/**
	 * Throws from getModelFrame as soon as any stack lacks the analyse uid, whereas getFrameList
	 * below puts null in the list for a missing key.
	 */
	public RealtimeFrameList getModelFrameList(String analyseUid) {
		RealtimeFrameList ret = new RealtimeFrameList(frameStackList.size());
		for (RtFrameStack stack : frameStackList) {
			ret.add(stack.getModelFrame(analyseUid));
		}
		return ret;
	}

	public RealtimeFrameList getFrameList(String key) {
		RealtimeFrameList list = new RealtimeFrameList(frameStackList.size());
		for (RtFrameStack stack : frameStackList) {
			list.add(stack.getFrame(key));
		}
		return list;
	}

	public void releaseFrameStacksNoClear() {
		for (RtFrameStack stack : frameStackList) {
			stack.releaseFrames();
		}
	}

	/**
	 * Clears the very list given to the constructor, so any other holder of that list, such as a
	 * Builder, sees it emptied too.
	 */
	public void releaseFrameStacks() {
		releaseFrameStacksNoClear();
		frameStackList.clear();
	}

	@Override
	public Iterator<RtFrameStack> iterator() {
		return frameStackList.iterator();
	}

	/**
	 * A precomputed average is wrapped as a single row, matching the one-row shape that
	 * calculateAverageProfile returns.
	 */
	public float[][] getOrCalcualteAverages(RtSpatialObject spatialObject) {
		if (average != null) {
			return new float[][] {average};
		}
		return calculateAverageProfile(this, spatialObject);
	}

	public static class RealtimeFrameList extends ArrayList<RtFrame> {

		public RealtimeFrameList(int size) {
			super(size);
		}

		public final PixelWidth getWidth() {
			return get(0).getColumns();
		}

		public final BandCount getBandCount() {
			return get(0).getRows();
		}

		/**
		 * Arguments come in the order band, pixel, frame, but the frame index selects the list
		 * element first.
		 */
		public final float getFrameValue(int band, int pixel, int frame) {
			return get(frame).getFrameValue(band, pixel);
		}
	}

	public static class Builder {
		private final List<RtFrameStack> frameStackList = new ArrayList<>();

		public void addFrame(RtFrameStack frameStack) {
			frameStackList.add(frameStack);
		}

		public RtFrameStackList build() {
			return new RtFrameStackList(frameStackList);
		}

	}

	/**
	 * For every pixel the spatial object visits, adds each band of the frame at the visited frame
	 * index, then divides each sum by the object's area. Example: area 2 with band values 3 and 5
	 * gives 4. Sums are held as double until the final cast to float.
	 */
	public static float[][] calculateAverageProfile(RtFrameStackList frameStackList, RtSpatialObject spatialObject) {
		RealtimeFrameList frameList = frameStackList.getReferenceOrRawFrameList();
		BandCount bandCount = frameList.getBandCount();
		int area = spatialObject.getArea();

		double[][] sum = new double[1][bandCount.value];

		spatialObject.forEveryPixel((pixel, frameIndex, index) -> {
			RtFrame averageFrame = frameList.get(frameIndex);
			for (int wlIdx = 0; wlIdx < bandCount.value; wlIdx++) {
				sum[0][wlIdx] += averageFrame.getFrameValue(wlIdx, pixel);
			}
		});

		float[][] ret = new float[1][bandCount.value];
		for (int wlIdx = 0; wlIdx < bandCount.value; wlIdx++) {
			ret[0][wlIdx] = (float) (sum[0][wlIdx] / area);
		}

		return ret;
	}

}
