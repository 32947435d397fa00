/*
 * Defines a PLS quantification model step that predicts a continuous property. It has settings for
 * pixel prediction, a median-filter smoothing kernel and an optional parent class. When the parent
 * class is set and the parent node has a category factor, the node is "hierarchical". Its
 * per-sample result then comes from ConnectedQuantificationFunctionResult, which reads the parent
 * classification result for the sample and takes the value from the sibling quantification node
 * linked to the predicted class. isHierarchical is the shared test used by node labelling and by
 * getHierarchyNode.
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

public class PlsPredQuantificationDescriptor extends PlsPredDescriptor implements
        ThumbnailDescriptor.ThumbnailQuantificationDescriptor,
        PlsPredDescriptor.TableRetrainDescriptor,
        AddParameter.AddFunctionInterface,
        ConnectionDescriptor {

    private final SmoothParameter smoothParameter;
    private BooleanParameter calcPixelParameter;
    private ParentClassParameter parentClassParameter;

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
            return Arrays.asList("pls", "machinelearning", "onnx");
        }
    }

    public PlsPredQuantificationDescriptor(Info info) {
        super(info);

        addParameter(this.calcPixelParameter = new BooleanParameter("pixel", "Pixel prediction",
                "Predict each individual pixel and show thumbnail", true));

        addParameter(this.smoothParameter = new SmoothParameter());
        // Smoothing applies only to per-pixel predictions, so the setting is hidden while pixel
        // prediction is off.
        this.smoothParameter.setVisible(() -> calcPixelParameter.getValueBool());

        addParameter(this.parentClassParameter = new ParentClassParameter());
        addParameter(new AddParameter(this,"Show Train/Test column in table",true, null));
    }

    @Override
    public String getConnectionClass() {
        return parentClassParameter.getConnectionClass();
    }

    @Override
    public AddNodeList getAddNodes() {
        return new AddNodeList(TrainTestDescriptor.create(getNode()));
    }

    /**
     * Only in table views, and only for hierarchical nodes with a non-empty parent class, the
     * label becomes the parent's alias or label followed by " (Quantification)". isHierarchical on
     * its own accepts an empty class name, so this check is stricter.
     */
    @Override
    public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType type) {
        if (type.isTable() && ConnectedQuantificationFunctionResult.isHierarchical(node)) {
            String className = getConnectionClass();
            if (className != null && className.length() > 0) {
                return node.getParent().getAliasOrNodeString(type) + " (Quantification)";
            }
        }
        return super.getNodeString(node, index, type);
    }

    @Override
    public boolean support(AbstractBreezeFunction function) {
        return function instanceof TrainTestDescriptor;
    }

    /**
     * Uses the range of the first factor for every index, and falls back to a default MinMax when
     * no factor is set.
     */
    @Override
    public MinMax getMinMax(int index) {
        Factor factor = getFactor(0);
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
    public ModelType getModelType() {
        return ModelType.Quantification;
    }

    @Override
    public ThumbType getThumbType(int index) {
        return ThumbType.ThumbQuantification;
    }

    @Override
    public ResultType getResultType(int index) {
        return ResultType.ModelStatistics;
    }

    /**
     * Fixed choices of median-filter kernel size: none, 5, 10 and 15 pixels. The default is
     * "none", which gives a kernel of 0.
     */
    public static class SmoothParameter extends OptionParameter {

        public SmoothParameter() {
            super("smooth", "Smooth", "none", "Smooth prediction result using median filter kernel");
            add(new KernelOption("none", "None", 0));
            add(new KernelOption("low", "Low - 5 px", 5));
            add(new KernelOption("medium", "Medium - 10 px", 10));
            add(new KernelOption("high", "High - 15 px", 15));
        }

        /**
         * The cast holds because the constructor adds only KernelOption instances.
         */
        public int getSmooth() {
            return ((KernelOption) getValueObj()).kernel;
        }

        private static class KernelOption extends Option {
            private final int kernel;

            public KernelOption(String value, String label, int kernel) {
                super(value, label);
                this.kernel = kernel;
            }
        }

    }


    /**
     * A per-sample result that forwards to whichever sibling quantification node matches the class
     * predicted by the parent. hashMap maps class indexes to sibling nodes and is built once at
     * construction. The value itself is looked up in the sample on every call.
     */
    public static class ConnectedQuantificationFunctionResult extends FunctionResult {
        private final Sample sample;
        private final DescriptorTreeNode parent;
        private final HashMap<Integer, DescriptorTreeNode> hashMap = new HashMap<>();

        public ConnectedQuantificationFunctionResult(DescriptorTreeNode node, Node xmlNode, Sample sample) {
            super(node, xmlNode);
            this.sample = sample;
            // The node's parent must be a DescriptorTreeNode, or the cast fails.
            this.parent = (DescriptorTreeNode) node.getParent();
            Factor factor = parent.getFactor();
            if (factor instanceof CategoryFactor) {
                CategoryFactor cFactor = (CategoryFactor) factor;
                // Among the parent's children, only quantification descriptors whose parent class
                // resolves to a class are mapped. If two children resolve to the same class index,
                // the later child replaces the earlier one.
                for (FunctionTreeNode hierarchyNode : parent.getChildList()) {
                    if (hierarchyNode.getFunction() instanceof PlsPredQuantificationDescriptor) {
                        PlsPredQuantificationDescriptor descriptor = (PlsPredQuantificationDescriptor) hierarchyNode.getFunction();

                        CatClass cc = ConnectionDescriptor.getClass(descriptor.getConnectionClass(), hierarchyNode);
                        if (cc != null) {
                            hashMap.put(cFactor.getClassIndex(cc), (DescriptorTreeNode) hierarchyNode);
                        }
                    }
                }
            }
        }

        @Override
        public String getStringValueWithUnit() {
            return super.getStringValueWithUnit();
        }

        /**
         * Truncates the parent's result to a class index and looks it up in the map. For example,
         * a parent value of 1.0 selects the sibling linked to class index 1. Returns null when the
         * sample has no parent result or no sibling is linked to that class.
         */
        public DescriptorTreeNode getClassificationNode() {
            FunctionResult result = sample.getFunctionResult(this.parent.getUid());
            if (result != null) {
                return hashMap.get((int) result.getValue());
            }
            return null;
        }

        /**
         * A result counts as missing whenever the predicted class has no linked quantification
         * node.
         */
        @Override
        public boolean isMissing() {
            return getClassificationNode() == null;
        }

        /**
         * Returns the raw value stored for the linked sibling in this sample. It returns 0 when
         * there is no linked node or when the sample has no result for that node.
         */
        @Override
        public float getValue() {
            DescriptorTreeNode node = getClassificationNode();
            if (node != null) {
                FunctionResult result = sample.getFunctionResult(node.getUid());
                if (result != null) {
                    return result.value;
                }
            }
            return 0;
        }

        /**
         * True if the node is one of the siblings collected at construction.
         */
        public boolean hasNode(DescriptorTreeNode node) {
            return hashMap.containsValue(node);
        }


        /**
         * For a hierarchical node, this casts the sample's stored result to this type, so the
         * sample must hold a ConnectedQuantificationFunctionResult for that node. It returns the
         * selected sibling, or null when the node is not resolved. For a non-hierarchical node it
         * returns the node itself when self is true, and null otherwise.
         */
        public static DescriptorTreeNode getHierarchyNode(DescriptorTreeNode node, Sample sample, boolean self) {
            if (ConnectedQuantificationFunctionResult.isHierarchical(node)) {
                ConnectedQuantificationFunctionResult result = (ConnectedQuantificationFunctionResult) sample.getFunctionResult(node.getUid());
                if (result != null) {
                    DescriptorTreeNode selectedNode = result.getClassificationNode();
                    if (selectedNode != null) {
                        return selectedNode;
                    }
                }
                return null;
            } else if (self) {
                return node;
            }
            return null;
        }

        /**
         * Three conditions must all hold: the node runs a quantification descriptor, a parent
         * class is set (it may be empty), and the parent node exists and has a category factor.
         */
        public static boolean isHierarchical(FunctionTreeNode node) {
            if (node.getFunction() instanceof PlsPredQuantificationDescriptor) {
                PlsPredQuantificationDescriptor descriptor = (PlsPredQuantificationDescriptor) node.getFunction();

                if (descriptor.getConnectionClass() != null && node.getParent() != null
                        && node.getParent().getFactor() instanceof CategoryFactor) {
                    return true;
                }
            }
            return false;
        }
    }
}
