/*
 * Copies each block of the incoming frame into an absorbance output frame from a globally managed
 * pool, runs the absorbance module on that copy, then hands the output frame to nested holders.
 * poolNewFrame must place a fresh output frame on the stack before apply runs for a frame, and
 * optimize only resizes the pool's band count.
 */
package se.telsatia.breeze.backend.realtime.holder;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.backend.realtime.module.AbsorbanceRtModule;
import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.realtime.RtModuleHolder;
import se.telsatia.breeze.common.realtime.frame.FrameReleasePool;
import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.realtime.frame.RtFramePoolGlobalHandler;
import se.telsatia.breeze.common.realtime.frame.RtFrameStack;
import se.telsatia.breeze.common.realtime.variable.RtBasicVariable;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.PixelWidth;

public class RtAbsorbanceModuleHolder extends RtModuleHolder {
	private final AbsorbanceRtModule absorbanceRealtimeModule;
	private final FrameReleasePool<RtFrame> framePool;

	public RtAbsorbanceModuleHolder(BandCount frameRows,
			PixelWidth frameColumns,
			BandNames bandNames,
			int blocks,
			boolean pooled) {
		super("Absorbance");
		absorbanceRealtimeModule = new AbsorbanceRtModule();
		// The pool comes from the global handler rather than being built here; the pooled flag is
		// passed through to it.
		framePool = RtFramePoolGlobalHandler.getInstance().createAbsorbancePool(frameRows, frameColumns, bandNames,
				blocks, pooled);
		// The realtime variable for this stage spans 0 to 1.
		realtimeVariables.add(new RtBasicVariable(this, getName(), 0, 1));
	}

	@Override
	public FloatMatrix apply(RtFrameStack frameStack, RtFrame frame, int blockNumber) {
		RtFrame absorbanceFrame = frameStack.getAbsorbanceFrame();
		FloatMatrix matrix = absorbanceFrame.getMatrix(blockNumber);
		// The copy keeps the input frame unchanged for any other consumer of it.
		matrix.copy(frame.getMatrix(blockNumber));
		absorbanceRealtimeModule.apply(absorbanceFrame.getMatrix(blockNumber), blockNumber);
		for(RtModuleHolder holder : holders) {
			holder.apply(frameStack, absorbanceFrame, blockNumber);
		}
		return null;
	}
	
	/**
	 * Returns the same instance that apply uses, so changes made through it affect later blocks.
	 */
	public AbsorbanceRtModule getAbsorbanceRealtimeModule() {
		return absorbanceRealtimeModule;
	}

	@Override
	public RtFrame getResultFrame(RtFrameStack frameStack) {
		return frameStack.getAbsorbanceFrame();
	}

	@Override
	public void poolNewFrame(RtFrameStack frameStack, Frame frame, int blockNumber) {
		frameStack.setAbsorbanceFrame(framePool.getFrame());
	}

	@Override
	public void optimize(int[] incIdxArray) {
		// Unlike the radiance and reflectance stages, no index array is kept here; only the output
		// frame size follows the selected bands.
		framePool.updateBandCount(new BandCount(incIdxArray.length));
	}
}
