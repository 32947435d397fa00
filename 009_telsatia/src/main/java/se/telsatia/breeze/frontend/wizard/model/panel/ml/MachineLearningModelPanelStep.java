/*
 * A wizard step where the user gets an ONNX model in one of three ways: training with the built-in
 * runtime trainer, running an external Python script, or importing an existing .onnx file. The
 * three paths sit in tabs that share one model, and switching tabs controls which of the two train
 * buttons shows in the bottom row. Each path runs in a cancellable progress dialog and stores its
 * output file in tempModelFile. Moving forward requires that file to exist and be non-empty, after
 * which it is handed to the wizard callback. Python settings are edited on a cloned settings
 * object and copied into the model's own settings only after an external run yields results.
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

public class MachineLearningModelPanelStep extends ViewContainer implements WizardStep
{
	private final Analyse analyse;
	private final AbstractRuntimeModel model;
	/**
	 * Clone of the model's runtime settings, edited through the Python tab. The model's own
	 * settings get the script and interpreter values only in trainExternalModel's actionComplete,
	 * once results exist.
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
	 * ONNX file already held by the analyse; it is used only to choose between "trained" and
	 * "re-trained" in the leaveStep message.
	 */
	private final File modelFile;
	/**
	 * Output of the most recent training or import. It stays null until one of the three paths
	 * sets it, and leaveStep checks it before finishing.
	 */
	private File tempModelFile;

	public MachineLearningModelPanelStep(BreezeMainPanel mainpanel, Analyse analyse, PPClass ppClass, AbstractRuntimeModel model, WizardStep.WizardControlCallback nextButtonCallback, String algorithmSubSetType, RuntimeModelWizard.CallBack callBack)
	{
		super(mainpanel, false);
		this.analyse = analyse;
		this.model = model;
		this.nextButtonCallback = nextButtonCallback;
		this.algorithmSubSetType = algorithmSubSetType;
		this.callBack = callBack;
		viewClass = new ViewClass("Model", "Train model", this, ppClass);

		TabPanel tab = new TabPanel(mainpanel);
		tab.setName("modeltypes");
		transientSettings = model.getRuntimeSettings().clone();

		modelFile = analyse.getOnnxFile();
		runtimeModelPanel = new RuntimeModelPanel(model, algorithmSubSetType);
		pythonModelTrainingPanel = new PythonModelTrainingPanel(model, transientSettings);

		// The runtime trainer reads the model's own settings, not transientSettings.
		trainRtButton = EntryMainHelper.createButton("trainButton", "Train model","applychanges", () -> trainRuntimeModel(this.mainpanel, analyse, model, nextButtonCallback, runtimeModelPanel.getTable(), model.getRuntimeSettings()));
		trainPythonButton = EntryMainHelper.createButton("trainButton", "Train model","applychanges", () -> trainExternalModel(this.mainpanel, model));

		tab.addTab(runtimeModelPanel);
		tab.addTab(pythonModelTrainingPanel);
		tab.addTab(new ImportExportOnnxPanel(mainpanel, model, this::importExternalOnnxFile));

		// The Python tab (index 1, the second one added) opens first when the existing first
		// result is named "External"; otherwise the runtime tab opens. For example, an empty
		// result list selects tab 0.
		boolean isUsingExternal = !model.getRuntimeResults().results.isEmpty() && model.getRuntimeResults().results.getFirst().algorithmName.equals("External");
		if(isUsingExternal) {
			tab.setSelectedTab(1);
		}
		else {
			tab.setSelectedTab(0);
		}
		// Button visibility is also set once below for the initially selected tab, so it is
		// correct before any tab change.
		tab.setTabCallback(this::updateBottomRowButtons);

		add(tab);
		updateBottomRowButtons(isUsingExternal ? pythonModelTrainingPanel: runtimeModelPanel);
	}

	/**
	 * Shows the train button that fits the selected tab. A tab name other than these three leaves
	 * visibility as it was.
	 */
	private void updateBottomRowButtons(TabPanel.Tab selected) {
		switch (selected.getName()) {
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
	public void enterStep()
	{
		// Next is relabelled "Finish" on entry, and leaveStep restores its text when going back.
		runtimeModelPanel.updateTopKMax();
		nextButtonCallback.setNextText("Finish");
	}

	@Override
	public WizardStep.LeaveResult leaveStep(WizardStep.WizardControlCallback wizardControlCallback, boolean forward)
	{
		if (forward) {
			// Going forward fails and shows a dialog when there is no model file, when it is
			// missing on disk, or when it is zero bytes long.
			if(tempModelFile == null || !tempModelFile.exists() || tempModelFile.length() == 0) {
				BreezeOptionDialog.showDialog(mainpanel.getFrame(), AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
						.setColor(BreezeType.Analyse.getColor())
						.setTitle("Model")
						.setText("No model has been "+(FileHelper.exists(modelFile)? "re-trained" : "trained")+" or imported\n\nPress Train to generate a Machine learning model or import externally trained model"));
				return WizardStep.LeaveResult.Failed;
			}
			callBack.OnDone(tempModelFile);
		} else {
			nextButtonCallback.resetText();
		}
		return WizardStep.LeaveResult.Ok;
	}

	@Override
	public void addComponent(BreezeMainPanel panel)
	{
		super.addComponent(panel);
		// Both buttons are always added; updateBottomRowButtons decides which one is visible.
		panel.addRightButton(trainRtButton);
		panel.addRightButton(trainPythonButton);
	}

	@Override
	public ViewClass getViewClass()
	{
		return viewClass;
	}

	/**
	 * Next is disabled for the whole run and enabled again at the end of runAction, or in onClose
	 * when training throws or is cancelled.
	 */
	private void trainRuntimeModel(BreezeMainPanel mainPanel, Analyse analyse, AbstractRuntimeModel model, WizardStep.WizardControlCallback nextButtonCallback, BreezeTablePanel table, AbstractRuntimeModel.RuntimeSettings runtimeSettings)
	{
		nextButtonCallback.setEnabled(false);
		BreezeProgressDialog.startProgressWithCancel(mainPanel.getFrame(), new ProgressAction() {
			@Override
			public void runAction()
			{
				// The file returned by training becomes tempModelFile, and the table is then
				// rebuilt from the model's updated result list.
				tempModelFile = RuntimeModelPanel.trainModel(getProgressManager(), analyse, model, MachineLearningModelPanelStep.this.getFrame());
				List<AbstractRuntimeModel.RuntimeResult> results = model.getRuntimeResults().results;
				table.initTable(new RuntimeModelPanel.RuntimeTableModel(analyse.getModelMethod().getType().toString(), runtimeSettings.metric), null, false);
				table.setTableList(results, null);
				table.setColumnWidth(0);

				nextButtonCallback.setEnabled(true);
			}

			@Override
			public void onClose()
			{
				nextButtonCallback.setEnabled(true);
			}

			@Override
			public void actionComplete()
			{
				List<AbstractRuntimeModel.RuntimeResult> results = model.getRuntimeResults().results;
				// Flags possible over-fitting when the first result's first accuracy value is
				// exactly 1.0 but its cross-validation result is not. For example, accuracy 1.0
				// with cross-validation 0.87 shows the warning. invokeLater posts the dialog to
				// the Swing event thread.
				if (results.getFirst().accuracy.getFirst() == 1.0 && results.getFirst().crossValidationResult != 1.0) {
					SwingUtilities.invokeLater(() -> BreezeOptionDialog.showDialog(MachineLearningModelPanelStep.this.getFrame(), AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
							.setColor(mainPanel.getPageColor())
							.setTitle("Model possibly over-fitted")
							.setText("The model has an apparent accuracy of 100% but the cross-validation indicates that the model will perform with less accuracy on unknown data." +
									"\n\nConsider adding additional training and test data.")
					));
				}
			}
		}, "Training");
	}

	public void trainExternalModel(BreezeMainPanel panel, AbstractRuntimeModel model)
	{
		// Requires a script file and at least one of interpreter or custom interpreter; otherwise
		// it throws before Next is disabled.
		if (StringUtils.isEmpty(transientSettings.scriptFile) || (StringUtils.isEmpty(transientSettings.interpreter) && StringUtils.isEmpty(transientSettings.customInterpreter)))
			throw new ErrorHandler.ErrorMessageException("Please select python interpreter and external script file");
		// A one-element array lets the anonymous ProgressAction hand the information file from
		// runAction to actionComplete.
		File[] informationFile = new File[1];
		nextButtonCallback.setEnabled(false);
		BreezeProgressDialog.startProgressWithCancel(panel.getFrame(), new ProgressAction()
		{
			@Override
			public void runAction()
			{
				Pair<File, File> result = trainUsingExternalScriptFile(getProgressManager(), model, transientSettings.scriptFile, transientSettings.interpreter, transientSettings.customInterpreter);
				// tempModelFile changes only when the script actually wrote the ONNX output;
				// otherwise it keeps its earlier value.
				if (result.getLeft().exists()) {
					tempModelFile = result.getLeft();
					informationFile[0] = result.getRight();
				}
			}

			@Override
			public void actionComplete()
			{
				nextButtonCallback.setEnabled(true);
				getProgressManager().setInfoText("Training done");
				// Results are parsed from the information file before the early return below. The
				// return only skips copying settings when there is no file or the parsed list is
				// empty.
				setResultsFromExternalTraining(informationFile[0], analyse, model);
				if (informationFile[0] == null || !informationFile[0].exists() || model.getRuntimeResults().results.isEmpty())
					return;
				AbstractRuntimeModel.RuntimeSettings settings = model.getRuntimeSettings();
				settings.scriptFile = transientSettings.scriptFile;
				settings.interpreter = transientSettings.interpreter;
				settings.customInterpreter = transientSettings.customInterpreter;
				if (model.getRuntimeResults().results.isEmpty())
					return;
				AbstractRuntimeModel.RuntimeResult runResult = model.getRuntimeResults().results.getFirst();
				// The cast drops the fraction, so a runtime of 12.7 seconds is stored as 12.
				settings.time = (int) runResult.runtimeInSeconds;
			}

			@Override
			public void onClose() {
				nextButtonCallback.setEnabled(true);
				// Reads the first result even if training failed, when there is one.
				if (model.getRuntimeResults().results.isEmpty())
					return;
				AbstractRuntimeModel.RuntimeResult runResult = model.getRuntimeResults().results.getFirst();
				// Shows the training log together with the progress dialog's console output.
				pythonModelTrainingPanel.showPythonTrainingLog(runResult, getProgressManager().getConsoleText());
			}
		}, "Training");
	}

	/**
	 * Opens a file chooser that defaults to the .onnx filter but also accepts any file. The chosen
	 * file is then copied into the workspace, reshaped against the test data, and reported with
	 * its accuracy and any warnings.
	 */
	private void importExternalOnnxFile()
	{
		final jopensaveDialog dialog = new jopensaveDialog("Select file", mainpanel);
		dialog.setAcceptAllFileFilterUsed(true);
		FileParameter.ExtensionFilter extensionFilter = new FileParameter.ExtensionFilter("onnx", "Open Neural Network Exchange (*.onnx)");
		dialog.addChoosableFileFilter(extensionFilter);
		dialog.setFileFilter(extensionFilter);
		if(!dialog.openshow()) {
			return;
		}
		BreezeProgressDialog.startProgressWithCancel(mainpanel.getFrame(), new ProgressAction()
		{
			@SneakyThrows
			@Override
			public void runAction()
			{
				// The chosen file is copied into the workspace, and that copy is what gets
				// reshaped and kept as tempModelFile.
				File copy = FileHelper.createTempFileInWorkspace("model.onnx");
				Files.copy(dialog.getSelectedFile().toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				File testFile = FileHelper.createTempFileInWorkspace("csv");
				// Uses an empty progress manager so these CSV writes do not report into the
				// visible progress dialog.
				model.saveTestData(BreezeProgressManager.createEmpty(), testFile, false);
				if (testFile.length() == 0) {
					// use full dataset if no test is selected
					model.saveTrainingData(BreezeProgressManager.createEmpty(), testFile, false);
				}
				// Element 0 holds the accuracy as a number string, and each further element is a
				// warning. For example, a 3-element result produces a WARNINGS block with two " *
				// " lines.
				String[] results = TcpManager.getInstance().reshapeImportedOnnxFile(getProgressManager(), copy, testFile, algorithmSubSetType);
				tempModelFile = copy;
				String warning = results.length > 1 ? "\n\nWARNINGS:\n"+ " * " + Arrays.stream(results).skip(1).collect(Collectors.joining("\n * ")) : "";
				String msg = "The models has been imported.\n\nAccuracy according to test data: " +
						RtDataFormat.toPercent(RtDataFormat.toNumberFloat(results[0])) + "." +
						warning +
						"\n\nClick `Finish` to complete the import.";
				BreezeOptionDialog.showDialog(mainpanel, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
						.setTitle("ONNX Model Imported")
						.setText(msg));
			}
		}, "Importing");
	}

	/**
	 * Writes the training and test data to new workspace CSVs and reserves uncreated temp paths
	 * for the ONNX output and the JSON information file. It then runs the Python script with all
	 * four paths. The returned pair is (ONNX, JSON) whether or not the script created them, so
	 * callers must check existence.
	 */
	public static Pair<File, File> trainUsingExternalScriptFile(BreezeProgressManager manager, AbstractRuntimeModel model, String scriptFile, String interpreterName, String customInterpreter)
	{
		File trainingFile = FileHelper.createTempFileInWorkspace("csv");
		File testFile = FileHelper.createTempFileInWorkspace("csv");
		File out = FileHelper.getTempFileWithoutCreation("onnx");
		File information = FileHelper.getTempFileWithoutCreation("json");
		model.saveTrainingData(manager, trainingFile, false);
		model.saveTestData(manager, testFile, false);
		manager.setIndeterminate(true);
		manager.setInfoText("Training using python script");

		// Arguments are passed in this order: custom interpreter, script, interpreter name, then
		// the four files.
		PythonHelper.executePythonScriptWithParams(manager, customInterpreter, scriptFile, interpreterName, trainingFile, testFile, out, information);

		manager.setIndeterminate(false);
		manager.addConsoleText("\nTraining complete!");
		return Pair.of(out, information);
	}

	/**
	 * Replaces the model's runtime results with those parsed from the JSON information file. A
	 * null or missing file changes nothing, and a read error is logged with the results left as
	 * they were.
	 */
	private void setResultsFromExternalTraining(File informationFile, Analyse analyse, AbstractRuntimeModel model)
	{
		if (informationFile != null && informationFile.exists()) {
			String jsonTxt;
			try {
				jsonTxt = Files.readString(informationFile.toPath());
			} catch (IOException e) {
				Logg.warn("Error reading model training information", e);
				return;
			}
			BasicAnalyse.ModelType modelType = analyse.getModelMethod().getType();
			model.setRuntimeResults(new AbstractRuntimeModel.RuntimeResultList(new JSONObject(jsonTxt), modelType, true));
		}
	}
}
