/*
 * Declares a spatial descriptor with a single output, "value", shown as a percentage with the unit
 * % and the fixed range MinMax.Percent. The nested Info class is its catalogue entry. It supplies
 * the icon key, the texts, the help key and the Spatial group, and it creates a new descriptor
 * bound to itself.
 */
package se.telsatia.breeze.common.realtime.descriptor.spatial;

import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.RtDataFormat;

public class AxisPercentageDescriptor extends AbstractDescriptor {

    public AxisPercentageDescriptor(AbstractDescriptorInfo descriptorType) {
        super(descriptorType);
        // This is the only output, so the overrides below ignore their index argument.
        addOutput("value");
    }

    @Override
    public String getStringValue(float v, int index, int subIndex) {
        return RtDataFormat.toPercent(v,false);
    }

    @Override
    public String getUnit(FunctionTreeNode node, int index) {
        return "%";
    }

    @Override
    public MinMax getMinMax(int index) {
        // Uses a shared fixed range rather than one computed from the data.
        return  MinMax.Percent;
    }

    @Override
    public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType tt) {
        return "Axis percentage";
    }

    @Override
    public AbstractBreezeFunction.ResultType getResultType(int index) {
        return AbstractBreezeFunction.ResultType.Spatial;
    }

    /**
     * createFunction returns a new descriptor on each call and passes this Info in as its
     * descriptor type.
     */
    public static class Info extends AbstractDescriptorInfo {
        @Override
        public String getImageIcon() {
            return "axispercentage";
        }

        @Override
        public AbstractBreezeFunction createFunction() {
            return new AxisPercentageDescriptor(this);
        }

        @Override
        public String toString() {
            return "AxisPercentageDescriptor";
        }
        @Override
        public String getShortDescription() {
            return "Axis percentage";
        }

        @Override
        public String getDescription() {
            return "Center position percentage along axis";
        }

        @Override
        public String getHelp() {
            return "axis-percentage-descriptor";
        }

        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Spatial;
        }


    }
}
