/*
 * Adds an optional TOML configuration file and a selectable camera mode to the PhotonFocus camera,
 * with both stored per camera type through BreezeProperties. While the camera is not connected,
 * the settings panel shows type, configuration-file and mode fields. Changing the type or the file
 * clears the cached mode list and reloads the mode field, so the modes always match the current
 * file. The mode list is fetched lazily over TCP with the configuration path as argument, and the
 * path and chosen mode id are also appended to the camera's command arguments.
 */
package se.telsatia.breeze.hardware.camera;

import java.awt.GridBagLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.FileInputField;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class InnoSpecPhotonFocusCamera extends PhotonFocusCamera {

    public InnoSpecPhotonFocusCamera() {
        super("InnoSpecPhotonFocusCamera", "INNO-SPEC RedEye");
    }

    @Override
    public JComponent getCameraSettingsPanel(BreezeFrame breezeFrame, Hardware.SettingsPanelCallback callback) {
        return new InnoSpecPhotonFocusSettingsPanel(breezeFrame, callback);
    }

    @Override
    protected InnoSpecPhotonFocusCameraSettings createSettings() {
        return new InnoSpecPhotonFocusCameraSettings(this);
    }

    /**
     * Always lists the serial number, and adds the configuration path, type and mode only when a
     * configuration file is stored for the current camera type.
     */
    @Override
    public void add(InformationPanel.InformationList infoList) {
        super.add(infoList);

        infoList.add("Serial no", settings.getSerialNo());

        if (!((InnoSpecPhotonFocusCameraSettings) settings).getConfigurationFile().isEmpty()) {

            infoList.add("Config file path", ((InnoSpecPhotonFocusCameraSettings) settings).getConfigurationFile());
            infoList.add("Type", getFormattedCameraType());
            infoList.add("Mode", ((InnoSpecPhotonFocusCameraSettings) settings).getCameraMode().getName());
        }
    }

    @Override
    public String getFormattedCameraType() {
        return settings.getFormattedCameraType("RedEye");
    }

    /**
     * Inner, not static, so it can read the enclosing camera's settings and connection state.
     */
    public class InnoSpecPhotonFocusSettingsPanel extends JPanel {
        public InnoSpecPhotonFocusSettingsPanel(BreezeFrame breezeFrame, Hardware.SettingsPanelCallback callback) {
            setLayout(new GridBagLayout());

            InnoSpecPhotonFocusCameraSettings innoSpecSettings =
                (InnoSpecPhotonFocusCameraSettings) InnoSpecPhotonFocusCamera.this.settings;

            // The advanced panel is told whether no configuration file is stored, and its
            // refresh() is called again whenever the file changes.
            PhotonFocusAdvancedPanel photonFocusAdvancedPanel =
                new PhotonFocusAdvancedPanel(breezeFrame, callback, !innoSpecSettings.hasConfig());

            // Type, file and mode can only be edited while disconnected; a connected camera shows
            // the advanced panel plus a warnings panel for its remote settings instead.
            if (!isConnected()) {
                var cameraModeReloader = new CameraMode.CameraModeInputFieldReload("Mode", "modes", callback, innoSpecSettings);
                // Drops any cached mode list so that reload() below asks the camera for the modes
                // of the current file.
                innoSpecSettings.clearCameraModeList();
                // Visible at first only when a file is stored; the file or type callbacks update it
                // afterwards.
                cameraModeReloader.setVisible(innoSpecSettings.hasConfig());
                cameraModeReloader.reload();

                var configurationFileField = new FileInputField(
                    breezeFrame, "Configuration file", "",
                    event -> {
                        File file = event.getFile();

                        // The path must be stored before clearing and reloading, because
                        // listCameraModes reads the configuration file from the settings when it
                        // builds its request.
                        innoSpecSettings.setConfigurationFile(file);
                        innoSpecSettings.clearCameraModeList();

                        // A cleared field gives a null file, which hides the mode field while it
                        // still reloads.
                        cameraModeReloader.setVisible(file != null);
                        cameraModeReloader.reload();

                        photonFocusAdvancedPanel.refresh();
                    }, true, BreezeInputFieldHelper.Format.TwoRows) {
                    // Limits the chooser to .toml files while still allowing all files to be
                    // picked.
                    @Override
                    protected void customizeDialog(jopensaveDialog d) {
                        d.addExtension("toml", "Configuration format (*.toml)");
                        d.addAllFiles();
                    }
                };

                // The configuration path is stored per camera type, so after a type change the
                // path for the new type is read back and shown; an empty path shows no file and
                // hides the mode field.
                var typePanel = new CameraType.CameraTypeInputField(callback, innoSpecSettings, event -> {
                    String configurationFile = ((InnoSpecPhotonFocusCameraSettings) InnoSpecPhotonFocusCamera.this.settings)
                        .getConfigurationFile();
                    configurationFileField.setFile(configurationFile.isEmpty() ? null : new File(configurationFile));
                    innoSpecSettings.clearCameraModeList();
                    cameraModeReloader.setVisible(!configurationFile.isEmpty());
                    cameraModeReloader.reload();
                });

                // Panels are added in this order, so the type field comes first, then the file,
                // then the mode.
                InputFieldHelper.addPanel(this, typePanel);

                InputFieldHelper.addPanel(this, configurationFileField);

                configurationFileField.setUsage("Optional configuration file for wavelength information and smiles correction");
                configurationFileField.setFile(innoSpecSettings.hasConfig() ? new File(innoSpecSettings.getConfigurationFile()) : null);

                InputFieldHelper.addPanel(this, cameraModeReloader);
            }

            InputFieldHelper.addPanel(this, photonFocusAdvancedPanel);

            if (isConnected()) {
                InputFieldHelper.addWarningsPanel(this, remoteSettings);
            }

            setOpaque(false);
        }

    }

    /**
     * Keeps the configuration path and mode in BreezeProperties under the camera and its current
     * type, and caches only the mode list in the instance.
     */
    public static class InnoSpecPhotonFocusCameraSettings extends PhotonFocusCameraSettings implements CameraMode.CameraModeSettings {

        private CameraMode.CameraModeList cameraModeList;

        public InnoSpecPhotonFocusCameraSettings(RemoteCamera<PhotonFocusCameraSettings> camera) {
            super(camera);
        }

        public String getConfigurationFile() {
            // Returns an empty string when no path has been stored for this camera type, which
            // hasConfig treats as no file.
            return BreezeProperties.getInstance().getCameraTypeProperty(
                camera, getCameraType(), "configurationFile",
                "");
        }

        public boolean hasConfig() {
            return !getConfigurationFile().isEmpty();
        }

        /**
         * Stores the path returned by FileHelper.getAbsolutePathOrEmpty for the file, under the
         * current camera type.
         */
        public void setConfigurationFile(File file) {
            BreezeProperties.getInstance().setCameraTypeProperty(
                camera, getCameraType(), "configurationFile",
                FileHelper.getAbsolutePathOrEmpty(file));
        }

        @Override
        public List<Command.Argument> getArguments() {
            List<Command.Argument> arguments = super.getArguments();

            // ConfigFilePath is always sent, even when it is empty, while ModeId is only added
            // once a mode has been chosen.
            arguments.add(new Command.Argument("ConfigFilePath", getConfigurationFile()));

            if (getCameraMode() != null) {
                arguments.add(new Command.Argument("ModeId", getCameraMode().getId()));
            }

            return arguments;
        }

        @Override
        protected List<Command.Argument> getListCameraNamesArguments() {
            List<Command.Argument> arguments = new ArrayList<>();
            arguments.add(new Command.Argument("ConfigFilePath", getConfigurationFile()));
            return arguments;
        }

        /**
         * The cache is not keyed on type or file, so callers must call clearCameraModeList after
         * changing either one, as the settings panel does.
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

        @Override
        public void changeCameraMode(CameraMode mode) {
            BreezeProperties.getInstance().setCameraMode(camera, getCameraType(), mode);
        }

        @Override
        public CameraMode getCameraMode() {
            return CameraMode.getCameraMode(camera, this);
        }
    }
}
