/*
 * Builds the wizard for training a machine-learning quantification model. The nested Info supplies
 * the card's fixed text, icon, group, keywords and the QuantificationRuntime method, and builds
 * the wizard. The constructor adds four steps: property variables, samples with a required test
 * set, wavelengths and the ML training step. The training step is given the parent's callBack. Any
 * model file reported through that callback is copied over the analysis's ONNX file when the
 * parent's finishLocal runs.
 */
package se.telsatia.breeze.frontend.wizard.model;

import java.util.List;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.AbstractRuntimeModel;
import se.telsatia.breeze.entry.analyse.model.Model;
import se.telsatia.breeze.entry.util.PPModelInfo;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.pp.PPViewClass;
import se.telsatia.breeze.frontend.wizard.model.panel.ml.MachineLearningModelPanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectVariablePanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectWavelengthPanelStep;

public class QuantificationRuntimeModelWizard extends RuntimeModelWizard {

    public static class Info extends PPModelInfo {
        @Override
        public String getDescription() {
            return "Create quantification model (Machine Learning)";
        }

        @Override
        public String getName() {
            return "QuantificationRuntime";
        }

        @Override
        public String getImageIcon() {
            return "onnx_q";
        }

        @Override
        public String getHelp() {
            return "quantification-ml-training";
        }

        @Override
        public String getShortDescription() {
            // Returns the short name, so both labels read Machine Learning.
            return getShortName();
        }

        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Quantification;
        }

        @Override
        public List<String> getKeywords() {
            // Same immutable keyword list as the classification machine-learning card.
            return List.of("onnx", "python", "ml.net");
        }

        @Override
        public String getShortName() {
            return "Machine Learning";
        }

        @Override
        public BasicAnalyse.ModelMethod getModelMethod() { return BasicAnalyse.ModelMethod.QuantificationRuntime; }

        @Override
        public AbstractModelWizard createWizard(BreezeProgress pro, BreezeMainPanel bmp, PPViewClass ppv, Analyse analyse, OnFinishWizardCallback callback) {
            // Each call returns a new wizard built from the caller's arguments.
            return new QuantificationRuntimeModelWizard(pro, bmp, ppv, analyse, callback);
        }
    }

    public QuantificationRuntimeModelWizard(BreezeProgress pro, BreezeMainPanel bmp, PPViewClass ppv, Analyse analyse, OnFinishWizardCallback callback) {
        super(pro, bmp, BreezeType.Analyse, ppv, analyse, callback);
        // The model is cast only to Model.ModelWithSample for variable selection, whereas the
        // classification counterpart casts to RuntimeClassificationModel.
        addWizardStep(new SelectVariablePanelStep(this, analyse, (Model.ModelWithSample) model, "Properties"));
        // The parent's sample step blocks moving forward until test objects exist.
        addWizardStep(GetSelectSamplePanelStepWithTestSetValidation());
        addWizardStep(new SelectWavelengthPanelStep(this, analyse, model));
        // Apart from the model, the "Quantification" label is the only argument that differs from
        // the classification training step. The model must be an AbstractRuntimeModel or this cast
        // throws.
        addWizardStep(new MachineLearningModelPanelStep(this, analyse, ppclass, (AbstractRuntimeModel) model, createWizardControl(), "Quantification", callBack));
    }
}
