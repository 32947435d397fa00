/*
 * Defines an unsupervised clustering step in the function tree. The Info class supplies the step's
 * icon, texts, license feature and group, and creates the descriptor. The constructor registers
 * four parameters: cluster count, model choice, transformations and a hidden analyse parameter.
 * getAnalyse asks MembersSetting.createAnalyse for an analyse whose name comes from the study and
 * those parameter values. It passes a lambda that builds an RtAnalyse with one category factor of
 * lettered classes and a single "Cluster" runtime model. getFactor and the thumbnail methods then
 * expose that analyse's category factor.
 */
package se.telsatia.breeze.common.realtime.descriptor.model;

import java.util.List;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.OptionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TransformationParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.WorkflowAnalyseParameter;
import se.telsatia.breeze.common.realtime.unmixing.MembersSetting;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.map.register.RegInfo;

public class ClusterClassificationDescriptor extends AbstractDescriptor implements ThumbnailDescriptor {
   /**
    * Hidden parameter passed to MembersSetting.createAnalyse along with the generated analyse
    * name. At construction it receives the list from BreezeMasterCache.getRtAnalyseListOrNull.
    */
   private WorkflowAnalyseParameter analyseParameter;
   private NumberParameter clusterParameter;
   private ModelParameter modelParameter;
   private TransformationParameter transformationParameter;

   public static class Info extends AbstractDescriptorInfo {
      public Info() {
      }

      @Override
      public String getImageIcon() {
         return "cluster";
      }

      @Override
      public AbstractBreezeFunction createFunction() {
         return new ClusterClassificationDescriptor(this);
      }

      @Override
      public String toString() {
         return "ClusterClassification";
      }

      @Override
      public String getShortDescription() {
         return "Clustering";
      }

      @Override
      public String getDescription() {
         return "Unsupervised cluster classification descriptor";
      }

      @Override
      public RegInfo.LicenseFeature getLicenseFeature() {
         return RegInfo.LicenseFeature.Record;
      }

      @Override
      public AbstractCardInfo.GroupType getGroup() {
         return AbstractCardInfo.GroupType.Model;
      }

      @Override
      public String getHelp() {
         return "clustering";
      }
   }

   public ClusterClassificationDescriptor(Info info) {
      super(info);

      // The default of 3 clusters gives classes A, B and C when the analyse is built. The value
      // also feeds the analyse name hash through getValueStr.
      addParameter(clusterParameter = new NumberParameter("cluster", "Number of cluster", 3.0, ""));
      addParameter(modelParameter = new ModelParameter());
      addParameter(transformationParameter = new TransformationParameter());
      addParameter(analyseParameter = new WorkflowAnalyseParameter("analyse", BreezeMasterCache.getRtAnalyseListOrNull()));
      analyseParameter.setVisible(false);
   }

   @Override
   public RtAnalyse getAnalyse() {
      // Rebuilds the parameter-based name on every call. A changed cluster count, model or
      // transformation therefore asks createAnalyse for a differently named analyse.
      return getOrCreateAnalyse(getNode());
   }

   @Override
   public Factor getFactor(int index) {
      // The index is ignored, so every output of this descriptor maps to the analyse's single
      // category factor.
      return getAnalyse().getCategoryFactor();
   }

   @Override
   public List<ModelProperties.TransformationProperties> getTransformations() {
      return transformationParameter.getTransformations();
   }

   /**
    * Adds the hashes of the study id and of the cluster, model and transformation value strings;
    * the sum becomes the suffix after "Cluster_". The hidden analyse parameter does not
    * contribute.
    */
   private int getParameterHashCode(String studyId) {
      int hashCode = StringHelper.hashCode(studyId);
      hashCode += StringHelper.hashCode(clusterParameter.getValueStr());
      hashCode += StringHelper.hashCode(modelParameter.getValueStr());
      hashCode += StringHelper.hashCode(transformationParameter.getValueStr());

      return hashCode;
   }

   public RtAnalyse getOrCreateAnalyse(FunctionTreeNode node) {
      String studyId = getStudyId();
      // The name and study id are computed before the call. The lambda only receives the uid and
      // runs the build steps below.
      return MembersSetting.createAnalyse(node, "Cluster_" + getParameterHashCode(studyId), analyseParameter, (uid) -> {
         RtAnalyse analyse = new RtAnalyse(uid, "Cluster", BasicAnalyse.ModelMethod.ClassificationCluster, studyId);

         CategoryFactor factor = CategoryFactor.withNoClass("Cluster", "Cluster");
         // Class names count up from 'A': a cluster value of 4 gives A, B, C and D.
         for (int i=0; i<clusterParameter.getValueInt(); i++) {
            factor.addClass(String.valueOf((char)('A'+i)));
         }
         analyse.getCategoryFactors().add(factor);

         // Links the analyse back to this descriptor and attaches one runtime model built from the
         // current parameter values.
         analyse.setObjectMethod(this);
         RtModelParameters model = new RtModelParameters();
         model.addModel(createRtModel(false));
         analyse.setModelParameters(model);

         return analyse;
      });
   }

   /**
    * Produces a model named "Cluster" with one "Base" module that carries the integer cluster
    * count as the scalar "cluster".
    */
   public RtModelParameters.RtModel createRtModel(boolean throwExceptionIfError) {
      RtModelParameters.RtModel rtModel = new RtModelParameters.RtModel("Cluster");

      RtModelParameters.RtModuleSetupList modules = rtModel.getModules();

      RtModelParameters.RtModuleSetup rtBase = new RtModelParameters.RtModuleSetup("Base");
      rtBase.add(new RtModelParameters.RtParameterScalar("cluster", clusterParameter.getValueInt()));
      modules.add(rtBase);

      return rtModel;
   }

   @Override
   public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType textType) {
      return "Clustering";
   }

   @Override
   public ThumbType getThumbType(int index) {
      return ThumbType.ThumbClassification;
   }

   @Override
   public boolean hasResult(int index) {
      // Reports no result for any index while still offering a classification thumbnail.
      return false;
   }

   @Override
   public boolean hasThumbnail(int index) {
      return true;
   }

   public static class ModelParameter extends OptionParameter {
      public ModelParameter() {
         // The default is k-means. The selected option's string value is part of the analyse name
         // hash.
         super("model", "Model", "k-means", "Which clustering model to use");
         add(new Option("k-means", "K-Means"));
         add(new Option("gmm", "Gaussian Mixture Mode"));
      }
   }

}
