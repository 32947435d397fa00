/*
 * Wizard step that asks the user to turn off an X-ray source or put a shutter on the lens, then
 * captures a manual dark reference when the forward button ("Take") is pressed. The constructor
 * picks its texts by camera kind and offers the skip checkbox only when the settings already hold
 * a dark reference. isCondition chooses between capturing and skipping. The status of the last
 * capture is kept for ManualRemoveDarkReferenceStep, which reads it through getReferenceStatus.
 * The nested checkbox and view classes are reused by the white-reference and remove steps.
 */
package se.telsatia.breeze.frontend.wizard.measure.step;

import javax.swing.SwingUtilities;

import se.telsatia.breeze.backend.measure.MeasurementTaker;
import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
import se.telsatia.breeze.common.util.measure.ReferenceStatus;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.record.measurement.panel.DescriptionPanel;
import se.telsatia.breeze.frontend.wizard.WizardPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.map.common.error.Logg;

public class ManualDarkReferenceStep implements WizardStep.WizardStepConditional {

    private final MeasurementTaker measurementTaker;
    private final BreezeFrame mainFrame;
    private final ViewClass viewClass;
    private final Camera camera;
    private final MeasureSettings measureSettings;
    private final SkipReferenceCheckBox skipCheckBox;
    /**
     * Result of the last capture. It stays null until a capture has run, because it is only
     * assigned inside the progress action started by leaveStep.
     */
    private ReferenceStatus referenceStatus;

    public ManualDarkReferenceStep(WizardStep.WizardControlCallback wizardControlCallback,
                                   MeasurementTaker measurementTaker,
                                   BreezeFrame mainFrame, Camera camera,
                                   MeasureSettings measureSettings) {
        this.measurementTaker = measurementTaker;
        this.mainFrame = mainFrame;
        this.camera = camera;
        this.measureSettings = measureSettings;
        DescriptionPanel descriptionPanel;
        if (Camera.isXray(camera)) {
            descriptionPanel = new DescriptionPanel("Turn off the source and press next", "PlaceShutter2");
            viewClass = new CameraViewClass(camera, "Turn off source", "Turn off the source", descriptionPanel);
        } else {
            descriptionPanel = new DescriptionPanel("Place the shutter on the lens", "PlaceShutter2");
            viewClass = new CameraViewClass(camera, "Place Shutter", "Place shutter on lens", descriptionPanel);
        }
        // Created for every camera so isCondition can always read it, but added to the panel below
        // only when a stored dark reference exists to fall back on.
        skipCheckBox = new SkipReferenceCheckBox("dark", wizardControlCallback);
        if (measureSettings.referenceSettings().hasDarkReference(camera)) {
            descriptionPanel.addOption(skipCheckBox);
        }
        viewClass.setSubtitle2(camera.formatType());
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
    }

    @Override
    public WizardStep.NextStyle getNextStyle() {
        // Labels the forward button "Take"; the checkbox callback switches it to "Skip" while the
        // box is checked.
        return WizardStep.actionStyle("Take");
    }

    @Override
    public WizardStep.LeaveResult leaveStep(WizardStep.WizardControlCallback wizardControlCallback, boolean next) {
        // Capture runs only when moving forward and the step applies; skipping or a
        // non-applicable step take the else-if branch, and going back just leaves.
        if (next && isCondition()) {
            // The grab runs inside a cancellable progress action, and the assignment in the lambda
            // is what makes the status available to the remove step.
            return WizardPanel.LeaveProgressAction.createWithCancel(mainFrame, wizardControlCallback,
                    manager -> referenceStatus = measurementTaker.grabManualDarkReference(manager, camera),
                    "Taking Dark Reference");
        } else if (next) {
            // Records the reference as taken for this camera without capturing anything, then
            // queues the wizard to leave this step.
            measurementTaker.addTookDarkReference(camera);
            // Also reached when the step does not apply, not just on skip.
            skipCheckBox.skipNext();
            return WizardStep.LeaveResult.Ok;
        }
        return WizardStep.LeaveResult.Ok;
    }

    public ReferenceStatus getReferenceStatus() {
        return referenceStatus;
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }

    @Override
    public boolean isCondition() {
        // A checked skip box overrides the settings; otherwise the reference settings decide for
        // this camera.
        if (skipCheckBox.isSelected()) {
            return false;
        }
        return measureSettings.referenceSettings().shouldTakeDarkReferenceManually(camera);
    }

    public static class SkipReferenceCheckBox extends BreezeCheckBox {

        private final String type;
        private final WizardStep.WizardControlCallback nextButtonCallback;

        public SkipReferenceCheckBox(String type, WizardStep.WizardControlCallback callback) {
            super("Skip take " + type + " reference and use stored instead", false);
            this.nextButtonCallback = callback;
            this.type = type;
            // The component name becomes "skipdark" or "skipwhite" from the type passed in.
            setName("skip" + type);
            addCallback(selected -> nextButtonCallback.setNextText(selected ? "Skip" : "Take"));
        }

        /**
         * The work is queued with invokeLater, so leaveWithControl and the reset of the label to
         * "Next" run on the Swing event thread after the current event, not inside the caller's
         * leaveStep.
         */
        public void skipNext() {
            Logg.debug("Skipping reference capture for " + type);
            SwingUtilities.invokeLater(() -> {
                nextButtonCallback.leaveWithControl();
                nextButtonCallback.setNextText("Next");
            });
        }

    }

    public static class CameraViewClass extends ViewClass {

        public CameraViewClass(Camera camera, String title, String subtitle, DescriptionPanel panel) {
            // The title gets the camera number suffix, for example "Place Shutter (1)" for camera
            // id 0 when a second camera is registered.
            super(title + getCameraDisplayIndex(camera), subtitle, panel);
            BreezeLabel textLabel = new BreezeLabel(" " + Camera.getCameraTypeName(camera), true, 16);
            textLabel.setResourceIcon("material/videocam");
            panel.addBottomOption(textLabel);
        }

        /**
         * Returns a one-based number in parentheses only when a second camera is registered: id 0
         * gives " (1)" and id 1 gives " (2)". With a single camera it returns the empty string, so
         * titles stay as given.
         */
        public static String getCameraDisplayIndex(Camera camera) {

            if (HardwareRegistry.hasSecondCamera()) {
                return " (" + (camera.getId() + 1) + ")";
            }
            return "";
        }
    }

}
