/*
 * Checks the static comparisons in BreezeTableSorter. Within one group, compareSamples orders root
 * samples by measurement creation date. Across groups, it orders them by group creation date in
 * reverse. compareIdentifiers compares numeric text by value and other text ignoring case.
 */
package se.telsatia.breeze.frontend.common.swing.table;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import java.util.Date;

import org.junit.Test;

import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.test.MockBreezePropertiesAndMasterCache;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;
import se.telsatia.breeze.test.stubs.WorkflowWithoutIO;

public class BreezeTableSorterTest extends MockBreezePropertiesAndMasterCache {
    
    @Test
    public void compareSamplesSameGroup() {
        Workflow workflow = new WorkflowWithoutIO();
        Measurement measurement1 = createMeasurement(workflow);
        Measurement measurement2 = new MeasurementWithoutIO();
        // The second measurement joins the first measurement's group, so compareSamples takes its
        // same-group branch. The measurement needs its own root sample to compare.
        measurement1.getParent().addChild(measurement2);
        measurement2.replaceRootSample(new RootSample());
        measurement1.getEntryData().setCreatedDate(new Date(100));
        measurement2.getEntryData().setCreatedDate(new Date(200));
        // The earlier-created measurement (100 against 200) sorts first and gives -1. Moving it to
        // 300 flips the result to 1.
        assertThat(BreezeTableSorter.compareSamples(measurement1.getRootSample(), measurement2.getRootSample()), is(-1));

        measurement1.getEntryData().setCreatedDate(new Date(300));
        assertThat(BreezeTableSorter.compareSamples(measurement1.getRootSample(), measurement2.getRootSample()), is(1));
    }

    @Test
    public void compareSamplesDifferentGroups() {
        Workflow workflow = new WorkflowWithoutIO();
        Measurement measurement1 = createMeasurement(workflow);
        measurement1.getParent().getEntryData().setCreatedDate(new Date(100));
        Measurement measurement2 = createMeasurement(workflow);
        measurement2.getParent().getEntryData().setCreatedDate(new Date(200));
        // compareSamples compares group2 against group1, so the earlier group (100 against 200)
        // gives 1, which puts newer groups first.
        assertThat(BreezeTableSorter.compareSamples(measurement1.getRootSample(), measurement2.getRootSample()), is(1));

        measurement1.getParent().getEntryData().setCreatedDate(new Date(300));
        assertThat(BreezeTableSorter.compareSamples(measurement1.getRootSample(), measurement2.getRootSample()), is(-1));
    }

    @Test
    public void compareIndentifiers() {
        assertThat(BreezeTableSorter.compareIdentifiers("A", "A"), is(0));
        assertThat(BreezeTableSorter.compareIdentifiers("B", "A"), is(1));
        assertThat(BreezeTableSorter.compareIdentifiers("A", "B"), is(-1));
        
        assertThat(BreezeTableSorter.compareIdentifiers("1", "2"), is(-1));
        // Numeric comparison puts "9" before "10", where case-insensitive text comparison would
        // put "10" first.
        assertThat(BreezeTableSorter.compareIdentifiers("9", "10"), is(-1));
        assertThat(BreezeTableSorter.compareIdentifiers("10", "9"), is(1));
    }

    /**
     * Each call adds a new group to the workflow, so two measurements built here always belong to
     * different groups.
     */
    private Measurement createMeasurement(Workflow workflow) {
        GroupWithoutIO group = new GroupWithoutIO();
        workflow.addChild(group);
        MeasurementWithoutIO measurement = new MeasurementWithoutIO();
        group.addChild(measurement);
        measurement.replaceRootSample(new RootSample());
        return measurement;
    }
}
