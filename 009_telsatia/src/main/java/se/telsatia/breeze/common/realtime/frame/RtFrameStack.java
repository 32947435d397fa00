/*
 * Groups one captured frame's derived products (raw, reflectance, absorbance, per-analysis model
 * frames and keyed extra frames) into one stack that moves through the realtime pipeline. Callers
 * fill it through the constructors and setters, then read it through getters that fall back to the
 * most processed frame present. The stack is shared by counting users with increaseUsage, and
 * releaseFrames hands the frames back only when that count drops to zero. Frame number and in-time
 * come from a linked raw stack when one is set.
 */
package se.telsatia.breeze.common.realtime.frame;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.PixelWidth;

public class RtFrameStack extends FrameStack {

	/**
	 * Declared as HashMap but built as LinkedHashMap, so getModelFrames iterates in insertion
	 * order; adding a second frame with the same analyse uid replaces the first.
	 */
	private final HashMap<String, RtModelFrame> modelFrameHashMap = new LinkedHashMap<>();
	private final HashMap<String, RtFrame> frameHashMap = new LinkedHashMap<>();
	private RawFrame frame;
	private RtFrame rawFrame;
	private RtFrame reflectanceFrame;
	private RtFrame absorbanceFrame;

	private FrameStack rawFrameStack;

	/**
	 * Number of current holders; increaseUsage raises it and releaseFrames lowers it.
	 */
	private int usage;
	private long frameNumber;
	private int pixelCountWithSample;

	public RtFrameStack() {

	}

	public RtFrameStack(long frameNumber) {
		this.frameNumber = frameNumber;
	}

	public RtFrameStack(RtFrame rawFrame) {
		this.rawFrame = rawFrame;
	}

	public RtFrameStack(RtFrame rawFrame, RtFrame absorbanceFrame, String uid, RtModelFrame modelFrame) {
		this.rawFrame = rawFrame;
		this.absorbanceFrame = absorbanceFrame;

		modelFrameHashMap.put(uid, modelFrame);

	}

	public RtFrameStack(RtFrame reflectanceFrame, RtFrame absorbanceFrame) {
		this.reflectanceFrame = reflectanceFrame;
		this.absorbanceFrame = absorbanceFrame;
	}

	public void setRawFrame(RtFrame rawFrame) {
		this.rawFrame = rawFrame;
	}
	public void setRawFrameStack(FrameStack stack) {
		this.rawFrameStack = stack;
	}

	public void setReflectanceFrame(RtFrame reflectanceFrame) {
		this.reflectanceFrame = reflectanceFrame;
	}

	public void setAbsorbanceFrame(RtFrame absorbanceFrame) {
		this.absorbanceFrame = absorbanceFrame;
	}

	public void addModelFrame(RtModelFrame modelFrame) {
		modelFrameHashMap.put(modelFrame.getAnalyseUid(), modelFrame);
	}

	public void addFrame(String uid, RtFrame frame) {
		frameHashMap.put(uid, frame);
	}

	public void setFrame(RawFrame frame) {
		this.frame = frame;
	}

	@Override
	public RawFrame getFrame() {
		return frame;
	}

	public RtFrame rawFrame() {
		return rawFrame;
	}

	public RtFrame getReflectanceFrame() {
		return reflectanceFrame;
	}

	public RtFrame getAbsorbanceFrame() {
		return absorbanceFrame;
	}

	/**
	 * Throws instead of returning null when the uid was never added, so an analysis this stack
	 * does not carry fails at once rather than later.
	 */
	public RtModelFrame getModelFrame(String analyseUid) {
		RtModelFrame frame = modelFrameHashMap.get(analyseUid);
		if (frame == null) {
			throw new RuntimeException(String.format("No model frame found with uid %s", analyseUid));
		}
		return frame;
	}

	/**
	 * Unlike getModelFrame, this returns null for an unknown key.
	 */
	public RtFrame getFrame(String key) {
		return frameHashMap.get(key);
	}

	public PixelWidth getWidth() {
		return rawFrame.getColumns();
	}

	public BandCount getBandCount() {
		return rawFrame.getRows();
	}

	public RtFrame getReflectanceOrRawFrame() {
		if (reflectanceFrame != null) {
			return reflectanceFrame;
		} else {
			return rawFrame;
		}
	}

	/**
	 * Priority is absorbance, then reflectance, then raw: a stack holding reflectance and raw but
	 * no absorbance returns reflectance.
	 */
	public RtFrame getReferenceOrRawFrame() {
		if (absorbanceFrame != null) {
			return absorbanceFrame;
		} else if (reflectanceFrame != null) {
			return reflectanceFrame;
		} else {
			return rawFrame;
		}
	}

	public Collection<RtModelFrame> getModelFrames() {
		return modelFrameHashMap.values();
	}

	public boolean hasModelFrames() {
		return modelFrameHashMap.size() > 0;
	}

	public void increaseUsage() {
		usage++;
	}

	public int getUsage() {
		return usage;
	}

	// Frames go back to their pools once the last user has released the stack
	public void releaseFrames() {
		// Example: two holders raise usage to 2; the first release leaves 1 and frees nothing, the
		// second reaches 0 and frees the frames. A stack never marked as used drops to -1 and is
		// freed on its first release.
		usage--;
		if (usage <= 0) {
			releaseFramesNoUsage();
		}
	}

	/**
	 * Releases regardless of the usage count; reflectance, absorbance and model frames are
	 * optional, but rawFrame must be set.
	 */
	public void releaseFramesNoUsage() {
		rawFrame.releaseIntoPool();
		if (reflectanceFrame != null) {
			reflectanceFrame.releaseIntoPool();
		}
		if (absorbanceFrame != null) {
			absorbanceFrame.releaseIntoPool();
		}
		for (RtModelFrame modelFrame : modelFrameHashMap.values()) {
			modelFrame.releaseIntoPool();
		}
	}

	@Override
	public long getInTime() {
		// A linked raw stack overrides this stack's own timing; without one the in-time is 0.
		if (rawFrameStack != null) {
			return rawFrameStack.getInTime();
		}
		return 0;
	}

	@Override
	public long getFrameNumber() {
		if (rawFrameStack != null) {
			return rawFrameStack.getFrameNumber();
		}
		return frameNumber;
	}


	public void setFrameNumber(long frameNumber) {
		this.frameNumber = frameNumber;
	}

	public void setPixelCountWithSample(int pixelCountWithSample) {
		this.pixelCountWithSample = pixelCountWithSample;
	}

	public int getPixelCountWithSample() {
		return pixelCountWithSample;
	}
}
