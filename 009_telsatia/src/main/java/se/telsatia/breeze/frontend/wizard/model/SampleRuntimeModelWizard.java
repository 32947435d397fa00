/*
 * Builds the runtime (machine learning) sample-model wizard from five steps: measurement
 * selection, wavelength selection, model building, runtime model handling and a finish step. The
 * finish step passes a newly produced ONNX file to this wizard's callback. The nested Info gives
 * this variant its own card name, description and SampleRuntime method, and creates the wizard.
 */
package se.telsatia.breeze.frontend.wizard.model;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.RuntimeSampleModel;
import se.telsatia.breeze.entry.util.PPModelInfo;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.pp.PPViewClass;
import se.telsatia.breeze.frontend.wizard.model.panel.SampleModelPanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.ml.SampleModelRuntimePanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectMeasurementPanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectWavelengthPanelStep;

public class SampleRuntimeModelWizard extends RuntimeModelWizard {

    public SampleRuntimeModelWizard(BreezeProgress progress,
                                    BreezeMainPanel breezeMainPanel,
                                    PPViewClass ppviewClass,
                                    Analyse analyse,
                                    AbstractModelWizard.OnFinishWizardCallback callBack) {
        super(progress, breezeMainPanel, BreezeType.Analyse, ppviewClass, analyse, callBack);
        // The model created by the base class is cast to RuntimeSampleModel, so this wizard needs
        // one; the same instance is shared by the selection, runtime and finish steps.
        RuntimeSampleModel sampleModel = (RuntimeSampleModel) model;
        addWizardStep(new SelectMeasurementPanelStep(this, currentAnalyse, sampleModel));
        addWizardStep(new SelectWavelengthPanelStep(this, currentAnalyse, (sampleModel)));
        addWizardStep(new SampleModelPanelStep(this, currentAnalyse, ppclass));
        // The runtime panel step gets a wizard control object from createWizardControl in addition
        // to the model and analysis.
        addWizardStep(new SampleModelRuntimePanelStep(this, ppclass, analyse, sampleModel, createWizardControl()));
        // this.callBack is the RuntimeModelWizard callback that receives the ONNX file when the
        // user leaves the finish step going forward.
        addWizardStep(new SampleRuntimeModelFinishStep(analyse, ppclass, sampleModel, this.callBack));
    }

    /**
     * Shares the icon and Sample group with the PCA card, but uses the name "SampleRuntime", a
     * machine learning description and the SampleRuntime method.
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
        public String getShortDescription() {
            return "Sample";
        }

        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Sample;
        }

        @Override
        public String getDescription() {
            return "Image segmentation to remove background and define samples (Machine Learning)";
        }

        @Override
        public String getName() {
            return "SampleRuntime";
        }

        @Override
        public BasicAnalyse.ModelMethod getModelMethod() {
            return BasicAnalyse.ModelMethod.SampleRuntime;
        }

        @Override
        public AbstractModelWizard createWizard(BreezeProgress progress,
                                                BreezeMainPanel breezeMainPanel,
                                                PPViewClass ppviewClass,
                                                Analyse analyse,
                                                AbstractModelWizard.OnFinishWizardCallback callBack) {
            return new SampleRuntimeModelWizard(progress, breezeMainPanel, ppviewClass, analyse, callBack);
        }
    }
}
