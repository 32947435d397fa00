/*
 * Runs a list of transformation modules over each block. The modules work either on a copy held in
 * this holder's own output frame, which the stack stores under a unique id, or directly on the
 * incoming frame when the holder is built with noPool. Unlike the other holders, apply does not
 * forward to nested holders. poolNewFrame must add the output frame under the id before apply
 * reads it back through getResultFrame.
 */
package se.telsatia.breeze.backend.realtime.holder;

import java.util.List;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.realtime.RtModule;
import se.telsatia.breeze.common.realtime.RtModuleHolder;
import se.telsatia.breeze.common.realtime.frame.FrameReleasePool;
import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.realtime.frame.RtFramePool;
import se.telsatia.breeze.common.realtime.frame.RtFrameStack;
import se.telsatia.breeze.common.util.UniqueUID;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.PixelWidth;

public class RtTransformationModuleHolder extends RtModuleHolder {

	private final FrameReleasePool<RtFrame> framePool;
	/**
	 * The list passed in is kept as the same reference; apply runs its modules in list order.
	 */
	private final List<RtModule> transformationModules;
	/**
	 * A per-instance key under which the stack stores and returns this holder's output frame.
	 */
	private final String id;

	public RtTransformationModuleHolder(List<RtModule> modules, BandCount frameRows,
			PixelWidth frameColumns,
			BandNames bandNames,
			int blocks,
			boolean noPool) {
		super("Transformation");
		this.transformationModules = modules;
		this.id = UniqueUID.getUniqueId();
		// With noPool, poolNewFrame adds nothing to the stack.
		if(noPool) {
			framePool = null;
		} else {
			this.framePool = new RtFramePool(frameRows, frameColumns, bandNames, blocks);
		}
	}

	@Override
	public FloatMatrix apply(RtFrameStack frameStack, RtFrame frame, int blockNumber) {
		FloatMatrix matrix;
		if(framePool != null) {
			// Looks up the frame that poolNewFrame registered under id, so that call must come
			// first for each frame.
			matrix = getResultFrame(frameStack).getMatrix(blockNumber);
			matrix.copy(frame.getMatrix(blockNumber));
		} else {
			// Without an own pool the modules work on the incoming frame in place
			matrix = frame.getMatrix(blockNumber);
		}
		// Each module sees the previous module's output; with an empty list the block is only
		// copied.
		for(RtModule module : transformationModules) {
			module.apply(matrix, blockNumber);
		}
		return null;
	}

	@Override
	public RtFrame getResultFrame(RtFrameStack frameStack) {
		return frameStack.getFrame(id);
	}

	@Override
	public void poolNewFrame(RtFrameStack frameStack, Frame frame, int blockNumber) {
		if(framePool != null) {
			frameStack.addFrame(id, framePool.getFrame());
		}
	}

	@Override
	public String getId() {
		return id;
	}
}
