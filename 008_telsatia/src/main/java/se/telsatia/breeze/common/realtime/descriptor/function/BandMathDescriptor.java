/*
 * Specializes the expression descriptor for per-pixel band arithmetic. It adds a transformation
 * parameter and its own usage hint, and it overrides the hooks for display name, object-or-pixels
 * default and visualisation maximum. The nested Info registers it in the expression group and
 * builds instances through createFunction.
 */
package se.telsatia.breeze.common.realtime.descriptor.function;

import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TransformationParameter;

public class BandMathDescriptor extends FunctionDescriptor {
    private TransformationParameter transformationParameter;

    public BandMathDescriptor(AbstractDescriptorInfo descriptorInfo) {
        super(descriptorInfo);
        // The assignment inside the call keeps a field reference, so getParameterHashCode can fold
        // the transformation into the analyse key.
        addParameter(transformationParameter = new TransformationParameter());
        parameter.setUsage("Example: (w1700 / w2200) > w1200");
    }

    @Override
    protected int getParameterHashCode(FunctionTreeNode node) {
        // Adding the transformation's hash changes the "Exp" + hash key used by
        // getOrCreateAnalyse, so a different transformation gets a different analyse key.
        return super.getParameterHashCode(node) + FunctionParameter.hashCode(transformationParameter);
    }

    @Override
    protected String getDefaultName() {
        return "Band math";
    }

    @Override
    protected String getDefaultObjectOrPixels() {
        // Read by the superclass constructor; "Pixels" makes isObject false, so hasThumbnail
        // returns true by default.
        return "Pixels";
    }

    @Override
    protected int getMaxValue() {
        // Read by the superclass constructor as the Max default, so band-math results start with a
        // 0 to 1 visualisation range instead of 0 to 100.
        return 1;
    }

    public static class Info extends AbstractDescriptorInfo {
        @Override
        public String getImageIcon() {
            return "math";
        }

        @Override
        public FunctionDescriptor createFunction() {
            return new BandMathDescriptor(this);
        }

        @Override
        public String toString() {
            return "BandMath";
        }

        @Override
        public String getDescription() {
            return "Band Math";
        }

        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Expression;
        }

        @Override
        public String getHelp() {
            return "band-math";
        }
    }
}
