/*
 * Wizard step with a Train button and a numeric field for the model's minimum score. Training runs
 * inside a cancellable progress dialog: the model's training data is exported to a temporary CSV,
 * the user picks a Python script in a file dialog that also offers an interpreter list when
 * interpreters are detected, and the script is run with four file paths. When the action
 * completes, a non-empty ONNX output, the script and the information JSON are stored in the model.
 * The wizard controls are turned off as training starts and turned back on only in that success
 * case.
 */
package se.telsatia.breeze.frontend.wizard.model.panel.ml;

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
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class SampleModelRuntimePanelStep extends ViewContainer implements WizardStep {
    private final ViewClass viewClass;


    public SampleModelRuntimePanelStep(BreezeMainPanel mainPanel, PPClass ppClass, Analyse sampleAnalyser, RuntimeSampleModel model, WizardControlCallback callBack) {
        super(mainPanel, false);
        viewClass = new ViewClass("Model", "Train one class", this, ppClass);

        setLayout(new GridBagLayout());

        JPanel trainPanelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 20, 5));
        trainPanelPanel.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        // getComponentCount is 0 here, so the button row is placed in the first grid row.
        c.gridy = getComponentCount();
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(10, 0, 0, 0);
        add(trainPanelPanel, c);

        // train button
        trainPanelPanel.add(EntryMainHelper.createButton("trainButton", "Train", "applychanges", () -> train(mainPanel, model, callBack)));

        trainPanelPanel.add(new BreezeSeparator(SwingConstants.VERTICAL, 4, 60));

        // The field starts from dcrit, and each edit sets both the low cut-off and dcrit to the
        // same value.
        trainPanelPanel.add(new BreezeInputField.Number("Min score value", model.getCriticalValues().getDcrit(), "", val -> {
            model.getCriticalValues().setCutOffLow(val.getValueFloat());
            model.getCriticalValues().setDcrit(val.getValueFloat());
        }));

    }

    private void train(BreezeMainPanel mainPanel, RuntimeSampleModel model, WizardControlCallback callBack) {
        // The two CSV files are created now for the export and the script. The ONNX and JSON files
        // only get paths, so the script creates them, and actionComplete can judge success by
        // whether the ONNX file exists and is non-empty.
        File trainingDataFile = FileHelper.createTempFileInWorkspace("csv");
        File classesIsDocument = FileHelper.createTempFileInWorkspace("csv");
        File modelOutputFile = FileHelper.getTempFileWithoutCreation("onnx");
        File informationFile = FileHelper.getTempFileWithoutCreation("json");
        // A one-element array lets the anonymous ProgressAction assign the chosen script, which
        // actionComplete reads later.
        File[] scriptFile = new File[1];

        // The controls stay off if the dialog is cancelled or no model is produced, because only
        // the success branch in actionComplete enables them again.
        callBack.setEnabled(false);
        BreezeProgressDialog.startProgressWithCancel(mainPanel.getFrame(), new ProgressAction() {
            @Override
            public void runAction() {
                Properties properties = new Properties();
                // Both header properties are set to "false" for the CSV export.
                properties.put("obsheader", "false");
                properties.put("header", "false");
                BreezeProgressManager progressManager = getProgressManager();

                // The export runs before the script dialog opens, so the training data file is
                // written even when the user then cancels.
                model.getTrainingData(progressManager).save(progressManager, trainingDataFile.getAbsolutePath(), "csv", properties);

                jopensaveDialog dialog = new jopensaveDialog("Select file", mainPanel);
                dialog.setSelectedFile(model.getScriptFile());

                // show drop down list for python executables.
                List<PythonHelper.PythonVersion> pythonInstalledInterpreters = PythonHelper.getInstalledPythonVersions();
                // Stays null when no interpreter is detected; a PythonVersion is then built from a
                // null String.
                PythonHelper.PythonVersion[] pythonInterpreter = new PythonHelper.PythonVersion[1];
                if (!pythonInstalledInterpreters.isEmpty()) {
                    JPanel settingsPanel = new JPanel(new GridBagLayout());
                    settingsPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Python settings"));
                    settingsPanel.add(new JLabel("Interpreter"), new GridBagConstraints(0, 0, 1, 1, 0.0,
                            0.0, GridBagConstraints.NORTHWEST, 0, new Insets(6, 6, 0, 0), 0, 0));
                    JComboBox<Object> comboBox = new JComboBox<>(pythonInstalledInterpreters.toArray());
                    comboBox.addActionListener(e -> {
                        // The combo's elements are PythonVersion objects.
                        pythonInterpreter[0] = (PythonHelper.PythonVersion) comboBox.getSelectedItem();
                    });
                    // The listener is added before setSelectedIndex(0), so the first interpreter
                    // is stored even if the user never changes the selection.
                    comboBox.setSelectedIndex(0);
                    final Dimension comboBoxSize = new Dimension(150, 0);
                    // The 150 pixel preferred width with zero height is applied to the whole
                    // accessory panel, not only to the combo box.
                    settingsPanel.setPreferredSize(comboBoxSize);
                    settingsPanel.add(comboBox, new GridBagConstraints(0, 1, GridBagConstraints.REMAINDER, 1, 1.0,
                            1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
                    dialog.setAccessory(settingsPanel);
                }

                // set up file filter
                final FileParameter.ExtensionFilter pyFilter = new FileParameter.ExtensionFilter("py", "Python script file (*.py)");
                dialog.addChoosableFileFilter(pyFilter);
                // The .py filter is both added and made active, so the dialog initially shows only
                // Python scripts.
                dialog.setFileFilter(pyFilter);

                if (dialog.openshow()) {
                    scriptFile[0] = dialog.getSelectedFile();
                    progressManager.setIndeterminate(true);
                    progressManager.setInfoText("Training using python script");
                    // Arguments are passed in a fixed order: script path, interpreter, training
                    // CSV, classes CSV, ONNX output and information JSON.
                    PythonHelper.executePythonScriptWithParams(progressManager, scriptFile[0].getAbsolutePath(),
                            pythonInterpreter[0] != null ? pythonInterpreter[0] : new PythonHelper.PythonVersion((String) null),
                            trainingDataFile, classesIsDocument, modelOutputFile, informationFile);

                    progressManager.setIndeterminate(false);
                    // The progress bar is hidden once the script finishes, which leaves the
                    // console text as the visible result.
                    progressManager.getContentPane().getProgressBar().setVisible(false);
                    if (progressManager.isAborted()) {
                        progressManager.addConsoleText("\nWARNING: Training aborted");
                    } else {
                        progressManager.addConsoleText("\nTraining complete!");
                    }
                }
            }

            @Override
            public void actionComplete() {
                // A missing or zero-length ONNX file counts as failure: nothing in the model
                // changes and the controls stay disabled.
                if (modelOutputFile.exists() && modelOutputFile.length() > 0) {
                    model.setNewOnnxFile(modelOutputFile);
                    model.setScriptFile(scriptFile[0]);
                    model.setTrainingJsonFile(informationFile);
                    callBack.setEnabled(true);
                }
            }
        }, "Training");

    }

    @Override
    public void enterStep() {

    }

    @Override
    public LeaveResult leaveStep(WizardControlCallback callBack, boolean isFinishStep) {
        return LeaveResult.Ok;
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }
}
