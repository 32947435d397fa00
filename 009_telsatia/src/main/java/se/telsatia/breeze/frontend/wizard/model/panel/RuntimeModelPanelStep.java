/*
 * Builds the wizard step where a machine-learning model is trained, imported or produced by a
 * user's Python script, and then handed back through a callback. The constructor lays out fields
 * for algorithm, optimizing metric, time, cross-validation folds and the cross-validate flag, and
 * the listeners on those fields write each change straight into the model's RuntimeSettings. The
 * four action buttons start the training, export, import and Python paths, and each runs its work
 * inside a progress dialog. Every path that yields a model stores its ONNX file in tempModelFile
 * and refreshes the shared results table from the model's RuntimeResultList. leaveStep accepts
 * moving forward only once that file exists and is non-empty.
 */
package se.telsatia.breeze.frontend.wizard.model.panel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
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
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.AbstractRuntimeModel;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.pp.PPClass;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.swing.table.DefaultBreezeTableImpl;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.wizard.WizardPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.frontend.wizard.model.RuntimeModelWizard;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.BrowserLauncher;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.mda.model.PLSDA.PLSDAModel;

public class RuntimeModelPanelStep extends ViewContainer implements WizardStep {

    private final WizardStep.WizardControlCallback nextButtonCallback;
    private final ViewClass viewClass;
    /**
     * ONNX file from the latest training, import or script run; it stays null until one of those
     * succeeds, and leaveStep checks it before finishing.
     */
    private File tempModelFile;
    /**
     * The analysis's existing ONNX file; it is read only to choose between "trained" and
     * "re-trained" in the leave-step message.
     */
    private final File modelFile;
    private final RuntimeModelWizard.CallBack callBack;
    private final BreezeButton trainButton;
    private final BreezeButton exportButton;
    private final BreezeButton importButton;
    private final BreezeButton trainPythonButton;
    /**
     * Metric names offered for classification. The first entry is the default metric, and the
     * array length sets how many metric columns the table header has and how many padding cells a
     * row gets.
     */
    private static final String[] ClassificationOptimizers = new String[]{
            "MacroAccuracy",
            "LogLoss",
            "LogLossReduction",
            "MicroAccuracy",
            "TopKAccuracy"
    };
    /**
     * Metric names offered for quantification, used the same way: first entry as default, length
     * for header and padding size.
     */
    private static final String[] QuantificationOptimizers = new String[]{
            "RSquared",
            "MeanAbsoluteError",
            "MeanSquaredError",
            "RootMeanSquaredError"
    };

    /**
     * The RuntimeSettings object is shared with the model, so the listeners registered here change
     * the model directly. algorithmSubSetType must be non-null because it is compared with equals.
     */
    public RuntimeModelPanelStep(final BreezeMainPanel mainPanel, Analyse analyse, PPClass ppclass,
                                 AbstractRuntimeModel model,
                                 WizardStep.WizardControlCallback nextButtonCallback, String algorithmSubSetType,
                                 RuntimeModelWizard.CallBack callBack) {
        super(mainPanel, false);
        this.nextButtonCallback = nextButtonCallback;
        viewClass = new ViewClass("Model", "Train model", this, ppclass);
        modelFile = analyse.getOnnxFile();
        this.callBack = callBack;
        setLayout(new GridBagLayout());
        final AbstractRuntimeModel.RuntimeSettings runtimeSettings = model.getRuntimeSettings();

        BreezeComboBoxInputField<ListItem> modelTypeInputField = new BreezeComboBoxInputField<>("Algorithm");
        modelTypeInputField.addItem(new ListItem("Auto", "Auto"));
        modelTypeInputField.addSeparator();
        // The map's keys are trainer names and its values are display names. Items are added in
        // HashMap iteration order after the fixed "Auto" entry.
        HashMap<String, String> mlMethods = TcpManager.getInstance().getMLMethods(algorithmSubSetType);
        for (var method : mlMethods.keySet()) {
            ListItem item = new ListItem(mlMethods.get(method), method);
            modelTypeInputField.addItem(item);
            // Restores the previously chosen trainer. If no key matches runtimeSettings.method, no
            // item is explicitly selected here.
            if (method.equals(runtimeSettings.method)) {
                modelTypeInputField.setSelectedItem(item);
            }
        }
        modelTypeInputField.setLabelWidth(200);
        modelTypeInputField.setUnitLabelWidth(100);
        modelTypeInputField.setUnit(" ");
        // The listener is attached only after the initial selection, so building the combo does
        // not write back into the settings. Only SELECTED events are handled, which stops the
        // DESELECTED half of a change from being stored.
        modelTypeInputField.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                runtimeSettings.method = modelTypeInputField.getSelectedItem().getTrainerName();
                runtimeSettings.displayName = modelTypeInputField.getSelectedItem().getDisplayName();
            }
        });
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // The component count is used as the row index, so each field added this way lands on a
        // new row below the previous ones.
        gridBagConstraints.gridy = getComponentCount();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        add(modelTypeInputField, gridBagConstraints);

        final BreezeTablePanel table = new BreezeTablePanel(false, false);

        boolean isClassification = algorithmSubSetType.equals("Classification");
        //Select default if previous wasn't available
        if (runtimeSettings.metric == null) {
            // A null metric falls back to the first optimizer of the chosen kind, for example
            // "MacroAccuracy" for classification and "RSquared" otherwise.
            runtimeSettings.metric = isClassification ? ClassificationOptimizers[0] : QuantificationOptimizers[0];
        }
        BreezeComboBoxInputField<ListItem> optimizingMetricInput = new BreezeComboBoxInputField<>("Optimizing Metric");
        for (String availableOptimizer : (isClassification ? ClassificationOptimizers : QuantificationOptimizers)) {
            ListItem item = new ListItem(StringHelper.formatLabel(availableOptimizer), availableOptimizer);
            optimizingMetricInput.addItem(item);
            // Objects.equals is used so that a stored metric that is not in the current list
            // simply leaves nothing preselected.
            if (Objects.equals(availableOptimizer, runtimeSettings.metric)) {
                optimizingMetricInput.setSelectedItem(item);
            }
        }
        optimizingMetricInput.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                runtimeSettings.metric = optimizingMetricInput.getSelectedItem().getTrainerName();
            }
        });
        optimizingMetricInput.setFormat(BreezeInputFieldHelper.Format.OneRow);
        optimizingMetricInput.setLabelWidth(200);
        optimizingMetricInput.setUnit(" ");
        optimizingMetricInput.setUnitLabelWidth(100);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = getComponentCount();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        add(optimizingMetricInput, gridBagConstraints);

        BreezeInputField.Number timeInputField = new BreezeInputField.Number("Time", runtimeSettings.time, "Seconds");
        timeInputField.setName("time");
        // Writes the typed number into runtimeSettings.time as an int on every change.
        timeInputField.addChangeListener(evt -> runtimeSettings.time = evt.getValueInt());
        timeInputField.setFormat(BreezeInputFieldHelper.Format.OneRow);
        timeInputField.setLabelWidth(200);
        timeInputField.setUnit(" ");
        timeInputField.setUnitLabelWidth(100);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = getComponentCount();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        add(timeInputField, gridBagConstraints);

        BreezeButton helpButton = EntryMainHelper.createButton("", "help",
                () -> BrowserLauncher.open("https://help.example/breeze/machine-learning"));

        BreezeInputField.Number numberOfCvFoldsInputField = new BreezeInputField.Number("Number of cross validation folds", runtimeSettings.numberOfCvFolds, "Folds");
        numberOfCvFoldsInputField.setName("cvFolds");
        numberOfCvFoldsInputField.addChangeListener(evt -> runtimeSettings.numberOfCvFolds = evt.getValueInt());
        numberOfCvFoldsInputField.setFormat(BreezeInputFieldHelper.Format.OneRow);
        numberOfCvFoldsInputField.setLabelWidth(200);
        numberOfCvFoldsInputField.setUnitLabelWidth(100);
        numberOfCvFoldsInputField.setUnit(" ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = getComponentCount();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        add(numberOfCvFoldsInputField, gridBagConstraints);

        // Check box and help button share this row
        int secondRowYPosition = getComponentCount();

        BreezeCheckBox crossValidateOrApplyTesting = new BreezeCheckBox("Cross validate all experiments", runtimeSettings.crossValidateAll);
        crossValidateOrApplyTesting.addItemListener(e -> runtimeSettings.crossValidateAll = crossValidateOrApplyTesting.isSelected());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = secondRowYPosition;
        // Both components sit in column 0 of the same row. The WEST anchor pins the check box to
        // the left and the help button's EAST anchor pins it to the right.
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        add(crossValidateOrApplyTesting, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = secondRowYPosition;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        add(helpButton, gridBagConstraints);

        RuntimeTableModel initialTableLayout;
        List<AbstractRuntimeModel.RuntimeResult> results = model.getRuntimeResults().results;
        // Results saved from an earlier import or script run are tagged "External", so they get
        // the fixed five-column header that matches their one-metric rows. Other results get the
        // header built for the subset type.
        if (results != null && !results.isEmpty() && results.getFirst().algorithmName.equals("External")) {
            initialTableLayout = new RuntimeTableModel(null, null,
                    Arrays.asList("Name", "Accuracy", "Test Accuracy", "Cross Validation", "Runtime in Seconds"));
        } else {
            initialTableLayout = new RuntimeTableModel(algorithmSubSetType);
        }
        table.initTable(initialTableLayout, null, false);
        // Fills the table with whatever results the model already holds, so reopening the step
        // shows earlier runs.
        table.setTableList(model.getRuntimeResults().results, null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = getComponentCount();
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(20, 0, 0, 0);
        add(table, gridBagConstraints);

        // The buttons are created here but placed into the main panel's right-hand button bar by
        // addComponent.
        trainButton = EntryMainHelper.createButton("trainButton", "Train model", "applychanges",
                () -> trainRuntimeModel(mainPanel, analyse, model, nextButtonCallback, table));

        exportButton = EntryMainHelper.createButton("Export Training Data", "file_save",
                () -> exportTrainingData(getFrame(), mainPanel, model));

        importButton = EntryMainHelper.createButton("Import trained ONNX model", "file_open",
                () -> importExternalOnnxFile(mainPanel, analyse, model, algorithmSubSetType, table));


        trainPythonButton = EntryMainHelper.createButton("Train via python script", "setcomp",
                () -> trainExternalModel(mainPanel, analyse, model, table));

    }

    @Override
    public void addComponent(BreezeMainPanel mainPanel) {
        // Adds the step's buttons to the main panel's right-hand bar in this order: train,
        // separator, export, import, separator, Python script.
        super.addComponent(mainPanel);
        mainPanel.addRightButton(trainButton);
        mainPanel.addRightButton(new BreezeSeparator(1));
        mainPanel.addRightButton(exportButton);
        mainPanel.addRightButton(importButton);
        mainPanel.addRightButton(new BreezeSeparator(1));
        mainPanel.addRightButton(trainPythonButton);
    }

    //******************************************** train via Python script ********************************************

    private void trainExternalModel(final BreezeMainPanel mainPanel, Analyse analyse, AbstractRuntimeModel model, BreezeTablePanel table) {
        // Next stays disabled while a script is chosen or run. It is enabled again when the file
        // dialog is cancelled or when the progress action completes.
        nextButtonCallback.setEnabled(false);

        jopensaveDialog dialog = new jopensaveDialog("Select file", mainPanel);
        dialog.setAcceptAllFileFilterUsed(true);
        FileParameter.ExtensionFilter filter = new FileParameter.ExtensionFilter("py", "Python script file (*.py)");
        dialog.addChoosableFileFilter(filter);

        JPanel settingsComponent = new JPanel(new GridBagLayout());
        int y = 0;
        settingsComponent.setBorder(EvinceBorderFactory.createEvinceBorder("Python settings"));
        settingsComponent.add(new JLabel("Interpreter"),
                new GridBagConstraints(0, y++, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
        settingsComponent.setPreferredSize(new Dimension(150, 0));

        // One-element arrays let the lambdas and the anonymous ProgressAction update values that
        // are captured as effectively final.
        var pythonInterpreter = new String[1];
        JButton fileChooseButton = new JButton("Browse interpreter");
        // text to show that interpreter selection has been done
        JLabel customInterpreterLabel = new JLabel();
        // A custom interpreter stored from an earlier run is shown only by the label text and its
        // tooltip.
        if (StringUtils.isNotEmpty(model.getRuntimeSettings().customInterpreter)) {
            customInterpreterLabel.setText(" \u2192 Interpreter selected!");
            customInterpreterLabel.setToolTipText(model.getRuntimeSettings().customInterpreter);
        }
        fileChooseButton.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("Select custom python interpreter executable");
            // Cancelling the chooser returns early and leaves the earlier interpreter choice and
            // label unchanged.
            if (chooser.showOpenDialog(settingsComponent) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            pythonInterpreter[0] = chooser.getSelectedFile().getAbsolutePath();
            customInterpreterLabel.setText(" \u2192 Interpreter selected!");
            customInterpreterLabel.setToolTipText(pythonInterpreter[0]);
        });
        settingsComponent.add(fileChooseButton, new GridBagConstraints(0, y++, 11, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
        settingsComponent.add(customInterpreterLabel, new GridBagConstraints(0, y++, 1, 1, 0, 2, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));

        List<String> availablePythonEnvironments = PythonHelper.getInstalledPythonVersions();

        var pythonPySwitch = new String[1];
        // The version selector is added only when at least one installed Python version is found.
        // Otherwise pythonPySwitch[0] stays null when the script is run.
        if (!availablePythonEnvironments.isEmpty()) {
            // py env switch
            settingsComponent.add(new JLabel("Py version switch"),
                    new GridBagConstraints(0, y++, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
            JComboBox<Object> comboBox = new JComboBox<>(availablePythonEnvironments.toArray());
            int selectedIndexFromSettings = availablePythonEnvironments.indexOf(model.getRuntimeSettings().interpreter);
            // The listener is registered before setSelectedIndex so that the programmatic
            // selection fires it and fills pythonPySwitch[0].
            comboBox.addActionListener(e -> pythonPySwitch[0] = (String) comboBox.getSelectedItem());
            // A stored interpreter that is no longer installed gives index -1, so the first listed
            // version is selected instead.
            comboBox.setSelectedIndex(selectedIndexFromSettings == -1 ? 0 : selectedIndexFromSettings);
            settingsComponent.add(comboBox,
                    new GridBagConstraints(0, y++, 0, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
        }

        dialog.setAccessory(settingsComponent);
        dialog.setFileFilter(filter);
        // Reopening the dialog preselects the last script used. With no stored script, the dialog
        // opens in the bundled example folder.
        if (StringUtils.isNotEmpty(model.getRuntimeSettings().scriptFile)) {
            dialog.setSelectedFile(new File(model.getRuntimeSettings().scriptFile));
        } else {
            // Set some nice example starting points
            dialog.setCurrentDirectory(FileHelper.resolveBreezeLocations("Runtime", "ExampleCode", "TrainPythonModel"));
        }

        if (dialog.openshow()) {
            // File to read the values about the model training results.
            File[] informationFile = new File[1];

            String scriptFile = dialog.getSelectedFile().getAbsolutePath();

            BreezeProgressDialog.startProgressWithCancel(mainPanel.getFrame(), new ProgressAction() {
                @Override
                public void runAction() {
                    // The script is expected to write the ONNX and JSON files at the returned
                    // paths. The model file is adopted only if it actually exists afterwards.
                    Pair<File, File> res = trainUsingExternalScriptFile(getProgressManager(), model, scriptFile, pythonPySwitch[0], pythonInterpreter[0]);

                    // Hides the progress bar once the script has returned.
                    getProgressManager().getContentPane().getProgressBar().setVisible(false);
                    if (res.getLeft().exists()) {
                        RuntimeModelPanelStep.this.tempModelFile = res.getLeft();
                        informationFile[0] = res.getRight();
                    }
                }

                @Override
                public void actionComplete() {
                    // setResultsFromExternalTraining accepts a null file, so a run that produced
                    // no model leaves the table as it was.
                    nextButtonCallback.setEnabled(true);
                    setResultsFromExternalTraining(informationFile[0], analyse, model, table);

                    // save data to the Analyse struct.
                    model.getRuntimeSettings().scriptFile = scriptFile;
                    model.getRuntimeSettings().interpreter = pythonPySwitch[0];
                    model.getRuntimeSettings().customInterpreter = pythonInterpreter[0];
                }
            }, "Training");
        } else {
            nextButtonCallback.setEnabled(true);
        }
    }

    /**
     * Training the model using an external python script
     *
     * @param progressManager Progress manager
     * @param model           Model to train
     * @param scriptFile      Script file
     * @param pythonPySwitch  Python py version switch
     * @param interpreter     The python interpreter to use
     * @return A pair containing the location of the resulting onnx file and a training information file
     */
    public static Pair<File, File> trainUsingExternalScriptFile(BreezeProgressManager progressManager, AbstractRuntimeModel model,
                                                                String scriptFile, String pythonPySwitch, String interpreter) {
        // Only the CSV inputs are created up front. The ONNX and JSON paths are left uncreated so
        // that their existence afterwards shows the script wrote them.
        File trainingData = FileHelper.createTempFileInWorkspace("csv");
        File testData = FileHelper.createTempFileInWorkspace("csv");
        File modelDestinationFile = FileHelper.getTempFileWithoutCreation("onnx");
        // File to read the values about the model training results.
        File informationFile = FileHelper.getTempFileWithoutCreation("json");

        //Save the training and test data to the specified files.
        model.saveTrainingData(progressManager, trainingData, false);
        model.saveTestData(progressManager, testData, false);

        // The progress bar is indeterminate while the script runs, since no step count is known.
        progressManager.setIndeterminate(true);
        progressManager.setInfoText("Training using python script");

        PythonHelper.executePythonScriptWithParams(progressManager, interpreter, scriptFile, pythonPySwitch, trainingData,
                testData, modelDestinationFile, informationFile);

        progressManager.setIndeterminate(false);

        progressManager.addConsoleText("\nTraining complete!");

        // The pair is returned whether or not the script produced its outputs, so callers must
        // check that the files exist.
        return Pair.of(modelDestinationFile, informationFile);
    }

    private void setResultsFromExternalTraining(File modelTrainingResultsJsonFile, Analyse analyse, AbstractRuntimeModel model, BreezeTablePanel table) {
        // A null or missing results file leaves the model and the table unchanged.
        if (modelTrainingResultsJsonFile != null && modelTrainingResultsJsonFile.exists()) {
            String jsonStr;
            try {
                jsonStr = Files.readString(modelTrainingResultsJsonFile.toPath());
            } catch (IOException e) {
                Logg.warn("Error reading model training information", e);
                // On a read failure the table is cleared rather than left showing results that do
                // not belong to the new model.
                table.removeAll();
                return;
            }

            BasicAnalyse.ModelType type = analyse.getModelMethod().getType();
            // The JSON is parsed with the flag set to true, the same as the ONNX import path. The
            // native training path passes false.
            AbstractRuntimeModel.RuntimeResultList runtimeResultList = new AbstractRuntimeModel.RuntimeResultList(new JSONObject(jsonStr), type, true);
            model.setRuntimeResults(runtimeResultList);

            // Rebuilds the table with the five-column External layout, matching the one-metric
            // rows that external results produce.
            table.initTable(new RuntimeTableModel(null, null, Arrays.asList("Name", "Accuracy", "Test Accuracy", "Cross Validation", "Runtime in Seconds")), null, false);
            table.setTableList(runtimeResultList.results, null);
        }
    }

    //******************************************** train by breeze exe ********************************************

    private void trainRuntimeModel(final BreezeMainPanel mainPanel, final Analyse analyse, final AbstractRuntimeModel model,
                                   WizardStep.WizardControlCallback nextButtonCallback, final BreezeTablePanel table) {
        // Next stays disabled until training has produced a model file.
        nextButtonCallback.setEnabled(false);
        BreezeProgressDialog.startProgressWithCancel(mainPanel.getFrame(), new ProgressAction() {
            @Override
            public void runAction() {
                // trainModel runs in the progress action, and the resulting file becomes the
                // candidate that leaveStep will pass on.
                RuntimeModelPanelStep.this.tempModelFile = trainModel(getProgressManager(), analyse, model);
                List<AbstractRuntimeModel.RuntimeResult> results = model.getRuntimeResults().results;
                // The table layout is rebuilt from the analysis's model type, which can differ
                // from the subset type the table was built with.
                table.initTable(new RuntimeTableModel(analyse.getModelMethod().getType().toString()), null, false);
                table.setTableList(results, null);
                nextButtonCallback.setEnabled(true);
            }

            @Override
            public void actionComplete() {
                List<AbstractRuntimeModel.RuntimeResult> results = model.getRuntimeResults().results;
                // This checks the first result row only. For example, an apparent accuracy of 1.0
                // with a cross-validation value of 0.85 triggers the warning, and so does a
                // cross-validation value of -1, because any value other than exactly 1 qualifies.
                if (results.getFirst().accuracy.getFirst() == 1 && results.getFirst().crossValidationResult != 1) {
                    // The dialog is queued on the Swing event thread.
                    SwingUtilities.invokeLater(() ->
                            BreezeOptionDialog.showDialog(getFrame(), mainPanel.getPageColor(),
                                    AbstractBreezeDialog.MessageType.INFORMATION_OPTION,
                                    "Model possibly over-fitted",
                                    "The model has an apparent accuracy of 100% but the cross-validation indicates that the model will perform with less accuracy on unknown data.\n\nConsider adding additional training and test data.")
                    );
                }
            }
        }, "Training");
    }

    //******************************************** Export data ********************************************

    public static void exportTrainingData(final BreezeFrame frame, final BreezeMainPanel mainPanel, final AbstractRuntimeModel model) {
        final jopensaveDialog dialog = new jopensaveDialog("Export training data", mainPanel);
        // Only a directory is chosen. The files are always named train.csv and test.csv inside it.
        dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (dialog.saveshow()) {
            BreezeProgressDialog.startProgressWithCancel(mainPanel.getFrame(), new ProgressAction() {
                @Override
                public void runAction() {
                    File dir = dialog.getSelectedFile();
                    File destTrain = new File(dir, "train.csv");
                    File destTest = new File(dir, "test.csv");
                    // If either target file already exists, saving happens only after the user
                    // confirms overwriting them.
                    if (destTrain.exists() || destTest.exists()) {
                        BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.CONFIRM_INFORMATION_OPTION,
                                "Overwrite files", "Train and/or Test files already exist in the selected directory.\n\nOverwrite the existing files?",
                                event -> saveTrainingData(destTrain, destTest));
                    } else {
                        saveTrainingData(destTrain, destTest);
                    }
                }

                // The data is first written to workspace temp files and then copied over the
                // targets. An empty test set is not copied, so no empty test.csv is created,
                // although any existing test.csv is left in place.
                private void saveTrainingData(File destTrain, File destTest) {
                    File trainFile = FileHelper.createTempFileInWorkspace("train.csv");
                    File testFile = FileHelper.createTempFileInWorkspace("test.csv");
                    model.saveTrainingData(getProgressManager(), trainFile, false);
                    model.saveTestData(getProgressManager(), testFile, false);
                    try {
                        Files.copy(trainFile.toPath(), destTrain.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        if (testFile.length() > 0) {
                            Files.copy(testFile.toPath(), destTest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                    } catch (IOException e) {
                        // A copy failure is rethrown unchecked because runAction declares no
                        // checked exceptions.
                        throw new RuntimeException(e);
                    }
                }
            }, "Saving");
        }
    }

    //******************************************** Import ONNX ********************************************
    private void importExternalOnnxFile(final BreezeMainPanel mainPanel, final Analyse analyse,
                                        final AbstractRuntimeModel model, final String algorithmSubSetType,
                                        final BreezeTablePanel table) {
        final jopensaveDialog dialog = new jopensaveDialog("Select file", mainPanel);
        dialog.setAcceptAllFileFilterUsed(true);
        FileParameter.ExtensionFilter filter = new FileParameter.ExtensionFilter("onnx", "Open Neural Network Exchange (*.onnx)");
        dialog.addChoosableFileFilter(filter);
        dialog.setFileFilter(filter);
        if (dialog.openshow()) {
            BreezeProgressDialog.startProgressWithCancel(mainPanel.getFrame(), new ProgressAction() {
                // SneakyThrows lets the IO exceptions from the copy and the read escape runAction
                // without being declared.
                @SneakyThrows
                @Override
                public void runAction() {
                    // The chosen file is copied into the workspace, so the step works with its own
                    // copy rather than the user's file.
                    File importedFile = FileHelper.createTempFileInWorkspace("model.onnx");
                    Files.copy(dialog.getSelectedFile().toPath(), importedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    // Training results are read from a file named model_training.json in the same
                    // folder as the chosen ONNX file, if one is present.
                    File modelTrainingResultsJsonFile = new File(dialog.getSelectedFile().getParentFile(), "model_training.json");

                    File dataForEvaluation = FileHelper.createTempFileInWorkspace("csv");
                    model.saveTestData(BreezeProgressManager.createEmpty(), dataForEvaluation, false);
                    // With no test data, the training data is written to the same file instead, so
                    // the evaluation always has input when any data exists.
                    if (dataForEvaluation.length() == 0) {
                        model.saveTrainingData(BreezeProgressManager.createEmpty(), dataForEvaluation, false);
                    }
                    // The function returns the accuracy it got with the imported model with the given subtype (classification/quantification).
                    // It also returns warnings produced during reshaping (if no warnings, the size of String[] will be one).
                    String[] res = TcpManager.getInstance().reshapeImportedOnnxFile(getProgressManager(), importedFile, dataForEvaluation, algorithmSubSetType);
                    //Keep track of imported file
                    tempModelFile = importedFile;
                    if (modelTrainingResultsJsonFile.exists()) {
                        // Only the first line is parsed, so the JSON must sit on one line of the
                        // file.
                        String jsonStr = Files.readAllLines(modelTrainingResultsJsonFile.toPath()).getFirst();
                        AbstractRuntimeModel.RuntimeResultList runtimeResultList = new AbstractRuntimeModel.RuntimeResultList(new JSONObject(jsonStr),
                                        analyse.getModelMethod().getType(), true);
                        model.setRuntimeResults(runtimeResultList);
                        table.setTableList(runtimeResultList.results, null);
                    }
                    String warnings = "";
                    // Entry 0 is the accuracy and any further entries are warnings. For example,
                    // {"0.93", "w1", "w2"} gives "\n\nWARNINGS:\n * w1\n * w2" appended to the
                    // message.
                    if (res.length > 1) {
                        warnings = "\n\nWARNINGS:\n";
                        warnings += " * " + Arrays.stream(res).skip(1).collect(Collectors.joining("\n * "));
                    }
                    String importFinishedText = "The models has been imported.\n\nAccuracy according to test data: "
                            + RtDataFormat.toPercent(RtDataFormat.toNumberFloat(res[0])) + "." + warnings + "\n\nClick `Finish` to complete the import.";
                    // The import-complete dialog is opened from inside runAction.
                    BreezeOptionDialog.showDialog(mainPanel, AbstractBreezeDialog.MessageType.INFORMATION_OPTION, "ONNX Model Imported", importFinishedText);
                }
            }, "Importing");
        }
    }


    /**
     * Writes the training and test CSVs, has TcpManager train into a new workspace ONNX file,
     * stores the returned JSON as the model's results and returns that file. It is static so that
     * other callers can train without this panel.
     */
    public static File trainModel(BreezeProgressManager pManager, Analyse analyse, AbstractRuntimeModel model) {

        File trainingFile = FileHelper.createTempFileInWorkspace("train.csv");
        model.saveTrainingData(pManager, trainingFile, false);

        File testFile = FileHelper.createTempFileInWorkspace("test.csv");
        model.saveTestData(pManager, testFile, false);

        File tempModelFile = FileHelper.createTempFileInWorkspace("model.onnx");
        AbstractRuntimeModel.RuntimeSettings runtimeSettings = model.getRuntimeSettings();
        pManager.setInfoText("Training model using " + runtimeSettings.displayName);
        // The runtime needs the class count: 2, or for a PLS-DA model its class count - 1, as in
        // RuntimeModelPanel.trainModel.
        int numberOfClasses = 2;
        if ((Object) model.getModel() instanceof PLSDAModel plsdaModel) {
            // For example, a size of 4 gives 3 classes, while a size of 1 or 0 gives 1 because of
            // the floor set by Math.max.
            numberOfClasses = Math.max(plsdaModel.getInnerColumnClass().getObject().getSize(false) - 1, 1);
        }
        String message = TcpManager.getInstance().train(pManager, trainingFile, testFile, tempModelFile,
                analyse.getModelMethod().getType(), runtimeSettings, numberOfClasses);
        // The reply from TcpManager.train is parsed as JSON with the flag set to false. The reply
        // must be valid JSON, or the JSONObject constructor throws.
        AbstractRuntimeModel.RuntimeResultList runtimeResultList = new AbstractRuntimeModel.RuntimeResultList(new JSONObject(message),
                analyse.getModelMethod().getType(), false);
        model.setRuntimeResults(runtimeResultList);

        return tempModelFile;
    }

    @Override
    public void enterStep() {
        // The wizard's next button becomes "Finish" while this step is shown. Going backwards
        // resets it.
        nextButtonCallback.setNextText("Finish");
    }

    @Override
    public LeaveResult leaveStep(WizardStep.WizardControlCallback control, boolean forward) {
        // Only forward moves are checked. Going back never fails and just restores the next
        // button's text.
        if (forward) {
            // A missing, absent or zero-length file counts as no model, so an import or script run
            // that left an empty file is rejected.
            if (tempModelFile == null || !tempModelFile.exists() || tempModelFile.length() == 0) {
                BreezeOptionDialog.showDialog(mainpanel.getFrame(), BreezeType.Analyse.getColor(),
                        AbstractBreezeDialog.MessageType.INFORMATION_OPTION,
                        "Model",
                        "No model has been " + (modelFile.exists() ? "re-trained" : "trained") + " or imported"
                                + "\n\nPress Train to generate a Machine learning model or import externally trained model");
                return LeaveResult.Failed;
            }
            // The callback receives the temp file itself, not a copy of it.
            callBack.OnDone(tempModelFile);
        } else {
            nextButtonCallback.resetText();
        }
        return LeaveResult.Ok;
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }

    /**
     * Turns RuntimeResult rows into table rows. When headers is null the columns come from the
     * optimizer list for the type; when custom headers are given they are used as is.
     */
    public static class RuntimeTableModel extends DefaultBreezeTableImpl {
        private final String type;
        private List<Object> headers = null;
        private String metric;

        public RuntimeTableModel(String type) {
            // Uses the first optimizer of the kind as the metric. Any type other than
            // "Classification", including null, counts as quantification.
            this(type, Objects.equals(type, "Classification") ? ClassificationOptimizers[0] : QuantificationOptimizers[0]);
        }

        public RuntimeTableModel(String type, String metric) {
            this.type = type;
            this.metric = metric;
        }

        public RuntimeTableModel(String type, String metric, final List<Object> headers) {
            this.type = type;
            this.metric = metric;
            this.headers = headers;
        }

        @Override
        public Vector<Object> createVOVector(Object vo) {
            AbstractRuntimeModel.RuntimeResult result = (AbstractRuntimeModel.RuntimeResult) vo;
            Vector<Object> vector = new Vector<>();
            // An accuracy of -1 in the first slot marks a run that did not finish, which is
            // flagged in the runtime cell.
            boolean unfinishedRun = result.accuracy.getFirst() == -1;
            String selectedText = result.selected ? "(X) " : "";

            // The first cell is the result's toString, prefixed with "(X) " when the result is
            // marked as selected.
            vector.add(selectedText + result);
            for (Double metric : result.accuracy) {
                // A value of -1 stands for a missing metric and is shown as "N/A".
                vector.add(metric == -1 ? "N/A" : metric);
            }
            // A row with one metric is padded with "N/A" to match the per-metric header: 4 cells
            // for classification (5 - 1) and 3 for quantification (4 - 1). With a null type no
            // padding is added, which matches the five-column External header.
            if (result.accuracy.size() == 1 && Objects.nonNull(type)) {
                IntStream.range(0, Objects.equals(type, "Classification") ? ClassificationOptimizers.length - 1 : QuantificationOptimizers.length - 1).forEach(i -> {
                    vector.add("N/A");
                });
            }
            vector.add(result.accuracyTest == -1 ? "N/A" : result.accuracyTest);
            vector.add(result.crossValidationResult == -1 ? "N/A" : result.crossValidationResult);
            // Runtime is shown with two decimals, so 12.3 seconds becomes "12.30".
            vector.add(String.format("%.2f", result.runtimeInSeconds) + (unfinishedRun ? " (Did not finish)" : ""));
            return vector;
        }

        @Override
        public List<Object> getTableHeader(List list) {
            // Custom headers always take priority. The list argument is not used to build the
            // header.
            if (Objects.nonNull(headers)) {
                return headers;
            }
            ArrayList<Object> headers = new ArrayList<>();
            headers.add("Algorithm Name");
            // The metric label is formatted once and reused for the test and cross-validation
            // columns, so setMetric changes both.
            var metricLabel = StringHelper.formatLabel(this.metric);
            for (var optimizingMetric : Objects.equals(type, "Classification") ? ClassificationOptimizers : QuantificationOptimizers) {
                headers.add(StringHelper.formatLabel(optimizingMetric));
            }
            headers.add(metricLabel+" Test");
            headers.add("Cross Validation "+ metricLabel);
            headers.add("Runtime in Seconds");
            return headers;
        }

        public void setMetric(String metric) {
            this.metric = metric;
        }
    }

    // class help to add (key:value) elements to breeze dropdown menu.
    // useful to set the breeze name as well as to define and set to the controller the exe names.
    public static class ListItem {
        String DisplayName;
        String TrainerName;

        public ListItem(String displayName, String trainerName) {
            setDisplayName(displayName);
            setTrainerName(trainerName);
        }

        /**
         * The combo box shows toString, so items appear under their display name while
         * getTrainerName gives the value that is stored.
         */
        public String toString() {
            return getDisplayName();
        }

        public void setDisplayName(String DisplayName) {
            this.DisplayName = DisplayName;
        }

        public void setTrainerName(String TrainerName) {
            this.TrainerName = TrainerName;
        }

        public String getDisplayName() {
            return this.DisplayName;
        }

        public String getTrainerName() {
            return this.TrainerName;
        }
    }
}
