/*
 * Shows a model data value, Ycalc or Ycalc CV, for one measurement as a descriptor. The descriptor
 * holds a class parameter, shown only when its first factor is a category factor, plus the data
 * choice; getNodeString combines them into the node label. ModelDataFunctionResult computes its
 * value on demand from the analyse's base model. It finds the selected matrix, locates the
 * measurement's rows by name and averages the chosen variable over the training indices. Whenever
 * a step finds nothing it returns NaN, which getStringValue and getStringValueWithUnit show as an
 * empty string.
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
   private ModelDataParameter modelDataParameter;
   private AnalyseFactorClassParameter classParamter;

   public ModelDataDescriptor(AbstractBreezeFunctionInfo functionInfo) {
      super(functionInfo);

      addParameter(classParamter = new AnalyseFactorClassParameter("class", this));
      // The supplier is evaluated for visibility, so the class choice appears only while factor 0
      // is a CategoryFactor.
      classParamter.setVisible(() -> getFactor(0) instanceof CategoryFactor);
      addParameter(modelDataParameter = new ModelDataParameter());

      addOutput("value");
   }

   @Override
   public List<BasicAnalyse.ModelType> getModelTypes() {
      return Arrays.asList(BasicAnalyse.ModelType.Quantification, BasicAnalyse.ModelType.Classification);
   }

   @Override
   public BasicAnalyse.ModelType getModelType() {
      return null;
   }

   @Override
   public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType textType) {
      // dataName is the string form of the selected option object. A chosen class name is appended
      // for a category factor, otherwise the factor's name, and with no factor the data name
      // stands alone.
      String dataName = modelDataParameter.getValueObj().toString();
      Factor factor = getFactor(0);
      if (factor instanceof CategoryFactor) {
         CatClass catClass = classParamter.getCatClass();
         if (catClass != null) {
            return dataName + " (" + catClass.getName() + ")";
         }
      }
      if (factor != null) {
         return dataName + " (" + factor.getName() + ")";
      }
      return dataName;
   }

   @Override
   public String getStringValue(float value, int index, int style) {
      // NaN marks "no value" from ModelDataFunctionResult.getValue and is shown as an empty string
      // rather than formatted.
      if (Float.isNaN(value)) {
         return "";
      }
      return super.getStringValue(value, index, style);
   }

   public static class ModelDataParameter extends OptionParameter {
      public ModelDataParameter() {
         // getValue uses the selected option string as the matrix name looked up in the base
         // model; a name with no matching matrix yields NaN.
         super("data", "Data", "ycalc", "");
         add(new Option("ycalc", "Ycalc"));
         add(new Option("ycalccv", "Ycalc CV"));
      }
   }

   @Override
   public List<AdditionalFactor> getAdditionalFactors() {
      return super.getAdditionalFactors();
   }

   public static class Info extends AbstractDescriptorInfo {
      public Info() {
      }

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
         return "model-data";
      }
   }

   public static class ModelDataFunctionResult extends FunctionResult {
      private final BasicSample sample;

      /**
       * Starts with a stored value of 0. The XML constructor instead leaves the stored value to
       * FunctionResult.
       */
      public ModelDataFunctionResult(DescriptorTreeNode node, Sample sample) {
         super(node);
         this.sample = sample;
         setValue(0.0f);
      }

      public ModelDataFunctionResult(DescriptorTreeNode node, Node xmlValueNode, Sample sample) {
         super(node, xmlValueNode);
         this.sample = sample;
      }

      @Override
      public String getStringValueWithUnit() {
         // Tests the stored value field, not the value computed by getValue.
         if (Float.isNaN(value)) {
            return "";
         }
         return super.getStringValueWithUnit();
      }

      @Override
      public float getValue() {
         // Only an Analyse instance yields a value; any other BasicAnalyse gives NaN.
         BasicAnalyse basicAnalyse = getAnalyse();
         if (basicAnalyse instanceof Analyse) {
            Analyse analyse = (Analyse) basicAnalyse;

            ModelDataDescriptor function = (ModelDataDescriptor) getNode().getFunction();
            AbstractModel model = analyse.getBaseModel(ProgressManager.createEmpty());

            // Training indices for this sample; an empty list gives NaN.
            List<Integer> train = analyse.sampleIndex(sample).train();
            int size = train.size();
            if (size > 0) {
               String dataName = function.modelDataParameter.getValueStr();

               // Column of the data matrix to read, found by getVariable. A negative index, as for
               // a class not in the factor, ends with NaN.
               int variable = getVariable(analyse, function.getFactor(0), function.classParamter.getCatClass());
               if (variable < 0) {
                  return Float.NaN;
               }

               MatrixContainer data = (MatrixContainer) model.getMatrixByName(dataName);
               if (data != null) {
                  String name = sample.measurement().getName();

                  // Rows are matched on the "Measurement" column. The first row equal to the
                  // sample's measurement name is the start offset, and a match returns from this
                  // loop whether or not any value is found.
                  InnerColumnString nameColumn = (InnerColumnString) data.getRowDescription().getInnerColumnByName("Measurement");
                  if (nameColumn != null) {
                     for (int measurementIndex = 0; measurementIndex < nameColumn.getSize(); measurementIndex++) {
                        if (nameColumn.getValue(measurementIndex).equals(name)) {
                           DenseMatrix matrix = data.getLastMatrix();
                           if (matrix != null) {
                              float sum = 0.0f;
                              int number = 0;
                              for (int i = 0; i < size; i++) {
                                 // Each row is the offset plus a training index, mapped through
                                 // getNrefOrig; mapped rows outside 0 to numRows-1 are skipped.
                                 // Example: a measurement at row 4 with training [0, 2] reads the
                                 // rows mapped from 4 and 6, and values 1.0 and 3.0 average to
                                 // 2.0.
                                 int obs = measurementIndex + train.get(i);
                                 int obsOrig = data.getNrefOrig(obs);
                                 if (obsOrig >= 0 && obsOrig < matrix.numRows()) {
                                    sum += (float) matrix.get(obsOrig, variable);
                                    number++;
                                 }
                              }
                              if (number > 0) {
                                 return sum / (float) number;
                              }
                           }
                           return Float.NaN;
                        }
                     }
                  }
               }
            }
         }
         return Float.NaN;
      }

      /**
       * For a category factor the column is the class's position in getRealClasses; otherwise it
       * is the factor's position among the analyse's property factors. indexOf gives -1 when
       * absent.
       */
      private int getVariable(Analyse analyse, Factor factor, CatClass catClass) {
         if (factor instanceof CategoryFactor) {
            CategoryFactor cf = (CategoryFactor) factor;
            return cf.getRealClasses().indexOf(catClass);
         } else {
            return analyse.getPropertyFactors().indexOf(factor);
         }
      }
   }
}
