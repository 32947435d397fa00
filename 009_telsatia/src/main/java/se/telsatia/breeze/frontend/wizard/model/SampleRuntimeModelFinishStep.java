/*
 * Finish step for the runtime (machine learning) sample wizard; it reuses the segmentation options
 * of SampleModelFinishStep and adds a hand-off when the user moves forward. If the model has a new
 * ONNX file on disk, the file goes to the wizard callback and the model is saved to the analysis.
 */
package se.telsatia.breeze.frontend.wizard.model;

import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.RuntimeSampleModel;
import se.telsatia.breeze.frontend.common.pp.PPClass;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;

class SampleRuntimeModelFinishStep extends SampleModelFinishStep {
    private final RuntimeSampleModel sampleModel;
    private final RuntimeModelWizard.CallBack callBack;

    public SampleRuntimeModelFinishStep(Analyse analyse,
                                        PPClass ppclass,
                                        RuntimeSampleModel model,
                                        RuntimeModelWizard.CallBack callBack) {
        super(analyse, ppclass, model);
        this.sampleModel = model;
        this.callBack = callBack;
    }

    @Override
    public WizardStep.LeaveResult leaveStep(WizardStep.WizardControlCallback wizardControl, boolean forward) {
        // Runs only on a forward move and only if the new ONNX file is set and exists. The step
        // always returns Ok, so it never holds the wizard back.
        if (forward && sampleModel.getNewOnnxFile() != null && sampleModel.getNewOnnxFile().exists()) {
            callBack.OnDone(sampleModel.getNewOnnxFile());
            this.analyse.save(sampleModel);
        }
        return WizardStep.LeaveResult.Ok;
    }
}
