/*
 * Holds the static checks run before recording a measurement. The name check rejects invalid
 * characters and names already in the group, and in separate-files multi-camera mode also the
 * per-camera suffixed names. Another check compares the frame rates of two cameras, and a third
 * tests the travel limits of a remote sample mover. Each failing check shows a dialog and returns
 * false. For frame rate warnings the dialog's OK runs the caller's runnable to continue anyway,
 * while Cancel focuses the second camera's frame rate field. checkValidName is also called on its
 * own by the measurement information step.
 */
package se.telsatia.breeze.frontend.wizard.measure.step;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.type.FrameRate;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeActionListener;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.main.settings.sidepanel.HardwareSidePanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMover;

public class MeasurementValidator {

    /**
     * The default getLoggingFields returns a new empty list on every call.
     */
    public interface MeasurementInfoInterface {

        String getMeasurementName();

        String getComment();

        default List<BreezeInputField> getLoggingFields() {
            return new ArrayList<>();
        }
    }

    /**
     * A mutable global switch: setting it to false turns off the frame rate check for every caller
     * of checkValid.
     */
    public static boolean checkFrameRate = true;

    /**
     * Checks run in the order name, frame rate, remote limits, and true is returned only if all
     * pass. A null group skips the name check, cameras needs at least one entry, and it needs two
     * whenever the frame rate check runs.
     */
    public static boolean checkValid(BreezeFrame frame, Group group,
                                     BreezeInputField nameTextField, String name, List<Camera> cameras, SampleMover sampleMover,
                                     HardwareSidePanel sidePanel, Runnable runnable) {

        if (group != null && !checkValidName(frame, group, nameTextField, name)) {
            return false;
        }

        BreezeType type = BreezeType.Recorder;
        Camera camera = cameras.get(0);

        if (checkFrameRate && sampleMover != null && HardwareRegistry.hasMultiModeCameras()) {
            FrameRate frameRate = camera.getFrameRate();

            // This check requires a second camera at index 1 of the list.
            Camera secondCamera = cameras.get(1);
            FrameRate frameRate2 = secondCamera.getFrameRate();

            Camera.MultiCameraMode mode = BreezeProperties.getInstance().getMultiCameraSetting().mode();
            // OK runs the caller's runnable to continue despite the warning; Cancel moves focus to
            // the second camera's frame rate input.
            BreezeActionListener actionListener = new BreezeActionListener() {
                @Override
                public void actionPerformed(BreezeActionEvent breezeActionEvent) {
                    runnable.run();
                }

                @Override
                public boolean cancelPerformed(BreezeActionEvent breezeActionEvent) {
                    sidePanel.getFrameRateSecondCamera().requestFocusAndSelectAll();
                    return false;
                }
            };

            // Merging compares the relative difference against the first camera's rate. For
            // example, rates of 100 and 94 give 6/100 = 0.06 > 0.05, which triggers the warning,
            // while 100 and 96 give 0.04 and pass.
            if (mode.equals(Camera.MultiCameraMode.ScaleDown)) {
                if (Math.abs(frameRate.value-frameRate2.value)/ frameRate.value > 0.05) {
                    String message = "When recording with merge, both cameras should have the " + getTarget(sidePanel, frameRate, true) + "\n\n" +
                            "Press Cancel to adjust " + getTarget(sidePanel,frameRate, false) + " or OK to continue";
                    BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig().setColor(type.getColor()).setTitle("Invalid frame rate").setText(message).setActionListener(actionListener));
                    // Returns false even though the user can still continue, because continuing
                    // goes through the runnable in the dialog's OK handler.
                    return false;
                }
            } else if (mode.equals(Camera.MultiCameraMode.SeparateFiles) &&
                    camera.getCaptureType() == Camera.CameraCaptureType.Linescan && secondCamera.getCaptureType() == Camera.CameraCaptureType.Linescan) {

                // When recording with separate files for linescan, the second camera must be close to the target frame rate
                FrameRate target = FrameRate.calculateTargetFrameRate(camera, secondCamera);
                // The second camera is measured against a target derived from both cameras,
                // relative to that target: a target of 200 with 212 on the second camera gives
                // 0.06 and triggers the warning.
                if (Math.abs(target.value - frameRate2.value)/ target.value > 0.05) {
                    String message = "When recording with separate files, the second camera (" +
                            Camera.getCameraTypeName(secondCamera) + ") should have " +
                            getTarget(sidePanel, target, true) + " for square pixels\n\n" +
                            "Press Cancel to adjust " + getTarget(sidePanel, target, false) + " or OK to continue";
                    BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig().setColor(type.getColor()).setTitle("Invalid frame rate").setText(message).setActionListener(actionListener));
                    return false;
                }
            }
        }

        if(sampleMover instanceof RemoteSampleMover) {
            RemoteSampleMover remote = (RemoteSampleMover) sampleMover;
            // The remote mover is checked against the first camera's measurement length.
            if(!remote.checkWithinLimits(frame, type.getColor(), camera.getMeasurementLength(), camera)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null result from validateName means the name is acceptable. Otherwise an information
     * dialog shows the error, and its OK focuses the name field when one was given.
     */
    public static boolean checkValidName(BreezeFrame frame, Group group, BreezeInputField nameTextField, String name) {
        String error = validateName(name, group);
        if (error != null) {
            BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig().setColor(BreezeType.Recorder.getColor()).setTitle("Invalid name").setText(error).setActionListener(new BreezeActionListener() {
                @Override
                public void actionPerformed(BreezeActionEvent breezeActionEvent) {
                    if(nameTextField != null) {
                        nameTextField.requestFocusAndSelectAll();
                    }
                }

            }));
            return false;
        }
        return true;
    }

    /**
     * The wording follows the second camera's input kind: a FrameRateInputField gives "frame
     * rate", anything else "frame period". With value true the number is appended in parentheses,
     * formatted by RtDataFormat with 4 as its precision argument.
     */
    private static String getTarget(HardwareSidePanel sidePanel, FrameRate frameRate, boolean value) {
        if (sidePanel.getFrameRateSecondCamera() instanceof Camera.FrameRateInputField) {
            return value ? "frame rate (" + RtDataFormat.toString(frameRate.value, 4) + ")" : "frame rate";
        }
        return value ?"frame period (" + RtDataFormat.toString(frameRate.framePeriodFloat(), 4) + ")" : "frame period";
    }

    private static String validateName(String measureName, Group group) {
        // The placeholder is replaced before the check because it contains < and >, which are
        // among the characters the error message lists; the replaced name is also the one checked
        // for duplicates.
        if (measureName.contains("<BARCODE>")) {
            measureName = measureName.replace("<BARCODE>", "BARCODE");
        }

        if (!FileHelper.isValidName(measureName)) {
            return "The measurement name is not valid" + "\n\n" +
                    "Avoid special characters like \\ / : * ? \" < > | ;";
        }

        if (group.getMeasurement(measureName) != null) {
            return "The measurement name already exists";
        }

        List<Camera> cameras = HardwareRegistry.getInstance().getCamerasForRecord();
        // In separate-files mode each camera gets a suffixed name. The suffix is id+1 when all
        // cameras share one formatted type, otherwise that type, so two identical cameras turn "S"
        // into "S_1" and "S_2". Every such name already in the group is reported, joined by
        // commas.
        if (cameras.size() > 1 && BreezeProperties.getInstance().getMultiCameraSetting().mode() == Camera.MultiCameraMode.SeparateFiles) {
            List<String> duplicates = new ArrayList<>();
            boolean useCameraIds = cameras.stream().map(Camera::getFormattedCameraType).distinct().count() == 1;
            for (Camera camera : cameras) {
                String extendedName = measureName + "_" + (useCameraIds ? (camera.getId()+1) : camera.getFormattedCameraType());
                if (group.getMeasurement(extendedName) != null) {
                    duplicates.add(extendedName);
                }
            }
            if (!duplicates.isEmpty()) {
                return "The measurement name already exists: " + String.join(", ", duplicates) ;
            }
        }

        return null;
    }
}
