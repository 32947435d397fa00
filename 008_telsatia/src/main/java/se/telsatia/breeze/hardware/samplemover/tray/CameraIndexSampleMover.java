/*
 * Describes a camera and a tray sample mover to a remote process reached through TcpManager.
 * Almost all camera setup travels as command arguments built by the inner settings class from the
 * outer camera's fields. Of the setters, only setWhiteReferenceTargetFile also talks to a
 * connected device straight away. The inner settings object caches the field of view and the list
 * of camera modes until a mode change or clear. The static driver class adds speed, length and
 * type arguments to the sample mover's argument list in the same way.
 */
package se.telsatia.breeze.hardware.samplemover.tray;

import java.awt.GridBagLayout;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.IFramesToAverage;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RtReferenceTarget;
import se.telsatia.breeze.common.util.type.BadPixels;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.FrameRate;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.common.util.type.Speed;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBoxInputField;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.CalibratedReflectanceTargetList;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.CameraMode;
import se.telsatia.breeze.hardware.camera.CameraType;
import se.telsatia.breeze.hardware.camera.RemoteCamera;
import se.telsatia.breeze.hardware.camera.RemoteCameraTypeSettings;
import se.telsatia.breeze.hardware.camera.StateCamera;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.hardware.tcp.TcpManager;

/**
 * Most setters only store a value, which reaches the device the next time
 * CameraIndexSampleMoverSettings.getArguments builds a command; none of them checks its input.
 */
public class CameraIndexSampleMover extends RemoteCamera<CameraIndexSampleMover.CameraIndexSampleMoverSettings>
    implements StateCamera, IFramesToAverage, Camera.WhiteReferenceIntensity, Camera.ICameraMode {
  private int imageWidth = 320;
  private int imageHeight = 1;
  private int warmUpDelay;
  private int preCaptureDelay;
  private int maxSignal = 1000;
  private boolean dataRange;
  private String wavelengthRange;
  private String mode;
  private String referenceMode;
  private String motorType = "Tray";
  private String cameraType = "FileReader";
  private File rawFile;
  private File darRefFile;
  private int offset;
  private boolean hasShutter = true;
  private boolean hasWhiteReference = true;
  private File whiteRefIntensityFile;
  private int framesToAverage = 1;
  private int initiateAvailableDevicesTime;
  private int initiateModesTime;
  /**
   * getArguments reads maxFrameRate.value, so a FrameRate passed to setMaxFrameRate must not be
   * null.
   */
  private FrameRate maxFrameRate = new FrameRate(2.1474836E09F);
  private int readoutTime;
  private boolean binaryHeader;
  private boolean takeDarkAfterMeasurement;
  /**
   * Sent by its enum constant name, so renaming a RawFile.ImageOption constant changes what the
   * remote side receives.
   */
  private RawFile.ImageOption imageOption = RawFile.ImageOption.RAW;
  /**
   * Serialized against imageWidth when arguments are built, so the bad pixel string follows any
   * later setImageWidth call.
   */
  private BadPixels badPixels = new BadPixels();

  public CameraIndexSampleMover(int id) {
    setId(id);
  }

  @Override
  public String toString() {
    return "Telsatia Simulator Camera";
  }

  @Override
  public String getXmlNodeName() {
    return "cameraIndexSampleMover";
  }

  @Override
  public JComponent getCameraSettingsPanel(BreezeFrame breezeFrame, Hardware.SettingsPanelCallback callback) {
    return new SettingsPanel(breezeFrame, callback);
  }

  @Override
  public String getDeviceName() {
    return "CameraIndexSampleMover";
  }

  public void setCameraType(String cameraType) {
    this.cameraType = cameraType;
  }

  public void setHasShutter(boolean hasShutter) {
    this.hasShutter = hasShutter;
  }

  @Override
  public boolean hasShutter() {
    return hasShutter;
  }

  public void setHasWhiteReference(boolean hasWhiteReference) {
    this.hasWhiteReference = hasWhiteReference;
  }

  @Override
  public boolean hasWhiteReference() {
    return hasWhiteReference;
  }

  public void setImageWidth(int imageWidth) {
    this.imageWidth = imageWidth;
  }

  public void setImageHeight(int imageHeight) {
    this.imageHeight = imageHeight;
  }

  public void setWarmUpDelay(int warmUpDelay) {
    this.warmUpDelay = warmUpDelay;
  }

  public void setPreCaptureDelay(int preCaptureDelay) {
    this.preCaptureDelay = preCaptureDelay;
  }

  public void setMaxSignal(int maxSignal) {
    this.maxSignal = maxSignal;
  }

  public void setWavelengthRange(String wavelengthRange) {
    this.wavelengthRange = wavelengthRange;
  }

  public void setDataRange(boolean dataRange) {
    this.dataRange = dataRange;
  }

  public void setMode(String mode) {
    this.mode = mode;
  }

  public void setReferenceMode(String referenceMode) {
    this.referenceMode = referenceMode;
  }

  public void setMotorType(String motorType) {
    this.motorType = motorType;
  }

  public void setRawFile(File rawFile) {
    this.rawFile = rawFile;
  }

  public void setDarkRefFile(File darRefFile) {
    this.darRefFile = darRefFile;
  }

  public void setOffset(int offset) {
    this.offset = offset;
  }

  public void setMaxFrameRate(FrameRate maxFrameRate) {
    this.maxFrameRate = maxFrameRate;
  }

  public void setReadoutTime(int readoutTime) {
    this.readoutTime = readoutTime;
  }

  public void setBinaryHeader(boolean binaryHeader) {
    this.binaryHeader = binaryHeader;
  }

  public void setImageOption(RawFile.ImageOption imageOption) {
    this.imageOption = imageOption;
  }

  public void setBadPixels(BadPixels badPixels) {
    this.badPixels = badPixels;
  }

  public void setTakeDarkAfterMeasurement(boolean takeDarkAfterMeasurement) {
    this.takeDarkAfterMeasurement = takeDarkAfterMeasurement;
  }

  @Override
  public boolean takeDarkAfterMeasurement() {
    return takeDarkAfterMeasurement;
  }

  /**
   * Unlike the other setters, this one also increases the shared BreezeProperties save index.
   * While connected, it sends the path at once as ReferenceTargetFile. While disconnected, the
   * file only reaches the device through getArguments on the next connect.
   */
  @Override
  public void setWhiteReferenceTargetFile(File whiteRefIntensityFile) {
    this.whiteRefIntensityFile = whiteRefIntensityFile;
    BreezeProperties.getInstance().increaseSaveIndex();

    if (isConnected()) {
      TcpManager.getInstance().setCameraProperty(this, "ReferenceTargetFile",
          FileHelper.getAbsolutePathOrEmpty(whiteRefIntensityFile));
    }
  }

  /**
   * Returns null when no target file is set. Otherwise it loads the calibrated target file and
   * picks the reference matching this camera's current band names.
   */
  @Override
  public RtReferenceTarget getReferenceTarget() {
    if (whiteRefIntensityFile != null) {
      return CalibratedReflectanceTargetList.fromTargetFile(whiteRefIntensityFile)
          .getReferenceTarget(getBandNames());
    }
    return null;
  }

  @Override
  public File getWhiteReferenceTargetFile() {
    return whiteRefIntensityFile;
  }

  @Override
  public int getFramesToAverage() {
    return framesToAverage;
  }

  @Override
  public void setFramesToAverage(int framesToAverage) {
    this.framesToAverage = framesToAverage;
  }

  public void setInitiateAvailableDevicesTime(int initiateAvailableDevicesTime) {
    this.initiateAvailableDevicesTime = initiateAvailableDevicesTime;
  }

  public void setInitiateModesTime(int initiateModesTime) {
    this.initiateModesTime = initiateModesTime;
  }

  @Override
  public CameraMode getCameraMode() {
    return settings.getCameraMode();
  }

  /**
   * The value is stored both in the base class and in the settings cache, so getFieldOfView
   * returns it whichever branch it takes, and getArguments sends it as FieldOfView.
   */
  @Override
  public void setFieldOfView(FieldOfView view) {
    super.setFieldOfView(view);
    settings.setFieldOfView(view);
  }

  /**
   * When editing is not allowed, the settings value wins, and that value may be fetched from the
   * connected device. The base value is used only when that is null, for example when disconnected
   * with nothing set. When editing is allowed, the base value is always returned.
   */
  @Override
  public FieldOfView getFieldOfView() {
    if (!canChangeView()) {
      FieldOfView fow = settings.getFieldOfView();
      if (fow != null) {
        return fow;
      }
    }
    return super.getFieldOfView();
  }

  public void setCanChangeView(boolean changeView) {
    settings.setChangeView(changeView);
  }

  @Override
  public boolean canChangeView() {
    return settings.canChangeView();
  }

  /**
   * Appends camera details to the base class entries, and adds the reference target line only when
   * a file is set.
   */
  @Override
  public void add(InformationPanel.InformationList list) {
    super.add(list);

    list.add("Serial no", settings.getSerialNo());
    list.add("Mode", settings.getCameraMode().getName());
    list.add("Temperature", getTemperature().toString());

    if (whiteRefIntensityFile != null) {
      list.add("Calibrated reflectance target", whiteRefIntensityFile.getAbsolutePath());
    }

    // The readout time is shown in microseconds.
    list.add("Readout time", getReadoutTime() + " \u03BCs");
  }

  @Override
  protected CameraIndexSampleMoverSettings createSettings() {
    return new CameraIndexSampleMoverSettings(this);
  }

  /**
   * A non-static inner class, so getArguments reads the outer camera's fields directly instead of
   * holding copies.
   */
  public class CameraIndexSampleMoverSettings extends RemoteCameraTypeSettings<CameraIndexSampleMoverSettings>
      implements CameraMode.CameraModeSettings {

    /**
     * Null means the modes have not been fetched yet, or were cleared so that the next
     * listCameraModes asks the device again.
     */
    private CameraMode.CameraModeList cameraModeList;
    /**
     * A cached field of view, where null means unknown. changeCameraMode and clear reset it so the
     * next read goes back to the device.
     */
    private FieldOfView fow;

    public CameraIndexSampleMoverSettings(CameraIndexSampleMover camera) {
      super(camera);
    }

    /**
     * Kept per camera in BreezeProperties under "editFow", defaulting to false, so the choice
     * lasts beyond this object.
     */
    public boolean canChangeView() {
      return BreezeProperties.getInstance().getCameraPropertyBool(camera, "editFow", false);
    }

    public void setChangeView(boolean changeView) {
      BreezeProperties.getInstance().setCameraProperty(camera, "editFow", String.valueOf(changeView));
    }

    public void setFieldOfView(FieldOfView fow) {
      this.fow = fow;
    }

    /**
     * Fetched lazily, only while connected and only when nothing is cached. The device's
     * FieldOfView property is parsed as a float. When disconnected and unset, this returns null.
     */
    public FieldOfView getFieldOfView() {
      if (fow == null && camera.isConnected()) {
        final String s = TcpManager.getInstance().getCameraProperty(camera, "FieldOfView");
        fow = new FieldOfView(RtDataFormat.toNumberFloat(s));
      }
      return fow;
    }

    /**
     * Mode listing sends the full argument list, so the remote side sees the same configuration it
     * would get on connect.
     */
    @Override
    protected List<Command.Argument> getListCameraNamesArguments() {
      return getArguments();
    }

    /**
     * Base arguments come first. Plain values and booleans are always appended. FieldOfView, the
     * raw files, WavelengthRange, Mode, ReferenceMode and ReferenceTargetFile are appended only
     * when they are not null, so the remote side must cope with their absence.
     */
    @Override
    public List<Command.Argument> getArguments() {
      List<Command.Argument> arguments = super.getArguments();

      arguments.add(new Command.Argument("ImageHeight", imageHeight));
      arguments.add(new Command.Argument("ImageWidth", imageWidth));
      arguments.add(new Command.Argument("WarmUpDelay", warmUpDelay));
      arguments.add(new Command.Argument("PreCaptureDelay", preCaptureDelay));
      arguments.add(new Command.Argument("MaxSignal", maxSignal));
      arguments.add(new Command.Argument("CameraType", cameraType));
      arguments.add(new Command.Argument("Offset", offset));
      arguments.add(new Command.Argument("MaxFrameRate", maxFrameRate.value));
      arguments.add(new Command.Argument("ReadoutTime", readoutTime));

      if (fow != null) {
        arguments.add(new Command.Argument("FieldOfView", fow.value));
      }

      if (rawFile != null) {
        arguments.add(new Command.Argument("RawFile", rawFile.getAbsolutePath()));
      }

      if (darRefFile != null) {
        arguments.add(new Command.Argument("DarkRawFile", darRefFile.getAbsolutePath()));
      }

      if (wavelengthRange != null) {
        arguments.add(new Command.Argument("WavelengthRange", wavelengthRange));
      }

      arguments.add(new Command.Argument("DataRange", dataRange));

      if (mode != null) {
        arguments.add(new Command.Argument("Mode", mode));
      }

      if (referenceMode != null) {
        arguments.add(new Command.Argument("ReferenceMode", referenceMode));
      }

      arguments.add(new Command.Argument("MotorType", motorType));

      if (whiteRefIntensityFile != null) {
        // Unlike RawFile and DarkRawFile, the File object itself is passed rather than a path
        // string.
        arguments.add(new Command.Argument("ReferenceTargetFile", whiteRefIntensityFile.getAbsoluteFile()));
      }

      arguments.add(new Command.Argument("InitiateAvailableDevicesTime", initiateAvailableDevicesTime));
      arguments.add(new Command.Argument("InitiateModesTime", initiateModesTime));
      arguments.add(new Command.Argument("FramesToAverage", framesToAverage));
      arguments.add(new Command.Argument("BinaryHeader", binaryHeader));
      arguments.add(new Command.Argument("ImageOption", imageOption.name()));
      arguments.add(new Command.Argument("BadPixels", badPixels.toBadPixelArrayString(imageWidth)));

      return arguments;
    }

    /**
     * A new CameraType is built from the cameraType string on each call, so setCameraType takes
     * effect at once.
     */
    @Override
    public CameraType getCameraType() {
      return new CameraType(cameraType);
    }

    /**
     * The device is asked only on the first call. The result is reused until clearCameraModeList,
     * which the type selector in SettingsPanel calls when the type changes.
     */
    @Override
    public CameraMode.CameraModeList listCameraModes() {
      if (cameraModeList == null) {
        cameraModeList = TcpManager.getInstance().getCameraModes(camera, getCameraType(), getListCameraNamesArguments());
      }
      return cameraModeList;
    }

    @Override
    public void clearCameraModeList() {
      cameraModeList = null;
    }

    /**
     * Only while connected is the mode id sent and the cached field of view dropped, because the
     * new mode may report a different one. The mode is always saved in BreezeProperties for this
     * camera type, so it is remembered offline as well.
     */
    @Override
    public void changeCameraMode(CameraMode mode) {
      if (isConnected()) {
        TcpManager.getInstance().setCameraProperty(camera, "Mode", mode.getId());
        fow = null;
      }
      BreezeProperties.getInstance().setCameraMode(camera, getCameraType(), mode);
    }

    @Override
    public CameraMode getCameraMode() {
      return CameraMode.getCameraMode(camera, this);
    }

    /**
     * Drops the cached field of view in addition to the base class state.
     */
    @Override
    public void clear() {
      super.clear();
      fow = null;
    }
  }

  @Override
  public CameraMode.CameraModeInputField createCameraModeField(Hardware.SettingsPanelCallback callback) {
    return new CameraMode.CameraModeInputField("Mode", "modes", callback, settings);
  }

  /**
   * When disconnected, a camera type selector is shown; changing the type clears the cached mode
   * list and reloads the mode field, so the modes for the new type are fetched. When connected,
   * the type is fixed and the mode field is reloaded once.
   */
  private class SettingsPanel extends JPanel {
    public SettingsPanel(BreezeFrame breezeFrame, final Hardware.SettingsPanelCallback callback) {
      setLayout(new GridBagLayout());

      final CameraMode.CameraModeInputField field = createCameraModeField(callback);

      if (!isConnected()) {
        InputFieldHelper.addPanel(this, new CameraType.CameraTypeInputField(callback, settings, type -> {
          settings.clearCameraModeList();
          field.reload();
        }, false));

      } else {
        field.reload();
      }

      InputFieldHelper.addPanel(this, field);
      // The checkbox writes through settings.setChangeView, so the editFow property changes as
      // soon as it is toggled.
      InputFieldHelper.addPanel(this, new BreezeCheckBoxInputField("Allow editing Field of view of connected camera",
          settings.canChangeView(), settings::setChangeView));
      InputFieldHelper.addBottomFillPanel(this);
      setOpaque(false);
    }
  }


  /**
   * Static, so it holds its own limits and does not share state with any camera instance.
   */
  public static class CameraIndexSampleMoverDriver extends RemoteSampleMover {

    private LengthValue minLength = new LengthValue(0);
    private LengthValue maxLength = new LengthValue(1000);
    private Speed maxSpeed = new Speed(500);
    private String type = "translation";

    public CameraIndexSampleMoverDriver() {
      super("CameraIndexSampleMover");
    }

    /**
     * An anonymous settings subclass that appends speed, length limits and motion type after the
     * base arguments, reading the driver's current fields each time.
     */
    @Override
    protected RemoteSampleMoverSettings createSettings() {
      return new RemoteSampleMoverSettings(this) {
        @Override
        public List<Command.Argument> getArguments() {
          List<Command.Argument> arguments = super.getArguments();
          arguments.add(new Command.Argument("MaxSpeedMm", maxSpeed.value));
          arguments.add(new Command.Argument("MinLength", minLength.value));
          arguments.add(new Command.Argument("MaxLength", maxLength.value));
          arguments.add(new Command.Argument("Type", type));
          return arguments;
        }
      };
    }

    @Override
    public String toString() {
      return "Telsatia Simulator Tray";
    }

    @Override
    public String getXmlNodeName() {
      return "cameraIndexSampleMover";
    }

    @Override
    public JPanel getSettingsPanel(BreezeFrame breezeFrame, Hardware.SettingsPanelCallback callback) {
      final RemoteSampleMoverSettingsPanel panel = new RemoteSampleMoverSettingsPanel(this, callback, false);
      // The advanced panel is appended below the standard mover fields.
      InputFieldHelper.addPanel(panel, RemoteSampleMoverSettingsPanel.createAdvancedPanel(this, callback, true));
      return panel;
    }

    public void setMinLength(LengthValue minLength) {
      this.minLength = minLength;
    }

    /**
     * Unlike the other setters, this one also pushes the new maximum length into the settings at
     * once.
     */
    public void setMaxLength(LengthValue maxLength) {
      this.maxLength = maxLength;
      getSettings().changeMaxLength(maxLength.value);
    }

    public void setMaxSpeed(Speed maxSpeed) {
      this.maxSpeed = maxSpeed;
    }

    public void setType(String type) {
      this.type = type;
    }
  }
}
