/*
 * Shared base for the machine-learning wizards. It offers a sample step that blocks moving on
 * without a test set, and on finish it copies a trained model file over the analysis's ONNX file.
 * Subclasses hand callBack to their training step. Calling OnDone stores the file in
 * newlyCreatedModelFile, which finishLocal reads later. callBack and modelFilePath are set by
 * field initialisers, which Java runs after the AbstractModelWizard constructor returns and before
 * any subclass constructor body, so both are ready when subclasses add their steps.
 */
package se.telsatia.breeze.frontend.wizard.model;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import lombok.SneakyThrows;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.Model;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.pp.PPViewClass;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectSamplePanelStep;

public class RuntimeModelWizard extends AbstractModelWizard {

    /**
     * Single-method interface, so a lambda can implement it, as the callBack field does.
     */
    public interface CallBack {
        void OnDone(File modelFile);
    }

    /**
     * Stays null until OnDone is called. A later call overwrites an earlier one, so only the last
     * reported file is copied.
     */
    private File newlyCreatedModelFile = null;

    protected CallBack callBack = modelFile ->
            newlyCreatedModelFile = modelFile;

    /**
     * Evaluated once during construction, so finishLocal writes to the path captured then, even if
     * the analysis's ONNX file changes later.
     */
    protected Path modelFilePath = getCurrentAnalyse().getOnnxFile().toPath();

    public RuntimeModelWizard(BreezeProgress pro, BreezeMainPanel bmp, BreezeType browser, PPViewClass ppv, Analyse analyse, OnFinishWizardCallback callback) {
        super(pro, bmp, browser, ppv, analyse, callback);
    }

    protected SelectSamplePanelStep GetSelectSamplePanelStepWithTestSetValidation() {
        return new SelectSamplePanelStep(this, currentAnalyse, (Model.ModelWithSample) model) {
            @Override
            public WizardStep.LeaveResult leaveStep(WizardStep.WizardControlCallback cal, boolean movingForward) {
                // The check applies only when moving forward. Going back always falls through to
                // the parent's leaveStep.
                if (movingForward && !anyTestObjects()) {
                    // The dialog's action listener re-enables the wizard's Next button through the
                    // outer instance.
                    BreezeOptionDialog.showDialog(mainpanel.getFrame(), AbstractBreezeDialog.MessageType.WARNING_OPTION
                            .createConfig()
                            .setColor(BreezeType.Analyse.getColor())
                            .setTitle("Add Test Set Required")
                            .setText("You have not selected any test set for training the ML model. " +
                                    "Please ensure you select a test set to proceed with training.\n" +
                                    "A test set is crucial for evaluating the model's performance and generalization.")
                            .setActionListener(e -> RuntimeModelWizard.this.enabledNextButton(true)));
                    // Returning Failed here skips the parent's leaveStep entirely.
                    return WizardStep.LeaveResult.Failed;
                }
                return super.leaveStep(cal, movingForward);
            }
        };
    }

    @Override
    @SneakyThrows
    protected void finishLocal(BreezeProgress pro) {
        // The parent's finish work runs first. The copy happens only if that returns without
        // throwing.
        super.finishLocal(pro);
        // Replace the analysis model file with the one produced by training
        if(newlyCreatedModelFile != null && newlyCreatedModelFile.exists()) {
            // REPLACE_EXISTING overwrites the target. Any IOException escapes unchecked because of
            // @SneakyThrows.
            Files.copy(newlyCreatedModelFile.toPath(), modelFilePath,
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
