/*
 * Reflectance variant of the shared radiance/reflectance stage. It passes every setting through
 * unchanged and only supplies a ReflectanceRtModule built from the shared value-correction pixels
 * and the reference settings.
 */
package se.telsatia.breeze.backend.realtime.holder;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.backend.realtime.ValueCorrectionPixels;
import se.telsatia.breeze.backend.realtime.module.AbstractRadRefRtModule;
import se.telsatia.breeze.backend.realtime.module.ReflectanceRtModule;
import se.telsatia.breeze.backend.realtime.module.SaturationRtModule;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.entry.workflow.Workflow;

public class RtReflectanceModuleHolder extends AbstractRadRefModuleHolder {

	public RtReflectanceModuleHolder(BandCount frameRows, PixelWidth frameColumns, BandNames bandNames, MaxSignal maxSignal,
			int blocks, boolean pooled, Workflow workflow, RtFramePredictor.RefSettings refSettings,
			SaturationRtModule checkSaturationRtModule) {
		// The name "Reflectance" also labels this stage's realtime variable.
		super(frameRows, frameColumns, bandNames, maxSignal, blocks, pooled, workflow, refSettings,
				checkSaturationRtModule, "Reflectance");
	}

	/**
	 * Runs from the base constructor before this class's constructor body, so it uses only its
	 * parameters.
	 */
	@Override
	protected AbstractRadRefRtModule createRtModule(ValueCorrectionPixels valueCorrectionPixels,
			RtFramePredictor.RefSettings refSettings) {
		return new ReflectanceRtModule(valueCorrectionPixels, refSettings);
	}

}
