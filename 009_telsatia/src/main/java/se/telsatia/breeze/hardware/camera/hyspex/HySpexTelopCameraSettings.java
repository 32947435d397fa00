/*
 * Holds the settings for a remote camera driven by a JSON settings file path, a distance set
 * point, a max signal and reflectivity files for four scan modes, all kept in BreezeProperties.
 * getArguments sends these to the remote side. Reflectivity entries are stored per camera type
 * along with attributes. The static setReflectivityFilePath writes each entry with a timestamp and
 * the camera's integration time, and the getter reads it back as a pair whose left part is sent.
 */
package se.telsatia.breeze.hardware.camera.hyspex;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.RemoteCamera;
import se.telsatia.breeze.hardware.camera.RemoteCameraTypeSettings;
import se.telsatia.breeze.hardware.tcp.Command;

public class HySpexTelopCameraSettings extends RemoteCameraTypeSettings<HySpexTelopCameraSettings> {

  public HySpexTelopCameraSettings(RemoteCamera<HySpexTelopCameraSettings> camera) {
    super(camera);
  }

  public float getMaxSignal() {
    // Defaults to 1 when nothing is stored for this camera.
    return BreezeProperties.getInstance().getCameraPropertyFloat(this.camera, "maxSignal", 1);
  }

  public void setMaxSignal(float maxSignal) {
    BreezeProperties.getInstance().setCameraProperty(this.camera, "maxSignal", RtDataFormat.toString(maxSignal));
  }

  @Override
  protected List<Command.Argument> getListCameraNamesArguments() {
    List<Command.Argument> args = new ArrayList();

    String file = getSettingsFilePath();
    // The argument is added only when a path string comes back.
    if (file != null) {
      args.add(new Command.Argument("settingsFile", file));
    }

    return args;
  }

  @Override
  public List<Command.Argument> getArguments() {

    List<Command.Argument> args = super.getArguments();
    args.add(new Command.Argument("settingsFile", getSettingsFilePath()));
    args.add(new Command.Argument("distanceSetPoint", getDistanceSetPoint()));
    // Only the left part of the stored pair is sent, and the cast selects the Argument constructor
    // that takes an Object.
    args.add(new Command.Argument(SampleMover.ScanMode.Reflectivity1.toString(),
        (Object) getReflectivityFilePath(SampleMover.ScanMode.Reflectivity1).getLeft()));
    args.add(new Command.Argument(SampleMover.ScanMode.Reflectivity2.toString(),
        (Object) getReflectivityFilePath(SampleMover.ScanMode.Reflectivity2).getLeft()));
    args.add(new Command.Argument(SampleMover.ScanMode.Reflectivity3.toString(),
        (Object) getReflectivityFilePath(SampleMover.ScanMode.Reflectivity3).getLeft()));
    args.add(new Command.Argument(SampleMover.ScanMode.Reflectivity4.toString(),
        (Object) getReflectivityFilePath(SampleMover.ScanMode.Reflectivity4).getLeft()));
    args.add(new Command.Argument("MaxSignal", getMaxSignal()));
    return args;
  }

  public final String getSettingsFilePath() {
    return BreezeProperties.getInstance().getCameraProperty(this.camera, "settingsFilePath",
        "C:\\Users\\public\\HySpex\\hyspex_ftir.json");
  }

  public Pair<String, String> getReflectivityFilePath(SampleMover.ScanMode mode) {
    return BreezeProperties.getInstance().getCameraTypePropertyWithAttribute(this.camera,
        this.camera.getCameraType(), mode.name().toLowerCase(), "timestamp");
  }

  public final void setSettingsFilePath(File settingsPath) {
    // settingsPath must not be null, since it is stored as its absolute path string.
    BreezeProperties.getInstance().setCameraProperty(this.camera, "settingsFilePath", settingsPath.getAbsolutePath());
  }

  public final int getDistanceSetPoint() {
    // Defaults to 190 when nothing is stored.
    return BreezeProperties.getInstance().getCameraPropertyInt(this.camera, "distanceSetPoint", 190);
  }

  public final void setDistanceSetPoint(int distance) {
    BreezeProperties.getInstance().setCameraProperty(this.camera, "distanceSetPoint", RtDataFormat.toString(distance));
  }

  public static void setReflectivityFilePath(Camera camera, SampleMover.ScanMode mode, String filePath) {
    // Map.of gives an immutable map holding the current instant in ISO-8601 form and the camera's
    // integration time at the moment of storing.
    Map<String, String> attributes = Map.of(
        "timestamp", Instant.now().toString(),
        "integrationTime", RtDataFormat.toString(camera.getIntegrationTime().value));

    BreezeProperties.getInstance().setCameraTypeProperty(
        camera, camera.getCameraType(), mode.name().toLowerCase(), filePath, attributes);
  }
}
