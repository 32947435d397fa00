/*
 * Produces reflectance in four steps: the base dark subtraction, then division by the reference
 * through its reciprocal matrix when that matrix is present, then a range check, then optional
 * scaling.
 */
package se.telsatia.breeze.backend.realtime.module;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.backend.realtime.ValueCorrectionPixels;

public class ReflectanceRtModule extends AbstractRadRefRtModule
{
  public ReflectanceRtModule(ValueCorrectionPixels valueCorrectionPixels, RtFramePredictor.RefSettings refSettings)
  {
    super(valueCorrectionPixels, refSettings);
  }
  
  @Override
  public void apply(FloatMatrix data, int frameIndex) 
  {
    super.apply(data, frameIndex);
    
    //rad / abs*ref
    if (refFrame.oneDivAbsRefFrame!=null)
      data.muli(refFrame.oneDivAbsRefFrame.getMatrix(frameIndex)); 
    
    // Values are checked against 0..10 only after division by the reference; otherwise only
    // negative values are clamped.
    checkData(data, frameIndex, refFrame.oneDivAbsRefFrame!=null);
   
    // Scaling comes after the check, so 0.5 with a baseLineOffset of 1000 is checked as 0.5 and
    // stored as 500.
    int multiplier = refSettings.baseLineOffset;
    if (multiplier>0)
    {
      float[] arr = data.data;
      for (int i=0;i<data.length;i++)
        arr[i]*=multiplier;
    }
  }

  @Override
  public String toString() {
    return "Reflectance";
  }
  
}
