/*
 * A labelled path text field with a browse button to its right, laid out with GridBagLayout.
 * Clicking the button opens a jopensaveDialog. It starts at the current path (inside it if it is a
 * directory, otherwise with that file selected) or else at getDefaultDirectory. On confirmation it
 * writes the absolute path with setTextAndTrigger so change listeners run, then calls
 * onFileSelected. The text is the only state: getValue turns empty text into null, and getFile
 * resolves it through FileHelper.getFileUsingConstants. Subclasses adjust behaviour through
 * useIcon, getDefaultDirectory, onBrowse, onFileSelected and customizeDialog; FolderInputField
 * limits the dialog to directories.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

import lombok.Getter;

import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.validator.NoSpacesPathValidator;
import se.telsatia.breeze.util.FilePathString;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

/**
 * Lombok generates getInputField and getBrowseButton from the two fields.
 */
@Getter
public class FileInputField extends JPanel {

    private final BreezeInputField inputField;
    private final BreezeButton browseButton;

    public FileInputField(Component parent, String label, String value) {
        // A no-op listener stands in when the caller has none.
        this(parent, label, value, e -> {});
    }

    public FileInputField(Component parent, String label, String value, TextActionEvent.TextActionListener listener) {
        this(parent, label, value, listener, true);
    }

    public FileInputField(Component parent, String label, File value, TextActionEvent.TextActionListener listener) {
        this(parent, label, value, listener, true);
    }

    public FileInputField(Component parent, String label, File value, TextActionEvent.TextActionListener listener,
                          boolean allowSpaces) {
        // The File is turned into text through FilePathString before reaching the String
        // constructor.
        this(parent, label, new FilePathString(value).toString(), listener, allowSpaces,
                BreezeInputFieldHelper.Format.OneRow);
    }

    public FileInputField(Component parent, String label, File value, TextActionEvent.TextActionListener listener,
                          boolean allowSpaces, BreezeInputFieldHelper.Format format) {
        this(parent, label, new FilePathString(value).toString(), listener, allowSpaces, format);
    }

    public FileInputField(Component parent, String label, String value, TextActionEvent.TextActionListener listener,
                          boolean allowSpaces) {
        this(parent, label, value, listener, allowSpaces, BreezeInputFieldHelper.Format.OneRow);
    }

    public FileInputField(Component parent, String label, String value, TextActionEvent.TextActionListener listener,
                          boolean allowSpaces, BreezeInputFieldHelper.Format format) {
        super(new GridBagLayout());
        this.setOpaque(false);

        {
            inputField = new BreezeInputField(label, value, "", format);

            // An empty label hides the label component instead of showing a blank one.
            if (label.isEmpty()) {
                inputField.getLabel().setVisible(false);
            }

            if (format.equals(BreezeInputFieldHelper.Format.OneRow)) {
                inputField.setLabelWidth(250);
            }

            // Only callers that pass null directly get no change listener; the shorter
            // constructors always pass one.
            if (listener != null) {
                inputField.addChangeListener(listener);
            }

            if (!allowSpaces) {
                inputField.addValidator(new NoSpacesPathValidator());
            }

            // A cross-panel event on the text field runs the same onFileSelected hook as a
            // confirmed browse.
            getTextField().addCrossPanelListener(this::onFileSelected);

            var cons = new GridBagConstraints();
            cons.fill = GridBagConstraints.BOTH;
            cons.weighty = 1;
            cons.weightx = 1;
            cons.insets = new Insets(0, 0, 0, 0);
            this.add(inputField, cons);
        }
        {
            var cons = new GridBagConstraints();
            cons.gridx = 1;
            if (format.equals(BreezeInputFieldHelper.Format.OneRow)) {
                cons.anchor = GridBagConstraints.NORTH;
                // useIcon runs during this superclass constructor, so a subclass override runs
                // before the subclass's own fields are initialised and must not rely on them.
                cons.insets = new Insets(2, useIcon() ? 0 : 5, 0, 0);
            }
            else {
                cons.anchor = GridBagConstraints.NORTH;
                cons.insets = new Insets(20, 5, useIcon() ? 1 : 2, 0);
            }
            if (useIcon()) {
                browseButton = EntryMainHelper.createButton("browse", "", "material/file_open",
                        () -> {
                            browseClicked(parent, label);
                        });
                this.add(browseButton, cons);
            }
            else {
                browseButton = EntryMainHelper.createSmallTextButton("Browse", () -> {
                        browseClicked(parent, label);
                    });
                this.add(browseButton, cons);
            }
        }
    }

    protected boolean useIcon() {
        return false;
    }

    private void browseClicked(Component parent, String label) {
        // onBrowse runs before the dialog is built and before the current path is read.
        onBrowse();
        final var dialog = new jopensaveDialog(label, parent);
        final var file = getFile();
        if (file != null) {
            // A directory path opens the dialog inside it; any other path is preselected as the
            // file.
            if (file.isDirectory()) {
                dialog.setCurrentDirectory(file);
            }
            else {
                dialog.setSelectedFile(file);
            }
        }
        else {
            final var default_dir = getDefaultDirectory();
            if (default_dir != null) {
                dialog.setCurrentDirectory(default_dir);
            }
        }
        dialog.setPreview(null, true);
        customizeDialog(dialog);
        // Cancelling leaves the field and hooks untouched; fileSelected runs before
        // onFileSelected, so the hook sees the new text.
        if (dialog.openshow()) {
            fileSelected(dialog.getSelectedFile());
            onFileSelected();
        }
    }

    protected File getDefaultDirectory() {
        return null;
    }

    protected void onBrowse() {}

    protected void onFileSelected() {}

    public interface SaveCallback {
        void onSave(File file);
    }

    /**
     * Does not touch the field: the chosen file goes only to the callback, and cancelling skips
     * the callback.
     */
    public void save(Component parent, String label, String defaultfilename, SaveCallback callback) {
        final var dialog = new jopensaveDialog(label, parent);
        customizeDialog(dialog);
        dialog.setFileName(defaultfilename);
        if (dialog.saveshow()) {
            callback.onSave(dialog.getSelectedFile());
        }
    }

    /**
     * Default filters are a text extension plus all files; FolderInputField replaces this without
     * calling super.
     */
    protected void customizeDialog(jopensaveDialog dialog) {
        dialog.addExtension("txt", "Text format");
        dialog.addAllFiles();
    }

    protected void fileSelected(File file) {
        if (file != null) {
            // setTextAndTrigger is used here, while setFile uses setValue.
            inputField.setTextAndTrigger(file.getAbsolutePath());
        }
        else {
            // A null file clears the field.
            inputField.setTextAndTrigger("");
        }
    }

    public String getDesc() {
        return inputField.getDescription();
    }

    public BreezeTextField getTextField() {
        return inputField.getTextField();
    }

    public void setFormat(BreezeInputFieldHelper.Format format) {
        inputField.setFormat(format);
    }

    public void setFile(File file) {
        if (file != null) {
            inputField.setValue(file.getAbsolutePath());
        }
        else {
            inputField.setValue("");
        }
    }

    /**
     * Returns null for empty text instead of resolving it.
     */
    public File getFileOrNull() {
        if (hasValue()) {
            return getFile();
        }
        return null;
    }

    public File getFile() {
        // Resolves with a null Workflow.
        return getFile(null);
    }

    public File getFile(Workflow workflow) {
        // The workflow is passed through to FileHelper.getFileUsingConstants together with the
        // text, or null when the text is empty.
        return FileHelper.getFileUsingConstants(workflow, getValue());
    }

    public boolean hasValue() {
        return !inputField.getValue().isEmpty();
    }

    /**
     * Empty text becomes null, so callers can tell an unset path from a set one.
     */
    public String getValue() {
        final String text = inputField.getValue();
        if (!text.isEmpty()) {
            return text;
        }
        else {
            return null;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Redirected to setEditable, which never calls super.setEnabled, so the panel's own
        // enabled flag stays as it was.
        setEditable(enabled);
    }

    public void setEditable(boolean editable) {
        inputField.setEnabled(editable);
        browseButton.setEnabled(editable);
    }

    public void setUsage(String usage) {
        inputField.setUsage(usage);
        // reFormat is called after the usage text changes.
        inputField.reFormat();
    }

    /**
     * Same field and button, but the browse dialog accepts directories only.
     */
    public static class FolderInputField extends FileInputField {
        public FolderInputField(Component parent, String label, File value) {
            this(parent, label, value, e -> {});
        }

        public FolderInputField(Component parent, String label, File value, TextActionEvent.TextActionListener listener) {
            this(parent, label, value, listener, true);
        }

        public FolderInputField(Component parent, String label, File value, TextActionEvent.TextActionListener listener,
                                boolean allowSpaces) {
            this(parent, label, value, listener, allowSpaces, BreezeInputFieldHelper.Format.OneRow);
        }

        public FolderInputField(Component parent, String label, File value, TextActionEvent.TextActionListener listener,
                                boolean allowSpaces, BreezeInputFieldHelper.Format format) {
            super(parent, label, new FilePathString(value).toString(), listener, allowSpaces, format);
        }

        @Override
        protected void customizeDialog(jopensaveDialog dialog) {
            // Replaces the default filters, so the text extension and all-files entries are not
            // added.
            dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
    }
}
