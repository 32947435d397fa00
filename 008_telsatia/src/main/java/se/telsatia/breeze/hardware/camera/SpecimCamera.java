/*
 * Configures a camera reached through a remote TCP command layer. Its settings are stored per
 * camera type through BreezeProperties, and getArguments turns them into Command arguments. The
 * nested settings class holds one cached value, a Binning parsed lazily from the remote "Binnings"
 * property and dropped by clear. Changing the calibration or bad-pixel file also clears the
 * camera's remote settings. A Swing panel edits these values; the camera type selector and most
 * fields appear only while the camera is disconnected, and the file and shutter fields are
 * refreshed when the type changes. The information list shows the calibration file, bad-pixel
 * file, binning (development only) and temperature.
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

/**
 * The type parameter ties the base class to the inner settings type. createSettings supplies that
 * settings instance, and the rest of the class reaches it through the inherited settings field.
 */
public class SpecimCamera extends RemoteCamera<SpecimCamera.SpecSensorSettings> {

    @Override
    protected SpecSensorSettings createSettings() {
        // Passes this camera as owner. The inner class also captures SpecimCamera.this, which
        // every property lookup uses together with the current camera type.
        return new SpecSensorSettings(this);
    }

    @Override
    public boolean hasShutter() {
        return settings.hasShutter();
    }

    @Override
    public MaxSignal getMaxSignal() {
        // Cameras whose type id is exactly "SWIR with NI" report a fixed maximum signal of 16383;
        // every other type gets the base class value.
        if (isOldSwirCamera()) {
            return new MaxSignal(16383.0F);
        }
        return super.getMaxSignal();
    }

    private boolean isOldSwirCamera() {
        // The id comparison uses equals, so any other spelling or case falls through to the
        // default maximum signal.
        return settings.getCameraType().getId().equals("SWIR with NI");
    }

    @Override
    public SettingsPanel getCameraSettingsPanel(BreezeFrame breezeFrame, Hardware.SettingsPanelCallback reloadCamera) {
        return new SettingsPanel(breezeFrame, reloadCamera);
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
        // Parses the stored comma-separated band list. Any non-empty result wins; an empty one,
        // for example when nothing was entered, falls back to the base class bands.
        RgbBands bands = RgbBands.fromCommaSeparatedString(settings.getRgbBands());
        if (bands.size() > 0) {
            return bands;
        }

        return super.getRgbBands();
    }

    @Override
    public boolean isTemperature() {
        return settings.isTemperature();
    }

    @Override
    public void add(InformationPanel.InformationList list) {
        super.add(list);
        // getFilePath returns an empty string when no file is set, but throws when a configured
        // file no longer exists, so the list stops at this point in that case.
        String filePath = settings.getFilePath();
        File badPixelsFile = settings.getBadPixelsFile();
        // Null and empty paths both show as N/A.
        list.add("Calibration file", filePath != null && !filePath.isEmpty() ? filePath : "N/A");
        list.add("Bad pixel file", badPixelsFile != null ? badPixelsFile.getAbsolutePath() : "N/A");
        if (BreezeFrame.development) {
            list.add("Binning", settings.binning().toString());
        }
        // Uses the same per-type flag that is sent as the Temperature argument.
        if (settings.isTemperature()) {
            list.add("Temperature", getTemperature().toString());
        }
    }

    
    /**
     * Non-static so that each accessor can key its property on the enclosing camera and its
     * current camera type; switching type therefore switches every value read here.
     */
    public class SpecSensorSettings extends RemoteCameraTypeSettings<SpecSensorSettings> {
        /**
         * Holds the cached parse of the remote Binnings property. It is null until first requested
         * and becomes null again after clear.
         */
        private Binning binning;

        public SpecSensorSettings(RemoteCamera<SpecSensorSettings> camera) {
            super(camera);
        }

        @Override
        public void clear() {
            super.clear();
            // Dropping the cache makes binning() reparse the remote property on its next call.
            binning = null;
        }

        public Binning binning() {
            // Builds the Binning once. When the remote property is null or empty, nothing is
            // cached and null is returned, so the next call asks again.
            if (binning == null) {
                String binnings = SpecimCamera.this.remoteSettings.getCameraProperty("Binnings");
                if (binnings != null && !binnings.isEmpty()) {
                    binning = new Binning(binnings);
                }
            }
            return binning;
        }

        public boolean hasShutter() {
            // Defaults to true when no value is stored for the camera type.
            return BreezeProperties.getInstance().getCameraTypePropertyBool(SpecimCamera.this, getCameraType(), "shutter", true);
        }

        public void setShutter(boolean value) {
            BreezeProperties.getInstance().setCameraTypeProperty(SpecimCamera.this, getCameraType(), "shutter", Boolean.toString(value));
        }

        @SneakyThrows
        public String getFilePath() {
            // Without a configured file the result is an empty string. A configured path that
            // doesn't exist throws FileNotFoundException unchecked through SneakyThrows, so
            // callers such as getArguments and add need no throws clause but still see it.
            File file = getFile();
            if (file == null) {
                return "";
            }
            if (!file.exists()) {
                throw new FileNotFoundException("Calibration file path is invalid: " + file.getAbsolutePath());
            }

            return file.getAbsolutePath();
        }

        public File getFile() {
            return BreezeProperties.getInstance().getCameraTypeFile(SpecimCamera.this, getCameraType(), "scpFile");
        }

        public void setFile(File file) {
            BreezeProperties.getInstance().setCameraTypeFile(SpecimCamera.this, getCameraType(), "scpFile", file);
            // Storing a new calibration file clears the camera's remote settings, as a bad-pixel
            // change does below.
            camera.remoteSettings.clear();
        }

        public File getBadPixelsFile() {
            return BreezeProperties.getInstance().getCameraTypeFile(SpecimCamera.this, getCameraType(), "badPixelsFile");
        }

        public void setBadPixelsFile(File file) {
            BreezeProperties.getInstance().setCameraTypeFile(SpecimCamera.this, getCameraType(), "badPixelsFile", file);
            camera.remoteSettings.clear();
        }

        public int getMaxLag() {
            // Defaults to 0 when nothing is stored.
            return BreezeProperties.getInstance().getCameraTypePropertyInt(SpecimCamera.this, getCameraType(), "maxLag", 0);
        }

        public void setMaxLag(int value) {
            BreezeProperties.getInstance().setCameraTypeProperty(SpecimCamera.this, getCameraType(), "maxLag", String.valueOf(value));
        }

        public File getPlaybackFile() {
            return null;
        }

        public boolean isDataCallback() {
            // Defaults to true, unlike the temperature flag, which defaults to false.
            return BreezeProperties.getInstance().getCameraTypePropertyBool(SpecimCamera.this, getCameraType(), "dataCallback", true);
        }

        public void setDataCallback(boolean value) {
            BreezeProperties.getInstance().setCameraTypeProperty(SpecimCamera.this, getCameraType(), "dataCallback", String.valueOf(value));
        }

        public boolean isTemperature() {
            return BreezeProperties.getInstance().getCameraTypePropertyBool(SpecimCamera.this, getCameraType(), "temperature", false);
        }

        public void setTemperature(boolean value) {
            BreezeProperties.getInstance().setCameraTypeProperty(SpecimCamera.this, getCameraType(), "temperature", String.valueOf(value));
        }

        @Override
        public List<Command.Argument> getArguments() {
            // Appends to the list returned by the base class, so that list must be mutable.
            List<Command.Argument> arguments = super.getArguments();

            // If the stored calibration file is missing, argument building fails here; with no
            // file, an empty string is sent.
            arguments.add(new Command.Argument("ScpFilePath", getFilePath()));
            // When no bad-pixel file is set, the argument carries null.
            arguments.add(new Command.Argument("BpFilePath", getBadPixelsFile() != null ? getBadPixelsFile().getAbsolutePath() : null));
            arguments.add(new Command.Argument("DataCallback", isDataCallback()));
            // Delayed is always sent as false, whatever the settings hold.
            arguments.add(new Command.Argument("Delayed", false));
            arguments.add(new Command.Argument("Temperature", isTemperature()));

            File file = getPlaybackFile();
            if (file != null) {
                arguments.add(new Command.Argument("PlaybackFile", file));
            }
            return arguments;
        }
    }

    /**
     * Connection state at construction decides which fields are built, so the panel keeps that
     * layout until it is rebuilt.
     */
    public class SettingsPanel extends JPanel {
        private final AdvancedPanel advancedPanel;

        public SettingsPanel(BreezeFrame breezeFrame, Hardware.SettingsPanelCallback reloadCamera) {
            setLayout(new GridBagLayout());

            // Must be assigned before the type field is built, because that field's lambda calls
            // advancedPanel.typeChanged.
            advancedPanel = new AdvancedPanel(breezeFrame, reloadCamera);
            
            // When disconnected, the panel offers the type selector. When connected, it shows the
            // remote-settings warnings instead.
            if (!isConnected()) {
                CameraType.CameraTypeInputField cameraTypeField = new CameraType.CameraTypeInputField(reloadCamera, settings, ct-> advancedPanel.typeChanged());
                InputFieldHelper.addPanel(this, cameraTypeField);
            }

            if (isConnected()) {
                InputFieldHelper.addWarningsPanel(this, remoteSettings);
            }
            InputFieldHelper.addPanel(this, advancedPanel);

            InputFieldHelper.addBottomFillPanel(this);
            setOpaque(false);
        }

        private class AdvancedPanel extends CollapsePanel {
            /**
             * These three stay null when the panel is built while connected, which is why
             * typeChanged checks each before use.
             */
            private BreezeCheckBoxInputField shutterCheckBox;
            private CalibrationFileInputFile calibrationFileInputFile;
            private BadPixelsFileInputFile badPixelsFileInputFile;

            public AdvancedPanel(BreezeFrame breezeFrame, Hardware.SettingsPanelCallback reloadCamera) {
                super("Advanced");

                if (!isConnected()) {
                    addPanel(new Camera.MirrorLineInputField(settings));
                    addPanel(shutterCheckBox = new BreezeCheckBoxInputField("Shutter available for camera type", settings.hasShutter(), settings::setShutter));
                    addPanel(new BreezeCheckBoxInputField("Use data callback", settings.isDataCallback(), settings::setDataCallback));
                    addPanel(new BreezeCheckBoxInputField("Use temperature sensor", settings.isTemperature(), settings::setTemperature));
                    // The field text goes through FileFromAbsolutePath, and fileOrNull may yield
                    // null, which stores no calibration file and clears the remote settings.
                    addPanel(calibrationFileInputFile = new CalibrationFileInputFile(breezeFrame, settings.getFile(), e -> settings.setFile(new FileFromAbsolutePath(e.getText()).fileOrNull())));
                    addPanel(badPixelsFileInputFile = new BadPixelsFileInputFile(breezeFrame, settings.getBadPixelsFile(), e -> settings.setBadPixelsFile(new FileFromAbsolutePath(e.getText()).fileOrNull())));
                    // Max lag is stored as an integer taken from the number field.
                    addPanel(new BreezeInputField.Number("Max lag", settings.getMaxLag(), ""), event -> settings.setMaxLag(event.getValueInt()));
                    addPanel(new RgbBandsInputField(breezeFrame, settings.getRgbBands(), event -> settings.setRgbBands(event.getText())));
                }
                // The offset field is added whether or not the camera is connected.
                addPanel(new Camera.OffsetInputField(breezeFrame, SpecimCamera.this, reloadCamera));
            }

            /**
             * Runs after the camera type changes. The file paths and the shutter flag are stored
             * per type, so the fields reread them from settings.
             */
            public void typeChanged() {
                if (calibrationFileInputFile != null) {
                    calibrationFileInputFile.setFile(settings.getFile());
                }
                if (badPixelsFileInputFile != null) {
                    badPixelsFileInputFile.setFile(settings.getBadPixelsFile());
                }

                if (shutterCheckBox != null) {
                    shutterCheckBox.setSelected(settings.hasShutter());
                }
            }
            /**
             * Static nested so it holds no panel reference. It limits the file chooser to .scp
             * calibration packs.
             */
            private static class CalibrationFileInputFile extends FileInputField {
                public CalibrationFileInputFile(Component component, File file, TextActionEvent.TextActionListener onChange) {
                    super(component, "Calibration file", file, onChange, true);
                }

                @Override
                protected void customizeDialog(jopensaveDialog dialog) {
                    dialog.addExtension("scp", "Specim calibration pack file (*.scp)");
                }
            }
        }

        /**
         * Limits the file chooser to .bpr bad-pixel files, in the same way as the calibration
         * field.
         */
        public static class BadPixelsFileInputFile extends FileInputField {
            public BadPixelsFileInputFile(Component component, File file, TextActionEvent.TextActionListener onChange) {
                super(component, "Bad pixels file", file, onChange, true);
            }

            @Override
            protected void customizeDialog(jopensaveDialog dialog) {
                dialog.addExtension("bpr", "Specim bad pixels raw file (*.bpr)");
            }
        }
    }
}
