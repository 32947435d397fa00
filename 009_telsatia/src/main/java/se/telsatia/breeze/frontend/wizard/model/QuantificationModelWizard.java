/*
 * Builds the PLS quantification wizard and the descriptor for its card. Info returns fixed labels
 * and maps the card to QuantificationPls. Unlike the other descriptors shown, it also lists two
 * model methods through getTypes. The constructor adds five steps in order: property variables,
 * samples, wavelengths, outlier exclusion and evaluation. All five use the inherited model cast to
 * QuantificationModel, so any other model type throws ClassCastException while the wizard is being
 * built.
 */
package se.telsatia.breeze.frontend.wizard.model;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.QuantificationModel;
import se.telsatia.breeze.entry.util.PPModelInfo;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.pp.PPViewClass;
import se.telsatia.breeze.frontend.wizard.model.panel.EvaluatePanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.ExcludeOutlierPanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectSamplePanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectVariablePanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectWavelengthPanelStep;

public class QuantificationModelWizard extends AbstractModelWizard {

    public static class Info extends PPModelInfo {
        @Override
        public String getImageIcon() {
            return "quantification";
        }

        @Override
        public String getHelp() { return ""; }

        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Quantification;
        }

        @Override
        public String getShortDescription() {
            // The short description is its own fixed text here rather than a call to the short
            // name.
            return "PLS Quantification";
        }

        @Override
        public String getDescription() {
            return "Create quantification model (PLS)";
        }

        @Override
        public String getName() {
            return "Quantification";
        }

        @Override
        public BasicAnalyse.ModelMethod getModelMethod() { return BasicAnalyse.ModelMethod.QuantificationPls; }

        /**
         * Builds a new mutable list on each call, with QuantificationPls first and
         * QuantificationRuntime second. A caller can change the list without affecting later
         * calls. The workflow argument is never read.
         */
        @Override
        public List<BasicAnalyse.ModelMethod> getTypes(Workflow w) {
            List<BasicAnalyse.ModelMethod> modelMethods = new ArrayList<>();
            modelMethods.add(BasicAnalyse.ModelMethod.QuantificationPls);
            modelMethods.add(BasicAnalyse.ModelMethod.QuantificationRuntime);
            return modelMethods;
        }

        @Override
        public AbstractModelWizard createWizard(BreezeProgress pro, BreezeMainPanel bmp, PPViewClass ppv, Analyse analyse, OnFinishWizardCallback callback) {
            // Returns a new wizard for each call with the arguments passed through.
            return new QuantificationModelWizard(pro, bmp, ppv, analyse, callback);
        }
    }

    public QuantificationModelWizard(BreezeProgress pro, BreezeMainPanel bmp, PPViewClass ppv, Analyse analyse, OnFinishWizardCallback callback) {
        super(pro, bmp, BreezeType.Analyse, ppv, analyse, callback);
        // "Properties" labels the variable selection, where the classification wizards pass
        // "Categories".
        addWizardStep(new SelectVariablePanelStep(this, analyse, (QuantificationModel) model, "Properties"));
        // Uses the plain sample step, so unlike QuantificationRuntimeModelWizard this wizard lets
        // the user go on without a test set.
        addWizardStep(new SelectSamplePanelStep(this, analyse, (QuantificationModel) model));
        addWizardStep(new SelectWavelengthPanelStep(this, analyse, model));
        // Outlier exclusion comes after wavelength selection, so it sees the chosen variables,
        // samples and wavelengths before evaluation.
        addWizardStep(new ExcludeOutlierPanelStep(this, analyse, false, ppclass, (QuantificationModel) model));
        // Evaluation is the last step added and receives the same inherited ppclass and model as
        // the outlier step.
        addWizardStep(new EvaluatePanelStep(this, analyse, ppclass, (QuantificationModel) model));
    }

}
