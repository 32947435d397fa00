/*
 * Counts samples under the object given to perform by walking its children down to root samples.
 * Each root sample adds its number of subsamples, or 1 when it has none. Objects that are not root
 * samples add the sum of their children's counts. The result is one numeric output, and the Info
 * keeps the descriptor out of the visible list.
 */
package se.telsatia.breeze.common.realtime.descriptor.summary;

import java.util.List;

import se.telsatia.breeze.common.entry.ObjectWithChildren;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.RtFramesAndRefs;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorInterface;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.image.RtSpatialObject;

public class CountSamplesDescriptor extends AbstractDescriptor {
    public static class Info extends AbstractDescriptorInfo {

		@Override
		public String getImageIcon() {
			return "count";
		}

		@Override
        public AbstractBreezeFunction createFunction() {
            return new CountSamplesDescriptor(this);
        }

        @Override
        public String toString() {
            return "CountSamples";
        }

        @Override
        public String getDescription() {
            return "Number of subsamples";
        }

        @Override
        public boolean isVisibleInList() {
            return false;
        }

        @Override
        public String getHelp() {
            return "number-of-subsamples";
        }
    }

    public CountSamplesDescriptor(AbstractBreezeFunctionInfo info) {
        super(info);
        addOutput("count");
    }

    @Override
    public float[] perform(BreezeProgress progress, FunctionTreeNode node, DescriptorInterface obj, RtFramesAndRefs data, RtSpatialObject rtSpatialObject) {
        // The object must implement ObjectWithChildren, or the cast throws ClassCastException.
        return new float[]{countRecursive((ObjectWithChildren)obj, 1)};
    }

    private int countRecursive(ObjectWithChildren obj, int currentDepth) {
        // The walk stops at a root sample and does not descend into its subsamples. For example, a
        // container holding one root sample with 3 subsamples and one with none yields 3 + 1 = 4.
        if (obj instanceof BasicSample && ((BasicSample)obj).isRoot()) {
            return obj.getChildCount() == 0 ? 1 : obj.getChildCount();
        }
        int totalCount = 0;
        // A non-root object without children contributes 0.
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
