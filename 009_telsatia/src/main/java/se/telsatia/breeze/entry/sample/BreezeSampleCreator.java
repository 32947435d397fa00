/*
 * Gives workflow evaluation a RootSample for the top of the tree, and Sample children built from a
 * parent and segmentation id.
 */
package se.telsatia.breeze.entry.sample;

import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.realtime.evaluate.WorkflowEvaluation;

public class BreezeSampleCreator implements WorkflowEvaluation.SampleCreator {

    @Override
    public BasicSample createRootSample() {
        return new RootSample();
    }

    @Override
    public BasicSample createChild(BasicSample parent, String segmentationId) {
        // The cast throws ClassCastException unless parent is a Sample.
        return new Sample((Sample) parent, segmentationId);
    }

}
