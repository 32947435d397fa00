/*
 * Trains a neural-network classifier from a wizard step and hands the result to the wizard
 * callback when the user finishes. The Train button runs trainModel in a cancellable progress
 * dialog. trainModel writes training and test data to workspace temp files and has the TCP manager
 * train into a third temp file, which is kept in tempModelFile. leaveStep accepts a finish only
 * when that file exists and is non-empty, and then passes it to callBack. The next button is
 * disabled while training runs, and its text changes to "Finish" on entry.
 */
package se.telsatia.breeze.frontend.wizard.model.panel.ml;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.RuntimeClassificationModel;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.pp.PPClass;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.frontend.wizard.model.RuntimeModelWizard;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public class ANNModelPanelStep extends ViewContainer implements WizardStep {

    private final WizardControlCallback nextButtonCallback;
    private final ViewClass viewClass;

    /**
     * Null until a training run completes. The progress action sets it and leaveStep reads it, so
     * a finish before any training fails the step.
     */
    private File tempModelFile;

    /**
     * Used only to word the finish warning: it says "re-trained" when a model data file already
     * exists for the analysis, and "trained" otherwise.
     */
    private final File modelFile;

    private final RuntimeModelWizard.CallBack callBack;

    public ANNModelPanelStep(
            BreezeMainPanel principalPanel,
            Analyse analyse,
            PPClass ppc,
            RuntimeClassificationModel model,
            WizardControlCallback nextButtonCallback, RuntimeModelWizard.CallBack callBack) {
        super(principalPanel, false);
        this.nextButtonCallback = nextButtonCallback;
        viewClass = new ViewClass("Model", "Train neural network", this, ppc);
        this.modelFile = analyse.getModelDataFile();
        this.callBack = callBack;

        setLayout(new GridBagLayout());
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 20, 5));
        buttonPanel.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        // Read before the button panel is added, so the panel lands in the next free grid row;
        // with no children yet, that is row 0.
        gbc.gridy = getComponentCount();
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(10, 0, 0, 0);
        add(buttonPanel, gbc);

        buttonPanel.add(EntryMainHelper.createButton("trainButton", "Train", "applychanges",
                () -> trainANN(principalPanel, model, nextButtonCallback)));
        buttonPanel.add(new BreezeSeparator(SwingConstants.VERTICAL, 4, 60));
    }

    private void trainANN(
            BreezeMainPanel panel,
            RuntimeClassificationModel model,
            WizardControlCallback nextButtonCallback) {
        // Stops the user from leaving the step while training runs. If trainModel throws, the
        // re-enable below is skipped and the button stays disabled.
        nextButtonCallback.setEnabled(false);
        BreezeProgressDialog.startProgressWithCancel(panel.getFrame(), new ProgressAction() {
            @Override
            public void runAction() throws Exception {
                tempModelFile = trainModel(getProgressManager(), model);
                nextButtonCallback.setEnabled(true);
            }
        }, "Training");
    }

    /**
     * Static, so it needs no step instance. The three temp files are created in the order
     * train.csv, test.csv and model.data, and both data files are written before the training
     * call.
     */
    public static File trainModel(BreezeProgressManager progressManager, RuntimeClassificationModel model) {
        File fTrain = FileHelper.createTempFileInWorkspace("train.csv");
        model.saveTrainingData(progressManager, fTrain, false);
        File fTest = FileHelper.createTempFileInWorkspace("test.csv");
        model.saveTestData(progressManager, fTest, false);
        File fModelOut = FileHelper.createTempFileInWorkspace("model.data");
        progressManager.setInfoText("Training neural network");
        int epochs = 10;
        // One less than the class count of the model's factor; a factor with three classes gives
        // 2.
        int numberOfFactors = model.getFactor().getClasses().size() - 1;
        // Three hidden layers of 32 units each, trained for 10 epochs.
        int[] hidden = new int[]{32, 32, 32};
        TcpManager.getInstance().trainANN(
                progressManager,
                fTrain,
                fTest,
                fModelOut,
                epochs,
                numberOfFactors,
                hidden);
        return fModelOut;
    }

    @Override
    public void enterStep() {
        nextButtonCallback.setNextText("Finish");
    }

    @Override
    public LeaveResult leaveStep(WizardControlCallback callback, boolean finish) {
        if (finish) {
            // A missing or zero-length file is treated the same as never having trained, and the
            // step stays open.
            if (tempModelFile == null || !tempModelFile.exists() || tempModelFile.length() == 0) {
                BreezeOptionDialog.showDialog(mainpanel.getFrame(), AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                        .setColor(BreezeType.Analyse.getColor())
                        .setTitle("Model")
                        .setText(
                                "No model has been "
                                + (FileHelper.exists(modelFile) ? "re-trained" : "trained")
                                + " or imported\n\n"
                                + "Press Train to generate a Machine learning model or "
                                + "import externally trained model"
                        ));
                return LeaveResult.Failed;
            }
            // Hands the trained file to the wizard callback before the step reports success.
            callBack.OnDone(tempModelFile);
        } else {
            // Leaving without finishing restores the next button's text, which enterStep changed
            // to "Finish".
            nextButtonCallback.resetText();
        }
        return LeaveResult.Ok;
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }
}
