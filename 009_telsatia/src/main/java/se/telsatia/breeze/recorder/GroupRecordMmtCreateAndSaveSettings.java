/*
 * Supplies save rules for recording group measurements: never by object, always save measurements
 * and raw data, process objects sequentially and never crop. The measurement name and comment come
 * from the optional measurementInfo, or fall back to group defaults when it is null. When a
 * measurement arrives, onMeasurementCallback first stores each logging field as a depth-scaled
 * property and saves it, then hands the measurement on to the recorder's callback.
 */
package se.telsatia.breeze.recorder;

import se.telsatia.breeze.backend.measure.settings.MeasureSaveSettings;
import se.telsatia.breeze.common.realtime.descriptor.usgs.DepthRegistrationPanel;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportBreezeRuntime;
import se.telsatia.breeze.frontend.wizard.measure.step.PlaceSampleStep;

public class GroupRecordMmtCreateAndSaveSettings implements MeasureSaveSettings {

  private final PlaceSampleStep.MeasurementInfoInterface measurementInfo;
  private final BreezeRecorder.OnMeasurementCallback onMeasurementCallback;

  public GroupRecordMmtCreateAndSaveSettings(
      final PlaceSampleStep.MeasurementInfoInterface measurementInfo,
      final BreezeRecorder.OnMeasurementCallback onMeasurementCallback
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
    // Without measurementInfo the name comes from group.nextMeasurementName(), so group must be
    // non-null in that case.
    if (measurementInfo != null) {
      return this.measurementInfo.getMeasurementName();
    } else {
      return group.nextMeasurementName();
    }
  }

  @Override
  public String getComment() {
    // With no measurementInfo the comment is the empty string rather than null.
    return (measurementInfo != null) ? measurementInfo.getComment() : "";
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

    if (measurementInfo != null) {
      // Logging properties are written only when info is present and has at least one field;
      // otherwise the measurement goes straight to the recorder callback.
      if (!measurementInfo.getLoggingFields().isEmpty()) {
        // Logged values are divided by the measurement's depth factor
        DepthRegistrationPanel.MeasurementDepthInfo di
            = new DepthRegistrationPanel.MeasurementDepthInfo(measurement);
        for (var field : measurementInfo.getLoggingFields()) {
          // Each field becomes a local property named "logging/" plus its name. For example, a
          // field reading 12 with a depth factor of 4 is stored as the formatted value of 3.
          measurement.getProperties()
              .setPropertyLocal(
                  "logging/" + field.getName(),
                  RtDataFormat.toStringAll(field.getNumber() / di.factor));
          // The measurement is saved after each property is set, so every logged value set so far
          // is persisted before the next one.
          measurement.save();
        }
      }
    }

    // The recorder callback runs in every case, including when measurementInfo is null, so
    // onMeasurementCallback must not be null.
    onMeasurementCallback.onMeasurement(measurement);
  }
}
