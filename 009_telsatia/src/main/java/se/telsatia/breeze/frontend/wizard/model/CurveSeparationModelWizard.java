/*
 * Builds a three-step wizard for curve-separation classification: category variables, sample
 * selection, then the curve-separation step. The nested Info supplies the card's constant
 * description, name, icon and group, maps the card to ClassificationCurveSeparation, and builds
 * the wizard through createWizard. All steps share the analysis and the inherited model. That
 * model must be a CurveSeparationModel that is also a Model.ModelWithSample, or construction fails
 * with ClassCastException.
 */
package se.telsatia.breeze.frontend.wizard.model;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.CurveSeparationModel;
import se.telsatia.breeze.entry.analyse.model.Model;
import se.telsatia.breeze.entry.util.PPModelInfo;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.pp.PPViewClass;
import se.telsatia.breeze.frontend.wizard.model.panel.CurveSeparationPanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectSamplePanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectVariablePanelStep;

public class CurveSeparationModelWizard extends AbstractModelWizard {

    public static class Info extends PPModelInfo {
        @Override
        public String getDescription() {
            return "Create classification model (Curve Separation)";
        }

        @Override
        public String getName() {
            return "CurveSeparationClassification";
        }

        @Override
        public String getImageIcon() {
            return "curve";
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
        public String getShortDescription() {
            // Mirrors getShortName, giving Curve Separation.
            return getShortName();
        }

        @Override
        public String getShortName() {
            return "Curve Separation";
        }

        @Override
        public BasicAnalyse.ModelMethod getModelMethod() { return BasicAnalyse.ModelMethod.ClassificationCurveSeparation; }

        @Override
        public AbstractModelWizard createWizard(BreezeProgress pro, BreezeMainPanel bmp, PPViewClass ppv, Analyse analyse, OnFinishWizardCallback callback) {
            // Each call returns a new wizard built from the given progress, panel, view, analysis
            // and finish callback.
            return new CurveSeparationModelWizard(pro, bmp, ppv, analyse, callback);
        }
    }

    public CurveSeparationModelWizard(BreezeProgress pro, BreezeMainPanel bmp, PPViewClass ppv, Analyse analyse, OnFinishWizardCallback callback) {
        super(pro, bmp, BreezeType.Analyse, ppv, analyse, callback);
        // Unlike the SIMCA and machine-learning classification wizards, this one adds no
        // wavelength step. Sample selection follows directly after the category variables.
        addWizardStep(new SelectVariablePanelStep(this, analyse, (CurveSeparationModel) model, "Categories"));
        // The plain sample step is used, so no test set is required before moving on.
        addWizardStep(new SelectSamplePanelStep(this, analyse, (Model.ModelWithSample) model));
        // ppclass comes from the superclass and is passed to the final step together with the
        // model cast to CurveSeparationModel.
        addWizardStep(new CurveSeparationPanelStep(this, analyse, ppclass, (CurveSeparationModel) model));
    }

}
