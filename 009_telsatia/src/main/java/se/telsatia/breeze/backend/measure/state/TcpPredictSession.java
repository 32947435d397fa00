/*
 * Streams predicted frames from a TCP port into a realtime target. The constructor builds a
 * BufferedTcpStream that feeds frames through RuntimeWorkflowHandleFrame for the predict workflow.
 * It then wraps that stream in a TcpStreamCaptureSession and connects last. When the stream
 * reports that it has started, the capture session runs blocking on its own thread. Each captured
 * frame raises a counter, is applied to the target and is reported to the optional callback, and
 * the end of capture becomes callback.onFinish. When the stream stops it calls stop(), which shuts
 * the session down and then disconnects the stream.
 */
package se.telsatia.breeze.backend.measure.state;

import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.common.util.thread.ExceptionHandlingThread;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.capture.BufferedTcpStream;
import se.telsatia.breeze.hardware.camera.capture.RuntimeWorkflowFrameStack;
import se.telsatia.breeze.hardware.camera.capture.RuntimeWorkflowHandleFrame;
import se.telsatia.breeze.hardware.camera.capture.TcpStreamCaptureSession;

public class TcpPredictSession {
  private BufferedTcpStream tcpStream;
  private TcpStreamCaptureSession tcpStreamCaptureSession;

  /**
   * Counts the frames seen by this session, starting at 0; it is separate from the frameCounts
   * limit passed in.
   */
  private int predictFrameCount = 0;

  /**
   * The panel the predicted frames are shown in.
   */
  public interface RealtimeTarget {
    PixelWidth getCameraWidth();

    void apply(RuntimeWorkflowFrameStack frameStack);
  }

  public TcpPredictSession(RealtimeTarget runtimePanel,
                           FrameCount frameCounts,
                           MeasurementGrabState.MeasurementCallback callback,
                           RuntimeWorkflow predictWorkflow,
                           int tcpPort) {
    // Defaults clearFrameQueue to true.
    this(runtimePanel, frameCounts, callback, predictWorkflow, tcpPort, true);
  }

  public TcpPredictSession(RealtimeTarget runtimePanel,
                           FrameCount frameCounts,
                           MeasurementGrabState.MeasurementCallback callback,
                           RuntimeWorkflow predictWorkflow,
                           int tcpPort,
                           boolean clearFrameQueue) {

    tcpStream = new BufferedTcpStream(
        new RuntimeWorkflowHandleFrame(predictWorkflow, runtimePanel.getCameraWidth()),
        BreezeProperties.getInstance().getBreezeRuntimeConnectHost(),
        tcpPort,
        new BufferedTcpStream.StreamCallback() {
          @Override
          public void onStop() {
            stop();
          }

          @Override
          public void onStart() {
            // The field is read once into a final local, so the thread lambda keeps the session
            // that was current at start even if stop() later nulls the field.
            final TcpStreamCaptureSession tcpStreamCaptureSession = TcpPredictSession.this.tcpStreamCaptureSession;
            // If stop() already ran before the stream started, no capture thread is launched.
            if (tcpStreamCaptureSession != null) {
              new ExceptionHandlingThread("CameraStreamGrabber", () -> tcpStreamCaptureSession.runBlocking(clearFrameQueue)).start();
            }
          }
        },
        null);

    // Created before connect() is called, so onStart finds a non-null session.
    tcpStreamCaptureSession = new TcpStreamCaptureSession(
        tcpStream,
        frameCounts,
        new TcpStreamCaptureSession.CameraCallbacks() {
          @Override
          public void startCapture(FrameCount frameCounts) {
          }

          @Override
          public void stopCapture() {
            // The callback is optional; when it is null, the finish event is dropped.
            if (callback != null) {
              callback.onFinish();
            }
          }
        },
    new Camera.CaptureCallback() {
      @Override
      public void onFrame(FrameStack frameStack, Camera.CaptureControl captureControl) {
        // The counter is raised before the target and the callback see the frame, so the first
        // frame is reported as 1.
        predictFrameCount++;
        runtimePanel.apply((RuntimeWorkflowFrameStack) frameStack);
        if (callback != null) {
          callback.onFrame(predictFrameCount);
        }
      }

      @Override
      public void onStart(Camera.CaptureControl captureControl) {

      }

      @Override
      public void onError(Camera.CaptureControl captureControl, Exception e) {
        // Any capture error stops the capture instead of being passed on.
        captureControl.stop();
      }

      @Override
      public void onStop() {
      }
    });
    tcpStream.connect();
  }

  /**
   * Shuts the capture session down before disconnecting the stream. Both fields are nulled, so
   * repeat calls, including the one from the stream's onStop, do nothing.
   */
  public void stop() {
    if (tcpStreamCaptureSession != null) {
      tcpStreamCaptureSession.stop();
      tcpStreamCaptureSession = null;
    }
    if (tcpStream != null) {
      tcpStream.disconnect();
      tcpStream = null;
    }
  }

}
