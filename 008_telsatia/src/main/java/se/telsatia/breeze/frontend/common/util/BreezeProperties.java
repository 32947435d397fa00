/*
 * Keeps the application's settings in an XML property file that belongs to the current workspace
 * and exposes them as typed getters and setters grouped under parent paths such as server,
 * sampleMovers, cameras, measurement, modelling, gui and outputs. Each accessor joins a parent
 * path and a key with merge and hands the path to the XmlProperties store. Numbers are written as
 * text through RtDataFormat and parsed back on read. A lazily created shared instance re-reads the
 * file when its modification time moves forward. Some settings are kept as attributes on a DOM
 * node and saved straight away, and an in-memory subclass replaces the file for tests.
 */
package se.telsatia.breeze.frontend.common.util;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import se.telsatia.breeze.InitClass;
import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.backend.measure.settings.ReferenceSettings;
import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.entry.EntryWithSave;
import se.telsatia.breeze.common.realtime.descriptor.spatial.SpatialDescriptor;
import se.telsatia.breeze.common.util.IntHolder;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.MeasurementLength;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.VisualisationNode;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportBreezeRuntime;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.Output;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.CameraMode;
import se.telsatia.breeze.hardware.camera.CameraType;
import se.telsatia.breeze.hardware.runtime.BreezeRuntimeProcess;
import se.telsatia.breeze.hardware.samplemover.tray.MoverMode;
import se.telsatia.breeze.recorder.BreezeRecorder;
import se.telsatia.breeze.util.ScreenResolution;
import se.telsatia.breeze.util.performance.DiagnosticHelper;
import se.telsatia.map.register.IniFileReader;

import static se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper.getAttribute;
import static se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper.getBooleanAttribute;
import static se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper.getFloatAttribute;
import static se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper.getIntAttribute;
import static se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper.getNode;
import static se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper.setAttribute;
import static se.telsatia.breeze.frontend.common.util.xmlproperties.XmlPropertiesHelper.merge;

/**
 * Wraps one XmlProperties store. The private constructor binds it to the workspace file and reads
 * it at once. The public constructor takes any store and does not read it, which lets the mock
 * subclass supply an in-memory one.
 */
@SuppressWarnings("java:S1192")
public class BreezeProperties implements EntryWithSave {

    /**
     * Shared instance that getInstance hands out. getInstance and clearInstance change it while
     * holding lock; setTestingInstance and withBreezeProperties also replace it.
     */
    private static BreezeProperties instance;
    private static final Object lock = new Object();

    /**
     * Every call through this overload checks the file for changes before returning the shared
     * instance.
     */
    public static BreezeProperties getInstance() {
        return getInstance(true);
    }

    /**
     * The first call builds the instance, and that constructor already reads the file, so the
     * reload flag only matters on later calls. A reload costs little when the file has not
     * changed, because reload compares modification times first.
     */
    public static BreezeProperties getInstance(boolean reload) {
        synchronized (lock) {
            if (instance == null) {
                instance = new BreezeProperties();
            } else if (reload) {
                instance.reload();
            }
            return instance;
        }
    }

    /**
     * After this the next getInstance builds a fresh object that reads the file of whatever
     * workspace is current at that moment.
     */
    public static void clearInstance() {
        synchronized (lock) {
            instance = null;
        }
    }

    /**
     * Modification time of the file when it was last read. Starting at 0 makes the first reload
     * read any file that exists. File.lastModified returns 0 for a missing file, and 0 < 0 is
     * false, so a missing file is never read.
     */
    private long lastChanged = 0;

    /**
     * Backing store for every path below. All lookups go through its Local methods using
     * slash-joined paths.
     */
    protected final XmlProperties properties;

    @Override
    public void save() {
        properties.saveProperties();
    }

    public File getFile() {
        return properties.getPropertyFile();
    }

    /**
     * Locks on this object, so two threads cannot raise the save index at the same time through
     * this method.
     */
    public synchronized void increaseSaveIndex() {
        properties.increaseSaveIndex();
    }

    public int getSaveIndex() {
        return properties.getSaveIndex();
    }

    /**
     * The anonymous store asks WorkspaceManager for the file on every call instead of keeping one,
     * so after a workspace switch reads and saves go to the new workspace's file. With no
     * workspace the file is null, and reload then does nothing.
     */
    private BreezeProperties() {
        this(new XmlProperties("root", "Properties updated") {

            @Override
            public File getPropertyFile() {
                WorkspaceManager.Workspace workspace = BreezeProperties.getWorkspace();
                return workspace != null ? workspace.getBreezeProperties() : null;
            }
        });
        reload();
    }

    /**
     * Does not call reload; a caller that needs file contents must read them itself.
     */
    public BreezeProperties(XmlProperties properties) {
        this.properties = properties;
    }

    public static WorkspaceManager.Workspace getWorkspace() {
        return WorkspaceManager.getInstance().getWorkspace();

    }

    public BreezeUser getLoginUser() {
        return BreezeUserManager.getBreezeUser();
    }


    /**
     * Reads only when the file is newer than the last read. For example, lastChanged 1000 and a
     * file stamped 1500 causes one read and sets lastChanged to 1500, and the next call skips the
     * read. The time is taken after the read, so a write made during the read is not seen later.
     */
    public void reload() {
        File file = properties.getPropertyFile();
        if (file != null && lastChanged < file.lastModified()) {
            properties.accessFileAndReadCreateOrSave(true);
            lastChanged = file.lastModified();
        }
    }

    /**
     * The private helpers below all turn (parent, key) into one path with merge. Getters pass a
     * default for when the value is missing. Int, float and double setters format through
     * RtDataFormat, and bool setters through String.valueOf, so getPropertyBoolLocal reads back
     * "true" or "false".
     */
    private String getProperty(String parent, String key, String defaultValue) {
        return properties.getPropertyLocal(merge(parent, key), defaultValue);
    }

    private int getPropertyInt(String parent, String key, int defaultValue) {
        return properties.getPropertyIntLocal(merge(parent, key), defaultValue);
    }

    private void setProperty(String parent, String key, String value) {
        properties.setPropertyLocal(merge(parent, key), value);
    }

    private void setProperty(String parent, String key, String value, Map<String, String> attributes) {
        properties.setPropertyLocal(merge(parent, key), value, attributes);
    }

    private void setPropertyInt(String parent, String key, int value) {
        properties.setPropertyLocal(merge(parent, key), RtDataFormat.toString(value));
    }

    private void setPropertyFloat(String parent, String key, float value) {
        properties.setPropertyLocal(merge(parent, key), RtDataFormat.toString(value));
    }
    private void setPropertyDouble(String parent, String key, double value) {
        properties.setPropertyLocal(merge(parent, key), RtDataFormat.toString(value));
    }

    private boolean getPropertyBool(String parent, String key, boolean defaultValue) {
        return properties.getPropertyBoolLocal(merge(parent, key), defaultValue);
    }

    private double getPropertyDouble(String parent, String key, double defaultValue){
        return properties.getPropertyDoubleLocal(merge(parent, key), defaultValue);
    }

    private void setPropertyBool(String parent, String key, boolean value) {
        properties.setPropertyLocal(merge(parent, key), String.valueOf(value));
    }

    /**
     * Takes an already joined path, such as "gui/visualisation" or "cameras2".
     */
    public Node getPropertyNode(String path) {
        return properties.getPropertyNodeLocal(path);
    }

    public Node getPropertyNode(String parent, String key) {
        return properties.getPropertyNodeLocal(merge(parent, key));
    }

    /**
     * The result of getPropertyLocal is thrown away. The call is made only so the node exists,
     * since a read writes the default when the value is missing, before the node itself is
     * fetched.
     */
    public Node getPropertyNode(String parent, String key, String defaultValue) {
        String path = merge(parent, key);
        properties.getPropertyLocal(path, defaultValue);
        return properties.getPropertyNodeLocal(path);
    }

    /**
     * A null node gives an empty map instead of an error. Each call builds a new map, so callers
     * may change it without touching the DOM.
     */
    public HashMap<String, String> getAttributes(Node node) {
        if (node == null) {
            return new HashMap<>();
        }
        NamedNodeMap attributes = node.getAttributes();
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node item = attributes.item(i);
            map.put(item.getNodeName(), item.getNodeValue());
        }
        return map;
    }

    /**
     * Checks for the node without creating it or writing a default, unlike the getters.
     */
    public boolean hasProperty(String parent, String key) {
        return properties.hasPropertyNodeLocal(merge(parent, key));
    }

    public boolean hasProperty(String path) {
        return properties.hasPropertyNodeLocal(path);
    }

    /**
     * The setters below that wrap their write in this call route it through
     * XmlProperties.withoutToaster rather than the plain write path.
     */
    public void withoutToaster(Runnable run) {
        properties.withoutToaster(run);
    }

    /**
     * Only a path that differs from the runtime's default location is kept in the file. If the
     * stored path equals the default, that entry is removed and the default file is returned, so
     * the file holds overrides only. A missing entry also yields the default.
     */
    public File getBreezeRuntimeExeFile() {
        String defaultPath = BreezeRuntimeProcess.getDefaultBreezeRuntimePath().getAbsolutePath();
        if (hasProperty("server", "path")) {
            String serverPath = getProperty("server", "path", "");
            if (!serverPath.equals(defaultPath)) {
                return new File(serverPath);
            } else {
                properties.removeProperty(merge("server", "path"));
            }
        }
        return new File(defaultPath);
    }

    public void setBreezeRuntimeExeFile(File value) {
        // value must not be null, because getAbsolutePath is called on it.
        withoutToaster(() -> setProperty("server", "path", value.getAbsolutePath()));
    }

    public boolean isBreezeRuntimeLocal() {
        return getPropertyBool("server", "local", true);
    }

    public void setBreezeRuntimeLocal(boolean value) {
        setPropertyBool("server", "local", value);
    }

    public String getBreezeRuntimeHost() {
        return getProperty("server", "host", "localhost");
    }

    public void setBreezeRuntimeHost(String value) {
        setProperty("server", "host", value);
    }

    public boolean useMemoryMappedFile() {
        return getPropertyBool("server", "useMemoryMappedFile", false);
    }

    public void setShowTerminalWindow(boolean value) {
        withoutToaster(() -> setPropertyBool("server", "showTerminalWindow", value));
    }

    public boolean showTerminalWindow() {
        return getPropertyBool("server", "showTerminalWindow", false);
    }

    public int getCommandPort() {
        // Defaults for the three runtime ports are 2000 (commands), 2500 (events) and 3000 (data
        // stream), each used when its key is missing.
        return getPropertyInt("server", "commandPort", 2000);
    }

    public int getChunks() {
        return getPropertyInt("server", "chunks", 1);
    }

    public void setCommandPort(int value) {
        setPropertyInt("server", "commandPort", value);
    }

    public int getEventPort() {
        return getPropertyInt("server", "eventPort", 2500);
    }

    public void setEventPort(int value) {
        setPropertyInt("server", "eventPort", value);
    }

    public int getDataStreamPort() {
        return getPropertyInt("server", "streamPort", 3000);
    }

    public void setStreamPort(int value) {
        setPropertyInt("server", "streamPort", value);
    }

    public boolean useHardwareAcceleration() {
        return getPropertyBool("server", "useHardwareAcceleration", false);
    }

    public void setUseHardwareAcceleration(boolean value) {
        setPropertyBool("server", "useHardwareAcceleration", value);
    }

    public boolean saveOnnxInputImages() {
        return getPropertyBool("server", "saveOnnxInputImages", false);
    }

    public void setSaveOnnxInputImages(boolean value) {
        setPropertyBool("server", "saveOnnxInputImages", value);
    }

    public String getBreezeRuntimeConnectHost() {
        // A local runtime is always reached through "localhost", whatever host is stored. The
        // stored host is used only when the runtime is marked remote.
        return isBreezeRuntimeLocalHost() ? "localhost" : getBreezeRuntimeHost();
    }

    public boolean isBreezeRuntimeLocalHost() {
        // Gives the same answer as isBreezeRuntimeLocal; no separate host check is made.
        return isBreezeRuntimeLocal();
    }

    public int getPingTimeout() {
        // Fixed in code and not read from the file.
        return  5_000;
    }

    public int getStartTimeoutSeconds() {
        // Key startTimeout, default 10.
        return  getPropertyInt("server", "startTimeout", 10);
    }

    public ApplyChanges.SampleAverageSource getSampleAverageSource() {
        // Stored as the enum name, MEMORY when missing, and turned back into a value with
        // SampleAverageSource.parse.
        return ApplyChanges.SampleAverageSource.parse(getProperty("server", "sampleAverageSource", ApplyChanges.SampleAverageSource.MEMORY.name()));
    }

    public void setSampleAverageSource(ApplyChanges.SampleAverageSource source) {
        setProperty("server", "sampleAverageSource", source.name());
    }


    public String getSelectedSampleMover() {
        // The selection is an attribute on the sampleMovers node, not a child element, and an
        // empty string means nothing is selected.
        return getAttribute(getPropertyNode("sampleMovers"), "selected", "");
    }

    public void setSelectedSampleMover(SampleMover value) {
        // A null mover stores an empty string, which getSelectedSampleMover then returns. The
        // attribute is written straight onto the DOM node, so the file is saved explicitly
        // afterwards.
        setAttribute(getPropertyNode("sampleMovers"), "selected", value != null ? value.getXmlNodeName() : "");
        this.properties.saveProperties();
    }

    public boolean getSampleMoverTransmittanceModeEnabled(SampleMover sampleMover) {
        return getSampleMoverPropertyBool(sampleMover, "transmittanceModeEnabled", false);
    }

    public String getSampleMoverProperty(SampleMover sampleMover, String key, String defaultValue) {
        // Each mover has its own child under sampleMovers, named by getXmlNodeName, with its
        // settings as children of that node.
        return getProperty(
            "sampleMovers/" + sampleMover.getXmlNodeName(), key, defaultValue);
    }

    public void setSampleMoverProperty(SampleMover sampleMover, String key, String value) {
        setProperty("sampleMovers/" + sampleMover.getXmlNodeName(), key, value);
    }

    public void setSampleMoverPropertyInt(SampleMover sampleMover, SampleMover.Property property, int value) {
        setSampleMoverProperty(sampleMover, property.name(), RtDataFormat.toString(value));
    }

    public void setSampleMoverPropertyInt(SampleMover sampleMover, String property, int value) {
        setSampleMoverProperty(sampleMover, property, RtDataFormat.toString(value));
    }

    public void setSampleMoverPropertyFloat(SampleMover sampleMover, String key, float value) {
        setSampleMoverProperty(sampleMover, key, RtDataFormat.toString(value));
    }

    public void setSampleMoverPropertyDouble(SampleMover sampleMover, String key, double value) {
        setSampleMoverProperty(sampleMover, key, RtDataFormat.toString(value));
    }

    public double getSampleMoverPropertyDouble(SampleMover sampleMover, String key, double defaultValue) {
        // The default is turned into text with String.valueOf and the result is parsed with
        // RtDataFormat.toNumber, so a missing key comes back as the default value.
        return RtDataFormat.toNumber(getSampleMoverProperty(sampleMover, key, String.valueOf(defaultValue)));
    }

    public float getSampleMoverPropertyFloat(SampleMover sampleMover, String key, float defaultValue) {
        return RtDataFormat.toNumberFloat(getSampleMoverProperty(sampleMover, key, String.valueOf(defaultValue)));
    }

    public int getSampleMoverPropertyInt(SampleMover sampleMover, SampleMover.Property property, int defaultValue) {
        // Both int overloads read a double and cast it, which truncates; a stored "2.7" gives 2.
        return (int) getSampleMoverPropertyDouble(sampleMover, property.name(), defaultValue);
    }

    public int getSampleMoverPropertyInt(SampleMover sampleMover, String key, int defaultValue) {
        return (int) getSampleMoverPropertyDouble(sampleMover, key, defaultValue);
    }

    public boolean getSampleMoverPropertyBool(SampleMover sampleMover, String key, boolean defaultValue) {
        return Boolean.parseBoolean(getSampleMoverProperty(sampleMover, key, String.valueOf(defaultValue)));
    }

    public void setSampleMoverPropertyBool(SampleMover sampleMover, String key, boolean value) {
        setSampleMoverProperty(sampleMover, key, String.valueOf(value));
    }

    public double getUmbioInspectorMaximumHeight(){
        // Reads machine/extendedheight directly, default 2400.0.
        return properties.getPropertyDoubleLocal(merge("machine", "extendedheight"), 2400.0);
    }

    public double getMoverModePropertyDouble(SampleMover mover, MoverMode mode, String key, double defaultValue) {
        // Settings per mover and mode live under sampleMovers/<mover>/<mode>. The default goes in
        // through RtDataFormat.toString, while the stored text comes back through
        // Double.parseDouble.
        return Double.parseDouble(getMoverModeProperty(mover, mode, key, RtDataFormat.toString(defaultValue)));
    }

    public int getMoverModePropertyInt(SampleMover mover, MoverMode mode, String key, int defaultValue) {
        return (int) getMoverModePropertyDouble(mover, mode, key, defaultValue);
    }

    public String getMoverModeProperty(SampleMover mover, MoverMode mode, String key, String defaultValue) {
        return getProperty("sampleMovers/" + mover.getXmlNodeName() + "/" + mode.getXmlNodeName(), key, defaultValue);
    }

    public void setMoverModeProperty(SampleMover mover, MoverMode mode, String key, String value) {
        setProperty("sampleMovers/" + mover.getXmlNodeName() + "/" + mode.getXmlNodeName(), key, value);
    }

    public String getSelectedCamera(int index, String defaultValue) {
        // Selection for camera slot index, as an attribute on that slot's root node; slot 0 is
        // "cameras" and slot 1 is "cameras2".
        return getAttribute(getSelectedCameraNode(index), "selected", defaultValue);
    }

    public void setSelectedCamera(int index, Camera value) {
        // A null camera is stored as "none", not as an empty string.
        setNodeValue(getSelectedCameraNode(index),"selected", value != null ? value.getXmlNodeName() : "none");
    }

    public Camera.MultiCameraSetting getMultiCameraSetting() {
        // All multi-camera settings are attributes on the root node of slot 1, "cameras2". Mode
        // defaults to MultiCameraMode.defaultValue and index to 0.
        Node node = getSelectedCameraNode(1);
        return Camera.MultiCameraSetting.parse(getAttribute(node, "mode", Camera.MultiCameraMode.defaultValue().name()), getIntAttribute(node, "index", 0));
    }

    public void setMultiCameraSetting(Camera.MultiCameraSetting setting) {
        // Mode and index each go through setNodeValue, so each one that changed causes its own
        // save.
        setNodeValue(getSelectedCameraNode(1),"mode", setting.mode().name());
        setNodeValue(getSelectedCameraNode(1), "index", String.valueOf(setting.index()));
    }

    public Camera.TransformAlgorithm getMultiCameraRealignAlgorithm() {
        return Camera.TransformAlgorithm.parse(getAttribute(getSelectedCameraNode(1), "algorithm", Camera.TransformAlgorithm.defaultValue().name()));
    }

    public Camera.TransformAlgorithm getMultiCameraRealignAlgorithmForMerge() {
        // Only algorithms listed by getMergeRealignmentAlgorithms are allowed for merging. Any
        // other stored choice is overwritten with the default through the shared instance from
        // getInstance(), which also reloads it, and the default is returned.
        Camera.TransformAlgorithm multiCameraRealignAlgorithm = getMultiCameraRealignAlgorithm();
        if (!Arrays.asList(Camera.TransformAlgorithm.getMergeRealignmentAlgorithms()).contains(multiCameraRealignAlgorithm)) {
            getInstance().setMultiCameraRealignAlgorithm(Camera.TransformAlgorithm.defaultValue());
            return Camera.TransformAlgorithm.defaultValue();
        } else {
            return multiCameraRealignAlgorithm;
        }
    }

    public void setMultiCameraRealignAlgorithm(Camera.TransformAlgorithm algorithm) {
        setNodeValue(getSelectedCameraNode(1), "algorithm", algorithm.name());
    }

    public void setMultiCameraSurfRealignmentOptions(String options) {
        setNodeValue(getSelectedCameraNode(1), "surfOptions", options);
    }

    public String getMultiCameraSurfRealignmentOptions() {
        // The options for each realignment algorithm are kept as one semicolon-separated string
        // attribute. The string literal is returned when the attribute is missing.
        return getAttribute(getSelectedCameraNode(1), "surfOptions", "500;4;2");
    }

    public void setMultiCameraSiftRealignmentOptions(String options) {
        setNodeValue(getSelectedCameraNode(1), "siftOptions", options);
    }

    public String getMultiCameraSiftRealignmentOptions() {
        return getAttribute(getSelectedCameraNode(1), "siftOptions", "0;3;0.04;10;1.6");
    }

    public void setMultiCameraOrbRealignmentOptions(String options) {
        setNodeValue(getSelectedCameraNode(1), "orbOptions", options);
    }

    public String getMultiCameraOrbRealignmentOptions() {
        return getAttribute(getSelectedCameraNode(1), "orbOptions", "500;1.2;8;31;0;2;31;20");
    }

    public void setMultiCameraContourRealignmentOptions(String options) {
        setNodeValue(getSelectedCameraNode(1), "contourOptions", options);
    }

    public String getMultiCameraContourRealignmentOptions() {
        return getAttribute(getSelectedCameraNode(1), "contourOptions", "Dilate");
    }

    public boolean isMultiCameraBackup() {
        return getBooleanAttribute(getSelectedCameraNode(1), "backup", true);
    }

    public void setMultiCameraBackup(boolean value) {
        setNodeValue(getSelectedCameraNode(1), "backup", String.valueOf(value));
    }

    public String getMultiCameraRotate() {
        return getAttribute(getSelectedCameraNode(1), "rotate", "");
    }

    public void setMultiCameraRotate(String value) {
        setNodeValue(getSelectedCameraNode(1), "rotate", value);
    }

    private Node getSelectedCameraNode(int index) {
        // Node for camera slot index, reached through the same root-path naming that camera
        // settings use.
        return getPropertyNode(getCameraRootPath(index));
    }

    private void setNodeValue(Node node, String name, String value) {
        // Writes and saves only when the attribute changes, so setting the current value again
        // does not rewrite the file.
        if (!StringHelper.equals(getAttribute(node, name), value)) {
            setAttribute(node, name, value);
            properties.saveProperties();
        }
    }

    public FieldOfView getCameraFieldOfView(Camera camera) {
        // Read as a double with an int default of 320 and narrowed to float for FieldOfView.
        return new FieldOfView((float) getCameraPropertyDouble(camera, "fieldOfView", 320));
    }

    public void setCameraFieldOfView(Camera camera, FieldOfView value) {
        setCameraProperty(camera, "fieldOfView", Float.toString(value.value));
    }

    public MeasurementLength getMeasurementLength() {
        // Precedence: the global measurement/measureLength text, then the active camera's own
        // measureLength, then 100 with FieldOfView's default unit. An empty text counts as unset
        // at either level. The unit attribute is parsed by LengthUnit.parseUnit.
        Node root = getPropertyNode("measurement", "measureLength");
        MeasurementLength res;
        if (root != null && !root.getTextContent().isEmpty()) {
            String unit = getAttribute(root, "unit");
            res = new MeasurementLength(RtDataFormat.toNumberFloat(root.getTextContent()), MeasurementLength.LengthUnit.parseUnit(unit));
        } else {
            Camera camera = HardwareRegistry.getInstance().getActiveCamera();
            if (camera != null && (root = getPropertyNode(getCameraPath(camera), "measureLength")) != null && !root.getTextContent().isEmpty()) {
                String unit = getAttribute(root, "unit");
                res = new MeasurementLength(RtDataFormat.toNumberFloat(root.getTextContent()), MeasurementLength.LengthUnit.parseUnit(unit));
            } else {
                res =  new MeasurementLength(100f);
            }
        }
        return res;
    }

    public void setMeasureLength(MeasurementLength value) {
        // Does nothing when the node cannot be found. Otherwise it writes the value, its unit and
        // the updated recent list, then saves the file once.
        Node root = getPropertyNode("measurement", "measureLength");
        if (root != null) {
            root.setTextContent(String.valueOf(value.value));
            setAttribute(root, "unit", value.getUnit().name());
            updateRecentMeasurementLengths(root, value);
            properties.saveProperties();
        }
    }

    /**
     * Adds the value only when it is not already present, then keeps at most 10 entries. The list
     * read back is sorted ascending, so removeFirst drops the smallest length. For example, ten
     * stored values 1..10 plus a new 12 give eleven entries, and 1 is removed. At most one value
     * is added, so one removal is enough.
     */
    private void updateRecentMeasurementLengths(Node root, MeasurementLength value) {
        if (root == null) {
            return;
        }
        // Copied into an ArrayList because getRecentMeasurementLengths returns an unmodifiable
        // list from toList.
        List<Float> recentLengths = new ArrayList<>(getRecentMeasurementLengths());
        if (!recentLengths.contains(value.value)) {
            recentLengths.add(value.value);
        }
        final int recentSize = 10;
        if (recentLengths.size() > recentSize) {
            recentLengths.removeFirst();
        }

        String recent = recentLengths.stream().map(String::valueOf).collect(Collectors.joining(";"));
        setAttribute(root, "recent", recent);
    }

    /**
     * The "recent" attribute holds lengths joined by ";". A missing node or a blank attribute
     * gives an empty list. Values are parsed with RtDataFormat.toNumberFloat and sorted ascending,
     * so "25.0;5.0" gives [5.0, 25.0]. The result from toList is unmodifiable.
     */
    public List<Float> getRecentMeasurementLengths() {
        Node measurement = getPropertyNode("measurement");
        Node root = getNode(measurement, "measureLength");
        if (root == null) {
            return new ArrayList<>();
        }
        String recent = getAttribute(root, "recent");
        if (recent == null || recent.isBlank()) {
            return new ArrayList<>();
        }
        return Arrays.stream(recent.split(";")).map(RtDataFormat::toNumberFloat).sorted().toList();
    }

    public RtFramePredictor.ReferenceConvertTo getReferenceConvertTo() {
        // Stored with toString and read back with parse, default ReferenceConvertTo.getDefault.
        return RtFramePredictor.ReferenceConvertTo.parse(getProperty("measurement", "referenceConvertTo", RtFramePredictor.ReferenceConvertTo.getDefault().toString()));
    }

    public void setReferenceConvertTo(RtFramePredictor.ReferenceConvertTo value) {
        setProperty("measurement", "referenceConvertTo", value.toString());
    }

    public boolean useCompressedReferences() {
        return getPropertyBool("measurement", "compressReferences", false);
    }

    public void setUseCompressedReferences(boolean value) {
        setPropertyBool("measurement", "compressReferences", value);
    }

    public int getTelopsSaturatedLimit() {
        // The key is a nested path, so the limits sit under measurement/telops as saturated and
        // bad, each defaulting to 100.
        return getPropertyInt("measurement", "telops/saturated", 100);
    }

    public void setTelopsSaturatedLimit(int value) {
        setPropertyInt("measurement", "telops/saturated", value);
    }

    public int getTelopsBadPixelLimit() {
        return getPropertyInt("measurement", "telops/bad", 100);
    }

    public void setTelopsBadPixelLimit(int value) {
        setPropertyInt("measurement", "telops/bad", value);
    }

    public boolean verifyReferenceQuality() {
        return getPropertyBool("measurement", "verifyReferenceQuality", true);
    }

    public void setVerifyReferenceQuality(boolean value) {
        setPropertyBool("measurement", "verifyReferenceQuality", value);
    }

    /**
     * Parent path of the reference quality thresholds below, each a double child with its own
     * default.
     */
    private static final String REF_QUALITY_PARENT = "measurement/referenceQuality";

    public double getReferenceQualityEdgePercent() {
        return getPropertyDouble(REF_QUALITY_PARENT, "edgePercent", 0.1);
    }

    public void setReferenceQualityEdgePercent(double value) {
        setProperty(REF_QUALITY_PARENT, "edgePercent", RtDataFormat.toString(value));
    }

    public double getReferenceQualityDarkMaxSignal() {
        return getPropertyDouble(REF_QUALITY_PARENT, "darkMaxSignal", 0.7);
    }

    public void setReferenceQualityDarkMaxSignal(double value) {
        setProperty(REF_QUALITY_PARENT, "darkMaxSignal", RtDataFormat.toString(value));
    }

    public double getReferenceQualityWhiteMinSignal() {
        return getPropertyDouble(REF_QUALITY_PARENT, "whiteMinSignal", 0.5);
    }

    public void setReferenceQualityWhiteMinSignal(double value) {
        setProperty(REF_QUALITY_PARENT, "whiteMinSignal", RtDataFormat.toString(value));
    }

    public double getReferenceQualityWhiteMaxSignal() {
        return getPropertyDouble(REF_QUALITY_PARENT, "whiteMaxSignal", 0.99);
    }

    public void setReferenceQualityWhiteMaxSignal(double value) {
        setProperty(REF_QUALITY_PARENT, "whiteMaxSignal", RtDataFormat.toString(value));
    }

    public double getReferenceQualityWhitePixelVariation() {
        return getPropertyDouble(REF_QUALITY_PARENT, "whitePixelVariation", 0.05);
    }

    public void setReferenceQualityWhitePixelVariation(double value) {
        setProperty(REF_QUALITY_PARENT, "whitePixelVariation", RtDataFormat.toString(value));
    }

    public double getReferenceQualityMaxLineVariation() {
        return getPropertyDouble(REF_QUALITY_PARENT, "maxLineVariation", 0.05);
    }

    public void setReferenceQualityMaxLineVariation(double value) {
        setProperty(REF_QUALITY_PARENT, "maxLineVariation", RtDataFormat.toString(value));
    }

    public boolean enableRuntimeQualityChecks() {
        // The enabled flag is an attribute on the referenceQuality node, not a child, and defaults
        // to false.
        Node root = getPropertyNode(REF_QUALITY_PARENT);
        return getBooleanAttribute(root, "enabled", false);
    }

    public void setEnableRuntimeQualityChecks(boolean value) {
        // The attribute is written straight onto the node; this method does not save.
        Node root = getPropertyNode(REF_QUALITY_PARENT);
        setAttribute(root, "enabled", value);
    }

    public void setRuntimeDefaults() {
        // reading each value writes its default when missing
        getWavelengthMatchingTolerance();
        getReferenceQualityEdgePercent();
        getReferenceQualityDarkMaxSignal();
        getReferenceQualityWhiteMinSignal();
        getReferenceQualityWhiteMaxSignal();
        getReferenceQualityWhitePixelVariation();
        getReferenceQualityMaxLineVariation();
        // Writing back the value just read makes the enabled attribute appear in the file even
        // when it was missing. The single save at the end then writes all the filled-in defaults
        // together.
        setEnableRuntimeQualityChecks(enableRuntimeQualityChecks());
        withoutToaster(this::save);
    }

    public SpatialDescriptor.SiUnit getDefaultUnit() {
        // Stored as the enum name, default mm.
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

    public File getCameraFile(Camera camera, String key, File defaultValue) {
        // A null default goes down to the store, and a null or empty result falls back to
        // defaultValue.
        String s = getCameraProperty(camera, key, null);
        return s != null && !s.isEmpty() ? new File(s) : defaultValue;
    }

    public void setCameraFile(Camera camera, String key, File value) {
        // A null file is stored as a null value, not as an empty path.
        setCameraProperty(camera, key, value != null ? value.getAbsolutePath() : null);
    }

    public String getCameraProperty(Camera camera, String key, String defaultValue) {
        return getProperty(getCameraPath(camera), key, defaultValue);
    }

    public Pair<String, Map<String, String>> getCameraPropertyWithAttributes(Camera camera, String key, String defaultValue) {
        // Through the default overload of getPropertyNode the key is created with defaultValue
        // when missing, and then its text and all of its attributes are returned together.
        Node node = getPropertyNode(getCameraPath(camera), key, defaultValue);
        HashMap<String, String> attributes = getAttributes(node);
        return Pair.of(node.getTextContent(), attributes);
    }

    public void setCameraProperty(Camera camera, String key, String value) {
        setProperty(getCameraPath(camera), key, value);
    }

    public void setCameraProperty(Camera camera, String key, String value, Map<String, String> attributes) {
        setProperty(getCameraPath(camera), key, value, attributes);
    }

    public double getCameraPropertyDouble(Camera camera, String key, int defaultValue) {
        // The int default becomes text, for example 320 becomes "320", and Double.parseDouble
        // reads the stored text. The float and int variants below take this double and narrow or
        // truncate it.
        return Double.parseDouble(getCameraProperty(camera, key, String.valueOf(defaultValue)));
    }

    public float getCameraPropertyFloat(Camera camera, String key, int defaultValue) {
        return (float) getCameraPropertyDouble(camera, key, defaultValue);
    }

    public int getCameraPropertyInt(Camera camera, String key, int defaultValue) {
        return (int) getCameraPropertyDouble(camera, key, defaultValue);
    }

    public boolean getCameraPropertyBool(Camera camera, String key, boolean defaultValue) {
        return Boolean.parseBoolean(getCameraProperty(camera, key, String.valueOf(defaultValue)));
    }

    public String getCameraTypeProperty(Camera camera, CameraType cameraType, String key, String defaultValue) {
        // Camera type settings sit one level below the camera: <root>/<camera>/<type>.
        return getProperty(getCameraTypePath(camera, cameraType), key, defaultValue);
    }

    public Pair<String, String> getCameraTypePropertyWithAttribute(Camera camera, CameraType cameraType, String key, String attribute) {
        // Reads the text of the key's node and one attribute of the same node in one lookup.
        Node node = getPropertyNode(getCameraTypePath(camera, cameraType) + "/" + key);
        return Pair.of(node.getTextContent(), getAttribute(node, attribute));
    }

    public SimulatorDirectorySettings getSimulatorDirectoryData(Camera camera, CameraType cameraType) {
        // The directory path is the node's text. Each flag is true when its attribute is missing;
        // otherwise Boolean.parseBoolean decides, so any value other than "true" in any letter
        // case gives false.
        Node node = getPropertyNode(getCameraTypePath(camera, cameraType) + "/directory");

        String usingDirectoryDataStr = getAttribute(node, "usingDirectoryData");
        String isAutomaticStr = getAttribute(node, "isAutomatic");
        SimulatorDirectorySettings settings = new SimulatorDirectorySettings();
        settings.setPath(node.getTextContent());
        settings.setUsingDirectoryData(usingDirectoryDataStr == null || Boolean.parseBoolean(usingDirectoryDataStr));
        settings.setAutomatic(isAutomaticStr == null || Boolean.parseBoolean(isAutomaticStr));
        return settings;
    }

    @Data
    public static class SimulatorDirectorySettings {
        private String path;
        private boolean usingDirectoryData;
        private boolean isAutomatic;
    }

    public double getCameraTypePropertyDouble(Camera camera, CameraType cameraType, String key, double defaultValue) {
        // Both the default and the stored text go through RtDataFormat, so writes and reads of
        // camera type numbers use the same format. The int variant casts the double, which
        // truncates.
        return RtDataFormat.toNumber(getCameraTypeProperty(camera, cameraType, key, RtDataFormat.toString(defaultValue)));
    }

    public float getCameraTypePropertyFloat(Camera camera, CameraType cameraType, String key, float defaultValue) {
        return RtDataFormat.toNumberFloat(getCameraTypeProperty(camera, cameraType, key, RtDataFormat.toString(defaultValue)));
    }

    public int getCameraTypePropertyInt(Camera camera, CameraType cameraType, String key, int defaultValue) {
        return (int) getCameraTypePropertyDouble(camera, cameraType, key, defaultValue);
    }

    public boolean getCameraTypePropertyBool(Camera camera, CameraType cameraType, String key, boolean defaultValue) {
        return Boolean.parseBoolean(getCameraTypeProperty(camera, cameraType, key, String.valueOf(defaultValue)));
    }

    public void setCameraTypeProperty(Camera camera, CameraType cameraType, String key, String value) {
        setProperty(getCameraTypePath(camera, cameraType), key, value);
    }

    public void setCameraTypePropertyFloat(Camera camera, CameraType cameraType, String key, float value) {
        setPropertyFloat(getCameraTypePath(camera, cameraType), key, value);
    }

    public void setCameraTypeProperty(Camera camera, CameraType cameraType, String key, String value, Map<String, String> attributes) {
        setProperty(getCameraTypePath(camera, cameraType), key, value, attributes);
    }

    public File getCameraTypeFile(Camera camera, CameraType cameraType, String key) {
        // A null or empty stored value gives null, not a default file.
        String s = getCameraTypeProperty(camera, cameraType, key, null);
        return StringUtils.isEmpty(s) ? null : new File(s);
    }

    public void setCameraTypeFile(Camera camera, CameraType cameraType, String key, File value) {
        setCameraTypeProperty(camera, cameraType, key, value != null ? value.getAbsolutePath() : null);
    }

    public void setCameraMode(Camera camera, CameraType cameraType, CameraMode mode) {
        // The mode name is stored as the text of <type>/Mode and its id as the "id" attribute.
        String key = getCameraTypePath(camera, cameraType) + "/Mode";
        properties.setPropertyLocal(key, mode.getName(), Collections.singletonMap("id", mode.getId()));
    }

    public CameraMode getCameraMode(Camera camera, CameraType cameraType, CameraMode defaultValue) {
        // A missing Mode node is first written with the default, so the next call finds it. An
        // existing node is rebuilt from its id, which reads "0" when the attribute is missing, and
        // its text.
        String key = getCameraTypePath(camera, cameraType) + "/Mode";
        if (!hasProperty(key)) {
            setCameraMode(camera, cameraType, defaultValue);
            return defaultValue;
        } else {
            Node node = getPropertyNode(key);
            return new CameraMode(getAttribute(node, "id", "0"), node.getTextContent());
        }
    }

    private String getCameraTypePath(Camera camera, CameraType cameraType) {
        return getCameraPath(camera) + "/" + cameraType.getXmlNodeName();
    }

    private String getCameraPath(Camera camera) {
        // The camera's getId picks the root slot, so camera 0 lives under cameras/<name> and
        // camera 1 under cameras2/<name>.
        return getCameraRootPath(camera.getId()) + "/" + camera.getXmlNodeName();
    }

    private String getCameraRootPath(int index) {
        // Slot 0 maps to "cameras" and every other slot to "cameras" followed by index + 1. For
        // example, index 1 gives "cameras2" and index 2 gives "cameras3".
        return index == 0 ? "cameras" : "cameras" + (index + 1);
    }

    public double getOutputPropertyDouble(Output output, String key, double defaultValue) {
        // Output settings sit under outputs/<output>. The int variant truncates the parsed double.
        return Double.parseDouble(getOutputProperty(output, key, String.valueOf(defaultValue)));
    }

    public int getOutputPropertyInt(Output output, String key, int defaultValue) {
        return (int) getOutputPropertyDouble(output, key, defaultValue);
    }

    public String getOutputProperty(Output output, String key, String defaultValue) {
        return getProperty("outputs/" + output.getXmlNodeName(), key, defaultValue);
    }

    public void setOutputProperty(Output output, String key, String value) {
        setProperty("outputs/" + output.getXmlNodeName(), key, value);
    }

    public void setWhiteReferenceDelay(Time value) {
        // Stored as whole seconds; the int cast drops any fraction of a second.
        setPropertyInt("measurement", "whiteRefValid", (int) value.toSeconds());
    }

    public Time getWhiteReferenceDelay() {
        return getReferenceDelay("whiteRefValid", "whiteRefDelay");
    }

    public void setDarkReferenceDelay(Time value) {
        setPropertyInt("measurement", "darkRefValid", (int) value.toSeconds());
    }

    public Time getDarkReferenceDelay() {
        return getReferenceDelay("darkRefValid", "darkRefDelay");
    }

    private Time getReferenceDelay(String timeKey, String delayKey) {
        // When timeKey is missing, the default comes from delayKey divided by 1000 with integer
        // division. For example, darkRefDelay 30000 with no darkRefValid gives 30 seconds, and
        // with neither key the result is 0 seconds.
        int defaultValue = hasProperty("measurement", delayKey) ? getPropertyInt("measurement", delayKey, 0) / 1000 : 0;
        return new Time.Seconds(getPropertyInt("measurement", timeKey, defaultValue));
    }

    public void setWhiteReferenceFrames(FrameCount value) {
        setPropertyInt("measurement", "referenceFrames", value.value);
    }

    public FrameCount getWhiteReferenceFrames() {
        // Default 200 frames, or 25 when WorkspaceManager.GUITEST is set.
        return new FrameCount(getPropertyInt("measurement", "referenceFrames", WorkspaceManager.GUITEST ? 25 : 200));
    }

    public FrameCount getDarkReferenceFrames() {
        // With no key of its own, the dark frame count follows the current white frame count.
        return new FrameCount(getPropertyInt("measurement", "darkReferenceFrames", getWhiteReferenceFrames().value));
    }

    public void setDarkReferenceFrames(FrameCount value) {
        setPropertyInt("measurement", "darkReferenceFrames", value.value);
    }

    public void setUseWhiteIntensity(boolean value) {
        // Stored as "intensity" or "raw". useWhiteIntensity treats any text other than "intensity"
        // as false, and a missing key as true.
        setProperty("measurement", "whiteReferenceData", value ? "intensity" : "raw");
    }

    public boolean useWhiteIntensity() {
        return Objects.equals(getProperty("measurement", "whiteReferenceData", "intensity"), "intensity");
    }

    public void setWhiteReferenceCaptureMode(ReferenceSettings.ReferenceAction value) {
        // Adds a "changed" attribute holding the current time as an ISO-8601 instant next to the
        // enum name.
        setProperty("measurement", "whiteReferenceCaptureMode", value.name(), Map.of("changed", Instant.now().toString()));
    }

    public ReferenceSettings.ReferenceAction getWhiteReferenceCaptureMode() {
        // Enum.valueOf throws IllegalArgumentException for text that is not a constant name. A
        // missing key reads as CaptureNew.
        return ReferenceSettings.ReferenceAction.valueOf(
            getProperty("measurement", "whiteReferenceCaptureMode", ReferenceSettings.ReferenceAction.CaptureNew.name()));
    }

    public void setDarkReferenceCaptureMode(ReferenceSettings.ReferenceAction value) {
        setProperty("measurement", "darkReferenceCaptureMode", value.name(), Map.of("changed", Instant.now().toString()));
    }

    public ReferenceSettings.ReferenceAction getDarkReferenceCaptureMode() {
        return ReferenceSettings.ReferenceAction.valueOf(
            getProperty("measurement", "darkReferenceCaptureMode", ReferenceSettings.ReferenceAction.CaptureNew.name()));
    }

    public void setShowDarkReferenceWizardStep(boolean value) {
        setPropertyBool("measurement", "showTakeDarkReferenceWizardStep", value);
    }

    public boolean showDarkReferenceWizardStep() {
        return getPropertyBool("measurement", "showTakeDarkReferenceWizardStep", false);
    }

    public void setExpertMode(boolean value) {
        setPropertyBool("measurement", "expertMode", value);
    }

    public boolean isExpertMode() {
        return getPropertyBool("measurement", "expertMode", false);
    }

    public void setNameTemplate(String value) {
        setProperty("measurement", "nameTemplate", value);
    }

    public String getNameTemplate() {
        return getProperty("measurement", "nameTemplate", "");
    }

    public void setMaxFrameCount(FrameCount value) {
        setPropertyInt("measurement", "maxFrameCount", value.value);
    }

    public FrameCount getMaxFrameCount() {
        return new FrameCount(getPropertyInt("measurement", "maxFrameCount", 1000));
    }

    public List<PPExportBreezeRuntime.MandatoryRuntimeParameter> getParameters(Workflow workflow) {
        // Each "field" child of measurement/mandatoryFields becomes one parameter, with min 0, max
        // Integer.MAX_VALUE as float and step 0.0001 when those attributes are missing. Only when
        // no field is configured does it fall back to two generator parameters, and only if the
        // workflow's first data-check measurement is a DeeTee camera. The workflow is used only in
        // that fallback.
        List<PPExportBreezeRuntime.MandatoryRuntimeParameter> parameters = new ArrayList<>();
        Node node = getPropertyNode("measurement", "mandatoryFields");
        if (node != null) {
            List<Node> list = XmlParserHelper.getNodeList(node, "field");
            for (Node nd : list) {
                String name = getAttribute(nd, "name");
                String unit = getAttribute(nd, "unit");
                float min = getFloatAttribute(nd, "min", 0);
                float max = getFloatAttribute(nd, "max", Integer.MAX_VALUE);
                float step = getFloatAttribute(nd, "step", 0.0001f);
                PPExportBreezeRuntime.MandatoryRuntimeParameter param =
                        new PPExportBreezeRuntime.MandatoryRuntimeParameter(name, min, max, step, 0, unit);
                parameters.add(param);
            }
        }
        if (parameters.isEmpty()) {
            Measurement measurement = workflow.getFirstMeasurementWithDataCheckStudyContext();
            if (measurement != null && measurement.isDeeTeeCamera()) {
                parameters.add(new PPExportBreezeRuntime.MandatoryRuntimeParameter("GeneratorVoltage", 0, 160, 1, 0, "kV"));
                parameters.add(new PPExportBreezeRuntime.MandatoryRuntimeParameter("GeneratorCurrent", 0, 10, 0.1f, 0, "mA"));
            }
        }
        return parameters;
    }

    public void setShowNotificationOnMeasurements(boolean value) {
        setPropertyBool("measurement", "measurementNotifications", value);
    }

    public boolean isShowNotificationOnMeasurements() {
        return getPropertyBool("measurement", "measurementNotifications", true);
    }

    public void setFrameRateDisplayMode(Camera.FpsUnit value) {
        setProperty("measurement", "frameRateDisplayMode", value.name());
    }

    public Camera.FpsUnit getFrameRateDisplayUnit() {
        // Parses the stored mode name, "framePeriod" when missing.
        return Camera.FpsUnit.parse(getProperty("measurement", "frameRateDisplayMode", "framePeriod"));
    }

    public void setRecordAnalyseMode(BreezeRecorder.RecordAnalyseMode recordAnalyseMode) {
        setProperty("measurement", "recordAnalyseMode", recordAnalyseMode.name());
    }

    public BreezeRecorder.RecordAnalyseMode getRecordAnalyseMode() {
        // Default name comes from RecordAnalyseMode.defaultMode and is parsed back with parse.
        return BreezeRecorder.RecordAnalyseMode.parse(getProperty("measurement", "recordAnalyseMode", BreezeRecorder.RecordAnalyseMode.defaultMode().name()));
    }

    public boolean isApplyValueCorrection() {
        final IniFileReader iniFile = IniFileReader.getInstance();
        // The default is true only when both IniFileReader checks return false; a stored value
        // always wins over this default.
        boolean enabledByDefault = !(iniFile.isHySpexInstalled() || iniFile.isNoExternalCamera());
        return getPropertyBool("measurement", "applyValueCorrection", enabledByDefault);
    }

    public void setApplyValueCorrection(boolean value) {
        setPropertyBool("measurement", "applyValueCorrection", value);
    }

    public int getModellingDefaultNumberOfSamplesToInclude() {
        // Modelling defaults: 9 samples and 0 percent excluded at each end of the wavelength
        // range.
        return getPropertyInt("modelling", "defaultNumberOfSamplesToInclude", 9);
    }

    public double getModellingDefaultExcludeWavelengthsBeginningPercent() {
        return getPropertyDouble("modelling", "excludeWavelengthsBeginningPercent", 0);
    }

    public double getModellingDefaultExcludeWavelengthsEndPercent() {
        return getPropertyDouble("modelling", "excludeWavelengthsEndPercent", 0);
    }

    public void setDefaultNonClassifiedValue(String value) {
        setProperty("modelling", "nonClassifiedValue", value);
    }

    public String getDefaultNonClassifiedValue() {
        return getProperty("modelling", "nonClassifiedValue", "-");
    }

    public String getTheme() {
        return getProperty("gui", "theme", "classic");
    }

    public void setTheme(String theme) {
        withoutToaster(() -> setProperty("gui", "theme", theme));
    }

    public int getEntryWidth() {
        // Never below 340. For example, a stored entryWidth of 300 gives 340, and the plain
        // default of 420 passes through.
        return Math.max(340, getEntryWidthByResolution());
    }

    private int getEntryWidthByResolution() {
        ScreenResolution screenResolution = ScreenResolution.getInstance();
        // Low-resolution screens read a separate key with a smaller default, 380, so the two modes
        // can be tuned apart.
        if (screenResolution.getMode().equals(ScreenResolution.ResolutionMode.Low)) {
            return getPropertyInt("gui", "entryWidthLowRes", 380);
        }
        return getPropertyInt("gui", "entryWidth", 420);
    }

    public void setTableCellHeight(int value) {
        setPropertyInt("gui", "tableCellHeight", value);
    }

    public int getTableCellHeight() {
        return getPropertyInt("gui", "tableCellHeight", 40);
    }

    public void setTableCellWidth(int value) {
        setPropertyInt("gui", "tableCellWidth", value);
    }

    public int getTableCellWidth() {
        return getPropertyInt("gui", "tableCellWidth", 200);
    }

    public String getExportOption(String key, String defaultValue) {
        // Export options share the gui parent with other gui settings, so a caller-supplied key
        // can name any gui entry.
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

    public String getFavorites() {
       return getProperty("gui", "favorites", "");
    }

    public VisualisationNode.ColorScale getColorScale() {
        // Without a workspace, or if building the scale throws, a plain "jet" scale is returned.
        // An empty stored node is filled in as "jet" with reverse false before the scale is built
        // from it.
        if (getWorkspace() != null) {
            try {
                Node node = getPropertyNode("gui", "colorScale");
                if (StringUtils.isEmpty(node.getTextContent())) {
                    node.setTextContent("jet");
                    setAttribute(node, "reverse", false);
                }
                return new VisualisationNode.ColorScale(node);
            } catch (Exception e) {
                // ignoring
            }
        }
        return new VisualisationNode.ColorScale("jet");
    }

    public boolean shouldShowUpdateDialog() {
        return getPropertyBool("gui", "showUpdateDialog", true);
    }

    public void setShowUpdateDialog(boolean value) {
        setPropertyBool("gui", "showUpdateDialog", value);
    }

    public boolean isShowWelcomeMessage() {
        // Shown when the stored flag is true, or when the version attribute differs from the
        // running major.minor version. A new version therefore shows it again even after it was
        // turned off.
        Node node = getPropertyNode("gui", "showWelcomeMessage");
        String versionStr = getAttribute(node, "version", "");
        String version = InitClass.getBreezeVersion().formatMajorMinor();
        return Boolean.parseBoolean(node.getTextContent()) || !versionStr.equals(version);
    }

    public void setShowWelcomeMessage(boolean value) {
        // Writes the flag together with the current version stamp and saves, so turning it off
        // lasts only until the version changes.
        withoutToaster(() -> {
            Node node = getPropertyNode("gui", "showWelcomeMessage");
            node.setTextContent(Boolean.toString(value));
            setAttribute(node, "version", InitClass.getBreezeVersion().formatMajorMinor());
            properties.saveProperties();
        });
    }

    public int getAndIncrementShowSupportExpiredCount() {
        // The IntHolder carries the value out of the lambda, which cannot assign a local variable.
        // The count before the increment is returned: the first call returns 0 and stores 1.
        IntHolder count = new IntHolder(0);
        withoutToaster(() -> {
            int c = getPropertyInt("gui", "supportExpiredShowCount", 0);
            setPropertyInt("gui", "supportExpiredShowCount", c + 1);
            count.setValue(c);
        });
        return count.getValue();
    }

    public String getVisualisationDirection() {
        return getProperty("gui/visualisation", "direction", "vertical");
    }

    public void setVisualisationDirection(String value) {
        setProperty("gui/visualisation", "direction", value);
    }

    public String getVisualisationHorizontalDirection() {
        return getProperty("gui/visualisation", "horizontalDirection", "right");
    }

    public void setVisualisationHorizontalDirection(String value) {
        setProperty("gui/visualisation", "horizontalDirection", value);
    }

    public String getVisualisationVerticalDirection() {
        return getProperty("gui/visualisation", "verticalDirection", "up");
    }

    public void setVisualisationVerticalDirection(String value) {
        setProperty("gui/visualisation", "verticalDirection", value);
    }

    public void setDiagnosticPath(File value) {
        setProperty("gui", "diagnosticPath", value.getAbsolutePath());
    }

    public File getDiagnosticPath() {
        // A missing, null or empty stored path all give the default diagnostic folder.
        String defaultValue = DiagnosticHelper.getDefaultFolder().getAbsolutePath();
        String s = getProperty("gui", "diagnosticPath", defaultValue);
        return s == null || s.isEmpty() ? new File(defaultValue) : new File(s);
    }

    public boolean isBlend() {
        return getPropertyBool("gui", "blend", true);
    }

    public void setBlend(boolean value) {
        withoutToaster(() -> setProperty("gui", "blend", String.valueOf(value)));
    }

    public boolean isSortByName() {
        // These key strings are matched exactly against existing files, so changing their spelling
        // would leave values already saved unread.
        return getPropertyBool("gui/visualisation", "sortByname", true);
    }

    public void setSortByName(boolean value) {
        withoutToaster(() -> setProperty("gui/visualisation", "sortByname", String.valueOf(value)));
    }

    public boolean isShowIncluded() {
        return getPropertyBool("gui/visualisation", "onlyInluded", false);
    }

    public void setShowInlcuded(boolean value) {
        withoutToaster(() -> setProperty("gui/visualisation", "onlyInluded", String.valueOf(value)));
    }

    public boolean isShowHardwareSettings() {
        return getPropertyBool("gui/settings", "showHardware", true);
    }

    public void setShowHardwareSettings(boolean value) {
        withoutToaster(() -> setProperty("gui/settings", "showHardware", String.valueOf(value)));
    }

    public boolean isShowSamplesTable() {
        return getPropertyBool("gui/settings", "showSamplesTable", true);
    }

    public void setShowSamplesTable(boolean value) {
        withoutToaster(() -> setProperty("gui/settings", "showSamplesTable", String.valueOf(value)));
    }

    public double getMaxMemoryRatio() {
        // Default ratio 0.25 when the key is missing.
        return getPropertyDouble("gui", "maxMemoryRatio", 0.25);
    }

    public void setNumberOfCameras(int value) {
        withoutToaster(() -> setPropertyInt("gui", "numberOfCameras", value));
    }

    public int getNumberOfCameras() {
        // Default 1 camera, or 2 when WorkspaceManager.GUITEST is set.
        return getPropertyInt("gui", "numberOfCameras", WorkspaceManager.GUITEST ? 2 : 1);
    }

    public void setSort(String key, ListHelper.SortType sortType, boolean ascending) {
        // Stores the sort type as its lower-case enum name in the node text and the direction as
        // an attribute, then saves straight away because the node is edited directly.
        Node node = getPropertyNode("gui", key);
        node.setTextContent(sortType.name().toLowerCase());
        setAttribute(node, "ascending", ascending);
        properties.saveProperties();
    }

    public ListHelper.SortType getSortType(String key) {
        // A missing key reads as an empty string, which SortType.parse has to handle.
        return ListHelper.SortType.parse(getProperty("gui", key, ""));
    }

    public boolean isSortAscending(String key) {
        // With no stored attribute, only the key "sortMeasurement" (any letter case) defaults to
        // ascending; every other key defaults to descending.
        return getBooleanAttribute(getPropertyNode("gui", key), "ascending", key.equalsIgnoreCase("sortMeasurement"));
    }

    public int getMinBandsCountForHistogram() {
        return getPropertyInt("measurement", "minBandCountHistogram", 10);
    }

    public void setMinBandsCountForHistogram(int value) {
        setPropertyInt("measurement", "minBandCountHistogram", value);
    }

    public double getWavelengthMatchingTolerance() {
        // Default tolerance 50; setRuntimeDefaults reads this value so the default lands in the
        // file.
        return getPropertyDouble("measurement", "wavelengthMatchingTolerance", 50);
    }

    public void setWavelengthMatchingTolerance(double value) {
        setPropertyDouble("measurement", "wavelengthMatchingTolerance", value);
    }

    public int getReferenceFilesToKeepCount() {
        return getPropertyInt("measurement", "referenceFilesToKeepCount", 50);
    }

    public void setReferenceFilesToKeepCount(int value) {
        setPropertyInt("measurement", "referenceFilesToKeepCount", value);
    }

    public void setTestingInstance(BreezeProperties breezeProperties) {
        // An instance method that replaces the static shared instance, bypassing lock.
        instance = breezeProperties;
    }

    public void withBreezeProperties(BreezeProperties breezeProperties, Runnable run) {
        // The given object is the shared instance only while run executes. Afterwards the field is
        // set to null rather than to the previous instance, so the next getInstance builds a fresh
        // one from the file.
        instance = breezeProperties;
        try {
            run.run();
        } finally {
           instance = null;
        }
    }

    /**
     * Test double whose store keeps every value in memory. It has no file and never saves, so
     * tests can set and read settings without touching a workspace.
     */
    public static class MockBreezeProperties extends BreezeProperties {
        public MockBreezeProperties() {
            super(new XmlProperties() {
                // Keyed by the full joined path; this map shadows the outer class's properties
                // field inside the anonymous store.
                private final HashMap<String, String> properties = new HashMap<>();
                @Override
                public File getPropertyFile() {
                    return null;
                }

                @Override
                public void saveProperties() {
                    // values are kept in memory only
                }

                @Override
                protected synchronized String changeProperty(String path, String value, boolean forceChange) {
                    if (forceChange || !this.properties.containsKey(path)) {
                        this.properties.put(path, value);
                        return value;
                    } else {
                        return this.properties.get(path);
                    }
                }
            });
        }

        @Override
        public void reload() {
            // nothing to reload
        }
    }
}
