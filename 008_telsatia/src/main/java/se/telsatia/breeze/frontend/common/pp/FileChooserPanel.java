/*
 * Embeds a file chooser in a themed wizard panel, hides the chooser's own Select and Cancel
 * buttons, and lets the wizard step read the chosen file or folder when the user tries to leave.
 * The constructor places an optional title and the chooser in a GridBag layout, then walks the
 * chooser's component tree once to apply the theme's colours and fonts. checkValidContent commits
 * the current selection by clicking the chooser's default button, then reads it through
 * getSelectedFile and getSelectedFiles, which can fall back to defaultFile placed in the current
 * directory. Data format filters come from the import helper's format list, chosen by FilterType,
 * and getMatchingFilter maps the chosen filter back to its import info object.
 */
package se.telsatia.breeze.frontend.common.pp;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
    /**
     * Selects which import formats addDataFileFilters offers, using each format's multi-layer
     * flag, its Mat or Hdf type and whether it needs a header file.
     */
    public enum FilterType {
        IMAGE,
        DATA2D,
        HS
    }

    /**
     * Set by setSelectedFile so getSelectedFile can rebuild the same file name in whatever
     * directory the user has moved to when the chooser itself reports no selection.
     */
    private File defaultFile;

    private final jopensaveDialog fileChooser = new jopensaveDialog() {
        // Cancel closes the enclosing dialog with a false result, but only when this panel's main
        // panel sits directly inside an AbstractBreezeDialog; in any other case cancelling does
        // nothing.
        @Override
        public void cancelSelection() {
            if (mainpanel != null && mainpanel.getParent() instanceof AbstractBreezeDialog dialog) {
                dialog.close(false, "");
            }
        }
    };

    /**
     * When true, checkValidContent asks for confirmation before a selected file that already
     * exists is accepted.
     */
    private final boolean checkFileExists;

    /**
     * Builds a panel titled "Text" with no main panel and no overwrite check.
     */
    public FileChooserPanel() {
        this(null, "Text", false);
    }

    public FileChooserPanel(BreezeMainPanel mainpanel, String title, boolean checkFileExists) {
        super(mainpanel);
        this.checkFileExists = checkFileExists;
        setBackground(BreezeTheme.getInstance().getPanelBackground());
        setLayout(new GridBagLayout());
        if (title != null) {
            BreezeLabel l = new BreezeLabel(title);
            l.setFont(new Font("Tahoma", Font.PLAIN, 18));
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(20, 20, 0, 0);
            add(l, gbc);
        }

        // The approve text must stay "Select": formatComponent hides buttons by that exact text,
        // so other text would leave the approve button visible.
        fileChooser.setDialogType(JFileChooser.CUSTOM_DIALOG );
        fileChooser.setApproveButtonText("Select");
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fileChooser.addActionListener( this::fileChooserActionPerformed );

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.insets = new Insets(20,0,0,0);

        // The chooser sits in row 3 and takes all spare space through its weights, with the
        // optional title in row 1 above it.
        add( fileChooser, gbc );
        FilePreview cmp = new FilePreview();
        fileChooser.setPreview(cmp, true);
        fileChooser.checkComponentSize(fileChooser);

        // Styling runs last, as a single pass, so it covers the preview and every component
        // present now; components the chooser adds later keep their default look.
        formatChooserRecursive(fileChooser);
    }

    public void addFileChooserActionListener(ActionListener listener) {
        fileChooser.addActionListener(listener);
    }

    /**
     * Runs on the event dispatch thread and blocks the caller until done, so it must not be called
     * from that thread, where invokeAndWait throws an Error. A failed first attempt is retried
     * once after a 200 ms sleep on that thread, and the retry's result is ignored.
     */
    public void setCurrentDirectory(File currentDir) {
        try {
            SwingUtilities.invokeAndWait(() -> {
                if (!trySetCurrentDirectory(currentDir)) {
                    Logg.trace("Cannot set directory, waiting 200 ms and trying again");
                    ThreadUtil.sleep(200);
                    trySetCurrentDirectory(currentDir);
                }
            });
        }
        catch (InvocationTargetException|InterruptedException ex) {
            // An interruption or an exception from the runnable is only logged, so the directory
            // may be left unchanged without the caller knowing.
            Logg.debug("Cannot set directory: {}", currentDir, ex);
        }
    }

    /**
     * Reports failure as false rather than throwing; any exception from the chooser is logged as
     * an error.
     */
    public boolean trySetCurrentDirectory(File currentDir) {
        try {
            fileChooser.setCurrentDirectory(currentDir);
            return true;
        }
        catch (Exception ex) {
            Logg.error("Cannot set current directory: {}", currentDir, ex);
            return false;
        }
    }

    /**
     * The supported formats are added first and then pushed into the dialog; addFiltersIntoDialog
     * alone only pushes filters that were already added.
     */
    public void addAllSupported() {
        fileChooser.addAllSupported();
        fileChooser.addFiltersIntoDialog();
    }

    public void addFiltersIntoDialog() {
        fileChooser.addFiltersIntoDialog();
    }

    public void setMultiSelectionEnabled(boolean mode) {
        fileChooser.setMultiSelectionEnabled(mode);
    }

    /**
     * Visits only direct children; going deeper happens through formatComponent, which calls back
     * here only for plain JComponents, so the children of buttons, toggle buttons and combo boxes
     * are never visited.
     */
    private void formatChooserRecursive(JComponent component)
    {
        for( int i = 0 ; i < component.getComponentCount(); i ++ ) {
            formatComponent(component.getComponent(i));
        }
    }

    private void formatComponent(Component component)
    {
        BreezeTheme theme = BreezeTheme.getInstance();
        // The chooser's own Select and Cancel buttons are hidden; approval is instead triggered
        // from code by approveSelectionAndGetSelectedFile.
        if (component instanceof JButton) {
            JButton b = (JButton)component;
            String btnTxt = b.getText();
            if(btnTxt != null && (btnTxt.equals("Select") || btnTxt.equals("Cancel"))) {
                b.setVisible(false);
            }
        } else if (component instanceof JToggleButton) {

        } else if (component instanceof JComboBox<?>) {
            @SuppressWarnings("unchecked") JComboBox<String> b = (JComboBox<String>) component;
            b.getEditor().getEditorComponent().setForeground(theme.getLabelForeground());
            b.getEditor().getEditorComponent().setBackground(theme.getSettingPanelBackground());

            // A preferred width of 0 leaves the width to the surrounding layout and fixes the
            // preferred height at 30 pixels.
            b.setPreferredSize(new Dimension(0, 30)); // width, height
            b.setFont(new Font("Tahoma", Font.PLAIN, 14));
        } else if (component instanceof JComponent) {
            // Any other Swing component gets the panel colours first; the checks below add
            // settings for particular subtypes and can all apply to the same component.
            component.setBackground(theme.getPanelBackground());
            component.setForeground(theme.getLabelForeground());
            if (component instanceof JTextField) {
                ((JTextField)component).setCaretColor(theme.getLabelForeground());
            }
            Border b = ((JComponent)component).getBorder();
            if (b instanceof TitledBorder tb) {
                tb.setTitleColor(theme.getLabelForeground());
            }
            if (component instanceof JEditorPane pane) {
                // A fresh HTML kit and document replace the pane's own, so any text it already
                // showed is dropped; the body rule picks white text in dark mode and black
                // otherwise.
                HTMLEditorKit kit = new HTMLEditorKit();
                pane.setEditorKit(kit);
                kit.getStyleSheet().addRule(
                    "body {color:" + (theme.isDarkMode() ? "white" : "black") + "; font-family: Arial; margin: 4px; }");
                pane.setDocument(kit.createDefaultDocument());
            }
            if (component instanceof JTabbedPane tab) {
                for(int kk = 0; kk < tab.getTabCount();kk ++) {
                    tab.setBackgroundAt(kk, component.getBackground());
                }
                tab.setBorder(BorderFactory.createEmptyBorder());
                tab.setUI(new BreezeTabbedPanel.BreezeTabbedPaneUI());
            }
            // The divider is restyled only when it is the split pane's first child.
            if (component instanceof JSplitPane && ((JSplitPane)component).getComponent(0) instanceof BasicSplitPaneDivider) {
                BasicSplitPaneDivider divider = (BasicSplitPaneDivider) ((JSplitPane)component).getComponent(0);
                divider.setBackground(theme.getSettingPanelBackground());
                divider.setBorder(BorderFactory.createEmptyBorder());
            }

            // Children are styled before this component's font is set; each child gets its own
            // font in its own call.
            formatChooserRecursive((JComponent)component);

            component.setFont(new Font("Tahoma", Font.PLAIN, 14));
        }
    }

    @Override
    public WizardStep.LeaveResult checkValidContent(WizardStep.WizardControlCallback callback) {
        // In directories-only mode a non-null current directory is enough. In other modes the
        // selection is committed first; for example, with checkFileExists true and an existing
        // out.csv selected, a confirmation dialog opens and Control is returned, and
        // callback.leaveWithControl runs only from that dialog's action listener. Every other case
        // ends with the "No file(s) selected" message and Failed.
        if (fileChooser.getFileSelectionMode() == JFileChooser.DIRECTORIES_ONLY) {
            if (getCurrentDirectory() != null) {
                return WizardStep.LeaveResult.Ok;
            }
        }
        else {
            File selectedFile = approveSelectionAndGetSelectedFile();
            if (selectedFile != null) {
                if (checkFileExists && selectedFile.exists()) {
                    BreezeOptionDialog.showDialog(mainpanel,
                        AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                        .setTitle("File exists")
                        .setColor(mainpanel.getPageType().getColor())
                        .setText("A file named \"" + selectedFile.getName() + "\" already exists in the export folder."
                            + " It will be overwritten when the export wizard completes.\n\nDo you want to continue?")
                        .setActionListener(e -> callback.leaveWithControl()));
                    return WizardStep.LeaveResult.Control;
                }
                return WizardStep.LeaveResult.Ok;
            }
        }

        BreezeOptionDialog.showDialog(mainpanel,
            AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
            .setTitle("No file(s) selected")
            .setColor(mainpanel.getPageType().getColor())
            .setText("At least one file must be selected"));
        return WizardStep.LeaveResult.Failed;
    }

    public void setSelectedFile(File selectedFile) {
        defaultFile = selectedFile;
        fileChooser.setSelectedFile(selectedFile);
    }

    public void setSelectedFiles(File[] selectedFiles) {
        fileChooser.setSelectedFiles(selectedFiles);
    }

    public File approveSelectionAndGetSelectedFile() {
        // Clicking the default button with no press delay commits any name typed in the text
        // field, as a user click would; approveSelection is called directly only when the UI has
        // no default button.
        JButton btn = fileChooser.getUI().getDefaultButton(fileChooser);
        if(btn != null) {
            btn.doClick(0);
        }
        else {
            fileChooser.approveSelection();
        }
        File f = getSelectedFile();
        // search for acceptable extensions
        if (f != null) {
            f = fileChooser.getLegalFileWithExtension(f);
        }
        return f;
    }

    /**
     * Returns a folder and may create it on disk. In directories-only mode and in the mixed mode,
     * an existing directory is used, a missing path is created with mkdirs, and otherwise the
     * current directory is used, each passed through normalizeChooserToDirectory. In files-only
     * mode the parent folder is returned without normalizing: for example, with missing /out/a.txt
     * selected, /out is created when possible and returned either way.
     */
    public File approveSelectionAndGetSelectedFolder() {
       JButton btn = fileChooser.getUI().getDefaultButton(fileChooser);
       if(btn != null) {
           btn.doClick(0);
    }
       int mode = fileChooser.getFileSelectionMode();
       File selectedFile = getSelectedFile();
       if (mode == JFileChooser.DIRECTORIES_ONLY) {
           if (selectedFile != null && selectedFile.isDirectory()) {
               return normalizeChooserToDirectory(selectedFile);
           }
           if (selectedFile != null && !selectedFile.exists() && selectedFile.mkdirs()) {
               return normalizeChooserToDirectory(selectedFile);
           }
           return normalizeChooserToDirectory(fileChooser.getCurrentDirectory());
        }
        if (mode == JFileChooser.FILES_ONLY) {
            if (selectedFile != null && selectedFile.isFile()) {
                return selectedFile.getParentFile();
            }
            if (selectedFile != null && !selectedFile.exists()) {
                if (selectedFile.getParentFile() != null && selectedFile.getParentFile().mkdirs()) {
                    return selectedFile.getParentFile();
                }
                return selectedFile.getParentFile() != null ? selectedFile.getParentFile() : fileChooser.getCurrentDirectory();
            }
            return fileChooser.getCurrentDirectory();
        }
        if (selectedFile != null && selectedFile.isDirectory()) {
            return normalizeChooserToDirectory(selectedFile);
        }
        if (selectedFile != null && !selectedFile.exists() && selectedFile.mkdirs()) {
            return normalizeChooserToDirectory(selectedFile);
        }
        return normalizeChooserToDirectory(fileChooser.getCurrentDirectory());
    }

    /**
     * Moves the chooser into the folder, clears the selection and rescans so a folder that was
     * just created shows up in the list.
     */
    private File normalizeChooserToDirectory(File directory) {
        fileChooser.setCurrentDirectory(directory);
        fileChooser.setSelectedFile(null);
        fileChooser.rescanCurrentDirectory();
        return directory;
    }

    /**
     * Uses the first selected file. Only when nothing is selected at all is defaultFile's name
     * joined to the current directory; for example, defaultFile /exp/report.csv with the user now
     * in /data gives /data/report.csv.
     */
    public File getSelectedFile() {
        final List<File> files = getSelectedFiles();
        if(files != null && !files.isEmpty()) {
            return files.getFirst();
        }
        if(files == null && defaultFile != null) {
            File currentFolder = getCurrentDirectory();
            if(currentFolder != null) {
                return new File(currentFolder, defaultFile.getName());
            }
        }
        return null;
    }

    /**
     * Returns a mutable copy of a non-empty multi-selection, otherwise an immutable one-element
     * list of the single selected file, or null; it never returns an empty list, which
     * getSelectedFile relies on.
     */
    public List<File> getSelectedFiles() {
        if( fileChooser.isMultiSelectionEnabled()) {
            final File[] files = fileChooser.getSelectedFiles();
            if(files != null && files.length > 0) {
                return new ArrayList<>(Arrays.asList(files));
            }
        }
        final File file = fileChooser.getSelectedFile();
        if(file != null) {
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
    public void showEntry(Object files, Object filter) {}

    public void addDataFileFilters(FilterType filterType) {
        addDataFileFilters(fileChooser, filterType);
    }

    /**
     * The unchecked cast treats every entry of the helper's list as an AbstractImportInfo.
     */
    public static void addDataFileFilters(jopensaveDialog dialog, FilterType filterType) {
        @SuppressWarnings("unchecked")
        Vector<AbstractImportInfo> infos = (Vector<AbstractImportInfo>) (Vector<?>) ImportHelper.getExternImportInfo();
        for(AbstractImportInfo info : infos)
        {
            // Per type the test reads: IMAGE is single-layer and neither Mat nor Hdf; DATA2D is
            // multi-layer; HS is single-layer, or multi-layer with no header file needed.
            boolean isMultiLayer = info.isMultiLayerPublic();
            // skip formats that do not belong to the requested filter type
            if (!(filterType.equals(FilterType.IMAGE) ? (!isMultiLayer && !(info instanceof MatImportInfo) && !(info instanceof HdfImportInfo))
                 : filterType.equals(FilterType.DATA2D) ? isMultiLayer
                  : (filterType.equals(FilterType.HS)) && (!isMultiLayer || !info.requireHeaderFile()))) {
                // The import info is attached to the filter so getMatchingFilter can later return
                // it for the filter the user picked.
                dialog.addExtension(info.getExt(), info.getDescription(), (byte)0, info);
            }
        }
    }

    /**
     * Filters added here carry no import info, so getMatchingFilter returns null when one of them
     * is the matching filter.
     */
    public FileFilter addExtension(String[] ext, String description) {
        return fileChooser.addExtension(ext, description, (byte)0, null);
    }

    public void setFileSelectionMode(int fileSelectionMode) {
        fileChooser.setFileSelectionMode(fileSelectionMode);
    }

    private void fileChooserActionPerformed(ActionEvent evt) {
    }

    /**
     * With no matching filter the raw format is returned, so a caller gets an import info even
     * when no data filter applies.
     */
    public AbstractImportInfo getMatchingFilter() {
        ExtensionFilter filter = fileChooser.getMatchingFilter();
        if(filter == null) {
            // If no filter is selected, fall back to the raw format
            return new RawImportInfo();
        }
        return (AbstractImportInfo)filter.object;
    }
}
