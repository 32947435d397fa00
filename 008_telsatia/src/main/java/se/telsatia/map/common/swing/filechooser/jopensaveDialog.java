package se.telsatia.map.common.swing.filechooser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPopupMenu;
import javax.swing.filechooser.FileFilter;

import se.telsatia.map.common.opensave.PreviewInterface;
import se.telsatia.map.common.wizard.FilePreview;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.main.script.LoadHelper;

/**
 * The open and save dialog. Extension filters are collected with addExtension and put into the
 * dialog when it is shown (or by addFiltersIntoDialog); addAllSupported adds one filter for all
 * extensions collected so far and addAllFiles the filter for all files.
 */
public class jopensaveDialog extends JFileChooser {
    private final Component parent;
    /**
     * Every extension filter added, kept for addAllSupported and getMatchingFilter.
     */
    private final List<ExtensionFilter> filters = new ArrayList<>();
    /**
     * Filters not yet put into the dialog, including the all-supported one.
     */
    private final List<FileFilter> pendingFilters = new ArrayList<>();
    private ExtensionFilter allSupportedFilter = null;
    private boolean allFiles = false;

    public jopensaveDialog() {
        this(null, null);
    }

    public jopensaveDialog(String title, Component parent) {
        super();
        this.parent = parent;
        if (title != null) {
            setDialogTitle(title);
        }
        // The all-files filter stays off until addAllFiles asks for it.
        setAcceptAllFileFilterUsed(false);
    }

    /**
     * @return the name of the file without its extension, e.g. "data" for "data.csv"
     */
    public static String getFileName(File file) {
        return FileTools.getBaseName(file.getName());
    }

    /**
     * @return the extension of the file in lower case, or "" when it has none
     */
    public static String getFileExtension(File file) {
        // Lower case, like the extensions stored in the filters.
        return FileTools.getExtension(file).toLowerCase();
    }

    public static boolean equalExtension(String extension1, String extension2) {
        // A null first extension gives false, and so does a null second one.
        return extension1 != null && extension1.equalsIgnoreCase(extension2);
    }

    public ExtensionFilter addExtension(String extension, String description) {
        return addExtension(new String[] { extension }, description);
    }

    public ExtensionFilter addExtension(String[] extensions, String description) {
        return addExtension(extensions, description, (byte) 0, null);
    }

    /**
     * @param object carried by the filter, e.g. the import format; getMatchingFilter hands it back
     */
    public ExtensionFilter addExtension(String[] extensions, String description, byte type, Object object) {
        ExtensionFilter filter = new ExtensionFilter(extensions, description, type, object);
        filters.add(filter);
        pendingFilters.add(filter);
        return filter;
    }

    public ExtensionFilter addExtension(AbstractImportInfo importInfo) {
        return addExtension(importInfo.getExt(), importInfo.getDescription(), (byte) 0, importInfo);
    }

    /**
     * Adds one filter for every extension collected so far; it is chosen when the dialog opens.
     */
    public void addAllSupported() {
        Set<String> extensions = new LinkedHashSet<>();
        for (ExtensionFilter filter : filters) {
            for (String extension : filter.ext) {
                extensions.add(extension);
            }
        }
        // The set drops duplicates and keeps first order: {csv, txt} and {txt, xml} give {csv,
        // txt, xml}. Only filters added before this call are included.
        allSupportedFilter = new ExtensionFilter(extensions.toArray(new String[0]), "All supported files", (byte) 0, null);
        pendingFilters.add(allSupportedFilter);
    }

    public void addAllFiles() {
        allFiles = true;
    }

    /**
     * Puts the collected filters into the dialog.
     */
    public void addFiltersIntoDialog() {
        if (allFiles) {
            // Set before the empty check, so all files is offered even without extension filters.
            setAcceptAllFileFilterUsed(true);
        }
        if (pendingFilters.isEmpty()) {
            return;
        }
        for (FileFilter filter : pendingFilters) {
            addChoosableFileFilter(filter);
        }
        // All supported is chosen only when it is among the filters added now; otherwise the first
        // one added now.
        setFileFilter(pendingFilters.contains(allSupportedFilter) ? allSupportedFilter : pendingFilters.get(0));
        // Cleared so that showing the dialog again does not add the same filters twice.
        pendingFilters.clear();
    }

    /**
     * @return true when the user chose a file to open
     */
    public boolean openshow() {
        addFiltersIntoDialog();
        return showOpenDialog(parent) == APPROVE_OPTION;
    }

    /**
     * @return true when the user chose a file to save to
     */
    public boolean saveshow() {
        addFiltersIntoDialog();
        return showSaveDialog(parent) == APPROVE_OPTION;
    }

    /**
     * Selects a file of the given name in the current folder.
     */
    public void setFileName(String name) {
        setSelectedFile(new File(getCurrentDirectory(), name));
    }

    /**
     * Shows the preview beside the files.
     *
     * @param preview         the panel (a component) to show, or null
     * @param configureOnSelect tell the preview about each selected file; with no preview given,
     *                        a FilePreview is shown
     */
    public void setPreview(PreviewInterface preview, boolean configureOnSelect) {
        if (preview == null && configureOnSelect) {
            preview = new FilePreview();
        }
        // The preview must be a component; null removes the accessory.
        setAccessory((JComponent) preview);
        if (preview != null && configureOnSelect) {
            final PreviewInterface shown = preview;
            // Each call adds another listener, and the selected file may be null.
            addPropertyChangeListener(SELECTED_FILE_CHANGED_PROPERTY, e -> shown.configure(getSelectedFile()));
        }
    }

    /**
     * @return the chosen extension filter, or, when the dialog shows all supported or all files,
     *         the filter of the importer that LoadHelper.getImportInfo takes for the selected
     *         file; null when none fits
     */
    public ExtensionFilter getMatchingFilter() {
        FileFilter chosen = getFileFilter();
        // The all-supported filter carries no object, so the importer is then found by the file.
        if (chosen instanceof ExtensionFilter extensionFilter && chosen != allSupportedFilter) {
            return extensionFilter;
        }
        File file = getSelectedFile();
        File[] files = getSelectedFiles();
        // With several files selected, the first one decides.
        if (files != null && files.length > 0) {
            file = files[0];
        }
        if (file != null) {
            AbstractImportInfo importInfo = LoadHelper.getImportInfo(getFileExtension(file), file);
            for (ExtensionFilter filter : filters) {
                // Matched by exact class, not by subclass; the first filter in order of adding
                // wins.
                if (filter.object != null && filter.object.getClass() == importInfo.getClass()) {
                    return filter;
                }
            }
        }
        return null;
    }

    /**
     * @return the file, with the first extension of the chosen filter added when the chosen
     *         filter does not accept it
     */
    public File getLegalFileWithExtension(File file) {
        FileFilter chosen = getFileFilter();
        // Appends the first extension when the chosen filter rejects the name: "report" with {csv}
        // gives "report.csv", and "report.txt" gives "report.txt.csv". Folders are accepted and
        // stay unchanged.
        if (chosen instanceof ExtensionFilter filter && !filter.accept(file) && filter.getNumberOfExtensions() > 0
                && !filter.getExtension(0).isEmpty()) {
            return new File(file.getPath() + "." + filter.getExtension(0));
        }
        return file;
    }

    /**
     * @return the popup menu of the file list, or null when the look and feel gives none
     */
    public JPopupMenu getPopupMenu() {
        return findPopupMenu(this);
    }

    private static JPopupMenu findPopupMenu(Container container) {
        // Depth first: the first component in tree order with a popup menu wins.
        for (Component component : container.getComponents()) {
            if (component instanceof JComponent jComponent && jComponent.getComponentPopupMenu() != null) {
                return jComponent.getComponentPopupMenu();
            }
            if (component instanceof Container child) {
                JPopupMenu menu = findPopupMenu(child);
                if (menu != null) {
                    return menu;
                }
            }
        }
        return null;
    }

    /**
     * Keeps the preferred size of the component within the screen.
     */
    public void checkComponentSize(JComponent component) {
        // There is no screen to measure when headless, so nothing is changed.
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension size = component.getPreferredSize();
        // Each side is capped on its own: 2000 by 900 on a 1920 by 1080 screen becomes 1920 by
        // 900.
        component.setPreferredSize(new Dimension(Math.min(size.width, screen.width), Math.min(size.height, screen.height)));
    }
}
