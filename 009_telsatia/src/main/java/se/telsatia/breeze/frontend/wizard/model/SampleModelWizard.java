/*
 * Builds the sample-model (PCA) wizard from five steps: measurement selection, wavelength
 * selection, model building, outlier handling and the finish options. On finish, finishLocal finds
 * this analysis's segmentation node in the workflow function tree, or creates one, and copies the
 * finish step's option values into its named parameters. It then saves the workflow and either
 * reprocesses all measurements or marks them as needing it, recomputes group descriptors and saves
 * the group. The nested Info describes the wizard card and creates the wizard.
 */
package se.telsatia.breeze.frontend.wizard.model;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionHelper;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.segmentation.model.AbstractModelSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.model.ModelSegmentation;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.SampleModel;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.util.PPModelInfo;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.pp.PPViewClass;
import se.telsatia.breeze.frontend.wizard.model.panel.SampleModelPanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.SampleOutlierPanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectMeasurementPanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectWavelengthPanelStep;

public class SampleModelWizard extends AbstractModelWizard {

    private final SampleModelFinishStep finishStep;

    public SampleModelWizard(BreezeProgress progress,
                             BreezeMainPanel breezeMainPanel,
                             PPViewClass ppviewClass,
                             Analyse analyse,
                             AbstractModelWizard.OnFinishWizardCallback callBack) {
        super(progress, breezeMainPanel, BreezeType.Analyse, ppviewClass, analyse, callBack);
        // The model field is cast to SampleModel for the selection, outlier and finish steps, so
        // this wizard needs a SampleModel from the base class; any other type makes the cast
        // throw.
        addWizardStep(new SelectMeasurementPanelStep(this, analyse, (SampleModel) model));
        addWizardStep(new SelectWavelengthPanelStep(this, analyse, (model)));
        addWizardStep(new SampleModelPanelStep(this, analyse, ppclass));
        addWizardStep(new SampleOutlierPanelStep(this, ppclass, (SampleModel) model));
        // Kept in a field because finishLocal reads the chosen options and the apply checkbox from
        // it after the last step.
        finishStep = new SampleModelFinishStep(analyse, ppclass, (SampleModel) model);
        addWizardStep(finishStep);
    }

    @Override
    protected void finishLocal(BreezeProgress progress) {
        progress.setInfoText("Applying model on record files");
        Group group = currentAnalyse.getFirstGroup();
        Workflow workflow = group.getParent();
        FunctionTreeNode root = workflow.getRoot();
        AbstractModelSegmentation segmentation = getSegmentation(root, currentAnalyse);
        // With no segmentation yet for this analysis, a new ModelSegmentation node is created and
        // its ports are rebuilt for the workflow before it is placed in the tree.
        if (segmentation == null) {
            SegmentationNode segmentationNode = (SegmentationNode) FunctionHelper.createNew(
                    new ModelSegmentation.Info());
            segmentation = (ModelSegmentation) segmentationNode.getFunction();
            segmentationNode.recreateSegmentationPorts(workflow);
            // The new node is chained under the default port of the last segmentation node when
            // that node is itself a model segmentation. Otherwise it is added directly under the
            // root.
            SegmentationNode lastSegmentationNode = SegmentationNode.getLastSegmentationNode(root);
            if (lastSegmentationNode != null && lastSegmentationNode.getDefaultPort() != null &&
                    (lastSegmentationNode.getFunction() instanceof AbstractModelSegmentation)) {
                lastSegmentationNode.getDefaultPort().addChild(segmentationNode);
            } else {
                root.addChild(segmentationNode);
            }
        }
        segmentation.setAnalyse(currentAnalyse);
        // The four option values are stored under the parameter names "minarea", "shrink",
        // "object" and "inverse". The separate choice is stored by its xmlName and inverse as
        // "true" or "false".
        segmentation.getParameterByName("minarea").setValue(finishStep.getMinArea());
        segmentation.getParameterByName("shrink").setValue(finishStep.getShrink());
        segmentation.getParameterByName("object").setValueStr(finishStep.getSeparate().xmlName());
        segmentation.getParameterByName("inverse").setValueStr(Boolean.toString(finishStep.isInverse()));
        // The workflow is saved before measurements are reprocessed, so the reprocessing works on
        // the updated tree.
        workflow.save();

        workflow.getVisualisationNode().setDefaultLevel(false);
        // The group's cached data sets are cleared before reprocessing and again after the
        // descriptors are recomputed, so neither step reads stale results.
        DataSetCache.clearRecursive(group);
        // Either reprocesses every measurement now, with progress shown, or only flags all of them
        // as needing the changes applied later.
        if (finishStep.applyCheckBox.isSelected()) {
            ApplyChanges.applyChanges(progress, workflow.getAllMeasurements());
        } else {
            workflow.setApplyChangesNeededOnAllMeasurements();
        }
        group.performGroupDescriptors();
        DataSetCache.clearRecursive(group);
        group.save();
    }


    /**
     * Searches the tree depth-first, checking each node before its children, and returns the first
     * AbstractModelSegmentation whose analyse uid equals this analysis's uid. Returns null if no
     * node matches.
     */
    public static AbstractModelSegmentation getSegmentation(FunctionTreeNode root, Analyse analyse) {
        if (root.getFunction() instanceof AbstractModelSegmentation) {
            AbstractModelSegmentation segmentation = (AbstractModelSegmentation) root.getFunction();
            if (analyse.getUid().equals(segmentation.getAnalyseUid())) {
                return segmentation;
            }
        }

        for (FunctionTreeNode node : root.getChildList()) {
            AbstractModelSegmentation segmentation = getSegmentation(node, analyse);
            if (segmentation != null) {
                return segmentation;
            }
        }
        return null;
    }

    /**
     * Card metadata for the PCA sample model: icon, Sample group, names, description and the
     * SamplePca method.
     */
    public static class Info extends PPModelInfo {
        @Override
        public String getImageIcon() {
            return "segmentanything";
        }

        @Override
        public String getHelp() {
            return "";
        }

        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Sample;
        }

        @Override
        public String getShortDescription() {
            return "Sample Model";
        }

        @Override
        public String getDescription() {
            return "Segmentation" + " to remove background and define samples (PCA)";
        }

        @Override
        public String getName() {
            return "Sample";
        }

        @Override
        public BasicAnalyse.ModelMethod getModelMethod() {
            return BasicAnalyse.ModelMethod.SamplePca;
        }

        /**
         * Always offers SamplePca; SampleRuntime is added only when the runtime sample feature is
         * enabled.
         */
        @Override
        public List<BasicAnalyse.ModelMethod> getTypes(Workflow workflow) {
            List<BasicAnalyse.ModelMethod> types = new ArrayList<>();
            types.add(BasicAnalyse.ModelMethod.SamplePca);
            if (BreezeFrame.isRuntimeSampleFeature()) {
                types.add(BasicAnalyse.ModelMethod.SampleRuntime);
            }
            return types;
        }

        @Override
        public AbstractModelWizard createWizard(BreezeProgress progress,
                                                BreezeMainPanel breezeMainPanel,
                                                PPViewClass ppviewClass,
                                                Analyse analyse,
                                                AbstractModelWizard.OnFinishWizardCallback callBack) {
            return new SampleModelWizard(progress, breezeMainPanel, ppviewClass, analyse, callBack);
        }
    }
}
