/*
 * Builds the recording wizard as an ordered list of steps: an optional measurement-information
 * step, then five dark and white reference steps for each camera, then an optional barcode-scan
 * step. Finishing or cancelling first notifies the RecordWizardCallback and then lets the base
 * wizard close. The finish button is labelled "Record".
 */
package se.telsatia.breeze.recorder;

import java.util.List;

import se.telsatia.breeze.backend.measure.MeasurementTaker;
import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.frontend.common.swing.dialog.ScanBarcodeWizardStep;
import se.telsatia.breeze.frontend.wizard.WizardPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.ManualDarkReferenceStep;
import se.telsatia.breeze.frontend.wizard.measure.step.ManualRemoveDarkReferenceStep;
import se.telsatia.breeze.frontend.wizard.measure.step.ManualRemoveWhiteReferenceStep;
import se.telsatia.breeze.frontend.wizard.measure.step.ManualWhiteReferenceStep;
import se.telsatia.breeze.frontend.wizard.measure.step.MeasurementInformationStep;
import se.telsatia.breeze.frontend.wizard.measure.step.TakeDarkReferenceStep;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.SampleMover;

public class RecordWizard extends WizardPanel {

  private final RecordWizardCallback wizardCallback;

  public RecordWizard(
      final BreezeRecorder.BreezeRecorderViewPanel breezeRecorderView,
      final Group group,
      final BreezeRecorder.RecordMode recordMode,
      final String startMessage,
      final List<Camera> cameras,
      final MeasurementTaker taker,
      final MeasureSettings measureSettings,
      final boolean scanBarcodeStep,
      final OnBarcodeScannedCallback onBarcodeScanned,
      final RecordWizardCallback wizardCallback) {
    super(breezeRecorderView.getFrame(), startMessage, false);

    this.wizardCallback = wizardCallback;
    // One control callback is created here and shared by the manual dark and white steps of every
    // camera.
    WizardStep.WizardControlCallback controlCallback = createWizardControl();
    // The information step is added only in measurement mode and only while the hardware side
    // panel is not toggled.
    if (recordMode.isMeasurement() && !breezeRecorderView.hardwareSidePanel.isToggled())
      addWizardStep(new MeasurementInformationStep(breezeRecorderView, group));
    // Steps are appended per camera, so an empty list adds no reference steps. For example, two
    // cameras in measurement mode with barcode scanning enabled give 1 + 10 + 1 = 12 steps.
    for (Camera camera : cameras)
      addWhiteAndDarkReferenceSteps(camera, controlCallback, taker, measureSettings);

    // The method reference is evaluated here, so onBarcodeScanned must be non-null whenever
    // scanBarcodeStep is true. The second lambda advances the wizard after a scan.
    if (scanBarcodeStep)
      addWizardStep(
          new ScanBarcodeWizardStep(
              getFrame(),
              getPageColor(),
              onBarcodeScanned::onBarcodeScanned,
              () -> moveToNextStep(true)));
  }

  /**
   * Adds five steps in a fixed order: manual dark, remove dark, take dark, manual white, remove
   * white. Each remove step receives the manual step instance it follows.
   */
  private void addWhiteAndDarkReferenceSteps(Camera camera, WizardStep.WizardControlCallback controlCallback, MeasurementTaker measurementTaker, MeasureSettings measureSettings) {
    // Add dark steps
    var manualDarkReferenceStep = new ManualDarkReferenceStep(controlCallback, measurementTaker, getFrame(), camera, measureSettings);
    addWizardStep(manualDarkReferenceStep);
    addWizardStep(new ManualRemoveDarkReferenceStep(camera, measurementTaker, manualDarkReferenceStep));
    addWizardStep(new TakeDarkReferenceStep(measurementTaker, getFrame(), camera, measureSettings));

    // Add white steps
    final SampleMover sampleMover = measureSettings.sampleMoverSettings().sampleMover();
    final ManualWhiteReferenceStep manualWhiteReferenceStep = new ManualWhiteReferenceStep(controlCallback, measurementTaker, getFrame(), camera, measureSettings, sampleMover);
    addWizardStep(manualWhiteReferenceStep);
    addWizardStep(new ManualRemoveWhiteReferenceStep(camera, measurementTaker, manualWhiteReferenceStep, sampleMover));
  }

  @Override
  public BreezeType getPageType() {
    return BreezeType.Recorder;
  }

  @Override
  protected void cancelWizard() {
    // The caller is told about cancellation before the base class closes the wizard.
    this.wizardCallback.onCanceled();
    super.cancelWizard();
  }

  @Override
  protected void finishWizard() {
    // onStarted fires before the base finish runs, so the caller starts recording before the
    // wizard closes.
    this.wizardCallback.onStarted();
    super.finishWizard();
  }

  @Override
  protected String getFinishText() {
    return "Record";
  }

  public interface RecordWizardCallback {
    void onStarted();
    void onCanceled();
  }

  public interface OnBarcodeScannedCallback {
    boolean onBarcodeScanned(String barcode);
  }
}
