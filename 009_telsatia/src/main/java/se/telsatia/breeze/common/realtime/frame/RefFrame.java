package se.telsatia.breeze.common.realtime.frame;

import java.nio.ByteBuffer;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.frame.DoubleFrame;
import se.telsatia.breeze.common.util.StrayLightManager;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.raw.AverageFloatMatrix;
import se.telsatia.breeze.common.util.raw.RtReferenceTarget;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.util.raw.HySpexHeader;
import se.telsatia.breeze.util.raw.HySpexHelper;
import se.telsatia.map.common.error.ErrorHandler;

/**
 * Dark reference, white reference factor and the dark reference taken after the measurement, each
 * split into blocks; any of them may be null.
 */
public class RefFrame {
  public final RtFrame minRefFrame, oneDivAbsRefFrame, minAfterRefFrame;

  public RefFrame(FloatMatrix minRefMat, FloatMatrix oneDivAbsRefMat, FloatMatrix minAfterMat, int blocks) {
    minRefFrame = RtFrame.createRtMatrix(minRefMat, blocks);
    oneDivAbsRefFrame = RtFrame.createRtMatrix(oneDivAbsRefMat, blocks);
    minAfterRefFrame = RtFrame.createRtMatrix(minAfterMat, blocks);
  }

  public static RefFrame createRefFrameFromReferences(
          final SpectralReference.WhiteReference whiteReference,
          final SpectralReference.DarkReference darkReference,
          final int blocks,
          final int[] activeCameraBands,
          final RtFramePredictor.RefSettings settings,
          final StrayLightManager strayLightManager,
          boolean invert,
          Measurement measurement
          ) {
    FloatMatrix minRefMat = null;
    FloatMatrix minAfterMat = null;
    FloatMatrix oneDivAbsRefMat = null;

    // Use the supplied dark reference
    if (!darkReference.isEmpty()) {
      // May be replaced below by the dark reference embedded in the raw header.
      minRefMat = AverageFloatMatrix.createCheckArray(darkReference.getMatrix(), activeCameraBands);
    }
    
    // HySpex specific classes, will be nulled if not a HySpex file
    HySpexHeader hySpexHeader = null;
    
    // Embedded dark reference
    // Embedded radiance
    if(settings.useDarkReferenceAfter || settings.convertTo.equals(RtFramePredictor.ReferenceConvertTo.Radiance)) {
      // Read embedded header if any, and more important the frame
      
      hySpexHeader = readHySpexHeader(measurement);
      // Null when the measurement has no header or it cannot be parsed as HySpex.
      if(hySpexHeader != null) {        
        
        if(settings.useDarkReferenceAfter) {
          // Load embedded dark reference
          
          if(hySpexHeader.background != null) {
            minRefMat = hySpexHeader.createMatrixBp(hySpexHeader.crop(hySpexHeader.background, settings.bounds), settings);
            
            // The after-measurement dark is kept only when it differs from the first one.
            if(hySpexHeader.backgroundLast != null && HySpexHelper.backgroundDifferent(hySpexHeader)) {
              minAfterMat = hySpexHeader.createMatrixBp(hySpexHeader.crop(hySpexHeader.backgroundLast, settings.bounds), settings);
            }
          }
        }
        
        if(settings.convertTo.equals(RtFramePredictor.ReferenceConvertTo.Radiance)) {
          // read flat field file QE and spectral calib values
          double[] QE = hySpexHeader.QE;
          double[] spectralCalib = hySpexHeader.spectralCalib;
          double[] spectralDelta = hySpexHeader.calcSpectralDelta();
          
          // read embedded response frame
          DoubleFrame frame = hySpexHeader.createFrame(hySpexHeader.crop(hySpexHeader.RE, settings.bounds), settings);

          FloatMatrix referenceTmp = new FloatMatrix(frame.getRows().value, frame.getColumns().value);

          double scalingComp = hySpexHeader.getScalingComp(); // 0 if not used
          
          for(int r = 0; r < frame.getRows().value; r++) {
            // Per band divisor; scalingComp is applied only when non-zero, so a zero value means
            // no scaling rather than division by zero.
            double division = QE[r] * spectralDelta[r] * spectralCalib[r];
            if(scalingComp != 0) {
              division *= scalingComp;
            }
            
            for(int c = 0; c < frame.getColumns().value; c++) {
              // Stores the reciprocal, so a zero response value or divisor gives infinity.
              float value = (float) (1 / (frame.getFrameValueNative(r, c) * division));
              referenceTmp.put(r, c, value);
            }
          }

          oneDivAbsRefMat = referenceTmp;

          // Radiance returns here, so the white reference is never used in that mode.
          return new RefFrame(minRefMat, oneDivAbsRefMat, minAfterMat, blocks);
        }
          
      } else {
        // not HySpex file, but you have requested radiance conversion
        if(settings.convertTo.equals(RtFramePredictor.ReferenceConvertTo.Radiance)) {
          // Radiance needs the embedded HySpex calibration, so any other file is rejected.
          throw new ErrorHandler.InformationMessageException("Radiance not supported for this data");
        }
      }
    }

    // White reference
    
    if(!whiteReference.isEmpty()) {
      AverageFloatMatrix averageRefFrame = AverageFloatMatrix.createCheckArray(whiteReference.getMatrix(), activeCameraBands);
      
      if (strayLightManager != null) {
        strayLightManager.applyWhite(averageRefFrame);
      }
      
      // Adjust the white reference based on integration time (if applicable)
      float benderFactor = 1;
      IntegrationTime whiteBmTime = whiteReference.getIntegrationTime();
      IntegrationTime refTime = settings.integrationTime;

      if(refTime != null && refTime.value > 0 && whiteBmTime != null && whiteBmTime.value > 0) {
        // Example: reference time 20 and white time 10 give factor 2. A missing or non-positive
        // time keeps factor 1.
        benderFactor = refTime.value / whiteBmTime.value;
      }
      
      RtReferenceTarget refTarget = whiteReference.getReferenceTarget();
      
      return createRefFrame(minRefMat, minAfterMat, averageRefFrame, blocks, benderFactor, activeCameraBands, refTarget, invert);
    }
    
    // No white reference: only dark matrices are set and the white factor stays null.
    return new RefFrame(minRefMat, null, minAfterMat, blocks);
  }
  
  public static HySpexHeader readHySpexHeader(SpectralReference.DarkReference referenceCube) {
    return returnHySpexHeader(referenceCube.readMeasurementRawHeader());
  }
  
  public static HySpexHeader readHySpexHeader(Measurement entry) {
    return returnHySpexHeader(entry.rawFile().readRawHeader());
  }
  
  /**
   * Returns null for an empty header or one that the HySpex parser rejects.
   */
  private static HySpexHeader returnHySpexHeader(ByteBuffer rawHeader) {
    HySpexHeader hySpexHeader = null;
    
    if(rawHeader != null && rawHeader.capacity() > 0) {
      try {
        hySpexHeader = new HySpexHeader(rawHeader);
      } catch (Exception ex) {
        // File is not a Hyspex file
      }
    }
    
    return hySpexHeader;
  }
  
  /**
   * Create a RefFrame from dark reference and white reference
   * by subtracting the dark reference from the white reference
   * (and divide the result by the reference targets reference value if available)
   *
   * @param minRefMat dark reference
   * @param minAfterMat dark reference taken after the measurement
   * @param oneDivAbsRefMat white reference (NOT divided by the white reference target)
   * @param benderFactor integration time ratio applied to the white reference
   * @param activeCameraBands active camera bands
   * @param refTarget the reference target (material / instrument)
   * @param invert if true the reciprocal of each value is stored
   *
   * @return A RefFrame with values ready to use as white reference in predictions
   */
  public static RefFrame createRefFrame(FloatMatrix minRefMat, FloatMatrix minAfterMat, FloatMatrix oneDivAbsRefMat, int blocks, float benderFactor,
          int[] activeCameraBands, RtReferenceTarget refTarget, boolean invert) {

    // if dark reference exist but is not same dimensions as white reference, it's not valid for 
    // us
    if(minRefMat != null && (minRefMat.rows != oneDivAbsRefMat.rows || minRefMat.columns != oneDivAbsRefMat.columns)) {
      // Message labels columns as pixels and rows as wavelengths.
      throw new RuntimeException("Dark reference (" + minRefMat.columns + "p x " + minRefMat.rows + "w)" 
              + " has not the same dimensions as White reference (" + oneDivAbsRefMat.columns + "p x " +
              oneDivAbsRefMat.rows + "w)");
    }
    
    // values where white minus dark is not positive stay 0
    FloatMatrix ref = new FloatMatrix(oneDivAbsRefMat.rows, oneDivAbsRefMat.columns);

    // Walks the matrix in column-major storage order, so ti matches the row and column of the
    // nested loops.
    int ti = 0;
    
    float[] m_valuesInv = refTarget != null ? refTarget.getValuesInv() : null;
    for (int c = 0; c < oneDivAbsRefMat.getColumns(); c++) {
      for (int r = 0; r < oneDivAbsRefMat.getRows(); r++) {

        float v = oneDivAbsRefMat.get(ti);
        
        if(minRefMat != null) {
          v -= minRefMat.get(ti);
        }

        if (v > 0) {
          if (m_valuesInv != null) {      // adjust with the reference target values
            float refInv = 0;
            if (activeCameraBands != null) {
              // Rows are active-band positions, so the target value is looked up by the camera
              // band number.
              refInv = m_valuesInv[activeCameraBands[r]];
            } else {
              refInv = m_valuesInv[r];
            }

            v *= refInv;
          }

          v *= benderFactor;
          if (invert) {
            // With invert set, the stored value is the reciprocal of the corrected white.
            ref.put(ti, 1 / v);
          } else {
            ref.put(ti, v);
          }
        }
        ti++;
      }

    }

    return new RefFrame(minRefMat, ref, minAfterMat, blocks);
  }
}
