/*
 * Defines a segmentation function for constrained spectral unmixing that hands analysis and
 * settings to a ConstrainedSpectralUnmixerSetting, created with this object as its callback and
 * false as its second argument. The constructor registers one required expression parameter and a
 * single output named value. The expression parameter owns one SpatialExpression, which is either
 * created empty or rebuilt from an XML node. set, copy and getSpatialExpression all act on
 * whichever instance was made last.
 */
package se.telsatia.breeze.common.realtime.segmentation;

import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.parameter.ExpressionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.realtime.unmixing.ConstrainedSpectralUnmixerSetting;

public class ConstrainedSpectralUnmixerSegmentation extends AbstractHolderSegmentation implements ConstrainedSpectralUnmixerSetting.ContrainedUnmixingInterface {
    /**
     * This object is passed as the ContrainedUnmixingInterface implementation, and the same
     * setting instance is returned by getSetting and used by getAnalyse.
     */
    private final ConstrainedSpectralUnmixerSetting setting = new ConstrainedSpectralUnmixerSetting(this, false);
    private final UnxmixingExpressionParameter segExpressionParameter;

    public static class Info extends AbstractSegmentationInfo
    {
        @Override
        public String getImageIcon() {
            return "waves";
        }

        @Override
        public AbstractBreezeFunction createFunction() {
            return new ConstrainedSpectralUnmixerSegmentation(this);
        }

        @Override
        public String toString() {
            return "UnmixerSegmentation";
        }

        @Override
        public String getName() {
            return "Constrained Spectral Unmixing";
        }

        @Override
        public String getDescription() {
            return "Constrained Spectral Unmixing";
        }


        @Override
        public String getShortDescription() {
            return "Unmixing";
        }

        @Override
        public String getHelp() {
            return "constrained-spectral-unmixing-segmentation";
        }
    }

    public ConstrainedSpectralUnmixerSegmentation(AbstractSegmentationInfo info)
    {
        super(info);
        // Passing false makes this the required variant, registered under the name segExpression
        // and given the comparison example text.
        addParameter(segExpressionParameter = new UnxmixingExpressionParameter(false), 4);
        addOutput("value");
    }


    @Override
    public RtAnalyse getAnalyse() {
        return setting.getOrCreateAnalyse(getNode());
    }

    public UnxmixingExpressionParameter getSegExpression() {
        return segExpressionParameter;
    }

    @Override
    public String getNodeString(FunctionTreeNode functionTreeNode, int index, FunctionTreeNode.TextType functionTextType) {
        return "Unmixing";
    }


    public static class UnxmixingExpressionParameter extends ExpressionParameter<SpatialExpression> {
        private SpatialExpression spatialExpression;

        public UnxmixingExpressionParameter(boolean optional) {
            // The optional flag chooses three things together: the name expression or
            // segExpression, a label with or without the (Optional) suffix, and an additive or
            // comparison example.
            super(optional ? "expression" : "segExpression", "Expression" + (optional ? " (Optional)" : ""), "id", "Example: " + (optional ? "endmember1name +  endmember2name" : "endmember1name > 2 and endmember2name < 1"));
            add(spatialExpression = new SpatialExpression());
        }

        public void set(String segExpression) {
            spatialExpression.set(segExpression);
        }

        @Override
        protected SpatialExpression createList(Node n) {
            // Replaces the held reference with the expression read from the node, so later set,
            // copy and getSpatialExpression calls use the loaded instance rather than the one
            // built in the constructor.
            spatialExpression = new SpatialExpression(n);
            return spatialExpression;
        }

        @Override
        public void copy(FunctionParameter o) {
            // Copies only the expression value from the other parameter; any other
            // FunctionParameter type fails the cast with ClassCastException.
            spatialExpression.set(((UnxmixingExpressionParameter)o).getExpression());
        }

        public SpatialExpression getSpatialExpression() {
            return spatialExpression;
        }

    }

    public static class SpatialExpression extends ExpressionParameter.Expression<RtFrame> {
        public SpatialExpression() {}

        public SpatialExpression(Node n) {
            super(n);
        }

        @Override
        public SpatialExpression clone(final FunctionParameter parent) {
            // The cast depends on super.clone returning a SpatialExpression; nothing is added
            // beyond the inherited copy.
            final SpatialExpression clone = (SpatialExpression)super.clone(parent);
            return clone;
        }
    }

    @Override
    public ConstrainedSpectralUnmixerSetting getSetting() {
        return setting;
    }
}
