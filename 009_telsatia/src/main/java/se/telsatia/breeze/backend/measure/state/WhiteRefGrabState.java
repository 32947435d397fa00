/*
 * Decides whether a white reference is due for a camera and, if so, takes it through the reference
 * settings. grab returns null when shouldTake says no. grabWithQualityCheck runs grab inside
 * ReferenceHelper's quality dialog, supplying a take action that calls grab and a clear action
 * that drops the camera's current white reference.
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
import se.telsatia.breeze.hardware.SampleMover;

public class WhiteRefGrabState {
  private final MeasureSettings measureSettings;

  public WhiteRefGrabState(
      MeasureSettings measureSettings) {
    this.measureSettings = measureSettings;
  }

  /**
   * Takes a white reference for the camera if one should be taken.
   *
   * @return the reference status, or null if no reference was taken
   */
  public ReferenceStatus grab(
      BreezeProgressManager pManager,
      boolean shouldMoveReference,
      Camera selectedCamera) {
    if (shouldTake( selectedCamera)) {
      return measureSettings.referenceSettings().takeWhiteReference(pManager, selectedCamera,
          shouldMoveReference);
    } else {
      return null;
    }
  }

  public boolean shouldTake( Camera selectedCamera) {
    ReferenceSettings referenceSettings = this.measureSettings.referenceSettings();
    // A reference is due when a regular white reference should be taken or a new stored white
    // reference should be captured.
    boolean should = referenceSettings.shouldTakeWhiteReference(
        selectedCamera)
        || referenceSettings.shouldCaptureNewWhiteStoredReference(selectedCamera);
    SampleMover sampleMover = measureSettings.sampleMoverSettings().sampleMover();
    // A null sample mover skips this extra check.
    if ( sampleMover != null && sampleMover.isAlaskaCoreScanner()) {
      // For core-scanner movers, the camera must also allow references when recording; otherwise
      // nothing is taken even if a reference is due.
      return  selectedCamera.useReferencesWhenRecordingWithThisCamera() && should;
    }
    return should;
  }

  public ReferenceStatus grabWithQualityCheck(BreezeMainPanel breezeMainPanel,
                                                     BreezeProgressManager pManager,
                                                     boolean shouldMoveReference,
                                                     Camera selectedCamera) {
    return ReferenceHelper.takeReferenceWithQualityDialog(breezeMainPanel,

            selectedCamera,
            new ReferenceHelper.TakeReferenceAction() {
              @Override
              public ReferenceStatus take() {
                // Each take re-runs shouldTake, so the dialog can receive null when no reference
                // is due.
                return grab(pManager, shouldMoveReference, selectedCamera);
              }
              @Override
              public void clear() {
                ReferenceHelper.clearCurrentWhiteReference(selectedCamera);
              }
            },
            ReferenceStatusCustomPanel.ReferenceStatusDialogType.Record);
    }


}
