/*
 * Sets up the neural-network classification wizard on top of the runtime-model wizard. After the
 * base setup it points the model file path at the analysis's model data file. It then adds four
 * pages in order: category variables, samples, wavelengths and the ANN model panel, all sharing
 * the same model instance. The nested Info class supplies the card metadata and builds this wizard
 * for BreezeType.Analyse.
 */
package se.telsatia.breeze.frontend.wizard.model;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.Model;
import se.telsatia.breeze.entry.analyse.model.RuntimeClassificationModel;
import se.telsatia.breeze.entry.util.PPModelInfo;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.pp.PPViewClass;
import se.telsatia.breeze.frontend.wizard.model.panel.ml.ANNModelPanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectSamplePanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectVariablePanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectWavelengthPanelStep;

public class ANNModelWizard extends RuntimeModelWizard {

    public ANNModelWizard(BreezeProgress progress, BreezeMainPanel mainPanel, BreezeType analyse,
                          PPViewClass ppClass, Analyse currentAnalyse, OnFinishWizardCallback onFinishCallback) {
        super(progress, mainPanel, analyse, ppClass, currentAnalyse, onFinishCallback);
        // Runs after super, so the path is taken from the analysis that the base constructor has
        // already stored.
        modelFilePath = getCurrentAnalyse().getModelDataFile().toPath();

        addWizardStep(new SelectVariablePanelStep(this, currentAnalyse, (Model.ModelWithSample) model, "Categories"));
        addWizardStep(new SelectSamplePanelStep(this, currentAnalyse, (Model.ModelWithSample) model));
        addWizardStep(new SelectWavelengthPanelStep(this, currentAnalyse, model));
        // The final page gets the shared ppclass, a fresh wizard control and the inherited
        // callBack, together with the model.
        addWizardStep(new ANNModelPanelStep(this, currentAnalyse, ppclass, (RuntimeClassificationModel) model, createWizardControl(), callBack));
    }

    /**
     * Metadata for the ANN card in the Classification group, tied to
     * ModelMethod.ClassificationANN.
     */
    public static class Info extends PPModelInfo {
        @Override
        public String getDescription() {
            return "Create classification model (Artificial Neural Network)";
        }

        @Override
        public String getName() {
            return "ANNClassification";
        }

        @Override
        public String getImageIcon() {
            return "onnx";
        }

        @Override
        public String getShortDescription() {
            // Delegates to getShortName, so both return "Artificial Neural Network".
            return getShortName();
        }

        @Override
        public String getHelp() {
            return "";
        }

        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Classification;
        }

        @Override
        public String getShortName() {
            return "Artificial Neural Network";
        }

        @Override
        public BasicAnalyse.ModelMethod getModelMethod() {
            return BasicAnalyse.ModelMethod.ClassificationANN;
        }

        @Override
        public AbstractModelWizard createWizard(BreezeProgress progress, BreezeMainPanel mainPanel,
                                                PPViewClass ppClass, Analyse currentAnalyse, OnFinishWizardCallback onFinishCallback) {
            return new ANNModelWizard(progress, mainPanel, BreezeType.Analyse, ppClass, currentAnalyse,
                    onFinishCallback);
        }
    }
}
