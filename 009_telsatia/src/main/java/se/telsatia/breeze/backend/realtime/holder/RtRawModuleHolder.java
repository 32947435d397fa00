/*
 * Fills and cleans the stack's raw frame. primeWithRawData copies a sample block of the incoming
 * frame into it using the optimized band indices, and apply then corrects that block in place
 * before nested holders see it. Per frame the expected order is poolNewFrame, primeWithRawData,
 * then apply for each block. When a live writer is set, poolNewFrame also puts a writer frame on
 * the stack, and priming copies the block into that frame too. setMeasurement reloads bad pixels
 * only when a different measurement object arrives.
 */
package se.telsatia.breeze.backend.realtime.holder;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.backend.realtime.module.BadPixelRtModule;
import se.telsatia.breeze.backend.realtime.module.SaturationRtModule;
import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.realtime.RtModuleHolder;
import se.telsatia.breeze.common.realtime.frame.FrameReleasePool;
import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.realtime.frame.RtFramePoolGlobalHandler;
import se.telsatia.breeze.common.realtime.frame.RtFramePoolSingle;
import se.telsatia.breeze.common.realtime.frame.RtFrameStack;
import se.telsatia.breeze.common.realtime.variable.RtBasicVariable;
import se.telsatia.breeze.common.util.raw.RawFileFrameWriter;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.entry.measurement.Measurement;

public class RtRawModuleHolder extends RtModuleHolder {
	/**
	 * Not final because updatePool can replace it with a pooled variant.
	 */
	private FrameReleasePool<RtFrame> framePool;
	private final BandCount frameRows;
	private final PixelWidth frameColumns;
	private final BandNames bandNames;
	private final int blocks;
	private final BadPixelRtModule badPixelsRtModule;
	private final SaturationRtModule saturationRtModule;
	/**
	 * When false, apply also runs the saturation module's apply step after the saturation check.
	 */
	private final boolean useReferences;
	/**
	 * Null until updatePool is given a writer; while null, no writer frames are pooled or filled.
	 */
	private RawFileFrameWriter.Live liveWriter;
	/**
	 * Null until optimize runs; it is passed as the band selection when priming.
	 */
	private int[] optimizedIncIdxArray;
	private Measurement measurement;

	public RtRawModuleHolder(BandCount frameRows,
			PixelWidth frameColumns,
			BandNames bandNames,
			MaxSignal maxSignal,
			int blocks,
			boolean pooled,
			SaturationRtModule saturationRtModule,
			boolean useReferences){
		super("Raw");
		this.frameRows = frameRows;
		this.frameColumns = frameColumns;
		this.bandNames = bandNames;
		this.blocks = blocks;
		this.saturationRtModule = saturationRtModule;
		this.useReferences = useReferences;
		badPixelsRtModule = new BadPixelRtModule(frameColumns, blocks);
		framePool = RtFramePoolGlobalHandler.getInstance().createRawPool(frameRows, frameColumns, bandNames, blocks, pooled);
		// The raw variable's range runs from 0 up to the sensor's max signal.
		realtimeVariables.add(new RtBasicVariable(this, getName(), 0, maxSignal.value));
	}


	public void setMeasurement(Measurement measurement) {
		// Compared by reference, so passing the same measurement object again does not reload bad
		// pixels.
		if(this.measurement != measurement) {
			this.measurement = measurement;
			badPixelsRtModule.setBadPixels(measurement.getBadPixels());
		}
	}
	
	public void primeWithRawData(RtFrameStack frameStack, Frame frame, int sampleNum, int blocks) {
		RtFrame rawFrame = frameStack.rawFrame();
		frame.copyFrameIntoBlock(rawFrame, sampleNum, this.optimizedIncIdxArray);
		if(liveWriter != null) {
			// Relies on poolNewFrame having placed a writer frame on the stack for this frame.
			frame.copyFrameBlock(frameStack.getFrame(), rawFrame, sampleNum);
		}
	}

	@Override
	public FloatMatrix apply(RtFrameStack frameStack, RtFrame frame, int blockNumber) {
		RtFrame rawFrame = frameStack.rawFrame();
		FloatMatrix matrix = rawFrame.getMatrix(blockNumber);
		if(badPixelsRtModule != null) {
			badPixelsRtModule.apply(matrix, blockNumber);
		}
		// The saturation check always runs, while the saturation module's apply step runs only
		// when references are not used.
		saturationRtModule.checkSaturated(matrix, blockNumber);
		if (!useReferences) {
			saturationRtModule.apply(matrix, blockNumber);
		}
		for(RtModuleHolder holder : holders) {
			holder.apply(frameStack, rawFrame, blockNumber);
		}
		return null;
	}

	@Override
	public RtFrame getResultFrame(RtFrameStack frameStack) {
		return frameStack.rawFrame();
	}

	@Override
	public void poolNewFrame(RtFrameStack frameStack, Frame frame, int blockNumber) {
		frameStack.setRawFrame(framePool.getFrame());
		if(liveWriter != null) {
			frameStack.setFrame(liveWriter.getFrameFromPool());
		}
	}

	public void updatePool(RawFileFrameWriter.Live writer, boolean useLiveFile) {
		this.liveWriter = writer; 
		// Only a single-frame pool is replaced, by a pooled raw pool from the global handler; a
		// pool that is already pooled is kept.
		if(useLiveFile && framePool instanceof RtFramePoolSingle) {
			framePool = RtFramePoolGlobalHandler.getInstance().createRawPool(frameRows, frameColumns, bandNames, blocks, true);
		}
	}

	@Override
	public void optimize(int[] incIdxArray) {
		optimizedIncIdxArray = incIdxArray;
		// The pool's band count becomes the number of kept indices, matching the block copies made
		// by primeWithRawData.
		framePool.updateBandCount(new BandCount(incIdxArray.length));
	}
}
