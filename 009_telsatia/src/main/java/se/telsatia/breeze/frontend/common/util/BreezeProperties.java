/*
 * Keeps the application's settings in one XML document per workspace and offers them as typed
 * getters and setters. getInstance hands out one shared instance, created lazily, and rereads the
 * file whenever its modification time has moved past the last read. Most accessors build a node
 * path such as measurement/… or sampleMovers/<mover>/<mode>/…, then pass reading, defaults and
 * writing to the wrapped XmlProperties. Some settings are attributes on a group node, written
 * through XmlParserHelper and saved at once. A map-backed subclass without a file stands in for
 * the document in tests.
 */
package se.telsatia.breeze.frontend.common.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.w3c.dom.Node;

import se.telsatia.breeze.InitClass;
import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.backend.measure.settings.ReferenceSettings;
import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.entry.EntryWithSave;
import se.telsatia.breeze.common.realtime.descriptor.spatial.SpatialDescriptor;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.MeasurementLength;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.map.register.IniFileReader;
import se.telsatia.breeze.recorder.BreezeRecorder;
import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.common.util.IntHolder;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.VisualisationNode;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportBreezeRuntime;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlProperties;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlPropertiesHelper;
import se.telsatia.breeze.hardware.AbstractCamera;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.Output;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.CameraMode;
import se.telsatia.breeze.hardware.camera.CameraType;
import se.telsatia.breeze.hardware.runtime.BreezeRuntimeProcess;
import se.telsatia.breeze.hardware.samplemover.tray.MoverMode;
import se.telsatia.breeze.util.ScreenResolution;
import se.telsatia.breeze.util.performance.DiagnosticHelper;

@SuppressWarnings({"unused"})
public class BreezeProperties implements EntryWithSave {

  // The shared instance. It is null until the first getInstance call and again after clearInstance
  // or withBreezeProperties.
  private static BreezeProperties instance;

  // Guards creation, reload and clearing of the shared instance, so two threads cannot each build
  // their own copy.
  private static final Object lock = new Object();

  /**
   * Returns the instance of the properties, rereading them if the file has changed.
   */
  public static BreezeProperties getInstance() {
    // Passes true, so a caller that already holds an instance sees changes written to the file
    // since the last read.
    return getInstance(true);
  }

  /**
   * Returns the instance of the properties. If reread is true, content might be reread.
   *
   * @param reread whether an existing instance should reload its file
   */
  public static BreezeProperties getInstance(boolean reread) {
    // Creation and reload run under the same lock, so a reload never overlaps with the instance
    // being built or cleared.
    synchronized (lock) {
      if (instance == null) {
        // Don't reread right after having created instance
        instance = new BreezeProperties();
      } else if (reread) {
        // reload compares file timestamps and reads only when the file is newer, so an unchanged
        // file costs only the timestamp check.
        instance.reload();
      }
      return instance;
    }
  }

  // Drops the shared instance. The next getInstance builds a new one from the workspace that is
  // current at that moment.
  public static void clearInstance() {
    synchronized (lock) {
      instance = null;
    }
  }

  // Modification time of the property file at the last read. It starts at 0 so that the first
  // reload reads any existing file. File.lastModified returns 0 for a missing file, so a missing
  // file is never read.
  private long lastChanged = 0L;
  // The XML document that backs every stored setting. Subclasses and tests can supply their own
  // through the public constructor.
  protected final XmlProperties properties;

  @Override
  public void save() {
    // Writes the whole in-memory document to the property file. This also covers changes made
    // directly on nodes that were not saved yet.
    properties.saveProperties();
  }

  // Synchronized on this object, not on the static lock, so it only serialises concurrent index
  // increments against each other.
  public synchronized void increaseSaveIndex(){
    properties.increaseSaveIndex();
  }

  public int getSaveIndex(){
    return properties.getSaveIndex();
  }

  // Builds the production instance whose file is resolved from the current workspace, then loads
  // it straight away. getInstance therefore skips reload on creation.
  private BreezeProperties() {
    this(new XmlProperties("root", "Properties saved") {
      @Override
      public File getPropertyFile() {
        // The file is looked up on every call, not cached, so a workspace switch redirects later
        // reads and saves to the new workspace's file.
        WorkspaceManager.Workspace workspace = getWorkspace();
        if (workspace != null) {
          return workspace.getBreezeProperties();
        }
        // With no workspace there is no file, and reload then does nothing.
        return null;
      }

    });

    reload();
  }

  // Does not call reload. A caller passing its own XmlProperties decides whether and when that
  // document is loaded.
  public BreezeProperties(XmlProperties properties) {
    this.properties = properties;
  }

  public static WorkspaceManager.Workspace getWorkspace() {
    return WorkspaceManager.getInstance().getWorkspace();
  }

  public BreezeUser getLoginUser() {
    return BreezeUserManager.getBreezeUser();
  }

  public void reload() {
    File file = properties.getPropertyFile();
    // Rereads only when the file exists and has changed since the last read. Repeated getInstance
    // calls on an unchanged file therefore leave the in-memory document untouched.
    if (file != null && lastChanged < file.lastModified()) {
      properties.accessFileAndReadCreateOrSave(true);
      // The timestamp is taken after the read call. A write that the call makes to the file
      // therefore does not trigger another read on the next reload.
      lastChanged = file.lastModified();
    }
  }

  // Joins the group and key with XmlPropertiesHelper.merge and reads the local value. The default
  // is handed to XmlProperties, which decides what happens when the node is missing.
  private String getProperty(String parent, String name, String defaultvalue) {
    return properties.getPropertyLocal(XmlPropertiesHelper.merge(parent, name),
        defaultvalue);
  }

  private int getPropertyInt(String parent, String name, int defaultvalue) {
    return properties.getPropertyIntLocal(XmlPropertiesHelper.merge(parent, name),
        defaultvalue);
  }

  private void setProperty(String parent, String name, String value) {
    properties.setPropertyLocal(XmlPropertiesHelper.merge(parent, name), value);
  }

  private void setProperty(String parent, String name, String value, Map<String, String> attributes) {
    properties.setPropertyLocal(XmlPropertiesHelper.merge(parent, name), value, attributes);
  }

  // Numbers go through RtDataFormat.toString, so they are stored in the same text form that the
  // RtDataFormat parsers read back.
  private void setPropertyInt(String parent, String name, int value) {
    properties.setPropertyLocal(XmlPropertiesHelper.merge(parent, name), RtDataFormat.toString(value));
  }

  private void setPropertyFloat(String parent, String name, float value) {
    properties.setPropertyLocal(XmlPropertiesHelper.merge(parent, name), RtDataFormat.toString(value));
  }

  private void setPropertyDouble(String parent, String name, double value) {
    properties.setPropertyLocal(XmlPropertiesHelper.merge(parent, name), RtDataFormat.toString(value));
  }

  private boolean getPropertyBool(String parent, String name, boolean defaultvalue) {
    return properties.getPropertyBoolLocal(XmlPropertiesHelper.merge(parent, name),
            defaultvalue);
  }

  private double getPropertyDouble(String parent, String name, double defaultvalue) {
    return properties.getPropertyDoubleLocal(XmlPropertiesHelper.merge(parent, name),
            defaultvalue);
  }

  private void setPropertyBool(String parent, String name, boolean value) {
    // Booleans are stored as "true" or "false", the text that Boolean.parseBoolean and the boolean
    // getters expect.
    properties.setPropertyLocal(XmlPropertiesHelper.merge(parent, name), String.valueOf(value));
  }

  // Takes a full node path, unlike the two-argument form, which joins a group and a key with
  // merge.
  public Node getPropertyNode(String path) {
    return properties.getPropertyNodeLocal(path);
  }

  public Node getPropertyNode(String parent, String name) {
    return properties.getPropertyNodeLocal(XmlPropertiesHelper.merge(parent, name));
  }

  public boolean hasProperty(String parent, String name) {
    return properties.hasPropertyNodeLocal(XmlPropertiesHelper.merge(parent, name));
  }

  public boolean hasProperty(String path) {
    return properties.hasPropertyNodeLocal(path);
  }

  public void withoutToaster(Runnable action) {
    // Runs the action through XmlProperties.withoutToaster. The setters below use it for changes
    // that should be saved without the usual notification.
    properties.withoutToaster(action);
  }

  public File getBreezeRuntimeExeFile() {
    // The default runtime location is worked out again on each call and compared, as an absolute
    // path, with the stored one.
    String exePath = BreezeRuntimeProcess.getDefaultBreezeRuntimePath().getAbsolutePath();
    if (hasProperty("server", "path")) {
      String currentRtPathFromProperties = getProperty("server", "path", "");
      // The comparison is an exact string match, so a path that differs only in letter case or
      // separators still counts as a custom location and is returned.
      if (!currentRtPathFromProperties.equals(exePath)) {
        return new File(currentRtPathFromProperties);
      } else {
        // A stored path equal to the default is removed so the default is used
        properties.removeProperty(XmlPropertiesHelper.merge("server", "path"));
      }
    }
    return new File(exePath);
  }

  public void setBreezeRuntimeExeFile(File path) {
    // Stores the absolute form, so the comparison in getBreezeRuntimeExeFile runs against the same
    // kind of path as the default.
    withoutToaster(() -> setProperty("server", "path", path.getAbsolutePath()));
  }

  public boolean isBreezeRuntimeLocal() {
    return getPropertyBool("server", "local", true);
  }

  public void setBreezeRuntimeLocal(boolean local) {
    setPropertyBool("server", "local", local);
  }

  public String getBreezeRuntimeHost() {
    return getProperty("server", "host", "localhost");
  }

  public void setBreezeRuntimeHost(String host) {
    setProperty("server", "host", host);
  }

  public void setUseMemoryMappedFile(boolean enabled) {
    setPropertyBool("server", "useMemoryMappedFile", enabled);
  }

  public boolean useMemoryMappedFile() {
    return getPropertyBool("server", "useMemoryMappedFile", false);
  }

  public void setShowTerminalWindow(boolean showWindow) {
    withoutToaster(() -> setPropertyBool("server", "showTerminalWindow", showWindow));
  }

  public boolean showTerminalWindow() {
    return getPropertyBool("server", "showTerminalWindow", false);
  }

  public int getCommandPort() {
    // The command, event and stream ports are stored under the server group with defaults 2000,
    // 2500 and 3000.
    return getPropertyInt("server", "commandPort", 2000);
  }

  public int getChunks() { return getPropertyInt("server", "chunks", 1); }

  public void setCommandPort(int port) {
    setPropertyInt("server", "commandPort", port);
  }

  public int getEventPort() {
    return getPropertyInt("server", "eventPort", 2500);
  }

  public void setEventPort(int port) {
    setPropertyInt("server", "eventPort", port);
  }

  public int getDataStreamPort() {
    return getPropertyInt("server", "streamPort", 3000);
  }

  public void setStreamPort(int port) {
    setPropertyInt("server", "streamPort", port);
  }

  public int getEventServerPort() {
    // Fixed value that is not read from the file, so it cannot be changed in the settings.
    return 4000;
  }

  public boolean useHardwareAcceleration() {
    return getPropertyBool("server", "useHardwareAcceleration", false);
  }

  public void setUseHardwareAcceleration(boolean useHardwareAcceleration) {
    setPropertyBool("server", "useHardwareAcceleration", useHardwareAcceleration);
  }

  public boolean saveOnnxInputImages() {
    return getPropertyBool("server", "saveOnnxInputImages", false);
  }

  public void setSaveOnnxInputImages(boolean saveOnnxInputImages) {
    setPropertyBool("server", "saveOnnxInputImages", saveOnnxInputImages);
  }

  public String getBreezeRuntimeConnectHost() {
    // A local runtime is always reached through localhost, whatever host is stored. The stored
    // host is used only when the local flag is false.
    if (isBreezeRuntimeLocalHost()) {
      return "localhost";
    }
    return getBreezeRuntimeHost();
  }

  public boolean isBreezeRuntimeLocalHost() {
    return isBreezeRuntimeLocal();
  }

  public int getPingTimeout() {
    // Fixed timeout that is not stored in the file.
    return 5000;
  }

  public int getStartTimeoutSeconds() {
    return getPropertyInt("server", "startTimeout", 10);
  }

  public String getSelectedSampleMover() {
    // The selected mover is kept as the selected attribute on the sampleMovers node, holding that
    // mover's XML node name. It is empty when none has been chosen.
    return XmlParserHelper.getAttribute(getPropertyNode("sampleMovers"), "selected", "");
  }

  public void setSelectedSampleMover(SampleMover mover) {
    // A null mover is stored as an empty string. The document is saved at once, because attribute
    // changes do not go through setPropertyLocal.
    XmlParserHelper
        .setAttribute(getPropertyNode("sampleMovers"), "selected", mover != null ? mover.getXmlNodeName() : "");
    properties.saveProperties();
  }

  public boolean getSampleMoverTransmittanceModeEnabled(SampleMover mover) {
    return getSampleMoverPropertyBool(mover, "transmittanceModeEnabled", false);
  }

  public String getSampleMoverProperty(SampleMover mover, String name, String defaultvalue) {
    // Each mover has its own subtree named after its XML node name, so movers with equal property
    // names do not collide.
    return getProperty("sampleMovers/" + mover.getXmlNodeName(), name, defaultvalue);
  }

  public void setSampleMoverProperty(SampleMover mover, String name, String value) {
    setProperty("sampleMovers/" + mover.getXmlNodeName(), name, value);
  }

  public void setSampleMoverPropertyInt(SampleMover mover, SampleMover.Property property, int value) {
    setSampleMoverProperty(mover, property.name(), RtDataFormat.toString(value));
  }

  public void setSampleMoverPropertyInt(SampleMover mover, String property, int value) {
    setSampleMoverProperty(mover, property, RtDataFormat.toString(value));
  }

  public void setSampleMoverPropertyFloat(SampleMover mover, String property, float value) {
    setSampleMoverProperty(mover, property, RtDataFormat.toString(value));
  }

  public void setSampleMoverPropertyDouble(SampleMover mover, String property, double value) {
    setSampleMoverProperty(mover, property, RtDataFormat.toString(value));
  }

  public double getSampleMoverPropertyDouble(SampleMover mover, String name, double defaultvalue) {
    // The default is turned into text with String.valueOf so that one string path serves all
    // types. The stored or default text is then parsed by RtDataFormat.toNumber.
    return RtDataFormat.toNumber(getSampleMoverProperty(mover, name, String.valueOf(defaultvalue)));
  }

  public float getSampleMoverPropertyFloat(SampleMover mover, String name, float defaultvalue) {
    return RtDataFormat.toNumberFloat(getSampleMoverProperty(mover, name, String.valueOf(defaultvalue)));
  }

  public int getSampleMoverPropertyInt(SampleMover mover, SampleMover.Property property, int defaultvalue) {
    // Goes through the double getter and truncates toward zero. For example, a stored "7.9" gives
    // 7.
    return (int) getSampleMoverPropertyDouble(mover, property.name(), defaultvalue);
  }

  public int getSampleMoverPropertyInt(SampleMover mover, String name, int defaultvalue) {
    return (int) getSampleMoverPropertyDouble(mover, name, defaultvalue);
  }

  public boolean getSampleMoverPropertyBool(SampleMover mover, String name, boolean defaultValue) {
    // Boolean.parseBoolean returns true only for "true", ignoring case. Any other stored text,
    // such as "yes", reads as false.
    return Boolean.parseBoolean(getSampleMoverProperty(mover, name, String.valueOf(defaultValue)));
  }

  public void setSampleMoverPropertyBool(SampleMover mover, String name, boolean defaultValue) {
    setSampleMoverProperty(mover, name, String.valueOf(defaultValue));
  }

  public double getUmbioInspectorMaximumHeight() {
    // Read directly from machine/extendedheight, with 2400.0 when absent. It has no setter here.
    return properties.getPropertyDoubleLocal(XmlPropertiesHelper.merge("machine", "extendedheight"), 2400.0);
  }

  public double getMoverModePropertyDouble(SampleMover mover, MoverMode mode, String name, double defaultvalue) {
    // Mode settings sit one level below the mover, at sampleMovers/<mover>/<mode>. The text is
    // parsed with Double.parseDouble.
    return Double.parseDouble(getMoverModeProperty(mover, mode, name, RtDataFormat.toString(defaultvalue)));
  }

  public int getMoverModePropertyInt(SampleMover mover, MoverMode mode, String name, int defaultvalue) {
    return (int) getMoverModePropertyDouble(mover, mode, name, defaultvalue);
  }

  public String getMoverModeProperty(SampleMover mover, MoverMode mode, String name, String defaultvalue) {
    return getProperty("sampleMovers/" + mover.getXmlNodeName() + "/" + mode.getXmlNodeName(), name, defaultvalue);
  }

  public void setMoverModeProperty(SampleMover mover, MoverMode mode, String name, String value) {
    setProperty("sampleMovers/" + mover.getXmlNodeName() + "/" + mode.getXmlNodeName(), name, value);
  }

  public String getSelectedCamera(int cameraId, String defaultXmlNodeName) {
    // Each camera slot has its own root node, from getCameraRootPath. The selected camera is that
    // node's selected attribute, and the caller-supplied node name is used when the attribute is
    // absent.
    return XmlParserHelper.getAttribute(getSelectedCameraNode(cameraId), "selected",
        defaultXmlNodeName);
  }

  public void setSelectedCamera(int cameraId, Camera camera) {
    // A null camera is stored as "none" rather than left empty, so an explicitly cleared slot
    // differs from one never set, which falls back to the caller's default.
    setNodeValue(getSelectedCameraNode(cameraId), "selected", camera != null ? camera.getXmlNodeName() : "none");
  }

  public Camera.MultiCameraSetting getMultiCameraSetting() {
    // The multi-camera settings are attributes on the root node of camera slot 1, that is
    // cameras2, not entries under the selected camera's own path.
    final Node node = getSelectedCameraNode(1);
    return Camera.MultiCameraSetting
      .parse(XmlParserHelper.getAttribute(node, "mode", Camera.MultiCameraMode.defaultValue().name()),
            XmlParserHelper.getIntAttribute(node, "index", 0));
  }

  public void setMultiCameraSetting(Camera.MultiCameraSetting setting) {
    // Mode and index are written separately. Each setNodeValue saves on its own, so changing both
    // can write the file twice.
    setNodeValue(getSelectedCameraNode(1), "mode", setting.mode().name());
    setNodeValue(getSelectedCameraNode(1), "index", String.valueOf(setting.index()));
  }

  public Camera.TransformAlgorithm getMultiCameraRealignAlgorithm() {
    return Camera.TransformAlgorithm.parse(XmlParserHelper
            .getAttribute(getSelectedCameraNode(1), "algorithm", Camera.TransformAlgorithm.defaultValue().name()));
  }

  public void setMultiCameraRealignAlgorithm(Camera.TransformAlgorithm mode) {
    setNodeValue(getSelectedCameraNode(1), "algorithm", mode.name());
  }

  public void setMultiCameraSurfRealignmentOptions(String mode) {
    setNodeValue(getSelectedCameraNode(1), "surfOptions", mode);
  }

  public String getMultiCameraSurfRealignmentOptions() {
    // The option strings are stored and returned as single semicolon-separated values. Callers
    // parse them, and these defaults apply only when the attribute is absent.
    return XmlParserHelper
      .getAttribute(getSelectedCameraNode(1), "surfOptions", "500;4;2");
  }

  public void setMultiCameraSiftRealignmentOptions(String mode) {
    setNodeValue(getSelectedCameraNode(1), "siftOptions", mode);
  }

  public String getMultiCameraSiftRealignmentOptions() {
    return XmlParserHelper
      .getAttribute(getSelectedCameraNode(1), "siftOptions", "0;3;0.04;10;1.6");
  }

  public void setMultiCameraOrbRealignmentOptions(String mode) {
    setNodeValue(getSelectedCameraNode(1), "orbOptions", mode);
  }

  public String getMultiCameraOrbRealignmentOptions() {
    return XmlParserHelper
      .getAttribute(getSelectedCameraNode(1), "orbOptions", "500;1.2;8;31;0;2;31;20");
  }

  public void setMultiCameraContourRealignmentOptions(String value) {
    setNodeValue(getSelectedCameraNode(1), "contourOptions", value);
  }

  public String getMultiCameraContourRealignmentOptions() {
    return XmlParserHelper
      .getAttribute(getSelectedCameraNode(1), "contourOptions", "Dilate");
  }

  public boolean isMultiCameraBackup() {
    // Defaults to true when the attribute is absent.
    return XmlParserHelper.getBooleanAttribute(getSelectedCameraNode(1), "backup", true);
  }

  public void setMultiCameraBackup(boolean backup) {
    setNodeValue(getSelectedCameraNode(1), "backup", String.valueOf(backup));
  }

  public String getMultiCameraRotate() {
    return XmlParserHelper.getAttribute(getSelectedCameraNode(1), "rotate", "");
  }

  public void setMultiCameraRotate(String rotate) {
    setNodeValue(getSelectedCameraNode(1), "rotate", rotate);
  }

  private Node getSelectedCameraNode(int cameraId) {
    // For example, cameraId 0 resolves to the cameras node and cameraId 1 to cameras2.
    return getPropertyNode(getCameraRootPath(cameraId));
  }

  private void setNodeValue(Node node, String name, String value) {
    // Writes and saves only when the value really changes. StringUtils.equals treats two nulls as
    // equal, so repeated setters with the same value do not rewrite the file.
    final String attributeValue = XmlParserHelper.getAttribute(node, name);
    if (!StringUtils.equals(attributeValue, value)) {
      XmlParserHelper.setAttribute(node, name, value);
      properties.saveProperties();
    }
  }

  public FieldOfView getCameraFieldOfView(Camera camera) {
    // The default of 320 is used when the camera has no fieldOfView entry. The stored text is
    // parsed as a double and narrowed to float.
    return new FieldOfView((float) getCameraPropertyDouble(camera, "fieldOfView", 320));
  }

  public void setCameraFieldOfView(Camera camera, FieldOfView fieldOfView) {
    setCameraProperty(camera, "fieldOfView", Float.toString(fieldOfView.value));
  }

  public MeasurementLength getMeasurementLength() {
    // Lookup order: the global measurement/measureLength first, then the active camera's own
    // measureLength, then 100.0. Only a node with non-empty text counts as set.
    Node node = getPropertyNode("measurement", "measureLength");

    if (node != null && !node.getTextContent().isEmpty()) {
      String unit = XmlParserHelper.getAttribute(node, "unit");
      return new MeasurementLength(RtDataFormat.toNumberFloat(node.getTextContent()),
          MeasurementLength.LengthUnit.parseUnit(unit));
    } else {
      // An empty or missing global value falls through to the camera, so a camera-specific length
      // is used only while no global length is stored.
      Camera camera = HardwareRegistry.getInstance().getActiveCamera();

      if (camera != null) {
        node = getPropertyNode(getCameraPath(camera), "measureLength");

        if (node != null && !node.getTextContent().isEmpty()) {
          String unit = XmlParserHelper.getAttribute(node, "unit");
          return new MeasurementLength(RtDataFormat.toNumberFloat(node.getTextContent()),
              MeasurementLength.LengthUnit.parseUnit(unit));
        }
      }
    }

    // Reached when no global length is stored and there is either no active camera or no non-empty
    // length for it.
    return new MeasurementLength(100.0F);
  }

  public void setMeasureLength(MeasurementLength length) {
    // Always writes the global node, never the camera-specific one. After this call the global
    // value wins in getMeasurementLength.
    Node node = getPropertyNode("measurement", "measureLength");
    if (node != null) {
      node.setTextContent(String.valueOf(length.value));
      XmlParserHelper.setAttribute(node, "unit", length.getUnit().name());
      // The recent-lengths attribute is updated before the single save, so the value, the unit and
      // the history are written together.
      updateRecentMeasurementLengths(node, length);
      properties.saveProperties();
    }
  }

  private void updateRecentMeasurementLengths(Node node, MeasurementLength length) {
    if (node == null) {
      return;
    }

    // getRecentMeasurementLengths can return an unmodifiable sorted list, so it is copied into an
    // ArrayList before it is changed.
    ArrayList<Float> recentLengths = new ArrayList<>(getRecentMeasurementLengths());
    // Compares boxed Float values, so an exact repeat such as 25.0 is not added twice.
    if (!recentLengths.contains(length.value)) {
      recentLengths.add(length.value);
    }

    final int MAX_RECENT_LENGTHS = 10;
    // At most one value is added per call, so removing a single element keeps the list at ten.
    // Because the copied list is sorted ascending, the first element is the smallest earlier
    // length. For example, [1..10] plus 11 drops 1.
    if (recentLengths.size() > MAX_RECENT_LENGTHS) {
      recentLengths.removeFirst();
    }
    String recentLengthsString = recentLengths.stream()
        .map(String::valueOf)
        .collect(Collectors.joining(";"));
    // Stored as one semicolon-joined attribute on the measureLength node. For example, 2.5 and 5.0
    // are stored as "2.5;5.0".
    XmlParserHelper.setAttribute(node, "recent", recentLengthsString);
  }

  public List<Float> getRecentMeasurementLengths() {
    // Looks up measureLength as a child of the measurement node through XmlParserHelper.getNode,
    // not through the two-argument getPropertyNode used by the setter.
    Node node = XmlParserHelper.getNode(getPropertyNode("measurement"), "measureLength");

    if (node == null) {
      // The empty results are new mutable lists, while the parsed result below comes from
      // Stream.toList and cannot be modified.
      return new ArrayList<>();
    }

    String recent = XmlParserHelper.getAttribute(node, "recent");

    if (recent == null || recent.isBlank()) {
      return new ArrayList<>();
    }

    // Each part is parsed with RtDataFormat.toNumberFloat and the list is sorted ascending. For
    // example, "5.0;2.5" yields [2.5, 5.0].
    return Arrays.stream(recent.split(";"))
        .map(RtDataFormat::toNumberFloat)
        .sorted()
        .toList();
  }

  public RtFramePredictor.ReferenceConvertTo getReferenceConvertTo() {
    return RtFramePredictor.ReferenceConvertTo
      .parse(getProperty("measurement", "referenceConvertTo", RtFramePredictor.ReferenceConvertTo.getDefault().toString()));
  }

  public void setReferenceConvertTo(RtFramePredictor.ReferenceConvertTo value) {
    setProperty("measurement", "referenceConvertTo", value.toString());
  }

  public boolean useCompressedReferences() {
    return getPropertyBool("measurement", "compressReferences", false);
  }

  public void setUseCompressedReferences(boolean unit) {
    setPropertyBool("measurement", "compressReferences", unit);
  }

  public SpatialDescriptor.SiUnit getDefaultUnit() {
    // Stored by enum constant name, with mm as the default.
    return SpatialDescriptor.SiUnit.parse(getProperty("measurement", "defaultUnit", SpatialDescriptor.SiUnit.mm.name()));
  }

  public void setDefaultUnit(SpatialDescriptor.SiUnit unit) {
    setProperty("measurement", "defaultUnit", unit.name());
  }

  public boolean isReferenceCacheIntegrationTimeCheck() {
    return getPropertyBool("measurement", "referenceCacheIntegrationTimeCheck", true);
  }

  public void setReferenceCacheIntegrationTimeCheck(boolean value) {
    setPropertyBool("measurement", "referenceCacheIntegrationTimeCheck", value);
  }

  public File getCameraFile(Camera camera, String name, File defaultvalue) {
    String value = getCameraProperty(camera, name, null);
    // Both a missing entry and an empty string give the caller's default file.
    return value != null && !value.isEmpty() ? new File(value) : defaultvalue;
  }

  public void setCameraFile(Camera camera, String name, File value) {
    // A null file is passed on as a null value. What is stored in that case is decided by
    // XmlProperties.
    setCameraProperty(camera, name, (value != null) ? value.getAbsolutePath() : null);
  }

  public String getCameraProperty(Camera camera, String name, String defaultvalue) {
    return getProperty(getCameraPath(camera), name, defaultvalue);
  }

  public void setCameraProperty(Camera camera, String name, String value) {
    setProperty(getCameraPath(camera), name, value);
  }

  public void setCameraProperty(Camera camera, String name, String value, Map<String, String> attributes) {
    setProperty(getCameraPath(camera), name, value, attributes);
  }

  public double getCameraPropertyDouble(Camera camera, String name, int defaultvalue) {
    // The int default is turned into text and the result parsed with Double.parseDouble. The float
    // and int variants narrow this double.
    return Double.parseDouble(getCameraProperty(camera, name, String.valueOf(defaultvalue)));
  }

  public float getCameraPropertyFloat(Camera camera, String name, int defaultvalue) {
    return (float) getCameraPropertyDouble(camera, name, defaultvalue);
  }

  public int getCameraPropertyInt(Camera camera, String name, int defaultvalue) {
    return (int) getCameraPropertyDouble(camera, name, defaultvalue);
  }

  public boolean getCameraPropertyBool(Camera camera, String name, boolean defaultvalue) {
    return Boolean.parseBoolean(getCameraProperty(camera, name, String.valueOf(defaultvalue)));
  }

  public String getCameraTypeProperty(Camera camera, CameraType type, String name, String defaultvalue) {
    // Camera type settings sit below the camera path, at <cameraRoot>/<camera>/<type>.
    return getProperty(getCameraTypePath(camera, type), name, defaultvalue);
  }

  public Pair<String, String> getCameraTypePropertyWithAttribute(
      Camera camera, CameraType type, String nodeName, String attributeName) {
    String propertyPath = getCameraTypePath(camera, type) + "/" + nodeName;
    // The node is used without a null check, so callers must only ask for a node that the document
    // can provide.
    Node node = getPropertyNode(propertyPath);
    return Pair.of(node.getTextContent(), XmlParserHelper.getAttribute(node, attributeName));
  }

  public SimulatorDirectorySettings getSimulatorDirectoryData(Camera camera, CameraType type) {
    String propertyPath = getCameraTypePath(camera, type) + "/" + "directory";
    Node node = getPropertyNode(propertyPath);
    // Settings for the simulator directory are the directory node's text and two of its
    // attributes.
    String usingDirectoryData = XmlParserHelper.getAttribute(node, "usingDirectoryData");
    String isAutomatic = XmlParserHelper.getAttribute(node, "isAutomatic");
    SimulatorDirectorySettings data = new SimulatorDirectorySettings();
    data.setPath(node.getTextContent());
    // A missing attribute counts as true. A present one is parsed, so usingDirectoryData="no"
    // gives false. isAutomatic is handled the same way.
    data.setUsingDirectoryData(usingDirectoryData == null || Boolean.parseBoolean(usingDirectoryData));
    data.setAutomatic(isAutomatic == null || Boolean.parseBoolean(isAutomatic));
    return data;
  }

  public double getCameraTypePropertyDouble(Camera camera, CameraType type, String name, double defaultvalue) {
    return RtDataFormat.toNumber(getCameraTypeProperty(camera, type, name, RtDataFormat.toString(defaultvalue)));
  }

  public float getCameraTypePropertyFloat(Camera camera, CameraType type, String name, float defaultvalue) {
    return RtDataFormat.toNumberFloat(getCameraTypeProperty(camera, type, name, RtDataFormat.toString(defaultvalue)));
  }

  public int getCameraTypePropertyInt(Camera camera, CameraType type, String name, int defaultvalue) {
    return (int) getCameraTypePropertyDouble(camera, type, name, defaultvalue);
  }

  public boolean getCameraTypePropertyBool(Camera camera, CameraType type, String name, boolean defaultvalue) {
    return Boolean.parseBoolean(getCameraTypeProperty(camera, type, name, String.valueOf(defaultvalue)));
  }

  public void setCameraTypeProperty(Camera camera, CameraType type, String name, String value) {
    setProperty(getCameraTypePath(camera, type), name, value);
  }

  public void setCameraTypePropertyFloat(Camera camera, CameraType type, String name, float value) {
    setPropertyFloat(getCameraTypePath(camera, type), name, value);
  }

  public void setCameraTypeProperty(Camera camera, CameraType type, String name, String value, Map<String, String> attributes) {
    setProperty(getCameraTypePath(camera, type), name, value, attributes);
  }

  public File getCameraTypeFile(Camera camera, CameraType cameraType, String name) {
    String value = getCameraTypeProperty(camera, cameraType, name, null);
    // An empty or missing entry gives null here. getCameraFile, by contrast, returns a
    // caller-supplied default.
    return StringUtils.isEmpty(value) ? null : new File(value);
  }

  public void setCameraTypeFile(Camera camera, CameraType camType, String name, File file) {
    setCameraTypeProperty(camera, camType, name, (file != null) ? file.getAbsolutePath() : null);
  }

  public void setCameraTypeFile(Camera camera, CameraType camType, String name, File file, Map<String, String> attributes) {
    setCameraTypeProperty(camera, camType, name, (file != null) ? file.getAbsolutePath() : null, attributes);
  }

  /**
   * Set multi camera mode for camera.
   */
  public void setMultiCameraMode(AbstractCamera camera, Camera.MultiCameraMode multiCameraMode) {
    // These per-camera keys, such as dualCameraMode, are stored under the camera's own path. They
    // are separate from the mode attribute on the cameras2 node that getMultiCameraSetting reads.
    setCameraProperty(camera, "dualCameraMode", multiCameraMode.name());
  }

  /**
   * Returns multi camera mode for camera.
   */
  public Camera.MultiCameraMode getMultiCameraMode(AbstractCamera camera) {
    return Camera.MultiCameraMode.parse(getCameraProperty(camera, "dualCameraMode",
        Camera.MultiCameraMode.defaultValue().name()));
  }

  /**
   * Set multi camera realign algorithm for camera.
   */
  public void setMultiCameraRealignAlgorithm(AbstractCamera camera, Camera.TransformAlgorithm dualCameraRealignAlgorithm) {
    setCameraProperty(camera, "dualCameraRealignAlgorithm", dualCameraRealignAlgorithm.name());
  }

  /**
   * Returns multi camera realign algorithm for camera.
   */
  public Camera.TransformAlgorithm getMultiCameraRealignAlgorithm(AbstractCamera camera) {
    return Camera.TransformAlgorithm.parse(getCameraProperty(camera, "dualCameraRealignAlgorithm",
        Camera.TransformAlgorithm.defaultValue().name()));
  }

  public void setMultiCameraBackupBeforeRealign(AbstractCamera camera, boolean value) {
    setCameraProperty(camera, "dualCameraBackup", String.valueOf(value));
  }

  public boolean isMultiCameraBackupBeforeRealign(AbstractCamera camera) {
    return getCameraPropertyBool(camera, "dualCameraBackup", true);
  }

  public void setCameraMode(Camera camera, CameraType cameraType, CameraMode cameraMode) {
    // The mode name becomes the node text and its id becomes an id attribute. getCameraMode reads
    // both back.
    final String path = getCameraTypePath(camera, cameraType) + "/Mode";
    properties
        .setPropertyLocal(path, cameraMode.getName(), Collections.singletonMap("id", cameraMode.getId()));
  }

  public CameraMode getCameraMode(Camera camera, CameraType cameraType, CameraMode defaultMode) {
    String propertyPath = getCameraTypePath(camera, cameraType) + "/" + "Mode";
    // The first read of a missing mode writes the given default, so later reads return it even if
    // a different default is passed.
    if (!hasProperty(propertyPath)) {
      setCameraMode(camera, cameraType, defaultMode);
      return defaultMode;
    } else {
      Node node = getPropertyNode(propertyPath);
      // A Mode node without an id attribute gets id "0".
      return new CameraMode(XmlParserHelper.getAttribute(node, "id", "0"), node.getTextContent());
    }
  }

  private String getCameraTypePath(Camera camera, CameraType type) {
    return getCameraPath(camera) + "/" + type.getXmlNodeName();
  }

  private String getCameraPath(Camera camera) {
    // For example, a camera with id 1 and node name <n> maps to cameras2/<n>.
    return getCameraRootPath(camera.getId()) + "/" + camera.getXmlNodeName();
  }

  private String getCameraRootPath(int cameraId) {
    // Slot 0 keeps the plain cameras name. Later slots add their id plus one, so slot 2 becomes
    // cameras3.
    return cameraId == 0 ? "cameras" : "cameras" + (cameraId + 1);
  }

  public String getSelectedOutput() {
    // Outputs use the same pattern as sample movers: a selected attribute on the outputs node and
    // one subtree per output node name.
    return XmlParserHelper.getAttribute(getPropertyNode("outputs"), "selected", "");
  }

  public void setSelectedOutput(Output output) {
    XmlParserHelper
        .setAttribute(getPropertyNode("outputs"), "selected", output != null ? output.getXmlNodeName() : "");
    // Saved at once, because the attribute is written directly on the node.
    properties.saveProperties();
  }

  public double getOutputPropertyDouble(Output output, String name, double defaultvalue) {
    return Double.parseDouble(getOutputProperty(output, name, String.valueOf(defaultvalue)));
  }

  public int getOutputPropertyInt(Output output, String name, int defaultvalue) {
    return (int) getOutputPropertyDouble(output, name, defaultvalue);
  }

  public String getOutputProperty(Output output, String name, String defaultvalue) {
    return getProperty("outputs/" + output.getXmlNodeName(), name, defaultvalue);
  }

  public void setOutputProperty(Output output, String name, String value) {
    setProperty("outputs/" + output.getXmlNodeName(), name, value);
  }

  public void setWhiteReferenceDelay(Time delay) {
    // Stored in whole seconds under the new key. The cast truncates, so 90.9 seconds is stored as
    // 90.
    setPropertyInt("measurement", "whiteRefValid", (int) delay.toSeconds());
  }

  public Time getWhiteReferenceDelay() {
    return getReferenceDelay("whiteRefValid", "whiteRefDelay");
  }

  public void setDarkReferenceDelay(Time delay) {
    setPropertyInt("measurement", "darkRefValid", (int) delay.toSeconds());
  }

  public Time getDarkReferenceDelay() {
    return getReferenceDelay("darkRefValid", "darkRefDelay");
  }

  private Time getReferenceDelay(String type, String oldType) {
    // When only the older key exists, its value divided by 1000 (integer division) becomes the
    // default. For example, 90500 gives 90 seconds. The newer key still wins when present.
    var defaultValue = (hasProperty("measurement", oldType) ? getPropertyInt("measurement", oldType, 0) / 1000 : 0);
    return new Time.Seconds(getPropertyInt("measurement", type, defaultValue));
  }

  public void setWhiteReferenceFrames(FrameCount frames) {
    setPropertyInt("measurement", "referenceFrames", frames.value);
  }

  public FrameCount getWhiteReferenceFrames() {
    // The default is 25 frames in GUI test mode and 200 otherwise.
    return new FrameCount(getPropertyInt("measurement", "referenceFrames", WorkspaceManager.GUITEST ? 25 : 200));
  }

  public FrameCount getDarkReferenceFrames() {
    // Without its own entry, the dark frame count follows the white frame count, including its
    // default.
    return new FrameCount(getPropertyInt("measurement", "darkReferenceFrames", getWhiteReferenceFrames().value));
  }

  public void setDarkReferenceFrames(FrameCount frames) {
    setPropertyInt("measurement", "darkReferenceFrames", frames.value);
  }

  public void setUseWhiteIntensity(boolean enable) {
    setPropertyBool("measurement", "useWhiteRefIntensity", enable);
  }

  public boolean useWhiteIntensity() {
    return getPropertyBool("measurement", "useWhiteRefIntensity", false);
  }

  public void setWhiteReferenceCaptureMode(ReferenceSettings.ReferenceAction mode) {
    setProperty("measurement", "whiteReferenceCaptureMode", mode.name());
  }

  public ReferenceSettings.ReferenceAction getWhiteReferenceCaptureMode() {
    // Enum.valueOf needs an exact constant name. Stored text that matches no constant throws
    // IllegalArgumentException rather than falling back to CaptureNew.
    return ReferenceSettings.ReferenceAction.valueOf(getProperty("measurement", "whiteReferenceCaptureMode",
        ReferenceSettings.ReferenceAction.CaptureNew.name()));
  }

  public void setDarkReferenceCaptureMode(ReferenceSettings.ReferenceAction mode) {
    setProperty("measurement", "darkReferenceCaptureMode", mode.name());
  }

  public ReferenceSettings.ReferenceAction getDarkReferenceCaptureMode() {
    return ReferenceSettings.ReferenceAction.valueOf(getProperty("measurement", "darkReferenceCaptureMode",
        ReferenceSettings.ReferenceAction.CaptureNew.name()));
  }

  public void setShowDarkReferenceWizardStep(boolean showStep) {
    setPropertyBool("measurement", "showTakeDarkReferenceWizardStep", showStep);
  }

  public boolean showDarkReferenceWizardStep() {
    return getPropertyBool("measurement", "showTakeDarkReferenceWizardStep", false);
  }

  public void setExpertMode(boolean expertMode) {
    setPropertyBool("measurement", "expertMode", expertMode);
  }

  public boolean isExpertMode(){
    return getPropertyBool("measurement", "expertMode", false);
  }

  public void setNameTemplate(String template){
    setProperty("measurement", "nameTemplate", template);
  }

  public String getNameTemplate(){
    return getProperty("measurement", "nameTemplate", "");
  }

  public void setMaxFrameCount(FrameCount frameCount) {
    setPropertyInt("measurement", "maxFrameCount", frameCount.value);
  }

  public FrameCount getMaxFrameCount() {
    return new FrameCount(getPropertyInt("measurement", "maxFrameCount", 1000));
  }

  public void setRuntimeQueueSize(int queueSize) {
    setPropertyInt("measurement", "runtimeQueueSize", queueSize);
  }

  public int getRuntimeQueueSize() {
    return getPropertyInt("measurement", "runtimeQueueSize", 1000);
  }

  public List<PPExportBreezeRuntime.MandatoryRuntimeParameter> getParameters(Workflow workflow) {
    final List<PPExportBreezeRuntime.MandatoryRuntimeParameter> list = new ArrayList<>();
    // Mandatory fields come from field children of measurement/mandatoryFields. Each is read from
    // its name, unit, min, max and step attributes.
    final Node node = getPropertyNode("measurement", "mandatoryFields");
    if (node != null) {
      for (Node item : XmlParserHelper.getNodeList(node, "field")) {
        final String name = XmlParserHelper.getAttribute(item, "name");
        final String unit = XmlParserHelper.getAttribute(item, "unit");
        final float min = XmlParserHelper.getFloatAttribute(item, "min", 0.0f);
        // Missing bounds default to 0 and 2147483647.0, and a missing step defaults to 0.0001.
        final float max = XmlParserHelper.getFloatAttribute(item, "max", 2147483647.0f);
        final float step = XmlParserHelper.getFloatAttribute(item, "step", 0.0001f);
        list.add(new PPExportBreezeRuntime.MandatoryRuntimeParameter(name, min, max, step, 0, unit));
      }
    }
    // The built-in generator parameters are added only when no fields are configured. Any
    // configured field, even one, replaces them completely.
    if (list.isEmpty()) {
      final Measurement measurement = workflow.getFirstMeasurementWithDataCheckStudyContext();
      // Only a workflow whose first data-check measurement is a DeeTee camera receives the two
      // generator parameters. Otherwise the list stays empty.
      if (measurement != null && measurement.isDeeTeeCamera()) {
        list.add(new PPExportBreezeRuntime.MandatoryRuntimeParameter("GeneratorVoltage", 0, 160, 1, 0, "kV"));
        list.add(new PPExportBreezeRuntime.MandatoryRuntimeParameter("GeneratorCurrent", 0, 10, 0.1f, 0, "mA"));
      }
    }
    return list;
  }

  public void setShowNotificationOnMeasurements(boolean value) {
    setPropertyBool("measurement", "measurementNotifications", value);
  }

  public boolean isShowNotificationOnMeasurements() {
    return getPropertyBool("measurement", "measurementNotifications", true);
  }

  public void setFrameRateDisplayMode(Camera.FpsUnit mode) {
    setProperty("measurement", "frameRateDisplayMode", mode.name());
  }

  public Camera.FpsUnit getFrameRateDisplayUnit() {
    // The default is given as the literal text framePeriod, while the setter stores the enum
    // constant name. Both forms go through FpsUnit.parse.
    return Camera.FpsUnit.parse(getProperty("measurement", "frameRateDisplayMode", "framePeriod"));
  }

  public int getModellingDefaultNumberOfSamplesToInclude() {
    return getPropertyInt("modelling", "defaultNumberOfSamplesToInclude", 9);
  }

  public double getModellingDefaultExcludeWavelengthsBeginningPercent() {
    return getPropertyDouble("modelling", "excludeWavelengthsBeginningPercent", 0.0);
  }

  public double getModellingDefaultExcludeWavelengthsEndPercent() {
    return getPropertyDouble("modelling", "excludeWavelengthsEndPercent", 0.0);
  }

  public void setDefaultNonClassifiedValue(String nonClassifiedValue) {
    setProperty("modelling", "nonClassifiedValue", nonClassifiedValue);
  }

  public String getDefaultNonClassifiedValue() {
    return getProperty("modelling", "nonClassifiedValue", "-");
  }

  public String getTheme() {
    return getProperty("gui", "theme", "classic");
  }

  public void setTheme(String theme) {
    withoutToaster(() -> {
      setProperty("gui", "theme", theme);
    });
  }

  public int getEntryWidth() {
    // The result is never below 340. For example, a stored entryWidth of 300 yields 340, and an
    // unset value at normal resolution yields 420.
    return Math.max(340, getEntryWidthByResolution());
  }

  private int getEntryWidthByResolution() {
    // Low-resolution screens read a separate key, so each resolution mode keeps its own stored
    // width.
    if (ScreenResolution.getInstance().getMode().equals(ScreenResolution.ResolutionMode.Low)) {
      return getPropertyInt("gui", "entryWidthLowRes", 380);
    } else {
      return getPropertyInt("gui", "entryWidth", 420);
    }
  }

  public void setTableCellHeight(int cellHeight) {
    setPropertyInt("gui", "tableCellHeight", cellHeight);
  }

  public int getTableCellHeight() {
    return getPropertyInt("gui", "tableCellHeight", 40);
  }

  public void setTableCellWidth(int cellWidth) {
    setPropertyInt("gui", "tableCellWidth", cellWidth);
  }

  public int getTableCellWidth() {
    return getPropertyInt("gui", "tableCellWidth", 200);
  }

  public String getExportOption(String key, String defaultValue) {
    // Export options share the gui group with other settings, so each key names a node directly
    // under gui.
    return getProperty("gui", key, defaultValue);
  }

  public void setExportOption(String key, String value) {
    setProperty("gui", key, value);
  }

  public void setExportOption(String key, boolean value) {
    setPropertyBool("gui", key, value);
  }

  public boolean isExportOption(String key, boolean defaultValue) {
    return getPropertyBool("gui", key, defaultValue);
  }

  public int getAndIncrementShowSupportExpiredCount() {
    // A lambda cannot assign a local variable, so the value read inside withoutToaster is passed
    // out through a holder.
    IntHolder count = new IntHolder(0);
    withoutToaster(() -> {
      int c = getPropertyInt("gui", "supportExpiredShowCount", 0);
      // Returns the count before the increment. The first call returns 0 and stores 1, the next
      // returns 1 and stores 2.
      setPropertyInt("gui", "supportExpiredShowCount", c + 1);
      count.setValue(c);
    });
    return count.getValue();
  }

  public ApplyChanges.SampleAverageSource getSampleAverageSource() {
    return ApplyChanges.SampleAverageSource.parse(getProperty("server", "sampleAverageSource", ApplyChanges.SampleAverageSource.MEMORY.name()));
  }

  public void setSampleAverageSource(ApplyChanges.SampleAverageSource source) {
    setProperty("server", "sampleAverageSource", source.name());
  }

  /**
   * An algorithm outside the merge set is reset to the default and the change is persisted.
   */
  public Camera.TransformAlgorithm getMultiCameraRealignAlgorithmForMerge() {
    Camera.TransformAlgorithm multiCameraRealignAlgorithm = getMultiCameraRealignAlgorithm();
    // The algorithm is checked against the merge algorithms. For example, a stored algorithm
    // outside that set returns defaultValue and overwrites the stored attribute.
    if (!Arrays.asList(Camera.TransformAlgorithm.getMergeRealignmentAlgorithms()).contains(multiCameraRealignAlgorithm)) {
      setMultiCameraRealignAlgorithm(Camera.TransformAlgorithm.defaultValue());
      return Camera.TransformAlgorithm.defaultValue();
    }
    return multiCameraRealignAlgorithm;
  }

  public double getWavelengthMatchingTolerance() {
    return getPropertyDouble("measurement", "wavelengthMatchingTolerance", 50);
  }

  public void setWavelengthMatchingTolerance(double value) {
    setPropertyDouble("measurement", "wavelengthMatchingTolerance", value);
  }

  public boolean verifyReferenceQuality() {
    return getPropertyBool("measurement", "verifyReferenceQuality", true);
  }

  public void setVerifyReferenceQuality(boolean value) {
    setPropertyBool("measurement", "verifyReferenceQuality", value);
  }

  // This node holds the reference-quality thresholds as child entries and the enabled flag as an
  // attribute.
  private static final String REF_QUALITY_PARENT = "measurement/referenceQuality";

  public boolean enableRuntimeQualityChecks() {
    // Read as an attribute of the referenceQuality node, with false when absent.
    return XmlParserHelper.getBooleanAttribute(getPropertyNode(REF_QUALITY_PARENT), "enabled", false);
  }

  public void setEnableRuntimeQualityChecks(boolean value) {
    // Sets only the attribute and does not save. setRuntimeDefaults saves afterwards, while other
    // callers must call save themselves.
    XmlParserHelper.setAttribute(getPropertyNode(REF_QUALITY_PARENT), "enabled", value);
  }

  public int getReferenceFilesToKeepCount() {
    return getPropertyInt("measurement", "referenceFilesToKeepCount", 50);
  }

  public void setReferenceFilesToKeepCount(int value) {
    setPropertyInt("measurement", "referenceFilesToKeepCount", value);
  }

  public double getReferenceQualityWhiteMinSignal() {
    return getPropertyDouble(REF_QUALITY_PARENT, "whiteMinSignal", 0.5);
  }

  public double getReferenceQualityWhiteMaxSignal() {
    return getPropertyDouble(REF_QUALITY_PARENT, "whiteMaxSignal", 0.99);
  }

  public double getReferenceQualityWhitePixelVariation() {
    return getPropertyDouble(REF_QUALITY_PARENT, "whitePixelVariation", 0.05);
  }

  public int getTelopsSaturatedLimit() {
    // The key contains its own slash, so the value sits at measurement/telops/saturated.
    return getPropertyInt("measurement", "telops/saturated", 100);
  }

  public void setTelopsSaturatedLimit(int value) {
    setPropertyInt("measurement", "telops/saturated", value);
  }

  public boolean isShowSamplesTable() {
    return getPropertyBool("gui/settings", "showSamplesTable", true);
  }

  public void setShowSamplesTable(boolean value) {
    withoutToaster(() -> setProperty("gui/settings", "showSamplesTable", String.valueOf(value)));
  }

  public double getReferenceQualityEdgePercent() {
    return getPropertyDouble(REF_QUALITY_PARENT, "edgePercent", 0.1);
  }

  public double getReferenceQualityDarkMaxSignal() {
    return getPropertyDouble(REF_QUALITY_PARENT, "darkMaxSignal", 0.7);
  }

  public double getReferenceQualityMaxLineVariation() {
    return getPropertyDouble(REF_QUALITY_PARENT, "maxLineVariation", 0.05);
  }

  /**
   * Reading each runtime value writes its default when it is missing; the result is saved
   * without a notification.
   */
  public void setRuntimeDefaults() {
    // The return values are discarded, because each call is made only for its effect on the
    // document.
    getWavelengthMatchingTolerance();
    getReferenceQualityEdgePercent();
    getReferenceQualityDarkMaxSignal();
    getReferenceQualityWhiteMinSignal();
    getReferenceQualityWhiteMaxSignal();
    getReferenceQualityWhitePixelVariation();
    getReferenceQualityMaxLineVariation();
    // The attribute is not filled in by a default read, so its current value, or false, is written
    // back explicitly before the save.
    setEnableRuntimeQualityChecks(enableRuntimeQualityChecks());
    withoutToaster(this::save);
  }

  public void setRecordAnalyseMode(BreezeRecorder.RecordAnalyseMode recordAnalyseMode) {
    setProperty("measurement", "recordAnalyseMode", recordAnalyseMode.name());
  }

  public BreezeRecorder.RecordAnalyseMode getRecordAnalyseMode() {
    return BreezeRecorder.RecordAnalyseMode.parse(getProperty("measurement", "recordAnalyseMode", BreezeRecorder.RecordAnalyseMode.defaultMode().name()));
  }

  public boolean isApplyValueCorrection() {
    IniFileReader iniFile = IniFileReader.getInstance();
    // Value correction is on by default unless a HySpex camera is installed or there is no
    // external camera, as reported by the ini file reader. A stored value overrides this.
    boolean enabledByDefault = !(iniFile.isHySpexInstalled() || iniFile.isNoExternalCamera());
    return getPropertyBool("measurement", "applyValueCorrection", enabledByDefault);
  }

  public void setApplyValueCorrection(boolean value) {
    setPropertyBool("measurement", "applyValueCorrection", value);
  }

  public int getTelopsBadPixelLimit() {
    return getPropertyInt("measurement", "telops/bad", 100);
  }

  public void setTelopsBadPixelLimit(int value) {
    setPropertyInt("measurement", "telops/bad", value);
  }

  public void setCsvDelimiter(String delimiter) {
    setProperty("gui", "csvDelimiter", delimiter);
  }

  public String getCsvDelimiter() {
    return getProperty("gui", "csvDelimiter", ";");
  }

  public void setDecimalExportFormat(String decimalFormat) {
    setProperty("gui", "decimalExportFormat", decimalFormat);
  }

  public String getDecimalExportFormat() {
    return getProperty("gui", "decimalExportFormat", ".");
  }

  public void setIncludeAverage(boolean set) {
    // Stored under the key inludeAverage. Getter and setter use the same spelling, so renaming one
    // alone would lose the stored value.
    setPropertyBool("gui", "inludeAverage", set);
  }

  public boolean isIncludeAverage() {
    return getPropertyBool("gui", "inludeAverage", true);
  }

  public void setOpenEvince(boolean set) {
    setPropertyBool("gui", "openEvince", set);
  }

  public boolean isOpenEvince() {
    return getPropertyBool("gui", "openEvince", false);
  }

  public void setOpenExplorer(boolean set) {
    setPropertyBool("gui", "openExplorer", set);
  }

  public boolean isOpenExplorer() {
    return getPropertyBool("gui", "openExplorer", true);
  }

  public String getFavorites() {
    return getProperty("gui", "favorites", "");
  }

  public VisualisationNode.ColorScale getColorScale() {
    // Without a workspace there is no document to read, so the plain jet scale is returned.
    if (getWorkspace() != null) {
      try {
          Node node = getPropertyNode("gui", "colorScale");
          // An empty colorScale node is filled in memory with jet and reverse=false. That change
          // is written only by a later save.
          if (StringUtils.isEmpty(node.getTextContent())) {
              node.setTextContent("jet");
              XmlParserHelper.setAttribute(node, "reverse", false);
          }
          // Any exception while reading or building the scale, for example an unexpected node, is
          // swallowed and the jet scale is used instead.
          return new VisualisationNode.ColorScale(node);
      } catch (Exception ignored) {
      }
    }
    return new VisualisationNode.ColorScale("jet");
  }

  public boolean isShowUpdateDialog() {
    return getPropertyBool("gui", "showUpdateDialog", true);
  }

  public void setShowUpdateDialog(boolean showUpdateDialog) {
    setPropertyBool("gui", "showUpdateDialog", showUpdateDialog);
  }

  public boolean isShowWelcomeMessage() {
    final Node node = getPropertyNode("gui", "showWelcomeMessage");
    final String storedVersion = XmlParserHelper.getAttribute(node, "version", "");
    final String currentVersion = InitClass.getBreezeVersion().formatMajorMinor();
    // The message shows when the stored text is true, or when the stored version differs from the
    // current major.minor version. A message turned off under one version therefore appears again
    // after an upgrade.
    return Boolean.parseBoolean(node.getTextContent()) || !storedVersion.equals(currentVersion);
  }

  public void setShowWelcomeMessage(boolean showMessage) {
    withoutToaster(() -> {
    final Node node = getPropertyNode("gui","showWelcomeMessage");
    node.setTextContent(Boolean.toString(showMessage));
    // Stamping the current version makes a stored false hold until the next version change.
    XmlParserHelper.setAttribute(node, "version", InitClass.getBreezeVersion().formatMajorMinor());
    properties.saveProperties();
    });
  }

  /**
   * Returns the name of the current visualisation direction.
   */
  public String getVisualisationDirection() {
    return getProperty("gui/visualisation", "direction", "vertical");
  }

  public void setVisualisationDirection(String name) {
    setProperty("gui/visualisation", "direction", name);
  }

  public String getVisualisationHorizontalDirection() {
    return getProperty("gui/visualisation", "horizontalDirection", "right");
  }

  public void setVisualisationHorizontalDirection(String name) {
    setProperty("gui/visualisation", "horizontalDirection", name);
  }

  public String getVisualisationVerticalDirection() {
    return getProperty("gui/visualisation", "verticalDirection", "up");
  }

  public void setVisualisationVerticalDirection(String name) {
    setProperty("gui/visualisation", "verticalDirection", name);
  }

  public void setDiagnosticPath(File file) {
    setProperty("gui", "diagnosticPath", file.getAbsolutePath());
  }

  public File getDiagnosticPath() {
    final String defaultPath = DiagnosticHelper.getDefaultFolder().getAbsolutePath();
    String value = getProperty("gui", "diagnosticPath", defaultPath);
    // An empty stored path gives the default diagnostic folder, just as a missing one does.
    return value != null && !value.isEmpty() ? new File(value): new File(defaultPath);
  }

  public boolean isBlend() {
    return getPropertyBool("gui", "blend", true);
  }

  public void setBlend(boolean value) {
    withoutToaster(() -> setProperty("gui", "blend", String.valueOf(value)));
  }

  public boolean isSortByName(){
    // Stored under the key sortByname. Renaming the key in one accessor only would lose the stored
    // value.
    return getPropertyBool("gui/visualisation", "sortByname", true);
  }

  public void setSortByName(boolean value){
    withoutToaster(() -> setProperty("gui/visualisation", "sortByname", String.valueOf(value)));
  }

  public boolean isShowIncluded(){
    // Stored under the key onlyInluded, shared by this getter and setShowInlcuded.
    return getPropertyBool("gui/visualisation","onlyInluded",false);
  }

  public void setShowInlcuded(boolean value){
    withoutToaster(() -> setProperty("gui/visualisation", "onlyInluded", String.valueOf(value)));
  }

  public boolean isShowHardwareSettings(){
    return getPropertyBool("gui/settings","showHardware",true);
  }

  public void setShowHardwareSettings(boolean value){
    withoutToaster(() ->  setProperty("gui/settings", "showHardware", String.valueOf(value)));
  }

  public double getMaxMemoryRatio() {
    return getPropertyDouble("gui",  "maxMemoryRatio", 0.25);
  }

  public void setNumberOfCameras(int value) {
    withoutToaster(() -> setPropertyInt("gui", "numberOfCameras", value));
  }

  public int getNumberOfCameras() {
    // The default is two cameras in GUI test mode and one otherwise.
    return getPropertyInt("gui", "numberOfCameras", WorkspaceManager.GUITEST? 2 : 1);
  }

  public void setSort(String target, ListHelper.SortType type, boolean ascending) {
    Node node = getPropertyNode("gui", target);
    // The sort type is stored in lower case as the node text, and the direction as an ascending
    // attribute. Both are saved immediately.
    node.setTextContent(type.name().toLowerCase());
    XmlParserHelper.setAttribute(node, "ascending", ascending);
    properties.saveProperties();
  }

  public ListHelper.SortType getSortType(String target) {
    // An absent entry passes an empty string to SortType.parse.
    return ListHelper.SortType.parse(getProperty("gui", target, ""));
  }

  public boolean isSortAscending(String target) {
    // When no direction is stored, only the target sortMeasurement (any letter case) defaults to
    // ascending. Every other target defaults to descending.
    return XmlParserHelper.getBooleanAttribute(getPropertyNode("gui", target), "ascending",
        target.equalsIgnoreCase("sortMeasurement"));
  }

  public int getMinBandsCountForHistogram() {
    return getPropertyInt( "measurement", "minBandCountHistogram", 10);
  }

  public void setMinBandsCountForHistogram(int bandsCountForHistogram) {
    setPropertyInt("measurement", "minBandCountHistogram", bandsCountForHistogram);
  }

  // Lombok @Data generates the accessors. Because isAutomatic is a boolean field, its setter is
  // setAutomatic and its getter isAutomatic, which getSimulatorDirectoryData relies on.
  @Data
  public static class SimulatorDirectorySettings {

    private String path;
    private boolean usingDirectoryData;
    private boolean isAutomatic;

  }

  public void setTestingInstance(BreezeProperties breezeProperties) {
    // Replaces the shared instance directly, without taking the lock. getInstance then returns
    // this object, and calls with reread true still invoke its reload.
    instance = breezeProperties;
  }

  public void withBreezeProperties(BreezeProperties breezeProperties, Runnable action) {
    // The given properties serve as the shared instance only while the action runs.
    instance = breezeProperties;
    try {
      action.run();
    } finally {
      // Afterwards the shared instance is null, even if one existed before, so the next
      // getInstance builds a new instance from the workspace file.
      instance = null;
    }
  }

  // A test double whose settings live only in a map. There is no file, saving does nothing and
  // reload is a no-op.
  public static class MockBreezeProperties extends BreezeProperties {
    public MockBreezeProperties() {
      super(new XmlProperties() {

        private final HashMap<String, String> properties = new HashMap<>();

        @Override
        public File getPropertyFile() {
          // With no file, the base reload would never read anything. The override below skips it
          // altogether.
          return null;
        }

        @Override
        public void saveProperties() {
        }

        @Override
        synchronized protected String changeProperty(String name, String value, boolean force) {
          // A forced change overwrites the value. A non-forced one stores only when the name is
          // new and otherwise returns the value already held. For example, a default "5" after a
          // stored "7" returns "7".
          if (force || !properties.containsKey(name)) {
            properties.put(name, value);
          } else {
            return properties.get(name);
          }
          return value;
        }
      });
    }

    @Override
    public void reload() {
    }

  }

}
