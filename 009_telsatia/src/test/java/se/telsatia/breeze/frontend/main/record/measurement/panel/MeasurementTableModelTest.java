/*
 * Builds a CSV export header and one row for two samples, the second of them null, with two copies
 * of the same segmentation identifier. It then requires the row to have as many cells as the
 * header. The formatter turns each cell into text with String.valueOf, so a null cell value still
 * gives a string.
 */
package se.telsatia.breeze.frontend.main.record.measurement.panel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Assert;
import org.junit.Test;

import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.test.MockBreezePropertiesAndMasterCache;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;

public class MeasurementTableModelTest extends MockBreezePropertiesAndMasterCache {

    @Test
    public void csvRowWithNullSampleMatchesHeaderWithoutSampleNames() {
        Group group = new GroupWithoutIO();
        Workflow workflow = group.getParent();
        Measurement measurement = new MeasurementWithoutIO("M0001", group);
        RootSample sample = new RootSample();
        measurement.replaceRootSample(sample);
        group.addChild(measurement);

        SegmentationIdentifier identifier = new SegmentationIdentifier(workflow.getSegmentationLevel(), workflow.getSegmentationHashId());
        // The identifier list is as long as the sample list, one entry for each sample slot.
        ArrayList<SegmentationIdentifier> identifiers = new ArrayList<>(Arrays.asList(identifier, identifier));
        ArrayList<Sample> samples = new ArrayList<>(Arrays.asList(sample, null));

        // Header and row are built with the same source and the same false option, so any
        // difference in length comes from the null sample.
        List<Object> header = MeasurementTableModel.collectCsvTableHeader(workflow, MeasurementTableModel.TableSource.Export, identifiers, false);
        Vector<String> row = MeasurementTableModel.createTableRowVector(samples, MeasurementTableModel.TableSource.Export, identifiers, false, (s, o) -> String.valueOf(o));

        Assert.assertEquals(header.size(), row.size());
    }
}
