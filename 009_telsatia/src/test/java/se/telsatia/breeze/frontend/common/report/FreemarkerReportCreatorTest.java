/*
 * Sets up a group with one measurement whose root sample has the identifier value Core 17. It then
 * renders an HTML report of the group's measurements with FreemarkerReportCreator and checks that
 * one table row holds both the measurement name and that value.
 */
package se.telsatia.breeze.frontend.common.report;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.matchesPattern;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.test.MockBreezePropertiesAndMasterCache;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;

public class FreemarkerReportCreatorTest extends MockBreezePropertiesAndMasterCache {

    @Test
    public void htmlReportHoldsARowOfTheGroupsMeasurement() throws IOException {
        Group group = new GroupWithoutIO();
        Workflow workflow = group.getParent();
        // The identifier is added on the workflow, and the group then lists it at index 0, where
        // the value is set below.
        workflow.getIdentifiers().add(new Identifier("ID"));
        Measurement measurement = new MeasurementWithoutIO("M0001", group);
        RootSample sample = new RootSample();
        // The root sample is attached before the identifier value is stored on it.
        measurement.replaceRootSample(sample);
        group.addChild(measurement);
        group.getIdentifiers().get(0).setValue("Core 17", sample);

        File report = tempFolder.newFile("report.html");
        // The segmentation identifier is built from the workflow's own segmentation level and hash
        // id.
        FreemarkerReportCreator.createReport(BreezeProgressManager.createEmpty(), report, Measurement.getMeasurements(group),
                new SegmentationIdentifier(workflow.getSegmentationLevel(), workflow.getSegmentationHashId()), false, true);

        // Runs of whitespace are collapsed to single spaces, so the pattern matches a row whatever
        // line breaks and indentation the template produces.
        String html = Files.readString(report.toPath()).replaceAll("\\s+", " ");
        assertThat(html, matchesPattern(".*<tr><td[^>]*>.*M0001.*Core 17.*</tr>.*"));
    }
}
