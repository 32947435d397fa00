/*
 * Checks that CsvReportCreator writes the expected semicolon-separated report text. Each test
 * builds a GroupWithoutIO and gives its parent workflow either identifiers and factors or a
 * spatial descriptor. It then adds measurements with root samples and calls createReport on a temp
 * file from the inherited tempFolder. Finally it compares the file's contents, with carriage
 * returns removed, to a fixed string.
 */
package se.telsatia.breeze.frontend.common.report;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

import se.telsatia.breeze.common.entry.factor.FactorHolder;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionHelper;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.realtime.descriptor.spatial.SpatialDescriptor;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.test.MockBreezePropertiesAndMasterCache;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;

public class CsvReportCreatorTest extends MockBreezePropertiesAndMasterCache {

    /**
     * Sample reads "name (id)" when an identifier is set and just the name when it is null. A null
     * category is written as "-" and a null property as an empty last field. The final row has no
     * trailing newline.
     */
    final String importValues = "Time;Sample;Group;Measurement;ID;Type;B;V;P\n"
            + "20170626144701;M0001 (ID1);uid;M0001;ID1;V;15;50;35\n"
            + "20170626144701;M0002 (ID2);uid;M0002;ID2;P;5;5;90.5\n"
            + "20170626144701;M0003;uid;M0003;;B;80.4;12;7.6\n"
            + "20170626144701;M0004 (ID4);uid;M0004;ID4;-;1;100;";

    /**
     * The descriptor column header carries the unit, "Roundness (mm)", and its single row holds
     * the stored 0.55.
     */
    final String importValues2 = "Time;Sample;Group;Measurement;Roundness (mm)\n"
            + "20170626144701;M0001;uid;M0001;0.55";

    @Test
    public void exportCsvExport() throws IOException {
        Group group = new GroupWithoutIO();
        Workflow workflow = group.getParent();

        // These definitions must exist before addMeasurement runs, since it looks the identifier
        // and factors up by position or name and sets values on each sample.
        workflow.getIdentifiers().add(new Identifier("ID"));
        workflow.getPropertyFactors().add(new PropertyFactor("B"));
        workflow.getPropertyFactors().add(new PropertyFactor("V"));
        workflow.getPropertyFactors().add(new PropertyFactor("P"));
        CategoryFactor type = new CategoryFactor("Type");
        type.addClass("B");
        type.addClass("V");
        type.addClass("P");
        workflow.getCategoryFactors().add(type);

        addMeasurement(group, 0, "ID1", 15f, 50f, 35f, "V");
        addMeasurement(group, 1, "ID2", 5f, 5f, 90.5f, "P");
        addMeasurement(group, 2, null, 80.4f, 12f, 7.6f, "B");
        // The fourth row covers the empty cases: null P and null type give "1;100;" after "-".
        addMeasurement(group, 3, "ID4", 1f, 100f, null, null);

        File reportFile = tempFolder.newFile();
        // The ";" and "." arguments match the field separator and the decimal point in "90.5" of
        // the expected text.
        CsvReportCreator.createReport(reportFile, Measurement.getMeasurements(group), ";", ".", false,
                workflow.getSegmentationLevel(), workflow.getSegmentationId(), false);

        byte[] encoded = Files.readAllBytes(reportFile.toPath());
        // Stripping "\r" lets the comparison hold whether rows end in CRLF or LF.
        MatcherAssert.assertThat(new String(encoded).replace("\r", ""), Matchers.is(importValues));
    }

    /**
     * The name is "M000" plus i+1, so i from 0 to 3 yields M0001 to M0004 as in the expected rows.
     */
    private Measurement addMeasurement(Group group, int i, String id, Float b, Float v, Float p, String type) {
        Measurement measurement = new MeasurementWithoutIO("M000" + (i + 1), group);
        RootSample sample = new RootSample();
        // The sample is attached first because every identifier and factor value below is stored
        // against this sample.
        measurement.replaceRootSample(sample);
        group.addChild(measurement);
        measurement.getEntryData().setCreatedDate("20170626144701");
        FactorHolder factorHolder = group.getParent().getFactorHolder();
        // Index 0 is the only identifier added in exportCsvExport, "ID". A null id leaves the ID
        // column empty, as in the M0003 row.
        group.getIdentifiers().get(0).setValue(id, sample);
        factorHolder.getPropertyFactors().getByName("B").setValue(floatToString(b), sample);
        factorHolder.getPropertyFactors().getByName("V").setValue(floatToString(v), sample);
        factorHolder.getPropertyFactors().getByName("P").setValue(floatToString(p), sample);
        factorHolder.getCategoryFactors().getByName("Type").setValue(type, sample);
        return measurement;
    }

    @Test
    public void exportSpatialDescriptor() throws IOException {
        Group group = new GroupWithoutIO();
        Workflow workflow = group.getParent();

        DescriptorTreeNode descriptor = (DescriptorTreeNode) FunctionHelper.createNew(new SpatialDescriptor.Info());
        // The ordinal of Roundness selects which spatial quantity this descriptor reports, and
        // this choice appears as the column header.
        descriptor.setIndex((short) SpatialDescriptor.Unit.Roundness.ordinal());
        workflow.getRoot().addChild(descriptor);

        Measurement measurement = new MeasurementWithoutIO("M0001", group);
        RootSample sample = new RootSample();
        measurement.replaceRootSample(sample);
        group.addChild(measurement);
        measurement.getEntryData().setCreatedDate("20170626144701");
        // The result is keyed by the descriptor's uid, which links the sample value to the
        // descriptor column.
        sample.getDescriptorHolder().putFunctionResult(descriptor.getUid(), new FunctionResult(descriptor, 0.55f));

        File reportFile = tempFolder.newFile();
        CsvReportCreator.createReport(reportFile, Measurement.getMeasurements(group), ";", ".", false,
                workflow.getSegmentationLevel(), workflow.getSegmentationId(), false);

        byte[] encoded = Files.readAllBytes(reportFile.toPath());
        MatcherAssert.assertThat(new String(encoded).replace("\r", ""), Matchers.is(importValues2));
    }

    /**
     * Null passes through unchanged, so a missing number stays unset instead of becoming the text
     * "null".
     */
    private String floatToString(Float value) {
        if (value == null) {
            return null;
        }
        return value.toString();
    }
}
