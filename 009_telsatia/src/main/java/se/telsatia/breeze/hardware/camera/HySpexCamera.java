/*
 * Connects a camera reached over TCP to the Breeze hardware framework and builds its Swing
 * settings UI. The camera class forwards almost every call to its HySpexSettings, which stores
 * values in BreezeProperties per camera and asks TcpManager for camera modes and the field of view
 * while connected. SettingsPanel shows folder, type and buffer fields only while disconnected, and
 * region-of-interest fields only while connected; each field's callback writes straight back into
 * the same settings object. getArguments gathers those settings into a list of Command arguments.
 * The cached mode list and field of view must be reset whenever the settings folder, camera type
 * or mode changes.
 */
package se.telsatia.breeze.hardware.camera;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.IFramesToAverage;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.raw.RtReferenceTarget;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeTextFieldEmptyText;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.FileInputField;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.camera.component.RgbBandsInputField;
import se.telsatia.breeze.hardware.camera.component.SpatialRoiInputField;
import se.telsatia.breeze.hardware.camera.component.SpectralRoiInputField;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.util.FileFromAbsolutePath;
import se.telsatia.breeze.util.FilePathString;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

/**
 * Camera whose state lives almost entirely in HySpexSettings; the getters below forward to it, and
 * only setFramesToAverage also pushes its value to the remote side through remoteSettings.
 */
public class HySpexCamera extends RemoteCamera<HySpexCamera.HySpexSettings> implements IFramesToAverage, Camera.WhiteReferenceIntensity, Camera.ICameraMode {

    public static final String CAMERA_NAME = "HySpex SDK";
    public static final String DEVICE_NAME = "HySpexCamera";
    /**
     * Folder under the directory named by the PUBLIC environment variable; if that variable is
     * unset, getenv returns null and java.io.File then treats HySpex alone as a relative path.
     */
    public static final File DEFAULT_SETTINGS_PATH = new File(System.getenv("PUBLIC"), "HySpex");

    @Override
    protected HySpexSettings createSettings() {
        // Called by the superclass to build the settings; passing this camera lets HySpexSettings
        // key every stored property by it.
        return new HySpexSettings(this);
    }

    @Override
    public boolean hasShutter() {
        return true;
    }

    @Override
    public RtReferenceTarget getReferenceTarget() {
        return settings.getReferenceTarget();
    }

    @Override
    public File getWhiteReferenceTargetFile() {
        return settings.getWhiteReferenceTargetFile();
    }

    @Override
    public void setWhiteReferenceTargetFile(File file) {
        settings.setWhiteReferenceTargetFile(file);
    }

    @Override
    public SettingsPanel getCameraSettingsPanel(BreezeFrame frame, Hardware.SettingsPanelCallback callback) {
        return new SettingsPanel(frame, callback);
    }

    @Override
    public int getFramesToAverage() {
        return settings.getFramesToAverage();
    }

    @Override
    public void setFramesToAverage(int frames) {
        settings.setFramesToAverage(frames);
        // Stores the value locally and then sends FramesToAverage to the remote side, so the
        // stored value, which getArguments also sends, matches the device.
        remoteSettings.setCameraProperty("FramesToAverage", frames);
    }

    @Override
    public CameraMode getCameraMode() {
        return settings.getCameraMode();
    }

    @Override
    public String toString() {
        return CAMERA_NAME;
    }

    @Override
    public String getXmlNodeName() {
        return "HySpex";
    }

    @Override
    public String getDeviceName() {
        return DEVICE_NAME;
    }

    @Override
    public FieldOfView getFieldOfView() {
        // The camera-reported field of view is used only while editing is off; when editing is on,
        // or settings has no value (disconnected and never read), the superclass field of view is
        // returned.
        if (!canChangeView()) {
            FieldOfView fieldOfView = settings.getFieldOfView();
            if (fieldOfView != null) {
                return fieldOfView;
            }
        }
        return super.getFieldOfView();
    }

    @Override
    public boolean canChangeView() {
        return settings.canChangeView();
    }

    @Override
    public void add(InformationPanel.InformationList list) {
        // The settings folder is listed before the superclass entries, and the camera-specific
        // entries after them.
        list.add("Settings folder", new FilePathString(settings.getSettingsFile()).toString());
        super.add(list);
        list.add("Temperature", getTemperature().toString());
        list.add("Frames to average", settings.getFramesToAverage());
        list.add("Lens", settings.getCameraMode().getName());
        File whiteReferenceTargetFile = settings.getWhiteReferenceTargetFile();
        if (whiteReferenceTargetFile != null) {
            list.add("Calibrated reflectance target", whiteReferenceTargetFile.getAbsolutePath());
        }
        // Readout time is optional; the suffix is the micro sign, so a value of 250 shows as "250
        // μs".
        if (getReadoutTime() != null) {
            list.add("Readout time", getReadoutTime() + " \u03bcs");
        }
        list.add("Buffer size", settings.getBufferSize());
        list.add("Trigger", settings.getTriggerMode());
        list.add("Control mode", settings.getControlMode());
        list.add("Image mode", settings.getImageOption());
    }

    @Override
    public boolean useReferencesWhenRecordingWithThisCamera() {
        // True for every option containing RAW in ImageOptionComboBox (RAW, RAW_BP, HSNR_RAW,
        // HSNR_RAW_BP) and false for BGSUB, RE and HSNR_RE.
        return settings.getImageOption().contains("RAW");
    }

    @Override
    public boolean takeDarkAfterMeasurement() {
        return settings.takeDarkAfterMeasurement();
    }

    @Override
    public CameraMode.CameraModeInputField createCameraModeField(Hardware.SettingsPanelCallback callback) {
        // Labels the shared camera-mode selector as Lens; the settings object supplies its entries
        // through listCameraModes.
        return new CameraMode.CameraModeInputField("Lens", "lenses", callback, settings);
    }

    public class SettingsPanel extends JPanel {
        public SettingsPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback) {
            setLayout(new GridBagLayout());

            // Created first because the camera-type field's change callback must be able to reload
            // it.
            final CameraMode.CameraModeInputField cameraModeField = createCameraModeField(callback);

            // Settings folder and camera type can only be changed while disconnected; a connected
            // camera just reloads its mode list.
            if (!isConnected()) {
                final CameraType.CameraTypeInputField cameraTypeField = new CameraType.CameraTypeInputField(callback, settings, cameraType -> {
                    // A new camera type makes the cached mode list stale, so it is cleared before
                    // the reload, which makes listCameraModes query TcpManager again.
                    settings.clearCameraModeList();
                    cameraModeField.reload();
                });

                // Reuse the settings folder of the first registered HySpex camera
                Camera firstHySpexOrNull = HardwareRegistry.getInstance().getCameras().stream()
                        .filter(first -> first.getDeviceName().equals(DEVICE_NAME)).findFirst().orElse(null);
                // The filter matches on device name only, so the instanceof check guards the cast;
                // a non-HySpexCamera with that name counts as no match.
                HySpexCamera firstHySpex = firstHySpexOrNull instanceof HySpexCamera ? (HySpexCamera) firstHySpexOrNull : null;
                // A later HySpex camera copies the first one's settings folder and shows it
                // read-only, so these cameras share one folder; only the first or only camera gets
                // an editable folder field.
                if (firstHySpex != null && firstHySpex.getId() != getId()) {
                    // setSettingsFile also calls clear, dropping the cached field of view, before
                    // the type field reloads from the copied folder.
                    settings.setSettingsFile(firstHySpex.getSettings().getSettingsFile());
                    cameraTypeField.reload(settings);

                    FileInputField.FolderInputField settingsPathField = new FileInputField.FolderInputField(this,
                        "Settings folder (from " + StringUtils.capitalize(StringHelper.numberToOrdinal(firstHySpex.getId())) + " camera)",
                        settings.getSettingsFile(), null, true, BreezeInputFieldHelper.Format.TwoRows);
                    settingsPathField.setEditable(false);
                    InputFieldHelper.addPanel(this, settingsPathField);
                } else {
                    InputFieldHelper.addPanel(this,
                            new FileInputField.FolderInputField(this, "Settings folder", settings.getSettingsFile(), event -> {
                                // A different folder can offer different camera types, so the type
                                // field reloads and the following tabs are told to rebuild.
                                settings.setSettingsFile(new FileFromAbsolutePath(event.getText()).fileOrNull());
                                cameraTypeField.reload(settings);
                                callback.reloadSubsequentTabs();
                            }, true, BreezeInputFieldHelper.Format.TwoRows) {
                                @Override
                                protected void customizeDialog(jopensaveDialog dialog) {
                                    // Adds a filter for .set files on top of the default filters,
                                    // plus an all-files entry.
                                    super.customizeDialog(dialog);
                                    dialog.addExtension("set", "Set files");
                                    dialog.addAllFiles();
                                }
                            });
                }

                InputFieldHelper.addPanel(this, cameraTypeField);
            } else {
                cameraModeField.reload();
            }

            InputFieldHelper.addPanel(this, cameraModeField);

            InputFieldHelper.addPanel(this,
                    new CalibratedReflectanceTargetInputField(frame, settings.getWhiteReferenceTargetFile(), event -> {
                        // Goes through the camera's setter, so the chosen path, converted by
                        // FileFromAbsolutePath, is stored in settings and later sent as
                        // ReferenceTargetFile.
                        setWhiteReferenceTargetFile(new FileFromAbsolutePath(event.getText()).fileOrNull());
                    }, BreezeInputFieldHelper.Format.TwoRows));

            InputFieldHelper.addPanel(this, new AdvancedPanel(frame, callback));

            InputFieldHelper.addBottomFillPanel(this);

            setOpaque(false);
        }

        /**
         * Collapsible section. Buffer, image, control and trigger options feed getArguments and
         * are editable only while disconnected; the ROI fields act on the camera itself and appear
         * only while connected.
         */
        private class AdvancedPanel extends CollapsePanel {
            public AdvancedPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback) {
                super("Advanced");

                // Buffer sizes and the three combo values are stored as soon as they change and
                // are read again by getArguments.
                if (!isConnected()) {
                    addPanel(new Camera.MirrorLineInputField(settings));
                    addPanel(new BreezeInputField.Number("Buffer size", settings.getBufferSize(), "", event -> {
                        settings.setBufferSize(event.getValueInt());
                    }));
                    addPanel(new BreezeInputField.Number("Buffer size (pre processing)", settings.getBufferPreProcessingSize(), "", event -> {
                        settings.setBufferPreProcessingSize(event.getValueInt());
                    }));
                    addPanel(new ImageOptionComboBox(settings.getImageOption(), settings::setImageOption));
                    addPanel(new ControlModeComboBox(settings.getControlMode(), settings::setControlMode));
                    addPanel(new TriggerComboBox(settings.getTriggerMode(), settings::setTriggerMode));
                }

                addPanel(new Camera.OffsetInputField(frame, HySpexCamera.this, callback));
                addPanel(new RgbBandsInputField(frame, settings.getRgbBands(), event -> {
                    settings.setRgbBands(event.getText());
                }));

                if (isConnected()) {
                    final String spectralRoi = settings.getSpectralRoi();
                    SpectralRoiInputField spectralRoiField = new SpectralRoiInputField(frame, HySpexCamera.this, roi -> {
                        // An empty entry keeps the current spectral ROI; the lambda returns what
                        // the camera reports after the set, so the field gets back the value
                        // actually applied.
                        String value = roi;
                        if (value.isEmpty()) {
                            value = settings.getSpectralRoi();
                        }
                        settings.setSpectralRoi(value);
                        callback.reloadInformation();
                        return settings.getSpectralRoi();
                    });
                    // A spectral ROI of exactly SPECTRAL_NOT_SUPPORTED disables the field; any
                    // other value leaves it enabled.
                    spectralRoiField.setEnabled(!spectralRoi.equals("SPECTRAL_NOT_SUPPORTED"));
                    addPanel(spectralRoiField);

                    final String spatialRoi = settings.getSpatialRoi();
                    SpatialRoiInputField spatialRoiField = new SpatialRoiInputField(spatialRoi, event -> {
                        settings.setSpatialRoi(event.getText());
                        callback.reloadInformation();
                    }, "Spatial region of interest with start value and size (example: 100;10)");
                    // The field is enabled only when the current spatial ROI starts with a digit,
                    // as in "100;10" (start 100, size 10); (?s) lets the dot match line breaks so
                    // the rest of the string can be anything.
                    spatialRoiField.setEnabled(Pattern.matches("(?s)^[0-9].*", spatialRoi));
                    addPanel(spatialRoiField, null, 250);
                }

                // On means HySpexCamera.getFieldOfView skips the camera-reported value and returns
                // the superclass one.
                addPanel(new BreezeCheckBoxInputField("Allow editing Field of view of connected camera", settings.canChangeView(), settings::setChangeView));
                // Defaults to checked because takeDarkAfterMeasurement defaults to true.
                addPanel(new BreezeCheckBoxInputField("Dark after record", settings.takeDarkAfterMeasurement(), "Take dark reference after recorded measurement", BreezeInputFieldHelper.Format.OneRow, settings::setTakeDarkAfterMeasurement));
            }
        }
    }

    /**
     * Settings stored in BreezeProperties under per-camera keys, plus two in-memory caches, the
     * mode list and the field of view, that are filled from TcpManager on first use.
     */
    public static class HySpexSettings extends RemoteCameraTypeSettingsWithRoi<HySpexSettings> implements CameraMode.CameraModeSettings {
        /**
         * Null means not loaded; listCameraModes fills it and clearCameraModeList resets it.
         */
        private CameraMode.CameraModeList cameraModeList = null;
        /**
         * Field of view read from the connected camera; null means not yet read, or dropped by
         * clear or changeCameraMode.
         */
        private FieldOfView fow;

        public HySpexSettings(RemoteCamera<HySpexSettings> camera) {
            super(camera);
        }

        public void setSettingsFile(File file) {
            BreezeProperties.getInstance().setCameraFile(camera, "setfile", file);
            // A new folder makes cached values stale, so clear runs right after storing it.
            clear();
        }

        public File getSettingsFile() {
            return BreezeProperties.getInstance().getCameraFile(camera, "setfile", DEFAULT_SETTINGS_PATH);
        }

        public void setFramesToAverage(int frames) {
            BreezeProperties.getInstance().setCameraProperty(camera, "framesToAverage", String.valueOf(frames));
        }

        public int getFramesToAverage() {
            // Defaults to 1 frame when never set.
            return BreezeProperties.getInstance().getCameraPropertyInt(camera, "framesToAverage", 1);
        }

        public String getImageOption() {
            // Defaults to RAW_BP, which contains RAW, so useReferencesWhenRecordingWithThisCamera
            // is true until another option is chosen.
            return BreezeProperties.getInstance().getCameraProperty(camera, "imageOption", "RAW_BP");
        }

        public void setImageOption(String value) {
            BreezeProperties.getInstance().setCameraProperty(camera, "imageOption", value);
        }

        public FieldOfView getFieldOfView() {
            // Reads from the camera only while connected and not cached; when disconnected with no
            // cache it returns null, and the camera then falls back to the superclass value.
            if (fow == null && camera.isConnected()) {
                String cameraProperty = TcpManager.getInstance().getCameraProperty(camera, "FieldOfView");
                // The property text is parsed as a float by RtDataFormat.toNumberFloat before
                // wrapping.
                fow = new FieldOfView(RtDataFormat.toNumberFloat(cameraProperty));
            }
            return fow;
        }


        @Override
        public void clear() {
            super.clear();

            // Clears the cached field of view in addition to whatever the superclass clears.
            fow = null;
        }

        public void setSpectralRoi(String roi) {
            // The ROI accessors forward to the camera itself rather than to stored properties.
            camera.setSpectralROI(roi);
        }

        public String getSpectralRoi() {
            return camera.getSpectralROI();
        }

        public void setSpatialRoi(String roi) {
            camera.setSpatialRoi(roi);
        }

        public String getSpatialRoi() {
            return camera.getSpatialRoi();
        }

        @Override
        public CameraMode.CameraModeList listCameraModes() {
            if (cameraModeList == null) {
                // The result depends on the camera type and the folder sent as SetFilePath, so
                // whoever changes either must call clearCameraModeList before the next read.
                cameraModeList = TcpManager.getInstance().getCameraModes(camera, getCameraType(), getListCameraNamesArguments());
            }
            return cameraModeList;
        }

        @Override
        public void clearCameraModeList() {
            cameraModeList = null;
        }

        @Override
        public void changeCameraMode(CameraMode mode) {
            // While connected, the mode id is sent to the camera and the cached field of view is
            // dropped so the next getFieldOfView reads it again; either way the choice is stored
            // for the current camera type.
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

        public boolean canChangeView() {
            // Defaults to false, so the camera-reported field of view is used unless the user
            // enables editing.
            return BreezeProperties.getInstance().getCameraPropertyBool(camera, "editFow", false);
        }

        public void setChangeView(boolean enabled) {
            BreezeProperties.getInstance().setCameraProperty(camera, "editFow", String.valueOf(enabled));
        }

        public boolean takeDarkAfterMeasurement() {
            // Defaults to true: a dark reference is taken after each recorded measurement unless
            // this is turned off.
            return BreezeProperties.getInstance().getCameraPropertyBool(camera, "darkAfter", true);
        }

        public void setTakeDarkAfterMeasurement(boolean enabled) {
            BreezeProperties.getInstance().setCameraProperty(camera, "darkAfter", String.valueOf(enabled));
        }

        public final void setBufferSize(int size) {
            BreezeProperties.getInstance().setCameraProperty(camera, "bufferSize", String.valueOf(size));
        }

        public final int getBufferSize() {
            // Defaults to 1024 when never set.
            return BreezeProperties.getInstance().getCameraPropertyInt(camera, "bufferSize", 1024);
        }

        public final void setBufferPreProcessingSize(int size) {
            BreezeProperties.getInstance().setCameraProperty(camera, "bufferPreProSize", String.valueOf(size));
        }

        public final int getBufferPreProcessingSize() {
            // Defaults to 128 when never set.
            return BreezeProperties.getInstance().getCameraPropertyInt(camera, "bufferPreProSize", 128);
        }

        public final String getControlMode() {
            // Defaults to disabled, the first entry in ControlModeComboBox.
            return BreezeProperties.getInstance().getCameraProperty(camera, "controlMode", "disabled");
        }

        public final void setControlMode(String value) {
            BreezeProperties.getInstance().setCameraProperty(camera, "controlMode", value);
        }

        public final String getTriggerMode() {
            // Defaults to default, the first entry in TriggerComboBox.
            return BreezeProperties.getInstance().getCameraProperty(camera, "triggerMode", "default");
        }

        public final void setTriggerMode(String value) {
            BreezeProperties.getInstance().setCameraProperty(camera, "triggerMode", value);
        }

        @Override
        protected List<Command.Argument> getListCameraNamesArguments() {
            // Mode listing only needs the settings folder, passed as SetFilePath; the list is
            // empty when the folder is null.
            List<Command.Argument> arguments = new ArrayList<>();
            File settingsFile = getSettingsFile();
            if (settingsFile != null) {
                arguments.add(new Command.Argument("SetFilePath", settingsFile.getAbsolutePath()));
            }
            return arguments;
        }

        @Override
        public List<Command.Argument> getArguments() {
            // Appends this camera's values to the superclass list, so that list must be mutable;
            // the optional folder and reference file are skipped when null.
            List<Command.Argument> arguments = super.getArguments();
            arguments.add(new Command.Argument("FramesToAverage", getFramesToAverage()));
            arguments.add(new Command.Argument("LensId", getCameraMode().getId()));
            File settingsFile = getSettingsFile();
            if (settingsFile != null) {
                arguments.add(new Command.Argument("SetFilePath", settingsFile.getAbsolutePath()));
            }
            File whiteReferenceTargetFile = getWhiteReferenceTargetFile();
            if (whiteReferenceTargetFile != null) {
                // The reference target goes in as a File object, while SetFilePath goes in as a
                // path string.
                arguments.add(new Command.Argument("ReferenceTargetFile", whiteReferenceTargetFile.getAbsoluteFile()));
            }
            arguments.add(new Command.Argument("BufferSize", getBufferSize()));
            arguments.add(new Command.Argument("BufferSizePreProcessing", getBufferPreProcessingSize()));

            arguments.add(new Command.Argument("ImageOption", getImageOption()));
            // MotorType comes from the registry's sample mover, not from these settings.
            arguments.add(new Command.Argument("MotorType", HardwareRegistry.getInstance().getSampleMoverType().getType()));
            arguments.add(new Command.Argument("ControlMode", getControlMode()));
            arguments.add(new Command.Argument("Trigger", getTriggerMode()));
            return arguments;
        }
    }

    /**
     * File field for choosing a calibrated reflectance target; the constructors differ in label,
     * starting text and whether a selection listener is attached.
     */
    public static class CalibratedReflectanceTargetInputField extends FileInputField {
        public CalibratedReflectanceTargetInputField(Component component, File reflectanceTargetFile, TextActionEvent.TextActionListener onFileSelected, BreezeInputFieldHelper.Format format) {
            // FilePathString turns the given file into the text shown at start.
            super(component, "Calibrated reflectance target", new FilePathString(reflectanceTargetFile).toString(), onFileSelected, true, format);
        }

        public CalibratedReflectanceTargetInputField(Component component) {
            this(component, "Calibrated reflectance target (optional)");
        }

        public CalibratedReflectanceTargetInputField(Component component, String description) {
            super(component, description, (File) null, null);
        }

        public CalibratedReflectanceTargetInputField(Component component, String description, BreezeInputFieldHelper.Format format) {
            super(component, description, "", null, true, format);
        }

        @Override
        protected void customizeDialog(jopensaveDialog dialog) {
            // Does not call super.customizeDialog, so the chooser offers only txt, csv,
            // all-supported and all-files filters.
            dialog.addExtension("txt", "Text format");
            dialog.addExtension("csv", "CSV format");
            dialog.addAllSupported();
            dialog.addAllFiles();
        }

        /**
         * Shows only the file name while unfocused and the full path while focused or browsing;
         * the field file remembers the selection so the full path can be put back.
         */
        public static class CalibratedReflectanceTargetWithFocusInputField extends CalibratedReflectanceTargetInputField {
            private final BreezeTextFieldEmptyText textField;
            /**
             * Last file read by setFileName; while null, setFullpath leaves the text unchanged.
             */
            private File file;

            public CalibratedReflectanceTargetWithFocusInputField(Component component, File reflectanceTargetFile, TextActionEvent.TextActionListener onFileSelected, BreezeInputFieldHelper.Format format) {
                super(component, reflectanceTargetFile, onFileSelected, format);

                getBrowseButton().setToolTipText("Select calibrated reflectance target file");
                getInputField().setDescription("Cal. reflectance target");

                // Show the full path while editing and only the file name otherwise
                textField = getTextField().getTextField();
                textField.addFocusListener(new FocusAdapter() {
                    @Override
                    public void focusGained(FocusEvent e) {
                        setFullpath();
                    }

                    @Override
                    public void focusLost(FocusEvent e) {
                        setFileName();
                    }
                });

                // Starts in the unfocused state, showing only the name.
                setFileName();
            }

            @Override
            protected boolean useIcon() {
                return true;
            }

            @Override
            protected void onBrowse() {
                // Browsing shows the full path, the same as gaining focus.
                setFullpath();
            }

            @Override
            protected void onFileSelected() {
                // After a selection the display goes back to the short name and the remembered
                // file is refreshed.
                setFileName();
            }

            private void setFullpath() {
                if (file != null) {
                    textField.setText(file.getAbsolutePath());
                    textField.selectAll();
                }
            }

            private void setFileName() {
                // Reads the field's current file before the text is replaced by its name; the
                // tooltip keeps the full path, or is empty when there is no file.
                file = getFile();
                getInputField().setToolTipText(FileHelper.getAbsolutePathOrEmpty(file));
                textField.setText(FileHelper.getFileName(file));
            }
        }
    }

    /**
     * Fixed list of image options; the chosen string is stored as is and later sent as
     * ImageOption.
     */
    public static class ImageOptionComboBox extends BreezeComboBoxInputField<String> {

        public ImageOptionComboBox(String selected, BreezeComboBoxInputField.SelectionChangedListener<String> listener) {
            super("Image option", " ", BreezeInputFieldHelper.Format.OneRow);

            String[] options = {
                    "RAW",
                    "BGSUB",
                    "RE",
                    "RAW_BP",
                    "HSNR_RAW",
                    "HSNR_RE",
                    "HSNR_RAW_BP"
            };
            for (String option : options) {
                addItem(option);
            }

            // The selection is set before the listener is attached, so the initial value reaches
            // no listener.
            setSelectedItem(selected);
            setChangedListener(listener);
        }
    }

    public static class ControlModeComboBox extends BreezeComboBoxInputField<String> {

        public ControlModeComboBox(String selected, BreezeComboBoxInputField.SelectionChangedListener<String> listener) {
            super("Control mode", " ", BreezeInputFieldHelper.Format.OneRow);

            String[] options = {
                    "disabled",
                    "master",
                    "slave"
            };
            for (String option : options) {
                addItem(option);
            }

            // Unlike ImageOptionComboBox, entries are displayed through FormatStringCellRenderer,
            // while the lowercase strings remain the stored values.
            setRenderer(new BreezeComboBox.FormatStringCellRenderer());
            setSelectedItem(selected);
            setChangedListener(listener);
        }
    }

    /**
     * Same pattern as ControlModeComboBox; the chosen string is sent as Trigger in getArguments.
     */
    public static class TriggerComboBox extends BreezeComboBoxInputField<String> {

        public TriggerComboBox(String selected, BreezeComboBoxInputField.SelectionChangedListener<String> listener) {
            super("Trigger mode", " ", BreezeInputFieldHelper.Format.OneRow);

            String[] options = {
                    "default",
                    "internal",
                    "external"
            };
            for (String option : options) {
                addItem(option);
            }

            setRenderer(new BreezeComboBox.FormatStringCellRenderer());
            setSelectedItem(selected);
            setChangedListener(listener);
        }
    }
}
