/*
 * Unit tests for ReferenceValueCopyer.copyReferenceValuesFromPreviousToNewSamples, which fills a
 * new sample tree from a previous one. Each test builds a WorkflowWithoutIO, registers factors and
 * identifiers on it through the private add helpers, fills a source RootSample and an empty or
 * partly filled destination, calls the copyer once and asserts on the destination. The flat cases
 * cover a null source, an empty source, copying to the root and to a child without a path, and
 * keeping a value already set on the destination. The geometric cases use createSubSubSamples to
 * build matching trees of rectangles. Their expectations show each destination sub sample taking
 * values from the source sub sample at the same or a nearby place, including when source cells or
 * whole levels are removed.
 */
package se.telsatia.breeze.backend.measure.applychanges;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.sample.SampleValues;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.test.SlowTestCategory;
import se.telsatia.breeze.test.stubs.WorkflowWithoutIO;

/**
 * This class is for testing ReferenceValueCopyer.
 */
@Category(SlowTestCategory.class)
public class ReferenceValueCopyerTest {

    /**
     * A null source must leave the destination alone: both factors are registered on the workflow,
     * yet the destination, which never had values, must still read null for each afterwards, and
     * the call must not throw.
     */
    @Test
    public void testSourceIsNull() {
        WorkflowWithoutIO workflow = new WorkflowWithoutIO();
        PropertyFactor propertyFactor = addTestProperty(workflow, "property");
        CategoryFactor categoryFactor = addTestCategory(workflow);

        RootSample dest = new RootSample();

        // Fetched before the call, so the assertions read the values object the destination held
        // going in.
        SampleValues referenceValues = dest.getSampleValues();

        ReferenceValueCopyer.copyReferenceValuesFromPreviousToNewSamples(workflow, null, dest);

        MatcherAssert.assertThat("Property is missing", referenceValues.getValue(propertyFactor),
                CoreMatchers.nullValue());
        MatcherAssert.assertThat("Category is missing", referenceValues.getValue(categoryFactor),
                CoreMatchers.nullValue());

    }

    /**
     * With no factors or identifiers registered and two empty roots, this passes as long as the
     * call returns without throwing; it makes no assertions.
     */
    @Test
    public void testCopyReferencesValuesNoFactors() {
        WorkflowWithoutIO workflow = new WorkflowWithoutIO();

        RootSample source = new RootSample();
        RootSample dest = new RootSample();

        ReferenceValueCopyer.copyReferenceValuesFromPreviousToNewSamples(workflow, source, dest);
    }

    /**
     * Root-to-root copy: the source root holds property 1.0, category 2.0 and identifier text
     * "test", and the destination root, which has no children and no values, must end with exactly
     * those three values.
     */
    @Test
    public void testCopyReferencesValuesWithFactorAndIdentifier() {
        WorkflowWithoutIO workflow = new WorkflowWithoutIO();
        PropertyFactor propertyFactor = addTestProperty(workflow, "property");
        CategoryFactor categoryFactor = addTestCategory(workflow);
        Identifier identifier = addTestIdentifier(workflow);

        RootSample source = new RootSample();
        source.getSampleValues().setValue(propertyFactor, 1.0f);
        source.getSampleValues().setValue(categoryFactor, 2.0f);
        source.setID(identifier, "test");

        RootSample dest = new RootSample();

        ReferenceValueCopyer.copyReferenceValuesFromPreviousToNewSamples(workflow, source, dest);

        MatcherAssert.assertThat("Property is one",
                dest.getSampleValues().getValue(propertyFactor), CoreMatchers.is(1.0f));
        MatcherAssert.assertThat("Category is two",
                dest.getSampleValues().getValue(categoryFactor), CoreMatchers.is(2.0f));
        MatcherAssert.assertThat("Identifier is test", identifier.getTextValue(dest), CoreMatchers.is("test"));

    }

    /**
     * Missing stays missing: the factors and identifier are registered but the source holds no
     * values, so the destination must read null for all three rather than some default.
     */
    @Test
    public void shouldKeepValuesAsMissingOnCopy() {
        WorkflowWithoutIO workflow = new WorkflowWithoutIO();
        PropertyFactor propertyFactor = addTestProperty(workflow, "property");
        CategoryFactor categoryFactor = addTestCategory(workflow);
        Identifier identifier = addTestIdentifier(workflow);

        RootSample source = new RootSample();

        RootSample dest = new RootSample();

        ReferenceValueCopyer.copyReferenceValuesFromPreviousToNewSamples(workflow, source, dest);

        MatcherAssert.assertThat("Property is zero", dest.getSampleValues().getValue(propertyFactor),
                CoreMatchers.nullValue());
        MatcherAssert.assertThat("Category is zero", dest.getSampleValues().getValue(categoryFactor),
                CoreMatchers.nullValue());
        MatcherAssert.assertThat("Identifier is empty", dest.getIdentifierProperties().getValue(identifier),
                CoreMatchers.nullValue());

    }

    /**
     * A value already present on the destination wins: the source has 1.0 and the destination 2.0
     * for the same property, and after the copy the destination must still read 2.0.
     */
    @Test
    public void shouldNotReplaceValuesExplicitySet() {
        WorkflowWithoutIO workflow = new WorkflowWithoutIO();
        PropertyFactor propertyFactor = addTestProperty(workflow, "property");

        RootSample source = new RootSample();
        source.getSampleValues().setValue(propertyFactor, 1.0f);

        RootSample dest = new RootSample();
        dest.getSampleValues().setValue(propertyFactor, 2.0f);

        ReferenceValueCopyer.copyReferenceValuesFromPreviousToNewSamples(workflow, source, dest);

        MatcherAssert.assertThat("Property is explicity set to two", dest.getSampleValues().getValue(propertyFactor),
                CoreMatchers.is(2.0f));
    }

    /**
     * Only the root of the source has values, and the destination root gets one child with no
     * selection path. The root must receive 1.0, 2.0 and "test", and the child must read the same
     * three values through getVariableValue and getTextValue.
     */
    @Test
    public void testCopyReferencesValuesWithFactorAndIdentifierWithSubSamples() {
        WorkflowWithoutIO workflow = new WorkflowWithoutIO();

        PropertyFactor propertyFactor = addTestProperty(workflow, "property");
        CategoryFactor categoryFactor = addTestCategory(workflow);
        Identifier identifier = addTestIdentifier(workflow);

        RootSample source = new RootSample();
        source.getSampleValues().setValue(propertyFactor, 1.0f);
        source.getSampleValues().setValue(categoryFactor, 2.0f);
        source.setID(identifier, "test");

        RootSample dest = new RootSample();
        // The child has no selection path and the source has no children, so the source root is
        // the only place its values can come from.
        dest.addChild(new Sample(dest));
        SampleValues referenceValues = dest.getSampleValues();

        ReferenceValueCopyer.copyReferenceValuesFromPreviousToNewSamples(workflow, source, dest);

        MatcherAssert.assertThat("Property is one", referenceValues.getValue(propertyFactor), CoreMatchers.is(1.0f));
        MatcherAssert.assertThat("Category is two", referenceValues.getValue(categoryFactor), CoreMatchers.is(2.0f));
        MatcherAssert.assertThat("Identifier is test", identifier.getTextValue(dest), CoreMatchers.is("test"));

        MatcherAssert.assertThat("Property sub sample is one", dest.getChild(0).getVariableValue(propertyFactor),
                CoreMatchers.is(1.0f));
        MatcherAssert.assertThat("Category sub sample is two", dest.getChild(0).getVariableValue(categoryFactor),
                CoreMatchers.is(2.0f));
        MatcherAssert.assertThat("Identifier sub sample is test", identifier.getTextValue(dest.getChild(0)),
                CoreMatchers.is("test"));

    }

    /**
     * The source root covers the square from (0,0) to (20,20) and has one child at the single
     * point (10,10) holding 10.0, 20.0 and "test2"; the destination root has no path and one child
     * at that same point. The destination root must get the source root's values and its child
     * must get the source child's values, not the root's.
     */
    @Test
    public void testCopyReferencesValuesWithFactorAndIdentifierWithClosestSubSamples() {
        WorkflowWithoutIO workflow = new WorkflowWithoutIO();

        PropertyFactor propertyFactor = addTestProperty(workflow, "property");
        CategoryFactor categoryFactor = addTestCategory(workflow);
        Identifier identifier = addTestIdentifier(workflow);

        RootSample source = new RootSample();
        // Four corner points in clockwise order outlining a 20 by 20 square that contains the
        // child's point (10,10).
        source.setSelectionPath(new int[][] { new int[] { 0, 0 }, new int[] { 20, 0 }, new int[] { 20, 20 },
                new int[] { 0, 20 } });
        source.getSampleValues().setValue(propertyFactor, 1.0f);
        source.getSampleValues().setValue(categoryFactor, 2.0f);
        source.setID(identifier, "test");

        Sample source1 = new Sample(source);
        // A single-point path; the destination child below uses the identical point, so the two
        // children coincide.
        source1.setSelectionPath(new int[][] { new int[] { 10, 10 } });
        source.addChild(source1);
        source1.getSampleValues().setValue(propertyFactor, 10.0f);
        source1.getSampleValues().setValue(categoryFactor, 20.0f);
        source1.setID(identifier, "test2");

        RootSample dest = new RootSample();
        Sample dest1 = new Sample(dest);
        dest1.setSelectionPath(new int[][] { new int[] { 10, 10 } });
        dest.addChild(dest1);
        SampleValues referenceValues = dest.getSampleValues();

        ReferenceValueCopyer.copyReferenceValuesFromPreviousToNewSamples(workflow, source, dest);

        MatcherAssert.assertThat("Property is one", referenceValues.getValue(propertyFactor), CoreMatchers.is(1.0f));
        MatcherAssert.assertThat("Category is two", referenceValues.getValue(categoryFactor), CoreMatchers.is(2.0f));
        MatcherAssert.assertThat("Identifier is test", identifier.getTextValue(dest), CoreMatchers.is("test"));

        MatcherAssert.assertThat("Property sub sample is one", dest.getChild(0).getVariableValue(propertyFactor),
                CoreMatchers.is(10.0f));
        MatcherAssert.assertThat("Category sub sample is one", dest.getChild(0).getVariableValue(categoryFactor),
                CoreMatchers.is(20.0f));
        MatcherAssert.assertThat("Identifier sub sample is one", identifier.getTextValue(dest.getChild(0)),
                CoreMatchers.is("test2"));

    }

    /**
     * Two trees built by createSubSubSamples with identical rectangles, the source with values and
     * the destination without. Every destination node at every depth must receive the value of the
     * source node with the same rectangle, from 0.0 at the root to 24.0 at the last grandchild.
     */
    @Test
    public void testCopyReferencesValuesWithFactorClosestSubSubSamples() {
        WorkflowWithoutIO workflow = new WorkflowWithoutIO();

        CategoryFactor categoryFactor = addTestCategory(workflow);

        RootSample source = createSubSubSamples(categoryFactor);

        // Passing null builds the same geometry, but addSubSample sets no category values on its
        // sub samples.
        RootSample dest = createSubSubSamples(null);

        ReferenceValueCopyer.copyReferenceValuesFromPreviousToNewSamples(workflow, source, dest);

        MatcherAssert.assertThat("1", dest.getSampleValues().getValue(categoryFactor), CoreMatchers.is(0.0f));
        MatcherAssert.assertThat("1:1", dest.getChild(0).getVariableValue(categoryFactor), CoreMatchers.is(1.0f));
        MatcherAssert.assertThat("1:1:1", dest.getChild(0).getChild(0).getVariableValue(categoryFactor),
                CoreMatchers.is(11.0f));
        MatcherAssert.assertThat("1:1:2", dest.getChild(0).getChild(1).getVariableValue(categoryFactor),
                CoreMatchers.is(12.0f));
        MatcherAssert.assertThat("1:1:3", dest.getChild(0).getChild(2).getVariableValue(categoryFactor),
                CoreMatchers.is(13.0f));
        MatcherAssert.assertThat("1:1:4", dest.getChild(0).getChild(3).getVariableValue(categoryFactor),
                CoreMatchers.is(14.0f));
        MatcherAssert.assertThat("1:2", dest.getChild(1).getVariableValue(categoryFactor), CoreMatchers.is(2.0f));
        MatcherAssert.assertThat("1:2:1", dest.getChild(1).getChild(0).getVariableValue(categoryFactor),
                CoreMatchers.is(21.0f));
        MatcherAssert.assertThat("1:2:2", dest.getChild(1).getChild(1).getVariableValue(categoryFactor),
                CoreMatchers.is(22.0f));
        MatcherAssert.assertThat("1:2:3", dest.getChild(1).getChild(2).getVariableValue(categoryFactor),
                CoreMatchers.is(23.0f));
        MatcherAssert.assertThat("1:2:4", dest.getChild(1).getChild(3).getVariableValue(categoryFactor),
                CoreMatchers.is(24.0f));

    }

    /**
     * Two grandchildren are removed from each source child. Under the first child, cells 12 (x
     * 5..10, y 0..5) and 13 (x 0..5, y 5..10) remain; under the second, cells 21 (x 0..5, y
     * 10..15) and 24 (x 5..10, y 15..20) remain. Destination cells that still have a source
     * counterpart keep its value, and the others expect the value of a remaining sibling.
     */
    @Test
    public void testCopyReferencesValuesWithFactorClosestSubSubSamplesWithOutSomeGrid() {
        WorkflowWithoutIO workflow = new WorkflowWithoutIO();

        CategoryFactor categoryFactor = addTestCategory(workflow);

        RootSample source = createSubSubSamples(categoryFactor);
        // The higher index is removed first so that index 0 still names the original first cell.
        // In the reverse order, remove(0) would drop 11 and leave three cells, and remove(3) would
        // then throw IndexOutOfBoundsException; in the second child, remove(1) then remove(2)
        // would drop 22 and 24 instead of 22 and 23.
        source.getChild(0).getChildList().remove(3);
        source.getChild(0).getChildList().remove(0);
        source.getChild(1).getChildList().remove(2);
        source.getChild(1).getChildList().remove(1);

        RootSample dest = createSubSubSamples(null);

        ReferenceValueCopyer.copyReferenceValuesFromPreviousToNewSamples(workflow, source, dest);

        MatcherAssert.assertThat("1", dest.getSampleValues().getValue(categoryFactor), CoreMatchers.is(0.0f));
        MatcherAssert.assertThat("1:1", dest.getChild(0).getVariableValue(categoryFactor), CoreMatchers.is(1.0f));
        // Cell 1:1:1 (centre 2.5,2.5) and cell 1:1:4 (centre 7.5,7.5) are each 5 units from the
        // centres of both remaining cells, 12 at (7.5,2.5) and 13 at (2.5,7.5). The expectations
        // give both cells 12, the earlier one in the source list.
        MatcherAssert.assertThat("1:1:1", dest.getChild(0).getChild(0).getVariableValue(categoryFactor),
                CoreMatchers.is(12.0f));
        MatcherAssert.assertThat("1:1:2", dest.getChild(0).getChild(1).getVariableValue(categoryFactor),
                CoreMatchers.is(12.0f));
        MatcherAssert.assertThat("1:1:3", dest.getChild(0).getChild(2).getVariableValue(categoryFactor),
                CoreMatchers.is(13.0f));
        MatcherAssert.assertThat("1:1:4", dest.getChild(0).getChild(3).getVariableValue(categoryFactor),
                CoreMatchers.is(12.0f));
        MatcherAssert.assertThat("1:2", dest.getChild(1).getVariableValue(categoryFactor), CoreMatchers.is(2.0f));
        MatcherAssert.assertThat("1:2:1", dest.getChild(1).getChild(0).getVariableValue(categoryFactor),
                CoreMatchers.is(21.0f));
        // The same tie occurs under the second child: 1:2:2 (centre 7.5,12.5) and 1:2:3 (centre
        // 2.5,17.5) are each 5 units from 21 at (2.5,12.5) and from 24 at (7.5,17.5), and both
        // expect 21.
        MatcherAssert.assertThat("1:2:2", dest.getChild(1).getChild(1).getVariableValue(categoryFactor),
                CoreMatchers.is(21.0f));
        MatcherAssert.assertThat("1:2:3", dest.getChild(1).getChild(2).getVariableValue(categoryFactor),
                CoreMatchers.is(21.0f));
        MatcherAssert.assertThat("1:2:4", dest.getChild(1).getChild(3).getVariableValue(categoryFactor),
                CoreMatchers.is(24.0f));

    }

    /**
     * The source children keep their values 1 and 2 but lose all their grandchildren. The four
     * destination grandchildren under each child must then read that child's value, 1.0 under the
     * first and 2.0 under the second, while the root and the children still get 0.0, 1.0 and 2.0.
     */
    @Test
    public void testCopyReferencesValuesWithFactorClosestSubSubSamplesSourceWithoutGrid() {
        WorkflowWithoutIO workflow = new WorkflowWithoutIO();

        CategoryFactor categoryFactor = addTestCategory(workflow);

        RootSample source = createSubSubSamples(categoryFactor);
        source.getChild(0).getChildList().clear();
        source.getChild(1).getChildList().clear();

        RootSample dest = createSubSubSamples(null);

        ReferenceValueCopyer.copyReferenceValuesFromPreviousToNewSamples(workflow, source, dest);

        MatcherAssert.assertThat("1", dest.getSampleValues().getValue(categoryFactor), CoreMatchers.is(0.0f));
        MatcherAssert.assertThat("1:1", dest.getChild(0).getVariableValue(categoryFactor), CoreMatchers.is(1.0f));
        MatcherAssert.assertThat("1:1:1", dest.getChild(0).getChild(0).getVariableValue(categoryFactor),
                CoreMatchers.is(1.0f));
        MatcherAssert.assertThat("1:1:2", dest.getChild(0).getChild(1).getVariableValue(categoryFactor),
                CoreMatchers.is(1.0f));
        MatcherAssert.assertThat("1:1:3", dest.getChild(0).getChild(2).getVariableValue(categoryFactor),
                CoreMatchers.is(1.0f));
        MatcherAssert.assertThat("1:1:4", dest.getChild(0).getChild(3).getVariableValue(categoryFactor),
                CoreMatchers.is(1.0f));
        MatcherAssert.assertThat("1:2", dest.getChild(1).getVariableValue(categoryFactor), CoreMatchers.is(2.0f));
        MatcherAssert.assertThat("1:2:1", dest.getChild(1).getChild(0).getVariableValue(categoryFactor),
                CoreMatchers.is(2.0f));
        MatcherAssert.assertThat("1:2:2", dest.getChild(1).getChild(1).getVariableValue(categoryFactor),
                CoreMatchers.is(2.0f));
        MatcherAssert.assertThat("1:2:3", dest.getChild(1).getChild(2).getVariableValue(categoryFactor),
                CoreMatchers.is(2.0f));
        MatcherAssert.assertThat("1:2:4", dest.getChild(1).getChild(3).getVariableValue(categoryFactor),
                CoreMatchers.is(2.0f));

    }

    /**
     * All values are copied to all subsample levels if source do not have
     * childs.
     */
    @Test
    public void testCopyReferencesValuesWithFactorClosestSubSubSamplesSourceWithoutChilds() {
        WorkflowWithoutIO workflow = new WorkflowWithoutIO();

        CategoryFactor categoryFactor = addTestCategory(workflow);

        RootSample source = createSubSubSamples(categoryFactor);
        // With the source reduced to its root, the ten destination nodes below the root all expect
        // 0.0, the only value left in the source.
        source.getChildList().clear();

        RootSample dest = createSubSubSamples(null);

        ReferenceValueCopyer.copyReferenceValuesFromPreviousToNewSamples(workflow, source, dest);

        MatcherAssert.assertThat("1", dest.getSampleValues().getValue(categoryFactor), CoreMatchers.is(0.0f));
        MatcherAssert.assertThat("1:1", dest.getChild(0).getVariableValue(categoryFactor), CoreMatchers.is(0.0f));
        MatcherAssert.assertThat("1:1:1", dest.getChild(0).getChild(0).getVariableValue(categoryFactor),
                CoreMatchers.is(0.0f));
        MatcherAssert.assertThat("1:1:2", dest.getChild(0).getChild(1).getVariableValue(categoryFactor),
                CoreMatchers.is(0.0f));
        MatcherAssert.assertThat("1:1:3", dest.getChild(0).getChild(2).getVariableValue(categoryFactor),
                CoreMatchers.is(0.0f));
        MatcherAssert.assertThat("1:1:4", dest.getChild(0).getChild(3).getVariableValue(categoryFactor),
                CoreMatchers.is(0.0f));
        MatcherAssert.assertThat("1:2", dest.getChild(1).getVariableValue(categoryFactor), CoreMatchers.is(0.0f));
        MatcherAssert.assertThat("1:2:1", dest.getChild(1).getChild(0).getVariableValue(categoryFactor),
                CoreMatchers.is(0.0f));
        MatcherAssert.assertThat("1:2:2", dest.getChild(1).getChild(1).getVariableValue(categoryFactor),
                CoreMatchers.is(0.0f));
        MatcherAssert.assertThat("1:2:3", dest.getChild(1).getChild(2).getVariableValue(categoryFactor),
                CoreMatchers.is(0.0f));
        MatcherAssert.assertThat("1:2:4", dest.getChild(1).getChild(3).getVariableValue(categoryFactor),
                CoreMatchers.is(0.0f));

    }

    /**
     * Builds a three-level tree of rectangles. The root covers x 0..10, y 0..20; the first child
     * covers y 0..10 and the second y 10..20. Each child is split into four 5 by 5 quadrants,
     * added in the order low x low y, high x low y, low x high y, high x high y. The category
     * value of each node encodes its place (0 for the root, 1 and 2 for the children, 11..14 and
     * 21..24 for the grandchildren), so any wrong match in the copy shows up as a wrong number in
     * the assertions.
     */
    private RootSample createSubSubSamples(CategoryFactor categoryFactor) {
        RootSample sample = new RootSample();
        sample.setSelectionPath(new int[][] { new int[] { 0, 0 }, new int[] { 10, 0 }, new int[] { 10, 20 },
                new int[] { 0, 20 } });
        sample.getSampleValues().setValue(categoryFactor, 0.0f);

        Sample sample10 = addSubSample(categoryFactor, 1, sample, new int[][] { new int[] { 0, 0 }, new int[] { 10, 0 },
                new int[] { 10, 10 }, new int[] { 0, 10 } });
        addSubSample(categoryFactor, 11, sample10,
                new int[][] { new int[] { 0, 0 }, new int[] { 5, 0 }, new int[] { 5, 5 }, new int[] { 0, 5 } });
        addSubSample(categoryFactor, 12, sample10,
                new int[][] { new int[] { 5, 0 }, new int[] { 10, 0 }, new int[] { 10, 5 }, new int[] { 5, 5 } });
        addSubSample(categoryFactor, 13, sample10,
                new int[][] { new int[] { 0, 5 }, new int[] { 5, 5 }, new int[] { 5, 10 }, new int[] { 0, 10 } });

        addSubSample(categoryFactor, 14, sample10,
                new int[][] { new int[] { 5, 5 }, new int[] { 10, 5 }, new int[] { 10, 10 }, new int[] { 5, 10 } });

        Sample sample21 = addSubSample(categoryFactor, 2, sample, new int[][] { new int[] { 0, 10 },
                new int[] { 10, 10 }, new int[] { 10, 20 }, new int[] { 0, 20 } });
        addSubSample(categoryFactor, 21, sample21,
                new int[][] { new int[] { 0, 10 }, new int[] { 5, 10 }, new int[] { 5, 15 }, new int[] { 0, 15 } });
        addSubSample(categoryFactor, 22, sample21,
                new int[][] { new int[] { 5, 10 }, new int[] { 10, 10 }, new int[] { 10, 15 }, new int[] { 5, 15 } });
        addSubSample(categoryFactor, 23, sample21,
                new int[][] { new int[] { 0, 15 }, new int[] { 5, 15 }, new int[] { 5, 20 }, new int[] { 0, 20 } });
        addSubSample(categoryFactor, 24, sample21,
                new int[][] { new int[] { 5, 15 }, new int[] { 10, 15 }, new int[] { 10, 20 }, new int[] { 5, 20 } });

        return sample;
    }

    /**
     * Creates a child bound to parentSample, gives it the rectangle and appends it to the parent.
     * Appending makes getChild indexes follow call order: the first call on a parent is
     * getChild(0). The level number is stored as the category value, for example 11 read back as
     * 11.0f, and only when a factor is given. The child is returned so grandchildren can be added
     * under it.
     */
    private Sample addSubSample(CategoryFactor categoryFactor, int level, Sample parentSample, int[][] selectionPath) {
        Sample subSample = new Sample(parentSample);
        subSample.setSelectionPath(selectionPath);
        parentSample.addChild(subSample);
        if (categoryFactor != null) {
            subSample.getSampleValues().setValue(categoryFactor, level);
        }
        return subSample;
    }

    /**
     * The name is made unique against the workflow's existing identifiers, and the identifier is
     * then registered on the workflow that is passed to the copyer.
     */
    private Identifier addTestIdentifier(Workflow workflow) {
        Identifier identifier = new Identifier(EntryMainHelper.getUniqueName("Name", workflow.getIdentifiers()
                .getList()));
        workflow.getIdentifiers().add(identifier);
        return identifier;
    }

    /**
     * A category factor named "Category" with classes A and B, registered on the workflow; the
     * tests then store plain numbers such as 2.0 or 21 as its value on samples.
     */
    private CategoryFactor addTestCategory(Workflow workflow) {
        CategoryFactor categoryFactor = new CategoryFactor("Category");
        categoryFactor.addClass("A");
        categoryFactor.addClass("B");
        workflow.getCategoryFactors().add(categoryFactor);
        return categoryFactor;
    }

    /**
     * Creates a property factor under the given name and registers it in the workflow's property
     * factors, which the tests then pass to the copyer.
     */
    private PropertyFactor addTestProperty(Workflow workflow, String name) {
        PropertyFactor propertyFactor = new PropertyFactor(name);
        workflow.getPropertyFactors().add(propertyFactor);
        workflow.getPropertyFactors().add(propertyFactor);
        return propertyFactor;
    }

}
