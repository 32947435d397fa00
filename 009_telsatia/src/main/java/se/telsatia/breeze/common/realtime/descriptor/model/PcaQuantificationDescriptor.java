/*
 * Defines an unsupervised PCA step whose outputs are principal component scores. Info supplies
 * icon, texts, license feature and group, and creates the descriptor. The constructor registers
 * the component count, transformations, a hidden analyse parameter and a smoothing parameter taken
 * from PlsPredQuantificationDescriptor. getAnalyse asks MembersSetting.createAnalyse for an
 * analyse named from the parameter hash. Its builder lambda adds one property factor per component
 * and a single "Pca" runtime model. getFactor, getAdditionalFactors and getNodeString then index
 * into those component factors: the first is the main output and the rest are additional factors.
 */
package se.telsatia.breeze.common.realtime.descriptor.model;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyList;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AdditionalFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TransformationParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.WorkflowAnalyseParameter;
import se.telsatia.breeze.common.realtime.unmixing.MembersSetting;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.map.register.RegInfo;

public class PcaQuantificationDescriptor extends AbstractDescriptor implements ThumbnailDescriptor.ThumbnailQuantificationDescriptor {
   /**
    * Read only by getSmooth and left out of the analyse name hash.
    */
   private final PlsPredQuantificationDescriptor.SmoothParameter smoothParameter;
   private WorkflowAnalyseParameter analyseParameter;
   private NumberParameter numComponentsParameter;
   private TransformationParameter transformationParameter;

   public static class Info extends AbstractDescriptorInfo {
      public Info() {
      }

      @Override
      public String getImageIcon() {
         return "pca";
      }

      @Override
      public AbstractBreezeFunction createFunction() {
         return new PcaQuantificationDescriptor(this);
      }

      @Override
      public String toString() {
         return "PcaQuantification";
      }

      @Override
      public String getShortDescription() {
         return "PCA model";
      }

      @Override
      public String getDescription() {
         return "Unsupervised pca model descriptor";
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
         return "pca-model";
      }
   }

   public PcaQuantificationDescriptor(Info info) {
      super(info);

      // The default of 3 components gives the factors PC 1, PC 2 and PC 3.
      addParameter(numComponentsParameter = new NumberParameter("components", "Number of components", 3.0, ""));
      addParameter(transformationParameter = new TransformationParameter());
      addParameter(analyseParameter = new WorkflowAnalyseParameter("analyse", BreezeMasterCache.getRtAnalyseListOrNull()));
      analyseParameter.setVisible(false);
      addParameter(smoothParameter = new PlsPredQuantificationDescriptor.SmoothParameter());
   }

   @Override
   public RtAnalyse getAnalyse() {
      return getOrCreateAnalyse(getNode());
   }

   /**
    * Index i returns component factor i, so valid indexes run from 0 to the component count minus
    * one.
    */
   @Override
   public Factor getFactor(int index) {
      return getAnalyse().getPropertyFactors().get(index);
   }

   @Override
   public List<ModelProperties.TransformationProperties> getTransformations() {
      return transformationParameter.getTransformations();
   }

   /**
    * Sums the study, parameter and model method hashes so that a change yields a new "Pca_"
    * analyse name. The smoothing setting is left out, so changing it reuses the same analyse.
    */
   private int getParameterHashCode(String studyId) {
      int hashCode = StringHelper.hashCode(studyId);
      hashCode += StringHelper.hashCode(numComponentsParameter.getValueStr());
      hashCode += StringHelper.hashCode(transformationParameter.getValueStr());
      // Including getModelMethod keeps an overriding subclass from sharing an analyse name with
      // plain PCA when the other values match.
      hashCode += StringHelper.hashCode(getModelMethod().name());

      return hashCode;
   }

   public RtAnalyse getOrCreateAnalyse(FunctionTreeNode node) {
      String studyId = getStudyId();
      // The lambda receives the uid and builds the analyse with the method from getModelMethod, so
      // an override changes both the name and the analyse.
      return MembersSetting.createAnalyse(node, "Pca_" + getParameterHashCode(studyId), analyseParameter, (uid) -> {
         RtAnalyse analyse = new RtAnalyse(uid, "Pca", getModelMethod(), studyId);

         for (int i=0; i<numComponentsParameter.getValueInt(); i++) {
            // Display names count from 1 while ids count from 0: the first component is "PC 1"
            // with id "PcaComponent0".
            PropertyFactor cf = new PropertyFactor("PC " + (i + 1), "PcaComponent" + i, "");
            // Each component starts with the range -1 to 1 and has dynamic min/max switched on.
            cf.setMin(-1.0f);
            cf.setMax(1.0f);
            cf.setDynamicMinMax(true);
            analyse.getPropertyFactors().add(cf);
         }

         analyse.setObjectMethod(this);
         RtModelParameters model = new RtModelParameters();
         model.addModel(createRtModel(false));
         analyse.setModelParameters(model);

         return analyse;
      });
   }

   /**
    * Protected hook; the returned method is used both to build the analyse and in its name hash.
    */
   protected BasicAnalyse.ModelMethod getModelMethod() {
      return BasicAnalyse.ModelMethod.QuantificationPca;
   }

   /**
    * Produces a model named "Pca" with one "Base" module that holds the integer component count as
    * the scalar "components".
    */
   public RtModelParameters.RtModel createRtModel(boolean throwExceptionIfError) {
      RtModelParameters.RtModel rtModel = new RtModelParameters.RtModel("Pca");

      RtModelParameters.RtModuleSetupList modules = rtModel.getModules();

      RtModelParameters.RtModuleSetup rtBase = new RtModelParameters.RtModuleSetup("Base");
      rtBase.add(new RtModelParameters.RtParameterScalar("components", numComponentsParameter.getValueInt()));
      modules.add(rtBase);

      return rtModel;
   }

   @Override
   public List<AdditionalFactor> getAdditionalFactors() {
      // Components after the first become additional factors hidden in the tree; with 3
      // components, PC 2 and PC 3 are returned. With one or no component, or no analyse, the
      // result is null.
      RtAnalyse analyse = getAnalyse();
      if (analyse != null) {
         PropertyList factors = analyse.getPropertyFactors();
         if (factors.size() > 1) {
            ArrayList<AdditionalFactor> list = new ArrayList<>();
            for (int i=1; i<factors.size(); i++) {
               AdditionalFactor factor = new AdditionalFactor(factors.get(i));
               factor.setVisibleInTree(false);
               list.add(factor);
            }
            return list;
         }
      }
      return null;
   }

   @Override
   public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType textType) {
      // Table text names the component by index, so index 1 gives "PC 2"; other text types get
      // "PCA".
      if (textType.isTable()) {
         return "PC " + (index + 1);
      }
      return "PCA";
   }

   @Override
   public int getSmooth() {
      return smoothParameter.getSmooth();
   }

   @Override
   public ThumbnailDescriptor.ThumbType getThumbType(int index) {
      return ThumbnailDescriptor.ThumbType.ThumbQuantification;
   }

   @Override
   public boolean hasResult(int index) {
      // Reports no result for any index, though a quantification thumbnail is offered.
      return false;
   }

   @Override
   public boolean hasThumbnail(int index) {
      return true;
   }
}
