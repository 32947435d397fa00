/*
 * Builds a Swing tab where the user picks a Python interpreter and a training script, and writes
 * every choice into the transient runtime settings while the model's own runtime settings are only
 * read. The constructor seeds both combo boxes from the model's saved settings and lays out a
 * GridBagLayout in three rows: the interpreter in row 0, the script in row 1, and either the last
 * result or a hint in row 2. The browse buttons open file dialogs whose confirmed choice is
 * stored, added to the matching combo box and selected. showPythonTrainingLog later rebuilds row 2
 * with a result panel and a log pane, so it depends on the row numbering the constructor produces.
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
import se.telsatia.breeze.common.util.StringHelper;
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

public class PythonModelTrainingPanel extends AbstractViewPanel implements TabPanel.Tab {

    private final AbstractRuntimeModel model;
    /**
     * Receives every user selection made in this panel; the model's own runtime settings are only
     * used to seed the initial state.
     */
    private final AbstractRuntimeModel.RuntimeSettings transientSettings;
    private final BreezeComboBoxInputField<PythonHelper.PythonVersion> pythonInterpreterComboBox;
    private final BreezeComboBoxInputField<ListItem> modelSelectorComboBox;
    /**
     * Either this panel or noResultsLabel sits in column 0 of row 2; showPythonTrainingLog removes
     * whichever of them is present before adding a new result panel.
     */
    private TrainingDataPanel trainingDataPanel;
    private BreezeLabel noResultsLabel;
    /**
     * Stays null until showPythonTrainingLog first runs; it is kept so that a later call can
     * remove the previous log pane.
     */
    private BreezeScrollPane logScrollPane;

    public PythonModelTrainingPanel(AbstractRuntimeModel model, AbstractRuntimeModel.RuntimeSettings transientSettings) {
        this.model = model;
        this.transientSettings = transientSettings;

        setLayout(new GridBagLayout());

        AbstractRuntimeModel.RuntimeSettings modelRuntimeSettings = model.getRuntimeSettings();

        GridBagConstraints c;
        int y = 0;

        c = GridBagHelper.create(0, y, new Insets(0, 0, 0, 0));
        List<PythonHelper.PythonVersion> pythonInstalledInterpreters = PythonHelper.getInstalledPythonVersions();
        PythonHelper.PythonVersion interpreter = modelRuntimeSettings.interpreter;
        // A saved interpreter that was not detected but whose path still exists on disk is
        // appended, so the combo box can list it. A missing saved interpreter falls back to the
        // first detected one, or to null when none is detected, and that fallback is written
        // straight into transientSettings because the combo box listener does not fire for the
        // initial value.
        if (interpreter != null && !pythonInstalledInterpreters.contains(interpreter) && FileHelper.exists(interpreter.getPath())) {
            pythonInstalledInterpreters.add(interpreter);
        } else if (interpreter == null) {
            interpreter = pythonInstalledInterpreters.stream().findFirst().orElse(null);
            transientSettings.interpreter = interpreter;
        }

        pythonInterpreterComboBox = new BreezeComboBoxInputField<>("Python interpreter", pythonInstalledInterpreters,
                interpreter, BreezeInputFieldHelper.Format.OneRow);
        // Each later selection replaces the interpreter in transientSettings.
        pythonInterpreterComboBox.setChangedListener(item -> transientSettings.interpreter = item);
        pythonInterpreterComboBox.setLabelWidth(120);
        add(pythonInterpreterComboBox, c);

        c = GridBagHelper.create(1, y, new Insets(0, 0, 0, 0));
        // The dialog starts from the interpreter currently held in transientSettings, so it
        // follows the user's latest pick rather than the saved one.
        add(EntryMainHelper.createButton("browse", "", "material/file_open",
                        () -> browseInterpreter(getFileFromInterpreter(transientSettings.interpreter))),
                c);

        // The y++ closes row 0. This spacer column has weightx 1, so it takes all extra width and
        // keeps columns 0 and 1 at their natural size on the left.
        c = GridBagHelper.create(2, y++, new Insets(0, 0, 0, 0));
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        BreezePanel spacer = new BreezePanel();
        spacer.setPreferredSize(new Dimension(800, 0));
        add(spacer, c);

        c = GridBagHelper.create(0, y, new Insets(10, 0, 0, 0));
        modelSelectorComboBox = new BreezeComboBoxInputField<>("Models");
        modelSelectorComboBox.setLabelWidth(120);
        // The absolute path of the picked file is stored, which matches the form setModelFiles
        // compares against.
        modelSelectorComboBox.setChangedListener(item -> transientSettings.scriptFile = item.getFile().getAbsolutePath());
        setModelFiles(modelSelectorComboBox);
        // setModelFiles may select an item without firing listeners, so the selection is copied
        // here when no script was chosen yet. getSelectedItem is non-null whenever the combo box
        // has items, because setModelFiles falls back to the first item.
        if (StringUtils.isEmpty(transientSettings.scriptFile) && modelSelectorComboBox.getItemCount() > 0) {
            transientSettings.scriptFile = modelSelectorComboBox.getSelectedItem().getFile().getAbsolutePath();
        }
        add(modelSelectorComboBox, c);

        // The y++ closes row 1, which makes the result row below row 2.
        c = GridBagHelper.create(1, y++, new Insets(10, 0, 0, 0));
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        add(EntryMainHelper.createButton("browse", "", "material/file_open",
                        () -> browseScriptFile(getFileFromString(transientSettings.scriptFile))),
                c);

        // This must stay row 2, because showPythonTrainingLog places its components at gridy 2.
        c = GridBagHelper.create(0, y++, new Insets(10, 0, 0, 0));
        List<AbstractRuntimeModel.RuntimeResult> results = model.getRuntimeResults().results;
        // An earlier result is shown only when the first result's algorithm name is "external",
        // compared without case. Any other result, or an empty list, shows the hint label instead.
        if (!results.isEmpty() && StringHelper.equalsIgnoreCase(results.getFirst().algorithmName, "external")) {
            trainingDataPanel = new TrainingDataPanel(results.getFirst());
            add(trainingDataPanel, c);
        } else {
            c.insets = new Insets(25, 0, 0, 0);
            noResultsLabel = new BreezeLabel("Select interpreter and script file and click on the 'Train model' button below to start external python model training script", true, 16);
            add(noResultsLabel, c);
        }

        // An empty panel is added through GridBagHelper.createLast in the row after the result
        // row.
        add(new BreezePanel(), GridBagHelper.createLast(y, new Insets(0, 0, 0, 0)));
    }

    /**
     * A null name gives a file that does not exist instead of null, so the browse code can call
     * exists, isFile and getParentFile without null checks.
     */
    private File getFileFromString(String fileName) {
        if (fileName != null) return new File(fileName);
        else return FileHelper.newNonExistingFile();
    }

    /**
     * Same placeholder rule as getFileFromString, applied to a missing interpreter or a missing
     * interpreter path.
     */
    private File getFileFromInterpreter(PythonHelper.PythonVersion interpreter) {
        if (interpreter != null && interpreter.getPath() != null) return new File(interpreter.getPath());
        else return FileHelper.newNonExistingFile();
    }

    /**
     * Adds every .py file from Runtime/ExampleCode/TrainPythonModel under the install folder as a
     * "[Builtin]" item, skipping names that start with "utils" in any case. The saved script is
     * selected when its absolute path matches a built-in file. Any failure is swallowed, including
     * the NullPointerException from requireNonNull when the folder is missing and listFiles
     * returns null, and the list then keeps whatever built-in items were already added.
     */
    private void setModelFiles(BreezeComboBoxInputField<ListItem> modelSelectorComboBox) {
        String scriptFile = model.getRuntimeSettings().scriptFile;

        boolean scriptFileIsCustom = true;
        try {
            File exampleCodeFolder = Paths.get(SettingsManager.getBreezeInstallFolder(), "Runtime", "ExampleCode", "TrainPythonModel").toFile();
            for (File f : Objects.requireNonNull(exampleCodeFolder.listFiles())) {
                if (StringHelper.startsWithIgnoreCase(f.getName(), "utils")) continue;

                String ext = FileHelper.getFileExtension(f);
                // The extension check is case-sensitive, so a file named train.PY is not listed.
                if (ext.equals("py")) {
                    ListItem item = new ListItem(f.getName() + " [Builtin]", f);
                    modelSelectorComboBox.addItem(item);

                    if (f.getAbsolutePath().equals(scriptFile)) {
                        scriptFileIsCustom = false;
                        modelSelectorComboBox.setSelectedItem(item);
                    }
                }
            }
        } catch (Exception ignore) {
        }

        // A saved script that matched no built-in file is added after a separator, under its plain
        // file name, and selected. For example, a saved path C:\work\train.py gives a separator
        // and then a selected item "train.py".
        if (scriptFileIsCustom && StringUtils.isNotEmpty(scriptFile)) {
            modelSelectorComboBox.addSeparator();
            File f = new File(scriptFile);
            ListItem item = new ListItem(f.getName(), f);
            modelSelectorComboBox.addItem(item);
            modelSelectorComboBox.setSelectedItem(item);
        }

        // Falls back to the first item without firing listeners; the constructor then copies this
        // item into transientSettings if no script was set there.
        if (modelSelectorComboBox.getSelectedItem() == null && modelSelectorComboBox.getItemCount() > 0)
            modelSelectorComboBox.setSelectedItemWithoutListeners(modelSelectorComboBox.getItemAt(0));
    }

    @Override
    public String getName() {
        return "python";
    }

    @Override
    public AbstractViewPanel getPanel() {
        return this;
    }

    private void browseInterpreter(File interpreterfolder) {
        jopensaveDialog fileChooser = new jopensaveDialog("Open file", this);
        // initialize the file dialog
        if (transientSettings.interpreter == null || FileHelper.exists(transientSettings.interpreter.getPath())) {
            // no interpreter set or its path exists: keep the dialog's default location
        } else if (interpreterfolder.isFile()) {
            fileChooser.setSelectedFile(interpreterfolder);
        } else if (interpreterfolder.exists() && interpreterfolder.isDirectory()) {
            fileChooser.setCurrentDirectory(interpreterfolder);
        } else if (interpreterfolder.getParentFile() != null && interpreterfolder.getParentFile().exists() && interpreterfolder.getParentFile().isDirectory()) {
            // use the parent folder
            fileChooser.setCurrentDirectory(interpreterfolder.getParentFile());
        }

        fileChooser.setPreview(null, false);
        // The interpreter dialog offers all files and adds no extension filter.
        fileChooser.setAcceptAllFileFilterUsed(true);

        // open dialogue
        if (fileChooser.openshow()) {
            // Whatever file the user confirms becomes a CUSTOM interpreter and is stored first.
            // The combo box then selects it without listeners because transientSettings already
            // holds it.
            transientSettings.setInterpreter(new PythonHelper.PythonVersion(fileChooser.getSelectedFile().getAbsolutePath(), PythonHelper.PythonVersionType.CUSTOM));
            pythonInterpreterComboBox.addItem(transientSettings.interpreter);
            pythonInterpreterComboBox.setSelectedItemWithoutListeners(transientSettings.interpreter);
        }
    }

    /**
     * The dialog is preset only when the model has a saved script, but it is preset from the file
     * passed in, which the button takes from transientSettings. An existing file is preselected,
     * an existing folder becomes the start folder, and otherwise the parent folder is used when it
     * exists.
     */
    private void browseScriptFile(File scriptFile) {
        jopensaveDialog fileChooser = new jopensaveDialog("Open file", this);
        // initialize the file dialog
        if (model.getRuntimeSettings().scriptFile == null) {
            // no file has been selected
        } else if (scriptFile.exists() && scriptFile.isFile()) {
            fileChooser.setSelectedFile(scriptFile);
        } else if (scriptFile.exists() && scriptFile.isDirectory()) {
            fileChooser.setCurrentDirectory(scriptFile);
        } else if (scriptFile.getParentFile() != null && scriptFile.getParentFile().exists() && scriptFile.getParentFile().isDirectory()) {
            // use the parent folder
            fileChooser.setCurrentDirectory(scriptFile.getParentFile());
        }

        fileChooser.setPreview(null, false);

        // set up file filter
        final FileParameter.ExtensionFilter pyFilter = new FileParameter.ExtensionFilter("py", "Python script file (*.py)");
        // The .py filter is added as a choice but not made the active filter, unlike in
        // SampleModelRuntimePanelStep.
        fileChooser.addChoosableFileFilter(pyFilter);

        // open dialogue
        if (fileChooser.openshow()) {
            // The path is stored first, and the new item is then selected without listeners so the
            // change listener does not store it a second time.
            transientSettings.setScriptFile(fileChooser.getSelectedFile().getAbsolutePath());
            ListItem item = new ListItem(fileChooser.getSelectedFile().getName(), fileChooser.getSelectedFile());
            modelSelectorComboBox.addItem(item);
            modelSelectorComboBox.setSelectedItemWithoutListeners(item);
        }
    }

    @Override
    public String getType() {
        return "pythonTraining";
    }

    @Override
    public void showEntry(Object entryType, Object entryName) {

    }

    /**
     * Combo box entry that pairs a display text with its file; toString supplies the text the
     * combo box shows.
     */
    public static class ListItem {
        @Setter
        @Getter
        String DisplayName;
        @Setter
        @Getter
        private File file;

        public ListItem(String displayName, File file) {
            setDisplayName(displayName);
            setFile(file);
        }

        @Override
        public String toString() {
            return DisplayName;
        }
    }

    /**
     * Replaces the hint label or the previous results with a panel for the new result in column 0
     * of row 2, the row built by the constructor. The log pane goes to its right. Calling this
     * repeatedly replaces the previous scroll pane with a new one.
     */
    public void showPythonTrainingLog(AbstractRuntimeModel.RuntimeResult result, JTextPane textArea) {
        if (trainingDataPanel != null) remove(trainingDataPanel);
        if (noResultsLabel != null) remove(noResultsLabel);
        if (logScrollPane != null) remove(logScrollPane);

        // Uses gridy 2 and column 0, the same cell the constructor used for the result panel or
        // the hint label.
        GridBagConstraints c = GridBagHelper.create(0, 2, new Insets(10, 0, 0, 0));
        trainingDataPanel = new TrainingDataPanel(result);
        add(trainingDataPanel, c);

        JPanel scrollPanel = new JPanel(new BorderLayout());
        scrollPanel.add(textArea);
        BreezeScrollPane scrollPane = new BreezeScrollPane(scrollPanel, true);
        // Setting the same 800 by 600 size as preferred, minimum and maximum stops GridBagLayout
        // from shrinking or stretching the log pane.
        Dimension size = new Dimension(800, 600);
        scrollPane.setPreferredSize(size);
        scrollPane.setMaximumSize(size);
        scrollPane.setMinimumSize(size);

        // Scrolls to the end so the newest log lines are visible.
        scrollPane.scrollToBottom();

        c = GridBagHelper.create(1, 2, new Insets(10, 0, 0, 0));
        c.anchor = GridBagConstraints.WEST;
        // REMAINDER lets the log pane span the rest of the row, including the spacer column 2.
        c.gridwidth = GridBagConstraints.REMAINDER;
        add(scrollPane, c);
        logScrollPane = scrollPane;

        // Components are added and removed after the panel is shown, so the layout must be redone
        // and the panel repainted for the change to appear.
        revalidate();
        repaint();
    }

    @Override
    public String toString() {
        return "Python";
    }
}
