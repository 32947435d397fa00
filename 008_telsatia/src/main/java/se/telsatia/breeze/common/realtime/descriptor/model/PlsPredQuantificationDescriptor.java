/*
 * Describes a PLS prediction node that quantifies a property. On top of PlsPredDescriptor it adds
 * pixel prediction, median smoothing, a parent-class connection and a Train/Test add-on. When a
 * connection class is set and the parent node's factor is a CategoryFactor, the node counts as
 * hierarchical. In that case ConnectedQuantificationFunctionResult maps each class index of the
 * parent classification to the sibling quantification node connected to that class. For a sample,
 * it reads the parent's predicted class and returns the value of the matching sibling's result.
 * SmoothParameter turns the chosen option into a kernel size in pixels.
 */
package se.telsatia.breeze.common.realtime.descriptor.model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.parameter.AddParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.BooleanParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.OptionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.ParentClassParameter;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.entry.sample.Sample;

public class PlsPredQuantificationDescriptor extends PlsPredDescriptor implements ThumbnailDescriptor.ThumbnailQuantificationDescriptor , PlsPredDescriptor.TableRetrainDescriptor, AddParameter.AddFunctionInterface , ConnectionDescriptor{

    private final SmoothParameter smoothParameter;
    private final BooleanParameter calcPixelParameter;
    private final ParentClassParameter parentClassParameter;
    public static class Info extends AbstractDescriptorInfo {

        @Override
        public String getImageIcon() {
            return "quantification";
        }

        @Override
        public AbstractBreezeFunction createFunction() {
            return new PlsPredQuantificationDescriptor(this);
        }

        @Override
        public String toString() {
            return "PlsPred";
        }

        @Override
        public String getDescription() {
            return "Quantification of properties";
        }

        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Model;
        }

        @Override
        public String getHelp() {
            return "quantification-of-properties";
        }

        @Override
        public List<String> getKeywords() {
            return Arrays.asList("pls", "machine", "learning", "onnx", "ml");
        }
    }

    public PlsPredQuantificationDescriptor(Info info) {
        super(info);
        addParameter(calcPixelParameter = new BooleanParameter("pixel", "Pixel prediction", "Predict each individual pixel and show thumbnail", true));
        addParameter(smoothParameter = new SmoothParameter());
        // Passing the getter as a method reference makes visibility follow the current pixel
        // setting, so smoothing shows only while pixel prediction is on.
        smoothParameter.setVisible(calcPixelParameter::getValueBool);
        addParameter(parentClassParameter = new ParentClassParameter());
        // Registers this descriptor as the AddFunctionInterface. getAddNodes supplies the
        // Train/Test node, and support accepts only TrainTestDescriptor functions.
        addParameter(new AddParameter(this, "Show Train/Test column in table", true, null));
    }

    @Override
    public String getConnectionClass() {
        return parentClassParameter.getConnectionClass();
    }

    @Override
    public AddParameter.AddNodeList getAddNodes() {
        return new AddParameter.AddNodeList(TrainTestDescriptor.create(getNode()));
    }

    @Override
    public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType type) {
        // Hierarchical table cells with a non-empty connection class are labelled after the
        // parent, e.g. "<parent alias> (Quantification)". All other cases fall back to the base
        // label.
        if (type.isTable() && ConnectedQuantificationFunctionResult.isHierarchical(node)) {
            String connection = getConnectionClass();
            if (connection != null && !connection.isEmpty()) {
                return node.getParent().getAliasOrNodeString(type) +" (Quantification)";
            }
        }
        return super.getNodeString(node, index, type);
    }

    @Override
    public boolean support(AbstractBreezeFunction f) {
        return f instanceof TrainTestDescriptor;
    }

    @Override
    public MinMax getMinMax(int index) {
        // Always uses the first factor's range, whatever index is passed. It gives an empty MinMax
        // when there is no factor.
        final Factor factor = getFactor(0);
        if (factor != null) {
            return new MinMax(factor.getMin(), factor.getMax());
        }
        return new MinMax();
    }

    @Override
    public boolean isCalculatePixel() {
        return calcPixelParameter.getValueBool();
    }

    @Override
    public int getSmooth() {
        return smoothParameter.getSmooth();
    }

    @Override
    public BasicAnalyse.ModelType getModelType() {
        return BasicAnalyse.ModelType.Quantification;
    }

    @Override
    public ThumbnailDescriptor.ThumbType getThumbType(int index) {
        return ThumbnailDescriptor.ThumbType.ThumbQuantification;
    }

    @Override
    public AbstractBreezeFunction.ResultType getResultType(int index) {
        return AbstractBreezeFunction.ResultType.ModelStatistics;
    }

    public static class SmoothParameter extends OptionParameter<SmoothParameter.KernelOption> {

        public SmoothParameter() {
            // The default option key is "none", which maps to a kernel of 0.
            super("smooth", "Smooth", "none", "Smooth prediction result using median filter kernel");
            add(new KernelOption("none", "None", 0));
            add(new KernelOption("low", "Low - 5 px", 5));
            add(new KernelOption("medium", "Medium - 10 px", 10));
            add(new KernelOption("high", "High - 15 px", 15));
        }

        public int getSmooth() {
            // Returns the kernel of the selected option, e.g. "medium" gives 10 and "none" gives
            // 0.
            return getValueObj().kernel;
        }

        private static class KernelOption extends OptionParameter.Option {
            private final int kernel;

            public KernelOption(String key, String name, int kernel) {
                super(key, name);
                this.kernel = kernel;
            }
        }
    }

    /**
     * Holds the result of a hierarchical quantification node. Its value is copied from whichever
     * sibling quantification node matches the class the parent classification predicted for this
     * sample.
     */
    public static class ConnectedQuantificationFunctionResult extends FunctionResult {
        private final Sample sample;
        private final DescriptorTreeNode parent;
        private final HashMap<Integer, DescriptorTreeNode> hashMap = new HashMap<>();

        public ConnectedQuantificationFunctionResult(DescriptorTreeNode node, Node xnode, Sample sample) {
            super(node, xnode);
            this.sample = sample;
            // The parent must be a DescriptorTreeNode, otherwise this cast throws
            // ClassCastException.
            parent = (DescriptorTreeNode) node.getParent();
            // Map each class index of the parent classification to its connected quantification node
            if (parent.getFactor() instanceof CategoryFactor factor) {
                // This node is itself one of the parent's children, so it is mapped too if it has
                // a class. If two children connect to the same class index, the later one in the
                // child list replaces the earlier.
                for (FunctionTreeNode functionNode : parent.getChildList()) {
                    if (functionNode.getFunction() instanceof PlsPredQuantificationDescriptor descriptor) {
                        CatClass cc = ConnectionDescriptor.getClass(descriptor.getConnectionClass(), functionNode);
                        if (cc != null) {
                            hashMap.put(factor.getClassIndex(cc), (DescriptorTreeNode) functionNode);
                        }
                    }
                }
            }
        }

        @Override
        public String getStringValueWithUnit() {
            return super.getStringValueWithUnit();
        }

        public DescriptorTreeNode getClassificationNode() {
            // The parent's result value is truncated to an int class index, e.g. 2.0 selects the
            // node mapped to class 2. It returns null when the sample has no parent result or no
            // node is mapped to that index.
            final FunctionResult result = sample.getFunctionResult(parent.getUid());
            if (result != null) {
                return hashMap.get((int) result.getValue());
            }
            return null;
        }

        @Override
        public boolean isMissing() {
            return getClassificationNode() == null;
        }

        @Override
        public float getValue() {
            // Falls back to 0 when no connected node or sibling result exists. Callers must use
            // isMissing to tell this apart from a real zero.
            final DescriptorTreeNode tree = getClassificationNode();
            if (tree != null) {
                final FunctionResult result = sample.getFunctionResult(tree.getUid());
                if (result != null) {
                    return result.value;
                }
            }
            return 0;
        }

        public boolean hasNode(DescriptorTreeNode d) {
            return hashMap.containsValue(d);
        }
        /**
         * For a hierarchical node, the sample's result for it must be a
         * ConnectedQuantificationFunctionResult, otherwise the cast throws. The method then
         * returns the connected node, or null if none is found. A non-hierarchical node yields
         * itself or null, depending on returnRootIfNoConnection.
         */
        public static DescriptorTreeNode getHierarchyNode(DescriptorTreeNode tree, Sample sample, boolean returnRootIfNoConnection) {
            if (isHierarchical(tree)) {
                final var result = (ConnectedQuantificationFunctionResult) sample.getFunctionResult(tree.getUid());
                if (result != null) {
                    final DescriptorTreeNode node = result.getClassificationNode();
                    if (node != null) {
                        return node;
                    } else {
                        return null;
                    }
                }
                return null;
            }
            return returnRootIfNoConnection ? tree : null;
        }

        /**
         * Only a null connection class rules a node out here. An empty string still counts as
         * hierarchical when the parent has a category factor, whereas getNodeString also checks
         * for empty.
         */
        public static boolean isHierarchical(FunctionTreeNode tree) {
            if (tree.getFunction() instanceof PlsPredQuantificationDescriptor d) {
                if (d.getConnectionClass() != null) {
                    return tree.getParent() != null && tree.getParent().getFactor() instanceof CategoryFactor;
                }
            }
            return false;
        }
    }
}
