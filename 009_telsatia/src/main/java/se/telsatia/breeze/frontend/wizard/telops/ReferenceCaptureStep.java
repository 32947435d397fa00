/*
 * One wizard page that asks the user to place or rotate a reference plate and then capture it.
 * Going forward starts the scan in a cancellable progress dialog and returns Control. The step
 * advances only when actionComplete calls leaveWithControl, after a successful scan whose files
 * passed the shared inspector; otherwise Next is disabled with "Invalid" or "Failed". Every
 * capture step shares the reflectivity handler and the inspector, so each step's file lands in the
 * handler's maps under its own reflective type.
 */
package se.telsatia.breeze.frontend.wizard.telops;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import se.telsatia.breeze.backend.measure.HySpexTelopsReflectivityHandler;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeInfoPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinner;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinnerInputPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.record.measurement.panel.DescriptionPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;

public class ReferenceCaptureStep implements WizardStep.WizardStepConditional {
    private final ViewClass viewClass;
    private final BreezeFrame mainFrame;
    private final ReflectiveType reflectiveType;
    private final boolean isFirst;
    private final HySpexTelopsReflectivityHandler reflectivityHandler;
    private final DescriptionPanel descriptionPanel;
    private final InspectTelopsReferencesHelper inspectTelopsReferencesHelper;

    public ReferenceCaptureStep(BreezeFrame mainFrame, ReflectiveType reflectiveType, HySpexTelopsReflectivityHandler reflectivityHandler, InspectTelopsReferencesHelper inspectTelopsReferencesHelper) {
        this(mainFrame, reflectiveType, reflectivityHandler, inspectTelopsReferencesHelper, false);
    }

    public ReferenceCaptureStep(BreezeFrame mainFrame, ReflectiveType reflectiveType, HySpexTelopsReflectivityHandler reflectivityHandler, InspectTelopsReferencesHelper inspectTelopsReferencesHelper, boolean isFirst) {
        this.reflectiveType = reflectiveType;
        this.isFirst = isFirst;
        this.inspectTelopsReferencesHelper = inspectTelopsReferencesHelper;
        // The second argument is chosen by whether this plate type uses the rotated plate.
        descriptionPanel = new DescriptionPanel(
                getPlaceStringFromReflectivity(),
                reflectiveType.usesRotatedPlate() ? "RotateWhiteReference2" : "PlaceWhiteReference2"
        );


        // Only the first step shows the limit spinners. Each edit is truncated to int and written
        // through the inspector, which persists it, and because the inspector is shared the new
        // limits apply to every later step's check.
        if (isFirst) {
            descriptionPanel.addSeparator("Validation limits");
            // Range is 0 to 1000000 in steps of 1, starting from the inspector's current limit.
            var saturatedPanel = new BreezeSpinnerInputPanel(
                    "Max Saturated pixels",
                    "",
                    0f,
                    1000000f,
                    1f,
                    inspectTelopsReferencesHelper.getNumberOfSaturatedPixels(),
                    BreezeInputFieldHelper.Format.OneRow,
                    BreezeSpinner.NumberInputLocation.LEFT,
                    "pixels",
                    d -> inspectTelopsReferencesHelper.setNumberOfSaturatedPixels(d.intValue()));
            saturatedPanel.setLabelWidth(150);
            descriptionPanel.addOptionIndentNoFill(
                    saturatedPanel
            );
            var invalidPanel = new BreezeSpinnerInputPanel(
                    "Max Invalid pixels",
                    "",
                    0f,
                    1000000f,
                    1f,
                    inspectTelopsReferencesHelper.getNumberOfInvalidPixels(),
                    BreezeInputFieldHelper.Format.OneRow,
                    BreezeSpinner.NumberInputLocation.LEFT,
                    "pixels",
                    d -> inspectTelopsReferencesHelper.setNumberOfInvalidPixels(d.intValue()));
            invalidPanel.setLabelWidth(150);
            descriptionPanel.addOptionIndentNoFill(
                    invalidPanel
            );
            descriptionPanel.addSeparator();
        }

        // The view class also appends an LWIR and/or MWIR label to the bottom of this same
        // description panel, one for each sensor the handler has.
        viewClass = new CameraViewClass(
                reflectiveType.usesRotatedPlate() ? "Rotate and capture" : "Capture",
                getPlaceStringFromReflectivity(),
                descriptionPanel,
                reflectivityHandler);
        viewClass.setSubtitle2("Capture");
        this.mainFrame = mainFrame;
        this.reflectivityHandler = reflectivityHandler;
    }

    /**
     * Builds the instruction text, for example "Place the X plate. Click Capture to acquire data."
     * or, for a rotated plate, "Rotate the X plate 180 degrees. Click Capture to acquire data.",
     * where X is the type's reflectance description.
     */
    private String getPlaceStringFromReflectivity() {
        String firstStr = !reflectiveType.usesRotatedPlate() ? "Place" : "Rotate";
        String endStr = !reflectiveType.usesRotatedPlate() ? "." : " 180 degrees.";


        return firstStr + " the " + reflectiveType.getReflectanceDescription() + " plate" + endStr + " Click Capture to acquire data.";
    }

    /**
     * Always true, so the forward path of leaveStep always captures.
     */
    @Override
    public boolean isCondition() {
        return true;
    }

    @Override
    public void enterStep() {
        // The first step moves a connected sample mover to its return position; later steps
        // instead reset the description to the placement instruction.
        if (isFirst) {
            if (HardwareRegistry.getInstance().getSampleMover() != null
                    && HardwareRegistry.getInstance().getSampleMover().isConnected()) {
                HardwareRegistry.getInstance().getSampleMover().moveToReturnPosition(null);
            }
        } else {
            descriptionPanel.setDescription(getPlaceStringFromReflectivity());
        }
    }

    @Override
    public WizardStep.NextStyle getNextStyle() {
        return WizardStep.actionStyle("Capture");
    }

    @Override
    public WizardStep.LeaveResult leaveStep(WizardStep.WizardControlCallback control, boolean forward) {
        // Going back returns Ok with no capture. Going forward first builds the sensor list for
        // the dialog title: both sensors give " LWIR and MWIR", and one sensor gives just its
        // name.
        if (forward && isCondition()) {
            String sensors = "";
            if (reflectivityHandler.hasLwir()) {
                sensors += " LWIR";
            }
            if (reflectivityHandler.hasMwir()) {
                if (reflectivityHandler.hasLwir()) {
                    sensors += " and";
                }

                sensors += " MWIR";
            }
            BreezeProgressDialog.startProgressWithCancel(
                    mainFrame,
                    new ProgressAction() {
                        // Written in runAction and read in actionComplete; it stays false unless
                        // the scan command returns true.
                        private boolean success = false;

                        @Override
                        public void runAction() {
                            success = reflectivityHandler.sendReflectivityScanCommand(
                                    getProgressManager(),
                                    reflectiveType
                            );
                        }

                        @Override
                        public void actionComplete() {
                            // On success the captured files are checked. When the check fails,
                            // validate has already set "Failed" and shown its dialog, and that
                            // text is then replaced here by "Invalid".
                            if (success) {
                                if (!validate(control)) {
                                    control.setNextText("Invalid");
                                    control.setEnabled(false);
                                } else {
                                    control.leaveWithControl();
                                }
                            } else {
                                // A failed scan shows an error dialog and leaves the step with
                                // Next disabled and labelled "Failed".
                                BreezeOptionDialog.showDialog(
                                        mainFrame,
                                        AbstractBreezeDialog.MessageType.ERROR_OPTION.createConfig()
                                                .setOkButtonText("Close")
                                                .setText("Failed to capture reflectivity reference. Please close this wizard and check connectivity and calibrations.")
                                                .setTitle("Measurement failed")
                                );
                                control.setNextText("Failed");
                                control.setEnabled(false);
                            }
                        }
                    },
                    "Taking " + reflectiveType.getReflectanceDescription()
                            + " reflectivity reference measurement for" + sensors
            );
            // Returning Control rather than Ok pairs with the leaveWithControl call in
            // actionComplete, which is reached only after a successful and valid capture.
            return WizardStep.LeaveResult.Control;
        }
        return WizardStep.LeaveResult.Ok;
    }

    /**
     * Looks up this step's file for each present sensor by reflective type and runs the inspector
     * on it; an absent sensor leaves both its file and its result null. Any non-empty result list
     * fails the step, disables Next and shows a dialog listing the messages per sensor.
     */
    private boolean validate(WizardStep.WizardControlCallback control) {
        File mwirPlate = null;
        File lwirPlate = null;
        List<String> mwirResults = null;
        List<String> lwirResults = null;
        if (reflectivityHandler.hasMwir()) {
            mwirPlate = reflectivityHandler.getScFilesMwir().get(reflectiveType);
            mwirResults = inspectTelopsReferencesHelper.checkFile(mwirPlate);
        }
        if (reflectivityHandler.hasLwir()) {
            lwirPlate = reflectivityHandler.getScFilesLwir().get(reflectiveType);
            lwirResults = inspectTelopsReferencesHelper.checkFile(lwirPlate);
        }

        boolean failed = (mwirResults != null && !mwirResults.isEmpty()) ||
                (lwirResults != null && !lwirResults.isEmpty());

        if (failed) {
            control.setNextText("Failed");
            control.setEnabled(false);
            var config = AbstractBreezeDialog.MessageType.ERROR_OPTION.createConfig()
                    .setOkButtonText("Close")
                    .setText("")
                    .setTitle("Quality check failed");
            config.setCustomPanel(
                    new RevealProcessorPanel(
                            mwirPlate, mwirResults,
                            lwirPlate, lwirResults
                    )
            );

            BreezeOptionDialog.showDialog(
                    mainFrame,
                    config
            );

            return false;
        }
        return true;
    }

    /**
     * Dialog body for a failed check: one section per sensor that has a file, MWIR first. Each
     * section has a title, an open button and its messages, all placed in a single GridBag column
     * whose rows come from the shared constraints' gridy.
     */
    private static class RevealProcessorPanel extends AbstractBreezeCustomPanel.DefaultBreezeCustomPanel {

        public RevealProcessorPanel(File mwirPlate, List<String> mwirResults, File lwirPlate, List<String> lwirResults) {
            setLayout(new GridBagLayout());
            var config = new GridBagConstraints();
            config.anchor = GridBagConstraints.NORTHWEST;
            config.fill = GridBagConstraints.HORIZONTAL;
            config.weightx = 1;
            config.insets = new Insets(10, 5, 5, 5);

            config.gridx = 0;
            config.gridy = 0;

            if (mwirPlate != null) {
                addCameraFailures("MWIR", mwirResults, mwirPlate, config);
            }
            // The spacer goes between the two sections only when both are shown.
            if (lwirPlate != null && mwirPlate != null) {
                add(Box.createVerticalStrut(15), config);
                config.gridy++;
            }
            if (lwirPlate != null) {
                addCameraFailures("LWIR", lwirResults, lwirPlate, config);
            }
            // Trailing glue takes the spare height so the sections stay at the top.
            config.weighty = 1;
            add(Box.createGlue(), config);
        }

        /**
         * Adds a title row and a message box at the next free rows and advances config.gridy past
         * them, so the caller's next add lands below; config is shared and mutated by this method.
         */
        private void addCameraFailures(String cameraLabel, List<String> cameraResults, File cameraPlate, GridBagConstraints config) {
            var titlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            titlePanel.setOpaque(false);
            titlePanel.add(new BreezeLabel(cameraLabel, true, 16));
            titlePanel.add(Box.createHorizontalStrut(30));
            titlePanel.add(EntryMainHelper.createButton(
                    "Open in Reveal",
                    "material/open_in_browser",
                    () -> openInReveal(cameraPlate)
            ));
            add(titlePanel, config);

            config.gridy++;

            var failureBox = Box.createVerticalBox();
            for (String result : cameraResults) {
                failureBox.add(new BreezeInfoPanel(BreezeInfoPanel.InfoType.Error, result, false));
                config.gridy++;
            }
            // A sensor with no messages passed, so its file path is shown as a success entry
            // instead.
            if (cameraResults.isEmpty()) {
                failureBox.add(new BreezeInfoPanel(
                        BreezeInfoPanel.InfoType.Success,
                        cameraPlate.getAbsolutePath(),
                        false
                ));
            }
            add(failureBox, config);
            config.gridy++;
            // Only the first section keeps the 10-pixel top inset; every later row uses 5.
            config.insets = new Insets(5, 5, 5, 5);
        }

        /**
         * Starts the external viewer executable with the file's absolute path as its argument and
         * does not wait for it; any failure to launch is logged, not thrown.
         */
        private void openInReveal(File cameraPlate) {
            try {
                new ProcessBuilder(
                        "C:\\Program Files\\Telops\\RevealProcessor\\bin\\RevealProcessor.exe",
                        cameraPlate.getAbsolutePath()
                ).start();
            } catch (Exception ex) {
                Logg.error("Failed to open RevealProcessor", ex);
            }
        }

        @Override
        public Object getResult() {
            // The dialog gets no result from this panel.
            return null;
        }
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }

    /**
     * The step holds nothing to release, so cleanup always reports done.
     */
    @Override
    public boolean cleanUp() {
        return true;
    }

    public boolean isCleaned() {
        return true;
    }


    /**
     * View for a capture step that appends a camera-icon label to the description panel for each
     * sensor the handler has, LWIR before MWIR.
     */
    public static class CameraViewClass extends ViewClass {
        public CameraViewClass(String title, String subtitle, DescriptionPanel descriptionPanel, HySpexTelopsReflectivityHandler reflectivityHandler) {
            super(title, subtitle, descriptionPanel);

            if (reflectivityHandler.hasLwir()) {
                var label = new BreezeLabel(" LWIR", true, 16);
                label.setResourceIcon("material/videocam");
                descriptionPanel.addBottomOption(label);
            }
            if (reflectivityHandler.hasMwir()) {
                var label = new BreezeLabel(" MWIR", true, 16);
                label.setResourceIcon("material/videocam");
                descriptionPanel.addBottomOption(label);
            }

        }
    }

    /**
     * Preview that shows the failure panel with sample data: MWIR with no messages, which renders
     * as a success entry, and LWIR with two messages.
     */
    static void main() {
        SwingUtilities.invokeLater(() -> {
            var frame = new BreezeFrame(UpdateHelper.Product.Breeze);
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

            frame.setSize(900, 700);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);

            BreezeOptionDialog.showDialog(
                    frame,
                    AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                            .setColor(BreezeType.Project.getColor())
                            .setHeight(300)
                            .setTitle("VALIDATION")
                            .setText("")
                            .setCustomPanel(new RevealProcessorPanel(
                                    new File("C:\\mwir"), Collections.emptyList(),
                                    new File("C:\\lwir"), List.of(
                                    "Saturated pixels: 1248 >= 1248",
                                    "Saturated pixels: 1248 >= 1248"
                            )
                            ))
                            .setActionListener(result -> {
                                System.out.println("OK pressed, result: " + result.result());
                            })
            );

        });
    }
}
