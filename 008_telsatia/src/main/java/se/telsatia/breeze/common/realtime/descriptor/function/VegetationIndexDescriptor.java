/*
 * Offers a descriptor whose predefined-expression parameter is filled with named vegetation-index
 * formulas, plus an empty Custom entry whose formula the user writes. The constructor registers
 * every IndexType as an option and makes the formula editable only while Custom is selected.
 * getAddNodes turns most of the option list into child nodes: each child is a clone of this
 * descriptor preset to one option. isVisible then hides those children whenever their parent is
 * also a vegetation index. Info supplies the card metadata and search keywords, and creates new
 * instances.
 */
package se.telsatia.breeze.common.realtime.descriptor.function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.parameter.AddParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.util.StringHelper;

/**
 * This descriptor evaluates commonly used vegetation indices, or a custom formula.
 */
public class VegetationIndexDescriptor extends FunctionDescriptor implements AddParameter.AddFunctionWithAliasInterface {
    /**
     * Each formula is written over terms such as w800 and w680, and Custom carries an empty one.
     * Declaration order is the order in which the constructor adds options, and getAddNodes
     * selects by position in that list, so reordering constants changes which entries become child
     * nodes.
     */
    public enum IndexType {
        NDVI("(w800-w680)/(w800+w680)"),
        NDVI705("(w750-w705)/(w750+w705)"),
        VOG1("w740/w720"),
        VOG2("(w734-w747)/(w715+w726)"),
        VOG3("(w734-w747)/(w715+w720)"),
        SR("w800/w680"),
        EVI("2.5*(w800-w680)/(w800+6*w680-7.5*w450 +1)"),
        WBI("w900/w970"),
        VARI("(w550-w680)/(w550+w680-w450)"),
        VIgreen("(w550-w680)/(w550+w680)"),
        PSSR("w800/w675"),
        PSRI("(w680-w500) /w750"),
        CARI("(w700-w670) -0.2*(w700-w550)"),
        MCARI("((w700-w670) -0.2*(w700-w550))*(w700/w670)"),
        CRI1("1/w510-1/w550"),
        CRI2("1/w510-1/w700"),
        ARI1("1/w550-1/w700"),
        ARI2("w800*(1/w550-1/w700)"),
        SIPI("(w800-w445)/( w800-w680)"),
        PRI("(w531-w570)/(w531+w570)"),
        RVSI("(w714+w752)/2-w733"),
        NDWI("(w857-w1241)/(w857+w1241)"),
        NDNI("(log(1/w1510)-log(1/w1680))/(log(1/w1510)+log(1/w1680))"),
        NDLI("(log(1/w1754)-log(1/w1680))/(log(1/w1754)+log(1/w1680))"),
        NDII("(w819-w1649)/(w819+w1649)"),
        MSI("w1599/w819"),
        CAI("0.5*(w2000+w2200)- w2100"),
        PPR("(w550-w450)/(w550+w450)"),
        SAVI("1.5((w800-w670)/(w800+w670+0.5))"),
        ARVI("(w810-(2*w680-w480))/(w810+(2*w680-w480))"),
        OSAVI("1.16((w800-w670)/(w800+w670+0.16))"),
        Custom("");

        /**
         * Passed unchanged to preDefinedParameter as the value paired with the constant's name.
         */
        private final String formula;

        IndexType(final String formula) {
            this.formula = formula;
        }

        public String getFormula() {
            return this.formula;
        }
    }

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

        /**
         * Copies the base keywords into a new list so the additions do not touch the list that
         * super returns, then appends every index name except Custom and two general terms.
         */
        @Override
        public List<String> getKeywords() {
            List<String> keywords = new ArrayList<>(super.getKeywords());
            Arrays.stream(IndexType.values()).filter(i -> i != IndexType.Custom).map(Enum::name).forEach(keywords::add);
            keywords.addAll(List.of("Vegetation", "Chlorophyll"));
            return keywords;
        }
    }

    public VegetationIndexDescriptor(AbstractDescriptorInfo functionInfo) {
        super(functionInfo);
        // Custom is added too, so the user can pick it and then type a formula.
        for (IndexType indexType : IndexType.values()) {
            preDefinedParameter.add(indexType.name(), indexType.getFormula());
        }
        parameter.setUsage("");
        // The lambda reads the current selection each time it is evaluated, so editability follows
        // later changes of the chosen index.
        parameter.setEditable(() ->
                StringHelper.equals(IndexType.Custom.name(), preDefinedParameter.getValueStr())
        );

        addParameter(new AddParameter(this, "Add child nodes", false, null));
    }

    @Override
    protected String getAnalyseName() {
        // The analysis is named after the currently selected option's string value.
        return preDefinedParameter.getValueStr();
    }

    /**
     * Skips the first and last entries of the option list; for a list of 5 options, only indices
     * 1, 2 and 3 become nodes. With two or fewer options the loop does not run and the list is
     * empty. Each clone gets its own selection and is paired with this descriptor's node as
     * parent.
     */
    @Override
    public AddParameter.AddNodeList getAddNodes() {
        AddParameter.AddNodeList nodes = new AddParameter.AddNodeList();
        List<PreDefinedExpression> options = preDefinedParameter.getOptions();
        for (int i = 1; i < options.size() - 1; ++i) {
            DescriptorTreeNode node = new DescriptorTreeNode();
            VegetationIndexDescriptor clone = (VegetationIndexDescriptor) clone();
            clone.preDefinedParameter.setValue(options.get(i).toString());
            node.setFunction(clone);
            nodes.add(new AddParameter.AddNode(node, getNode()));
        }
        return nodes;
    }

    @Override
    public boolean changeHierarchical(FunctionParameter parameter) {
        // A change of the selected expression is reported as not hierarchical, while every other
        // parameter defers to the base class.
        if (parameter instanceof PreDefinedExpressionParameter) {
            return false;
        }
        return super.changeHierarchical(parameter);
    }

    @Override
    public boolean support(AbstractBreezeFunction clone) {
        return clone instanceof VegetationIndexDescriptor;
    }

    @Override
    public String getNodeString(FunctionTreeNode node, int digits, FunctionTreeNode.TextType textType) {
        String nodeString = super.getNodeString(node, digits, textType);
        // The Simple text type gets the base string as it is, and every other type passes it
        // through format.
        if(textType.equals(FunctionTreeNode.TextType.Simple)) {
            return nodeString;
        }
        return format(node, nodeString);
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
    public boolean isVisible(int digits) {
        // Children created by getAddNodes have a vegetation-index parent and are hidden here. A
        // node without a parent falls back to the base rule.
        FunctionTreeNode parentNode = getNode().getParent();
        if(parentNode != null && parentNode.getFunction() instanceof VegetationIndexDescriptor) {
            return false;
        }
        return super.isVisible(digits);
    }
}
