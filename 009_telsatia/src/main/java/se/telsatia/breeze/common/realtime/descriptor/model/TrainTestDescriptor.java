/*
 * Defines a hidden model descriptor whose per-sample value is the sample's train/test inclusion,
 * read from the analyse chosen in its single "analyse" parameter. The constructor builds a private
 * three-class category factor (None, AllTrain, AllTest), and display, string conversion and cell
 * rendering all resolve values against it. The nested Info class is the factory the function tree
 * uses: create() builds a node through it, points the analyse parameter at a given model node and
 * wraps it as an AddParameter.AddNode. TrainTestFunctionResult does not keep a value; it asks the
 * analyse for the sample's inclusion each time getValue is called.
 */
package se.telsatia.breeze.common.realtime.descriptor.model;

import java.awt.Graphics;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionHelper;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.parameter.AddParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.IDParameter;
import se.telsatia.breeze.common.util.CustomRenderingDescriptor;
import se.telsatia.breeze.common.util.UniqueUID;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.AnalyseSample;
import se.telsatia.breeze.entry.sample.Sample;

public class TrainTestDescriptor extends AbstractDescriptor implements CustomRenderingDescriptor, PlsPredDescriptor.TableRetrainDescriptor {

    private final IDParameter.IDAnalyseParameter analyseParameter;
    private final CategoryFactor trainTestCategory;

    public TrainTestDescriptor(AbstractBreezeFunctionInfo info) {
        super(info);
        // The factor gets a fresh unique id for each descriptor, so two descriptors never share
        // one factor instance.
        trainTestCategory = new CategoryFactor("TrainTest", UniqueUID.getUniqueId());
        // The order of this list fixes each class's position in the factor, and getStringValue
        // relies on that position: index 0 is None, 1 is AllTrain, 2 is AllTest.
        for ( AnalyseSample.SampleIncluded si :  List.of(
                AnalyseSample.SampleIncluded.None,
                AnalyseSample.SampleIncluded.AllTrain,
                AnalyseSample.SampleIncluded.AllTest) ) {
            trainTestCategory.addClass(si.format(), si.color());
        }

        // The field is assigned inside the call so the same parameter object is both registered
        // and kept for direct lookups.
        addParameter(analyseParameter = new IDParameter.IDAnalyseParameter("analyse", "Analyse", ""));
        addOutput("value");
    }

    @Override
    public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType shape) {
        // When no analyse node is selected, the label falls back to the plain "Train/Test".
        FunctionTreeNodeWithId id = analyseParameter.getNode(node);
        if (id != null) {
            return "Train/Test (" + id.getAliasOrNodeString() + ")";
        }
        return "Train/Test";
    }

    @Override
    public String getStringValue(float value, int index, int sampleOffset) {
        // The float is truncated to an int and used as a list position, so 2.0 or 2.7 both give
        // the third class added, AllTest's formatted name. A value outside 0 to 2 throws from the
        // list lookup.
        return trainTestCategory.getClasses().get((int) value).getName();
    }

    public IDParameter.IDAnalyseParameter getAnalyseParameter() {
        return analyseParameter;
    }
    @Override
    public BasicAnalyse getAnalyse() {
        // Resolves the analyse from this descriptor's own node, so it is only available once the
        // descriptor is attached to a node.
        return analyseParameter.getAnalyse(getNode());
    }

    @Override
    public Factor getFactor(int index) {
        return trainTestCategory;
    }

    /**
     * Always hidden, whatever the index.
     */
    @Override
    public boolean isVisible(int index) {
        return false;
    }

    @Override
    public boolean renderCellAt(int valueIndex) {
        return true;
    }

    @Override
    public void renderCell(Sample sample, float value, Graphics g, int width, int height, int valueIndex) {
        // A value of 0 or below draws nothing, leaving the cell empty; positive values are looked
        // up with getClassByValueIdx and drawn with that class's rendering.
        if (value > 0) {
            CategoryFactor categoryFactor = (CategoryFactor)getFactor(valueIndex);
            if (categoryFactor != null) {
                CatClass catClass = categoryFactor.getClassByValueIdx((int) value);
                CatClass.render(g, catClass, width, height);
            }
        }
    }

    @Override
    public RenderData getStringValueAndOptionalBoxColor(String stringValue, FunctionResult result) {
        // The box colour always comes from the result's category colour, wrapped in Optional.of.
        return new RenderData(stringValue, Optional.of(FunctionResult.getCategoryColorHexString(result)));
    }

    @Override
    public AbstractBreezeFunction.ResultType getResultType(int index) {
        // Reported as numeric because the value is the float inclusion code, even though it is
        // shown as a category.
        return AbstractBreezeFunction.ResultType.Numeric;
    }

    public static class Info extends AbstractDescriptorInfo {

        @Override
        public String getImageIcon() {
            return "traintest";
        }

        @Override
        public AbstractBreezeFunction createFunction() {
            return new TrainTestDescriptor(this);
        }

        @Override
        public String toString() {
            return "TrainTest";
        }

        @Override
        public String getDescription() {
            return "Train test";
        }

        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Model;
        }

        @Override
        public String getHelp() {
            return "traintest";
        }

        @Override
        public List<String> getKeywords() {
            return Arrays.asList("train", "test");
        }

        @Override
        public boolean isVisibleInList() {
            // Kept out of the normal function list; instances are made through create() instead.
            return false;
        }
    }

    /**
     * The returned AddNode's included flag is true when modelNodeWithId already has a child whose
     * alias or simple node string equals the new descriptor's, so an existing Train/Test
     * descriptor shows as already ticked.
     */
    public static AddParameter.AddNode create(FunctionTreeNode modelNodeWithId) {
        DescriptorTreeNode descriptor = (DescriptorTreeNode) FunctionHelper.createNew(new Info());
        // The cast holds because Info.createFunction always returns a TrainTestDescriptor.
        TrainTestDescriptor f = (TrainTestDescriptor) descriptor.getFunction();
        f.getAnalyseParameter().setValue(modelNodeWithId); // Set default the analyse that belongs to the table.
        return new AddParameter.AddNode(descriptor, modelNodeWithId);
    }


    public static class TrainTestFunctionResult extends FunctionResult {
        private final BasicSample sample;

        public TrainTestFunctionResult(DescriptorTreeNode node, Sample sample) {
            super(node);
            this.sample = sample;
            // A freshly made result starts at 0; the XML constructor instead keeps whatever the
            // superclass restored.
            setValue((float)0.0);
        }

        public TrainTestFunctionResult(DescriptorTreeNode node, Node xmlNode, Sample sample) {
            super(node, xmlNode);
            this.sample = sample;
        }


        @Override
        public String getStringValueWithUnit() {
            return super.getStringValueWithUnit();
        }

        @Override
        public float getValue() {
            // The stored value is ignored here: each call recomputes the inclusion type from the
            // current analyse, so it follows later changes to the analyse's train/test split.
            BasicAnalyse analyse = getAnalyse();
            if (analyse != null) {
                // The analyse is cast to Analyse, so a BasicAnalyse of another type throws
                // ClassCastException. The float is whatever type() returns for this sample's
                // inclusion.
                return (float) ((Analyse) analyse).sampleIncluded(sample).type();
            }
            // With no analyse the result reads as 0.
            return 0;
        }
    }


}
