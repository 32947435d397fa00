/*
 * Builds the step list of a recording wizard and reports how it ends. Steps are added in this
 * order: an optional measurement-information step, then a fixed run of dark and white reference
 * steps for each camera, then an optional barcode scan step. Finishing calls the control
 * callback's onStarted before the base class finishes. Cancelling calls onCanceled before the base
 * class cancels. One wizard control object is created in the constructor and shared by the manual
 * dark and white steps of every camera.
 */
package se.telsatia.breeze.recorder;

import java.util.List;

import se.telsatia.breeze.backend.measure.MeasurementTaker;
import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.measure.SpectralReference;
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
	
	/**
	 * Receives onStarted or onCanceled when the wizard finishes or is cancelled; it is
	 * dereferenced without a null check.
	 */
	private final RecordWizardCallback wizardCallback;

	
	/**
	 * Implemented by the caller to learn whether the user finished the wizard (onStarted) or
	 * cancelled it (onCanceled).
	 */
	public interface RecordWizardCallback {
		public void onStarted();
		public void onCanceled();
	}
	
	/**
	 * Receives the scanned barcode text; the method is passed to the scan step as a method
	 * reference, and that step gets the boolean result.
	 */
	public interface OnBarcodeScannedCallback {
		public boolean onBarcodeScanned(String barcodeData);
	}

	
	public RecordWizard(
			BreezeRecorder.BreezeRecorderViewPanel breezeRecorderViewPanel,
			Group virtualGroup,
			BreezeRecorder.RecordMode recordMode,
			String wizardName,
			List<Camera> measurementCameraList,
			MeasurementTaker measurementTaker,
			MeasureSettings measureSettings,
			boolean scanBarcode,
			OnBarcodeScannedCallback callback,
			RecordWizardCallback controlCallback
			) {
		super(breezeRecorderViewPanel.getFrame(), wizardName, false);
		this.wizardCallback = controlCallback;

		// Created once, before any reference steps are added, and handed to every manual dark and
		// white reference step of every camera.
		WizardStep.WizardControlCallback control = createWizardControl();

		// The information step is added only in measurement mode and only while the hardware side
		// panel is not toggled.
		if (recordMode.isMeasurement() && breezeRecorderViewPanel.hardwareSidePanel.isToggled() == false) {
			addWizardStep( new MeasurementInformationStep(breezeRecorderViewPanel, virtualGroup)  );
		}

		// Each camera adds the same five steps, so two cameras give ten reference steps, in camera
		// list order.
		for (Camera camera : measurementCameraList) {
			addWhiteAndDarkReferenceSteps(camera, control, measurementTaker, measureSettings);
		}

		if (scanBarcode) {
			// The last lambda advances the wizard with moveToNextStep(true) when the scan step
			// triggers it.
			addWizardStep(new ScanBarcodeWizardStep(
					getFrame(), 
					getPageColor(),
					callback::onBarcodeScanned,
					() -> moveToNextStep(true)
					));
		}
	}

	private void addWhiteAndDarkReferenceSteps(Camera camera, WizardStep.WizardControlCallback control, MeasurementTaker measurementTaker, MeasureSettings measureSettings) {
		// Held in a local so the matching removal step can be given the same step instance.
		ManualDarkReferenceStep manualDarkReferenceStep;

		manualDarkReferenceStep = new ManualDarkReferenceStep(
				control, 
				measurementTaker, 
				getFrame(), 
				camera,
				measureSettings,
				SpectralReference.ReferenceType.Dark
				);
		addWizardStep( manualDarkReferenceStep );
		// Gets the manual dark step it belongs to, so it must be added after that step has been
		// constructed.
		addWizardStep( new ManualRemoveDarkReferenceStep(camera, measurementTaker, manualDarkReferenceStep) );

		// A separate dark reference of type DarkWr, which is added between the dark removal step
		// and the white reference step.
		addWizardStep( new TakeDarkReferenceStep(
				measurementTaker, 
				getFrame(), 
				camera, 
				measureSettings, 
				SpectralReference.ReferenceType.DarkWr
				) );

		// Read once from the sample mover settings and shared by the white reference step and its
		// removal step.
		SampleMover sampleMover = measureSettings.sampleMoverSettings().sampleMover();
		
		ManualWhiteReferenceStep manualWhiteReference = new ManualWhiteReferenceStep(
				control, measurementTaker, getFrame(), camera, measureSettings, sampleMover);
		addWizardStep( manualWhiteReference );
		addWizardStep( new ManualRemoveWhiteReferenceStep(camera, measurementTaker, manualWhiteReference, sampleMover) );
	}

	@Override
	public BreezeType getPageType() {
		return BreezeType.Recorder;
	}
	
	@Override
	protected void cancelWizard() {
		// The callback runs before the base class cancels, so the caller hears of the cancel while
		// the wizard is still open.
		wizardCallback.onCanceled();
		super.cancelWizard();
	}
	
	@Override
	protected void finishWizard() {
		// Mirrors cancelWizard: onStarted is called before the base class finishes the wizard.
		wizardCallback.onStarted();
		super.finishWizard();
	}

	@Override
	protected String getFinishText() {
		return "Record";
	}
}
