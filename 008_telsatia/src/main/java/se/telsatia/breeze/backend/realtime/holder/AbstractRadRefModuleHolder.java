/*
 * Turns each raw frame into a corrected frame: apply copies the read matrix into the stack's
 * pooled reflectance frame, then edits it in place with the reference module, the saturation
 * module and the value-correction module, in that order, before handing the frame to child
 * holders. The reference module comes from the subclass through createRtModule. It shares one
 * ValueCorrectionPixels instance with the value-correction module. poolNewFrame must run for a
 * frame before apply, because apply reads the reflectance frame that poolNewFrame places on the
 * stack. setLatestReferences is needed after each new white and dark reference, and optimize
 * changes the band layout used by later references and pooled frames.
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

	private final ValueCorrectionPixels valueCorrectionPixels;

	private final AbstractRadRefRtModule radRefRtModule;

	private final ValueCorrectionRtModule valueCorrectionRtModule;

	private final FrameReleasePool<RtFrame> framePool;
	
	private int[] optimizedIncIdxArray;
	
	private final SaturationRtModule saturatedRtModule;
	
	public AbstractRadRefModuleHolder(BandCount bandCount,PixelWidth pixelWidth, BandNames bandNames, MaxSignal maxSignal,int poolSize,boolean multiProcessing,Workflow workflow,RtFramePredictor.RefSettings refSettings, SaturationRtModule saturatedRtModule, String name) {
		super(name);
		// The multiProcessing flag only chooses between the two pool classes; both get the same
		// band count, width, names and size.
		if (multiProcessing) {
			framePool = new RtFramePool(bandCount, pixelWidth, bandNames,poolSize);
		} else {
			framePool = new RtFramePoolSingle(bandCount, pixelWidth, bandNames,poolSize);
		}

		this.saturatedRtModule = saturatedRtModule;
		// Value correction is switched on only when the workflow asks for it, there are more than
		// three bands and the maximum signal is above 1000; for example, three bands or a maximum
		// signal of 1000 turn it off.
		this.valueCorrectionPixels = new ValueCorrectionPixels(framePool.getFrame(), workflow.isValueCorrectionPixels() && bandCount.value > 3
				&& maxSignal.value > 1000);

		// createRtModule is called from this constructor, so a subclass override runs before that
		// subclass's own field initialisers have run.
		this.radRefRtModule = createRtModule(valueCorrectionPixels, refSettings);
		
		// Stray-light correction is attached only when a non-empty stray-light file path is
		// configured.
		if(refSettings.strayLightFile != null && refSettings.strayLightFile.length() > 0) {
			this.radRefRtModule.setStrayLightFrame(new StrayLightManager(refSettings.strayLightFile, pixelWidth, bandCount,refSettings.integrationTime, maxSignal,poolSize));
		}
		
		this.valueCorrectionRtModule = new ValueCorrectionRtModule(valueCorrectionPixels);

		realtimeVariables.add(new RtBasicVariable(this, getName(), 0, 1));
	}

	protected abstract AbstractRadRefRtModule createRtModule(ValueCorrectionPixels valueCorrectionPixels,RtFramePredictor.RefSettings refSettings);
	
	/**
	 * After each white and dark reference measurement this method must be called
	 * with the new references.
	 */
	public void setLatestReferences(SpectralReference.RtReferences spectralReferences, int minWlIndex, boolean updateValueCorrection,Measurement measurement){
		
		// A jblas SizeException raised while building the references is rethrown as an unchecked
		// exception.
		try {
			// optimizedIncIdxArray stays null until optimize has been called at least once.
			radRefRtModule.setLatestReferences(spectralReferences, minWlIndex,optimizedIncIdxArray,measurement);
			// The value-correction references are refreshed only when the caller asks for it.
			if(updateValueCorrection) {
				valueCorrectionRtModule.setLatestReferences(spectralReferences.whiteRef(), spectralReferences.darkRef(), minWlIndex);
			}
		} catch (SizeException e) {
			throw new RuntimeException("White and dark reference size does not agree",e);
		}
	}

	@Override
	public FloatMatrix apply(RtFrameStack stack, RtFrame readFrame, int startWlIdx) {
		RtFrame reflectanceFrame = stack.getReflectanceFrame();
		FloatMatrix m = reflectanceFrame.getMatrix(startWlIdx);
		// The raw values are copied into the pooled matrix, so the modules below work on that copy
		// and readFrame keeps the raw data.
		m.copy(readFrame.getMatrix(startWlIdx));
		radRefRtModule.apply(m, startWlIdx);
		saturatedRtModule.apply(m, startWlIdx);
		// This must come after the reference module, because that module resets and fills the
		// shared ValueCorrectionPixels for this wavelength start.
		valueCorrectionRtModule.apply(m, startWlIdx);
		
		for(RtModuleHolder rtHolder : this.holders) {
			// Children get the corrected reflectance frame as their input, not the raw frame.
			rtHolder.apply(stack, reflectanceFrame, startWlIdx);
		}
		
		// The result is not returned here; callers take it from the stack through getResultFrame.
		return null;
	}

	@Override
	public RtFrame getResultFrame(RtFrameStack rtFrameStack) {
		return rtFrameStack.getReflectanceFrame();
	}

	@Override
	public void poolNewFrame(RtFrameStack rtFrameStack,Frame rawFrame,int minWlIdx) {
		rtFrameStack.setReflectanceFrame(framePool.getFrame());
		// The frame number lets the reference module weight the dark references taken before and
		// after the measurement.
		radRefRtModule.setFrameNumber(rtFrameStack.getFrameNumber());
	}

	@Override
	public void optimize(int[] oldToNewWLoldIdxIsArrayIdxNewValue) {
		// The array length is the new band count; the mapping is kept for the next
		// setLatestReferences call.
		this.optimizedIncIdxArray = oldToNewWLoldIdxIsArrayIdxNewValue;
		this.framePool.updateBandCount(new BandCount(oldToNewWLoldIdxIsArrayIdxNewValue.length));
		// The pool is resized first, so the value-correction pixels are set up with a frame of the
		// new band count.
		this.valueCorrectionPixels.initiate(this.framePool.getFrame(),oldToNewWLoldIdxIsArrayIdxNewValue);
	}

}
