/*
 * Holds the settings for a remote hyperspectral camera, and most values pass straight through
 * BreezeProperties for this camera. Two values are fetched from the remote side through TcpManager
 * and cached: the field of view and the list of camera modes. The field-of-view cache is dropped
 * by clear, which setSettingsFile also calls, and by a mode change while connected. The mode list
 * is dropped only by clearCameraModeList. ROI calls are forwarded to the camera, and getArguments
 * gathers stored values, the current mode id, optional file paths and the sample mover type into
 * the command arguments.
 */
package se.telsatia.breeze.hardware.camera.hyspex;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.camera.CameraMode;
import se.telsatia.breeze.hardware.camera.RemoteCamera;
import se.telsatia.breeze.hardware.camera.RemoteCameraTypeSettings;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.hardware.tcp.TcpManager;

/**
 * Represents the settings for the HySpex hyperspectral Camera.
 */
public class HySpexSettings extends RemoteCameraTypeSettings<HySpexSettings> implements CameraMode.CameraModeSettings {

  /**
   * Filled lazily by listCameraModes, where null means the list has not been fetched yet.
   */
  private CameraMode.CameraModeList cameraModeList = null;
  /**
   * Lazily cached field of view, which stays null until it is read while connected and is reset by
   * clear and changeCameraMode.
   */
  private FieldOfView fow;

  public HySpexSettings(RemoteCamera<HySpexSettings> camera) {
    super(camera);
  }

  public void setSettingsFile(File file) {
    BreezeProperties.getInstance().setCameraFile(camera, "setfile", file);
    // Clearing after the file is stored drops the cached field of view, so the next getFieldOfView
    // asks the camera again.
    this.clear();
  }

  public File getSettingsFile() {
    // The default is DEFAULT_SETTINGS_PATH itself, whereas the line profiler appends a file name
    // to that path.
    return BreezeProperties.getInstance().getCameraFile(camera, "setfile", HySpexCamera.DEFAULT_SETTINGS_PATH);
  }

  public void setFramesToAverage(int frames) {
    BreezeProperties.getInstance().setCameraProperty(camera, "framesToAverage", String.valueOf(frames));
  }

  public int getFramesToAverage() {
    return BreezeProperties.getInstance().getCameraPropertyInt(camera, "framesToAverage", 1);
  }

  public String getImageOption() {
    return BreezeProperties.getInstance().getCameraProperty(camera, "imageOption", "RAW_BP");
  }

  public void setImageOption(String option) {
    BreezeProperties.getInstance().setCameraProperty(camera, "imageOption", option);
  }

  public FieldOfView getFieldOfView() {
    // While disconnected with nothing cached this returns null. When connected, the remote string
    // is parsed as a float, and the parsed value is cached until it is cleared.
    if (fow == null && this.camera.isConnected()) {
      String value = TcpManager.getInstance().getCameraProperty(this.camera, "FieldOfView");
      fow = new FieldOfView(RtDataFormat.toNumberFloat(value));
    }
    return fow;
  }

  @Override
  public void clear() {
    super.clear();
    this.fow = null;
  }

  public boolean isMaster() {
    // Compares the stored control mode, so the default "disabled" gives false.
    return getControlMode().equals("master");
  }

  public String setSpectralRoi(String roi) {
    return this.camera.setSpectralROI(roi);
  }

  public String getSpectralRoi() {
    return this.camera.getSpectralROI();
  }

  public void setSpatialRoi(String roi) {
    this.camera.setSpatialRoi(roi);
  }

  public String getSpatialRoi() {
    return this.camera.getSpatialRoi();
  }

  @Override
  public CameraMode.CameraModeList listCameraModes() {
    // Fetched once with the settings-file argument, and later calls return the same list until
    // clearCameraModeList.
    if (cameraModeList == null) {
      cameraModeList = TcpManager.getInstance().getCameraModes(this.camera, this.getCameraType(),
          this.getListCameraNamesArguments());
    }
    return cameraModeList;
  }

  @Override
  public void clearCameraModeList() {
    cameraModeList = null;
  }

  @Override
  public void changeCameraMode(CameraMode mode) {
    // The remote mode is set only while connected, and the field of view is reset because it was
    // read for the previous mode. The mode is stored in the properties either way.
    if (isConnected()) {
      TcpManager.getInstance().setCameraProperty(this.camera, "Mode", mode.getId());
      fow = null;
    }
    BreezeProperties.getInstance().setCameraMode(this.camera, this.getCameraType(), mode);
  }

  @Override
  public CameraMode getCameraMode() {
    return CameraMode.getCameraMode(this.camera, this);
  }

  public boolean canChangeView() {
    return BreezeProperties.getInstance().getCameraPropertyBool(this.camera, "editFow", false);
  }

  public void setChangeView(boolean changeView) {
    BreezeProperties.getInstance().setCameraProperty(this.camera, "editFow", String.valueOf(changeView));
  }

  public boolean takeDarkAfterMeasurement() {
    return BreezeProperties.getInstance().getCameraPropertyBool(this.camera, "darkAfter", true);
  }

  public void setTakeDarkAfterMeasurement(boolean state) {
    BreezeProperties.getInstance().setCameraProperty(this.camera, "darkAfter", String.valueOf(state));
  }

  public final void setBufferSize(int bufferSize) {
    BreezeProperties.getInstance().setCameraProperty(this.camera, "bufferSize", String.valueOf(bufferSize));
  }

  public final int getBufferSize() {
    // Defaults to 1024 here and to 128 for the pre-processing buffer below.
    return BreezeProperties.getInstance().getCameraPropertyInt(this.camera, "bufferSize", 1024);
  }

  public final void setBufferPreProcessingSize(int bufferSize) {
    BreezeProperties.getInstance().setCameraProperty(this.camera, "bufferPreProSize", String.valueOf(bufferSize));
  }

  public final int getBufferPreProcessingSize() {
    return BreezeProperties.getInstance().getCameraPropertyInt(this.camera, "bufferPreProSize", 128);
  }

  public final String getControlMode() {
    return BreezeProperties.getInstance().getCameraProperty(this.camera, "controlMode", "disabled");
  }

  public final void setControlMode(String controlMode) {
    BreezeProperties.getInstance().setCameraProperty(this.camera, "controlMode", controlMode);
  }
  
  public final String getTriggerMode() {
    return BreezeProperties.getInstance().getCameraProperty(this.camera, "triggerMode", "default");
  }

  public final void setTriggerMode(String mode) {
    BreezeProperties.getInstance().setCameraProperty(this.camera, "triggerMode", mode);
  }

  @Override
  protected List<Command.Argument> getListCameraNamesArguments() {
    List<Command.Argument> args = new ArrayList<>();

    File settings_path = getSettingsFile();
    // The path is added only when a file comes back, and a null file leaves the argument out.
    if (settings_path != null) {
      args.add(new Command.Argument("SetFilePath", settings_path.getAbsolutePath()));
    }

    return args;
  }

  @Override
  public List<Command.Argument> getArguments() {

    List<Command.Argument> args = super.getArguments();
    args.add(new Command.Argument("FramesToAverage", getFramesToAverage()));
    // Sends the id of the current camera mode as the lens id.
    args.add(new Command.Argument("LensId", getCameraMode().getId()));

    File settings_path = getSettingsFile();
    if (settings_path != null) {
      args.add(new Command.Argument("SetFilePath", settings_path.getAbsolutePath()));
    }

    File white_reference_path = this.getWhiteReferenceTargetFile();
    if (white_reference_path != null) {
      // Passes a File object, whereas SetFilePath passes an absolute path string.
      args.add(new Command.Argument("ReferenceTargetFile", white_reference_path.getAbsoluteFile()));
    }

    args.add(new Command.Argument("BufferSize", getBufferSize()));
    args.add(new Command.Argument("BufferSizePreProcessing", getBufferPreProcessingSize()));
    args.add(new Command.Argument("ImageOption", getImageOption()));
    // The motor type comes from the sample mover that is currently registered.
    args.add(new Command.Argument("MotorType", HardwareRegistry.getInstance().getSampleMoverType().getType()));
    args.add(new Command.Argument("ControlMode", getControlMode()));
    args.add(new Command.Argument("Trigger", getTriggerMode()));

    return args;
  }
}
