/*
 * Exposes model-based distribution metrics for a sample through a grid text parameter, which
 * defaults to "3x3", and three outputs: distribution, balance and direction. Indices 0 and 1 are
 * fractions in the range 0 to 1 that are shown as percentages. Index 2 is an angle that
 * DistributionBalanceAngleCalculator formats as a compass direction, and it has neither a unit nor
 * a fixed range. The nested Info builds the descriptor and files it under the Statistic group.
 */
package se.telsatia.breeze.common.realtime.descriptor.spatial;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.AbstractModelDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TextParameter;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.RtDataFormat;

/**
 * Spatial Distribution calculation
 * <p>
 * To calculate distribution and balance metrics for a sample
 */
public class PlsPredDistributionDescriptor extends AbstractModelDescriptor {
    public PlsPredDistributionDescriptor(AbstractDescriptorInfo info) {
        super(info);
        addParameter(new TextParameter("grid", "3x3"));
        // Output order fixes the result indices (distribution 0, balance 1, direction 2), and the
        // index checks below depend on that.
        addOutput("distribution");
        addOutput("balance");
        addOutput("direction"); //compass
    }

    @Override
    public BasicAnalyse.ModelType getModelType() {
        return BasicAnalyse.ModelType.Quantification;
    }

    @Override
    public Factor getVisualizationFactor(int resultIndex) {
        // No visualization factor is offered for any of the results.
        return null;
    }

    @Override
    public String getStringValue(float value, int resultIndex, int decimals) {
        // Direction values become compass text, e.g. 180 gives "180° S" and 360 gives only "C",
        // because formatDirection leaves out the degrees when the angle is not below 360.
        if (resultIndex == 2) {
            return DistributionBalanceAngleCalculator.formatDirection(value);
        }
        // Distribution and balance are shown as percentages of their 0-1 value.
        return RtDataFormat.toPercent(value, false);
    }

    @Override
    public String getUnit(FunctionTreeNode node, int resultIndex) {
        // Direction has no unit; the other two results are percentages.
        return resultIndex == 2 ? null : "%";
    }

    @Override
    public MinMax getMinMax(int resultIndex) {
        // Only the two fractions are bounded to 0-1; the angle gets no min/max range.
        return resultIndex == 2 ? null : new MinMax(0f, 1f);
    }

    @Override
    public boolean isAverage() {
        return false;
    }

    @Override
    public AbstractBreezeFunction.ResultType getResultType(int resultIndex) {
        return AbstractBreezeFunction.ResultType.ModelStatistics;
    }

    public static class Info extends AbstractDescriptorInfo {
        @Override
        public String getImageIcon() {
            return "dist";
        }

        @Override
        public AbstractBreezeFunction createFunction() {
            return new PlsPredDistributionDescriptor(this);
        }

        @Override
        public String toString() {
            return "PlsPredDistribution";
        }

        @Override
        public String getDescription() {
            return "Distribution statistics of pixels (quantification of properties)";
        }

        @Override
        public String getShortDescription() {
            return "Distribution statistics";
        }

        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Statistic;
        }

        @Override
        public String getHelp() {
            return "distribution-of-subsamples";
        }

    }
}
