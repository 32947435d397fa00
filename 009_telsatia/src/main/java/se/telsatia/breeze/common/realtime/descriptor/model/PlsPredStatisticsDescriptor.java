/*
 * Defines a statistics step for quantification models with three error outputs: absolute, relative
 * and percentage. Each output is labelled with the formatted output name, followed by the related
 * factor's name in parentheses when a factor exists. Its Info class lists it in the statistics
 * group, not the model group.
 */
package se.telsatia.breeze.common.realtime.descriptor.model;

import java.util.Arrays;
import java.util.List;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.AbstractModelDescriptor;
import se.telsatia.breeze.common.util.StringHelper;

public class PlsPredStatisticsDescriptor extends AbstractModelDescriptor {

    public PlsPredStatisticsDescriptor(AbstractDescriptorInfo info) {
        super(info);
        addOutput("absoluteError");
        addOutput("relativeError");
        addOutput("percentageError");
    }

    @Override
    public BasicAnalyse.ModelType getModelType() {
        return BasicAnalyse.ModelType.Quantification;
    }

    /**
     * Builds the label from the output name and ignores the node and text type. For example,
     * output 0 with a factor named "Fat" becomes the formatted "absoluteError" followed by "
     * (Fat)".
     */
    @Override
    public String getNodeString(FunctionTreeNode node, int output, FunctionTreeNode.TextType type) {
        String string = StringHelper.formatLabel(getOutputName(output));
        Factor factor = getFactor(output);
        if (factor != null) {
            string += " (" + factor.getName() + ")";
        }
        return string;
    }

    /**
     * All three error outputs report as model statistics.
     */
    @Override
    public ResultType getResultType(int index) {
        return ResultType.ModelStatistics;
    }

    public static class Info extends AbstractDescriptorInfo {

        @Override
        public String getImageIcon() {
            return "statistics";
        }

        @Override
        public AbstractBreezeFunction createFunction() {
            return new PlsPredStatisticsDescriptor(this);
        }

        @Override
        public String toString() {
            return "PlsPredStatistics";
        }

        @Override
        public String getDescription() {
            return "Statistics for quantification of properties";
        }

        /**
         * A shorter name than getDescription, for places with less room.
         */
        @Override
        public String getShortDescription() {
            return "Statistics (properties)";
        }

        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Statistic;
        }

        @Override
        public String getHelp() {
            return "statistics-quantification-of-properties";
        }

        @Override
        public List<String> getKeywords() {
            return Arrays.asList("error");
        }
    }
}
