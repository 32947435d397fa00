/*
 * Models a remote camera whose per-camera-type settings are kept in BreezeProperties: calibration
 * file, bad-pixels file, shutter flag, data callback, temperature sensor, max lag and RGB bands.
 * Binning is parsed lazily from the remote "Binnings" property and cached until clear().
 * getArguments turns the stored values into command arguments; changing either file clears the
 * camera's remote settings. The Swing panel shows a type selector when disconnected or remote
 * warnings when connected, plus a collapsible advanced section that is refreshed when the type
 * changes.
 */
package se.telsatia.breeze.hardware.camera;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import javax.swing.JPanel;

import lombok.SneakyThrows;
import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.FileInputField;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.component.RgbBandsInputField;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.util.FileFromAbsolutePath;
import se.telsatia.breeze.util.type.Binning;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class SpecimCamera extends RemoteCamera<SpecimCamera.SpecSensorSettings> {

    @Override
    protected SpecSensorSettings createSettings() {
        return new SpecSensorSettings(this);
    }

    @Override
    public boolean hasShutter() {
        return settings.hasShutter();
    }

    @Override
    public MaxSignal getMaxSignal() {
        // Only the type named exactly "SWIR with NI" gets the fixed ceiling of 16383; every other
        // type uses the base class value.
        if (isOldSwirCamera()) {
            return new MaxSignal(16383);
        }

        return super.getMaxSignal();
    }

    private boolean isOldSwirCamera() {
        return settings.getCameraType().getName().equals("SWIR with NI");
    }

    @Override
    public SettingsPanel getCameraSettingsPanel(BreezeFrame frame, Hardware.SettingsPanelCallback callback) {
        return new SettingsPanel(frame, callback);
    }

    @Override
    public String toString() {
        return "Specim LUMO SDK";
    }

    @Override
    public String getXmlNodeName() {
        return "SpecSensor";
    }

    @Override
    public String getDeviceName() {
        return "SpecimCamera";
    }

    @Override
    public RgbBands getRgbBands() {
        // The stored comma-separated string is parsed on each call. When the parse yields no
        // bands, for instance when nothing is configured, the base class bands are returned
        // instead.
        RgbBands bands = RgbBands.fromCommaSeparatedString(settings.getRgbBands());
        if (bands.size() > 0) {
            return bands;
        }
        return super.getRgbBands();
    }

    @Override
    public void add(InformationPanel.InformationList list) {
        super.add(list);

        // getFilePath throws FileNotFoundException, via SneakyThrows, when a configured
        // calibration file no longer exists. Building this list then fails with that exception
        // instead of showing N/A.
        String calibrationFilePath = settings.getFilePath();
        File badPixelFile = settings.getBadPixelsFile();
        // getFilePath returns an empty string when no file is configured, so the empty check is
        // what produces N/A in that case.
        list.add("Calibration file", (calibrationFilePath != null && !calibrationFilePath.isEmpty()) ? calibrationFilePath : "N/A");
        list.add("Bad pixel file", badPixelFile != null ? badPixelFile.getAbsolutePath() : "N/A");

        // Binning is listed only in development mode.
        if (BreezeFrame.development) {
            list.add("Binning", settings.binning().toString());
        }

        if (settings.isTemperature()) {
            list.add("Temperature", getTemperature().toString());
        }
    }

    public class SpecSensorSettings extends RemoteCameraTypeSettings<SpecSensorSettings> {
        /**
         * A null value means "not loaded yet". It is filled by binning() and reset by clear().
         */
        private Binning binning;

        public SpecSensorSettings(final RemoteCamera<SpecSensorSettings> camera) {
            super(camera);
        }

        @Override
        public void clear() {
            super.clear();
            binning = null;
        }

        public Binning binning() {
            // If the remote property is missing or empty, the field stays null and the remote
            // settings are queried again on the next call.
            if (binning == null) {
                String binningsProperty = SpecimCamera.this.remoteSettings.getCameraProperty("Binnings");
                if (binningsProperty != null && !binningsProperty.isEmpty()) {
                    binning = new Binning(binningsProperty);
                }
            }
            return binning;
        }

        public boolean hasShutter() {
            return BreezeProperties.getInstance().getCameraTypePropertyBool(SpecimCamera.this, getCameraType(), "shutter", true);
        }

        public void setShutter(boolean value) {
            BreezeProperties.getInstance().setCameraTypeProperty(SpecimCamera.this, getCameraType(), "shutter", Boolean.toString(value));
        }

        /**
         * SneakyThrows lets the checked FileNotFoundException escape without a throws clause.
         * Callers such as add() and getArguments() therefore receive it unchecked.
         */
        @SneakyThrows
        public String getFilePath() {
            File f = getFile();
            if (f == null) {
                return "";
            }

            if (!f.exists()) {
                throw new FileNotFoundException("Calibration file path is invalid: " + f.getAbsolutePath());
            }
            return f.getAbsolutePath();
        }

        public File getFile() {
            return BreezeProperties.getInstance().getCameraTypeFile(SpecimCamera.this, getCameraType(), "scpFile");
        }

        public void setFile(File value) {
            BreezeProperties.getInstance().setCameraTypeFile(SpecimCamera.this, getCameraType(), "scpFile", value);

            // The new path is stored first, then the camera's remote settings are cleared. The
            // binning cached in this object is reset only by clear(), not here.
            camera.remoteSettings.clear();
        }

        public File getBadPixelsFile() {
            return BreezeProperties.getInstance().getCameraTypeFile(SpecimCamera.this, getCameraType(), "badPixelsFile");
        }

        public void setBadPixelsFile(File value) {
            BreezeProperties.getInstance().setCameraTypeFile(SpecimCamera.this, getCameraType(), "badPixelsFile",
                    value);

            // Same order as setFile: persist the new path, then clear the remote settings.
            camera.remoteSettings.clear();
        }

        public int getMaxLag() {
            return BreezeProperties.getInstance().getCameraTypePropertyInt(SpecimCamera.this, getCameraType(), "maxLag",
                    0);
        }

        public void setMaxLag(int value) {
            BreezeProperties.getInstance().setCameraTypeProperty(SpecimCamera.this, getCameraType(), "maxLag",
                    String.valueOf(value));
        }

        public File getPlaybackFile() {
            // Always null here, so getArguments never adds a PlaybackFile argument from this
            // class.
            return null;
        }

        public boolean isDataCallback() {
            return BreezeProperties.getInstance()
                    .getCameraTypePropertyBool(SpecimCamera.this, getCameraType(), "dataCallback", false);
        }

        public void setDataCallback(boolean value) {
            BreezeProperties.getInstance()
                    .setCameraTypeProperty(SpecimCamera.this, getCameraType(), "dataCallback", String.valueOf(value));
        }

        public boolean isTemperature() {
            return BreezeProperties.getInstance()
                    .getCameraTypePropertyBool(SpecimCamera.this, getCameraType(), "temperature", false);
        }

        public void setTemperature(boolean value) {
            BreezeProperties.getInstance()
                    .setCameraTypeProperty(SpecimCamera.this, getCameraType(), "temperature", String.valueOf(value));
        }

        @Override
        public List<Command.Argument> getArguments() {
            // ScpFilePath is an empty string when no calibration file is set, and the call throws
            // if the configured file is missing. BpFilePath is null without a bad-pixels file, and
            // Delayed is always false. The call order matters: an exception from getFilePath stops
            // the list before any later argument is added.
            List<Command.Argument> arguments = super.getArguments();
            arguments.add(new Command.Argument("ScpFilePath", getFilePath()));
            arguments.add(new Command.Argument("BpFilePath",
                    getBadPixelsFile() == null
                            ? null
                            : getBadPixelsFile().getAbsolutePath()));
            arguments.add(new Command.Argument("DataCallback", isDataCallback()));
            arguments.add(new Command.Argument("Delayed", false));
            arguments.add(new Command.Argument("Temperature", isTemperature()));
            File playbackFile = getPlaybackFile();
            // The playback argument is added only for a non-null file.
            if (playbackFile != null) {
                arguments.add(new Command.Argument("PlaybackFile", playbackFile));
            }
            return arguments;
        }
    }

    public class SettingsPanel extends JPanel {

        private final AdvancedPanel advancedPanel;

        public SettingsPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback) {
            setLayout(new GridBagLayout());
            // The advanced panel is created before the type field, whose change listener calls
            // advancedPanel.typeChanged().
            advancedPanel = new AdvancedPanel(frame, callback);
            // A disconnected camera gets the type selector and a connected one gets the warnings
            // panel; the advanced panel and the bottom filler are added in both cases.
            if (!isConnected()) {
                InputFieldHelper.addPanel(this,
                        new CameraType.CameraTypeInputField(callback, settings, e -> advancedPanel.typeChanged()));
            }
            if (isConnected()) {
                InputFieldHelper.addWarningsPanel(this, remoteSettings);
            }
            InputFieldHelper.addPanel(this, advancedPanel);
            InputFieldHelper.addBottomFillPanel(this);
            setOpaque(false);
        }

        /**
         * When connected, only the offset field is added. The shutter and file field references
         * then stay null, which is why typeChanged checks each one.
         */
        private class AdvancedPanel extends CollapsePanel {
            private BreezeCheckBoxInputField shutterCheckBox;
            private CalibrationFileInputFile calibrationFileInputFile;
            private BadPixelsFileInputFile badPixelsFileInputFile;

            public AdvancedPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback) {
                super("Advanced");

                if (!isConnected()) {
                    addPanel(new Camera.MirrorLineInputField(settings));
                    addPanel(shutterCheckBox = new BreezeCheckBoxInputField("Shutter available for camera type",
                            settings.hasShutter(), settings::setShutter));
                    addPanel(new BreezeCheckBoxInputField("Use data callback",
                            settings.isDataCallback(), settings::setDataCallback));
                    addPanel(new BreezeCheckBoxInputField("Use temperature sensor",
                            settings.isTemperature(), settings::setTemperature));
                    addPanel(calibrationFileInputFile = new CalibrationFileInputFile(frame,
                        settings.getFile(), e -> settings.setFile(new FileFromAbsolutePath(e.getText()).fileOrNull())));
                    addPanel(badPixelsFileInputFile = new BadPixelsFileInputFile(frame,
                            settings.getBadPixelsFile(), e -> settings.setBadPixelsFile(new FileFromAbsolutePath(e.getText()).fileOrNull())));
                    addPanel(new BreezeInputField.Number("Max lag", settings.getMaxLag(),
                            ""), e -> settings.setMaxLag(e.getValueInt()));
                    addPanel(
                            new RgbBandsInputField(frame, settings.getRgbBands(), e -> settings.setRgbBands(e.getText())));
                }
                addPanel(new Camera.OffsetInputField(frame, SpecimCamera.this, callback));
            }

            /**
             * Values are stored per camera type, so after a type switch this reloads the
             * calibration file, the bad-pixels file and the shutter flag for the new type. Null
             * checks skip fields that were never built because the camera is connected.
             */
            public void typeChanged() {
                if (calibrationFileInputFile != null) calibrationFileInputFile.setFile(settings.getFile());
                if (badPixelsFileInputFile != null) badPixelsFileInputFile.setFile(settings.getBadPixelsFile());
                if (shutterCheckBox != null) shutterCheckBox.setSelected(settings.hasShutter());
            }

            /**
             * Adds a calibration-pack extension filter (*.scp) to the file chooser.
             */
            private static class CalibrationFileInputFile extends FileInputField {
                public CalibrationFileInputFile(Component parent, File file, TextActionEvent.TextActionListener listener) {
                    super(parent, "Calibration file", file,
                            listener, true);
                }

                @Override
                protected void customizeDialog(jopensaveDialog dialog) {
                    dialog.addExtension("scp", "Specim calibration pack file (*.scp)");
                }
            }
        }
        /**
         * Adds a raw bad-pixels extension filter (*.bpr) to the file chooser.
         */
        public static class BadPixelsFileInputFile extends FileInputField {
            public BadPixelsFileInputFile(Component parent, File file, TextActionEvent.TextActionListener listener) {
                super(parent, "Bad pixels file", file,
                        listener, true);
            }

            @Override
            protected void customizeDialog(jopensaveDialog dialog) {
                dialog.addExtension("bpr", "Specim bad pixels raw file (*.bpr)");
            }
        }
    }
}
