/*
 * Builds two small workflows, "A" and "B", in a temporary folder and checks that
 * WorkflowMergeHandler.merge combines them into one workflow named "C". createWorkflow gives each
 * source a group, a measurement with a raw frame cube on disk, and a root sample. Each source also
 * gets the same-named category and property factors. The test then expects a single category
 * factor holding both source classes, and a single property factor.
 */
package se.telsatia.breeze.entry.workflow;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.frame.Frame;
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

public class WorkflowMergeTest {

  /**
   * JUnit creates a fresh root directory for each test and deletes it afterwards; both source
   * workflows are written into it.
   */
  @Rule
  public TemporaryFolder tempFolder = new TemporaryFolder();

  @Test
  public void testMerge() throws IOException {

    File folder = tempFolder.getRoot();
    BreezeProgressManager pManager = BreezeProgressManager.createEmpty();

    // The sources are passed in order A then B, and the class index checks below depend on that
    // order.
    Workflow w3 = WorkflowMergeHandler.merge(pManager, Arrays.asList(createWorkflow(folder, "A"), createWorkflow(folder, "B")), "C");
    // Check name
    assertThat(w3.getName(), is("C"));

    // Only one catergory expected
    assertThat(w3.getCategoryFactors().size(), is(1));

    CategoryFactor category = w3.getCategoryFactors().get(0);
    // Expect two classes (first is Empty String)
    List<CatClass> classes = category.getClasses();
    // Only indices 1 and 2 are inspected; they follow the order in which the source workflows were
    // passed to merge.
    assertThat(classes.size(), is(3));

    assertThat(classes.get(1).getName(), is("A"));
    // createWorkflow sets each class colour to the workflow name, so this checks that colours
    // survive the merge.
    assertThat(classes.get(1).getColorString(), is("A"));

    assertThat(classes.get(2).getName(), is("B"));
    assertThat(classes.get(2).getColorString(), is("B"));

    // Only one property expected
    assertThat(w3.getPropertyFactors().size(), is(1));
  }

  private Workflow createWorkflow(File folder, String name) {
    Workflow workflow = new Workflow(name, folder);

    Group group = new Group(name, workflow);
    workflow.addChild(group);
    group.save();

    Measurement measurement = new Measurement(name, group);
    FrameCube frameCube = new FrameCube(new BandCount(10), new PixelWidth(10), new FrameCount(10), DataSize.SHORT_2);
    // The counter is never reset, so every cell across all frames gets a distinct, increasing
    // value.
    int i = 0;
    for (Frame frame : frameCube.getFrameList()) {
      for (int p = 0; p < frame.getColumns().value; p++) {
        for (int w = 0; w < frame.getRows().value; w++) {
          // The outer loop walks columns and the inner loop walks rows.
          frame.setFrameValue(w, p, i++);
        }
      }
    }

    frameCube.save(new File(measurement.getFolder(), "measurement.raw"));

    group.addChild(measurement);

    RootSample rootSample = measurement.replaceRootSample(new RootSample());
    Identifier identifier = workflow.getIdentifiers().add(new Identifier("Id"));
    // The sample's "Id" identifier takes the workflow name, so the two source samples differ.
    rootSample.setID(identifier, name);

    CategoryFactor category = workflow.getCategoryFactors().add(new CategoryFactor("Category"));
    CatClass catClass = category.addClass(name);
    catClass.setColor(name);
    // The category value is stored as the index of the class found by name, not as the name
    // itself.
    rootSample.getSampleValues().setValue(category, category.getClassIndex(name));

    PropertyFactor property = workflow.getPropertyFactors().add(new PropertyFactor("Property"));
    // Character arithmetic gives 'A' (65) minus 64 = 1 for A, and 2 for B.
    rootSample.getSampleValues().setValue(property, name.charAt(0) - 64);

    // The measurement is saved before the workflow that contains it.
    measurement.save();
    workflow.save();

    return workflow;
  }

}
