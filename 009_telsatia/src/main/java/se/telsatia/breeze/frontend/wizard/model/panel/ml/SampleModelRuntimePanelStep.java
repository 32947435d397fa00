/*
 * Wizard step that trains a sample model with a user-chosen Python script and lets the user set a
 * minimum score value. Train writes the model's training data as CSV without headers, asks for a
 * .py script and, if any Python interpreters are found, which one to use, then runs the script
 * with the data, test, model and information file paths. The wizard controls are turned off when
 * training starts and turned back on only if a non-empty model file exists afterwards; that file,
 * the script and the information file are then stored on the model.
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
    /**
     * Created in the constructor and handed out by getViewClass.
     */
    private final ViewClass viewClass;

    public SampleModelRuntimePanelStep(BreezeMainPanel mainPanel, PPClass ppc, Analyse analyseObject, RuntimeSampleModel currentModel, WizardStep.WizardControlCallback wizardControlCallback) {
        super(mainPanel, false);
        viewClass = new ViewClass("Model", "Train one class", this, ppc);
        setLayout(new GridBagLayout());

        JPanel tb = new JPanel(new FlowLayout(FlowLayout.LEFT, 20, 5));
        tb.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = getComponentCount();
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(10, 0, 0, 0);
        add(tb, c);

        tb.add(EntryMainHelper.createButton("trainButton", "Train", "applychanges", () -> {
            train(mainPanel, currentModel, wizardControlCallback);
        }));
        tb.add(new BreezeSeparator(SwingConstants.VERTICAL, 4, 60));
        // Starts from dcrit; each change sets both the low cut-off and dcrit to the same value.
        var dynamicDrange = new BreezeInputField.Number("Min score value", currentModel.getCriticalValues().getDcrit(), "", (s) -> {
            currentModel.getCriticalValues().setCutOffLow(s.getValueFloat());
            currentModel.getCriticalValues().setDcrit(s.getValueFloat());
        });
        tb.add(dynamicDrange);
    }

    private void train(BreezeMainPanel mainPanel, RuntimeSampleModel currentModel, WizardControlCallback wizardControlCallback) {
        // The data files are created now, but the model and information paths are only reserved,
        // so actionComplete can tell from the model file's existence and size whether the script
        // produced a model.
        File trainingDataFile = FileHelper.createTempFileInWorkspace("csv");
        File testData = FileHelper.createTempFileInWorkspace("csv");
        File modelDestinationFile = FileHelper.getTempFileWithoutCreation("onnx");
        File informationFile = FileHelper.getTempFileWithoutCreation("json");
        // One-element arrays let the anonymous class and the lambda store values in variables that
        // must stay effectively final.
        File[] scriptFile = new File[1];
        // Navigation stays off until a run yields a model; a cancelled dialog or a script with no
        // output leaves it disabled.
        wizardControlCallback.setEnabled(false);
        BreezeProgressDialog.startProgressWithCancel(mainPanel.getFrame(), new ProgressAction() {
            @Override
            public void runAction() {
                Properties properties = new Properties();
                // Both properties stop header rows being written, so the script gets plain CSV
                // data.
                properties.put("obsheader", "false");
                properties.put("header", "false");
                BreezeProgressManager progress = getProgressManager();
                currentModel.getTrainingData(progress).save(progress, trainingDataFile.getAbsolutePath(), "csv", properties);
                jopensaveDialog ofd = new jopensaveDialog("Select file", mainPanel);
                // Preselects the script used for this model before, if one was stored.
                ofd.setSelectedFile(currentModel.getScriptFile());
                List<String> interpreters = PythonHelper.getInstalledPythonVersions();
                var selectedInterpreter = new String[1];
                // The interpreter chooser is shown only when at least one interpreter is found;
                // otherwise selectedInterpreter[0] stays null and is passed on as null.
                if (!interpreters.isEmpty()) {
                    JPanel pythonOptions = new JPanel(new GridBagLayout());
                    pythonOptions.setBorder(EvinceBorderFactory.createEvinceBorder("Python settings"));
                    var label = new JLabel("Interpreter");
                    pythonOptions.add(label, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
                    JComboBox<Object> field = new JComboBox<>(interpreters.toArray());
                    // The listener is added before setSelectedIndex(0), whose action event records
                    // the first interpreter even if the user never changes the choice.
                    field.addActionListener(e -> {
                        selectedInterpreter[0] = (String) field.getSelectedItem();
                    });
                    field.setSelectedIndex(0);
                    pythonOptions.setPreferredSize(new Dimension(150, 0));
                    pythonOptions.add(field, new GridBagConstraints(0, 1, 0, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
                    ofd.setAccessory(pythonOptions);
                }
                FileParameter.ExtensionFilter filter = new FileParameter.ExtensionFilter("py", "Python script file (*.py)");
                ofd.addChoosableFileFilter(filter);
                ofd.setFileFilter(filter);
                // If the dialog is cancelled nothing runs and scriptFile[0] stays null.
                if (ofd.openshow()) {
                    scriptFile[0] = ofd.getSelectedFile();

                    // The script's length is unknown, so the bar is indeterminate while it runs
                    // and hidden afterwards.
                    progress.setIndeterminate(true);
                    progress.setInfoText("Training using python script");
                    PythonHelper.executePythonScriptWithParams(progress, null,
                            scriptFile[0].getAbsolutePath(),
                            selectedInterpreter[0],
                            trainingDataFile,
                            testData,
                            modelDestinationFile,
                            informationFile);
                    progress.setIndeterminate(false);
                    progress.getContentPane().getProgressBar().setVisible(false);

                    // An abort during the script is only reported on the console; actionComplete
                    // still checks for a model file.
                    if (progress.isAborted()) {
                        progress.addConsoleText("\nWARNING: Training aborted");
                    } else {
                        progress.addConsoleText("\nTraining complete!");
                    }

                }
            }

            @Override
            public void actionComplete() {
                // A model is accepted only when the file exists and is not empty.
                if (modelDestinationFile.exists() && modelDestinationFile.length() > 0) {
                    currentModel.setNewOnnxFile(modelDestinationFile);
                    currentModel.setScriptFile(scriptFile[0]);
                    currentModel.setTrainingJsonFile(informationFile);
                    wizardControlCallback.setEnabled(true);
                }
            }
        }, "Training");
    }


    @Override
    public void enterStep() {

    }

    @Override
    public LeaveResult leaveStep(WizardControlCallback wizardControlCallback, boolean b) {
        return LeaveResult.Ok;
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }
}
