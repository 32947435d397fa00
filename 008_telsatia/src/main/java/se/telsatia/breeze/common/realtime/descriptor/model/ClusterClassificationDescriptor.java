/*
 * Provides an unsupervised clustering descriptor whose cluster count, model choice and
 * transformations decide which analysis it uses. getAnalyse goes through getOrCreateAnalyse, which
 * passes MembersSetting.createAnalyse a name built from "Cluster_" plus a hash of the study id and
 * those parameters. It also passes a factory that builds an RtAnalyse with one category factor of
 * lettered classes and a single RtModel carrying the cluster count. getFactor returns that
 * analysis's category factor, so it depends on the same lookup. Info supplies the card metadata,
 * the license feature and a group that depends on RegInfo flags.
 */
package se.telsatia.breeze.common.realtime.descriptor.model;

import java.util.Arrays;
import java.util.List;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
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
    public static class Info extends AbstractDescriptorInfo {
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
            // The Recorder group applies only when the record feature is on and the application
            // feature is off. Every other combination gives Model.
            return RegInfo.isRecordFeature() && !RegInfo.isApplicationFeature() ? AbstractCardInfo.GroupType.Recorder : AbstractCardInfo.GroupType.Model;
        }

        @Override
        public String getHelp() {
            return "clustering";
        }

        @Override
        public List<String> getKeywords() {
            return Arrays.asList("gaussian", "clustering", "kmeans");
        }
    }

    /**
     * The option keys are "k-means" and "gmm", with "k-means" as the default. The choice reaches
     * the analysis only through the parameter hash, because createRtModel writes only the cluster
     * count.
     */
    public static class ModelParameter extends OptionParameter<OptionParameter.Option> {
        public ModelParameter() {
            super("model", "Model", "k-means", "Which clustering model to use");
            add(new Option("k-means", "K-Means"));
            add(new Option("gmm", "Gaussian Mixture Mode"));
        }
    }

    /**
     * Passed into every RtAnalyse that the factory builds.
     */
    private final String version = "1";
    private final WorkflowAnalyseParameter analyseParameter;
    private final NumberParameter clusterParameter;
    private final ModelParameter modelParameter;
    private final TransformationParameter transformationParameter;

    public ClusterClassificationDescriptor(ClusterClassificationDescriptor.Info functionInfo) {
        super(functionInfo);
        // The default is 3.0 clusters, and everywhere else the value is read back as an int
        // through getValueInt.
        addParameter(clusterParameter = new NumberParameter("cluster", "Number of cluster", 3.0, ""));
        addParameter(modelParameter = new ModelParameter());
        addParameter(transformationParameter = new TransformationParameter());
        // Seeded with the cached analysis list or null, and kept hidden. It is handed to
        // createAnalyse alongside the generated name.
        addParameter(analyseParameter = new WorkflowAnalyseParameter("analyse", BreezeMasterCache.getRtAnalyseListOrNull()));
        analyseParameter.setVisible(false);
    }

    @Override
    public RtAnalyse getAnalyse() {
        return getOrCreateAnalyse(getNode());
    }

    @Override
    public Factor<CategoryFactor> getFactor(int digits) {
        return getAnalyse().getCategoryFactor();
    }

    @Override
    public List<ModelProperties.TransformationProperties> getTransformations() {
        return transformationParameter.getTransformations();
    }

    /**
     * Adds the study id hash to a combined hash of the three parameters, so changing any of them,
     * or the study, gives a different name. Int addition wraps on overflow rather than failing.
     */
    private int getParameterHashCode(String studyId) {
        return StringHelper.hashCode(studyId) +
                FunctionParameter.hashCode(clusterParameter, modelParameter,
                        transformationParameter);
    }

    public RtAnalyse getOrCreateAnalyse(FunctionTreeNodeWithId node) {
        // Read once so that the name and the factory lambda use the same study id.
        String studyId = getStudyId();
        // The lambda receives a name from createAnalyse and builds a new analysis under it.
        return MembersSetting.createAnalyse(node, "Cluster_" + getParameterHashCode(studyId), analyseParameter, name -> {
            RtAnalyse analyse = new RtAnalyse(name, "Cluster", BasicAnalyse.ModelMethod.ClassificationCluster, studyId, version);
            CategoryFactor factor = CategoryFactor.withNoClass("Cluster", node.getIdDerivedHash());
            // Classes are named by letters counting up from 'A', so 3 clusters give A, B and C.
            // Past 26 the char arithmetic continues into non-letter characters, and a count of
            // zero or less adds no classes.
            for (int i = 0; i < clusterParameter.getValueInt(); ++i) {
                factor.addClass(String.valueOf((char) ('A' + i)));
            }
            analyse.getCategoryFactors().add(factor);
            // Links the analysis back to this descriptor.
            analyse.setObjectMethod(this);
            RtModelParameters modelParameters = new RtModelParameters();
            modelParameters.addModel(createRtModel());
            analyse.setModelParameters(modelParameters);
            return analyse;
        });
    }

    public RtModelParameters.RtModel createRtModel() {
        // Holds one "Base" module with a single scalar, "cluster", set to the current cluster
        // count as an int.
        RtModelParameters.RtModel rtModel = new RtModelParameters.RtModel("Cluster");
        RtModelParameters.RtModuleSetupList modules = rtModel.getModules();
        RtModelParameters.RtModuleSetup setup = new RtModelParameters.RtModuleSetup("Base");
        setup.add(new RtModelParameters.RtParameterScalar("cluster", clusterParameter.getValueInt()));
        modules.add(setup);
        return rtModel;
    }

    @Override
    public String getNodeString(FunctionTreeNode node, int digits, FunctionTreeNode.TextType textType) {
        // The label is fixed and ignores the node, the digits and the text type.
        return "Clustering";
    }

    @Override
    public ThumbType getThumbType(int index) {
        // Every index reports a classification thumbnail, hasThumbnail is always true, and the
        // result type is always None.
        return ThumbType.ThumbClassification;
    }

    @Override
    public AbstractBreezeFunction.ResultType getResultType(int index) {
        return AbstractBreezeFunction.ResultType.None;
    }

    @Override
    public boolean hasThumbnail(int index) {
        return true;
    }
}
