/*
 * Describes a remote camera with no shutter and a 14-bit signal ceiling, and builds its settings
 * panel. Its only extra stored option is a missing-pixels file, kept per camera in
 * BreezeProperties by InnoSpecSettings. That file is passed to the server as a command argument
 * only when one is set. The file field exists only in panels built while disconnected.
 */
package se.telsatia.breeze.hardware.camera;

import java.awt.GridBagLayout;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.FileInputField;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.util.FileFromAbsolutePath;

public class InnoSpecCamera extends RemoteCamera<InnoSpecCamera.InnoSpecSettings> {

    @Override
    protected InnoSpecSettings createSettings() {
        return new InnoSpecSettings(this);
    }

    @Override
    public boolean hasShutter() {
        return false;
    }

    /**
     * 2^14 - 1 gives 16383, the largest value that fits in 14 bits.
     */
    @Override
    public final MaxSignal getMaxSignal() {
        return new MaxSignal((float) (Math.pow(2, 14) - 1));
    }

    @Override
    public JComponent getCameraSettingsPanel(BreezeFrame frame, Hardware.SettingsPanelCallback callback) {
        return new SettingsPanel(frame, callback);
    }

    class SettingsPanel extends JPanel {
        private AdvancedPanel advancedPanel;

        public SettingsPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback) {
            setLayout(new GridBagLayout());

            if (!isConnected()) {
                // The lambda reads advancedPanel when the type changes, not when it is created, so
                // assigning the field just below is early enough.
                InputFieldHelper.addPanel(this, new CameraType.CameraTypeInputField(callback, settings, type -> advancedPanel.typeChanged()));
            }

            InputFieldHelper.addPanel(this, advancedPanel = new AdvancedPanel(frame, callback));

            InputFieldHelper.addBottomFillPanel(this);

            setOpaque(false);
        }

        /**
         * Returns null when the panel was built while connected, because the file field is never
         * created in that case.
         */
        public BreezeTextField getMissingPixelsFileTextField() {
            return advancedPanel.getMissingPixelsFileTextField();
        }

        private class AdvancedPanel extends CollapsePanel {
            private FileInputField missingPixelsFileTextField;

            public AdvancedPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback) {
                super("Advanced");
                if (!isConnected()) {
                    addPanel(new Camera.MirrorLineInputField(settings));
                    // On each text action the typed path is turned into a File through
                    // FileFromAbsolutePath and saved at once.
                    addPanel(missingPixelsFileTextField = new FileInputField(frame, "Missing pixels file", InnoSpecCamera.this.settings.getMissingPixelsFile(),
                            (TextActionEvent event) -> InnoSpecCamera.this.settings.setMissingPixelsFile(new FileFromAbsolutePath(event.getText()).fileOrNull()), false));
                }
            }

            public void typeChanged() {

            }

            public BreezeTextField getMissingPixelsFileTextField() {
                if (missingPixelsFileTextField == null) {
                    return null;
                }
                return missingPixelsFileTextField.getTextField();
            }
        }
    }

    public static class InnoSpecSettings extends RemoteCameraTypeSettings<InnoSpecSettings> {

        public InnoSpecSettings(RemoteCamera<InnoSpecSettings> camera) {
            super(camera);
        }

        /**
         * The key does not include the camera type, unlike the type-scoped settings, so switching
         * the type keeps the same file.
         */
        public void setMissingPixelsFile(File missingPixelsFile) {
            BreezeProperties.getInstance().setCameraFile(camera, "missingPixelsFile", missingPixelsFile);
        }

        public File getMissingPixelsFile() {
            return BreezeProperties.getInstance().getCameraFile(camera, "missingPixelsFile", null);
        }

        /**
         * Returns null when no file is stored.
         */
        public String getAbsolutePath() {
            File file = getMissingPixelsFile();
            return file != null ? file.getAbsolutePath() : null;
        }

        /**
         * Leaves out the path argument entirely when no file is set, rather than sending an empty
         * value.
         */
        @Override
        public List<Command.Argument> getArguments() {
            List<Command.Argument> arguments = super.getArguments();
            File missingPixelsFile = getMissingPixelsFile();
            if (missingPixelsFile != null) {
                arguments.add(new Command.Argument("MissingPixelsFilePath", missingPixelsFile));
            }
            return arguments;
        }
    }

    @Override
    public String toString() {
        // Fixed display label; getDeviceName below returns a separate fixed identifier.
        return "INNO-SPEC RedEye (Legacy)";
    }

    @Override
    public String getDeviceName() {
        return "InnoSpecCamera";
    }

}
