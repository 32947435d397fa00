/*
 * Builds the SIMCA classification wizard. The nested Info gives the card its fixed text, icon,
 * group and model method, and creates the wizard on demand. The constructor adds four steps in
 * order: category variables, plain sample selection, wavelengths and the SIMCA step, each bound to
 * the analysis and the inherited model. This class extends AbstractModelWizard directly rather
 * than RuntimeModelWizard, so no test set is demanded and no trained file is copied on finish.
 */
package se.telsatia.breeze.frontend.wizard.model;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.ClassificationModel;
import se.telsatia.breeze.entry.analyse.model.Model;
import se.telsatia.breeze.entry.util.PPModelInfo;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.pp.PPViewClass;
import se.telsatia.breeze.frontend.wizard.model.panel.SimcaPanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectSamplePanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectVariablePanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectWavelengthPanelStep;

public class ClassificationSimcaModelWizard extends AbstractModelWizard {

    public static class Info extends PPModelInfo {
        @Override
        public String getDescription() {
            return "Create classification model (SIMCA)";
        }

        @Override
        public String getName() {
            return "SimcaClassification";
        }

        @Override
        public String getImageIcon() {
            return "network_node";
        }

        @Override
        public String getHelp() {
            return "";
        }

        @Override
        public String getShortDescription() {
            // Delegates to getShortName, so both labels read SIMCA.
            return getShortName();
        }

        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Classification;
        }

        @Override
        public String getShortName() {
            return "SIMCA";
        }

        @Override
        public BasicAnalyse.ModelMethod getModelMethod() { return BasicAnalyse.ModelMethod.SimcaClassification; }

        @Override
        public AbstractModelWizard createWizard(BreezeProgress pro, BreezeMainPanel bmp, PPViewClass ppv, Analyse analyse, OnFinishWizardCallback callback) {
            // Builds a new wizard on each call, passing the arguments through unchanged.
            return new ClassificationSimcaModelWizard(pro, bmp, ppv, analyse, callback);
        }
    }

    public ClassificationSimcaModelWizard(BreezeProgress pro, BreezeMainPanel bmp, PPViewClass ppv, Analyse analyse, OnFinishWizardCallback callback) {
        super(pro, bmp, BreezeType.Analyse, ppv, analyse, callback);
        // The same inherited model is viewed in two ways. It is a ClassificationModel for the
        // variable and SIMCA steps and a Model.ModelWithSample for the sample step. A model that
        // is not both throws ClassCastException here.
        addWizardStep(new SelectVariablePanelStep(this, analyse, (ClassificationModel) model, "Categories"));
        // Uses the plain SelectSamplePanelStep, so moving on without test objects is allowed.
        addWizardStep(new SelectSamplePanelStep(this, analyse, (Model.ModelWithSample) model));
        addWizardStep(new SelectWavelengthPanelStep(this, analyse, model));
        // ppclass is an inherited field, handed to the SIMCA step along with the model.
        addWizardStep(new SimcaPanelStep(this, analyse, ppclass, (ClassificationModel) model));
    }

}
