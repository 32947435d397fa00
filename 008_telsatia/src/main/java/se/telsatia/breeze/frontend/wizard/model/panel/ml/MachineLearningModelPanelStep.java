/*
 * A wizard step that produces a machine-learning model in one of three ways: training with the
 * built-in runtime, training through an external Python script, or importing an ONNX file. Each of
 * these paths can set tempModelFile when it succeeds, and leaveStep passes that file to the wizard
 * callback on save. leaveStep refuses to leave while the file is missing or empty. The selected
 * tab decides which of the two train buttons shows in the bottom row, and addComponent places both
 * buttons on the main panel. Each training run happens inside a cancelable progress dialog, with
 * the next button disabled until the run finishes or the dialog closes.
 */
package se.telsatia.breeze.frontend.wizard.model.panel.ml;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FileParameter;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.PythonHelper;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.AbstractRuntimeModel;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.TabPanel;
import se.telsatia.breeze.frontend.common.pp.PPClass;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.frontend.wizard.model.RuntimeModelWizard;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class MachineLearningModelPanelStep extends ViewContainer implements WizardStep {
    private final Analyse analyse;
    private final AbstractRuntimeModel model;
    /**
     * A clone of the model's settings, edited by the Python panel; only the script file and
     * interpreter are copied back to the model, and only after an external run yields an
     * information file.
     */
    private final AbstractRuntimeModel.RuntimeSettings transientSettings;
    private final WizardStep.WizardControlCallback nextButtonCallback;
    private final String algorithmSubSetType;
    private final RuntimeModelWizard.CallBack callBack;
    private final ViewClass viewClass;

    private final BreezeButton trainRtButton;
    private final BreezeButton trainPythonButton;
    private final RuntimeModelPanel runtimeModelPanel;
    private final PythonModelTrainingPanel pythonModelTrainingPanel;
    /**
     * The ONNX file the analyse already holds; it is used only to word the leave message as
     * "re-trained" rather than "trained".
     */
    private final File modelFile;

    /**
     * Output of the latest successful training or import; null until one happens. It is written
     * from progress actions and read in leaveStep.
     */
    private File tempModelFile;

    public MachineLearningModelPanelStep(BreezeMainPanel panel, Analyse analyse, PPClass ppc, AbstractRuntimeModel
            model, WizardStep.WizardControlCallback nextButtonCallback, String algorithmSubSetType, RuntimeModelWizard.CallBack
                                                 callBack) {
        super(panel, false);
        this.analyse = analyse;
        this.model = model;
        this.nextButtonCallback = nextButtonCallback;
        this.algorithmSubSetType = algorithmSubSetType;
        this.callBack = callBack;
        viewClass = new ViewClass("Model", "Train model", this, ppc);

        TabPanel tabPanel = new TabPanel(panel);
        tabPanel.setName("modeltypes");
        // Cloned so that edits in the Python panel leave the model untouched if training is
        // cancelled or fails.
        transientSettings =  model.getRuntimeSettings().clone();
        modelFile = analyse.getOnnxFile();

        runtimeModelPanel = new RuntimeModelPanel(model, algorithmSubSetType);
        pythonModelTrainingPanel = new PythonModelTrainingPanel(model, transientSettings);
        // The runtime button works on the model's own settings, not the clone, so the results
        // table shows the model's current metric.
        trainRtButton = EntryMainHelper.createButton("trainButton", "Train model", "applychanges",
                () -> trainRuntimeModel(mainpanel, analyse, model, nextButtonCallback, runtimeModelPanel.getTable(),
                        model.getRuntimeSettings()));
        trainPythonButton = EntryMainHelper.createButton("trainButton", "Train model", "applychanges",
                () -> trainExternalModel(mainpanel, model));

        tabPanel.addTab(runtimeModelPanel);
        tabPanel.addTab(pythonModelTrainingPanel);
        tabPanel.addTab(new ImportExportOnnxPanel(panel, model, this::importExternalOnnxFile));
        // If the first stored result is named "External", the last training used a script, so the
        // Python tab (the second one added, index 1) opens first. With no results the runtime tab
        // is chosen.
        boolean external = !model.getRuntimeResults().results.isEmpty() &&
                model.getRuntimeResults().results.getFirst().algorithmName.equals("External");
        if (external) {
            // Select python tab
            tabPanel.setSelectedTab(1);
        }
        else {
            tabPanel.setSelectedTab(0);
        }
        tabPanel.setTabCallback(this::updateBottomRowButtons);
        add(tabPanel);
        // Sets the initial button visibility directly from the panel matching the chosen tab.
        updateBottomRowButtons(external ? pythonModelTrainingPanel : runtimeModelPanel);
    }

    private void updateBottomRowButtons(TabPanel.Tab tab) {
        // The case labels must match the tab names exactly; any other name leaves both buttons as
        // they were.
        switch (tab.getName()) {
            case "runtime" -> {
                trainRtButton.setVisible(true);
                trainPythonButton.setVisible(false);
            }
            case "python" -> {
                trainRtButton.setVisible(false);
                trainPythonButton.setVisible(true);
            }
            case "import/export" -> {
                trainRtButton.setVisible(false);
                trainPythonButton.setVisible(false);
            }
        }
    }

    @Override
    public void enterStep() {
        runtimeModelPanel.updateTopKMax();
        // Relabels the next button; leaveStep restores it when the user leaves without saving.
        nextButtonCallback.setNextText("Finish");
    }

    @Override
    public WizardStep.LeaveResult leaveStep(WizardStep.WizardControlCallback callback, boolean save) {
        if (save) {
            // Covers three states: nothing trained yet, a file that no longer exists, or a file
            // with zero bytes. Returning Failed keeps the wizard on this step.
            if (tempModelFile == null || !tempModelFile.exists() || tempModelFile.length() == 0) {
                BreezeOptionDialog.showDialog(mainpanel.getFrame(),
                        AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                                .setColor(BreezeType.Analyse.getColor())
                                .setTitle("Model")
                                .setText("No model has been " + (FileHelper.exists(modelFile) ? "re-trained" : "trained") +
                                        " or imported\n\nPress Train to generate a Machine learning model or " +
                                        "import externally trained model"));
                return WizardStep.LeaveResult.Failed;
            }
            callBack.OnDone(tempModelFile);
        }
        else {
            nextButtonCallback.resetText();
        }
        return WizardStep.LeaveResult.Ok;
    }

    @Override
    public void addComponent(BreezeMainPanel panel) {
        super.addComponent(panel);
        panel.addRightButton(trainRtButton);
        panel.addRightButton(trainPythonButton);
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }

    private void trainRuntimeModel(BreezeMainPanel mainPanel, Analyse analyse, AbstractRuntimeModel model,
                                   WizardStep.WizardControlCallback nextButtonCallback, BreezeTablePanel table,
                                   AbstractRuntimeModel.RuntimeSettings runtimeSettings) {
        // Keeps the user from finishing while a model is half trained; the button comes back at
        // the end of runAction or in onClose.
        nextButtonCallback.setEnabled(false);
        BreezeProgressDialog.startProgressWithCancel(mainPanel.getFrame(), new ProgressAction() {
            @Override
            public void runAction() {
                // The table is rebuilt from the model type and the metric, then filled from the
                // results list that the model holds after training.
                tempModelFile = RuntimeModelPanel.trainModel(getProgressManager(), analyse, model, getFrame());
                List<AbstractRuntimeModel.RuntimeResult> results = model.getRuntimeResults().results;
                table.initTable(new RuntimeModelPanel.RuntimeTableModel(analyse.getModelMethod().getType().toString(),
                        runtimeSettings.metric), null, false);
                table.setTableList(results, null);
                table.setColumnWidth(0);
                nextButtonCallback.setEnabled(true);
            }

            @Override
            public void onClose() {
                nextButtonCallback.setEnabled(true);
            }

            @Override
            public void actionComplete() {
                List<AbstractRuntimeModel.RuntimeResult> results = model.getRuntimeResults().results;
                // Flags likely over-fitting: for example, an accuracy of 1.0 with a
                // cross-validation result of 0.87 shows the dialog, while 1.0 with 1.0 does not.
                // invokeLater puts the dialog on the Swing event thread.
                if (results.getFirst().accuracy.getFirst() == 1.0f && results.getFirst().crossValidationResult  != 1.0f) {
                    SwingUtilities.invokeLater(() -> BreezeOptionDialog.showDialog(getFrame(),
                        AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                            .setColor(mainPanel.getPageColor())
                            .setTitle("Model possibly over-fitted")
                            .setText("The model has an apparent accuracy of 100% but the cross-validation" +
                                " indicates that the model will perform with less accuracy on unknown data.\n\n" +
                                "Consider adding additional training and test data.")));

                }
            }
        }, "Training");
    }

    public void trainExternalModel(BreezeMainPanel panel, AbstractRuntimeModel model) {
        // Both a script and an interpreter path are required; the exception is thrown before any
        // progress dialog opens.
        if (StringUtils.isEmpty(transientSettings.scriptFile) || StringUtils.isEmpty(transientSettings.interpreter.getPath())) {
            throw new ErrorHandler.ErrorMessageException("Please select python interpreter and external script file");
        }

        // A one-element array lets the anonymous action store the file in runAction and read it
        // later in actionComplete.
        final File[] informationFile = new File[1];
        nextButtonCallback.setEnabled(false);
        BreezeProgressDialog.startProgressWithCancel(panel.getFrame(), new ProgressAction() {
            @Override
            public void runAction() {
                Pair<File, File> pair = trainUsingExternalScriptFile(getProgressManager(), model,
                        transientSettings.scriptFile, transientSettings.interpreter);
                // tempModelFile changes only when the script actually wrote an ONNX file, so a
                // failed script keeps any earlier model.
                if (pair.getLeft().exists()) {
                    tempModelFile = pair.getLeft();
                    informationFile[0] = pair.getRight();
                }
            }

            @Override
            public void actionComplete() {
                nextButtonCallback.setEnabled(true);
                getProgressManager().setInfoText("Training done");
                // Without an information file there are no results to read, so the settings are
                // left as they were.
                if (informationFile[0] == null || !informationFile[0].exists()) {
                    // The script produced no model or no information file
                    return;
                }
                // Results are replaced from the script's JSON before the chosen script and
                // interpreter are saved into the model settings.
                setResultsFromExternalTraining(informationFile[0], analyse, model);
                AbstractRuntimeModel.RuntimeSettings runtimeSettings = model.getRuntimeSettings();
                runtimeSettings.scriptFile = transientSettings.scriptFile;
                runtimeSettings.interpreter = transientSettings.interpreter;
                if (model.getRuntimeResults().results.isEmpty()) {
                    return;
                }
                AbstractRuntimeModel.RuntimeResult first = model.getRuntimeResults().results.getFirst();
                // Runtime seconds are truncated to an int, for example 93.7 becomes 93.
                runtimeSettings.time = (int)first.runtimeInSeconds;
            }

            @Override
            public void onClose() {
                nextButtonCallback.setEnabled(true);
                // The training log is shown only when there is a first result to attach it to,
                // together with the console output collected during the run.
                if (model.getRuntimeResults().results.isEmpty()) {
                    return;
                }
                AbstractRuntimeModel.RuntimeResult first = model.getRuntimeResults().results.getFirst();
                pythonModelTrainingPanel.showPythonTrainingLog(first, getProgressManager().getConsoleText());
            }
        }, "Training");
    }

    private void importExternalOnnxFile() {
        // Defaults to the ONNX filter but still allows any file to be picked.
        jopensaveDialog dialog = new jopensaveDialog("Select file", mainpanel);
        dialog.setAcceptAllFileFilterUsed(true);
        FileParameter.ExtensionFilter filter = new FileParameter.ExtensionFilter("onnx",
                "Open Neural Network Exchange (*.onnx)");
        dialog.addChoosableFileFilter(filter);
        dialog.setFileFilter(filter);
        if (dialog.openshow()) {
            BreezeProgressDialog.startProgressWithCancel(mainpanel.getFrame(), new ProgressAction() {
                @Override
                @SneakyThrows
                public void runAction() {
                    // The chosen file is copied into the workspace so later steps do not depend on
                    // the user's file. REPLACE_EXISTING lets the copy overwrite the file that was
                    // just created under the target name.
                    File onnxFile = FileHelper.createTempFileInWorkspace("model.onnx");
                    Files.copy(dialog.getSelectedFile().toPath(), onnxFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                    File csvFile = FileHelper.createTempFileInWorkspace("csv");
                    model.saveTestData(BreezeProgressManager.createEmpty(), csvFile, false);
                    // An empty test CSV means there is no test data, so the training data is used
                    // to measure accuracy instead.
                    if (csvFile.length() == 0) {
                        // No test data, try just use measurements
                        model.saveTrainingData(BreezeProgressManager.createEmpty(), csvFile, false);
                    }
                    // Element 0 holds the accuracy as text and every later element is a warning.
                    // For example, ["0.93","a","b"] gives an accuracy of 0.93 and the warnings
                    // block "\n\nWARNINGS:\n * a\n * b".
                    String[] reshapeResult = TcpManager.getInstance().reshapeImportedOnnxFile(getProgressManager(), onnxFile, csvFile,
                            algorithmSubSetType);
                    // Set only after the reshape call returns, so an exception during copy or
                    // reshape (rethrown through SneakyThrows) leaves the previous model in place.
                    tempModelFile = onnxFile;
                    String warnings = "";
                    if (reshapeResult.length > 1) {
                        warnings = "\n\nWARNINGS:\n * " + Arrays.stream(reshapeResult).skip(1).collect(Collectors.joining("\n * "));
                    }
                    String message = "The models has been imported.\n\nAccuracy according to test data: " +
                            RtDataFormat.toPercent(
                                    RtDataFormat.toNumberFloat(reshapeResult[0])) +
                            "." + warnings + "\n\nClick `Finish` to complete the import.";
                    BreezeOptionDialog.showDialog(mainpanel,
                            AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                                    .setTitle("ONNX Model Imported")
                                    .setText(message));
                }
            }, "Importing");
        }
    }

    /**
     * Writes the training and test data to new CSV files and picks ONNX and JSON paths without
     * creating them. The script receives the four paths in the order training, test, ONNX output,
     * JSON output. Callers check whether the returned files exist to tell if the script succeeded.
     */
    public static Pair<File, File> trainUsingExternalScriptFile(BreezeProgressManager manager, AbstractRuntimeModel model, String scriptFile,
                                                                PythonHelper.PythonVersion version) {
        File trainingFile = FileHelper.createTempFileInWorkspace("csv");
        File testFile = FileHelper.createTempFileInWorkspace("csv");
        File onnxTempFile = FileHelper.getTempFileWithoutCreation("onnx");
        File jsonTempFile = FileHelper.getTempFileWithoutCreation("json");
        model.saveTrainingData(manager, trainingFile, false);
        model.saveTestData(manager, testFile, false);
        // Progress is indeterminate while the script runs, because the script reports no progress
        // of its own.
        manager.setIndeterminate(true);
        manager.setInfoText("Training using python script");
        PythonHelper.executePythonScriptWithParams(manager,
                scriptFile,
                version,
                trainingFile,
                testFile, onnxTempFile, jsonTempFile);
        manager.setIndeterminate(false);
        manager.addConsoleText("\nTraining complete!");
        return Pair.of(onnxTempFile, jsonTempFile);
    }
    /**
     * Rebuilds the model's runtime results from the script's JSON, using the analyse's model type.
     * A missing or unreadable file leaves the existing results unchanged, and a read error is only
     * logged.
     */
    private void setResultsFromExternalTraining(File file, Analyse analyse, AbstractRuntimeModel model) {
        if (!file.exists()) {
            return;
        }

        String content;

        try {
            content = Files.readString(file.toPath());
        } catch (IOException e) {
            Logg.warn("Error reading model training information", e);
            return;
        }


        BasicAnalyse.ModelType type = analyse.getModelMethod().getType();
        model.setRuntimeResults(new AbstractRuntimeModel.RuntimeResultList(new JSONObject(content), type, true));
    }
}
