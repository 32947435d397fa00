/*
 * Counts the pixels a classification model assigns to one chosen class of a category factor, shown
 * either as a count or as a percent. getAddNodes can create one cloned child per class, and
 * getFunctionList gathers the parent and those children root-first as one family. With the summary
 * option on, renderCell draws the family's results for a sample as one stacked colour bar, and
 * children are kept out of the table. SummaryImageViewContainer paints the same stacking for a
 * list of samples into an image, with per-pixel tooltips. Children under a same-type parent are
 * never visible, and Info is the factory and catalogue entry.
 */
package se.telsatia.breeze.common.realtime.descriptor.model;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import lombok.Getter;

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
import se.telsatia.breeze.common.realtime.descriptor.parameter.BooleanParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.ClassParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.util.CustomRenderingDescriptor;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.preview.BasicPreviewPanel;
import se.telsatia.breeze.frontend.common.view.preview.ImagePreviewPanel;
import se.telsatia.breeze.frontend.main.play.realtime.LegendPanel;

public class PlsPredClassificationAreaDescriptor extends AbstractModelDescriptor implements ClassParameterDescriptorInterface, CustomRenderingDescriptor, AddParameter.AddFunctionWithAliasInterface {
    /** Selected class to base area calculation on */
    @Getter
    private final ClassParameter classParameter;

    /** Show value as percent? otherwise count */
    @Getter
    private final BooleanParameter percentParameter;

    /** Also test no class */
    private BooleanParameter noClassParameter;

    /** Show summary of all child nodes */
    private BooleanParameter showSummaryParameter;

    /**
     * Registers the parameters in display order and forces the factor parameter visible. The
     * Connected parameter and the AddParameter keep no field, so they are reached only through the
     * parameter list.
     */
    public PlsPredClassificationAreaDescriptor(AbstractDescriptorInfo description) {
        super(description);
        factorParameter.setVisible(true);
        addParameter(classParameter = new ClassParameter("class", "id", "Class", this));
        addParameter(percentParameter = new BooleanParameter("percent", "Percent", "", false));
        addParameter(noClassParameter = new BooleanParameter("noclass", "Include no class", "", false));
        // Include-no-class is shown only while Percent is on, because its visibility is bound to
        // the Percent value.
        noClassParameter.setVisible(percentParameter::getValueBool);
        addParameter(new BooleanParameter("connected", "Connected", "Max number of connected pixels", false));
        addParameter(showSummaryParameter = new BooleanParameter("summary", "Summary visualization", "Show summary of all child nodes", false));
        addParameter(new AddParameter(this, "Add child nodes for each class", false, null));
        addOutput("value");

    }

    @Override
    public AddParameter.AddNodeList getAddNodes() {
        // Builds one child per grouped class of the category factor in slot 0, skipping the
        // no-class entry. Each child is a clone of this descriptor whose class parameter is set to
        // that class, attached under this node. A non-category factor gives an empty list.
        // Example: classes A, B and no-class give two child nodes, one for A and one for B.
        AddParameter.AddNodeList addNodeList = new AddParameter.AddNodeList();
        if (getFactor(0) instanceof CategoryFactor) {
            CategoryFactor catFact = (CategoryFactor) getFactor(0);
            for (CatClass cc : catFact.getGroupedClasses()) {
                if (cc.isNoClass()) {
                    continue;
                }
                DescriptorTreeNode funcNode = new DescriptorTreeNode();
                PlsPredClassificationAreaDescriptor descriptor = (PlsPredClassificationAreaDescriptor) clone();
                descriptor.getClassParameter().setValue(cc);
                funcNode.setFunction(descriptor);
                addNodeList.add(new AddParameter.AddNode(funcNode, getNode()));
            }
        }
        return addNodeList;
    }

    @Override
    public boolean changeHierarchical(FunctionParameter param) {
        // A class change stays on this node only, so each child keeps its own class; other
        // parameter changes follow the superclass rule.
        if (param instanceof ClassParameter) {
            return false;
        } else {
            return super.changeHierarchical(param);
        }
    }

    @Override
    public boolean support(AbstractBreezeFunction function) {
        return function instanceof PlsPredClassificationAreaDescriptor;
    }

    @Override
    public BasicAnalyse.ModelType getModelType() {
        return BasicAnalyse.ModelType.Classification;
    }

    @Override
    public Factor getVisualizationFactor(int i) {
        return null;
    }

    @Override
    public String getStringValue(float value, int index, int subIndex) {
        // In summary mode the cell holds the stacked bar from renderCell, so no text is returned.
        if (showSummaryParameter.getValueBool()) {
            return "";
        }
        if (percentParameter.getValueBool()) {
            return RtDataFormat.toPercent(value, false);
        } else {
            return super.getStringValue(value, index, subIndex);
        }
    }


    @Override
    public String getUnit(FunctionTreeNode node, int index) {
        // The percent unit, and the percent range below, apply only outside summary mode, where
        // the cell shows a number rather than a bar.
        if (!showSummaryParameter.getValueBool() && percentParameter.getValueBool()) {
            return "%";
        } else {
            return "";
        }
    }

    @Override
    public MinMax getMinMax(int index) {
        if (!showSummaryParameter.getValueBool() && percentParameter.getValueBool()) {
            return MinMax.Percent;
        } else {
            return null;
        }
    }

    @Override
    public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType textType) {
        boolean percent = percentParameter.getValueBool();
        // Normal text names the measure, and Table text in summary mode is a fixed label. Every
        // other case tries to name the class: alias or factor "Tissue" with class "Fat" gives
        // "Tissue (Fat)", and Simple text gives "Fat". Without a category factor or a resolved
        // class it falls back to the superclass.
        if (textType.equals(FunctionTreeNode.TextType.Normal)) {
            if (percent) {
                return "Percent of class";
            } else {
                return "Number of pixels";
            }
        } else if (textType.equals(FunctionTreeNode.TextType.Table) && showSummaryParameter.getValueBool()) {
            return "Summary";
        } else {
            if (getFactor(index) instanceof CategoryFactor factor) {
                CatClass catClass = getCatClass(factor);
                if (catClass != null) {
                    if (!textType.equals(FunctionTreeNode.TextType.Simple)) {
                        String displayName = getRootAlias(node);
                        return (displayName != null ? displayName : factor.getName()) + " (" + catClass.getName() + ")";
                    } else {
                        return catClass.getName();
                    }
                }
            }
            return super.getNodeString(node, index, textType);
        }
    }

    public CatClass getCatClass(CategoryFactor factor) {
        return classParameter.getCatClass(factor);
    }

    @Override
    public CategoryFactor getCategoryFactor(FunctionTreeNode node) {
        if (getFactor(node.getIndex()) instanceof CategoryFactor) {
            return (CategoryFactor) getFactor(node.getIndex());
        }
        return null;
    }

    @Override
    public ResultType getResultType(int index) {
        return ResultType.ModelStatistics;
    }

    @Override
    public boolean isCalculatePixel() {
        return true;
    }

    @Override
    public boolean renderCellAt(int resultIndex) {
        return true;
    }

    @Override
    public void renderCell(Sample sample, float pvalue, Graphics g, int width, int height, int pindex) {
        // Summary mode draws the root and each same-type child as consecutive horizontal segments,
        // in getFunctionList order. In percent mode the result is used as a fraction directly; in
        // count mode it is divided by the sample path area, which is read only in that mode.
        if (showSummaryParameter.getValueBool()) {
            boolean percent = percentParameter.getValueBool();
            CategoryFactor factor = (CategoryFactor) getFactor(0);
            List<PlsPredClassificationAreaDescriptor> functionlist = getFunctionList(getNode());
            int plen = percent ? 0 : sample.getSamplePath().getArea();
            double pos = 0.0;
            for (int i = 0; i < functionlist.size(); i++) {
                PlsPredClassificationAreaDescriptor func = functionlist.get(i);

                FunctionResult nodeResult = sample.getFunctionResult(func.getNode().getUid());
                double value = 0.0;
                if (nodeResult != null) {
                    if (percent) {
                        value = nodeResult.getValue();
                    } else {
                        value = nodeResult.getValue() / plen;
                    }
                }
                CatClass catClass = func.getCatClass(factor);
                // When no class resolves, the previous colour is kept.
                if (catClass != null) {
                    g.setColor(catClass.getColor());
                }

                // Each segment starts at the running total and is as wide as its own share, since
                // fillRect takes a width. Example: width 100 with shares 0.25 then 0.5 gives
                // fillRect(0,0,25,h), then fillRect(25,0,50,h).
                int x1 = (int) (pos * width);
                int x2 = (int) Math.ceil(value * width);
                g.fillRect(x1, 0, x2, height);
                pos += value;
            }
            return;
        } else {
            // Outside summary mode the cell shows the class swatch from CatClass.render, with the
            // class resolved without a factor.
            CatClass.render(g, getCatClass(null), width, height);
        }
    }

    @Override
    public RenderData getStringValueAndOptionalBoxColor(String formattedValue, FunctionResult result) {
        // No box colour is offered; the percent flag travels with the formatted text.
        return new RenderData(formattedValue, Optional.empty(), percentParameter.getValueBool());
    }

    @Override
    public boolean showInTable() {
        // In summary mode, a child under a same-type parent is left out of the table because the
        // parent's bar already includes it.
        if (showSummaryParameter.getValueBool()) {
            FunctionTreeNode parent = getNode().getParent();
            if (parent != null && parent.getFunction() instanceof PlsPredClassificationAreaDescriptor) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isVisible(int i) {
        // Children under a same-type parent are hidden whatever the summary setting; only other
        // nodes go through the superclass check.
        FunctionTreeNode parent = getNode().getParent();
        if (parent != null && parent.getFunction() instanceof PlsPredClassificationAreaDescriptor) {
            return false;
        }
        return super.isVisible(i);
    }

    /**
     * Returns the root descriptor followed by its child descriptors of this type
     *
     * @return List of function with classes
     */
    private static List<PlsPredClassificationAreaDescriptor> getFunctionList(FunctionTreeNode root) {
        List<PlsPredClassificationAreaDescriptor> functionList = new ArrayList<>();
        // The root's function is cast without a check, so the root must hold this descriptor type.
        // Only direct children are collected, and this order sets the stacking order.
        functionList.add((PlsPredClassificationAreaDescriptor) root.getFunction());
        for (FunctionTreeNode node : root.getChildList()) {
            if (node.getFunction() instanceof PlsPredClassificationAreaDescriptor) {
                functionList.add((PlsPredClassificationAreaDescriptor) node.getFunction());
            }
        }
        return functionList;
    }

    public static class Info extends AbstractDescriptorInfo {
        @Override
        public String getImageIcon() {
            return "count";
        }

        public AbstractBreezeFunction createFunction() {
            return new PlsPredClassificationAreaDescriptor(this);
        }

        public String toString() {
            return "PlsClassificationArea";
        }

        public String getDescription() {
            return "Number of pixels by given class";
        }

        public String getShortDescription() {
            return "Pixels by given class";
        }

        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Statistic;
        }

        public String getHelp() {
            return "number-of-pixels-by-given-class";
        }

        @Override
        public List<String> getKeywords() {
            // Extra search keywords for the two main options.
            return Arrays.asList("percent", "summary");
        }
    }

    /**
     * Class to visualize all child nodes in one view
     */
    public static class SummaryImageViewContainer extends ViewContainer {
        /**
         * The last entry passed to showEntry, kept so setData can show it again.
         */
        private Object entrydata = null;

        public SummaryImageViewContainer(BreezeMainPanel main, FunctionResult result, List<Sample> sampleList, String descriptorName) {
            super(main, false);

            // Resolving the root lets a child's result show the whole family. The percent flag and
            // factor are read from the root, and the factor must be a CategoryFactor for the cast
            // to succeed.
            DescriptorTreeNode root = getRoot(result);
            boolean percent = ((PlsPredClassificationAreaDescriptor) root.getFunction()).getPercentParameter().getValueBool();

            CategoryFactor factor = (CategoryFactor) root.getFactor();
            final int samples = sampleList.size();
            List<PlsPredClassificationAreaDescriptor> functionlist = PlsPredClassificationAreaDescriptor.getFunctionList(root);

            // The image is 500 rows tall and at least 500 columns wide. Each sample gets a column
            // band bw wide, and bh, its inverse, is the tooltip X scale. Example: 200 samples give
            // width 500, bw 2.5 and bh 0.4; 1000 samples give width 1000 and bw 1.
            int height = 500;
            int width = Math.max(height, samples);
            // Per-pixel class index and share, filled in step with the image so the tooltips can
            // read them back.
            final int[][] classIndexImage = new int[width][height];
            final double[][] percentImage = new double[width][height];
            double bw = 1.0 * width / samples;
            double bh = 1.0 * samples / width;
            int wi = width - 1;
            final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int si = 0; si < samples; si++) {
                Sample sample = sampleList.get(si);
                // In count mode, shares are taken relative to the number of object pixels, not the
                // path area that renderCell uses.
                int plen = sample.getSamplePath().getObjectPixels().size();
                double pos = 0.0;
                double xpos = si * bw;
                double next = xpos + bw;
                for (int ii = 0; ii < functionlist.size(); ii++) {
                    PlsPredClassificationAreaDescriptor func = functionlist.get(ii);
                    FunctionResult nodeResult = sample.getFunctionResult(func.getNode().getUid());
                    double value = 0.0;
                    if (nodeResult != null) {
                        if (percent) {
                            value = nodeResult.getValue();
                        } else {
                            value = nodeResult.getValue() / plen;
                        }
                    }
                    // Bars stack downward from the top row: each class fills value*height rows
                    // starting at the running pos. Example: shares 0.25 and 0.5 fill rows 0–124,
                    // then rows 125–374.
                    double valueHeight = value * height;
                    CatClass catClass = func.getCatClass(factor);
                    for (double y = pos; y < pos + valueHeight; y += 1.0) {
                        // Clamping keeps coordinates inside the image. Shares summing above 1, or
                        // bands reaching past the last column, are written onto the last row or
                        // column instead.
                        int ypos = (int) Math.min(y, height - 1);
                        for (double x = xpos; x < next; x += 1.0) {
                            int xi = (int) Math.min(x, wi);
                            image.setRGB(xi, ypos, catClass.getColor().getRGB());
                            classIndexImage[xi][ypos] = factor.getClassIndex(catClass);
                            percentImage[xi][ypos] = value;
                        }
                    }
                    pos += valueHeight;
                }
            }
            ImagePreviewPanel.ImageViewPanel preview = new ImagePreviewPanel.ImageViewPanel(image, new BasicPreviewPanel.TooltipCustomValue() {
                @Override
                public String getSample(int x, int y) {
                    // Coordinates outside the arrays give an empty tooltip.
                    if (x >= 0 && y >= 0 && x < classIndexImage.length && y < classIndexImage[x].length) {
                        return factor.getClassByValueIdx(classIndexImage[x][y]).getName();
                    }
                    return "";
                }

                @Override
                public String getValue(int x, int y) {
                    if (x >= 0 && y >= 0 && x < classIndexImage.length && y < classIndexImage[x].length) {
                        return RtDataFormat.toPercent(percentImage[x][y]);
                    }
                    return "";
                }

                @Override
                public double getScaleX() {
                    return bh;
                }

                @Override
                public double getScaleY() {
                    return 1 / 5.0;
                }
            });
            // The legend is titled with the factor name and filled with class types from the root
            // node.
            LegendPanel legend = preview.getLegend();
            legend.setTitle(factor.getName());
            legend.setClassTypes(root, factor, null);
            preview.getPreviewPanel().showLegend(true);

            addViewPanel(preview, 0, 0, 1, 1);
        }

        /**
         * @param result result whose node is resolved
         * @return The parent node if it holds this descriptor type, otherwise the result's own node
         */
        private DescriptorTreeNode getRoot(FunctionResult result) {
            DescriptorTreeNode node = result.getNode();
            FunctionTreeNode parent = node.getParent();
            if (parent != null && parent.getFunction() instanceof PlsPredClassificationAreaDescriptor) {
                return (DescriptorTreeNode) parent;
            }
            return node;
        }

        @Override
        public boolean showLeftSettingsPanel() {
            return false;
        }

        @Override
        public boolean showRightSettingsPanel() {
            return false;
        }

        @Override
        public void showEntry(Object entry, Object info) {
            // Storing the entry lets setData show it again; setData calls the superclass showEntry
            // directly with null info.
            super.showEntry(entry, info);
            entrydata = entry;
        }

        @Override
        public void setData(boolean useShift) {
            super.showEntry(entrydata, null); // show the last entry again
        }
    }
}
