/*
 * Describes a PCA model node. The constructor registers its settings as parameters.
 * getOrCreateAnalyse then turns the component count, the transformations and the node uid into an
 * RtAnalyse, obtained through MembersSetting.createAnalyse under a key derived from those
 * settings. The analysis's property factors are the principal components. The context menu edits
 * the component count and then runs the caller's rebuild callback. Smoothing is delegated to the
 * median-filter option shared with the PLS descriptor.
 */
package se.telsatia.breeze.common.realtime.descriptor.model;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyList;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AdditionalFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TransformationParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.WorkflowAnalyseParameter;
import se.telsatia.breeze.common.realtime.unmixing.MembersSetting;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeActionListener;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.RegisterKeyManager;

public class PcaQuantificationDescriptor extends AbstractDescriptor implements ThumbnailDescriptor.ThumbnailQuantificationDescriptor {
    /**
     * Passed as the version argument to each RtAnalyse built in getOrCreateAnalyse.
     */
    private final String version = "1";
    private final PlsPredQuantificationDescriptor.SmoothParameter smoothParameter;
    private final WorkflowAnalyseParameter analyseParameter;
    private final NumberParameter numComponentsParameter;
    private final TransformationParameter transformationParameter ;
    public static class Info extends AbstractDescriptorInfo {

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
            return RegInfo.isRecordFeature() && !RegInfo.isApplicationFeature() ? AbstractCardInfo.GroupType.Recorder : AbstractCardInfo.GroupType.Model;
        }

        @Override
        public String getHelp() {
            return "pca-model";
        }

    }

    public PcaQuantificationDescriptor(AbstractBreezeFunctionInfo info) {
        super(info);
        // Defaults to 3. It is read as an int both when building the property factors and when
        // writing the "components" scalar in createRtModel.
        addParameter(numComponentsParameter = new NumberParameter("components", "Number of components", 3.0,""));
        // Only added under a development license. It is not kept in a field and is not part of
        // getParameterHashCode, so changing it does not change the analysis key.
        if (RegisterKeyManager.usingTelsatiaDevelopmentLicense()) {
            addParameter(new NumberParameter("maxPoints", "Max training points", 0.0,""));
        }
        addParameter(transformationParameter = new TransformationParameter());
        addParameter(analyseParameter = new WorkflowAnalyseParameter("analyse", BreezeMasterCache.getRtAnalyseListOrNull()));
        // Hidden from the user, but still handed to MembersSetting.createAnalyse on every lookup.
        analyseParameter.setVisible(false);
        addParameter(smoothParameter = new PlsPredQuantificationDescriptor.SmoothParameter());
    }

    @Override
    public RtAnalyse getAnalyse() {
        // Always resolves through this descriptor's own node, so every caller gets the analysis
        // keyed by this node's uid and current settings.
        return getOrCreateAnalyse(getNode());
    }

    @Override
    public Factor getFactor(int index) {
        // Index i maps to the factor labelled "PC i+1", in the order the factors were added in
        // getOrCreateAnalyse.
        return getAnalyse().getPropertyFactors().get(index);
    }

    public TransformationParameter getTransformationParameter() {
        return transformationParameter;
    }
    @Override
    public List<ModelProperties.TransformationProperties> getTransformations(){
        return this.transformationParameter.getTransformations();
    }

    public NumberParameter getNumComponentsParameter() {
        return numComponentsParameter;
    }

    /**
     * Sums the uid hash, the combined hash of the component and transformation parameters, and the
     * hash of the model method name. Integer addition wraps on overflow and the sum may be
     * negative, which gives keys like "Pca_-42". A subclass that overrides getModelMethod
     * therefore gets different keys.
     */
    private int getParameterHashCode(String s) {
        return StringHelper.hashCode(s) + FunctionParameter.hashCode(numComponentsParameter, transformationParameter) + StringHelper.hashCode(getModelMethod().name());
    }

    public RtAnalyse getOrCreateAnalyse(FunctionTreeNodeWithId node) {
        final String uid = node.getUid();
        // The lambda receives the parent supplied by MembersSetting and builds a fresh analysis.
        // It reads numComponentsParameter at the time it runs.
        return MembersSetting.createAnalyse(node, "Pca_" + getParameterHashCode(uid), analyseParameter, (parent) -> {
            final RtAnalyse analyse = new RtAnalyse(parent, "Pca", getModelMethod(), uid, version);

            // With 3 components this adds "PC 1", "PC 2" and "PC 3" with ids "PcaComponent0" to
            // "PcaComponent2". The display names count from 1, while the ids count from 0.
            for (int i = 0; i < numComponentsParameter.getValueInt(); i++) {
                final PropertyFactor propertyFactor = new PropertyFactor("PC " + (i + 1), "PcaComponent" + i, "");
                // Starts each component at the range -1 to 1. Dynamic min/max is switched on so
                // that range can follow the data.
                propertyFactor.setMin(-1f);
                propertyFactor.setMax(1f);
                propertyFactor.setDynamicMinMax(true);
                analyse.getPropertyFactors().add(propertyFactor);
            }

            analyse.setObjectMethod(this);

            final RtModelParameters parameters = new RtModelParameters();
            // The model parameters carry a single "Pca" model holding the same component count
            // used above.
            RtModelParameters.RtModel model = createRtModel(false);
            parameters.addModel(model);
            analyse.setModelParameters(parameters);

            return analyse;
        });
    }

    protected BasicAnalyse.ModelMethod getModelMethod() {
        return BasicAnalyse.ModelMethod.QuantificationPca;
    }

    /**
     * Builds a model named "Pca" with one "Base" module whose only entry is the "components"
     * scalar taken from the current parameter value.
     */
    public RtModelParameters.RtModel createRtModel(boolean displayOnly) {
        RtModelParameters.RtModel model = new RtModelParameters.RtModel("Pca");
        RtModelParameters.RtModuleSetupList modules = model.getModules();

        RtModelParameters.RtModuleSetup setupBase = new RtModelParameters.RtModuleSetup("Base");

        setupBase.add(new RtModelParameters.RtParameterScalar("components", numComponentsParameter.getValueInt()));

        modules.add(setupBase);

        return model;
    }

    @Override
    public List<AdditionalFactor> getAdditionalFactors() {
        // Returns every component except the first, hidden in the tree. With 3 components that
        // gives PC 2 and PC 3. It returns null, not an empty list, when there is no analysis or
        // only one component.
        RtAnalyse analyse = getAnalyse();
        if (analyse != null) {
            PropertyList factors = analyse.getPropertyFactors();
            if (factors.size() > 1) {
                List<AdditionalFactor> list = new ArrayList<>();
                for (int i = 1; i < factors.size(); i++) {
                    final AdditionalFactor additionalFactor = new AdditionalFactor(factors.get(i));
                    additionalFactor.setVisibleInTree(false);
                    list.add(additionalFactor);
                }
                return list;
            }
        }
        return null;
    }

    @Override
    public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType type) {
        // Table text numbers components from 1, so index 0 shows "PC 1". All other text types show
        // "PCA".
        if (type.isTable()) {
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
    public AbstractBreezeFunction.ResultType getResultType(int index) {
        return AbstractBreezeFunction.ResultType.None;
    }

    @Override
    public boolean hasThumbnail(int index) {
        return true;
    }

    public void addPopupMenu(BreezeFrame parent, BreezeContextMenu menu, Runnable rebuild) {
        // The component count is taken from the current analysis's factors when the menu is built.
        // All three actions compare against this snapshot.
        final int currentPkt = getAnalyse().getPropertyFactors().size();

        menu.addSubMenu("Components", subMenu -> {
            subMenu.addButtonCloseClick("Add", () -> {
                setComponents(rebuild, currentPkt, currentPkt + 1);
            }, "explore/exposure_plus_1");
            subMenu.addButtonCloseClick("Remove", () -> {
                setComponents(rebuild, currentPkt, currentPkt - 1);
            }, "explore/exposure_neg_1");
            subMenu.addButtonCloseClick("Set (" + currentPkt + ")", () -> {
                // The value typed in the dialog reaches setComponents through x.getInt().
                BreezeActionListener l = (x) -> setComponents(rebuild, currentPkt, x.getInt());
                BreezeOptionDialog.showDialog(parent, AbstractBreezeDialog.MessageType.INPUT_OPTION.createConfig()
                        .setColor(BreezeType.Analyse.getColor()).setTitle("Set components").setText("Set number of components")
                        .setInputObject(String.valueOf(currentPkt)).setActionListener(l));
            }, "explore/edit");
        });

    }

    private void setComponents(Runnable rebuild, int oldPkt, int newPkt) {
        // Counts below 1 are ignored, as is the unchanged count. For example, Remove with one
        // component asks for 0 and does nothing. Only an accepted change updates the parameter and
        // runs rebuild.
        if (newPkt > 0 && newPkt != oldPkt) {
            getNumComponentsParameter().setValue(newPkt);
            rebuild.run();
        }
    }
}
