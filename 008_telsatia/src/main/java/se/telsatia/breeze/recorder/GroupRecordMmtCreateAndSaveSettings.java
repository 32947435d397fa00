/*
 * Supplies fixed save settings for recorded measurements: measurements and raw data are saved, not
 * per object, uncropped, with sequential object processing. The name and comment come from the
 * optional measurement info; without it, the name falls back to the group's next measurement name
 * and the comment to an empty string. When a measurement arrives, any logging field values are
 * first written into its local properties, each divided by the measurement's depth factor. The
 * measurement is then forwarded to the recorder callback.
 */
package se.telsatia.breeze.recorder;

import se.telsatia.breeze.backend.measure.settings.MeasureSaveSettings;
import se.telsatia.breeze.common.realtime.descriptor.usgs.DepthRegistrationPanel;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportBreezeRuntime;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.wizard.measure.step.MeasurementValidator;

public class GroupRecordMmtCreateAndSaveSettings implements MeasureSaveSettings {

	/**
	 * May be null; every method that reads it checks for null first and falls back to the group
	 * name, an empty comment, or no logging properties.
	 */
	private final MeasurementValidator.MeasurementInfoInterface measurementInfo;
	/**
	 * Called without a null check at the end of every onMeasurementCallback.
	 */
	private final BreezeRecorder.OnMeasurementCallback onMeasurementCallback;
	
	
	public GroupRecordMmtCreateAndSaveSettings(
			MeasurementValidator.MeasurementInfoInterface measurementInfo, 
			BreezeRecorder.OnMeasurementCallback onMeasurementCallback
			) {
		this.measurementInfo = measurementInfo;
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
	public String getMeasurementName(Group group) {
		if (measurementInfo != null) return measurementInfo.getMeasurementName();
		else return group.nextMeasurementName();
	}

	@Override
	public String getComment() {
		if (measurementInfo != null) return measurementInfo.getComment();
		return "";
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
		// Skips property writing when there is no info or its logging field list is empty, but
		// still forwards the measurement below.
		if (measurementInfo != null && measurementInfo.getLoggingFields().isEmpty() == false) {
			DepthRegistrationPanel.MeasurementDepthInfo measurementDepthInfo = new DepthRegistrationPanel.MeasurementDepthInfo(measurement);
			for (BreezeInputField field : measurementInfo.getLoggingFields()) {
				// Key is "logging/" plus the field name, and the value is the field number divided
				// by the depth factor. For example, a field "depth" holding 12 with factor 4
				// stores the formatted value of 3.0 under "logging/depth".
				measurement.getProperties().setPropertyLocal(
						"logging/" + field.getName(), 
						RtDataFormat.toStringAll(field.getNumber() / measurementDepthInfo.factor)
						);
				measurement.save();
			}
		}
		
		// Runs after the logging properties are written, so the callback receives the measurement
		// with them already set.
		this.onMeasurementCallback.onMeasurement(measurement);
	}
	
}
