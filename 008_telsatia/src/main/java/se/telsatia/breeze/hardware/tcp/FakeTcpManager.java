/*
 * A TcpManager test double that records what callers send instead of talking to a runtime. Tests
 * drive it through the overridden calls and then query the recorded state: the last path given to
 * initializeCamera, whether startCapture ran, and the latest value set for each camera property.
 * Camera types, property reads and the bit stream return fixed or injected values.
 */
package se.telsatia.breeze.hardware.tcp;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.hamcrest.MatcherAssert;
import org.json.JSONObject;

import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RtInterleave;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.CameraType;
import se.telsatia.breeze.hardware.camera.RemoteCamera;
import se.telsatia.breeze.hardware.camera.capture.BufferedTcpStream;
import se.telsatia.breeze.util.JSONObjectWith;

public class FakeTcpManager extends TcpManager {

  /**
   * Keyed by property name, so a repeated set replaces the earlier value.
   */
  private final HashMap<String, String> latestPropertySetValue = new HashMap<>();
  private final BufferedTcpStream tcpStreamManager;
  private String lastMissingPixelsFilePath;
  private boolean startCaptureSent;

  public FakeTcpManager(BufferedTcpStream tcpStreamManager) {
    this.tcpStreamManager = tcpStreamManager;
  }

  /**
   * With no stream, connectCameraBitStream returns null.
   */
  public FakeTcpManager() {
    this(null);
  }

  @Override
  public void initializeCamera(BreezeProgress progress, RemoteCamera<?> camera, CameraType cameraType, List<Command.Argument> args, OnDisconnectCallback onDisconnectCallback) {
    // Keeps the last argument's value only when it is a String. An empty list leaves the previous
    // value in place.
    if (!args.isEmpty() && args.getLast().getValue() instanceof String) {
      lastMissingPixelsFilePath = (String) args.getLast().getValue();
    }
  }

  @Override
  public CommandReply startCapture(int cameraId, FrameCount framesPerCapture, File file, boolean bufferedReading, Camera.StartCaptureOptions options) {
    startCaptureSent = true;
    return new CommandReply(new JSONObject());
  }

  @Override
  public void stopCapture(int cameraId) {
  }

  @Override
  public String getCameraProperty(Camera camera, String property) {
    // Every property read returns this same fixed string, whatever the camera or name.
    return "-9999999";
  }

  @Override
  public CommandReply setCameraProperty(Camera camera, String property, String value) {
    latestPropertySetValue.put(property, value);
    // The reply's Message echoes the value that was set.
    return new CommandReply(new JSONObjectWith("Message", value));
  }

  public String lastCameraProperty(String propertyName) {
    // Returns null for a property that was never set.
    return latestPropertySetValue.get(propertyName);
  }

  @Override
  public CameraType.CameraTypeList getCameraTypes(Camera camera, List<Command.Argument> additionalArgs) {
    return new CameraType.CameraTypeList("SspFileA");
  }

  public BufferedTcpStream connectCameraBitStream(DataSize width, BandCount bands, PixelWidth pixelWidth, RtInterleave frameInterleave, boolean networkInterleave) {
    return tcpStreamManager;
  }

  public void assertStartCaptureSent() {
    // Fails the test unless startCapture has been called at least once on this instance.
    MatcherAssert.assertThat("start capture has been sent", startCaptureSent);
  }

  public String lastInitializeRedEyeMissingPixelsFilePath() {
    return lastMissingPixelsFilePath;
  }
}
