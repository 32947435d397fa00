/*
 * Tests the IDX labels given to samples below a root, and the descriptor-node counts a workflow
 * reports for a built function tree. The root's own "1" does not appear in descendant labels: a
 * first child is expected to read "1", and a grandchild under the second child "2:1". So labels
 * join 1-based positions with ":" from the root's child downward.
 */
package se.telsatia.breeze.entry.sample;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import org.junit.Test;

import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionHelper;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;
import se.telsatia.breeze.test.stubs.WorkflowWithoutIO;

public class RootSampleTest {

    @Test
    public void shouldProduceCorrectIdxString() {
        // The chain relies on replaceRootSample returning the root and addChild returning the
        // added child.
        var rs = (Sample) new Measurement("asdf", new GroupWithoutIO())
                .replaceRootSample(new RootSample())
                .addChild(new Sample());
        assertThat(rs.getRecursiveName(Sample.DefaultSampleLabel.IDX), is("1"));
    }


    @Test
    public void shouldProduceCorrectIdxStringDeeper() {
        var rs = new Measurement("asdf", new GroupWithoutIO()).replaceRootSample(new RootSample());
        // This first child exists only so that the next child sits in position 2.
        rs.addChild(new Sample()); //add another dummy
        var grandChild = (Sample) ((Sample) rs.addChild(new Sample())).addChild(new Sample());
        assertThat(grandChild.getRecursiveName(Sample.DefaultSampleLabel.IDX), is("2:1"));
    }


    @Test
    public void shouldGetCorrectDescriptor() {
        // Builds None with children BandMath, VegetationIndex (holding PcaQuantification) and
        // IntensitySegmentation (holding Function and Rgb, and Rgb holds PcaQuantification).
        FunctionTreeNode root = FunctionHelper.createDefaultFunction("None");

        root.addChild(FunctionHelper.createDefaultFunction("BandMath"));
        var vegIndex = FunctionHelper.createDefaultFunction("VegetationIndex");
        root.addChild(vegIndex);
        vegIndex.addChild(FunctionHelper.createDefaultFunction("PcaQuantification"));

        var spatialTree = FunctionHelper.createDefaultFunction("IntensitySegmentation");
        root.addChild(spatialTree);

        // function shall be ignored
        spatialTree.addChild(FunctionHelper.createDefaultFunction("Function"));

        var rgb = FunctionHelper.createDefaultFunction("Rgb");
        spatialTree.addChild(rgb);
        rgb.addChild(FunctionHelper.createDefaultFunction("PcaQuantification"));

        var workFlow = new WorkflowWithoutIO();
        workFlow.getAnalyseTree().setRoot(root);

        // Eight nodes are built and six descriptor nodes are expected.
        assertThat(workFlow.getAllDescriptorNodes().size(), is(6));
        // At both level 0 and level 1, setting the boolean flag adds one node to the count in this
        // tree, 2 becoming 3.
        assertThat(workFlow.getSegmentationLevelDescriptorNodes(new SegmentationIdentifier(0, null), false).size(), is(2));
        assertThat(workFlow.getSegmentationLevelDescriptorNodes(new SegmentationIdentifier(0, null), true).size(), is(3));
        assertThat(workFlow.getSegmentationLevelDescriptorNodes(new SegmentationIdentifier(1, null), false).size(), is(2));
        assertThat(workFlow.getSegmentationLevelDescriptorNodes(new SegmentationIdentifier(1, null), true).size(), is(3));
    }

}
