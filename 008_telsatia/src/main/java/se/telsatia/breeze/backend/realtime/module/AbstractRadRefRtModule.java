/*
 * Base for modules that subtract stray light and dark references from a matrix and then check the
 * result. Dark subtraction either uses the first reference alone or blends it with an
 * after-measurement reference, weighted by the frame's position in the measurement. checkData
 * zeroes values that are out of range and records their positions in the shared
 * ValueCorrectionPixels. refFrame must be set through setLatestReferences, setRefFrame or
 * initForTest before apply runs, since apply dereferences it.
 */
package se.telsatia.breeze.backend.realtime.module;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.backend.realtime.ValueCorrectionPixels;
import se.telsatia.breeze.common.realtime.RtModule;
import se.telsatia.breeze.common.realtime.frame.RefFrame;
import se.telsatia.breeze.common.util.StrayLightManager;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.entry.measurement.Measurement;

public abstract class AbstractRadRefRtModule implements RtModule{

	/**
	 * Upper bound used by checkData for reflectance values.
	 */
	public static final int MAXIMUM_REFLECTANCE = 10;

	protected RefFrame refFrame = null;
	protected final ValueCorrectionPixels valueCorrectionPixels;
	protected final RtFramePredictor.RefSettings refSettings;
	
	private SpectralReference.WhiteReference lastestWhiteReference;
	private SpectralReference.DarkReference latestDarkReference;


	private StrayLightManager strayLightFrame;
	private int frameCount;
	private double percent;
	private double percentAfter;
	
	/**
	 * Checking is turned on only when value correction is enabled or the conversion computes
	 * absorbance.
	 */
	private final boolean checkData;

	public AbstractRadRefRtModule(ValueCorrectionPixels valueCorrectionPixels,RtFramePredictor.RefSettings refSettings) {
		this.valueCorrectionPixels = valueCorrectionPixels;
		this.refSettings = refSettings;
		this.checkData = valueCorrectionPixels.applyValueCorrection || refSettings.convertTo.isCalcAbsorbance();
	}

	public void setFrameNumber(long frameNumber) {
		if(frameCount > 0) {
			// The weight moves linearly from the first reference to the after reference. With
			// frameCount 5, frame 0 gives percent 1, frame 2 gives 0.5 and frame 4 gives 0. When
			// frameCount is 0 the weights stay unchanged, and apply does not blend unless
			// frameCount is above 1.
			this.percent = (frameCount-1-frameNumber)/((double)frameCount-1);
			this.percentAfter = 1-percent;
		}
	}

	@Override
	public void apply(FloatMatrix m, int wlStartIdx) {
		// Clears the recorded pixels for this wavelength start before subclasses add new ones
		// through checkData.
		valueCorrectionPixels.reset(wlStartIdx);
		if(strayLightFrame != null) {
			strayLightFrame.apply(m, wlStartIdx);
		}
		
		// Without a dark reference the matrix only gets stray-light correction.
		if(refFrame.minRefFrame != null) {
			FloatMatrix refMatrix = refFrame.minRefFrame.getMatrix(wlStartIdx);
			// Interpolation needs both references and a known frame count above one; otherwise
			// only the first dark reference is subtracted.
			if(refFrame.minAfterRefFrame != null && frameCount > 1) {
				final float[] fs = m.data;
				final float[] ref1 = refMatrix.data;
				final float[] ref2 = refFrame.minAfterRefFrame.getMatrix(wlStartIdx).data;
				for(int i = 0; i< m.length;i++) {
					fs[i]-=(ref1[i]*percent+ref2[i]*percentAfter);
				}
			} else {
				m.subi(refMatrix);
			}
		}
	}

	protected void checkData(FloatMatrix m,final int wlIndex,boolean isReflectance) {
		if(!checkData) {
			return;
		}
		final float[] fs = m.data;
		// Reflectance values must lie in 0..MAXIMUM_REFLECTANCE; other data is only checked for
		// negatives. Every rejected value is set to 0 and its row and column are recorded.
		if(isReflectance) {
			for(int i = 0; i < fs.length; i++) {
				if(fs[i] > MAXIMUM_REFLECTANCE || fs[i] < 0) {
					fs[i] = 0;
					valueCorrectionPixels.add(wlIndex, m.indexRows(i), m.indexColumns(i));
				}
			}
		} else {
			for(int i = 0; i < fs.length; i++) {
				if(fs[i] < 0) {
					fs[i] = 0;
					valueCorrectionPixels.add(wlIndex, m.indexRows(i), m.indexColumns(i));
				}
			}
		}

	}

	@Override
	public String toString() {
		return "Reflectance";
	}

	/**
	 * Call this after each white and dark reference measurement
	 */
	public RefFrame setLatestReferences(SpectralReference.RtReferences spectralReferences, int minWlIndex,int[] oldToNewWLoldIdxIsArrayIdxNewValue,Measurement measurement) {
		// Object identity is compared, so passing the same reference objects again keeps the
		// current RefFrame and frame count.
		if(lastestWhiteReference != spectralReferences.whiteRef() || latestDarkReference != spectralReferences.darkRef()) {
			this.refFrame = RefFrame.createRefFrameFromReferences(spectralReferences, minWlIndex, oldToNewWLoldIdxIsArrayIdxNewValue,refSettings,strayLightFrame,true,measurement);
			this.lastestWhiteReference = spectralReferences.whiteRef();
			this.latestDarkReference = spectralReferences.darkRef();
			// With no measurement the count becomes 0, which disables blending until setFrameCount
			// is called.
			frameCount = measurement != null ? measurement.rawFile().header().frameCount().value : 0;
		}
		return this.refFrame;
	}
	
	public void setRefFrame(RefFrame refFrame) {
		this.refFrame = refFrame;
	}

	public void initForTest(FloatMatrix minRef, FloatMatrix minAfterRef,int startWlIdx) {
		// Builds a RefFrame that holds only the first and after dark matrices.
		this.refFrame = RefFrame.createRefFrame(minRef, null, null, minAfterRef, startWlIdx,1f,null, null,true);
	}

	/**
	 * Only needed when Measurement was null when calling setLatestReferences
	 */
	public void setFrameCount(int frameCount) {
		this.frameCount = frameCount;		
	}

	public void setStrayLightFrame(StrayLightManager strayLightFrame) {
		this.strayLightFrame = strayLightFrame;
	}

}
