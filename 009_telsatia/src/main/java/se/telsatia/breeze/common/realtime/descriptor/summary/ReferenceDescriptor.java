/*
 * Declares six summary statistics (min, mean, median, max, std, stderr) for a reference, with a
 * type option that picks white or dark. The node label joins the chosen type with the output name.
 * The nested Info supplies the catalogue entry.
 */
package se.telsatia.breeze.common.realtime.descriptor.summary;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.parameter.OptionParameter;
import se.telsatia.breeze.common.util.StringHelper;

public class ReferenceDescriptor extends AbstractDescriptor {
    /**
     * Set once in the constructor and read by getNodeString for the label prefix.
     */
    private ReferenceOptionParameter optonParameter;

    private class ReferenceOptionParameter extends OptionParameter {
        /**
         * The option named type defaults to white and offers white and dark.
         */
        public ReferenceOptionParameter() {
            super("type", "Reference type", "white", "");
            this.add(new Option("white", "White"));
            this.add(new Option("dark", "Dark"));
        }
    }

    public static class Info extends AbstractDescriptorInfo {

        @Override
        public String getImageIcon() {
            return "white-dark";
        }

        @Override
        public AbstractBreezeFunction createFunction() {
            return new ReferenceDescriptor(this);
        }

        @Override
        public String toString() {
            return "Reference";
        }

        @Override
        public String getShortDescription() {
            return "White / dark values";
        }

        @Override
        public String getDescription() {
            return "White and dark reference values";
        }

        @Override
        public String getHelp() {
            return "white-and-dark-reference-values";
        }
    }

    public ReferenceDescriptor(AbstractBreezeFunctionInfo info) {
        super(info);
        addParameter(optonParameter = new ReferenceOptionParameter());
        this.addOutput("min");
        this.addOutput("mean");
        this.addOutput("median");
        this.addOutput("max");
        this.addOutput("std");
        this.addOutput("stderr");
    }

    @Override
    public String getNodeString(FunctionTreeNode node, int outputIndex, FunctionTreeNode.TextType textType) {
        // For example, type dark with output index 1 joins the formatted "dark" and "mean" with "
        // - ".
        return StringHelper.formatLabel(optonParameter.getValueStr()) + " - " + StringHelper.formatLabel(getOutputString(outputIndex));
    }

    @Override
    public ResultType getResultType(int index) {
        // Every output is numeric regardless of index.
        return ResultType.Numeric;
    }

}
