/*
 * Produces radiance in three steps: the base dark subtraction, element-wise multiplication by the
 * reference frame's reciprocal matrix, and clamping of negative values to 0. Unlike reflectance,
 * this module requires the reciprocal matrix to be present.
 */
package se.telsatia.breeze.backend.realtime.module;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.backend.realtime.ValueCorrectionPixels;

public class RadianceRtModule extends AbstractRadRefRtModule
{
  public RadianceRtModule(ValueCorrectionPixels valueCorrectionPixels, RtFramePredictor.RefSettings refSettings)
  {
    super(valueCorrectionPixels, refSettings);
  }
  
  @Override
  public void apply(FloatMatrix data, int frameIndex) 
  {
    super.apply(data, frameIndex);
    data.muli(refFrame.oneDivAbsRefFrame.getMatrix(frameIndex)); 
    // Only negative values are checked; radiance has no upper bound of 10.
    checkData(data, frameIndex, false);
  }
  
  @Override
  public String toString() {
    return "Radiance";
  }
}
