/*
 * Guides the user through blocking light to one camera, either by turning off the X-ray source or
 * by placing a shutter on the lens, and then captures a dark reference for that camera behind a
 * progress dialog. The constructor builds the view, picking the wording by camera kind, and offers
 * a skip checkbox only when the settings already hold a dark reference for the camera. isCondition
 * combines the checkbox state with the reference settings. leaveStep uses that to either run the
 * capture through MeasurementTaker and keep its status, or mark the reference as taken and advance
 * at once. The nested SkipReferenceCheckBox and CameraViewClass are also reused by the white
 * reference step.
 */
package se.telsatia.breeze.frontend.wizard.measure.step;

import javax.swing.SwingUtilities;

import se.telsatia.breeze.backend.measure.MeasurementTaker;
import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
import se.telsatia.breeze.common.util.measure.ReferenceStatus;
import se.telsatia.breeze.common.util.measure.SpectralReference;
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
    private final Camera camera;

    private final ViewClass viewClass;
    private final MeasureSettings measureSettings;

    private final SkipReferenceCheckBox skipCheckBox;

    /**
     * Only the progress lambda in leaveStep assigns this, so it stays null until a forward capture
     * has run and afterwards holds the status of the latest grab.
     */
    private ReferenceStatus referenceStatus;
    /**
     * Passed unchanged to MeasurementTaker on both the capture path and the skip path.
     */
    private final SpectralReference.ReferenceType type;

    public ManualDarkReferenceStep(WizardControlCallback nextButtonCallback, MeasurementTaker measurementTaker, BreezeFrame mainFrame,
                                   Camera camera, MeasureSettings measureSettings, SpectralReference.ReferenceType type) {
        this.measurementTaker = measurementTaker;
        this.mainFrame = mainFrame;
        this.camera = camera;
        this.measureSettings = measureSettings;
        this.type = type;

        // Assigned inside the constructor argument of either branch, so the skip option below
        // lands on the same panel the view displays.
        DescriptionPanel descriptionPanel;

        // X-ray cameras are told to turn off the source and other cameras to place a shutter; both
        // branches use the same "PlaceShutter2" image.
        if (Camera.isXray(camera)) {
            this.viewClass = new CameraViewClass(camera, "Turn off source", "Turn off the source",
                    (descriptionPanel = new DescriptionPanel("Turn off the source and press next", "PlaceShutter2")));
        } else {
            this.viewClass = new CameraViewClass(camera, "Place Shutter", "Place shutter on lens",
                    (descriptionPanel = new DescriptionPanel("Place the shutter on the lens", "PlaceShutter2")));
        }

        // Always created, even when not shown, because isCondition and leaveStep read it; if it is
        // never added it stays in its initial unselected state.
        skipCheckBox = new SkipReferenceCheckBox("dark", nextButtonCallback);
        // if there is no reference available there's no point in setting this to skip
        if (measureSettings.referenceSettings().hasDarkReference(camera)) {
            descriptionPanel.addOption(skipCheckBox);
        }

        // Shows the camera's format type as the second subtitle under the title built by
        // CameraViewClass.
        this.viewClass.setSubtitle2(camera.formatType());
    }

    /**
     * Always reports cleanup as done, as does isCleaned below; the step holds nothing to tear
     * down.
     */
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
    public NextStyle getNextStyle() {
        // Labelled "Take" because moving forward triggers a capture; the checkbox callback
        // switches this label to "Skip" while it is ticked.
        return WizardStep.actionStyle("Take");
    }

    @Override
    public LeaveResult leaveStep(final WizardControlCallback nextButtonCallback, boolean forward) {
        // Going back just leaves. A step with nothing to capture still records the dark reference
        // as taken and advances through the checkbox, without opening a progress dialog.
        if(!forward) {
            return LeaveResult.Ok;
        }
        if(!isCondition()) {
            // no need to wait for progress if we are not taking dark reference
            measurementTaker.addTookDarkReference(camera, type);
            skipCheckBox.skipNext();
            return LeaveResult.Ok;
        }
        // The returned progress action becomes this step's LeaveResult; the lambda runs the
        // capture with the progress manager and stores its status for getReferenceStatus.
        return WizardPanel.LeaveProgressAction.createWithCancel(mainFrame, nextButtonCallback,
                (manager) -> referenceStatus = measurementTaker.grabManualDarkReference(manager, camera, type),
                "Taking Dark Reference");
    }

    /**
     * Returns null when the step was skipped or left before any capture.
     */
    public ReferenceStatus getReferenceStatus() {
        return referenceStatus;
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }

    /**
     * False whenever the skip box is ticked. Otherwise the per-camera reference settings decide,
     * for example the box is unticked and shouldTakeDarkReferenceManually is true, so leaveStep
     * runs the capture.
     */
    @Override
    public boolean isCondition() {
        if (skipCheckBox.isSelected()) {
            return false;
        }
        return measureSettings.referenceSettings().shouldTakeDarkReferenceManually(camera);
    }

    /**
     * Checkbox shared by the dark and white steps. With type "dark" its label reads "Skip take
     * dark reference and use stored instead" and its component name is "skipdark", and toggling it
     * flips the Next button text between "Skip" and "Take".
     */
    public static class SkipReferenceCheckBox extends BreezeCheckBox  {

        private final WizardStep.WizardControlCallback nextButtonCallback;
        private final String type;

        public SkipReferenceCheckBox(String type, WizardStep.WizardControlCallback nextButtonCallback) {
            super("Skip take " + type + " reference and use stored instead", false);
            this.nextButtonCallback = nextButtonCallback;
            this.type = type;
            setName("skip" + type);
            addCallback((selected) -> {
                nextButtonCallback.setNextText(selected ? "Skip" : "Take");
            });
        }

        /**
         * Queues the advance with invokeLater, so leaveWithControl runs on the Swing event thread
         * after the current leaveStep call has returned, and then resets the button text to
         * "Next".
         */
        public void skipNext() {
            Logg.debug("Skipping reference capture for " + type);
            SwingUtilities.invokeLater(() -> {
                nextButtonCallback.leaveWithControl();
                nextButtonCallback.setNextText("Next");
            });
        }
    }

    /**
     * Extends the title with a camera index and adds a label with the camera type name and a
     * videocam icon to the bottom of the description panel it is given.
     */
    public static class CameraViewClass extends ViewClass {
        public CameraViewClass(Camera camera, String title, String description, DescriptionPanel descriptionPanel) {
            super(title + getCameraDisplayIndex(camera), description, descriptionPanel);

            BreezeLabel cameraLabel = new BreezeLabel(
                    " " + Camera.getCameraTypeName(camera), true, 16);
            cameraLabel.setResourceIcon("material/videocam");
            descriptionPanel.addBottomOption(cameraLabel);
        }

        public static String getCameraDisplayIndex(Camera camera) {
            // Adds an index only when a second camera is registered, with zero-based ids shown one
            // higher: id 0 gives " (1)", so the title becomes "Place Shutter (1)". With one camera
            // it adds "".
            return HardwareRegistry.hasSecondCamera() ? " (" + (camera.getId() + 1) + ")" : "";
        }
    }

}
