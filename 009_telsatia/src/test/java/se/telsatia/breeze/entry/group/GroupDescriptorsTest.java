/*
 * Adds five measurements to a group that does no file IO, computes the group descriptors, and
 * checks that the Measurements descriptor equals that count.
 */
package se.telsatia.breeze.entry.group;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import se.telsatia.breeze.test.MockBreezeTestProperties;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;

/**
 * The workflow overview shows the group descriptors "Measurements" and "Samples".
 */
public class GroupDescriptorsTest extends MockBreezeTestProperties {

    @Test
    public void measurementsCountsTheGroupsMeasurements() {
        Group group = new GroupWithoutIO();
        for (String name : new String[]{"S11", "S12", "S13", "S14", "S15"}) {
            group.addChild(new MeasurementWithoutIO(name, group));
        }
        // The descriptors are calculated after every child has been added, so the count covers all
        // five. The value is compared with zero tolerance.
        group.performGroupDescriptors();
        assertEquals(5, group.getFirstDescriptorValueByName("Measurements"), 0);
    }
}
