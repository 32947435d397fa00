/*
 * Defines the contract every camera driver meets: shutter control, sensor geometry and signal
 * getters, settings setters, and frame capture through startCapture, which reports to a
 * CaptureCallback that gets a CaptureControl for stopping. Nested enums and records parse
 * multi-camera merge modes, realignment algorithms and capture types from saved strings; when a
 * string does not match, a default value is used. The Swing input fields turn spinner edits into
 * camera settings. Rate and time fields share a ConnectedFields list, so a change in one field
 * refreshes the others. postScan runs after a recording and moves the files a camera produced into
 * the measurement folder.
 */
package se.telsatia.breeze.hardware;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;

import se.telsatia.breeze.backend.grabber.CameraStreamGrabber;
import se.telsatia.breeze.common.frame.DrReMatrix;
import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.IFramesToAverage;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.raw.RtReferenceTarget;
import se.telsatia.breeze.common.util.type.BadPixels;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.FrameRate;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.MeasurementLength;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.Resolution;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.common.util.type.Temperature;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinner;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinnerInputPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceHelper;
import se.telsatia.breeze.hardware.camera.CameraMode;
import se.telsatia.breeze.hardware.camera.CameraType;
import se.telsatia.breeze.hardware.camera.DeeTeeCamera;
import se.telsatia.breeze.hardware.camera.HySpexCamera;
import se.telsatia.breeze.hardware.camera.TelsatiaSimulatorCamera;
import se.telsatia.breeze.hardware.camera.RemoteCamera;
import se.telsatia.breeze.hardware.camera.RemoteCameraTypeSettings;
import se.telsatia.breeze.hardware.samplemover.tray.CameraIndexSampleMover;
import se.telsatia.breeze.hardware.tcp.CommandReply;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.error.Logg;

/**
 * Most members here are abstract. The default methods either return permissive answers or delegate
 * to helpers, so a driver only overrides what differs.
 */
public interface Camera extends Hardware {

  boolean hasShutter();

  void openShutter();

  void closeShutter();

  boolean isShutterOpened();

  /**
   * Snapshot cameras expose a frame height in frames, because each capture is a whole
   * two-dimensional frame rather than one line.
   */
  public static interface SnapshotCamera extends Camera {
    FrameCount getHeight();
  }

  /**
   * Each of these three flags defaults to false, meaning the setting can be edited; drivers with a
   * locked value override the matching flag.
   */
  public default boolean isIntegrationTimeFixed() {
    return false;
  }

  public default boolean isFrameRateFixed() {
    return false;
  }

  public default boolean isFieldOfViewFixed() {
    return false;
  }

  String getFormattedCameraType();

  /**
   * A driver returns true when a dark frame should be taken once a measurement ends.
   */
  default boolean takeDarkAfterMeasurement() {
    return false;
  }

  /**
   * Builds a LengthValue from the raw length and shifts it by the camera's offset. With a null
   * camera the length comes back unshifted, so callers can use it before any camera is chosen.
   */
  static LengthValue withOffset(float length, Camera camera) {
    LengthValue lengthMillimeter = new LengthValue(length);
    if (camera != null) {
      return lengthMillimeter.withOffset(camera.getOffset());
    }
    return lengthMillimeter;
  }

  /**
   * The one-argument constructor always appends the advice to check cables and power. The
   * two-argument form lets a caller leave that advice out.
   */
  public static class FailedToConnectException extends RuntimeException {
    public FailedToConnectException(String m) {
      this(m, true);
    }

    public FailedToConnectException(String m, boolean addConnectToWarning) {
      super(m + (addConnectToWarning
          ? "\n\nPlease ensure all cables are firmly attached and the hardware is powered on, then try connecting again"
          : ""));
    }

    /**
     * The message starts with two line breaks. A "Hardware:" line follows only for a non-null
     * source, then the reply text. The reply itself must be non-null, because its message and code
     * are read without a check.
     */
    public static FailedToConnectException create(Object source, CommandReply result) {
      StringBuilder sb = new StringBuilder("\n\n");
      if (source != null) {
        sb.append("Hardware: ").append(source).append("\n");
      }
      sb.append(result.getMessage());

      if (result.getCode() == 3005) {
        // reply code 3005 gets no cable check hint
        return new FailedToConnectException(sb.toString(), false);
      } else {
        return new FailedToConnectException(sb.toString());
      }
    }
  }

  /**
   * Chooses how frames from several cameras are combined. The chosen value decides which
   * TransformAlgorithm values are valid through validForCameraMode.
   */
  public enum MultiCameraMode {
    Parallel, ScaleUp, ScaleDown, Single, SeparateFiles;

    /**
     * Matching ignores case and uses the constant name. Unknown text and null both fall back to
     * ScaleDown, because equalsIgnoreCase returns false for null.
     */
    public static MultiCameraMode parse(String mode) {
      for (MultiCameraMode m : values()) {
        if (m.name().equalsIgnoreCase(mode)) {
          return m;
        }
      }
      return defaultValue();
    }

    public static MultiCameraMode defaultValue() {
      return ScaleDown;
    }

    public boolean isScale() {
      return this.equals(ScaleUp) || this.equals(ScaleDown);
    }

    /**
     * Every mode except Single counts as multi, SeparateFiles included, even though that mode does
     * no merging.
     */
    public boolean isMulti() {
      return !isSingle();
    }

    public boolean isSingle() {
      return this.equals(Single);
    }

    @Override
    public String toString() {
      return StringHelper.formatLabel(name());
    }

    /**
     * The index is only meaningful for Single, so other modes use 0.
     */
    public MultiCameraSetting toSetting() {
      return new MultiCameraSetting(this, 0);
    }

    /**
     * The switch covers every constant, so it needs no default branch; a null mode throws a
     * NullPointerException.
     */
    public static String getDescription(MultiCameraMode mode) {
      return switch (mode) {
        case Parallel -> "Data from identical cameras mounted side by side are merged along the x-direction resulting in a wider image.";
        case ScaleUp -> "Data is scaled up to the highest camera resolution before merging.";
        case ScaleDown -> "Data is scaled down to the lowest camera resolution before merging.";
        case Single -> "The single selected camera is used.";
        case SeparateFiles -> "Data is recorded separately for each camera without merging.";
      };
    }

    /**
     * True only for SeparateFiles paired with MergeSeparateFiles.
     */
    public boolean support(TransformAlgorithm transformAlgorithm) {
      return equals(SeparateFiles) && transformAlgorithm.equals(TransformAlgorithm.MergeSeparateFiles);
    }
  }

  /**
   * Pairs a mode with a camera index. For Single, the index selects the camera.
   */
  public static record MultiCameraSetting(MultiCameraMode mode, int index) {
    public static MultiCameraSetting parse(String mode, int index) {
      return new MultiCameraSetting(MultiCameraMode.parse(mode), index);
    }

    @Override
    public String toString() {
      // Only Single shows its index, as the formatted label followed by "_" and the index. Other
      // modes print just their label, so two Parallel settings with different indexes print the
      // same text.
      if (mode().isSingle()) {
        return mode() + "_" + index();
      }
      return mode().toString();
    }

    /**
     * Compares both mode and index, so settings that print the same text can still be unequal.
     * hashCode uses the same two components to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
      if (o instanceof MultiCameraSetting s) {
        return this.index == s.index && this.mode == s.mode;
      }
      return false;
    }

    @Override
    public int hashCode() {
      return Objects.hash(mode, index);
    }
  }

  /**
   * Each constant carries a display label that toString returns. parse reads the constant name,
   * not the label, so the string "Compress references" would not match CompressReferences.
   */
  public static enum TransformAlgorithm {
    CompressReferences("Compress references"),
    ContourCentroids("Contours-based alignment using centroid with detector jump adjustment"),
    DetectorJump("Detector jump adjustment only"),
    None("None"),
    OrbAndRansac("ORB and RANSAC with detector jump adjustment"),
    PixelMask("Mask pixels"),
    RotateLeft("Rotate left"),
    RotateRight("Rotate right"),
    SiftAndRansac("SIFT and RANSAC with detector jump adjustment"),
    Smooth("Smooth"),
    SpectrumMask("Mask wavelength"),
    SurfAndRansac("SURF and RANSAC with detector jump adjustment"),
    MergeSeparateFiles("Merge separated files"),
    MergeSeparateFilesHySpex("Merge separated files using HySpex laser profiler");

    private final String name;

    private TransformAlgorithm(String name) {
      this.name = name;
    }

    /**
     * Matching ignores case. A name that is unknown or null falls back to SurfAndRansac.
     */
    public static TransformAlgorithm parse(String mode) {
      for (TransformAlgorithm a : values()) {
        if (a.name().equalsIgnoreCase(mode)) {
          return a;
        }
      }
      return defaultValue();
    }

    public static TransformAlgorithm defaultValue() {
      return SurfAndRansac;
    }

    /**
     * Scale modes accept only the six realignment algorithms, SeparateFiles accepts only the two
     * merge algorithms, and Parallel and Single accept any constant. For example, Smooth is
     * rejected with ScaleUp but accepted with Single.
     */
    public boolean validForCameraMode(MultiCameraMode cameraMode) {
      if (cameraMode.isScale()) {
        return Arrays.asList(getMergeRealignmentAlgorithms()).contains(this);
      } else if (cameraMode.equals(MultiCameraMode.SeparateFiles)) {
        return equals(MergeSeparateFiles) || equals(MergeSeparateFilesHySpex);
      }
      return true;
    }

    /**
     * A new array is built on each call, so callers get their own copy to change or wrap.
     */
    public static TransformAlgorithm[] getMergeRealignmentAlgorithms() {
      return new TransformAlgorithm[]{None, SurfAndRansac, SiftAndRansac, OrbAndRansac, ContourCentroids, DetectorJump};
    }

    /**
     * Algorithms without options give an empty string, whereas setAlgorithmOptions throws for
     * them.
     */
    public static String getAlgorithmOptions(TransformAlgorithm transformAlgorithm) {
      return switch (transformAlgorithm) {
        case SurfAndRansac -> BreezeProperties.getInstance().getMultiCameraSurfRealignmentOptions();
        case SiftAndRansac -> BreezeProperties.getInstance().getMultiCameraSiftRealignmentOptions();
        case OrbAndRansac -> BreezeProperties.getInstance().getMultiCameraOrbRealignmentOptions();
        case ContourCentroids -> BreezeProperties.getInstance().getMultiCameraContourRealignmentOptions();
        default -> "";
      };
    }

    /**
     * Only the four algorithms for which hasOptions is true are stored; any other constant throws.
     * Callers should check hasOptions before saving.
     */
    public static void setAlgorithmOptions(TransformAlgorithm transformAlgorithm, String value) {
      switch (transformAlgorithm) {
        case SurfAndRansac -> BreezeProperties.getInstance().setMultiCameraSurfRealignmentOptions(value);
        case SiftAndRansac -> BreezeProperties.getInstance().setMultiCameraSiftRealignmentOptions(value);
        case OrbAndRansac -> BreezeProperties.getInstance().setMultiCameraOrbRealignmentOptions(value);
        case ContourCentroids -> BreezeProperties.getInstance().setMultiCameraContourRealignmentOptions(value);
        default -> throw new RuntimeException("Not implemented");
      }
    }

    /**
     * Names the parameters in order, separated by semicolons, so the user knows what the options
     * string for each algorithm should contain. Algorithms without options get an empty hint.
     */
    public static String getAlgorithmOptionsHelpString(TransformAlgorithm transformAlgorithm) {
      return switch (transformAlgorithm) {
        case SurfAndRansac -> "hessianThreshold;nOctaves;nOctaveLayers";
        case SiftAndRansac -> "nFeatures;nOctaveLayers;contrastThreshold;edgeThreshold;sigma";
        case OrbAndRansac -> "nFeatures;scaleFactor;nLevels;edgeThreshold;firstLevel;wtaK;patchSize;fastThreshold";
        case ContourCentroids -> "preprocess1;preprocess2;...;preprocessN";
        default -> "";
      };
    }

    /**
     * True for exactly the four algorithms that getAlgorithmOptions and setAlgorithmOptions map to
     * stored properties.
     */
    public boolean hasOptions() {
      return equals(SurfAndRansac) || equals(SiftAndRansac) || equals(OrbAndRansac)
          || equals(ContourCentroids);
    }

    @Override
    public String toString() {
      return name;
    }
  }

  public static enum FpsUnit {
    framePeriod, framesPerSecond;

    /**
     * Unknown or null names fall back to framePeriod.
     */
    public static FpsUnit parse(String name) {
      for (FpsUnit u : values()) {
        if (u.name().equalsIgnoreCase(name)) {
          return u;
        }
      }
      return framePeriod;
    }
  }

  /**
   * Passed to each callback so any stage of a capture can end it.
   */
  public static interface CaptureControl {
    public void stop();
  }

  /**
   * During a capture the callback gets onStart, then onFrame for each frame stack, and onError for
   * failures; onStop ends it.
   */
  public static interface CaptureCallback {
    public void onStart(CaptureControl captureControl);

    public void onFrame(FrameStack frameStack, CaptureControl stopControl);

    public void onError(CaptureControl captureControl, Exception exception);

    public void onStop();
  }

  /**
   * Every method does nothing, so a caller subclasses this and overrides only the events it needs.
   */
  public static class DefaultCaptureCallback implements CaptureCallback {
    @Override
    public void onStart(CaptureControl captureControl) {
      // nothing
    }

    public void onFrame(FrameStack frameStack, CaptureControl stopControl) {
      // nothing
    }

    @Override
    public void onError(CaptureControl captureControl, Exception exception) {
      // nothing
    }

    @Override
    public void onStop() {
      // nothing
    }
  }

  /**
   * The camera must not be null, because its toString is called to supply the fallback name before
   * any null check.
   */
  public static String getCameraTypeName(Camera camera) {
    return getCameraTypeName(camera, camera.toString());
  }

  /**
   * The type "FileReader" is shown as "File reader", or "Simulator camera" for the simulator. When
   * a second camera is registered, the name gets the id plus one, so id 0 reads "File reader (1)".
   * Any other type string is returned unchanged, and a null camera yields defaultName.
   */
  public static String getCameraTypeName(Camera camera, String defaultName) {
    if (camera != null) {
      var cameraType = camera.getFormattedCameraType();
      if (cameraType.equals("FileReader")) {
        var typeName = "File reader";
        if (camera instanceof TelsatiaSimulatorCamera) {
          typeName = "Simulator camera";
        }
        if (HardwareRegistry.hasSecondCamera()) {
          return typeName + " (" + (camera.getId() + 1) + ")";
        }
        return typeName;
      }
      return cameraType;
    }
    return defaultName;
  }

  public static boolean connected(Camera camera) {
    return camera != null && camera.isConnected();
  }

  default SpectralReference.DarkReference getDarkReference() {
    return ReferenceHelper.getDarkReference(this);
  }

  default SpectralReference.WhiteReference getWhiteReference() {
    return ReferenceHelper.getWhiteReference(this);
  }

  public static interface SetMeasureLengthCamera extends Camera {
    void setMeasureLength(MeasurementLength length);

    boolean canChangeLength();
  }

  public static interface SetFieldOfViewCamera extends Camera {
    void setFieldOfView(FieldOfView fieldOfView);

    boolean canChangeView();
  }

  public static interface ICameraMode {
    CameraMode getCameraMode();

    CameraMode.CameraModeInputField createCameraModeField(SettingsPanelCallback callback);
  }

  public static interface WhiteReferenceIntensity extends Camera {
    File getWhiteReferenceTargetFile();

    void setWhiteReferenceTargetFile(File targetFile);

    RtReferenceTarget getReferenceTarget();
  }

  /**
   * True only for exactly three bands with a maximum signal of 255. Three bands with a maximum of
   * 4095 are not treated as RGB.
   */
  default public boolean isRgb() {
    return getBandCount().value == 3 && getMaxSignal().value == 255;
  }

  /**
   * useFrameCount is true for Snapshot and LineScanBurst, which record a set number of frames.
   * isSingleLine is true only for plain Linescan.
   */
  public enum CameraCaptureType {
    Snapshot("Snapshot scan"), Linescan("Line scan (Push-broom)"), LineScanBurst("Line scan burst (Push-broom)");

    private final String description;

    private CameraCaptureType(String description) {
      this.description = description;
    }

    public boolean isSingleLine() {
      return this.equals(Linescan);
    }

    public boolean isPushbroom() {
      return equals(Linescan) || equals(LineScanBurst);
    }

    public boolean isSnapshot() {
      return equals(Snapshot);
    }

    public boolean useFrameCount() {
      return equals(Snapshot) || equals(LineScanBurst);
    }

    /**
     * Unlike the other parsers here, matching is case-sensitive. Unmatched or null input falls
     * back to Linescan.
     */
    public static CameraCaptureType parse(String s) {
      for (CameraCaptureType value : values()) {
        if (value.name().equals(s)) {
          return value;
        }
      }
      return Linescan;
    }

    @Override
    public String toString() {
      return description;
    }
  }

  /**
   * Combines the field of view with the pixel width. Drivers may use a different resolution for
   * speed calculation by overriding the method below.
   */
  default public Resolution getResolution() {
    return new Resolution(getFieldOfView(), getWidth());
  }

  default Resolution getResolutionForSpeedCalculation() {
    return getResolution();
  }

  default boolean checkRecordingRequirementsMet() {
    return true;
  }

  default boolean performPrerequisiteAction(BreezeFrame breezeFrame) {
    return true;
  }

  /**
   * The files map is keyed by camera id as a string, and its value lists paths separated by
   * semicolons. Empty entries and missing files are skipped, and only moved files advance the
   * index, so numbering has no gaps. For "a.raw;;b.hdr" with b.hdr missing, a.raw becomes
   * name_1.raw in the measurement folder, SourceFile1 records its path, and 1 is returned.
   */
  default int postScan(Map<String, String> files, Measurement measurement) {
    String captureFiles = files.getOrDefault("" + getId(), "");
    int index = 0;
    Logg.debug("Processing post-scan files for cameraId=" + getId() + " with files: '" + captureFiles + "'");
    for (String file : captureFiles.split(";")) {
      if (file.isEmpty()) {
        continue;
      }
      File srcFile = new File(file);
      if (FileHelper.notExists(srcFile)) {
        Logg.debug("No such file to move: " + srcFile.getAbsolutePath());
        continue;
      }
      index++;
      File dstFile = new File(measurement.getFolder(), measurement.getName() + "_" + index + "." + FileHelper.getFileExtension(srcFile));
      FileHelper.moveFile(srcFile, dstFile);
      measurement.getMetaProperties().addProperty("SourceFile" + index, dstFile.getAbsolutePath());
      Logg.debug("Move source file from " + srcFile.getAbsolutePath() + " to " + dstFile.getAbsolutePath());
    }
    // Saved only when a file was moved, so a camera with no files leaves the measurement untouched.
    if (index >= 1) {
      measurement.save();
    } else {
      Logg.debug("No post-processing for measurement: " + measurement.getName());
    }
    return index;
  }

  /**
   * Results reach the caller through the callback, not a return value. The options record controls
   * waiting.
   */
  void startCapture(FrameCount frameCount, CaptureCallback captureCallback, StartCaptureOptions startCaptureOptions);

  /**
   * disableWaits lets the capture start at once, without waiting for the sample mover.
   */
  record StartCaptureOptions(boolean disableWaits) {
  }

  double getWeight();

  void setWeight(double weight);

  boolean isMinimized();

  void setMinimized(boolean minimized);

  void setFrameRate(FrameRate frameRate);

  void setIntegrationTime(IntegrationTime integrationTime);

  boolean useReferencesWhenRecordingWithThisCamera();

  String getXmlNodeName();

  String getDeviceName();

  void preCaptureWarmup();

  PixelWidth getWidth();

  BandCount getBandCount();

  RgbBands getRgbBands();

  Integer getReadoutTime();

  DataSize getDataSize();

  MaxSignal getMaxSignal();

  BandNames getBandNames();

  FieldOfView getFieldOfView();

  FrameRate getFrameRate();

  FrameRate getMaxFrameRate();

  IntegrationTime getIntegrationTime();

  MeasurementLength getMeasurementLength();

  Temperature getTemperature();

  LengthValue getOffset();

  DrReMatrix getDrReMatrix();

  public boolean isFlipped();

  public int getId();

  void setId(int id);

  void setMeasureLength(MeasurementLength length);

  boolean canChangeView();

  String formatType();

  CameraType getCameraType();

  CameraCaptureType getCaptureType();

  FrameCount getHeight();

  BadPixels getBadPixels();

  boolean isFrameRateAndIntegrationTimeConnected();

  /**
   * True for HySpex cameras and for sample movers that also act as cameras.
   */
  public static boolean isHySpexOrTest(Camera camera) {
    return (camera instanceof HySpexCamera || camera instanceof CameraIndexSampleMover);
  }

  /**
   * A list shared by related rate and time fields. Each field adds itself in its constructor, so a
   * change in one can refresh the rest.
   */
  public static class ConnectedFields extends ArrayList<AbstractRateTimeInputField> {

  }

  /**
   * Base for spinners that write one number into a camera and read it back. Subclasses supply the
   * two conversions, setValueToCamera and setValueFromCamera.
   */
  public static abstract class AbstractRateTimeInputField extends BreezeSpinnerInputPanel {

    public static interface OnChangeListener {
      public void onChange();
    }

    private final BreezeFrame frame;
    private final CameraStreamGrabber grabber;
    private final OnChangeListener listener;
    private final Camera.ConnectedFields connectedFields;
    private @Getter Camera camera;

    public AbstractRateTimeInputField(BreezeFrame frame, Camera camera, CameraStreamGrabber grabber,
        OnChangeListener listener, String desc, Camera.ConnectedFields connectedFields, float step,
        float min) {
      // The spinner allows values from min up to 9999999 in steps of step, and starts at 1.0 until
      // the camera value is loaded.
      super(desc, "", min, 9999999f, step, 1.0f,
          BreezeInputFieldHelper.Format.TwoRows, BreezeSpinner.NumberInputLocation.LEFT,
          "");
      this.camera = camera;
      this.frame = frame;
      this.grabber = grabber;
      this.listener = listener;
      this.connectedFields = connectedFields;
      // The field joins the shared list before the camera value is loaded. The change callback is
      // added last, so loading the first value does not run onChange.
      connectedFields.add(this);
      setCamera(camera);
      setName(StringHelper.removeSpace(desc.toLowerCase()));
      addCallback(this::onChange);
    }

    /**
     * While the new value is written, the grabber is stopped, then restarted only if it was
     * running before. Outside expert mode, other cameras are aligned to this one.
     */
    private void onChange(Double v) {

      boolean running = false;
      if (grabber != null) {
        running = grabber.isRunning();
        if (running) {
          grabber.stop();
        }
      }

      setValueToCamera(camera, v.floatValue());
      // Outside expert mode the other cameras are kept in line with this one.
      if (!BreezeProperties.getInstance().isExpertMode()) {
        CameraHelper.alignCameras(camera);
      }
      if (grabber != null && running) {
        grabber.startGrab(camera);
      }
      // The listener runs twice: once after the write and again after every field has been
      // refreshed.
      if (listener != null) {
        listener.onChange();
      }
      // The value is read back without a trigger, because the camera may have adjusted what it was
      // given. Sibling fields reread their own cameras, since frame rate, period, integration time
      // and averaging affect each other.
      setValueFromCamera(camera, false);
      // A frame rate change can push the needed sample mover speed past its limit, so the warning
      // check runs after each change.
      SampleMover.checkForMaxSpeedWarning(frame, getTextArea(), camera);
      if (connectedFields != null) {
        for (var f : connectedFields) {
          if (f != this) {
            f.setValueFromCamera(f.getCamera(), false);
          }
        }
      }

      if (listener != null) {
        listener.onChange();
      }
    }

    protected abstract void setValueToCamera(Camera camera, float floatValue);

    protected abstract void setValueFromCamera(Camera camera, boolean trigger);

    /**
     * A null or disconnected camera disables the field and shows a message instead of a number.
     */
    public void setCamera(Camera camera) {
      this.camera = camera;
      if (camera != null && camera.isConnected()) {
        setValueFromCamera(camera, true);
        setEnabled(true);
      } else {
        setText("Camera not connected");
        setEnabled(false);
      }
    }
  }

  /**
   * Frame rate is edited in whole steps of 1, with a minimum of 1.
   */
  public static class FrameRateInputField extends AbstractRateTimeInputField {
    public FrameRateInputField(BreezeFrame frame, Camera camera, CameraStreamGrabber grabber,
        OnChangeListener listener, Camera.ConnectedFields connectedFields) {
      super(frame, camera, grabber, listener, "Frame rate (fps)", connectedFields, 1, 1);
      setName("framerate");
      setToolTipText("Note. Sample mover speed is calculated from frame rate and field of view.");
    }

    @Override
    public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
    }

    @Override
    protected void setValueToCamera(Camera camera, float value) {
      camera.setFrameRate(new FrameRate(value));
    }

    @Override
    protected void setValueFromCamera(Camera camera, boolean trigger) {
      if (camera.isConnected()) {
        setValue(camera.getFrameRate().value);
      }
    }
  }

  /**
   * Shows the frame period rather than the rate. Entries are converted with
   * FrameRate.fromFramePeriod and read back through framePeriodFloat, in steps of 100.
   */
  public static class FramePeriodInputField extends AbstractRateTimeInputField {

    public FramePeriodInputField(BreezeFrame frame, Camera camera, CameraStreamGrabber grabber,
        OnChangeListener listener, Camera.ConnectedFields connectedFields) {
      super(frame, camera, grabber, listener, "Frame period (μs/f)", connectedFields, 100, 1);
    }

    @Override
    protected void setValueToCamera(Camera camera, float value) {
      camera.setFrameRate(FrameRate.fromFramePeriod(value));
    }

    @Override
    protected void setValueFromCamera(Camera camera, boolean trigger) {
      if (camera.isConnected()) {
        setValue(camera.getFrameRate().framePeriodFloat());
      }
    }
  }

  public static class IntegrationTimeInputField extends AbstractRateTimeInputField {
    public IntegrationTimeInputField(BreezeFrame frame, Camera camera, CameraStreamGrabber grabber,
        OnChangeListener listener, Camera.ConnectedFields connectedFields) {
      super(frame, camera, grabber, listener, "Integration time (μs)", connectedFields, 100f, 1f);
    }

    @Override
    protected void setValueToCamera(Camera camera, float value) {
      camera.setIntegrationTime(new IntegrationTime(value));
    }

    /**
     * This is the only field that honours the trigger flag. Refreshes from a sibling use
     * setValueNoTrigger, so they do not write back to the camera.
     */
    @Override
    protected void setValueFromCamera(Camera camera, boolean trigger) {
      if (camera.isConnected()) {
        if (trigger) {
          setValue(camera.getIntegrationTime().value);
        } else {
          setValueNoTrigger(camera.getIntegrationTime().value);
        }
      }
    }

    @Override
    public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
    }
  }

  /**
   * The camera must implement IFramesToAverage, because every access casts to it.
   */
  public static class FramesToAverageInputField extends AbstractRateTimeInputField {

    public FramesToAverageInputField(BreezeFrame frame, Camera camera, CameraStreamGrabber grabber,
        OnChangeListener listener, Camera.ConnectedFields connectedFields) {
      super(frame, camera, grabber, listener, "Frames to average", connectedFields, 1, 1f);
    }

    @Override
    protected void setValueToCamera(Camera camera, float value) {
      setFrameToAverage(camera, value);
    }

    /**
     * Scales the frame rate by the averaging ratio, so each averaged output keeps its rate, and
     * caps the ratio at the maximum rate. At 100 fps, averaging 2 and a maximum of 450, maxRatio
     * is 4. A request for 10 gives ratio 5, which is cut to 4, so the value becomes 8 and the rate
     * becomes 400. A request for 1 gives ratio 0.5 and 50 fps.
     */
    public static void setFrameToAverage(Camera camera, float value) {

      float currentFrameRate = camera.getFrameRate().value;

      int currentFramesToAverage = ((IFramesToAverage) camera).getFramesToAverage();

      FrameRate maxFrameRate = camera.getMaxFrameRate();
      // The integer cast truncates, so 450 / 100 gives a maxRatio of 4, not 4.5.
      int maxRatio = (int) ((maxFrameRate.value / currentFrameRate));

      float ratio = value / currentFramesToAverage;
      if (ratio > maxRatio) {
        ratio = maxRatio;
        value = ratio * currentFramesToAverage;
      }

      FrameRate frameRate = new FrameRate(Math.min(maxFrameRate.value, currentFrameRate * ratio));
      ((IFramesToAverage) camera).setFramesToAverage((int) Math.max(1, value));
      camera.setFrameRate(frameRate);
    }

    @Override
    protected void setValueFromCamera(Camera camera, boolean trigger) {
      if (camera.isConnected()) {
        setValue(((IFramesToAverage) camera).getFramesToAverage());
      }
    }
  }

  /**
   * The camera must implement SetFieldOfViewCamera, since both the callback and setCamera cast to
   * it.
   */
  public static class FieldOfViewInputField extends BreezeSpinnerInputPanel {

    private Camera camera;

    public FieldOfViewInputField(BreezeFrame frame, Camera camera,
        AbstractRateTimeInputField.OnChangeListener listener) {
      super("Field of view (" + HardwareRegistry.getInstance().getSampleMoverUnit() + ")",
          "", 1, 9999999f, 1, 1, "");
      setName("fieldofview");
      setCamera(camera);
      // The callback is added after setCamera, so loading the first value does not write it back
      // to the camera.
      addCallback((v) -> {
        ((Camera.SetFieldOfViewCamera) this.camera).setFieldOfView(new FieldOfView(v.floatValue()));
        if (listener != null) {
          listener.onChange();
        }
        SampleMover.checkForMaxSpeedWarning(frame, getTextArea(), this.camera);
      });
    }

    public void setCamera(Camera camera) {
      this.camera = camera;
      if (camera != null && camera.isConnected()) {
        setValue(camera.getFieldOfView().value);
        // Even for a connected camera, the field stays disabled unless the camera reports that its
        // view can be changed.
        setEnabled(((Camera.SetFieldOfViewCamera) camera).canChangeView());
      } else {
        setText("Camera not connected");
        setEnabled(false);
      }
    }
  }

  /**
   * The spinner starts at the camera's current offset, with a minimum of 0.
   */
  public static class OffsetInputField extends BreezeSpinnerInputPanel {

    public OffsetInputField(BreezeFrame frame, RemoteCamera camera,
        SettingsPanelCallback settingsPanelCallback) {
      this(frame, camera, settingsPanelCallback, BreezeInputFieldHelper.Format.OneRow);
    }

    public OffsetInputField(BreezeFrame frame, RemoteCamera camera,
        SettingsPanelCallback settingsPanelCallback, BreezeInputFieldHelper.Format format) {
      super("Offset location (" + HardwareRegistry.getInstance().getSampleMoverUnit() + ")",
          "", 0, 9999999f, 1, camera.getOffset().value,
          format, BreezeSpinner.NumberInputLocation.LEFT, "");

      String text = "Distance offset between camera and sample mover position";

      // With the one-row layout the explanation is shown as usage text; other layouts show it as a
      // tooltip.
      if (format == BreezeInputFieldHelper.Format.OneRow) {
        setUsage(text);
      } else {
        setToolTipText(text);
      }

      // The offset is always saved to the camera settings but sent over TCP only when the camera
      // is connected, so edits made offline are still kept in settings.
      addCallback((v) -> {
        float fv = v.floatValue();
        camera.getSettings().setOffset(fv);
        if (camera.isConnected()) {
          TcpManager.getInstance().setCameraProperty(camera, "Offset", fv);
        }
        if (settingsPanelCallback != null) {
          settingsPanelCallback.reloadInformation();
        }
      });
    }
  }

  /**
   * DeeTee cameras always count as X-ray. A simulator counts only when it is connected, reports
   * exactly two bands and has a baseline offset above zero. Every other camera returns false.
   */
  static boolean isXray(Camera camera) {
    if (camera instanceof DeeTeeCamera) {
      return true;
    } else if (camera instanceof TelsatiaSimulatorCamera pc) {
      return camera.isConnected() && (camera.getBandCount().value == 2) ? pc.getSettings()
          .getBaseLineOffset() > 0 : false;
    }
    return false;
  }

  /**
   * The check box starts from the flipPixels setting, and each toggle writes straight back through
   * setFlipPixels.
   */
  public static class MirrorLineInputField extends BreezeCheckBoxInputField {
    public MirrorLineInputField(RemoteCameraTypeSettings settings) {
      super("Mirror line", settings.isFlipPixels(), settings::setFlipPixels);
    }
  }
}
