/*
 * Provides a wizard tab where the user picks a Python interpreter and a training script for an
 * external model training run, then shows that run's training data and log. The constructor fills
 * the interpreter and script combo boxes from the model's saved runtime settings and from a
 * builtin example-script folder. Every change, by combo selection or by a file dialog, is written
 * into the separate transientSettings object rather than the model's own settings. Row 2 of the
 * grid first holds a hint label or the last external result, and showPythonTrainingLog later
 * replaces it with fresh training data plus a log pane.
 */
package se.telsatia.breeze.frontend.wizard.model.panel.ml;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;

import javax.swing.JPanel;
import javax.swing.JTextPane;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.backend.SettingsManager;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FileParameter;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.PythonHelper;
import se.telsatia.breeze.entry.analyse.model.AbstractRuntimeModel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.TabPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezePanel;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

/**
 * User select Python interpreter and model script file to run a python script for the model training.
 */
public class PythonModelTrainingPanel extends AbstractViewPanel implements TabPanel.Tab {
    /**
     * Supplies the saved runtime settings and results read at construction; choices made in this
     * panel never go back into it directly.
     */
    private final AbstractRuntimeModel model;
    /**
     * Receives every interpreter and script choice from this panel, including the defaults picked
     * when nothing was saved.
     */
    private final AbstractRuntimeModel.RuntimeSettings transientSettings;
    private final BreezeComboBoxInputField<String> pythonInterpreterComboBox;
    private final BreezeComboBoxInputField<ListItem> modelSelectorComboBox;
    /**
     * At most one of noResultsLabel and trainingDataPanel is set by the constructor, depending on
     * whether an external result already exists.
     */
    private BreezeLabel noResultsLabel;
    private TrainingDataPanel trainingDataPanel;
    private BreezeScrollPane logScrollPane;

    public PythonModelTrainingPanel(AbstractRuntimeModel model, AbstractRuntimeModel.RuntimeSettings transientSettings) {
        this.model = model;
        this.transientSettings = transientSettings;
        this.setLayout(new GridBagLayout());

        AbstractRuntimeModel.RuntimeSettings runtimeSettings = model.getRuntimeSettings();
        int y = 0;
        GridBagConstraints gbc = GridBagHelper.create(0, y, new Insets(0, 0, 0, 0));

        // This panel adds a combo box with the available Python versions
        List<String> interpreters = PythonHelper.getInstalledPythonVersions();
        // A saved custom interpreter takes precedence over the saved interpreter and is appended
        // to the detected versions so it can be shown as selected.
        String selectedInterpreter = runtimeSettings.interpreter;

        if (StringUtils.isNotEmpty(runtimeSettings.customInterpreter)) {
            selectedInterpreter = runtimeSettings.customInterpreter;
            interpreters.add(selectedInterpreter);
        }
        // With nothing saved, the first detected interpreter becomes the default and is also
        // copied into transientSettings, so the default is kept even if the user never touches the
        // combo; with no interpreters found this is null.
        if (StringUtils.isEmpty(selectedInterpreter)) {
            selectedInterpreter = interpreters.stream().findFirst().orElse(null);
            transientSettings.interpreter = selectedInterpreter;
        }

        this.pythonInterpreterComboBox = new BreezeComboBoxInputField<>("Python interpreter", interpreters, selectedInterpreter, BreezeInputFieldHelper.Format.OneRow);
        this.pythonInterpreterComboBox.setChangedListener(e -> {
            transientSettings.interpreter = e;
        });
        this.pythonInterpreterComboBox.setLabelWidth(120);
        add(pythonInterpreterComboBox, gbc);

        gbc = GridBagHelper.create(1, y, new Insets(0, 0, 0, 0));
        // The browse button starts the dialog from the current custom interpreter path; an empty
        // path becomes new File(""), which neither exists nor has a parent, so the dialog keeps
        // its default location.
        add(EntryMainHelper.createButton("browse", "", "material/file_open", () -> browseInterpreter(getFileFromString(transientSettings.customInterpreter))), gbc);

        gbc = GridBagHelper.create(2, y++, new Insets(0, 0, 0, 0));
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        BreezePanel fillerComp = new BreezePanel();
        // With weightx 1 this wide filler takes all extra horizontal space in the first row,
        // keeping the combo box and browse button packed at the left.
        fillerComp.setPreferredSize(new Dimension(800, 0));
        add(fillerComp, gbc);

        // Add python training scripts to model selector
        gbc = GridBagHelper.create(0, y, new Insets(10, 0, 0, 0));

        modelSelectorComboBox = new BreezeComboBoxInputField<>("Models");
        modelSelectorComboBox.setLabelWidth(120);
        modelSelectorComboBox.setChangedListener(e -> {
            transientSettings.scriptFile = e.getFile().getAbsolutePath();

        });
        // Builds the script list from the saved settings before the fallback below, so the
        // fallback can use whatever item setModelFiles selected.
        setModelFiles(modelSelectorComboBox);

        // If no script path has been recorded yet, the preselected combo entry supplies it; with
        // an empty list the path stays empty.
        if (StringUtils.isEmpty(transientSettings.scriptFile) && modelSelectorComboBox.getItemCount()>0) {
            transientSettings.scriptFile = modelSelectorComboBox.getSelectedItem().getFile().getAbsolutePath();
        }

        add(modelSelectorComboBox, gbc);

        gbc = GridBagHelper.create(1, y++, new Insets(10, 0, 0, 0));
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        add(EntryMainHelper.createButton("browse", "", "material/file_open", () -> browseScriptFile(getFileFromString(transientSettings.scriptFile))), gbc);

        gbc = GridBagHelper.create(0, y++, new Insets(10, 0, 0, 0));
        List<AbstractRuntimeModel.RuntimeResult> results = model.getRuntimeResults().results;
        // An existing result counts only when its first entry's algorithm name is "external",
        // compared ignoring case; otherwise the hint label fills the row with a larger top inset.
        if (results.isEmpty() || !StringUtils.equalsIgnoreCase(results.getFirst().algorithmName, "external")) {
            gbc.insets = new Insets(25, 0, 0, 0);
            add(noResultsLabel = new BreezeLabel("Select interpreter and script file and click on the 'Train model' button below to start external python model training script", true, 16), gbc);
        } else {
            add(trainingDataPanel = new TrainingDataPanel(results.getFirst()), gbc);
        }

        add(new BreezePanel(), GridBagHelper.createLast(y, new Insets(0, 0, 0, 0)));
    }

    /**
     * Maps null or empty to new File("") instead of null, so the browse methods can call exists()
     * and getParentFile() without a null check.
     */
    private File getFileFromString(String filePath) {
        if (StringUtils.isNotEmpty(filePath))
            return new File(filePath);
        else
            return new File("");
    }

    private void setModelFiles(BreezeComboBoxInputField<ListItem> models) {
        String selectedModelFile = model.getRuntimeSettings().scriptFile;
        // This method adds the script names to the model selector combo box.
        boolean addScriptFileToList = true;
        try {
            // Lists the builtin scripts under the install folder's
            // Runtime/ExampleCode/TrainPythonModel; if the folder cannot be listed, requireNonNull
            // throws, the catch below ignores it, and only the saved custom script is added.
            for (File f : Objects.requireNonNull(Paths.get(SettingsManager.getBreezeInstallFolder(), "Runtime", "ExampleCode", "TrainPythonModel").toFile().listFiles())) {
                // check if file is a Python file and doesn't start with utils
                if (!StringUtils.startsWithIgnoreCase(f.getName(), "utils") && FileHelper.getFileExtension(f).equals("py")) {
                    // Builtin entries get a " [Builtin]" suffix; a saved path equal to a builtin's
                    // absolute path selects that entry and suppresses the separate custom entry.
                    ListItem listItem = new ListItem(f.getName() + " [Builtin]", f);
                    models.addItem(listItem);
                    if (f.getAbsolutePath().equals(selectedModelFile)) {
                        addScriptFileToList = false;
                        models.setSelectedItem(listItem);
                    }
                }
            }
        } catch (Exception e) {
        }
        // A saved script outside the builtin folder, for example /tmp/train.py, is added after a
        // separator as "train.py" and selected.
        if (addScriptFileToList && StringUtils.isNotEmpty(selectedModelFile)) {
            models.addSeparator();
            File file = new File(selectedModelFile);
            ListItem listItem = new ListItem(file.getName(), file);
            models.addItem(listItem);
            models.setSelectedItem(listItem);
        }

        // If no item is selected, select the first one
        if (models.getSelectedItem()==null && models.getItemCount()>0) {
            // The first entry is chosen without firing listeners, so transientSettings.scriptFile
            // is filled by the constructor's fallback instead.
            models.setSelectedItemWithoutListeners(models.getItemAt(0));
        }
    }

    private void browseInterpreter(File selectedFile) {
        final jopensaveDialog jopensaveDialog = new jopensaveDialog("Open file", this);
        // The dialog is positioned only when the saved settings hold a custom interpreter: on the
        // file itself, inside it if it is a directory, or in its parent directory if that exists.
        if (model.getRuntimeSettings().customInterpreter != null) {
            if (selectedFile.exists() && selectedFile.isFile()) {
                jopensaveDialog.setSelectedFile(selectedFile);
            } else if (selectedFile.exists() && selectedFile.isDirectory()) {
                jopensaveDialog.setCurrentDirectory(selectedFile);
            } else if (selectedFile.getParentFile() != null && selectedFile.getParentFile().exists() && selectedFile.getParentFile().isDirectory()) {
                jopensaveDialog.setCurrentDirectory(selectedFile.getParentFile());
            }
        }
        jopensaveDialog.setPreview(null, false);
        // Unlike the script dialog, this one accepts any file, since interpreter executables carry
        // no fixed extension.
        jopensaveDialog.setAcceptAllFileFilterUsed(true);
        if (jopensaveDialog.openshow()) {
            // Only a confirmed dialog changes anything; the path is stored through
            // setCustomInterpreter and then selected without listeners, so the combo's change
            // listener does not write it into interpreter.
            transientSettings.setCustomInterpreter(jopensaveDialog.getSelectedFile().getAbsolutePath());
            pythonInterpreterComboBox.addItem(transientSettings.customInterpreter);
            pythonInterpreterComboBox.setSelectedItemWithoutListeners(transientSettings.customInterpreter);
        }
    }

    private void browseScriptFile(File selectedFile) {
        final jopensaveDialog jopensaveDialog = new jopensaveDialog("Open file", this);
        if (model.getRuntimeSettings().scriptFile != null) {
            if (selectedFile.exists() && selectedFile.isFile()) {
                jopensaveDialog.setSelectedFile(selectedFile);
            } else if (selectedFile.exists() && selectedFile.isDirectory()) {
                jopensaveDialog.setCurrentDirectory(selectedFile);
            } else if (selectedFile.getParentFile() != null && selectedFile.getParentFile().exists() && selectedFile.getParentFile().isDirectory()) {
                jopensaveDialog.setCurrentDirectory(selectedFile.getParentFile());
            }
        }
        jopensaveDialog.setPreview(null, false);

        // Offers a .py filter so script selection defaults to Python sources.
        jopensaveDialog.addChoosableFileFilter(new FileParameter.ExtensionFilter("py", "Python script file (*.py)"));

        if (jopensaveDialog.openshow()) {
            // The chosen script is recorded first and then added as a plain entry without a
            // separator, selected silently so the listener does not write the same path again.
            transientSettings.setScriptFile(jopensaveDialog.getSelectedFile().getAbsolutePath());
            ListItem listItem = new ListItem(jopensaveDialog.getSelectedFile().getName(), jopensaveDialog.getSelectedFile());
            modelSelectorComboBox.addItem(listItem);
            modelSelectorComboBox.setSelectedItemWithoutListeners(listItem);
        }
    }

    @Override
    public String getName() {
        // getName and getType return fixed identifiers for the TabPanel.Tab contract, while
        // toString supplies the label "Python".
        return "python";
    }

    @Override
    public AbstractViewPanel getPanel() {
        return this;
    }

    @Override
    public String getType() {
        return "pythonTraining";
    }

    /**
     * Shows the training data and the log of the Python training process
     *
     * @param logPanel the component to show the training process
     */
    public void showPythonTrainingLog(AbstractRuntimeModel.RuntimeResult result, JTextPane logPanel) {
        // Removes whatever an earlier call or the constructor put in row 2, so repeated runs
        // replace the display instead of stacking components.
        if (trainingDataPanel != null)
            remove(trainingDataPanel);
        if (noResultsLabel != null)
            remove(noResultsLabel);
        if (logScrollPane != null)
            remove(logScrollPane);

        // Row 2 column 0 is the same cell the constructor used for the hint label or training
        // data, so the new data panel takes its place.
        GridBagConstraints gb = GridBagHelper.create(0, 2, new Insets(10, 0, 0, 0));
        add(trainingDataPanel = new TrainingDataPanel(result), gb);

        //  This panel is used to disable text wrapping
        JPanel noWrapPanel = new JPanel(new BorderLayout());
        noWrapPanel.add(logPanel);

        BreezeScrollPane scrollPane = new BreezeScrollPane(noWrapPanel, true);
        // Using one size for preferred, maximum and minimum pins the log view at 800 by 600 so
        // GridBagLayout neither shrinks nor stretches it as the log grows.
        Dimension maxSize = new Dimension(800, 600);
        scrollPane.setPreferredSize(maxSize);
        scrollPane.setMaximumSize(maxSize);
        scrollPane.setMinimumSize(maxSize);

        // Scrolls to the end so the most recent log output is visible when the pane appears.
        scrollPane.scrollToBottom();

        gb = GridBagHelper.create(1, 2, new Insets(10, 0, 0, 0));
        gb.anchor = GridBagConstraints.WEST;
        // REMAINDER lets the log pane take the rest of row 2 to the right of the training data.
        gb.gridwidth = GridBagConstraints.REMAINDER;
        add(scrollPane, gb);
        logScrollPane = scrollPane;

        // Components were added and removed after the panel may already be showing, so layout and
        // painting must be redone explicitly.
        revalidate();
        repaint();
    }

    @Override
    public void showEntry(Object entrydata, Object viewdata) {
    }

    @Override
    public String toString() {
        return "Python";
    }

    /**
     * Pairs a combo box label with the script file it stands for; the listeners and the
     * constructor's fallback read the path through getFile.
     */
    public static class ListItem {
        @Setter
        @Getter
        String DisplayName;
        @Getter
        @Setter
        private File file;

        public ListItem(String displayName, File file) {
            this.setDisplayName(displayName);
            this.setFile(file);
        }

        @Override
        public String toString() {
            // Returns the display name, so text built from an item through toString shows the
            // label such as "x.py [Builtin]" rather than the file path.
            return DisplayName;
        }
    }

}
