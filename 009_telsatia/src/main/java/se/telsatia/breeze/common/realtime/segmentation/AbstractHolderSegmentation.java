/*
 * Builds the shared parameter set for segmentations that find objects: minimum and maximum pixel
 * area, an object filter expression, a border shrink amount and a separation option, added after
 * the link parameter the base class adds. The getters read the current values back from the kept
 * parameter objects, so they reflect the latest setting. The nested filter parameter holds one
 * spatial expression that is either created empty or rebuilt from a saved XML node.
 */
package se.telsatia.breeze.common.realtime.segmentation;

import org.w3c.dom.Node;

import se.telsatia.breeze.common.realtime.descriptor.parameter.ExpressionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.SegmentationParameter;
import se.telsatia.breeze.common.realtime.segmentation.spatial.IntensitySegmentation;

public abstract class AbstractHolderSegmentation extends AbstractSegmentation {
    private SegmentationParameter segmentationParameter;
    private NumberParameter minAreaParameter;
    private NumberParameter shrinkParameter;

    /**
     * Delegates with a default minimum area of 50 pixels.
     */
    public AbstractHolderSegmentation(AbstractSegmentationInfo info) {
        this(info, 50);
    }

    public AbstractHolderSegmentation(AbstractSegmentationInfo info, int minArea) {
        super(info);
        // References are kept only for the parameters that getters read; max area and the filter
        // are reached through the parameter list.
        addParameter(minAreaParameter = new NumberParameter("minarea", "Min area", minArea, "Min area in pixels"));
        addParameter(new NumberParameter("maxarea", "Max area", 0.0, "Max area in pixels (0 = Inf)"));
        addParameter(new FilterExpressionParameter());
        addParameter(shrinkParameter = new NumberParameter("shrink", "Shrink", 0.0, "Remove number of pixels from border"));
        addParameter(segmentationParameter = new SegmentationParameter("object"));
    }

    public int getMinArea() {
        return minAreaParameter.getValueInt();
    }

    public int getShrink() {
        return shrinkParameter.getValueInt();
    }

    public SegmentationParameter.SeparateOption getSeparateOption() {
        return segmentationParameter.getOp();
    }

    public static class FilterExpressionParameter extends ExpressionParameter {
        private IntensitySegmentation.SpatialExpression spatialExpression;

        public FilterExpressionParameter() {
            super("objectExpression", "Object filter", "expression", "Example: roundness > 0.5");
            add(spatialExpression = new IntensitySegmentation.SpatialExpression());
        }

        public void set(String expression) {
            spatialExpression.set(expression);
        }

        /**
         * Replaces the held expression with one read from the node, so later calls to set write
         * into the loaded expression rather than the one made in the constructor.
         */
        @Override
        protected ExpressionParameter.Expression createList(Node node) {
            spatialExpression = new IntensitySegmentation.SpatialExpression(node);
            return spatialExpression;
        }
    }
}
