/*
 * Tests how EditCategoriesPanel keeps sample values consistent after classes of a category factor
 * are removed or reordered. Each test builds a workflow, group and measurement from I/O-free
 * stubs, with four child samples holding factor values 0 to 3. The test then edits the class list
 * directly and calls the static update method. Setup installs an RtWorkflow as the master cache
 * interface, and teardown clears the cache instance.
 */
package se.telsatia.breeze.frontend.main.record.edit;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import se.telsatia.breeze.backend.entry.RtWorkflow;
import se.telsatia.breeze.common.entry.BasicMasterCache;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.util.ListHelper;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;
import se.telsatia.breeze.test.stubs.WorkflowWithoutIO;

public class EditCategoriesPanelTest {
  @Before
  public void setMockInstances() {
    // The cache needs an interface before the stub entries are built.
    BasicMasterCache.getInstance().setMasterCacheInterface(new RtWorkflow());
  }

  @After
  public void resetMockInstances() {
    // Clearing the instance keeps one test's cache from leaking into the next.
    BasicMasterCache.clearInstance();
  }

  @Test
  public void testRemoveCatClass() {
    BasicSample rootSample = createRootSampleWithWorkflow();
    Workflow workflow = rootSample.measurement().getWorkflow();
    CategoryFactor categoryFactor = workflow.getCategoryFactors().get(0);

    // The class at list position 1 is removed from the list first; its value index is kept because
    // updateAfterRemove needs it to know which value vanished.
    CatClass catClass = categoryFactor.getClasses().get(1);
    int valueIdx = catClass.getValueIdx();
    categoryFactor.getClasses().remove(catClass);

    EditCategoriesPanel.updateAfterRemove(categoryFactor, workflow, valueIdx);

    // Removing value index 1: the sample holding 1 becomes missing, 0 stays 0, and 2 and 3 shift
    // down to 1 and 2.
    assertThat(rootSample.getChild(0).getSampleValues().getValue(categoryFactor), is(0.0F));
    assertThat(categoryFactor.isMissing(rootSample.getChild(1)), is(true));
    assertThat(rootSample.getChild(2).getSampleValues().getValue(categoryFactor), is(1.0F));
    assertThat(rootSample.getChild(3).getSampleValues().getValue(categoryFactor), is(2.0F));

    // After removal the class list is renumbered with no gap, so the first four classes carry
    // value indices 0 to 3.
    assertThat(categoryFactor.getClasses().get(0).getValueIdx(), is(0));
    assertThat(categoryFactor.getClasses().get(1).getValueIdx(), is(1));
    assertThat(categoryFactor.getClasses().get(2).getValueIdx(), is(2));
    assertThat(categoryFactor.getClasses().get(3).getValueIdx(), is(3));
  }

  @Test
  public void testSwapCatClass() {
    BasicSample rootSample = createRootSampleWithWorkflow();
    Workflow workflow = rootSample.measurement().getWorkflow();
    CategoryFactor categoryFactor = workflow.getCategoryFactors().get(0);

    assertThat(rootSample.getChild(0).getSampleValues().getValue(categoryFactor), is(0.0F));
    assertThat(rootSample.getChild(1).getSampleValues().getValue(categoryFactor), is(1.0F));
    assertThat(rootSample.getChild(2).getSampleValues().getValue(categoryFactor), is(2.0F));
    assertThat(rootSample.getChild(3).getSampleValues().getValue(categoryFactor), is(3.0F));

    List<CatClass> catClassList = categoryFactor.getClasses();
    CatClass cc = catClassList.get(1);
    // Classes at positions 1 and 3 are exchanged in the list before the samples are remapped.
    catClassList.set(1, catClassList.get(3));
    catClassList.set(3, cc);

    EditCategoriesPanel.updateAfterSwap(categoryFactor, workflow, new ListHelper.SwapIndex(1, 3));

    // Only samples holding the swapped indices change: 1 becomes 3 and 3 becomes 1, while 0 and 2
    // stay.
    assertThat(rootSample.getChild(0).getSampleValues().getValue(categoryFactor), is(0.0F));
    assertThat(rootSample.getChild(1).getSampleValues().getValue(categoryFactor), is(3.0F));
    assertThat(rootSample.getChild(2).getSampleValues().getValue(categoryFactor), is(2.0F));
    assertThat(rootSample.getChild(3).getSampleValues().getValue(categoryFactor), is(1.0F));

  }

  @Test
  public void testSwapCatClassSavesAnalyse() {
    // A one-element array lets the anonymous subclass record the save call from inside its method.
    final boolean[] saved = {false};
    // Overrides save so the test only records the call.
    Analyse analyse = new Analyse("model") {
      @Override
      public void save() {
        saved[0] = true;
      }
    };
    CategoryFactor categoryFactor = createTestFactor();

    // An entry that is not a Workflow has no samples to remap, but the swap is still saved.
    assertThat(EditCategoriesPanel.updateAfterSwap(categoryFactor, analyse, new ListHelper.SwapIndex(1, 2)), is(true));
    // Confirms the swap was followed by a save on the Analyse.
    assertThat(saved[0], is(true));
  }

  /**
   * Builds the Workflow, Group and Measurement chain and returns the root sample of the
   * measurement.
   */
  private BasicSample createRootSampleWithWorkflow() {
    Workflow workflow = new WorkflowWithoutIO();
    Group group = new GroupWithoutIO(workflow);
    workflow.addChild(group);
    Measurement measurement = new MeasurementWithoutIO(group);
    group.addChild(measurement);

    CategoryFactor categoryFactor = createTestFactor();
    // The factor is registered on the workflow, where the tests look it up with
    // getCategoryFactors().get(0).
    workflow.getCategoryFactors().add(categoryFactor);

    RootSample rootSample = new RootSample();
    // The root sample is attached to the measurement, which lets
    // rootSample.measurement().getWorkflow() reach the workflow.
    measurement.replaceRootSample(rootSample);
    
    // Child samples are added in order with values 0, 1, 2 and 3, so child i holds value i.
    Sample child1 = new Sample();
    child1.getSampleValues().setValue(categoryFactor, 0.0f);
    rootSample.addChild(child1);
    
    Sample child2 = new Sample();
    child2.getSampleValues().setValue(categoryFactor, 1.0f);
    rootSample.addChild(child2);

    Sample child3 = new Sample();
    child3.getSampleValues().setValue(categoryFactor, 2.0f);
    rootSample.addChild(child3);

    Sample child4 = new Sample();
    child4.getSampleValues().setValue(categoryFactor, 3.0f);
    rootSample.addChild(child4);

    return rootSample;
  }

  /**
   * Factor named "test" with classes added in the order A, B, C, D.
   */
  private CategoryFactor createTestFactor() {
    CategoryFactor categoryFactor = new CategoryFactor("test");
    categoryFactor.addClass("A");
    categoryFactor.addClass("B");
    categoryFactor.addClass("C");
    categoryFactor.addClass("D");
    return categoryFactor;
  }
}
