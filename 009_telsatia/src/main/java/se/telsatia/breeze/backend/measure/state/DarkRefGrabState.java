/*
 * Decides whether a dark reference is due for a camera and, if so, records it through the
 * measurement's reference settings, optionally inside a quality-check dialog. grabWithQualityCheck
 * gives the dialog an action: its take step runs grab, and its clear step discards the camera's
 * current dark reference.
 */
package se.telsatia.breeze.backend.measure.state;

import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
import se.telsatia.breeze.backend.measure.settings.ReferenceSettings;
import se.telsatia.breeze.common.util.measure.ReferenceStatus;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceHelper;
import se.telsatia.breeze.frontend.wizard.measure.step.ReferenceStatusCustomPanel;
import se.telsatia.breeze.hardware.Camera;

public class DarkRefGrabState {

    private final MeasureSettings measureSettings;

    public DarkRefGrabState(MeasureSettings measureSettings) {
        this.measureSettings = measureSettings;
    }

    public ReferenceStatus grab(BreezeProgressManager pManager, Camera camera) {
        // A reference is due when either a regular dark reference or a new stored dark reference
        // is needed. When neither is due the method returns null, so callers must handle a null
        // status.
        if (shouldTake(camera)) {
            return measureSettings.referenceSettings().takeDarkReference(pManager, camera);
        }

        return null;
    }

    public boolean shouldTake(Camera camera) {
        ReferenceSettings referenceSettings = measureSettings.referenceSettings();

        return referenceSettings.shouldTakeDarkReference(camera) ||
                referenceSettings.shouldCaptureNewDarkStoredReference(camera);
    }

    public void grabWithQualityCheck(BreezeMainPanel panel, BreezeProgressManager pManager, Camera camera) {
        // Every take or retake in the dialog goes back through grab, so shouldTake is checked
        // again on each attempt.
        ReferenceHelper.takeReferenceWithQualityDialog(panel, camera, new ReferenceHelper.TakeReferenceAction() {

            @Override
            public ReferenceStatus take() {
                return DarkRefGrabState.this.grab(pManager, camera);
            }

            @Override
            public void clear() {
                ReferenceHelper.clearCurrentDarkReference(camera);
            }
        }, ReferenceStatusCustomPanel.ReferenceStatusDialogType.Record);
    }
}
