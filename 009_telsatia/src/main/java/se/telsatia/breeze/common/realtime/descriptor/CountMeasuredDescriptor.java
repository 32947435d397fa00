/*
 * Reports one value, "measured", for a group: the number of its children that have data, as
 * counted by BasicGroup.getChildsWithData. Info hides the descriptor from the function list and
 * supplies no icon or help key.
 */
package se.telsatia.breeze.common.realtime.descriptor;

import se.telsatia.breeze.common.entry.group.BasicGroup;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.RtFramesAndRefs;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.image.RtSpatialObject;

public class CountMeasuredDescriptor extends AbstractDescriptor {
   
    public CountMeasuredDescriptor(AbstractBreezeFunctionInfo fInfo) {
        super(fInfo);
        this.addOutput("measured");
    }

    public static class Info extends AbstractDescriptorInfo {
        
        @Override
        public String getImageIcon() {
            return null;
        }
        
        @Override
        public AbstractBreezeFunction createFunction() {
            return new CountMeasuredDescriptor(this);
        }

        public String toString() {
            return "CountMeasured";
        }

        @Override
        public boolean isVisibleInList() {
            return false;
        }

        @Override
        public String getDescription() {
            return "Number of measurements with data";
        }

        @Override
        public String getHelp() {
            return null;
        }
        
        
    }

    @Override
    public float[] perform(BreezeProgress br, FunctionTreeNode node, DescriptorInterface src, RtFramesAndRefs rtFrames, RtSpatialObject measurement) {
        // The source must be a BasicGroup, or the cast throws ClassCastException; the count is
        // converted to float for the result array.
        BasicGroup basicGroup = (BasicGroup) src;
        float sum = basicGroup.getChildsWithData();
        // A single-element array matches the single output declared in the constructor.
        return new float[]{sum};
    }

    @Override
    public ResultType getResultType(int i) {
        return ResultType.Numeric;
    }

}
