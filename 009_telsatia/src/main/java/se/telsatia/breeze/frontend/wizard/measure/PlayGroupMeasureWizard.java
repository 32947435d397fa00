/*
 * Builds the play-mode wizard, which measures a group object by object. Save options are read from
 * the group's parent workflow into ByObjectSaveSettings. Mover and length settings are chosen by
 * mover type. The steps run in this order: a MeasureByObjectSettingsStep, then the reference and
 * place-sample steps, then a PlayGroupMeasureStep that also receives the settings step.
 * ByObjectSaveSettings keeps the save, raw-data, parallel-segmentation and crop flags, which start
 * from the workflow and can be changed through setters.
 */
package se.telsatia.breeze.frontend.wizard.measure;

import java.util.List;

import se.telsatia.breeze.backend.measure.MeasurementTaker;
import se.telsatia.breeze.backend.measure.settings.ConveyorMeasureSettings;
import se.telsatia.breeze.backend.measure.settings.MeasureSaveSettings;
import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
import se.telsatia.breeze.backend.measure.settings.MoverMeasureSettings;
import se.telsatia.breeze.backend.measure.settings.ReferenceSettings;
import se.telsatia.breeze.backend.measure.settings.TrayMeasureSettings;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.hardware.settings.ByLengthMeasureLengthSettings;
import se.telsatia.breeze.common.hardware.settings.ByObjectMeasureLengthSettings;
import se.telsatia.breeze.common.hardware.settings.MeasureLengthSettings;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportBreezeRuntime;
import se.telsatia.breeze.frontend.wizard.measure.step.MeasureByObjectSettingsStep;
import se.telsatia.breeze.frontend.wizard.measure.step.PlayGroupMeasureStep;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.Conveyor;
import se.telsatia.breeze.hardware.SampleMover;

/**
 * This is the wizard for the PlayGroup setting.
 */
public class PlayGroupMeasureWizard extends MeasureWizard {

	private final Group group;
	/**
	 * This field shadows the inherited measureSettings; both are given the same object.
	 */
	private final MeasureSettings measureSettings;

	private final MeasurementTaker measurementTaker;

	public PlayGroupMeasureWizard(
		BreezeProgress pManager,
		EntryMainPanel mainPanel,
		Group group,
		List<Camera> cameras,
		SampleMover mover,
		BreezeType wizardType,
		String title) {
		super(pManager, mainPanel, group, wizardType, title, cameras, mover);
		this.group = group;

		// Throws on an empty camera list; only this camera is used for the settings step, length
		// settings and measure step.
		final Camera primaryCamera = cameras.get(0);
		MoverMeasureSettings sampleMoverSettings = getSampleMoverSettings(pManager, group, primaryCamera, mover);

		// The group's parent is the workflow whose object-recognition options seed the save
		// settings.
		ByObjectSaveSettings saveSettings = new ByObjectSaveSettings(pManager, group.getParent());
		MeasureLengthSettings lengthSettings = getLengthSettings(pManager, group, primaryCamera, mover, saveSettings);
		measureSettings =
				new MeasureSettings(
						sampleMoverSettings,
						lengthSettings,
						saveSettings,
						ReferenceSettings.FromPropertiesCaptureMode(cameras, mover)
				);
		// Overwrites the dark-reference-after-sample flag on the reference settings with the
		// workflow's object-recognition choice.
		measureSettings.referenceSettings().isDarkReferenceAfterSample = group.getParent().shouldTakeDarkReferenceAfterSampleInObjectRecoginition();
		super.measureSettings = measureSettings;
		measurementTaker = super.measurementTaker = createMeasurementTaker(pManager, mainPanel);
		MeasureByObjectSettingsStep settings = new MeasureByObjectSettingsStep(this, saveSettings, measureSettings, group.getParent(), primaryCamera, mover);
		addWizardStep(settings);
		// No group is passed here, unlike the group-record wizard.
		addWhiteAndDarkReferenceStepsAddPlaceSampleStep(null);
		// The measure step gets the settings step, so it can use choices the user made in the
		// first step.
		PlayGroupMeasureStep measureStep = new PlayGroupMeasureStep(
		  pManager,
		  group,
		  createWizardControl(),
		  this,
		  measurementTaker,
		  primaryCamera,
		  measureSettings,
		  settings
		);
		addWizardStep(measureStep);
	}

	private MeasureLengthSettings getLengthSettings(
	  BreezeProgress progressManager,
	  Group group,
	  Camera camera,
	  SampleMover sampleMover,
	  ByObjectSaveSettings settings) {
		// A null mover or a Conveyor gets by-object length settings; any other mover, such as a
		// tray, is measured by length with the primary camera.
		if (sampleMover == null ||
		    sampleMover instanceof Conveyor) {
			// When using ObjectRecognition in PlayGroup
			return new ByObjectMeasureLengthSettings();
		}
		return new ByLengthMeasureLengthSettings(
			camera, false
		);
	}

	private MoverMeasureSettings getSampleMoverSettings(
	  BreezeProgress pManager,
	  Group group,
	  Camera cameraDevice,
	  SampleMover sampleMover) {
		// Only a Conveyor gets by-object conveyor settings; anything else, including null, falls
		// through to tray settings.
		if (sampleMover instanceof Conveyor) {
			return new ConveyorMeasureSettings.SampleMoverConveyorByObjectSettings(sampleMover);
		}
		return new TrayMeasureSettings(sampleMover, false);
	}

	@Override
	protected String getMeasureName() {
		return getEntryDataName(group);
	}

	@Override
	protected RecordMode getMode() {
		return RecordMode.Play;
	}

	@Override
	public MeasurementTaker.MeasurementStatus getStatus() {
		return measurementTaker.getStatus();
	}

	/**
	 * Flags start from the field defaults and are replaced by workflow values in the constructor;
	 * the setters let the settings step change them later.
	 */
	public static class ByObjectSaveSettings extends PlayMeasureWizard.ByObjectSaveSettings {

		private boolean shouldSaveMeasurements = true;
		private boolean shouldSaveRawData = true;
		private boolean parallelMeasurementSegmentation = false;
		private boolean cropMeasurement;

		public ByObjectSaveSettings(BreezeProgress pManager, Workflow workflow) {
			super(pManager, workflow);
			// check if save measurement or raw data and update accordingly
			shouldSaveMeasurements = workflow.shouldSaveMeasurementsWithObjectRecognition();
			shouldSaveRawData = workflow.shouldSaveRawDataWhenMeasuringWithObjectRecognition();
			// The workflow returns a wrapper here that is unwrapped with boolValue.
			parallelMeasurementSegmentation = workflow.isParallelMeasurementSegmentation().boolValue();
			cropMeasurement = workflow.isCropMeasurement();
		}

		@Override
		public boolean byObject() {
			return true;
		}

		@Override
		public String getMeasurementName(Group group) {
			// Returns null because names are not chosen up front when measuring by object, as
			// byObject returns true.
			return null;
		}

		public void setShouldSaveRawData(boolean shouldSaveRawData) {
			this.shouldSaveRawData = shouldSaveRawData;
		}
		
		@Override
		public boolean shouldSaveMeasurements() {
			return shouldSaveMeasurements;
		}

		public void setShouldSaveMeasurements(boolean shouldSaveMeasurements) {
			this.shouldSaveMeasurements = shouldSaveMeasurements;
		}

		@Override
		public boolean shouldSaveRawData() {
			return shouldSaveRawData;
		}

		public void setParallelMeasurementSegmentation(boolean parallelMeasurementSegmentation) {
			this.parallelMeasurementSegmentation = parallelMeasurementSegmentation;
		}

		@Override
		public boolean isParallelMeasurementSegmentation() {
			return parallelMeasurementSegmentation;
		}

		@Override
		public PPExportBreezeRuntime.ObjectProcessing getObjectProcessing() {
			// The processing mode follows the flag, whereas the group-record wizard always uses
			// Sequential.
			return PPExportBreezeRuntime.ObjectProcessing.parse(parallelMeasurementSegmentation);
		}

		public void setCropMeasurement(boolean cropMeasurement) {
			this.cropMeasurement = cropMeasurement;
		}

		@Override
		public boolean isCropMeasurement() {
			return cropMeasurement;
		}

		/**
		 * Unlike the group-record wizard's default, no cache is cleared after each measurement.
		 */
		@Override
		public void onMeasurementCallback(Measurement measurement) {
			// do nothing
		}
	}
}
