/*
 * Capture session for a camera reached through TcpManager. The base TcpStreamCaptureSession reads
 * frames from the stream, and the callbacks given here send start and stop capture commands for
 * one camera id.
 */
package se.telsatia.breeze.hardware.camera.capture;

import java.io.File;

import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public class RemoteCameraCaptureSession extends TcpStreamCaptureSession {

  public RemoteCameraCaptureSession(
      TcpManager tcpManager,
      BufferedTcpStream tcpStream,
      Camera.CaptureCallback callback,
      int cameraId,
      FrameCount numberOfFrames) {
    // Shorter form with no calibration file, no band-mask-to-RGB and no start options.
    this(tcpManager, tcpStream, callback, cameraId, numberOfFrames, null, false, null);
  }

  public RemoteCameraCaptureSession(
      TcpManager tcpManager, BufferedTcpStream tcpStream, Camera.CaptureCallback callback,
      int cameraId, FrameCount numberOfFrames, File calibrationFile, boolean bandMaskToRgb,
      Camera.StartCaptureOptions startCaptureOptions) {
    // The anonymous callbacks capture the constructor arguments, so every start sends the same
    // camera id, calibration file, flag and options.
    super(tcpStream, numberOfFrames, new TcpStreamCaptureSession.CameraCallbacks() {
      @Override
      public void startCapture(FrameCount numberOfFrames) {
        tcpManager.startCapture(cameraId, numberOfFrames, calibrationFile, bandMaskToRgb,
            startCaptureOptions);
      }

      @Override
      public void stopCapture() {
        tcpManager.stopCapture(cameraId);
      }
    }, callback);
  }

}
