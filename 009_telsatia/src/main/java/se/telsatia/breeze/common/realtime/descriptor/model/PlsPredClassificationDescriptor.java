/*
 * Defines a PLS classification model step whose main output is a predicted class and whose second
 * output is a confidence value. The constructor fixes the output order: the base class adds
 * "value" as output 0, and this class adds "confidence" as output 1. Display code branches on that
 * index: output 0 shows class names, category colour boxes and a classification thumbnail, while
 * output 1 shows the confidence factor and a quantification thumbnail. PixelClassification turns
 * per-pixel class predictions into one class for an object by adding up weighted pixel votes and
 * picking the largest total.
 */
package se.telsatia.breeze.common.realtime.descriptor.model;

import java.awt.Graphics;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse.ModelType;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyList;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor;
import se.telsatia.breeze.common.realtime.RtFramesAndRefs;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.parameter.AddParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.AddParameter.AddNodeList;
import se.telsatia.breeze.common.realtime.descriptor.parameter.BooleanParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.EnumParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.ParentClassParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TextParameter;
import se.telsatia.breeze.common.realtime.frame.RtFrameStackList;
import se.telsatia.breeze.common.util.CustomRenderingDescriptor;
import se.telsatia.breeze.common.util.image.RtSpatialObject;
import se.telsatia.breeze.entry.sample.Sample;

public class PlsPredClassificationDescriptor extends PlsPredDescriptor implements
        CustomRenderingDescriptor,
        ThumbnailDescriptor.ThumbnailQuantificationDescriptor,
        ConnectionDescriptor,
        PlsPredDescriptor.TableRetrainDescriptor,
        AddParameter.AddFunctionInterface {

    /**
     * User settings, registered in the constructor. Overridden methods read them: isCalculatePixel
     * reads the pixel flag and getConnectionClass reads the parent class.
     */
    private final ClassifyObjectOrPixelsParameter typeParameter;
    private final BooleanParameter calcPixelParameter;
    private final TextParameter weightParameter;
    private final ParentClassParameter parentClassParameter;

    public static class Info extends AbstractDescriptorInfo {
        @Override
        public String getImageIcon() {
            return "classification";
        }

        @Override
        public AbstractBreezeFunction createFunction() {
            return new PlsPredClassificationDescriptor(this);
        }

        @Override
        public String toString() {
            return "PlsClassification";
        }

        @Override
        public String getDescription() {
            return "Classification of categories";
        }

        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Model;
        }

        @Override
        public String getHelp() {
            return "classification-of-categories";
        }

        @Override
        public List<String> getKeywords() {
            return Arrays.asList("plsda", "machinelearning", "onnx");
        }
    }

    /**
     * Output 0 ("value") comes from the super constructor, so "confidence" added here becomes
     * output 1. getFactor, getNodeString and getThumbType all rely on that numbering.
     */
    public PlsPredClassificationDescriptor(AbstractDescriptorInfo info) {
        super(info);
        addOutput("confidence");

        addParameter(this.typeParameter = new ClassifyObjectOrPixelsParameter());

        addParameter(this.weightParameter = new TextParameter("weight", "Weights",
                "2;5;10", "Factor weights from border"));
        // Weights matter only in pixel-majority mode, so the field is hidden while the type
        // parameter is in object mode.
        this.weightParameter.setVisible(() -> !typeParameter.isObject());

        addParameter(this.calcPixelParameter = new BooleanParameter("pixel", "Pixel prediction",
                "Predict each individual pixel and show thumbnail", true));

        addParameter(this.parentClassParameter = new ParentClassParameter());
        addParameter(new AddParameter(this, "Show Train/Test column in table", true, null));
    }

    /**
     * Output 1 takes the first property factor of the analysis. If the analysis has no property
     * factors yet, a confidence factor is created first, so this index never returns a factor from
     * an empty list.
     */
    @Override
    public Factor getFactor(int index) {
        if (index == 1) {
            PropertyList list = getAnalyse().getPropertyFactors();

            if (list.size() == 0) {
                list.add(PropertyFactor.createConfidence());
            }
            return list.get(0);
        }
        return super.getFactor(index);
    }

    @Override
    public String getFactorUid(int index) {
        // Uses the factor's uid when one exists and falls back to the base lookup only when
        // getFactor returns null.
        Factor factor = getFactor(index);
        if (factor != null) {
            return factor.getUid();
        }
        return super.getFactorUid(index);
    }

    @Override
    public AddNodeList getAddNodes() {
        return new AddNodeList(TrainTestDescriptor.create(getNode()));
    }

    @Override
    public boolean support(AbstractBreezeFunction function) {
        return function instanceof TrainTestDescriptor;
    }

    @Override
    public String getConnectionClass() {
        return parentClassParameter.getConnectionClass();
    }

    @Override
    public ModelType getModelType() {
        return ModelType.Classification;
    }


    /**
     * The confidence output always gets a fixed label. Otherwise, when the node is a hierarchy
     * connection and a parent class is set, the class name replaces the default label. The node is
     * cast to DescriptorTreeNode, so callers must pass that type.
     */
    @Override
    public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType type) {
        if (index == 1) {
            return "Confidence";
        }
        String className = getConnectionClass();

        if (((DescriptorTreeNode) node).isHieararchyConnectionDescriptor()
                && className != null) {
            return className;
        }
        return super.getNodeString(node, index, type);
    }

    /**
     * For the class output, the float value is truncated to a class index and shown as that
     * class's name; for example, 2.0 looks up the class at index 2. An unknown index, or any other
     * output, falls back to the base formatting.
     */
    @Override
    public String getStringValue(float value, int output, int countDecimal) {
        Factor factor = getFactor(output);
        if (output == 0 && factor instanceof CategoryFactor) {
            CategoryFactor catFactor = (CategoryFactor) factor;
            CatClass cc = catFactor.getClassByValueIdx((int) value);
            if (cc != null) {
                return cc.getName();
            }
        }
        return super.getStringValue(value, output, countDecimal);
    }

    /**
     * Index 0 shows the class map. Every other index, which here means the confidence output, is
     * shown as a continuous quantification image.
     */
    @Override
    public ThumbType getThumbType(int index) {
        if (index == 0) {
            return ThumbType.ThumbClassification;
        } else {
            return ThumbType.ThumbQuantification;
        }
    }

    /**
     * Only the class column gets custom cell rendering.
     */
    @Override
    public boolean renderCellAt(int index) {
        return index == 0;
    }

    @Override
    public void renderCell(Sample sample, float value, Graphics g, int x, int y, int width) {
        Factor factor = getFactor(width);
        if (factor instanceof CategoryFactor) {
            CategoryFactor catFactor = (CategoryFactor) factor;
            CatClass cc = catFactor.getClassByValueIdx((int) value);
            CatClass.render(g, cc, x, y);
        }
    }

    /**
     * The main text keeps its value and adds a box coloured by the result's category. The
     * sub-string added below gets no colour box.
     */
    @Override
    public CustomRenderingDescriptor.RenderData getStringValueAndOptionalBoxColor(String valueString,
                                                                                 FunctionResult functionResult) {

        return new RenderData(valueString, Optional.of(FunctionResult.getCategoryColorHexString(functionResult)));
    }

    @Override
    public CustomRenderingDescriptor.RenderData getSubStringValueAndOptionalBoxColor(String subString,
                                                                                 FunctionResult functionResult) {
        return new RenderData(subString);
    }

    /**
     * The smoothing kernel is fixed at zero, so there is no smoothing setting for this step,
     * unlike the quantification variant.
     */
    @Override
    public int getSmooth() {
        return 0;
    }

    @Override
    public ResultType getResultType(int index) {
        return ResultType.ModelStatistics;
    }

    /**
     * Selects between classifying an object from its averaged spectrum and taking a majority vote
     * over its pixels. The enum constants give the stored values, and their descriptions give the
     * labels.
     */
    private static class ClassifyObjectOrPixelsParameter extends EnumParameter {
        private enum ObjectType {
            Object("Object average spectrum"),
            Pixels("Pixel class majority");

            private final String description;

            ObjectType(String description) {
                this.description = description;
            }

            @Override
            public String toString() {
                return description;
            }
        }

        public ClassifyObjectOrPixelsParameter() {
            super("type", "Classification type", "object",
                    "", ObjectType.values());
        }

        /**
         * Any stored value other than "Pixels" (compared case-insensitively) counts as object
         * mode. This includes the default "object".
         */
        public boolean isObject() {
            return !getValueStr().equalsIgnoreCase("Pixels");
        }
    }

    /**
     * Replaces the constant in the base class with the user's "Pixel prediction" choice.
     */
    @Override
    public boolean isCalculatePixel() {
        return calcPixelParameter.getValueBool();
    }

    /**
     * Adds up weighted votes per class over the pixels of one object. The totals are built once in
     * the constructor and then read by getMaxClass.
     */
    public static class PixelClassification {
        private final float[] classFactorSum;

        public PixelClassification(BasicAnalyse analyse, CategoryFactor factor, RtFramesAndRefs imageContainer,
                                   RtSpatialObject pixelGroup, float[] sums) {
            // Frame 0 of the model image holds the predicted class index for each pixel.
            RtFrameStackList.RealtimeFrameList modelImage = getModelFrames(analyse, imageContainer);

            // Sum the weights of each pixel per predicted class
            classFactorSum = new float[factor.getMaxSize()];
            // Each pixel adds sums[frame - 1] to the total of its predicted class. Frame numbers
            // past the end of sums are clamped to the last weight. For example, with sums {2, 5,
            // 10}, a pixel in frame 1 adds 2 and a pixel in frame 5 adds 10. The array is sized by
            // factor.getMaxSize(), so each class index read from the model image must be below
            // that size.
            int maxLast = sums.length - 1;
            pixelGroup.forEveryPixel((x, y, frame) ->
                    classFactorSum[(int) modelImage.getFrameValue(0, x, y)] += sums[
                            Math.min(frame - 1, maxLast)]);
        }

        protected RtFrameStackList.RealtimeFrameList getModelFrames(BasicAnalyse analyse,
                                                                    RtFramesAndRefs imageContainer) {
            return imageContainer.frames().getModelFrameList(analyse.getUid());
        }

        /**
         * Scans for the largest total using a strict comparison. On a tie the lowest class index
         * wins, and if no total is above zero the result is class 0. The index is returned as a
         * float.
         */
        public float getMaxClass() {
            // Get max pixel group
            float maxValue = 0;
            float maxClass = 0;
            for (int i = 0; i < classFactorSum.length; i++) {
                if (classFactorSum[i] > maxValue) {
                    maxValue = classFactorSum[i];
                    maxClass = i;
                }
            }
            return maxClass;
        }
    }


    /**
     * True only when the functions of both nodes are classification descriptors. Node order does
     * not matter.
     */
    public static boolean isHierarchy(FunctionTreeNode one, FunctionTreeNode two) {
        return one.getFunction() instanceof PlsPredClassificationDescriptor
                && two.getFunction() instanceof PlsPredClassificationDescriptor;
    }
}
