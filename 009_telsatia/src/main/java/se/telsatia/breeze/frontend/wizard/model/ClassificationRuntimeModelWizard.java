/*
 * Builds the wizard for training a machine-learning classification model. The nested Info gives
 * the model-creation card its fixed text, icon, group, keywords and model method, and its
 * createWizard builds a new wizard. The constructor adds four steps in order: category variables,
 * samples with a required test set, wavelengths, and the ML training step. All four steps work on
 * the inherited model. The training step receives the parent's callBack, through which a trained
 * model file can be handed back for copying on finish.
 */
package se.telsatia.breeze.frontend.wizard.model;

import java.util.List;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.AbstractRuntimeModel;
import se.telsatia.breeze.entry.analyse.model.RuntimeClassificationModel;
import se.telsatia.breeze.entry.util.PPModelInfo;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.pp.PPViewClass;
import se.telsatia.breeze.frontend.wizard.model.panel.ml.MachineLearningModelPanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectVariablePanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectWavelengthPanelStep;

public class ClassificationRuntimeModelWizard extends RuntimeModelWizard {

    /**
     * Describes this wizard to the model-creation cards and builds it. Every value is a constant
     * except getShortDescription.
     */
    public static class Info extends PPModelInfo {
        @Override
        public String getDescription() {
            return "Create classification model (Machine Learning)";
        }

        @Override
        public String getName() {
            return "RuntimeClassification";
        }

        @Override
        public String getImageIcon() {
            return "onnx_c";
        }

        @Override
        public String getShortDescription() {
            // Returns the short name, so the short description and the short name cannot drift
            // apart.
            return getShortName();
        }

        @Override
        public String getHelp() {
            return "classification-ml-training";
        }

        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Classification;
        }

        @Override
        public List<String> getKeywords() {
            // List.of gives an immutable list, so callers cannot add keywords to it.
            return List.of("onnx", "python", "ml.net");
        }

        @Override
        public String getShortName() {
            return "Machine Learning";
        }

        @Override
        public BasicAnalyse.ModelMethod getModelMethod() { return BasicAnalyse.ModelMethod.ClassificationRuntime; }

        @Override
        public AbstractModelWizard createWizard(BreezeProgress pro, BreezeMainPanel bmp, PPViewClass ppv, Analyse analyse, OnFinishWizardCallback callback) {
            // Each call builds a fresh wizard from the caller's arguments and caches nothing.
            return new ClassificationRuntimeModelWizard(pro, bmp, ppv, analyse, callback);
        }
    }

    public ClassificationRuntimeModelWizard(BreezeProgress pro, BreezeMainPanel bmp, PPViewClass ppv, Analyse analyse, OnFinishWizardCallback callback) {
        super(pro, bmp, BreezeType.Analyse, ppv, analyse, callback);
        // The inherited model is cast to RuntimeClassificationModel here and to
        // AbstractRuntimeModel below. A model of any other type throws ClassCastException while
        // the wizard is being built.
        addWizardStep(new SelectVariablePanelStep(this, analyse, (RuntimeClassificationModel) model, "Categories"));
        // Uses the parent's sample step, which shows a warning and refuses to move forward until
        // test objects are selected.
        addWizardStep(GetSelectSamplePanelStepWithTestSetValidation());
        addWizardStep(new SelectWavelengthPanelStep(this, analyse, model));
        // callBack is the parent's field and is already set here, because the parent's field
        // initialisers finish before this constructor body runs. It lets the training step report
        // the model file it produced.
        addWizardStep(new MachineLearningModelPanelStep(this, analyse, ppclass, (AbstractRuntimeModel) model, createWizardControl(), "Classification", callBack));
    }
}
