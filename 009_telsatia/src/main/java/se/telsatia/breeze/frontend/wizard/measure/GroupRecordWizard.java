/*
 * Builds a wizard that records measurements into a group. The constructor combines four parts into
 * MeasureSettings: mover settings chosen by mover type, by-length settings for the first camera,
 * an inner save-settings object and reference settings. It then creates the MeasurementTaker, adds
 * the reference and place-sample steps, and adds a RecordGroupMeasureStep last. The save settings
 * always save measurements and raw data and process objects sequentially. They take names and
 * comments from the place-sample step when there is one. Each measurement goes to an
 * OnMeasurementCallback, which by default clears the group's DataSetCache entry.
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
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportBreezeRuntime;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.wizard.measure.step.RecordGroupMeasureStep;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.Conveyor;
import se.telsatia.breeze.hardware.SampleMover;

/**
 * This is the  wizard for recording groups.
 */
public class GroupRecordWizard extends MeasureWizard {
	
	/**
	 * Assigned only at the end of the constructor, which is why addCustomButton checks it for
	 * null.
	 */
	private final RecordGroupMeasureStep measureStep;

	private final Group group;
	private final MeasurementTaker measurementTaker;

	public interface OnMeasurementCallback {
		void onMeasurement(Measurement measurement);
	}
	public GroupRecordWizard(
			BreezeProgress progressManager,
			EntryMainPanel mainPanel,
			Group group,
			List<Camera> cameras,
			SampleMover mover,
			BreezeType wizardType,
			String title) {
		// This shorter constructor defaults the callback to clearing the cached data for this
		// group after each measurement.
		this(progressManager,
				mainPanel,
				group,
				cameras,
				mover,
				wizardType,
				title,
				measurement -> {
					DataSetCache.clear(group);
				}
		);
	}
	public GroupRecordWizard(
	  BreezeProgress progressManager,
	  EntryMainPanel mainPanel,
	  Group group,
	  List<Camera> cameras,
	  SampleMover mover,
	  BreezeType wizardType,
	  String title,
	  OnMeasurementCallback onMeasurementCallback) {
		super(progressManager, mainPanel, group, wizardType, title, cameras, mover);
		this.group = group;
		// cameras.get(0) throws on an empty list; only the first camera drives length settings,
		// while reference settings get the whole list.
		final MeasureSettings settings =
				new MeasureSettings(
						sampleMoverSettingsByType(mover),
						new ByLengthMeasureLengthSettings(cameras.get(0), false),
						new GroupRecordMmtCreateAndSaveSettings(onMeasurementCallback),
						ReferenceSettings.FromPropertiesCaptureMode(cameras, mover)
				);
		measureSettings = settings;
		// The same taker is stored in the inherited field and the local one, so base-class code
		// and getStatus use one object.
		measurementTaker = super.measurementTaker = createMeasurementTaker(progressManager, mainPanel);
		// Passing the group here, unlike the play wizard, lets the place-sample step be built for
		// it; placeSampleStep is then passed to the measure step.
		addWhiteAndDarkReferenceStepsAddPlaceSampleStep(group);

		measureStep = new RecordGroupMeasureStep(mainPanel, placeSampleStep, group, createWizardControl(), measurementTaker, wizardType, settings);

		addWizardStep(measureStep);
	}

	/**
	 * An inner, non-static class, so it reads the wizard's placeSampleStep at call time rather
	 * than copying it.
	 */
	private class GroupRecordMmtCreateAndSaveSettings implements MeasureSaveSettings {
		private final OnMeasurementCallback onMeasurementCallback;

		public GroupRecordMmtCreateAndSaveSettings(OnMeasurementCallback onMeasurementCallback) {
			this.onMeasurementCallback = onMeasurementCallback;
		}

		@Override
		public boolean byObject() {
			return false;
		}
		@Override
		public boolean shouldSaveMeasurements() {
			return true;
		}

		@Override
		public boolean shouldSaveRawData() {
			return true;
		}

		@Override
		public String getMeasurementName(Group nameInGroup) {
			// The place-sample step supplies the name when it exists; otherwise the group
			// generates its next measurement name.
			if (placeSampleStep != null) {
				return placeSampleStep.getMeasurementName();
			} else {
				return nameInGroup.nextMeasurementName();
			}
		}

		@Override
		public String getComment() {
			// Falls back to an empty comment, never null.
			return placeSampleStep != null ? placeSampleStep.getComment() : "";
		}

		@Override
		public PPExportBreezeRuntime.ObjectProcessing getObjectProcessing() {
			return PPExportBreezeRuntime.ObjectProcessing.Sequential;
		}

		@Override
		public boolean isCropMeasurement() {
			return false;
		}

		@Override
		public void onMeasurementCallback(Measurement measurement) {
			onMeasurementCallback.onMeasurement(measurement);
		}
	}

	@Override
	protected void addCustomButton() {
		// Buttons are added only once the measure step exists; three go on the right and the stop
		// button goes in the second right group.
		if (measureStep != null) {
			addRightButton(getRescanButton());
			addRightButton(new BreezeSeparator(1));
			addRightButton(getNextscanButton());
			addRight2Button(getStopButton());
		}
	}
	
	public RecordGroupMeasureStep.StopButton getStopButton() {
		return measureStep.getStopButton();
	}
	
	public BreezeButton getRescanButton() {
		return measureStep.getRescanButton();
	}
	
	public BreezeButton getNextscanButton() {
		return measureStep.getNextscanButton();
	}

	/**
	 * Only a Conveyor gets by-length multi settings; any other mover, including null, gets tray
	 * settings without the extra option.
	 */
	private MoverMeasureSettings sampleMoverSettingsByType(SampleMover sampleMover) {
		if (sampleMover instanceof Conveyor) {
			return new ConveyorMeasureSettings.SampleMoverConveyorByLengthMultiSettings(sampleMover);
		} else {
			return new TrayMeasureSettings(sampleMover, false);
		}
	}
	
	public FrameCount getMeasurementGrabStateFrameCount() {
		return measureStep.getMeasurementGrabStateFrameCount();
	}
	
	@Override
	protected String getMeasureName() {
		return getEntryDataName(group);
	}
	
	@Override
	protected RecordMode getMode() {
		return RecordMode.Measurement;
	}

	/**
	 * Status comes straight from the taker created in the constructor.
	 */
	@Override
	public MeasurementTaker.MeasurementStatus getStatus() {
		return measurementTaker.getStatus();
	}
}
