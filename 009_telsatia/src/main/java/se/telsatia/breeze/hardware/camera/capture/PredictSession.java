/*
 * Runs a prediction stream from a remote runtime. startPredict opens a TCP data stream whose
 * frames are decoded by RuntimeWorkflowHandleFrame, wraps it in a capture session whose start and
 * stop hooks send predict commands through the shared TcpManager, and blocks until the session
 * ends. stopPredict, called while startPredict is blocked, asks the runtime to stop and ends the
 * session.
 */
package se.telsatia.breeze.hardware.camera.capture;

import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public class PredictSession {

  /**
   * Assigned only by startPredict. stopPredict dereferences it, so stopPredict needs a session to
   * have been created first.
   */
  private RemoteCameraPredictSession predictSession;

  public void startPredict(
      FrameCount numberOfFrames,
      Camera.CaptureCallback callback,
      RuntimeWorkflow runtimeWorkflow) {
    // Defaults to not sending object shapes.
    startPredict(numberOfFrames, callback, runtimeWorkflow, false);
  }

  public void startPredict(
      FrameCount numberOfFrames,
      Camera.CaptureCallback callback,
      RuntimeWorkflow runtimeWorkflow,
      boolean sendObjectShape) {
    BufferedTcpStream stream =
        new BufferedTcpStream(
            new RuntimeWorkflowHandleFrame(runtimeWorkflow),
            BreezeProperties.getInstance().getBreezeRuntimeConnectHost(),
            BreezeProperties.getInstance().getDataStreamPort());
    stream.connect();
    predictSession =
        new RemoteCameraPredictSession(
            TcpManager.getInstance(), stream, callback, numberOfFrames, sendObjectShape);
    // Blocks until the session finishes. The stream is disconnected only after that.
    predictSession.runBlocking();
    stream.disconnect();
  }

  public void stopPredict() {
    TcpManager.getInstance().stopPredict(BreezeProgressManager.createEmpty());
    predictSession.stop();
  }

  private static class RemoteCameraPredictSession extends TcpStreamCaptureSession {

    public RemoteCameraPredictSession(
        TcpManager tcpManager,
        BufferedTcpStream tcpStream,
        Camera.CaptureCallback callback,
        FrameCount numberOfFrames,
        Boolean sendObjectShape
        ) {
      super(
          tcpStream,
          numberOfFrames,
          new TcpStreamCaptureSession.CameraCallbacks() {
            @Override
            public void startCapture(FrameCount numberOfFrames) {
              tcpManager.startPredict(numberOfFrames, sendObjectShape);
            }

            @Override
            public void stopCapture() {
              // Passes null as the progress manager, whereas stopPredict passes an empty one.
              tcpManager.stopPredict(null);
            }
          },
          callback);
    }
  }
}
