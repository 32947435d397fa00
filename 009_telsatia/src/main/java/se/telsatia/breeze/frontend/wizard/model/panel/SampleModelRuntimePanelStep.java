/*
 * Wizard step that trains a one-class sample model by running a user-chosen Python script on
 * exported training data. Train writes the model's training data to a temporary CSV and opens a
 * script chooser that offers an interpreter picker when any Python installation is found. It then
 * runs the script with paths for the data, an ONNX model output and a JSON information file. After
 * the action completes, a non-empty ONNX file is adopted into the model together with the script
 * and JSON paths, and only then is the wizard's next control re-enabled. The numeric field writes
 * one value to both cut-off low and dcrit, and leaveStep always lets the user move on.
 */
package se.telsatia.breeze.frontend.wizard.model.panel;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.List;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import se.telsatia.breeze.common.realtime.descriptor.parameter.FileParameter;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.PythonHelper;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.RuntimeSampleModel;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.pp.PPClass;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.wizard.WizardPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;

public class SampleModelRuntimePanelStep extends ViewContainer implements WizardStep {
	private final ViewClass viewClass;
	public SampleModelRuntimePanelStep(BreezeMainPanel mainPanel, PPClass ppclass, Analyse analyse, RuntimeSampleModel model, WizardStep.WizardControlCallback callBack) {
		super(mainPanel, false);
		viewClass = new ViewClass("Model", "Train one class", this, ppclass);
		setLayout(new GridBagLayout());
		final JPanel toolBarPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 20, 5));
		toolBarPanel.setOpaque(false);
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = getComponentCount();
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(10, 0, 0, 0);
		add(toolBarPanel, gridBagConstraints);
		toolBarPanel.add(EntryMainHelper.createButton("trainButton", "Train", "applychanges", () -> train(mainPanel, model, callBack)));
		toolBarPanel.add(new BreezeSeparator(SwingConstants.VERTICAL, 4, 60));
		// The field starts from the current dcrit, and each edit sets cutOffLow and dcrit to the
		// same float.
		toolBarPanel.add(new BreezeInputField.Number("Min score value", model.getCriticalValues().getDcrit(), "", e -> {
			model.getCriticalValues().setCutOffLow(e.getValueFloat());
			model.getCriticalValues().setDcrit(e.getValueFloat());
		}));
	}

	private void train(BreezeMainPanel mainPanel, RuntimeSampleModel model, WizardStep.WizardControlCallback callBack) {
		// The two CSV files are created now, while the ONNX and JSON paths are only reserved;
		// actionComplete relies on the script to create the ONNX file.
		final File trainingDataFile = FileHelper.createTempFileInWorkspace("csv");
		final File testData = FileHelper.createTempFileInWorkspace("csv");
		final File modelDestinationFile = FileHelper.getTempFileWithoutCreation("onnx");
		final File informationFile = FileHelper.getTempFileWithoutCreation("json");
		// One-element array so the anonymous action can assign the chosen script and
		// actionComplete can read it later.
		final File[] scriptFile = new File[1];
		// Disabled for the whole run; a cancelled chooser or a script that writes no ONNX output
		// leaves it disabled.
		callBack.setEnabled(false);
		BreezeProgressDialog.startProgressWithCancel(mainPanel.getFrame(), new ProgressAction() {
			public void runAction() {
				Properties properties = new Properties();
				properties.put("obsheader", "false");
				properties.put("header", "false");
				BreezeProgressManager pm = getProgressManager();
				final AbstractDataMatrix trainingData = model.getTrainingData(pm);
				trainingData.save(pm, trainingDataFile.getAbsolutePath(), "csv", properties);
				jopensaveDialog dialog = new jopensaveDialog("Select file", mainPanel);
				dialog.setSelectedFile(model.getScriptFile());
				// The interpreter picker appears only if at least one installation is found;
				// otherwise pythonInterpreter[0] stays null and null is passed as the interpreter.
				final List<String> availablePythonEnvironments = PythonHelper.getInstalledPythonVersions();
				final String[] pythonInterpreter = new String[1];
				if (!availablePythonEnvironments.isEmpty()) {
					final JPanel settingsComponent = new JPanel(new GridBagLayout());
					settingsComponent.setBorder(EvinceBorderFactory.createEvinceBorder("Python settings"));
					settingsComponent.add(new JLabel("Interpreter"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
					final JComboBox<Object> comboBox = new JComboBox<>(availablePythonEnvironments.toArray());
					// The listener is added before setSelectedIndex(0), so that call already fills
					// pythonInterpreter[0] with the first entry as default.
					comboBox.addActionListener(e -> pythonInterpreter[0] = (String) comboBox.getSelectedItem());
					comboBox.setSelectedIndex(0);
					settingsComponent.setPreferredSize(new Dimension(150, 0));

					settingsComponent.add(comboBox, new GridBagConstraints(0, 1, 0, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
					dialog.setAccessory(settingsComponent);
				}
				final FileParameter.ExtensionFilter filter = new FileParameter.ExtensionFilter("py", "Python script file (*.py)");
				dialog.addChoosableFileFilter(filter);
				dialog.setFileFilter(filter);
				// If the chooser is cancelled no script runs, and actionComplete finds no ONNX
				// file.
				if (dialog.openshow()) {
					scriptFile[0] = dialog.getSelectedFile();
					// The bar is indeterminate while the script runs, then hidden, and the console
					// reports either an abort or completion.
					pm.setIndeterminate(true);
					pm.setInfoText("Training using python script");
					PythonHelper.executePythonScriptWithParams(pm, null, scriptFile[0].getAbsolutePath(), pythonInterpreter[0], trainingDataFile, testData, modelDestinationFile, informationFile);
					pm.setIndeterminate(false);
					pm.getContentPane().getProgressBar().setVisible(false);
					if (pm.isAborted()) {
						pm.addConsoleText("\nWARNING: Training aborted");
					} else {
						pm.addConsoleText("\nTraining complete!");
					}
				}
			}

			public void actionComplete() {
				// Outputs are adopted only when the ONNX file is non-empty; the JSON file is
				// stored without its own check.
				if (modelDestinationFile.exists() && modelDestinationFile.length() > 0) {
					model.setNewOnnxFile(modelDestinationFile);
					model.setScriptFile(scriptFile[0]);
					model.setTrainingJsonFile(informationFile);
					callBack.setEnabled(true);
				}
			}
		}, "Training");
	}

	/**
	 * No setup is needed on entry; the next control is left as it is.
	 */
	public void enterStep() {
	}

	public LeaveResult leaveStep(WizardStep.WizardControlCallback control, boolean forward) {
		// Leaving always succeeds in both directions, whether or not training has run.
		return LeaveResult.Ok;
	}

	@Override
	public ViewClass getViewClass() {
		return viewClass;
	}

}
