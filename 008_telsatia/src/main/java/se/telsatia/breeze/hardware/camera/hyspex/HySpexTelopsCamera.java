/*
 * Adapts a remote HySpex camera with a Telops sensor to the application's camera framework, with a
 * fixed height of 256, a fixed frame rate and a 20-minute connection timeout. Before recording,
 * performPrerequisiteAction reads the calibration status over TcpManager, shows a dialog chosen by
 * that status, and may start a remote calibration process inside a progress dialog. After a scan
 * whose inherited postScan count is at least one, postScan copies whichever of four reflectivity
 * reference files exist into the measurement folder, records their paths as metadata, then saves
 * the entry. The inner settings panel offers editable fields while disconnected and a reference
 * wizard button once connected.
 */
package se.telsatia.breeze.hardware.camera.hyspex;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lombok.Getter;
import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.OpenEntryProgressAction;
import se.telsatia.breeze.frontend.common.swing.BreezeActionListener;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinnerInputPanel;
import se.telsatia.breeze.frontend.common.swing.FileInputField;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.wizard.telops.HySpexTelopsReferenceWizard;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.CameraType;
import se.telsatia.breeze.hardware.camera.RemoteCamera;
import se.telsatia.breeze.hardware.camera.StateCamera;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.util.FileFromAbsolutePath;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class HySpexTelopsCamera extends RemoteCamera<HySpexTelopCameraSettings> implements StateCamera {
    @Override
    public FrameCount getHeight() {
        // The height is the constant 256, whatever the settings hold.
        return new FrameCount(256);
    }

    @Override
    protected HySpexTelopCameraSettings createSettings() {
        return new HySpexTelopCameraSettings(this);
    }

    @Override
    public JComponent getCameraSettingsPanel(BreezeFrame frame, Hardware.SettingsPanelCallback callback) {
        return new SettingsPanel(frame, callback);
    }

    @Override
    public boolean hasWhiteReference() {
        return true;
    }

    @Override
    public boolean hasShutter() {
        return true;
    }

    @Override
    public boolean useReferencesWhenRecordingWithThisCamera() {
        // References are not applied through the recording path for this camera; the reference
        // files are handled separately by postScan, which copies them into each measurement.
        return false;
    }

    @Override
    public boolean checkRecordingRequirementsMet() {
        // Only NOMINAL or NA count as met, so RECOMMENDED, REQUIRED_A, REQUIRED_B and UNKNOWN all
        // return false. Each getCalibrationStatus call is a separate remote property read, so this
        // can query the camera twice.
        return getCalibrationStatus() == CalibrationStatus.FTIR_CALIBRATION_NOMINAL
                || getCalibrationStatus() == CalibrationStatus.FTIR_CALIBRATION_NA;
    }

    @Override
    @SneakyThrows
    public boolean performPrerequisiteAction(BreezeFrame frame) {
        // The status is read once so the dialog choice rests on a single snapshot. A reply that is
        // not a constant name makes valueOf throw, and @SneakyThrows lets checked exceptions
        // escape undeclared.
        CalibrationStatus calibrationStatus = getCalibrationStatus();
        // Atomic holders are used because the listeners and the progress action are lambdas or
        // anonymous classes, which may only capture effectively final locals.
        AtomicBoolean shouldPerformCalibration = new AtomicBoolean(false);
        AtomicBoolean success = new AtomicBoolean(true);

        AbstractBreezeDialog.MessageConfig config;
        switch (calibrationStatus) {
            // Confirming sets the calibration flag; cancelling leaves success true, so the method
            // returns true and recording goes ahead uncalibrated.
            case FTIR_CALIBRATION_RECOMMENDED ->
                    config = AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                            .setText("Calibration is recommended for optimal data integrity.")
                            .setOkButtonText("Calibrate")
                            .setCancelButtonText("Record without calibration")
                            .setColor(BreezeType.Recorder.getColor())
                            .setTitle("Calibration recommended - " + getCameraType().getName())
                            .setActionListener(event -> shouldPerformCalibration.set(true));
            // Both required states share this dialog. Cancelling sets success to false, so the
            // method returns false unless calibration runs afterwards, which it cannot because the
            // flag stays unset.
            case FTIR_CALIBRATION_REQUIRED_A, FTIR_CALIBRATION_REQUIRED_B ->
                    config = AbstractBreezeDialog.MessageType.WARNING_OPTION.createConfig()
                            .setText("Calibration is required for data integrity. You must calibrate the camera before " +
                                    "continuing to record data. You can also abort and calibrate later.")
                            .setTitle("Calibration required - " + getCameraType().getName())
                            .setColor(BreezeType.Recorder.getColor())
                            .setOkButtonText("Calibrate")
                            .setCancelButtonText("Abort")
                            .setActionListener(new BreezeActionListener() {
                                @Override
                                public void actionPerformed(BreezeActionEvent event) {
                                    shouldPerformCalibration.set(true);
                                }

                                @Override
                                public boolean cancelPerformed(BreezeActionEvent event) {
                                    success.set(false);
                                    return false;
                                }
                            });
            // Reached for NOMINAL, NA and UNKNOWN. No listener is attached, so no calibration runs
            // and success stays true; for UNKNOWN the text reads "Calibration status not known:
            // FTIR_CALIBRATION_UNKNOWN" and the method returns true.
            default ->
                    config = AbstractBreezeDialog.MessageType.WARNING_OPTION.createConfig()
                            .setTitle("Calibration status - " + getCameraType().getName())
                            .setColor(BreezeType.Recorder.getColor())
                            .setText("Calibration status not known: " + calibrationStatus);
        }

        AbstractBreezeDialog.MessageConfig c = config;
        // The listeners set the flags while this dialog is open, so the flags are read only after
        // it returns.
        BreezeOptionDialog.showDialogAndWait(frame, c);
        if (shouldPerformCalibration.get()) {
            // Success is cleared first so it becomes true only when runAction gets past
            // startCameraProcess; an exception thrown there leaves the result false.
            success.set(false);
            BreezeProgressDialog.startProgressWait(frame, new ProgressAction() {
                @Override
                public void runAction() {
                    // Sends the command name TelopsStartCalibration with an empty argument,
                    // reporting progress through this camera's progress manager.
                    TcpManager.getInstance().startCameraProcess(getProgressManager(), HySpexTelopsCamera.this,
                            "TelopsStartCalibration", "");
                    success.set(true);
                }
            }, "Calibrating " + getCameraType().getName(), 0, true);
        }

        return success.get();
    }

    @Override
    public boolean isFrameRateFixed() {
        return true;
    }

    @Override
    public String getDeviceName() {
        return "HySpexTelopsCamera";
    }

    @Override
    public String toString() {
        return "HySpex Telops";
    }

    @Override
    public String getXmlNodeName() {
        return "HySpexTelops";
    }

    @Override
    public Time getConnectionTimeout() {
        return new Time.Minutes(20);
    }

    public CalibrationStatus getCalibrationStatus() {
        // The returned text must match a constant name exactly, for example
        // FTIR_CALIBRATION_NOMINAL; any other string makes valueOf throw IllegalArgumentException,
        // and null makes it throw NullPointerException.
        String status = TcpManager.getInstance().getCameraProperty(this, "TelopsCameraCalibrationStatus");
        return CalibrationStatus.valueOf(status);
    }

    /**
     * Statuses are parsed by name in getCalibrationStatus; the numeric value, exposed through the
     * Lombok getter, plays no part in that lookup.
     */
    public enum CalibrationStatus {
        FTIR_CALIBRATION_UNKNOWN(-5),
        FTIR_CALIBRATION_NA(0),
        FTIR_CALIBRATION_NOMINAL(1),
        FTIR_CALIBRATION_RECOMMENDED(2),
        FTIR_CALIBRATION_REQUIRED_A(3),
        FTIR_CALIBRATION_REQUIRED_B(4);

        @Getter
        private final int value;

        CalibrationStatus(int value) {
            this.value = value;
        }

    }

    @Override
    public void add(InformationPanel.InformationList list) {
        super.add(list);
        list.add("Settings file", getSettings().getSettingsFilePath());
        list.add("Distance set point", RtDataFormat.toString(getSettings().getDistanceSetPoint()));
        // Each of the four reflectivity rows shows "Not set" when the path is null, empty or
        // whitespace, otherwise the path followed by " captured " and the pair's right-hand value.
        // Reflectivity1 to Reflectivity4 map to High1, High2, Low1 and Low2, the same tags used
        // when copying references.
        list.add("Reflectivity High1", StringUtils.isBlank(getSettings().getReflectivityFilePath(SampleMover.ScanMode.Reflectivity1).getLeft())
                ? "Not set" : getSettings().getReflectivityFilePath(SampleMover.ScanMode.Reflectivity1).getLeft() + " captured " + getSettings().getReflectivityFilePath(SampleMover.ScanMode.Reflectivity1).getRight());
        list.add("Reflectivity High2", StringUtils.isBlank(getSettings().getReflectivityFilePath(SampleMover.ScanMode.Reflectivity2).getLeft())
                ? "Not set" : getSettings().getReflectivityFilePath(SampleMover.ScanMode.Reflectivity2).getLeft() + " captured " + getSettings().getReflectivityFilePath(SampleMover.ScanMode.Reflectivity2).getRight());
        list.add("Reflectivity Low1", StringUtils.isBlank(getSettings().getReflectivityFilePath(SampleMover.ScanMode.Reflectivity3).getLeft())
                ? "Not set" : getSettings().getReflectivityFilePath(SampleMover.ScanMode.Reflectivity3).getLeft() + " captured " + getSettings().getReflectivityFilePath(SampleMover.ScanMode.Reflectivity3).getRight());
        list.add("Reflectivity Low2", StringUtils.isBlank(getSettings().getReflectivityFilePath(SampleMover.ScanMode.Reflectivity4).getLeft())
                ? "Not set" : getSettings().getReflectivityFilePath(SampleMover.ScanMode.Reflectivity4).getLeft() + " captured " + getSettings().getReflectivityFilePath(SampleMover.ScanMode.Reflectivity4).getRight());
    }

    @Override
    public int postScan(Map<String, String> cameraProperties, Measurement currentEntry) {
        int scanCount = super.postScan(cameraProperties, currentEntry);
        // A count of zero or less skips both the reference copy and the save, so the entry is left
        // as the inherited postScan left it.
        if (scanCount >= 1) {
            copyReferencesAndUpdateMetadata(currentEntry);
            currentEntry.save();
        }
        return scanCount;
    }

    private void copyReferencesAndUpdateMetadata(Measurement currentEntry) {
        // The same four modes, in the same order, as the information list shows.
        List<SampleMover.ScanMode> scanModes = List.of(SampleMover.ScanMode.Reflectivity1,
                SampleMover.ScanMode.Reflectivity2, SampleMover.ScanMode.Reflectivity3, SampleMover.ScanMode.Reflectivity4);

        Logg.debug("Copying references for measurement: " + currentEntry.getName());

        for (SampleMover.ScanMode scanMode : scanModes) {
            File original = new File(settings.getReflectivityFilePath(scanMode).getLeft());
            // A mode whose reference file is absent is passed over silently, adding neither a copy
            // nor a metadata entry.
            if (FileHelper.exists(original)) {

                String tag = switch (scanMode) {
                    case Reflectivity1 -> "High1";
                    case Reflectivity2 -> "High2";
                    case Reflectivity3 -> "Low1";
                    case Reflectivity4 -> "Low2";
                    // The list above holds only the four handled modes, so this branch guards
                    // against the switch and the list drifting apart.
                    default -> throw new IllegalStateException("Unexpected value: " + scanMode);
                };
                // For a measurement named Run7 and mode Reflectivity3 the copy becomes
                // Run7_Low1.radiance.sc in the measurement's folder; FileUtils.copyFile overwrites
                // an existing file of that name.
                File copy = new File(currentEntry.getFolder(), currentEntry.getName() + "_" + tag + ".radiance.sc");
                try {
                    FileUtils.copyFile(original, copy);
                } catch (IOException e) {
                    Logg.error("Could not copy reference file: " + original.getAbsolutePath(), e);
                    // A failed copy is logged and that mode skipped, so no metadata entry ever
                    // points at a copy that was not written; the remaining modes are still tried.
                    continue;
                }

                // The metadata key is the tag, such as High1, and the value is the copy's absolute
                // path, not the original's.
                currentEntry.getMetaProperties().addProperty(tag, copy.getAbsolutePath());
            }
        }
    }

    /**
     * Inner, non-static panel so it can read the enclosing camera's settings, connection state and
     * remoteSettings.
     */
    class SettingsPanel extends JPanel {
        public SettingsPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback) {
            super();
            setLayout(new GridBagLayout());
            // While disconnected the panel edits the local settings; once connected it instead
            // shows the wizard button and warnings from the remote settings.
            if (!isConnected()) {
                CameraType.CameraTypeInputField typeField = new CameraType.CameraTypeInputField(callback, settings);
                InputFieldHelper.addPanel(this, typeField);

                FileInputField settingsFile = new FileInputField(
                        frame,
                        "HySpex Telops settings file *.json",
                        getSettings().getSettingsFilePath(),
                        (event) -> {
                            // When no file is resolved the stored path is kept, but the type field
                            // is still reloaded from the settings.
                            File file = new FileFromAbsolutePath(event.getText()).fileOrNull();
                            if (file != null) {
                                getSettings().setSettingsFilePath(file);
                            }
                            typeField.reload(settings);
                        }, true, BreezeInputFieldHelper.Format.TwoRows) {
                    @Override
                    protected void customizeDialog(jopensaveDialog dialog) {
                        // Limits the file chooser to the json extension, matching the field label.
                        dialog.addExtension(new String[]{"json"}, "HySpex Telops *.json", (byte) 0, null);
                    }
                };
                InputFieldHelper.addPanel(this, settingsFile);

                // Integer spinner from 0 to 9999 in steps of 1, in cm, initialised from the stored
                // set point and written back on every change.
                InputFieldHelper.addPanel(this, new BreezeSpinnerInputPanel("Distance set point", "",
                        0, 9999, 1, getSettings().getDistanceSetPoint(), "cm",
                        event -> {
                            getSettings().setDistanceSetPoint(event.intValue());
                        }));

                InputFieldHelper.addPanel(this, new BreezeInputField.Number("Max signal", getSettings().getMaxSignal(), "", event -> {
                    // The maximum signal is stored as a float taken from the number field.
                    getSettings().setMaxSignal(event.getValueFloat());
                }));
            }

            if (isConnected()) {
                BreezeButton startWizard = new BreezeButton("Start Reference Wizard", () -> {
                    // The wizard is opened through a progress dialog; its completion callback only
                    // logs DONE, while actionComplete reloads the information panel so newly
                    // captured reference paths appear in the list built by add.
                    BreezeProgressDialog.startProgress(frame, new OpenEntryProgressAction(frame, 0.7) {
                        @Override
                        protected BreezeMainPanel createOpenPanel() {
                            return new HySpexTelopsReferenceWizard(frame, () -> Logg.info("DONE"));
                        }

                        @Override
                        public void actionComplete() {
                            super.actionComplete();
                            callback.reloadInformation();
                        }
                    }, "Opening...", 0);
                });
                startWizard.setPreferredSize(new Dimension(250, 30));
                startWizard.setTextFont(new Font("Tahoma", 0, 16));
                JPanel flow = new JPanel(new FlowLayout(FlowLayout.LEFT));
                flow.add(startWizard);
                InputFieldHelper.addPanel(this, flow);
                // Warnings are drawn from remoteSettings, which is only consulted in the connected
                // branch.
                InputFieldHelper.addWarningsPanel(this, remoteSettings);
            }
            // Left transparent so the surrounding panel's background shows through.
            this.setOpaque(false);
        }
    }
}
