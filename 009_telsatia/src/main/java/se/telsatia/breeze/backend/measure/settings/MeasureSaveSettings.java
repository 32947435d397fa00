/*
 * Declares what a measurement run saves and how: whether it works by object, whether measurements
 * and raw data are kept, object processing, cropping, naming per group, a comment and a callback
 * taking a Measurement.
 */
package se.telsatia.breeze.backend.measure.settings;

import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportBreezeRuntime;

public interface MeasureSaveSettings {

    boolean byObject();

    boolean shouldSaveMeasurements();

    boolean shouldSaveRawData();

    PPExportBreezeRuntime.ObjectProcessing getObjectProcessing();

    boolean isCropMeasurement();

    String getMeasurementName(Group group);

    String getComment();

    void onMeasurementCallback(Measurement measurement);
}
