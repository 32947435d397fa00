/*
 * Checks that a fake camera built from a measurement that has no data files falls back to a single
 * band, both in its band count and in its list of band names.
 */
package se.telsatia.breeze.hardware.camera;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.test.MockBreezePropertiesAndMasterCache;

public class FakeCameraTest extends MockBreezePropertiesAndMasterCache {

    @Test
    public void cameraFromMeasurementWithoutDataUsesDefaultBands() {
        // The workflow is rooted in the base class's temporary folder, and the measurement is
        // never saved or given raw data.
        Workflow workflow = new Workflow("study", tempFolder.getRoot());
        Measurement measurement = new Measurement("m1", new Group("group", workflow));

        FakeCamera.FakeCameraFromMeasurement camera = new FakeCamera.FakeCameraFromMeasurement(measurement);

        assertEquals(1, camera.getBandCount().value);
        assertEquals(1, camera.getBandNames().size());
    }
}
