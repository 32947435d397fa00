/*
 * Segmentation driven by constrained spectral unmixing: it adds a required unmixing expression to
 * the holder parameters and keeps a ConstrainedSpectralUnmixerSetting that it exposes through the
 * interface it implements. getAnalyse builds or reuses the analysis through that setting for this
 * function's tree node. The nested parameter class holds one SpatialExpression over frames,
 * created empty or rebuilt from a saved XML node, and copying between parameters transfers only
 * the expression text.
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
    private final UnxmixingExpressionParameter segExpressionParameter;
    /**
     * Created with this function as owner during field initialization, before the constructor body
     * runs, so it already exists when getAnalyse or getSetting is called.
     */
    private final ConstrainedSpectralUnmixerSetting setting = new ConstrainedSpectralUnmixerSetting(this, false);

    public static class Info extends AbstractSegmentationInfo {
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
            return "constrained-spectral-unmixing-descriptor";
        }
    }

    public ConstrainedSpectralUnmixerSegmentation(AbstractSegmentationInfo info) {
        super(info);
        // Passing false selects the required form: name "segExpression", label "Expression" and a
        // comparison example.
        addParameter(segExpressionParameter = new UnxmixingExpressionParameter(false), 4);
        addOutput("value");
    }

    @Override
    public RtAnalyse getAnalyse() {
        // Delegates to the setting, passing this function's node so the analysis is tied to it.
        return setting.getOrCreateAnalyse(getNode());
    }

    public UnxmixingExpressionParameter getSegExpression() {
        return segExpressionParameter;
    }

    @Override
    public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType type) {
        return "Unmixing";
    }

    @Override
    public ConstrainedSpectralUnmixerSetting getSetting() {
        return setting;
    }

    public static class UnxmixingExpressionParameter extends ExpressionParameter<SpatialExpression> {
        private SpatialExpression spatialExpression;

        public UnxmixingExpressionParameter(boolean optional) {
            // The optional flag picks between two names, labels and examples; for example true
            // yields name "expression" and label "Expression (Optional)".
            super(optional ? "expression" : "segExpression", "Expression" + (optional ? " (Optional)" : ""), "id", "Example: " + (optional ? "endmember1name +  endmember2name" : "endmember1name > 2 and endmember2name < 1"));
            add(spatialExpression = new SpatialExpression());
        }

        public void set(String expression) {
            spatialExpression.set(expression);
        }

        @Override
        protected SpatialExpression createList(Node node) {
            // Rebuilds from the node and keeps it, so set and getSpatialExpression then act on the
            // loaded expression.
            spatialExpression = new SpatialExpression(node);
            return spatialExpression;
        }

        @Override
        public void copy(FunctionParameter parameter) {
            // Copies only the expression text into the existing expression; a parameter of another
            // class fails the cast with ClassCastException.
            spatialExpression.set(((UnxmixingExpressionParameter)parameter).getExpression());
        }

        public SpatialExpression getSpatialExpression() {
            return spatialExpression;
        }
    }

    public static class SpatialExpression extends ExpressionParameter.Expression<RtFrame> {
        public SpatialExpression() {
        }

        public SpatialExpression(Node node) {
            super(node);
        }

        @Override
        public SpatialExpression clone(FunctionParameter parameter) {
            // Narrows the return type of the inherited clone by casting its result.
            return (SpatialExpression)super.clone(parameter);
        }
    }
}
