/*
 * Describes a classification function that reports up to ten dominant mineral classes, each paired
 * with a percentage, as interleaved outputs. Output indices alternate between the two kinds: even
 * indices carry a class value that is resolved through a category factor, and odd indices carry a
 * percent. The number parameter decides how many pairs are used, and getAddNodes clones this
 * descriptor into extra tree nodes, one for each output index after the first. Formatting, units,
 * ranges and cell rendering all branch on index parity, so the class and percent columns are
 * handled differently throughout.
 */
package se.telsatia.breeze.common.realtime.descriptor.usgs;

import java.awt.Graphics;
import java.util.Optional;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.AbstractModelDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.ClassParameterDescriptorInterface;
import se.telsatia.breeze.common.realtime.descriptor.parameter.AddParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.util.CustomRenderingDescriptor;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.map.register.RegInfo;

public class DominantMineralDescriptor extends AbstractModelDescriptor implements
    ClassParameterDescriptorInterface,
    CustomRenderingDescriptor,
    AddParameter.AddFunctionWithAliasInterface {

    /**
     * Count of class/percent pairs to expose, limited to 1 through 10 and read by getAddNodes.
     */
    private NumberParameter numberParameter;

    /**
     * Registration metadata for the descriptor; each call to createFunction builds a new
     * descriptor bound to this info.
     */
    public static class Info extends AbstractDescriptorInfo {

        @Override
        public String getImageIcon() {
            return "count";
        }

        @Override
        public AbstractBreezeFunction createFunction() {
            return new DominantMineralDescriptor(this);
        }

        @Override
        public String toString() {
            return "DominantMineral";
        }

        @Override
        public String getDescription() {
            return "Dominant mineral class and percent";
        }

        @Override
        public String getShortDescription() {
            return "Dominant mineral";
        }

        @Override
        public RegInfo.LicenseFeature getLicenseFeature() {
            return RegInfo.LicenseFeature.Geo;
        }

        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Geo;
        }

        @Override
        public String getHelp() {
            return "dominant-mineral";
        }
    }

    /**
     * Registers all twenty outputs up front, whatever the number setting, in class-then-percent
     * order, so pair n sits at indices 2(n-1) and 2(n-1)+1.
     */
    public DominantMineralDescriptor(AbstractDescriptorInfo info) {
        super(info);
        addParameter(numberParameter = new NumberParameter("number", "Number", 10, "", new MinMax(1,10)));
        addParameter(new AddParameter(this, "", true, numberParameter));
        for(int i = 1;i <= 10;++i) {
            addOutput("dominant" + i + "Class");
            addOutput("dominant" + i + "Percent");
        }
    }

    /**
     * Builds one node for each output index from 1 to number*2-1, and each node gets its own
     * clone, while index 0 belongs to this descriptor's own node. With number set to 3 this makes
     * indices 1 to 5, giving six outputs, or three pairs.
     */
    @Override
    public AddParameter.AddNodeList getAddNodes() {
        var list = new AddParameter.AddNodeList();
        for(int i = 1;i < numberParameter.getValueInt()*2;++i) {
            DescriptorTreeNode n = new DescriptorTreeNode();
            DominantMineralDescriptor f = (DominantMineralDescriptor) clone();
            n.setFunction(f);
            n.setIndex(i);
            list.add(new AddParameter.AddNode(n, getNode()));
        }
        return list;
    }

    @Override
    public boolean support(AbstractBreezeFunction function) {
        return function instanceof DominantMineralDescriptor;
    }

    @Override
    public boolean showOutputs() {
        return false;
    }

    /**
     * Only the first output, the class of the top mineral, is shown on this node itself.
     */
    @Override
    public boolean isVisible(int index) {
        return index == 0;
    }

    @Override
    public BasicAnalyse.ModelType getModelType() {
        return BasicAnalyse.ModelType.Classification;
    }
    
    /**
     * Percent outputs have no factor, so callers get null for odd indices.
     */
    @Override
    public Factor getFactor(int index) {
        if(index%2 == 0)
            return super.getFactor(index);
        return null;
    }

    /**
     * Even indices are turned into a class name by value index. If there is no category factor, no
     * class matches, or the index is odd, the value is formatted as a percent instead.
     */
    @Override
    public String getStringValue(float value, int index, int digits) {
        var factor = getFactor(index);
        if(index%2 == 0 && factor instanceof CategoryFactor categoryFactor) {
            CatClass catClass = categoryFactor.getClassByValueIdx((int) value);
            if(catClass != null)
                return catClass.getName();
        }
        return RtDataFormat.toPercent(value, false);
    }

    @Override
    public String getUnit(final FunctionTreeNode node, int index) {
        if(index%2 == 0)
            return "";
        return "%";
    }

    /**
     * Class outputs have no numeric range, while percentages use the shared percent range.
     */
    @Override
    public MinMax getMinMax(int index) {
        if(index%2 == 0)
            return null;
        return MinMax.Percent;
    }

    /**
     * Table text is built from the output name at this index, for example dominant2Percent, passed
     * through formatLabel and format. Every other text type gets one fixed caption.
     */
    @Override
    public String getNodeString(final FunctionTreeNode node, int index, final FunctionTreeNode.TextType type) {
        if(type.equals(FunctionTreeNode.TextType.Table))
            return format(node, StringHelper.formatLabel(getOutputName(index)));
        return "Dominant mineral";
    }

    /**
     * Returns null when the node sits on a percent index, because getFactor gives no factor there.
     */
    @Override
    public CategoryFactor getCategoryFactor(FunctionTreeNode node) {
        var factor = getFactor(node.getIndex());
        if(factor instanceof CategoryFactor cf)
            return cf;
        return null;
    }

    @Override
    public boolean renderCellAt(int index) {
        return index%2 == 0;
    }

    /**
     * Draws the class swatch only for class columns, and skips it when no factor is available.
     */
    @Override
    public void renderCell(Sample sample, float value, Graphics g, int width, int height, int index) {
        if(index%2 == 0) {
            var cf = (CategoryFactor) getFactor(index);
            if(cf != null)
                CatClass.render(g, cf.getClassByValueIdx((int) value),height);
        }
    }

    /**
     * Class cells carry the category colour of the result, and percent cells carry no box colour.
     */
    @Override
    public RenderData getStringValueAndOptionalBoxColor(final String stringValue, final FunctionResult result) {
        if(result.getIndex()%2 == 0)
            return new RenderData(stringValue, Optional.of(FunctionResult.getCategoryColorHexString(result)));
        return new RenderData(stringValue, Optional.empty(),true);
    }

    @Override
    public boolean isCalculatePixel() {
        return true;
    }
}
