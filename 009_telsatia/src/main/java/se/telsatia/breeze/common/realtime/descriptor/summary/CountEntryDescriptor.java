/*
 * Counts the descendants of the object given to perform, at a level chosen by the depth parameter.
 * perform copies the parameter into the depth field and then walks the object's child tree through
 * countRecursive, which reads that field; the root is at depth 1. A non-negative depth gives the
 * total number of children of all objects at that level. A negative depth counts childless objects
 * that sit at least two levels below the root. The count is returned as the single numeric output.
 */
package se.telsatia.breeze.common.realtime.descriptor.summary;

import java.util.List;

import se.telsatia.breeze.common.entry.ObjectWithChildren;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.RtFramesAndRefs;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorInterface;
import se.telsatia.breeze.common.realtime.descriptor.parameter.IDParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.image.RtSpatialObject;

public class CountEntryDescriptor extends AbstractDescriptor {

    public static class Info extends AbstractDescriptorInfo {

        @Override
        public String getImageIcon() {
            return "count";
        }

        @Override
        public AbstractBreezeFunction createFunction() {
            return new CountEntryDescriptor(this);
        }

        @Override
        public String toString() {
            return "CountEntry";
        }

        @Override
        public String getDescription() {
            return "Number of subsamples";
        }

        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Statistic;
        }

        @Override
        public String getHelp() {
            return "number-of-subsamples";
        }
    }

    /**
     * Holds the depth parameter's value for the running walk; perform refreshes it before every
     * count.
     */
    private int depth = 1;
    private final NumberParameter depthParameter;

    public CountEntryDescriptor(AbstractBreezeFunctionInfo info) {
        super(info);
        this.addParameter(new IDParameter.SegmentationIdParameter("id", "Segmentation", "", true));
        // Default depth 1 counts the object's direct children.
        addParameter(depthParameter = new NumberParameter("depth", null, 1.0, null));
        addOutput("count");
    }

    @Override
    public float[] perform(BreezeProgress progress, FunctionTreeNode node, DescriptorInterface obj, RtFramesAndRefs data, RtSpatialObject rtSpatialObject) {
        // Must run before countRecursive, which reads the field.
        depth = depthParameter.getValueInt();
        // The object must implement ObjectWithChildren, otherwise the cast throws
        // ClassCastException.
        return new float[]{countRecursive((ObjectWithChildren)obj, 1)};
    }

    private int countRecursive(ObjectWithChildren obj, int currentDepth) {
        // Negative depth example: for root, A, B with childless B, B sits at currentDepth 3 and
        // counts 1, while a childless A directly under the root (currentDepth 2) adds 0.
        if(depth < 0) {
            if(currentDepth > 2 && obj.getChildCount() == 0) {
                return 1;
            }
        }
        else if (currentDepth == depth) {
            return obj.getChildCount();
        }
        int totalCount = 0;
        // Objects above the target level, and every object when depth is negative, sum their
        // children's counts; an object with no children adds 0 here.
        for(ObjectWithChildren o : (List<ObjectWithChildren>)obj.getChildList()) {
            totalCount += countRecursive(o, currentDepth + 1);
        }
        return totalCount;
    }

    @Override
    public String getNodeString(FunctionTreeNode node, int outputIndex, FunctionTreeNode.TextType textType) {
        // Shows only the initial letter of the output name.
        return RtDataFormat.initialLetter(getOutputString(outputIndex));
    }

    @Override
    public ResultType getResultType(int index) {
        return ResultType.Numeric;
    }

}
