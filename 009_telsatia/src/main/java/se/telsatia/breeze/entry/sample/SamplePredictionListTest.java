/*
 * Builds nine samples with chosen actual and predicted class indices for a three-class factor,
 * then checks the table built from them. The sample with actual 0 is skipped, leaving a total of
 * 8. Three of those have differing indices, (1,0), (2,3) and (3,2), which is the expected
 * incorrect count. The expected values for indices 1, 2 and 3 equal the number of samples with
 * those actual indices: two, three and three.
 */
package se.telsatia.breeze.entry.sample;

import java.util.ArrayList;
import java.util.List;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Test;

import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionHelper;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.realtime.descriptor.spatial.SpatialDescriptor;
import se.telsatia.map.model.predictiontable.SharedPredictionTable;

public class SamplePredictionListTest {
    @Test
    public void testCreateFromSampleList() {
        var factor = new CategoryFactor("Test");
        factor.addClass("A");
        factor.addClass("B");
        factor.addClass("C");

        var descriptorTreeNode = (DescriptorTreeNode) FunctionHelper.createNew(new SpatialDescriptor.Info());
        List<Sample> list = new ArrayList<>();
        // Actual index 0 is dropped by fromSamples, so this sample counts in neither the total nor
        // the errors.
        list.add(createSample(factor, descriptorTreeNode, 0, 0));
        list.add(createSample(factor, descriptorTreeNode, 1, 1));
        list.add(createSample(factor, descriptorTreeNode, 1, 0));
        list.add(createSample(factor, descriptorTreeNode, 2, 2));
        list.add(createSample(factor, descriptorTreeNode, 2, 2));
        list.add(createSample(factor, descriptorTreeNode, 2, 3));
        list.add(createSample(factor, descriptorTreeNode, 3, 3));
        list.add(createSample(factor, descriptorTreeNode, 3, 3));
        list.add(createSample(factor, descriptorTreeNode, 3, 2));

        // The same factor is passed as actual and predicted, and isModel is false, so actual
        // indices are used without root mapping.
        var samplePredictionList = SamplePredictionList.fromSamples(list, factor, factor, descriptorTreeNode);
        SharedPredictionTable predictionMatrix = samplePredictionList.createPredictionMatrix();
        MatcherAssert.assertThat(predictionMatrix.get(1), CoreMatchers.is(2));
        MatcherAssert.assertThat(predictionMatrix.get(2), CoreMatchers.is(3));
        MatcherAssert.assertThat(predictionMatrix.get(3), CoreMatchers.is(3));
        MatcherAssert.assertThat(predictionMatrix.getIncorrectly(), CoreMatchers.is(3));
        MatcherAssert.assertThat(predictionMatrix.getTotal(), CoreMatchers.is(8));
    }

    /**
     * The actual index is stored as the sample's factor value, and the prediction as a function
     * result under the descriptor node's uid, read back by fromSamples through getDescriptorValue.
     */
    private Sample createSample(CategoryFactor factor, DescriptorTreeNode descriptorTreeNode, int actualIndex, int predictedIndex) {
        var s = new Sample();
        s.getSampleValues().setValue(factor, actualIndex);
        s.getDescriptorHolder().putFunctionResult(descriptorTreeNode.getUid(), new FunctionResult(predictedIndex));
        return s;
    }
}
