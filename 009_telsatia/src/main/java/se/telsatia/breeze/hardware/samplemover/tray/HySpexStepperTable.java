/*
 * Drives a stepper table through the remote sample mover and keeps a per-mover settings folder in
 * BreezeProperties, which is sent to the backend as SetFilePath. The settings panel edits that
 * folder. When building arguments, an unset folder, or one whose name is empty, is replaced by the
 * active HySpex camera's settings file, or by HySpexCamera.DEFAULT_SETTINGS_PATH when the active
 * camera is not a HySpex camera. Subclasses can add panel components through
 * addAdditionalComponents and supply their own settings type through the type parameter.
 */
package se.telsatia.breeze.hardware.samplemover.tray;

import java.io.File;
import java.util.List;

import javax.swing.JPanel;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.FileInputField;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.camera.HySpexCamera;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.util.FileFromAbsolutePath;

public class HySpexStepperTable<T extends HySpexStepperTable.HySpexStepperTableSettings> extends RemoteSampleMover<T> {

    public HySpexStepperTable() {
        this("HySpexStepperTableMotor");
    }

    public HySpexStepperTable(String deviceName) {
        super(deviceName);
    }

    @Override
    public String toString() {
        return "HySpex Lab/Tripod Scanner";
    }

    @Override
    public String getXmlNodeName() {
        return "hySpexStepperTable";
    }

    /**
     * Homing is not started automatically when the table connects.
     */
    @Override
    protected boolean automaticHomingOnConnect() {
        return false;
    }

    @Override
    public JPanel getSettingsPanel(BreezeFrame frame, Hardware.SettingsPanelCallback callback) {
        // A stored folder whose name is empty is treated like no folder, so the input field opens
        // without a default path.
        File defaultPath = getSettings().settingsFolder();
        if (defaultPath != null && defaultPath.getName().isEmpty()) {
            defaultPath = null;
        }
        RemoteSampleMoverSettingsPanel settingsPanel = new RemoteSampleMoverSettingsPanel(this, callback, false);
        // Each edit stores the field text, converted by
        // FileFromAbsolutePath.getAbsolutePathOrEmpty, as the mover's settingsFolder property.
        FileInputField.FolderInputField inputField = new FileInputField.FolderInputField(settingsPanel, "Settings folder", defaultPath,
                evt -> getSettings().changeSettingsFolder(new FileFromAbsolutePath(evt.getText()).getAbsolutePathOrEmpty()), true,
                BreezeInputFieldHelper.Format.TwoRows);
        inputField.setUsage("Path to stepper table settings folder (must include hyspex_auxiliary.json). If not specified, the camera's settings folder will be used");
        InputFieldHelper.addPanel(settingsPanel, inputField);
        // Hook for subclasses, called before the advanced section and fill are appended so that
        // extra components come first.
        addAdditionalComponents(settingsPanel);
        settingsPanel.addAdvancedAndFill(callback);
        return settingsPanel;
    }

    protected void addAdditionalComponents(JPanel panel) {}

    /**
     * The cast is unchecked. A subclass that binds T to a narrower settings type has to override
     * this, because the object created here is only a HySpexStepperTableSettings.
     */
    @Override
    protected T createSettings() {
        return (T)new HySpexStepperTableSettings(this);
    }

    public static class HySpexStepperTableSettings extends RemoteSampleMoverSettings {
        public HySpexStepperTableSettings(RemoteSampleMover<? extends HySpexStepperTableSettings> sampleMover) {
            super(sampleMover);
        }

        public void changeSettingsFolder(String path) {
            BreezeProperties.getInstance().setSampleMoverProperty(mover, "settingsFolder", path);
        }

        /**
         * Returns null when the settingsFolder property has never been stored for this mover.
         */
        public File settingsFolder() {
            String folder = BreezeProperties.getInstance().getSampleMoverProperty(mover, "settingsFolder", null);
            if (folder == null) {
                return null;
            }
            return new File(folder);
        }
        /**
         * Returns defaultPath unchanged when it is non-null and has a non-empty name. Otherwise it
         * falls back as described above. The active camera is looked up on every call, before that
         * check.
         */
        private static File getDefaultHySpexSettingsFolder(File defaultPath) {
            Camera camera = HardwareRegistry.getInstance().getActiveCamera();
            boolean isHySpexCamera = camera.getDeviceName().equals("HySpexCamera");

            if (defaultPath == null || defaultPath.getName().isEmpty()) {
                if (isHySpexCamera) {
                    defaultPath = ((HySpexCamera)camera).getSettings().getSettingsFile();
                }
                else {
                    defaultPath = HySpexCamera.DEFAULT_SETTINGS_PATH;
                }
            }
            return defaultPath;
        }
        /**
         * Appends SetFilePath with the resolved folder after the base arguments, so the fallback
         * is chosen each time the list is built.
         */
        @Override
        public List<Command.Argument> getArguments() {
            List<Command.Argument> arguments = super.getArguments();
            arguments.add(new Command.Argument("SetFilePath", getDefaultHySpexSettingsFolder(settingsFolder())));
            return arguments;
        }
    }
}
