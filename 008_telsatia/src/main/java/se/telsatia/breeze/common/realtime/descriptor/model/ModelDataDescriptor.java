/*
 * Reports a per-sample value read back from one of a model's stored matrices, either "ycalc" or
 * "ycalccv", for a single response column. ModelDataFunctionResult.getValue finds the sample's
 * analysis, that analysis's base model and the sample's training row indexes. It then locates the
 * sample's measurement in the matrix row description, maps each training row through getNrefOrig
 * and averages the chosen column. Whenever no value can be produced the result is NaN, which both
 * the result and the descriptor display as an empty string. getValue reads the descriptor's class
 * and data parameters back through the node's function, and the node label combines the data
 * option with the class or factor name.
 */
package se.telsatia.breeze.common.realtime.descriptor.model;

import java.util.Arrays;
import java.util.List;

import no.uib.cipr.matrix.DenseMatrix;

import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AdditionalFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.AbstractModelDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.AnalyseFactorClassParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.OptionParameter;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.matrix.MatrixContainer;
import se.telsatia.map.model.AbstractModel;

public class ModelDataDescriptor extends AbstractModelDescriptor {

    public static class Info extends AbstractDescriptorInfo {
        @Override
        public String getImageIcon() {
            return "modeldata";
        }

        @Override
        public AbstractBreezeFunction createFunction() {
            return new ModelDataDescriptor(this);
        }

        @Override
        public String toString() {
            return "ModelData";
        }

        @Override
        public String getDescription() {
            return "Model data (Ycalc, Ycalc CV)";
        }

        @Override
        public String getHelp() {
            return "model-data-descriptor";
        }
    }

    /**
     * The option keys are the names passed to getMatrixByName in getValue.
     */
    public static class ModelDataParameter extends OptionParameter {
        public ModelDataParameter() {
            super("data", "Data", "ycalc", "");
            add(new Option("ycalc", "Ycalc"));
            add(new Option("ycalccv", "Ycalc CV"));
        }
    }

    /**
     * Bound to one sample, whose measurement name and training rows choose which matrix rows are
     * averaged.
     */
    public static class ModelDataFunctionResult extends FunctionResult {
        private final BasicSample sample;

        public ModelDataFunctionResult(DescriptorTreeNode node, Sample sample) {
            super(node);
            this.sample = sample;
            // A new result starts at 0, whereas the XML constructor leaves the value to the base
            // class.
            setValue(0f);
        }

        public ModelDataFunctionResult(DescriptorTreeNode node, Node xmlNode, Sample sample) {
            super(node, xmlNode);
            this.sample = sample;
        }

        @Override
        public String getStringValueWithUnit() {
            // NaN, the value getValue gives when nothing can be computed, is shown as an empty
            // string instead of a number.
            if (Float.isNaN(value)) {
                return "";
            }
            return super.getStringValueWithUnit();
        }

        @Override
        public float getValue() {
            // Only an Analyse can supply the base model and sample indexes, so any other analysis
            // type gives NaN. The cast on the next line relies on the node's function being a
            // ModelDataDescriptor.
            if (this.getAnalyse() instanceof Analyse analyse) {
                ModelDataDescriptor function = (ModelDataDescriptor) getNode().getFunction();
                AbstractModel model = analyse.getBaseModel(ProgressManager.createEmpty());
                List<Integer> rowIndexes = analyse.sampleIndex(sample).train();
                int count = rowIndexes.size();
                // A sample with no training rows has nothing to average and falls through to NaN.
                if (count > 0) {
                    String name = function.modelDataParameter.getValueStr();
                    // The chosen column is the class's position among the real classes for a
                    // category factor, and the factor's position among the property factors
                    // otherwise. A result of -1 gives NaN.
                    int var = getVariable(analyse, function.getFactor(0), function.classParamter.getCatClass());
                    if (var < 0) {
                        return Float.NaN;
                    }
                    // A missing matrix under the selected name, or a missing "Measurement" column,
                    // also ends in NaN.
                    MatrixContainer ycCalcModel = (MatrixContainer) model.getMatrixByName(name);
                    if (ycCalcModel != null) {
                        String measurement = sample.measurement().getName();
                        InnerColumnString inner = ycCalcModel.getRowDescription().getInnerColumnByName("Measurement");
                        if (inner != null) {
                            // The first row whose measurement equals the sample's measurement
                            // becomes the base offset i, and training indexes are counted from
                            // that offset.
                            for (int i = 0; i < inner.getSize(); ++i) {
                                if (inner.getValue(i).equals(measurement)) {
                                    DenseMatrix yCalc = ycCalcModel.getLastMatrix();
                                    if (yCalc != null) {
                                        float sum = 0.f;
                                        int num = 0;
                                        for (int index : rowIndexes) {
                                            // For example, with the measurement at row 4 and
                                            // training indexes [0, 2], rows 4 and 6 are mapped
                                            // through getNrefOrig. Mapped indexes outside 0 to
                                            // numRows-1 are skipped, and if the two kept values
                                            // are 0.2 and 0.4 the result is 0.3.
                                            int origIndex = ycCalcModel.getNrefOrig(i + index);
                                            if (origIndex >= 0 && origIndex < yCalc.numRows()) {
                                                sum += (float) yCalc.get(origIndex, var);
                                                ++num;
                                            }
                                        }
                                        if (num > 0) {
                                            return sum / num;
                                        }
                                    }
                                    // Once a matching measurement row is found, later rows are not
                                    // checked. A missing last matrix, or no valid mapped rows,
                                    // gives NaN.
                                    return Float.NaN;
                                }
                            }
                        }
                    }
                }
            }
            return Float.NaN;
        }

        private int getVariable(Analyse analyse, Factor factor, CatClass catClass) {
            // List.indexOf returns -1 when the class or factor is not found, and getValue turns
            // that into NaN.
            if (factor instanceof CategoryFactor) {
                CategoryFactor categoryFactor = (CategoryFactor) factor;
                return categoryFactor.getRealClasses().indexOf(catClass);
            }
            return analyse.getPropertyFactors().indexOf(factor);
        }
    }

    /**
     * Both parameters are read by ModelDataFunctionResult through the node's function rather than
     * being passed in.
     */
    private ModelDataParameter modelDataParameter;
    private AnalyseFactorClassParameter classParamter;

    public ModelDataDescriptor(AbstractBreezeFunctionInfo functionInfo) {
        super(functionInfo);
        addParameter(classParamter = new AnalyseFactorClassParameter("class", this));
        // The class picker is shown only while the first factor is a category factor, the only
        // case in which getVariable uses the class.
        classParamter.setVisible(() -> getFactor(0) instanceof CategoryFactor);
        addParameter(modelDataParameter = new ModelDataParameter());
        // Declares the single "value" output that the function results fill.
        addOutput("value");
    }

    @Override
    public List<BasicAnalyse.ModelType> getModelTypes() {
        // Quantification and classification models are both accepted.
        return Arrays.asList(BasicAnalyse.ModelType.Quantification, BasicAnalyse.ModelType.Classification);
    }

    @Override
    public BasicAnalyse.ModelType getModelType() {
        return null;
    }

    @Override
    public String getNodeString(FunctionTreeNode node, int digits, FunctionTreeNode.TextType textType) {
        String name = modelDataParameter.getValueObj().toString();
        Factor factor = getFactor(0);
        if (factor instanceof CategoryFactor) {
            CatClass catClass = classParamter.getCatClass();
            if (catClass != null) {
                return name + " (" + catClass.getName() + ")";
            }
        }
        if (factor != null) {
            name += " (" + factor.getName() + ")";
        }
        return name;
    }

    @Override
    public String getStringValue(float val, int digits, int digits1) {
        // Matches ModelDataFunctionResult, so a NaN value is shown as blank everywhere.
        if (Float.isNaN(val)) {
            return "";
        }
        return super.getStringValue(val, digits, digits1);
    }

    @Override
    public List<AdditionalFactor> getAdditionalFactors() {
        return super.getAdditionalFactors();
    }

    @Override
    public AbstractBreezeFunction.ResultType getResultType(int index) {
        // Every output index reports model statistics.
        return AbstractBreezeFunction.ResultType.ModelStatistics;
    }
}
