/*
 * Segmentation that groups a fixed number of frames, with a gap and an overlap between groups and
 * an option to keep only measurements holding subsamples. It only declares these parameters and
 * one output; the node label shows the frame count.
 */
package se.telsatia.breeze.common.realtime.segmentation;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.parameter.BooleanParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.util.MinMax;

public class FramesSegmentation extends AbstractSegmentation {

    public static class Info extends AbstractSegmentationInfo {
        @Override
        public String getImageIcon() {
            return "frame-stack";
        }

        @Override
        public AbstractBreezeFunction createFunction() {
            return new FramesSegmentation(this);
        }

        @Override
        public String toString() {
            return "FramesSegmentation";
        }

        @Override
        public String getName() {
            return "Frames";
        }

        @Override
        public String getDescription() {
            return "Number of frames";
        }

        @Override
        public String getShortDescription() {
            return "Frames";
        }

        @Override
        public String getHelp() {
            return "frames-segmentation";
        }
    }

    public FramesSegmentation(AbstractSegmentationInfo info) {
        super(info);
        // Frames must be at least 1, while gap and overlap may be 0; the upper limit is
        // Integer.MAX_VALUE converted to float, which rounds to 2^31.
        addParameter(new NumberParameter("frames", "Frames", 10.0, "", new MinMax(1.0F, (float) Integer.MAX_VALUE)));
        addParameter(new NumberParameter("gap", "Gap", 0.0, "", new MinMax(0.0F, (float) Integer.MAX_VALUE)));
        addParameter(new NumberParameter("overlap", "Overlap", 0.0, "", new MinMax(0.0F, (float) Integer.MAX_VALUE)));
        // Off by default, so measurements without subsamples are kept unless the user enables it.
        addParameter(new BooleanParameter("reqsamples", "Requires samples (Play mode)", "Only store measurements that contain subsamples", false));
        addOutput("value");
    }

    @Override
    public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType type) {
        // Label is "Frames " followed by the frames parameter's string value.
        return "Frames " + getParameterByName("frames").getValueStr();
    }
}
