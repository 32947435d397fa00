/*
 * Each test builds a workflow in the temporary folder, saves a measurement with its root sample,
 * and makes a one-row DynamicTableModel whose columns are the factor, identifier or FunctionResult
 * under test. It then pushes a value through setValuesAt for row 0 and a column index. The result
 * is read either from the Analyse or from a Measurement reopened from its folder, so only what was
 * written to file counts. The helpers are used in the order newSample, modelWithRow, setValuesAt,
 * saved: save first, then edit, then reload.
 */
package se.telsatia.breeze.frontend.common.swing.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionHelper;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredQuantificationDescriptor;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.AnalyseSample.SampleIncluded;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.test.MockBreezePropertiesAndMasterCache;

/**
 * What the table's cell menus set on the selected rows (setValuesAt) reaches the row's sample and
 * its files: a class or id, a model's train / test / exclude, and its prediction as the variable.
 */
public class DynamicTableModelTest extends MockBreezePropertiesAndMasterCache {

    @Test
    public void newClassAndIdSetInTheirCellsAreTheSavedValuesOfTheSampleAndItsChildren() {
        Workflow workflow = new Workflow("study", tempFolder.getRoot());
        CategoryFactor category = workflow.getCategoryFactors().add(new CategoryFactor("Class"));
        Identifier id = workflow.getIdentifiers().add(new Identifier("Id"));
        Sample sample = newSample(workflow);
        // The child is built with its parent and also added to it, so the class set on the parent
        // can be checked on the child.
        Sample child = new Sample(sample, "seg");
        sample.addChild(child);
        DynamicTableModel model = modelWithRow(sample, category, id);

        // Column 0 is the category and column 1 the identifier, following the order of the cells
        // given to modelWithRow; the index array selects only row 0.
        model.setValuesAt("C", new int[] {0}, 0);
        model.setValuesAt("P-17", new int[] {0}, 1);

        // The sample is reloaded from the measurement file, so a value kept only in memory would
        // fail these checks.
        Sample saved = saved(sample);
        assertEquals("C", category.getStringValue(saved));
        assertEquals("P-17", saved.getIdentifierValue(id));
        // The child is read from memory, not reloaded.
        assertEquals("C", category.getStringValue(child));
        // A fresh Workflow read from the same folder must know class C, so setting a new class
        // value also stores the class in the saved category factor.
        assertNotNull(new Workflow(workflow.getFolder()).getCategoryFactors().getList().getFirst().getClass("C"));
    }

    @Test
    public void trainTestAndExcludeInAModelCellSetTheSampleInclusionInItsAnalyse() throws Exception {
        Workflow workflow = new Workflow("study", tempFolder.getRoot());
        Sample sample = newSample(workflow);
        // The PLS result is the only column, so column index 0 in each call below addresses it.
        FunctionResult result = plsResult(workflow.getPropertyFactors().add(new PropertyFactor("y")), 0);
        Analyse analyse = (Analyse) result.getAnalyse();
        DynamicTableModel model = modelWithRow(sample, result);

        // The three words are applied in turn to the same sample, so each assertion also shows the
        // previous inclusion being replaced: test, then train, then exclude.
        model.setValuesAt("test", new int[] {0}, 0);
        assertEquals(SampleIncluded.AllTest, analyse.sampleIncluded(sample));
        model.setValuesAt("train", new int[] {0}, 0);
        assertEquals(SampleIncluded.AllTrain, analyse.sampleIncluded(sample));
        model.setValuesAt("exclude", new int[] {0}, 0);
        assertEquals(SampleIncluded.None, analyse.sampleIncluded(sample));
    }

    @Test
    public void updateInAModelCellSavesThePredictionAsTheSampleVariable() throws Exception {
        Workflow workflow = new Workflow("study", tempFolder.getRoot());
        PropertyFactor y = workflow.getPropertyFactors().add(new PropertyFactor("y"));
        Sample sample = newSample(workflow);
        // The stored 1.2 differs from the prediction 1.20162 by 0.00162, far more than the 1e-6
        // tolerance below, so the check passes only if update overwrote it.
        sample.getSampleValues().setValue(y, 1.2f);

        modelWithRow(sample, plsResult(y, 1.20162f)).setValuesAt("update", new int[] {0}, 0);

        assertEquals(1.20162f, y.getValue(saved(sample)), 1e-6f);
    }

    /** The root sample of a new measurement of the workflow, saved as an import leaves it. */
    private static Sample newSample(Workflow workflow) {
        // Saving here gives the measurement a folder and a file that saved can later reopen.
        Measurement measurement = new Measurement("m1", new Group("group", workflow));
        Sample sample = measurement.replaceRootSample(new RootSample());
        measurement.save();
        return sample;
    }

    /** The sample as its measurement file holds it. */
    private static Sample saved(Sample sample) {
        // Reopening by folder and parent group reads the file again instead of reusing the objects
        // in memory.
        return new Measurement(sample.measurement().getFolder(), sample.measurement().getParent()).getRootSample();
    }

    /** The cells of one row of the given sample, as the measurement table shows them. */
    private static DynamicTableModel modelWithRow(Sample sample, Object... cells) {
        // The same cells serve as column identifiers and as row values, so each column's header
        // object is also the object its cell holds.
        DynamicTableModel model = new DynamicTableModel(new Vector<>(List.of(cells)), null, true);
        model.addRow(sample, new Vector<>(List.of(cells)));
        return model;
    }

    /** A PLS model's value of a sample, its analyse trained on y with no samples yet. */
    private FunctionResult plsResult(PropertyFactor y, float value) throws Exception {
        File folder = tempFolder.newFolder("pls");
        // The model file links its quantitative variable q to the workflow factor through origId,
        // set to y's uid, and declares zero samples and zero tests.
        Files.writeString(new File(folder, "model.xml").toPath(), "<model id=\"pls\"><settings><method>QuantificationPls</method></settings>"
                + "<variables><quantitative id=\"q\" name=\"y\" origId=\"" + y.getUid() + "\"/></variables>"
                + "<setup><segmentation level=\"0\"/><samples number=\"0\"/><tests number=\"0\"/></setup></model>");
        Analyse analyse = new Analyse(folder);
        ((BreezeMasterCache.MockBreezeMasterCache) BreezeMasterCache.getInstance()).getAnalyseList().add(analyse);
        DescriptorTreeNode node = (DescriptorTreeNode) FunctionHelper.createNew(new PlsPredQuantificationDescriptor.Info());
        PlsPredQuantificationDescriptor pls = (PlsPredQuantificationDescriptor) node.getFunction();
        pls.setAnalyse(analyse);
        // The factor is looked up by the id q from the model file, not by the workflow factor's
        // uid.
        pls.setFactor(analyse.getFactorHolder().getFactorByUid("q"));
        // The value becomes the prediction that an update in the cell writes to the sample.
        return new FunctionResult(node, value);
    }
}
