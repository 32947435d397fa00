/*
 * Embeds a jopensaveDialog as an ordinary component inside a wizard panel, so the wizard's own
 * navigation, not the chooser's buttons, confirms the choice. The constructor lays out an optional
 * label above the chooser, hides the chooser's Select and Cancel buttons and restyles its
 * component tree to the BreezeTheme colours and fonts. On leaving the step, checkValidContent
 * approves the selection programmatically and reads it back through getSelectedFiles and
 * getSelectedFile. When the chooser holds no selection, the name from setSelectedFile is reused in
 * the current directory. Extension filters are built from the import infos for a FilterType, and
 * getMatchingFilter maps the chosen filter back to its AbstractImportInfo.
 */
package se.telsatia.breeze.frontend.common.pp;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;

import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeTabbedPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.swing.filechooser.ExtensionFilter;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.common.wizard.FilePreview;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.ImportHelper;
import se.telsatia.map.dataimport.mat.HdfImportInfo;
import se.telsatia.map.dataimport.mat.MatImportInfo;
import se.telsatia.map.dataimport.raw.RawImportInfo;

public class FileChooserPanel extends AbstractViewPanel {

    public enum FilterType {
        IMAGE,
        DATA2D,
        HS
    }

    /**
     * Overrides cancelSelection without calling the superclass version: cancelling closes the
     * enclosing AbstractBreezeDialog with false, and does nothing when the main panel's parent is
     * not such a dialog.
     */
    private final jopensaveDialog fileChooser = new jopensaveDialog() {
        @Override
        public void cancelSelection() {
            if (mainpanel != null && mainpanel.getParent() instanceof AbstractBreezeDialog breezeDialog) {
                breezeDialog.close(false, "");
            }
        }
    };

    /**
     * Remembered by setSelectedFile so getSelectedFile can rebuild a path from its name after the
     * chooser's own selection is gone.
     */
    private File defaultFile;
    /**
     * When true, checkValidContent asks before accepting a file that already exists on disk.
     */
    private final boolean checkFileExists;

    public FileChooserPanel() {
        // No main panel here, so cancelSelection has no dialog to close, and checkValidContent's
        // dialogs read the page colour from a null mainpanel.
        this(null, "Text", false);
    }

    public FileChooserPanel(BreezeMainPanel mainPanel, String text) {
        this(mainPanel, text, false);
    }

    public FileChooserPanel(BreezeMainPanel mainPanel, String text, boolean checkFileExists) {
        super(mainPanel);
        this.checkFileExists = checkFileExists;
        this.setBackground(BreezeTheme.getInstance().getPanelBackground());
        this.setLayout(new GridBagLayout());

        // A null text skips the label entirely; the chooser still sits in grid row 3 and takes all
        // extra space through its weights of 1.
        if (text != null) {
            BreezeLabel openFileText = new BreezeLabel(text);
            openFileText.setFont(new java.awt.Font("Tahoma", 0, 18)); // NOI18N
            GridBagConstraints openFileTextConstraints = new GridBagConstraints();
            openFileTextConstraints.gridx = 0;
            openFileTextConstraints.gridy = 1;
            openFileTextConstraints.fill = GridBagConstraints.HORIZONTAL;
            openFileTextConstraints.insets = new Insets(20, 20, 0, 0);
            this.add(openFileText, openFileTextConstraints);
        }
        // Add file chooser
        fileChooser.setDialogType(JFileChooser.CUSTOM_DIALOG);
        // formatComponent hides buttons by this exact text, so changing it here without changing
        // the check there leaves the approve button visible.
        fileChooser.setApproveButtonText("Select");
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fileChooser.addActionListener(this::fileChooserActionPerformed);
        GridBagConstraints fileChooserConstraints = new GridBagConstraints();
        fileChooserConstraints.gridx = 0;
        fileChooserConstraints.gridy = 3;
        fileChooserConstraints.fill = GridBagConstraints.BOTH;
        fileChooserConstraints.weightx = 1;
        fileChooserConstraints.weighty = 1;
        fileChooserConstraints.insets = new Insets(20, 0, 0, 0);
        this.add(fileChooser, fileChooserConstraints);
        FilePreview filePreview = new FilePreview();
        // Styling runs once, after the preview is set; components the chooser creates later keep
        // their default look.
        fileChooser.setPreview(filePreview, true);
        fileChooser.checkComponentSize(fileChooser);
        formatChooserRecursive(fileChooser);
    }

    // set the default directory from which to run file browser
    public void setCurrentDirectory(final File directory) {
        try {
            SwingUtilities.invokeAndWait(() -> {
                if (!trySetCurrentDirectory(directory)) {
                    Logg.trace("Cannot set directory, waiting 200 ms and trying again");
                    ThreadUtil.sleep(200L);
                    trySetCurrentDirectory(directory);
                }
            });
        } catch (InvocationTargetException | InterruptedException e) {
            Logg.debug("Cannot set directory: {}", directory, e);
        }
    }

    /* Try to set the current directory in the chooser, return true on success */
    public boolean trySetCurrentDirectory(File directory) {
        try {
            fileChooser.setCurrentDirectory(directory);
            return true;
        } catch (Exception e) {
            Logg.error("Cannot set current directory: {}", directory, e);
            return false;
        }
    }

    /** add all valid extensions */
    public void addAllSupported() {
        // The two delegate calls run in this order, so addFiltersIntoDialog sees what
        // addAllSupported has added.
        fileChooser.addAllSupported();
        fileChooser.addFiltersIntoDialog();
    }

    /**
     * addExtension and addDataFileFilters do not call this themselves, so callers using them call
     * it afterwards.
     */
    public void addFiltersIntoDialog() {
        fileChooser.addFiltersIntoDialog();
    }
    
    

    public void setMultiSelectionEnabled(boolean selectionMode) {
        fileChooser.setMultiSelectionEnabled(selectionMode);
    }

    /**
     * Visits only the direct children; depth comes from formatComponent calling back here for each
     * plain JComponent, which makes the walk depth-first over the whole tree.
     */
    private void formatChooserRecursive(JComponent component) {
        for (int i = 0; i < component.getComponentCount(); ++i) {
            formatComponent(component.getComponent(i));
        }
    }

    /**
     * Buttons and combo boxes are styled without descending into their children; every other
     * JComponent gets theme colours, its own special handling, its children, and then a 14 pt
     * Tahoma font.
     */
    private void formatComponent(Component component) {
        BreezeTheme theme = BreezeTheme.getInstance();
        if (component instanceof JButton) {
            JButton jbutton = (JButton)component;
            String buttonText = jbutton.getText();
            // Hiding the chooser's own Select and Cancel buttons leaves approval to
            // approveSelectionAndGetSelectedFile, which still clicks the hidden default button.
            if (buttonText != null && (buttonText.equals("Select") || buttonText.equals("Cancel")))
                jbutton.setVisible(false);
        } else if (component instanceof JToggleButton) {
            // toggle buttons keep their default look
        } else if (component instanceof JComboBox) {
            JComboBox<?> combo = (JComboBox<?>) component;
            combo.getEditor().getEditorComponent().setForeground(theme.getLabelForeground());
            combo.getEditor().getEditorComponent().setBackground(theme.getSettingPanelBackground());
            // Fixes the preferred height at 30 pixels.
            combo.setPreferredSize(new Dimension(0, 30));
            combo.setFont(new Font("Tahoma", 0, 14));
        } else if (component instanceof JComponent) {
            component.setBackground(theme.getPanelBackground());
            component.setForeground(theme.getLabelForeground());
            if (component instanceof JTextField) {
                ((JTextField)component).setCaretColor(theme.getLabelForeground());
            }
            Border border = ((JComponent)component).getBorder();
            if (border instanceof TitledBorder) {
                ((TitledBorder)border).setTitleColor(theme.getLabelForeground());
            }
            if (component instanceof JEditorPane) {
                JEditorPane editorPane = (JEditorPane) component;
                // A fresh HTMLEditorKit and an empty document replace whatever the pane showed, so
                // its later content picks up the body rule with white text in dark mode and black
                // text otherwise.
                HTMLEditorKit kit = new HTMLEditorKit ();
                editorPane.setEditorKit(kit);
                kit.getStyleSheet().addRule (
                        "body {color:"+(theme.isDarkMode()?"white":"black")+"; font-family: Arial; margin: 4px; }");
                Document doc = kit.createDefaultDocument ();
                editorPane.setDocument (doc);
            }
            // Each existing tab gets the background just set on the pane, and the Breeze tab UI
            // replaces the default one.
            if (component instanceof JTabbedPane) {
                JTabbedPane tabbedPane = (JTabbedPane) component;
                for (int i=0; i<tabbedPane.getTabCount(); ++i) {
                    tabbedPane.setBackgroundAt(i, component.getBackground());
                }
                tabbedPane.setBorder(BorderFactory.createEmptyBorder());
                tabbedPane.setUI(new BreezeTabbedPanel.BreezeTabbedPaneUI());
            }
            // The divider is fetched as child 0 and cast only after the instanceof check, so split
            // panes laid out differently are left alone.
            if (component instanceof JSplitPane && 
                    ((JSplitPane)component).getComponent(0) instanceof BasicSplitPaneDivider) {
                BasicSplitPaneDivider divider = (BasicSplitPaneDivider)((JSplitPane)component).getComponent(0);
                divider.setBackground(theme.getSettingPanelBackground());
                divider.setBorder(BorderFactory.createEmptyBorder());
            }
            formatChooserRecursive((JComponent)component);
            // The font is set after the children are styled, so it lands on this component last.
            component.setFont(new Font("Tahoma", 0, 14));
        }
    }

    @Override
    public WizardStep.LeaveResult checkValidContent(WizardStep.WizardControlCallback controlCallback) {
        if (fileChooser.getFileSelectionMode() == JFileChooser.DIRECTORIES_ONLY) {
            File dir = getCurrentDirectory();
            if (dir != null) {
                return WizardStep.LeaveResult.Ok;
            }
        } else {
            final File file = approveSelectionAndGetSelectedFile();
            if (file != null) {
                if (checkFileExists && file.exists()) {
                    BreezeOptionDialog.showDialog(mainpanel, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                            .setTitle("File exists")
                            .setColor(mainpanel.getPageType().getColor())
                            .setText("A file named \"" + file.getName() +
                                    "\" already exists in the export folder. It will be overwritten when the export " +
                                    "wizard completes.\n\nDo you want to continue?")
                            .setActionListener(e -> controlCallback.leaveWithControl())
                    );
                    return WizardStep.LeaveResult.Control;
                }
                return WizardStep.LeaveResult.Ok;
            }
        }
        BreezeOptionDialog.showDialog(mainpanel, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                .setTitle("No file(s) selected")
                .setColor(mainpanel.getPageType().getColor())
                .setText("At least one file must be selected"));
        return WizardStep.LeaveResult.Failed;
    }

    /** set suggested selected file */
    public void setSelectedFile(File file) {
        // Keeps the file as the fallback name for getSelectedFile as well as setting it in the
        // chooser.
        defaultFile = file;
        fileChooser.setSelectedFile(defaultFile);
    }

    /** set suggested selected files */
    public void setSelectedFiles(File[] file) {
        fileChooser.setSelectedFiles(file);
    }

    /**
     * Approval goes through the UI's default button with a 0 ms press when one exists, or through
     * approveSelection directly, before the selection is read back. A non-null result is passed
     * through getLegalFileWithExtension.
     */
    public File approveSelectionAndGetSelectedFile() {
        JButton btn = fileChooser.getUI().getDefaultButton(fileChooser);
        if (btn != null) {
            btn.doClick(0);
        } else {
            fileChooser.approveSelection();
        }
        File file = getSelectedFile();
        return file != null? fileChooser.getLegalFileWithExtension(file): null;
    }

    /**
     * Returns a folder for the current selection and may create directories on disk with mkdirs.
     * In directory modes an existing directory is used, a non-existent one is created, and
     * otherwise the current directory is used; each result also moves the chooser there. In
     * FILES_ONLY mode an existing file gives its parent, and a missing file makes the parent
     * directories. For example, a missing /data/out/a.txt tries to create /data/out and returns it
     * whether or not that succeeded; other cases return the current directory without resetting
     * the chooser.
     */
    public File approveSelectionAndGetSelectedFolder() {
        JButton btn = fileChooser.getUI().getDefaultButton(fileChooser);
        if (btn != null) {
            btn.doClick(0);
        }

        int mode = fileChooser.getFileSelectionMode();
        File selected = getSelectedFile();

        if (mode == JFileChooser.DIRECTORIES_ONLY) {
            if (selected != null && selected.isDirectory()) {
                return normalizeChooserToDirectory(selected);
            }
            if (selected != null && !selected.exists() && selected.mkdirs()) {
                return normalizeChooserToDirectory(selected);
            }
            return normalizeChooserToDirectory(fileChooser.getCurrentDirectory());
        }

        if (mode == JFileChooser.FILES_ONLY) {
            if (selected != null && selected.isFile()) {
                return selected.getParentFile();
            }
            if (selected != null && !selected.exists()) {
                if (selected.getParentFile() != null && selected.getParentFile().mkdirs()) {
                    return selected.getParentFile();
                }
                return selected.getParentFile() != null ? selected.getParentFile() : fileChooser.getCurrentDirectory();
            }
            return fileChooser.getCurrentDirectory();
        }

        if (selected != null && selected.isDirectory()) {
            return normalizeChooserToDirectory(selected);
        }
        if (selected != null && !selected.exists() && selected.mkdirs()) {
            return normalizeChooserToDirectory(selected);
        }
        return normalizeChooserToDirectory(fileChooser.getCurrentDirectory());
    }

    /**
     * Moves the chooser into the directory, clears its selection and rescans, so folders just made
     * with mkdirs show up in the listing.
     */
    private File normalizeChooserToDirectory(File directory) {
        fileChooser.setCurrentDirectory(directory);
        fileChooser.setSelectedFile(null);
        fileChooser.rescanCurrentDirectory();
        return directory;
    }

    /**
     * Uses the first entry of getSelectedFiles. When that is null, meaning nothing is selected,
     * the remembered default name is joined to the current directory; for example, a default of
     * /old/result.txt in directory /new gives /new/result.txt.
     */
    public File getSelectedFile() {
        File file = null;
        List<File> files = getSelectedFiles();
        if (files != null && !files.isEmpty()) {
            file = files.getFirst();
        } else if (files == null && defaultFile != null) { // fall back to the default file name in the current directory
            File dir = getCurrentDirectory();
            if (dir != null) {
                file = new File(dir, defaultFile.getName());
            }
        }
        return file;
    }

    /**
     * Never returns an empty list: a multi-selection is copied into a mutable ArrayList, a single
     * selection comes back as an immutable List.of, and no selection gives null. Multi-selection
     * mode with an empty array falls back to the single selected file.
     */
    public List<File> getSelectedFiles() {
        if (fileChooser.isMultiSelectionEnabled()) {
            File[] files = fileChooser.getSelectedFiles();
            if (files != null && files.length > 0) {
                return new ArrayList<>(Arrays.asList(files));
            }
        }
        File file = fileChooser.getSelectedFile();
        if (file != null) {
            return List.of(file);
        }
        return null;
    }
    
    public File getCurrentDirectory() {
        return fileChooser.getCurrentDirectory();
    }

    @Override
    public String getType() {
        return "FileChooserPanel";
    }

    @Override
    public void showEntry(Object entry, Object data) {
    }

    public void addDataFileFilters(FilterType hs) {
        addDataFileFilters(fileChooser, hs);
    }
    /**
     * Walks every import info from ImportHelper.getExternImportInfo. IMAGE takes multi-layer types
     * plus any MatImportInfo or HdfImportInfo; DATA2D takes only single-layer types; HS takes
     * multi-layer types that need a header file. Each added extension carries its import info,
     * which getMatchingFilter later casts back.
     */
    public static void addDataFileFilters(jopensaveDialog fileChooser, FilterType hs) {

        Vector<AbstractImportInfo> dataTypes = ImportHelper.getExternImportInfo();
        for (AbstractImportInfo info: dataTypes) {
            boolean isMultiLayerSupported = info.isMultiLayerPublic();
            boolean addFilter = false;
            if (hs.equals(FilterType.IMAGE)) {
                addFilter = isMultiLayerSupported || info instanceof MatImportInfo ||
                        info instanceof HdfImportInfo;
            } else if (hs.equals(FilterType.DATA2D)) {
                addFilter = !isMultiLayerSupported;
            } else if (hs.equals(FilterType.HS)) {
                addFilter = isMultiLayerSupported && info.requireHeaderFile();
            }
            if (addFilter) {
                fileChooser.addExtension(info.getExt(), info.getDescription(), (byte) 0, info);
            }
        }
    }

    public FileFilter addExtension(String[] extensions, String description) {
        // Unlike addDataFileFilters, no import info is attached to this filter.
        return fileChooser.addExtension(extensions, description, (byte) 0, null);
    }

    public void setFileSelectionMode(int mode) {
        fileChooser.setFileSelectionMode(mode);
    }

    private void fileChooserActionPerformed(ActionEvent evt) {
    }

    /** return the selected extension filter */
    public AbstractImportInfo getMatchingFilter() {
        // With no filter chosen, a new RawImportInfo is returned instead of null; otherwise the
        // filter's object is cast to AbstractImportInfo.
        final ExtensionFilter f = fileChooser.getMatchingFilter();
        if (f == null) {
            return new RawImportInfo(); // no filter chosen, default to raw
        }
        return (AbstractImportInfo)f.object;
    }

}
