/*
 * Shared base for modules that turn raw frames into radiance or reflectance using a reference
 * frame built from white and dark references. A caller sets the references through
 * setLatestReferences, setRefFrame or initForTest before apply, since apply reads refFrame without
 * a null check. apply clears the corrected-pixel record for the frame, applies any stray light
 * correction and subtracts the dark (min) frame. That subtraction can be interpolated across the
 * measurement with weights set by setFrameNumber. Subclasses then scale the result and call
 * checkData to clamp out-of-range values.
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

public abstract class AbstractRadRefRtModule implements RtModule 
{
  /**
   * Upper bound used by checkData when values must lie in 0..10.
   */
  public static final int MAXIMUM_REFLECTANCE=10;
  protected final ValueCorrectionPixels valueCorrectionPixels;
  protected final RtFramePredictor.RefSettings refSettings;
  protected RefFrame refFrame=null;
  
  private SpectralReference.WhiteReference lastestWhiteReference;
  private SpectralReference.DarkReference latestDarkReference;
  private StrayLightManager strayLightFrame;
  private int frameCount;
  private double percent;
  private double percentAfter;
  /**
   * True only when value correction is enabled or the conversion computes absorbance; when false,
   * checkData does nothing.
   */
  private final boolean checkData; 


  public AbstractRadRefRtModule(ValueCorrectionPixels valueCorrectionPixels, RtFramePredictor.RefSettings refSettings) 
  {
    this.valueCorrectionPixels = valueCorrectionPixels;
    this.refSettings = refSettings;
    this.checkData = valueCorrectionPixels.applyValueCorrection || refSettings.convertTo.isCalcAbsorbance();
  }
  
  public void setFrameNumber(long frameNumber)
  {
    // Linear weights between the min frame before the measurement and the one after it; with
    // frameCount 5, frame 0 gives percent 1 and frame 2 gives 0.5 for each. The weights stay
    // unchanged while frameCount is zero.
    if (frameCount>0)
    {
      percent = (double)(frameCount-1-frameNumber)/(frameCount-1);
      percentAfter = 1-percent;
    }   
  }
 
   
  @Override
  public void apply(FloatMatrix data, int frameIndex) 
  {
    // Clears the pixels recorded for this frame index before checkData records new ones.
    valueCorrectionPixels.reset(frameIndex);
    if (strayLightFrame!=null)
      strayLightFrame.apply(data, frameIndex);
    if (refFrame.minRefFrame!=null)
    {
      FloatMatrix minFrame = refFrame.minRefFrame.getMatrix(frameIndex);
      // Interpolation is used only when an after frame exists and the frame count is above one.
      // Otherwise only the single min frame is subtracted.
      if (refFrame.minAfterRefFrame!=null && frameCount>1)
      {
        float[] a = data.data;
        float[] m1 = minFrame.data;
        float[] m2 = refFrame.minAfterRefFrame.getMatrix(frameIndex).data;
        for (int i=0;i<data.length;i++)
        {
          // Subtracts the weighted blend of the two min frames in place.
          a[i] -= m1[i]*percent + m2[i]*percentAfter;
        }
      }
      else
        data.subi(minFrame);
    }
  }
  
  protected void checkData(FloatMatrix data, int frameIndex, boolean btwn_0_10)
  {
    // Out-of-range values are set to 0, and their row and column are recorded in
    // valueCorrectionPixels.
    if (!checkData) return;
    float[] array = data.data;
    if (btwn_0_10)
    {
      for (int i=0;i<array.length;i++)
        if (array[i]>MAXIMUM_REFLECTANCE || array[i]<0)
        {
          array[i]=0;
          valueCorrectionPixels.add(frameIndex, data.indexRows(i), data.indexColumns(i));
        }
    }
    else
    {
      for (int i=0;i<array.length;i++)
        if (array[i]<0)
        {
          array[i]=0;
          valueCorrectionPixels.add(frameIndex, data.indexRows(i), data.indexColumns(i));
        }
    }
  }
  
  @Override
  public String toString() {
    return "Reflectance";
  }
  
  //----------------------------------------------------------------------------
  
  public RefFrame setLatestReferences(SpectralReference.WhiteReference white, SpectralReference.DarkReference dark, int minRefSize, int[] layout, Measurement measurement)
  {
    // Compares object identity, so the reference frame is rebuilt only when a different reference
    // object is passed. The build uses the stray light manager set at that moment.
    if (lastestWhiteReference!=white || latestDarkReference!=dark)
    {
      this.refFrame = RefFrame.createRefFrameFromReferences(white, dark, minRefSize, layout, refSettings, strayLightFrame, true, measurement);
      lastestWhiteReference=white;
      latestDarkReference=dark;
      // Zero when no measurement is given, which turns off interpolation in apply.
      frameCount = measurement!=null ? measurement.rawFile().header().frameCount().value : 0;
    }
    return refFrame; 
  }
  
  public void setRefFrame(RefFrame refFrame)
  {
    this.refFrame=refFrame;
  }
  
  public void initForTest(FloatMatrix measure, FloatMatrix darkMeasure, int wlCount)
  {
    this.refFrame=RefFrame.createRefFrame(measure, null, darkMeasure, wlCount, 1, null, null, true);
  }

  public void setFrameCount(int frameCount) {
    this.frameCount = frameCount;
  }

  public void setStrayLightFrame(StrayLightManager strayLightFrame) {
    this.strayLightFrame = strayLightFrame;
  }

  
}
