/*
 * Computes a per-pixel value from an expression: either one of a fixed list of named predefined
 * formulas or a custom one the user types. The expression handling lives in FunctionDescriptor,
 * and this class fills that class's preDefinedParameter and restricts its parameter. An
 * AddParameter lets the user spawn one child node per predefined formula, each a clone of this
 * descriptor set to that formula. isVisible returns false for such children, and the parent's
 * label shows how many are included. The selected formula name also serves as the analyse name.
 */
package se.telsatia.breeze.common.realtime.descriptor.function;

import java.util.List;

import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.parameter.AddParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;

/**
 * Vegetation index descriptor evaluating a selectable predefined index expression
 * or a custom expression.
 */
public class VegetationIndexDescriptor extends FunctionDescriptor implements AddParameter.AddFunctionInterface {

    public static class Info extends AbstractDescriptorInfo {

        @Override
        public String getImageIcon() {
            return "ndvi";
        }

        @Override
        public FunctionDescriptor createFunction() {
            return new VegetationIndexDescriptor(this);
        }

        @Override
        public String toString() {
            return "VegetationIndex";
        }

        @Override
        public String getDescription() {
            return "Vegetation Index";
        }

        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Expression;
        }

        @Override
        public String getHelp() {
            return "vegetation-index";
        }
    }

    public VegetationIndexDescriptor(AbstractDescriptorInfo info) {
        super(info);

        // The order of these calls is the order of the option list that getAddNodes walks by
        // position. Band terms such as w800 are left to the superclass's expression handling.
        preDefinedParameter.add("NDVI", "(w800-w680)/(w800+w680)");
        preDefinedParameter.add("NDVI705", "(w750-w705)/(w750+w705)");
        preDefinedParameter.add("VOG1", "w740/w720");
        preDefinedParameter.add("VOG2", "(w734-w747)/(w715+w726)");
        preDefinedParameter.add("VOG3", "(w734-w747)/(w715+w720)");
        preDefinedParameter.add("SR", "w800 /w680");
        preDefinedParameter.add("EVI", "2.5*(w800-w680)/(w800+6*w680-7.5*w450 +1)"); // Enhanced Vegetation Index
        preDefinedParameter.add("WBI", "w900/w970"); // Water Band Index
        preDefinedParameter.add("VARI", "(w550-w680)/(w550+w680-w450)"); // Visible Atmospherically Resistant Index
        preDefinedParameter.add("VIgreen", "(w550-w680)/(w550+w680)");
        preDefinedParameter.add("PSSR", "w800/w675"); // Pigment Specific Simple Ratio
        preDefinedParameter.add("PSRI", "(w680-w500) /w750"); // Plant Senescence Reflectance Index
        preDefinedParameter.add("CARI", "(w700-w670) -0.2*(w700-w550)"); // Chlorophyll Absorption Ratio Index
        preDefinedParameter.add("MCARI", "((w700-w670) -0.2*(w700-w550))*(w700/w670)"); // Modified Chlorophyll Absorption Ratio Index
        preDefinedParameter.add("CRI1", "1/w510-1/w550");
        preDefinedParameter.add("CRI2", "1/w510-1/w700");
        preDefinedParameter.add("ARI1", "1/w550-1/w700"); // Anthocyanin reflectance index
        preDefinedParameter.add("ARI2", "w800*(1/w550-1/w700)"); // Anthocyanin reflectance index
        preDefinedParameter.add("SIPI", "(w800-w445)/( w800-w680)"); // Structure Intensive Pigment Index
        preDefinedParameter.add("PRI", "(w531-w570)/(w531+w570)"); // Photochemical Reflectance Index
        preDefinedParameter.add("RVSI", "(w714+w752)/2-w733");
        preDefinedParameter.add("NDWI", "(w857-w1241)/(w857+w1241)");
        preDefinedParameter.add("NDNI", "(log(1/w1510)-log(1/w1680))/(log(1/w1510)+log(1/w1680))"); // Normalized Difference Nitrogen Index
        preDefinedParameter.add("NDLI", "(log(1/w1754)-log(1/w1680))/(log(1/w1754)+log(1/w1680))"); // Normalized Difference Lignin Index
        preDefinedParameter.add("NDII", "(w819-w1649)/(w819+w1649)");
        preDefinedParameter.add("MSI", "w1599/w819"); // Moisture Stress Index
        preDefinedParameter.add("CAI", "0.5*(w2000+w2200)- w2100"); // Cellulose Absorption Index
        preDefinedParameter.add("PPR", "(w550-w450)/(w550+w450)"); // Plant Pigment Ratio
        preDefinedParameter.add("SAVI", "1.5((w800-w670)/(w800+w670+0.5))"); // Soil Adjusted Vegetation Index
        preDefinedParameter.add("ARVI", "(w810-(2*w680-w480))/(w810+(2*w680-w480))"); // Atmospherically Resistant Vegetation Index
        preDefinedParameter.add("OSAVI", "1.16((w800-w670)/(w800+w670+0.16))"); // Optimized Soil Adjusted Vegetation Index
        preDefinedParameter.add("Custom", "");

        // The usage text is cleared. The expression field is editable only while "Custom" is
        // selected, so a predefined formula can be chosen but not edited.
        parameter.setUsage("");

        parameter.setEditable(() -> "Custom".equals(preDefinedParameter.getValueStr()));
        addParameter(new AddParameter(this, "Add child nodes", false, null));
    }

    @Override
    protected String getAnalyseName() {
        // The selected option's name, such as "NDVI", becomes the analyse name, so each child
        // built by getAddNodes gets its own.
        return preDefinedParameter.getValueStr();
    }

    @Override
    public AddParameter.AddNodeList getAddNodes() {
        AddParameter.AddNodeList list = new AddParameter.AddNodeList();
        List<PreDefinedExpression> options = preDefinedParameter.getOptions();

        // Skip the first option and the trailing "Custom" option
        for (int i = 1; i < options.size() - 1; i++) {
            DescriptorTreeNode n = new DescriptorTreeNode();
            // Each child starts from clone() of this descriptor, and only its predefined formula
            // is then set to option i.
            VegetationIndexDescriptor function = (VegetationIndexDescriptor) clone();
            function.preDefinedParameter.setValue(options.get(i).toString());
            n.setFunction(function);
            list.add(new AddParameter.AddNode(n, getNode()));
        }
        return list;
    }


    @Override
    public boolean changeHierarchical(FunctionParameter p) {
        // A change of predefined formula is reported as not hierarchical; for any other parameter,
        // the superclass decides.
        if (p instanceof PreDefinedExpressionParameter) {
            return false;
        }
        return super.changeHierarchical(p);
    }

    @Override
    public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType type) {
        String nodeString = super.getNodeString(node, index, type);
        // Only the Normal text form gets the suffix. For example, three included children turn a
        // label X into "X (+3)".
        if (type.equals(FunctionTreeNode.TextType.Normal)) {
            int numberIncluded = AddParameter.AddNodeList.getNumberIncluded(node, this);
            if (numberIncluded > 0) {
                return nodeString + " (+" + numberIncluded + ")";
            }
        }
        return nodeString;
    }

    @Override
    public boolean support(AbstractBreezeFunction function) {
        // The add mechanism accepts only other vegetation index descriptors.
        return function instanceof VegetationIndexDescriptor;
    }

    @Override
    protected String getDefaultName() {
        return "Vegetation index";
    }

    @Override
    protected String getDefaultObjectOrPixels() {
        return "Pixels";
    }

    @Override
    protected int getMaxValue() {
        return 1;
    }

    @Override
    public boolean isVisible(int index) {
        // A node placed under another vegetation index node, such as a child built by getAddNodes,
        // reports false for every index. Every other node defers to the superclass.
        FunctionTreeNode parent = getNode().getParent();
        if (parent != null) {
            if (parent.getFunction() instanceof VegetationIndexDescriptor) {
                return false;
            }
        }
        return super.isVisible(index);
    }
}
