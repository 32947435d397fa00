/*
 * JUnit test that builds two small workflows, "A" and "B", each with one group and one
 * measurement, in a temporary folder and merges them into "C". It checks that the same-named
 * category and property factors were collapsed to one each and that the category holds classes
 * from both inputs.
 */
package se.telsatia.breeze.entry.workflow;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.raw.FrameCube;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;

public class WorkflowMergeHandlerTest {

    /**
     * Gives each test a fresh directory that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    @Test
    public void testMerge() throws IOException {
        final File folder = tempFolder.getRoot();

        final Workflow newWorkflow =
                WorkflowMergeHandler.merge(BreezeProgressManager.createEmpty(), Arrays.asList(
                createWorkflow(folder, "A"),
                createWorkflow(folder, "B")), "C");


        MatcherAssert.assertThat(newWorkflow.getName(), CoreMatchers.is("C"));
        // Both inputs define "Category" and "Property", so exactly one of each must survive the
        // merge.
        MatcherAssert.assertThat(newWorkflow.getCategoryFactors().size(), CoreMatchers.is(1));
        List<CatClass> classList = newWorkflow.getCategoryFactors().get(0).getClasses();
        // Three classes are expected although only "A" and "B" are added; they sit at indices 1
        // and 2, and index 0 is not checked.
        MatcherAssert.assertThat(classList.size(), CoreMatchers.is(3));
        MatcherAssert.assertThat(classList.get(1).getName(), CoreMatchers.is("A"));
        // setColor(name) stored the workflow name as the colour, so this confirms the colour
        // survived the merge.
        MatcherAssert.assertThat(classList.get(1).getColorString(), CoreMatchers.is("A"));
        MatcherAssert.assertThat(classList.get(2).getName(), CoreMatchers.is("B"));
        MatcherAssert.assertThat(classList.get(2).getColorString(), CoreMatchers.is("B"));
        MatcherAssert.assertThat(newWorkflow.getPropertyFactors().size(), CoreMatchers.is(1));

    }

    /**
     * Creates and saves a workflow with one group and one measurement. The measurement has raw
     * frame data and a root sample carrying an identifier, a category value and a property value.
     */
    private Workflow createWorkflow(File folder, String name) {

        final Workflow workflow = new Workflow(name, folder);
        final Group group = new Group(name, workflow);
        workflow.addChild(group);
        group.save();

        final Measurement measurement = new Measurement(name, group);
        final FrameCube frameCube = new FrameCube(new BandCount(10), new PixelWidth(10),
                new FrameCount(10), DataSize.SHORT_2);
        // Increases by one per cell across all frames, walking columns in the outer loop and rows
        // in the inner loop.
        int value = 0;

        for (RawFrame rawFrame : frameCube.getFrameList()) {
            for (int col = 0; col < rawFrame.getColumns().value; col++) {
                for (int row = 0; row < rawFrame.getRows().value; row++) {
                    rawFrame.setFrameValue(row, col, value++);
                }
            }
        }

        frameCube.save(new File(measurement.getFolder(), "measurement.raw"));
        group.addChild(measurement);
        final RootSample rootSample = measurement.replaceRootSample(new RootSample());
        // The identifier value is the workflow name.
        rootSample.setID(workflow.getIdentifiers().add(new Identifier("Id")), name);

        final CategoryFactor categoryFactor = workflow.getCategoryFactors().add(new CategoryFactor("Category"));
        categoryFactor.addClass(name).setColor(name);
        // The value stored is the class index as a number, which is what updateCategory later
        // converts via the class name.
        rootSample.getSampleValues().setValue(categoryFactor, categoryFactor.getClassIndex(name));

        final PropertyFactor propertyFactor = workflow.getPropertyFactors().add(new PropertyFactor("Property"));
        // Example: 'A' gives 1 and 'B' gives 2.
        rootSample.getSampleValues().setValue(propertyFactor, name.charAt(0) - 'A' + 1);

        measurement.save();
        workflow.save();

        return workflow;

    }
}
