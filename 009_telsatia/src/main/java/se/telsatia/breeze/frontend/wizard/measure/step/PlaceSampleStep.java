/*
 * Combines the wizard step where the user places the sample with the static checks callers run
 * before recording. Entering the step moves a connected sample mover to its end scan position.
 * checkValid runs the name, frame-rate and mover-limit checks in that order and returns false at
 * the first failure. In the frame-rate case the dialog, not the return value, decides what
 * follows: OK continues through the caller's runnable.
 */
package se.telsatia.breeze.frontend.wizard.measure.step;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.backend.measure.settings.ReferenceSettings;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.type.FrameRate;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeActionListener;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeTextAreaInputField;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.record.measurement.panel.DescriptionPanel;
import se.telsatia.breeze.frontend.main.settings.sidepanel.HardwareSidePanel;
import se.telsatia.breeze.frontend.wizard.measure.MeasureWizard;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMover;

/**
 * Static checks run before recording: name validity, frame rate agreement between two cameras, and
 * sample mover limits. As a wizard step it asks the user to place the sample and, when recording
 * into a group, for the measurement name, logging values and a comment.
 */
public class PlaceSampleStep implements WizardStep {

    /**
     * Global switch read by checkValid; when it is false, the frame-rate comparison is skipped for
     * every caller.
     */
    public static boolean checkFrameRate = true;

    public interface MeasurementInfoInterface {
        String getMeasurementName();

        String getComment();

        /**
         * The default returns a fresh empty list on each call, so implementers without logging
         * fields report none.
         */
        default List<BreezeInputField> getLoggingFields() {
            return new ArrayList<>();
        }
    }

    private final BreezeFrame mainFrame;
    private final Group group;
    private final SampleMover sampleMover;
    private final BreezeInputField nameInputField = new BreezeInputField("Measurement name", "", " ", BreezeInputFieldHelper.Format.TwoRows);
    private final BreezeTextAreaInputField commentTextField = new BreezeTextAreaInputField("Comment", "", true);
    /**
     * Filled by addInformationFields only when a group is given; otherwise it stays empty.
     */
    private final List<BreezeInputField> loggingFields = new ArrayList<>();
    private final ViewClass viewClass;

    /**
     * Without a group (play wizards) only the place-sample instruction is shown.
     */
    public PlaceSampleStep(MeasureWizard measureWizard, WizardStep.WizardControlCallback wizardControlCallback, SampleMover sampleMover,
                           Group group, BreezeFrame mainFrame, BreezeType pageType, ReferenceSettings referenceSettings,
                           List<Camera> cameras) {
        this.mainFrame = mainFrame;
        this.group = group;
        this.sampleMover = sampleMover;
        DescriptionPanel descriptionPanel = new DescriptionPanel("Clear table and place sample in location", "PlaceSample2");
        if (group != null) {
            MeasurementInformationStep.addInformationFields(descriptionPanel, group, nameInputField, loggingFields, commentTextField);
        }
        viewClass = new ViewClass("Place sample", "", descriptionPanel);
    }

    /**
     * Suggests the group's next free measurement name.
     */
    public void setMeasurementName() {
        // Calls group.nextMeasurementName(), so it needs the step to have been built with a group.
        nameInputField.setValue(group.nextMeasurementName());
    }

    public String getMeasurementName() {
        // Trimmed, matching the value that leaveStep validates.
        return nameInputField.getValue().trim();
    }

    public String getComment() {
        return commentTextField.getValue();
    }

    public List<BreezeInputField> getLoggingFields() {
        return loggingFields;
    }

    @Override
    public boolean cleanUp() {
        return true;
    }

    public boolean isCleaned() {
        return true;
    }

    @Override
    public void enterStep() {
        // A connected mover goes to the end scan position so the sample can be placed.
        if (sampleMover != null && sampleMover.isConnected()) {
            // The move runs inside a progress dialog. An absent or unconnected mover is left where
            // it is.
            BreezeProgressDialog.startProgress(mainFrame, ProgressAction.of(sampleMover::moveToEndScanPosition),
                    "Moving to end scan position", 0, true);
        }
    }

    @Override
    public WizardStep.LeaveResult leaveStep(WizardStep.WizardControlCallback wizardControlCallback, boolean next) {
        // Only moving forward with a group checks the name; a failed check has shown a dialog.
        if (next && group != null && !checkValidName(mainFrame, group, nameInputField, getMeasurementName())) {
            return WizardStep.LeaveResult.Failed;
        }
        return WizardStep.LeaveResult.Ok;
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }

    public static boolean checkValid(BreezeFrame mainFrame, Group group, BreezeInputField nameField, String measurementName,
                                     List<Camera> selectedCameras, SampleMover sampleMover, HardwareSidePanel hardwareSidePanel,
                                     Runnable runnable) {
        // The name check applies only when recording into a group; a null group skips it.
        if (group != null) {
            if (!checkValidName(mainFrame, group, nameField, measurementName)) {
                return false;
            }
        }
        BreezeType breezeType = BreezeType.Recorder;
        // Needs at least one selected camera, whose frame rate and measurement length drive the
        // later checks.
        Camera camera0 = selectedCameras.get(0);
        // The comparison runs only with a sample mover and multi-mode cameras, and then reads a
        // second selected camera.
        if (checkFrameRate && sampleMover != null && HardwareRegistry.hasMultiModeCameras()) {
            FrameRate frameRate0 = camera0.getFrameRate();
            Camera camera1 = selectedCameras.get(1);
            FrameRate frameRate1 = camera1.getFrameRate();
            Camera.MultiCameraMode mode = BreezeProperties.getInstance().getMultiCameraSetting().mode();
            // A failing check returns false at once and leaves the decision to the dialog. OK runs
            // the caller's runnable to continue. Cancel moves focus to the second camera's
            // frame-rate field so it can be corrected.
            BreezeActionListener actionListener = new BreezeActionListener() {
                @Override
                public void actionPerformed(BreezeActionListener.BreezeActionEvent event) {
                    runnable.run();
                }

                @Override
                public boolean cancelPerformed(BreezeActionListener.BreezeActionEvent event) {
                    hardwareSidePanel.getFrameRateSecondCamera().requestFocusAndSelectAll();
                    return false;
                }
            };
            if (mode.equals(Camera.MultiCameraMode.ScaleDown)) {
                // Relative difference against camera 0's rate. For example, 100 and 94 give 6/100
                // = 0.06, which is above 0.05, so the dialog appears; 100 and 96 give 0.04 and
                // pass.
                if ((Math.abs(frameRate0.value - frameRate1.value) / frameRate0.value) > 0.05) {
                    BreezeOptionDialog.showDialog(mainFrame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                            .setColor(breezeType.getColor())
                            .setTitle("Invalid frame rate")
                            .setText("When recording with merge, both cameras should have the " + getTarget(hardwareSidePanel, frameRate0, true)
                                    + "\n\nPress Cancel to adjust " + getTarget(hardwareSidePanel, frameRate0, false) + " or OK to continue")
                            .setActionListener(actionListener));
                    return false;
                }
            } else if (mode.equals(Camera.MultiCameraMode.SeparateFiles)) {
                // Separate files are checked only when both cameras are line-scan cameras; any
                // other pairing passes.
                if (camera0.getCaptureType() == Camera.CameraCaptureType.Linescan
                        && camera1.getCaptureType() == Camera.CameraCaptureType.Linescan) {
                    FrameRate targetFrameRate = FrameRate.calculateTargetFrameRate(camera0, camera1);
                    // Here camera 1 is compared with the target computed from both cameras,
                    // relative to that target. For example, a target of 200 and camera 1 at 180
                    // give 20/200 = 0.1, which fails.
                    if ((Math.abs(targetFrameRate.value - frameRate1.value) / targetFrameRate.value) > 0.05) {
                        BreezeOptionDialog.showDialog(mainFrame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                                .setColor(breezeType.getColor())
                                .setTitle("Invalid frame rate")
                                .setText("When recording with separate files, the second camera (" + Camera.getCameraTypeName(camera1) + ") should have "
                                        + getTarget(hardwareSidePanel, targetFrameRate, true) +  " for square pixels\n\nPress Cancel to adjust "
                                        + getTarget(hardwareSidePanel, targetFrameRate, false) + " or OK to continue")
                                .setActionListener(actionListener));
                        return false;
                    }
                }
            }
        }
        // Only a remote mover is limit-checked, using camera 0's measurement length.
        if (sampleMover instanceof RemoteSampleMover) {
            RemoteSampleMover rsm = (RemoteSampleMover) sampleMover;
            if (!rsm.checkWithinLimits(mainFrame, breezeType.getColor(), camera0.getMeasurementLength(), camera0)) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkValidName(BreezeFrame mainFrame, Group group, BreezeInputField nameField, String measurementName) {
        // validateName returns null for an acceptable name and otherwise returns the message to
        // show.
        String invalidMessage = validateName(measurementName, group);
        if (invalidMessage != null) {
            BreezeOptionDialog.showDialog(mainFrame, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                    .setColor(BreezeType.Recorder.getColor())
                    .setTitle("Invalid name")
                    .setText(invalidMessage)
                    .setActionListener(event -> {
                        // Focus returns to the name field, if one was given, with its text
                        // selected.
                        if (nameField != null) {
                            nameField.requestFocusAndSelectAll();
                        }
                    }));
            return false;
        }
        return true;
    }

    /**
     * The wording follows the second camera's input field: a FrameRateInputField gets "frame rate"
     * with the rate, and any other field gets "frame period" with the period of the same
     * FrameRate, so the message matches what the user edits. showValue adds the value in
     * parentheses.
     */
    private static String getTarget(HardwareSidePanel hardwareSidePanel, FrameRate frameRate0, boolean showValue) {
        if (hardwareSidePanel.getFrameRateSecondCamera() instanceof Camera.FrameRateInputField) {
            if (showValue) {
                return "frame rate (" + RtDataFormat.toString(frameRate0.value, 4) + ")";
            } else {
                return "frame rate";
            }
        } else {
            if (showValue) {
                return "frame period (" + RtDataFormat.toString(frameRate0.framePeriodFloat(), 4) + ")";
            } else {
                return "frame period";
            }
        }
    }

    private static String validateName(String value, Group group) {
        // The <BARCODE> token is checked as the plain word BARCODE, so its angle brackets, which
        // the error text lists among characters to avoid, are not held against the name. The
        // caller's string is unchanged.
        if (value.contains("<BARCODE>")) {
            value = value.replace("<BARCODE>", "BARCODE");
        }
        // The checks run in this order, and the first failing one supplies the message.
        if (!FileHelper.isValidName(value)) {
            return "The measurement name is not valid\n\nAvoid special characters like \\ / : * ? \" < > | ;";
        }
        if (group.getMeasurement(value) != null) {
            return "The measurement name already exists";
        }
        List<Camera> cameras = HardwareRegistry.getInstance().getCamerasForRecord();
        // With more than one record camera in separate-files mode, the per-camera suffixed names
        // are checked too, and all clashes are reported together.
        if (cameras.size() > 1 && BreezeProperties.getInstance().getMultiCameraSetting().mode() == Camera.MultiCameraMode.SeparateFiles) {
            ArrayList<String> conflictNames = new ArrayList<>();
            // Per-camera suffix: the index when all cameras share a type, otherwise the type
            boolean indexName = cameras.stream().map(Camera::getFormattedCameraType).distinct().count() == 1;
            for (Camera camera : cameras) {
                // For example, name M with two cameras of the same type checks M_1 and M_2 (id +
                // 1); with different types, the formatted camera type follows the underscore.
                String measurementName = value + "_" + (indexName ? camera.getId() + 1 : camera.getFormattedCameraType());
                if (group.getMeasurement(measurementName) != null) {
                    conflictNames.add(measurementName);
                }
            }
            if (!conflictNames.isEmpty()) {
                return "The measurement name already exists: " + String.join(", ", conflictNames);
            }
        }

        // Null means the name passed every check.
        return null;
    }

}
