/*
 * Tests the CSV import of the pre-processing wizard end to end, from a delimited text file to the
 * values stored on samples. Each test writes a fixture string to a temporary file, builds an
 * in-memory group of measurements with sample trees, runs doImport and checks the identifier,
 * property and category values that end up on each sample. doImport chains
 * ImportFromEvince.loadFile, a PPImportValues.DataPanel that yields one DataInfo per column, and
 * the ImportFromEvince constructor, which writes into the group's parent workflow. The tests vary
 * the delimiter, the sample depth that rows are matched at, how rows find their sample
 * (measurement name, sample index, sample name or sample class), and whether factors already exist
 * before the import.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.hamcrest.MatcherAssert.assertThat;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TemporaryFolder;

import se.telsatia.breeze.common.entry.factor.FactorHolder;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.category.CategoryList;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.sample.SampleValues;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.test.EvinceTestSetUp;
import se.telsatia.breeze.test.SlowTestCategory;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;
import se.telsatia.breeze.util.FileWithStringContent;
import se.telsatia.map.datasetcontainer.dataset.DataSet;

/**
 * Tagged as a slow test so that runs filtering on JUnit categories can leave it out.
 */
@Category(SlowTestCategory.class)
public class PPImportValuesTest extends EvinceTestSetUp {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so createTmpFile can reuse
     * one file name without clashes.
     */
    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    /**
     * Semicolon fixture keyed by measurement name. The B value "80,4" uses a decimal comma and
     * must come out as 80.4. Row M0035 matches none of the M0001 to M0004 measurements that the
     * tests build, and its cells are all empty. The Type letters V, P and B are expected back as
     * category values 1, 2 and 3.
     */
    final String importValues = "" +
            "Meas;ID;B;V;P;Type\r\n" +
            "M0001;ID1;15;50;35;V\r\n" +
            "M0002;ID2;5;5;90.5;P\r\n" +
            "M0003;;80,4;12;7.6;B\r\n" +
            "M0035;;;;;\r\n" +
            "M0004;ID4;1;100;;\r\n";

    /**
     * Two leading columns come before the measurement column, and the M0035 row holds a lone
     * decimal separator in place of numbers. After the comma conversion in
     * importRawDataWithNamesBeforeMeasurement, those cells become a bare ".".
     */
    final String importValuesWithValuesBeforeName = "" +
            "Time;Sample;Measurement;ID;B;V;P;Type\r\n" +
            "20171012105040;M0001(1);M0001;ID1;15;50;35;V\r\n" +
            "20171012105040;M0002(1);M0002;ID2;5;5;90.5;P\r\n" +
            "20171012105040;M0003(1);M0003;;80,4;12;7.6;B\r\n" +
            "20171012105040;M0035(1);M0035;;,;;.;\r\n" +
            "20171012105040;M0004(1);M0004;ID4;1;100;;\r\n";

    /**
     * Every row names M0001, so the rows can only be told apart by where they land in one
     * measurement's sample tree, in file order.
     */
    final String importSampleValues = "" +
            "Meas;ID;B;V;P;Type\r\n" +
            "M0001;ID1;15;50;35;V\r\n" +
            "M0001;ID2;5;5;90.5;P\r\n" +
            "M0001;;80,4;12;7.6;B\r\n" +
            "M0001;ID4;1;100;;\r\n";

    /**
     * Rows are keyed by sample name, and there is no ID column, so the identifier expected on each
     * sample is null.
     */
    final String importSampleNameValues = "" +
            "Sample;B;V;P;Type\r\n" +
            "M0001 (1);15;50;35;V\r\n" +
            "M0001 (2);5;5;90.5;P\r\n" +
            "M0001 (3);80,4;12;7.6;B\r\n" +
            "M0001 (4);1;100;;\r\n";

    /**
     * Rows are keyed by category class name. Class E is not added to the category in the test, and
     * D's row has empty P and Type cells.
     */
    final String importSampleClassValues = "" +
            "SampleClass;B;V;P;Type\r\n" +
            "A;15;50;35;V\r\n" +
            "B;5;5;90.5;P\r\n" +
            "C;80,4;12;7.6;B\r\n" +
            "E;40,3;11;8.4;V\r\n" +
            "D;1;100;;\r\n";

    /**
     * Holds only text columns, so both columns should turn into category factors, created in
     * column order. "-" is an ordinary class name here.
     */
    final String importCategoryValues = "" +
            "Measurement;Nut or shell;Nut type\r\n" +
            "M0001;Shell;-\r\n" +
            "M0002;Nut;Almond\r\n" +
            "M0003;Nut;Hazelnut\r\n" +
            "M0004;Shell;-\r\n";

    /**
     * Every row names the same measurement, and the last line has no trailing line break. The test
     * splits on "\r\n" to get the header plus one entry per row, so the last row still counts.
     */
    final String importPlasticValues = "" +
            "Measurement;Plastic type\r\n" +
            "Mixed plastic;PVC\r\n" +
            "Mixed plastic;PVC\r\n" +
            "Mixed plastic;PET G\r\n" +
            "Mixed plastic;PET Bottle\r\n" +
            "Mixed plastic;PET Sheet\r\n" +
            "Mixed plastic;PET Bottle\r\n" +
            "Mixed plastic;PC\r\n" +
            "Mixed plastic;PC\r\n" +
            "Mixed plastic;PET Bottle\r\n" +
            "Mixed plastic;PET Sheet\r\n" +
            "Mixed plastic;PVC\r\n" +
            "Mixed plastic;PET Bottle\r\n" +
            "Mixed plastic;PET Sheet\r\n" +
            "Mixed plastic;PET Sheet\r\n" +
            "Mixed plastic;PC\r\n" +
            "Mixed plastic;PET G\r\n" +
            "Mixed plastic;PET G\r\n" +
            "Mixed plastic;PET G\r\n" +
            "Mixed plastic;PVC";


    @Test
    public void importRawData() throws IOException {
        // Auto lets the loader pick the delimiter itself, which for this fixture is the semicolon.
        importRawData(importValues, PPImportValues.Delimiter.Auto);

    }

    @Test
    public void importRawDataWithComma() throws IOException {
        // Decimal commas are turned into points first, and only then do semicolons become commas.
        // In the other order "80,4" would be split into two cells.
        importRawData(importValues.replace(',', '.').replace(';', ','), PPImportValues.Delimiter.Comma);
    }

    @Test
    public void importRawDataWithNamesBeforeMeasurement() throws IOException {
        // Checks that the measurement column is still found when other columns come before it. The
        // assertions and the matched measurements are the same as for importValues.
        importRawData(importValuesWithValuesBeforeName.replace(',', '.').replace(';', ','), PPImportValues.Delimiter.Comma);
    }

    /**
     * Shared body of the three raw-data tests. It builds measurements M0001 to M0004, each with
     * only a root sample, and imports at level 0, so each row's values go onto the root sample of
     * the measurement with the same name.
     */
    private void importRawData(String importValues, PPImportValues.Delimiter delimiter) throws IOException {
        File file = createTmpFile(importValues);

        Group group = new GroupWithoutIO();
        for (int i = 0; i < 4; i++) {
            addMeasurement(group, i);
        }

        // The identifier is created before the import so that assertSample can read it back as
        // group.getIdentifiers().get(0).
        group.getIdentifiers().add(new Identifier("ID"));

        doImport(file, group, delimiter, 0, ImportFromEvince.ImportType.MeasurementName);

        assertSample(group, group.getChild(0).getRootSample(), "ID1", 15.f, 50.f, 35.f, 1.f);
        assertSample(group, group.getChild(1).getRootSample(), "ID2", 5.f, 5.f, 90.5f, 2.f);
        // The empty ID cell is expected to leave no identifier value, not an empty string.
        assertSample(group, group.getChild(2).getRootSample(), null, 80.4f, 12.f, 7.6f, 3.f);
        // The empty P and Type cells are expected to leave those values unset, so both are checked
        // against null.
        assertSample(group, group.getChild(3).getRootSample(), "ID4", 1.f, 100.f, null, null);
    }


    @Test
    public void importRawDataFactorExist() throws IOException {
        File file = createTmpFile(importValues);

        Group group = new GroupWithoutIO();
        for (int i = 0; i < 4; i++) {
            addMeasurement(group, i);
        }

        Workflow workflow = group.getParent();
        workflow.getIdentifiers().add(new Identifier("ID"));

        // Lower-case "v" stands for an existing factor that the V column should reuse. With B also
        // present, only P is new, which makes the expected count three.
        workflow.getPropertyFactors().add(new PropertyFactor("v"));
        workflow.getPropertyFactors().add(new PropertyFactor("B"));

        doImport(file, group, PPImportValues.Delimiter.Auto, 0, ImportFromEvince.ImportType.MeasurementName);

        // If the import had created a second V factor, this count would be four.
        assertThat(workflow.getPropertyFactors().size(), is(3));

        assertSample(group, group.getChild(0).getRootSample(), "ID1", 15.f, 50.f, 35.f, 1.f);
        assertSample(group, group.getChild(1).getRootSample(), "ID2", 5.f, 5.f, 90.5f, 2.f);
        assertSample(group, group.getChild(2).getRootSample(), null, 80.4f, 12.f, 7.6f, 3.f);
        assertSample(group, group.getChild(3).getRootSample(), "ID4", 1.f, 100.f, null, null);
    }

    @Test
    public void importSameDataValuesIntoMultipleSamples() throws IOException {
        File file = createTmpFile(importValues);

        Group group = new GroupWithoutIO();
        Measurement meas = addMeasurement(group, 0);
        // The two children have no values of their own. At level 0 the test expects each of them
        // to carry the first M0001 row.
        meas.getRootSample().addChild(new Sample());
        meas.getRootSample().addChild(new Sample());

        group.getParent().getIdentifiers().add(new Identifier("ID"));

        doImport(file, group, PPImportValues.Delimiter.Auto, 0, ImportFromEvince.ImportType.MeasurementName);

        for (BasicSample sample : meas.getRootSample().getChildList()) {
            assertSample(group, (Sample) sample, "ID1", 15.f, 50.f, 35.f, 1.f);
        }
    }

    @Test
    public void importDifferentDataValuesIntoOneSamplesSameNumber() throws IOException {
        File file = createTmpFile(importSampleValues);

        Group group = new GroupWithoutIO();
        Sample sample0 = addMeasurement(group, 0).getRootSample();
        sample0.addChild(new Sample());

        group.getIdentifiers().add(new Identifier("ID"));

        // There is one child but four rows at level 1. The test expects the root and its single
        // child to both get the first row's values.
        doImport(file, group, PPImportValues.Delimiter.Auto, 1, ImportFromEvince.ImportType.MeasurementName);

        assertSample(group, sample0, "ID1", 15.f, 50.f, 35.f, 1.f);
        assertSample(group, sample0.getChild(0), "ID1", 15.f, 50.f, 35.f, 1.f);
    }

    @Test
    public void importDifferentDataValuesIntoMultipleSamplesSameNumber() throws IOException {
        File file = createTmpFile(importSampleValues);

        Group group = new GroupWithoutIO();
        Sample sample0 = addMeasurement(group, 0).getRootSample();
        sample0.addChild(new Sample());
        sample0.addChild(new Sample());
        sample0.addChild(new Sample());
        sample0.addChild(new Sample());

        group.getIdentifiers().add(new Identifier("ID"));

        // At level 1, the four rows go in file order to the four children, and the root sample
        // itself stays empty.
        doImport(file, group, PPImportValues.Delimiter.Auto, 1, ImportFromEvince.ImportType.MeasurementName);

        assertSample(group, sample0, null, null, null, null, null);
        assertSample(group, sample0.getChild(0), "ID1", 15.f, 50.f, 35.f, 1.f);
        assertSample(group, sample0.getChild(1), "ID2", 5.f, 5.f, 90.5f, 2.f);
        assertSample(group, sample0.getChild(2), null, 80.4f, 12.f, 7.6f, 3.f);
        assertSample(group, sample0.getChild(3), "ID4", 1.f, 100.f, null, null);

    }
    @Test
    public void importDifferentDataValuesIntoMultipleSubSamplesSameNumber() throws IOException {
        File file = createTmpFile(importSampleValues);

        Group group = new GroupWithoutIO();
        Sample sample0 = addMeasurement(group, 0).getRootSample();
        Sample childSample = new Sample();
        sample0.addChild(childSample);
        childSample.addChild(new Sample());
        childSample.addChild(new Sample());
        childSample.addChild(new Sample());
        childSample.addChild(new Sample());

        group.getIdentifiers().add(new Identifier("ID"));

        // Level 2 matches rows to grandchildren, so neither the root nor the intermediate child
        // gets values.
        doImport(file, group, PPImportValues.Delimiter.Auto, 2, ImportFromEvince.ImportType.MeasurementName);

        assertSample(group, sample0, null, null, null, null, null);
        assertSample(group, childSample, null, null, null, null, null);
        assertSample(group, childSample.getChild(0), "ID1", 15.f, 50.f, 35.f, 1.f);
        assertSample(group, childSample.getChild(1), "ID2", 5.f, 5.f, 90.5f, 2.f);
        assertSample(group, childSample.getChild(2), null, 80.4f, 12.f, 7.6f, 3.f);
        assertSample(group, childSample.getChild(3), "ID4", 1.f, 100.f, null, null);

    }

    @Test
    public void importDifferentDataValuesIntoMultipleSamplesLessNumber() throws IOException {
        File file = createTmpFile(importSampleValues);

        Group group = new GroupWithoutIO();
        Sample sample0 = addMeasurement(group, 0).getRootSample();
        sample0.addChild(new Sample());
        sample0.addChild(new Sample());
        sample0.addChild(new Sample());

        group.getIdentifiers().add(new Identifier("ID"));

        // There are only three children, so the fourth row (ID4) has no sample to go to and is not
        // checked.
        doImport(file, group, PPImportValues.Delimiter.Auto, 1, ImportFromEvince.ImportType.MeasurementName);

        assertSample(group, sample0, null, null, null, null, null);
        assertSample(group, sample0.getChild(0), "ID1", 15.f, 50.f, 35.f, 1.f);
        assertSample(group, sample0.getChild(1), "ID2", 5.f, 5.f, 90.5f, 2.f);
        assertSample(group, sample0.getChild(2), null, 80.4f, 12.f, 7.6f, 3.f);

    }

    @Test
    public void importDifferentDataValuesIntoMultipleSamplesMoreNumber() throws IOException {
        File file = createTmpFile(importSampleValues);

        Group group = new GroupWithoutIO();
        Sample sample0 = addMeasurement(group, 0).getRootSample();
        sample0.addChild(new Sample());
        sample0.addChild(new Sample());
        sample0.addChild(new Sample());
        sample0.addChild(new Sample());
        sample0.addChild(new Sample());

        group.getIdentifiers().add(new Identifier("ID"));

        // With one child more than there are rows, the fifth child is expected to stay empty.
        doImport(file, group, PPImportValues.Delimiter.Auto, 1, ImportFromEvince.ImportType.MeasurementName);

        assertSample(group, sample0, null, null, null, null, null);
        assertSample(group, sample0.getChild(0), "ID1", 15.f, 50.f, 35.f, 1.f);
        assertSample(group, sample0.getChild(1), "ID2", 5.f, 5.f, 90.5f, 2.f);
        assertSample(group, sample0.getChild(2), null, 80.4f, 12.f, 7.6f, 3.f);
        assertSample(group, sample0.getChild(3), "ID4", 1.f, 100.f, null, null);
        assertSample(group, sample0.getChild(4), null, null, null, null, null);
    }

    @Test
    public void importDifferentDataValuesIntoMultipleSamplesOnlyOne() throws IOException {
        File file = createTmpFile(importSampleValues);

        Group group = new GroupWithoutIO();
        Sample sample0 = addMeasurement(group, 0).getRootSample();
        sample0.addChild(new Sample());

        group.getIdentifiers().add(new Identifier("ID"));

        // At level 0 every M0001 row targets the same root sample. The test expects the first row
        // to be the one kept on the root, and the child to share it.
        doImport(file, group, PPImportValues.Delimiter.Auto, 0, ImportFromEvince.ImportType.MeasurementName);

        assertSample(group, sample0, "ID1", 15.f, 50.f, 35.f, 1.f);
        assertSample(group, sample0.getChild(0), "ID1", 15.f, 50.f, 35.f, 1.f);

    }

    @Test
    public void importDifferentDataValuesIntoMultipleSamplesMoreNumberUsingSampleIndex() throws IOException {
        File file = createTmpFile(importSampleValues);

        Group group = new GroupWithoutIO();
        Sample sample0 = addMeasurement(group, 0).getRootSample();
        sample0.addChild(new Sample());
        sample0.addChild(new Sample());
        sample0.addChild(new Sample());
        sample0.addChild(new Sample());
        sample0.addChild(new Sample());

        group.getIdentifiers().add(new Identifier("ID"));

        // SampleIndex is expected to give the same placement as measurement-name matching with the
        // same tree, rows in file order.
        doImport(file, group, PPImportValues.Delimiter.Auto, 1, ImportFromEvince.ImportType.SampleIndex);

        assertSample(group, sample0, null, null, null, null, null);
        assertSample(group, sample0.getChild(0), "ID1", 15.f, 50.f, 35.f, 1.f);
        assertSample(group, sample0.getChild(1), "ID2", 5.f, 5.f, 90.5f, 2.f);
        assertSample(group, sample0.getChild(2), null, 80.4f, 12.f, 7.6f, 3.f);
        assertSample(group, sample0.getChild(3), "ID4", 1.f, 100.f, null, null);
        assertSample(group, sample0.getChild(4), null, null, null, null, null);
    }

    @Test
    public void importDifferentDataValuesIntoOneSamplesUsingSampleName() throws IOException {
        File file = createTmpFile(importSampleNameValues);

        Group group = new GroupWithoutIO();
        Sample sample0 = addMeasurement(group, 0).getRootSample();
        sample0.addChild(new Sample());
        sample0.addChild(new Sample());
        sample0.addChild(new Sample());
        sample0.addChild(new Sample());
        sample0.addChild(new Sample());

        group.getIdentifiers().add(new Identifier("ID"));

        // The sample names in the file ("M0001 (1)" and so on) pick the children. Child 4 has no
        // row and stays empty.
        doImport(file, group, PPImportValues.Delimiter.Auto, 1, ImportFromEvince.ImportType.SampleName);

        assertSample(group, sample0, null, null, null, null, null);
        assertSample(group, sample0.getChild(0), null, 15.f, 50.f, 35.f, 1.f);
        assertSample(group, sample0.getChild(1), null, 5.f, 5.f, 90.5f, 2.f);
        assertSample(group, sample0.getChild(2), null, 80.4f, 12.f, 7.6f, 3.f);
        assertSample(group, sample0.getChild(3), null, 1.f, 100.f, null, null);
        assertSample(group, sample0.getChild(4), null, null, null, null, null);
    }

    @Test
    public void importDifferentDataValuesIntoOneSamplesUsingSampleClass() throws IOException {
        File file = createTmpFile(importSampleClassValues);

        Group group = new GroupWithoutIO();
        // The class values set below, 1 to 4, are the ones the import looks up through the file's
        // class names A to D.
        CategoryFactor category = group.getParent().getCategoryFactors().add(new CategoryFactor("Category"));
        category.addClass("A");
        category.addClass("B");
        category.addClass("C");
        category.addClass("D");

        Sample sample0 = addMeasurement(group, 0).getRootSample();
        sample0.addChild(new Sample());
        sample0.addChild(new Sample());
        sample0.addChild(new Sample());
        sample0.addChild(new Sample());
        sample0.addChild(new Sample());
        sample0.addChild(new Sample());

        sample0.getChild(0).getSampleValues().setValue(category, 1.f);
        sample0.getChild(1).getSampleValues().setValue(category, 2.f);
        sample0.getChild(2).getSampleValues().setValue(category, 3.f);
        sample0.getChild(3).getSampleValues().setValue(category, 4.f);
        // Child 4 gets no class and so matches no row. Child 5 shares class D with child 3 and
        // should receive the same row. Row E matches no child at all.
        sample0.getChild(5).getSampleValues().setValue(category, 4.f);

        group.getIdentifiers().add(new Identifier("ID"));

        doImport(file, group, PPImportValues.Delimiter.Auto, 1, ImportFromEvince.ImportType.SampleClass);

        assertSample(group, sample0, null, null, null, null, null);
        assertSample(group, sample0.getChild(0), null, 15.f, 50.f, 35.f, 1.f);
        assertSample(group, sample0.getChild(1), null, 5.f, 5.f, 90.5f, 2.f);
        assertSample(group, sample0.getChild(2), null, 80.4f, 12.f, 7.6f, 3.f);
        assertSample(group, sample0.getChild(3), null, 1.f, 100.f, null, null);
        assertSample(group, sample0.getChild(4), null, null, null, null, null);
        assertSample(group, sample0.getChild(5), null, 1.f, 100.f, null, null);
    }

    @Test
    public void importCategoriesOnly() throws IOException {
        File file = createTmpFile(importCategoryValues);

        Group group = new GroupWithoutIO();
        for (int i = 0; i < 4; i++) {
            addMeasurement(group, i);
        }

        // Neither column exists as a factor yet, so both are created by the import.
        doImport(file, group, PPImportValues.Delimiter.Auto, 0, ImportFromEvince.ImportType.MeasurementName);

        // This overload reads category factors by position, so it relies on the creation order
        // that follows the file's columns.
        assertSample(group, group.getChild(0).getRootSample(), "Shell", "-");
        assertSample(group, group.getChild(1).getRootSample(), "Nut", "Almond");
        assertSample(group, group.getChild(2).getRootSample(), "Nut", "Hazelnut");
        assertSample(group, group.getChild(3).getRootSample(), "Shell", "-");

    }

    @Test
    public void importCategoriesOnlyFactorExist() throws IOException {
        File file = createTmpFile(importCategoryValues);

        Group group = new GroupWithoutIO();
        for (int i = 0; i < 4; i++) {
            addMeasurement(group, i);
        }

        Workflow workflow = group.getParent();
        CategoryFactor category = new CategoryFactor("Nut or shell");
        category.addClass("Shell");
        // The existing class is spelled "nut" in lower case. The test expects "Nut" in the file to
        // map onto it and keep the existing spelling.
        category.addClass("nut");
        workflow.getCategoryFactors().add(category);

        doImport(file, group, PPImportValues.Delimiter.Auto, 0, ImportFromEvince.ImportType.MeasurementName);

        assertSample(group, group.getChild(0).getRootSample(), "Shell", "-");
        assertSample(group, group.getChild(1).getRootSample(), "nut", "Almond");
        assertSample(group, group.getChild(2).getRootSample(), "nut", "Hazelnut");
        assertSample(group, group.getChild(3).getRootSample(), "Shell", "-");

    }

    @Test
    public void getDelimiterFromFirstLine() {

        // The delimiter is taken from the first line alone. A header with a single column gives
        // Auto because no separator appears in it.
        assertThat(ImportFromEvince.getDelimiter(Arrays.asList("Sample;Measurement;ID")),is(PPImportValues.Delimiter.SemiColon));
        assertThat(ImportFromEvince.getDelimiter(Arrays.asList("Measurement")),is(PPImportValues.Delimiter.Auto));
        assertThat(ImportFromEvince.getDelimiter(Arrays.asList("Sample")),is(PPImportValues.Delimiter.Auto));
        assertThat(ImportFromEvince.getDelimiter(Arrays.asList("Measurement;ID")),is(PPImportValues.Delimiter.SemiColon));
        assertThat(ImportFromEvince.getDelimiter(Arrays.asList("Sample,Measurement")),is(PPImportValues.Delimiter.Comma));

    }

    @Test
    public void importPlasticDataValues() throws IOException {
        File file = createTmpFile(importPlasticValues);

        Group group = new GroupWithoutIO();

        // The measurement's name equals the value in the file's Measurement column, so every row
        // maps to it.
        Measurement meas = new MeasurementWithoutIO("Mixed plastic",group);
        RootSample sample0 = new RootSample();
        meas.replaceRootSample(sample0);
        group.addChild(meas);
        String[] results = importPlasticValues.split("\r\n");
        // one sample per data line, the header line excluded
        for (int i = 1; i < results.length; i++) {
            sample0.addChild(new Sample());
        }

        doImport(file, group, PPImportValues.Delimiter.Auto, 1, ImportFromEvince.ImportType.MeasurementName);

        // The only imported column is text, so the single category factor it creates sits at index
        // 0.
        CategoryFactor c = group.getParent().getCategoryFactors().get(0);
        for (int i = 1; i < results.length; i++) {
            // Child i-1 is expected to hold the class name from data line i, spaces included, as
            // in "PET G".
            assertThat(c.getStringValue(sample0.getChild(i - 1)),is(results[i].split(";")[1]));
        }
    }
    @Test
    public void importRawDataAutoIdentifiers() throws IOException {
        File file = createTmpFile(importValues);

        Group group = new GroupWithoutIO();
        for (int i = 0; i < 4; i++) {
            addMeasurement(group, i);
        }

        Workflow workflow = group.getParent();
        // Nothing is defined beforehand. doImport flags the ID column as an identifier, so the
        // import has to create the identifier "ID" itself. The expected count of three covers B, V
        // and P, with Type checked as a category.
        doImport(file, group, PPImportValues.Delimiter.Auto, 0, ImportFromEvince.ImportType.MeasurementName);

        assertThat(workflow.getPropertyFactors().size(), is(3));
        assertThat(workflow.getIdentifiers().get(0).getName(), is("ID"));

        assertSample(group, group.getChild(0).getRootSample(), "ID1", 15.f, 50.f, 35.f, 1.f);
        assertSample(group, group.getChild(1).getRootSample(), "ID2", 5.f, 5.f, 90.5f, 2.f);
        assertSample(group, group.getChild(2).getRootSample(), null, 80.4f, 12.f, 7.6f, 3.f);
        assertSample(group, group.getChild(3).getRootSample(), "ID4", 1.f, 100.f, null, null);
    }

    /**
     * Runs one full import of the file into the group's measurements. numSampleLevel is the depth
     * in each sample tree that rows are matched to, where 0 means the root sample.
     */
    private void doImport(File file, Group group,
                          PPImportValues.Delimiter delimiter, int numSampleLevel,
                          ImportFromEvince.ImportType measImportType) {

        DataSet dataSet = ImportFromEvince.loadFile(BreezeProgressManager.createEmpty(), file, delimiter);

        PPImportValues.DataPanel dataPanel = new PPImportValues.DataPanel();
        // The panel builds the column descriptions from the loaded data, the workflow and the
        // matching mode. They can be changed before the import runs.
        dataPanel.setData(group.getParent(), dataSet, measImportType);
        List<ImportFromEvince.DataInfo> dataInfoList = dataPanel.getDataInfoList();

        for (ImportFromEvince.DataInfo dataInfo : dataInfoList) {
            // This overrides whatever type the panel chose for any column whose name starts with
            // "ID", so that the column is imported as an identifier.
            if(dataInfo.name.startsWith("ID")) {
                dataInfo.type = ImportFromEvince.ImportType.Identifier;
            }

        }
        // The import runs inside the constructor, and the object itself is thrown away afterwards.
        new ImportFromEvince(Collections.singletonList(dataSet), group.getParent(), group.getChildList(),
                dataInfoList, numSampleLevel, true);

        // Closed only once the import has read all rows from the data set.
        dataSet.close();
    }


    private void assertSample(Group group, Sample sample, String nutOrShell, String nutType) {
        CategoryList categoryFactors = group.getParent().getCategoryFactors();
        assertThat(categoryFactors.get(0).getStringValue(sample), is(nutOrShell));
        assertThat(categoryFactors.get(1).getStringValue(sample), is(nutType));
    }

    private Measurement addMeasurement(Group group, int i) {
        // Names come out as "M0001" for i = 0 and "M0004" for i = 3. Only i from 0 to 8 gives the
        // four-digit form that the fixtures use.
        Measurement meas0 = new MeasurementWithoutIO("M000" + (i + 1), group);
        // Each measurement gets its own new root sample, and the tests then attach child samples
        // to it.
        meas0.replaceRootSample(new RootSample());
        group.addChild(meas0);
        return meas0;
    }

    private File createTmpFile(String importValues) throws IOException {
        // The file name stays the same because the temporary folder is new for each test.
        File file = new File(tempFolder.getRoot(), "test.csv");
        new FileWithStringContent(importValues).writtenTo(file);
        file.deleteOnExit();
        return file;
    }

    /**
     * A null expected value checks that the value is unset. Values are compared exactly as Float,
     * which works because the fixture numbers parse to the same float literals. Type is the
     * category value number, for example 1 for V in importValues.
     */
    private void assertSample(Group group, Sample sample, String id, Float b, Float v, Float p, Float type) {
        FactorHolder factorHolder = group.getFactorHolder();
        Identifier identifier = group.getIdentifiers().get(0);
        // Reads the first identifier of the group, which the tests create up front or which the
        // import creates.
        assertThat(sample.getIdentifierProperties().getValue(identifier), id != null ? is(id) : nullValue());
        SampleValues sampleValues = sample.getSampleValues();
        assertThat(sampleValues.getValue(factorHolder.getPropertyFactors().getByName("B")), b != null ? is(b) : nullValue());
        assertThat(sampleValues.getValue(factorHolder.getPropertyFactors().getByName("V")), v != null ? is(v) : nullValue());
        assertThat(sampleValues.getValue(factorHolder.getPropertyFactors().getByName("P")), p != null ? is(p) : nullValue());
        assertThat(sampleValues.getValue(factorHolder.getCategoryFactors().getByName("Type")), type != null ? is(type) : nullValue());
    }

}
