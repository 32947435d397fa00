/*
 * Sets up a remote line-profiler camera from a JSON settings file, an external-trigger flag and a
 * maximum signal, all kept in BreezeProperties. The inner panel builds editing fields only while
 * the camera is disconnected, and once it is connected it shows only the warnings for
 * remoteSettings. The static settings class reads each value from the property store on every
 * call, so nothing is cached. It packs those values into command arguments for the remote side,
 * and it sends just the settings file when camera names are listed. Frame rate, field of view and
 * integration time are reported as fixed, and references are not used when recording.
 */
package se.telsatia.breeze.hardware.camera.hyspex;

import java.awt.GridBagLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.FileInputField;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.camera.CameraType;
import se.telsatia.breeze.hardware.camera.RemoteCamera;
import se.telsatia.breeze.hardware.camera.RemoteCameraTypeSettings;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.util.FileFromAbsolutePath;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class HySpexLineProfiler extends RemoteCamera<HySpexLineProfiler.HySpexLineProfilerSettings> {

    public class HySpexLineProfilerSettingsPanel extends JPanel {

        public HySpexLineProfilerSettingsPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback) {
            setLayout(new GridBagLayout());

            // Input fields are built only when not connected, and a connected camera gets only the
            // warnings panel below.
            if (!isConnected()) {
                CameraType.CameraTypeInputField type = new CameraType.CameraTypeInputField(callback, settings);
                InputFieldHelper.addPanel(this, type);
                InputFieldHelper.addPanel(this,
                        new FileInputField(frame, "HySpex Telops settings file *.json", settings.getSettingsFile(), l -> {
                            // Text that does not resolve to a file is stored as null through
                            // fileOrNull, and the type field is then reloaded from settings so it
                            // sees the changed file.
                            settings.setSettingsFile(new FileFromAbsolutePath(l.getText()).fileOrNull());
                            type.reload(settings);
                        }, true, BreezeInputFieldHelper.Format.TwoRows) {

                            @Override
                            protected void customizeDialog(jopensaveDialog dialog) {
                                // Limits the chooser to the json extension, which matches the
                                // format of the settings file.
                                dialog.addExtension(new String[]{"json"}, "HySpex Line Profiler *.json", (byte) 0x0,
                                        null);
                            }
                        });
                InputFieldHelper.addPanel(this, new BreezeCheckBoxInputField("Use external trigger", settings.isExternalTrigger(), settings::setExternalTrigger));
                // The setter takes the whole text event and does the float conversion itself.
                InputFieldHelper.addPanel(this, new BreezeInputField.Number("Max signal", settings.getMaxSignal(), " ", settings::setMaxSignal));
            }
            // The connection state is checked a second time instead of using else, so if it stays
            // unchanged exactly one of the two blocks runs.
            if (isConnected()) {
                InputFieldHelper.addWarningsPanel(this, remoteSettings);
            }

            setOpaque(false);
        }
    }

    @Override
    protected HySpexLineProfilerSettings createSettings() {
        return new HySpexLineProfilerSettings(this);
    }

    @Override
    public JComponent getCameraSettingsPanel(BreezeFrame frame, Hardware.SettingsPanelCallback callback) {
        return new HySpexLineProfilerSettingsPanel(frame, callback);
    }

    @Override
    public boolean hasShutter() {
        return true;
    }

    @Override
    public String getDeviceName() {
        return "HySpexLineProfiler";
    }

    @Override
    public void add(InformationPanel.InformationList info) {
        super.add(info);
        // Adds the settings file after the entries that the base class lists.
        info.add("Settings file", settings.getSettingsFile());
    }

    @Override
    public boolean isFrameRateFixed() {
        return true;
    }

    @Override
    public boolean isFieldOfViewFixed() {
        return true;
    }

    @Override
    public boolean isIntegrationTimeFixed() {
        return true;
    }

    @Override
    public String toString() {
        return "HySpex Line Profiler";
    }
    
    @Override
    public boolean useReferencesWhenRecordingWithThisCamera() {
        return false;
    }

    public static class HySpexLineProfilerSettings extends RemoteCameraTypeSettings<HySpexLineProfilerSettings> {

        public HySpexLineProfilerSettings(RemoteCamera<HySpexLineProfilerSettings> camera) {
            super(camera);
        }

        @Override
        public String toString() {
            return "HySpexLineProfilerSettings";
        }

        public File getSettingsFile() {
            // Defaults to hyspex_lineprofiler.json inside HySpexCamera.DEFAULT_SETTINGS_PATH. The
            // file is keyed per camera, unlike the trigger and max signal, which are keyed per
            // camera type.
            return BreezeProperties.getInstance().getCameraFile(camera, "settingsFile", new File(HySpexCamera.DEFAULT_SETTINGS_PATH, "hyspex_lineprofiler.json"));
        }

        public void setSettingsFile(File file) {
            BreezeProperties.getInstance().setCameraFile(camera, "settingsFile", file);
        }
        
        public boolean isExternalTrigger() {
            // Keyed by camera and the current camera type, so switching type reads a separately
            // stored value, which defaults to true.
            return BreezeProperties.getInstance().getCameraTypePropertyBool(camera, getCameraType(), "externalTrigger", true);
        }

        public void setExternalTrigger(boolean on) {
            BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "externalTrigger", Boolean.toString(on));
        }

        public double getMaxSignal() {
            // Defaults to 500.0 when nothing is stored for this camera type.
            return BreezeProperties.getInstance().getCameraTypePropertyDouble(camera, getCameraType(), "maxSignal", 500.0);
        }

        public void setMaxSignal(TextActionEvent l) {
            // The value is read as a float and written as one, while getMaxSignal returns a
            // double, so stored precision is float precision.
            final float maxSignal = l.getValueFloat();
            BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "maxSignal", RtDataFormat.valueOf(maxSignal));
        }

        @Override
        public List<Command.Argument> getArguments() {
            // Appends to the list from the base class, so the base arguments come first.
            final List<Command.Argument> args = super.getArguments();
            args.add(new Command.Argument("SettingsFile", getSettingsFile()));
            args.add(new Command.Argument("ExternalTrigger", isExternalTrigger()));
            args.add(new Command.Argument("MaxSignal", getMaxSignal()));
            return args;
        }

        @Override
        protected List<Command.Argument> getListCameraNamesArguments() {
            // Listing camera names sends only the settings file, not the full set that
            // getArguments builds.
            final List<Command.Argument> args = new ArrayList<>();
            args.add(new Command.Argument("SettingsFile", getSettingsFile()));
            return args;
        }
    }
}
