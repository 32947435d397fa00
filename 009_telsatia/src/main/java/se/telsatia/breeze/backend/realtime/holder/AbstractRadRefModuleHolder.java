/*
 * Turns each block of an incoming frame into a corrected output frame that the frame stack holds
 * in its reflectance slot. The block is copied into a pooled output frame, then the radiometric
 * module, the saturation module and the value-correction module run on it in that order, and the
 * result goes on to nested holders. Subclasses supply the radiometric module through
 * createRtModule, which the constructor calls before any subclass constructor body runs. For each
 * frame, poolNewFrame must put a fresh output frame on the stack before apply runs.
 */
package se.telsatia.breeze.backend.realtime.holder;

import org.jblas.FloatMatrix;
import org.jblas.exceptions.SizeException;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.backend.realtime.ValueCorrectionPixels;
import se.telsatia.breeze.backend.realtime.module.AbstractRadRefRtModule;
import se.telsatia.breeze.backend.realtime.module.SaturationRtModule;
import se.telsatia.breeze.backend.realtime.module.ValueCorrectionRtModule;
import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.realtime.RtModuleHolder;
import se.telsatia.breeze.common.realtime.frame.FrameReleasePool;
import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.realtime.frame.RtFramePool;
import se.telsatia.breeze.common.realtime.frame.RtFramePoolSingle;
import se.telsatia.breeze.common.realtime.frame.RtFrameStack;
import se.telsatia.breeze.common.realtime.variable.RtBasicVariable;
import se.telsatia.breeze.common.util.StrayLightManager;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;

public abstract class AbstractRadRefModuleHolder extends RtModuleHolder {
	/**
	 * Shared by the radiometric module (it is passed to createRtModule) and by
	 * valueCorrectionRtModule, so the re-initiation in optimize reaches both.
	 */
	private final ValueCorrectionPixels valueCorrectionPixels;
	private final AbstractRadRefRtModule radRefRtModule;
	private final ValueCorrectionRtModule valueCorrectionRtModule;
	private final FrameReleasePool<RtFrame> framePool;
	private final SaturationRtModule saturationRtModule;
	/**
	 * Null until optimize runs; setLatestReferences forwards whatever value it holds at that
	 * moment.
	 */
	private int[] optimizedIncIdxArray;

	public AbstractRadRefModuleHolder(BandCount frameRows,
			PixelWidth frameColumns,
			BandNames bandNames,
			MaxSignal maxSignal,
			int blocks,
			boolean pooled,
			Workflow workflow,
			RtFramePredictor.RefSettings refSettings,
			SaturationRtModule saturationRtModule,
			String name) {
		super(name);
		// Both pool kinds get the same rows, columns, band names and block count; only the pooling
		// behaviour differs.
		if(pooled) {
			this.framePool = new RtFramePool(frameRows, frameColumns, bandNames, blocks);
		} else {
			this.framePool = new RtFramePoolSingle(frameRows, frameColumns, bandNames, blocks);
		}
		this.saturationRtModule = saturationRtModule;
		// Value correction is enabled only when the workflow asks for it, there are more than 3
		// rows and the max signal is above 1000. For example, 4 rows with a max signal of 4095
		// enables it, while 3 rows disables it whatever the signal.
		valueCorrectionPixels = new ValueCorrectionPixels(framePool.getFrame(),
				workflow.isValueCorrectionPixels() && frameRows.value > 3 && maxSignal.value > 1000);
		radRefRtModule = createRtModule(valueCorrectionPixels, refSettings);
		// A stray-light frame is attached only for a non-null, non-empty file path.
		if(refSettings.strayLightFile != null && refSettings.strayLightFile.length() > 0) {
			radRefRtModule.setStrayLightFrame(new StrayLightManager(refSettings.strayLightFile,
					frameColumns, frameRows, refSettings.integrationTime, maxSignal, blocks));
		}
		valueCorrectionRtModule = new ValueCorrectionRtModule(valueCorrectionPixels);
		// The realtime variable for this stage spans 0 to 1.
		realtimeVariables.add(new RtBasicVariable(this, getName(), 0, 1));
	}
	
	protected abstract AbstractRadRefRtModule createRtModule(ValueCorrectionPixels valueCorrectionPixels, RtFramePredictor.RefSettings refSettings);
	
	public void setLatestReferences(final SpectralReference.WhiteReference whiteReference, 
			final SpectralReference.DarkReference darkReference, 
			final int blocks,
			boolean runRefValueCorrection, final Measurement measurement) {
		try {
			radRefRtModule.setLatestReferences(whiteReference, darkReference, blocks, optimizedIncIdxArray, measurement);
			// Value-correction references are refreshed only on request; otherwise that module
			// keeps its earlier references.
			if(runRefValueCorrection) {
				valueCorrectionRtModule.setLatestReferences(whiteReference, darkReference, blocks);								
			}
		} catch (SizeException e) {
			throw new RuntimeException("White and dark reference size does not agree", e);
		}
	}

	
	@Override
	public FloatMatrix apply(RtFrameStack frameStack, RtFrame frame, int blockNumber) {
		RtFrame reflectanceFrame = frameStack.getReflectanceFrame();
		FloatMatrix matrix = reflectanceFrame.getMatrix(blockNumber);
		// Copying first leaves the incoming frame untouched, so the modules below change only the
		// output block in place.
		matrix.copy(frame.getMatrix(blockNumber));
		radRefRtModule.apply(matrix, blockNumber);
		saturationRtModule.apply(matrix, blockNumber);
		valueCorrectionRtModule.apply(matrix, blockNumber);
		// Nested holders receive the corrected output frame, not the raw input.
		for(RtModuleHolder holder : holders) {
			holder.apply(frameStack, reflectanceFrame, blockNumber);
		}
		// The result is read through getResultFrame, not from this return value.
		return null;
	}

	@Override
	public RtFrame getResultFrame(RtFrameStack frameStack) {
		return frameStack.getReflectanceFrame();
	}

	@Override
	public void poolNewFrame(RtFrameStack frameStack, Frame frame, int blockNumber) {
		frameStack.setReflectanceFrame(framePool.getFrame());
		radRefRtModule.setFrameNumber(frameStack.getFrameNumber());
	}

	@Override
	public void optimize(int[] incIdxArray) {
		optimizedIncIdxArray = incIdxArray;
		// The pool's band count becomes the number of kept indices (for example 5 indices gives 5
		// bands), and the value-correction pixels are re-initiated against a frame from the
		// resized pool.
		framePool.updateBandCount(new BandCount(incIdxArray.length));
		valueCorrectionPixels.initiate(framePool.getFrame(), incIdxArray);
	}


}
