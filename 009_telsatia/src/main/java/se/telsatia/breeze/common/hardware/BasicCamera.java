/*
 * Describes a camera device: shutter control, acquisition settings returned as small value types,
 * a frame from getReMatrix with a flipped flag, and frame capture. startCapture takes how many
 * frames to grab and a CaptureCallback whose methods receive a CaptureControl, so the receiver can
 * call stop() to end capture. A stalled capture is reported by CaptureFrameTimeoutException.
 * DefaultCaptureCallback gives empty bodies, so a caller can override only the events it needs.
 */
package se.telsatia.breeze.common.hardware;

import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.raw.RtReferenceTarget;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.FrameRate;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.MeasurementLength;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.common.util.type.Temperature;

public interface BasicCamera extends Hardware {

  boolean hasShutter();
  void openShutter();
  void closeShutter();

  PixelWidth getWidth();
  BandCount getBandCount();
  RgbBands getRgbBands();
  DataSize getDataSize();
  MaxSignal getMaxsignal();
  BandNames getBandNames();
  FieldOfView getFieldOfView();
  FrameRate getFrameRate();
  IntegrationTime getIntegrationTime();
  MeasurementLength getMeasurementLength();
  Temperature getTemperature();

  Frame getReMatrix();
  boolean isFlipped();


  void startCapture(FrameCount framesToCapture, CaptureCallback callback) throws CaptureFrameTimeoutException;


  /**
   * Subtype for cameras that can also report an RtReferenceTarget; code that needs the target must
   * check for this interface.
   */
  interface WhiteReferenceIntensity extends BasicCamera {
    RtReferenceTarget getReferenceTarget();
  }

  interface CaptureCallback {
    void onStart(CaptureControl control);
    void onFrame(FrameStack frameStack, CaptureControl control);
    void onError(CaptureControl control, Exception e);
    void onBeforeStop();
    void onStop();
  }

  interface CaptureControl {
    void stop();
  }

  class DefaultCaptureCallback implements CaptureCallback {

    @Override
    public void onStart(BasicCamera.CaptureControl control) {
    }

    @Override
    public void onFrame(FrameStack frame, BasicCamera.CaptureControl control) {
    }

    @Override
    public void onError(BasicCamera.CaptureControl control, Exception e) {
    }

    @Override
    public void onBeforeStop() {
    }

    @Override
    public void onStop() {
    }
  }

  /**
   * Extends RuntimeException, so the throws clause on startCapture documents it without forcing
   * callers to catch it. The two public counts let a handler see how far capture got.
   */
  class CaptureFrameTimeoutException extends RuntimeException {

    public final int capturedFramesCount;
    public final int framesToCapture;

    public CaptureFrameTimeoutException(int capturedFramesCount, int framesToCapture, String lastFrameNumber, int timeOutMs) {
      // With 3 frames captured of 10, the text reads "got 3 of 10 frames" followed directly by
      // lastFrameNumber with no separator, so the caller supplies any spacing. A framesToCapture
      // of 0 or less drops the "of 10" part.
      super("Frame capture timed out after "+new Time.MilliSeconds(timeOutMs)+" (got "+capturedFramesCount+(framesToCapture > 0 ? " of "+framesToCapture : "") + " frames"+lastFrameNumber+")");
      this.capturedFramesCount = capturedFramesCount;
      this.framesToCapture = framesToCapture;
    }
  }
}
