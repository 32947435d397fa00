/*
 * Runs a Swing wizard that takes the user from choosing data files to configuring how they are
 * imported. The constructor adds only the file chooser page. Once the files and their import
 * format are known, setImportPanel drops the later pages and rebuilds them for that format.
 * setMultiImportPanel instead builds an identifier page and a settings page around a model
 * supplied by the caller. When the identifier page is shown, pageChangedLocal fills it in a
 * background progress task. At the end, finishImport either delegates to a multi-image model or
 * joins the text that each wizard page returns.
 */
package se.telsatia.map.dataimport;

import java.awt.Dimension;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.border.EmptyBorder;

import se.telsatia.map.common.AbstractPanelInfo;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.common.wizard.AbstractWizardInfo;
import se.telsatia.map.common.wizard.FileChooserPage;
import se.telsatia.map.common.wizard.MergeException;
import se.telsatia.map.common.wizard.WizardDialog;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.dataimport.identifier.CellIdentifierPanel;
import se.telsatia.map.dataimport.multi.MultiCellIdentifierModel;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.script.ScriptFile;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class ImportWizard extends AbstractWizard implements ImportInterface {

    /**
     * Gives the wizard its display name and nothing else: "Multiple files" when more than one file
     * is given, otherwise the name of the single file. Its lifecycle hooks do nothing and its
     * factory methods return null or an empty string. The constructor expects at least one file.
     */
    private static class FileInfo extends AbstractWizardInfo {
        private String name;

        public FileInfo(File[] files) {
            if (files.length > 1)
                name = "Multiple files";
            else
                name = files[0].getName();
        }

        @Override
        public void beginWizard() {
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        protected void cleanUpChild() {
        }

        @Override
        public Vector createWizard() {
            return null;
        }

        @Override
        public ImageIcon getWizardImage() {
            return null;
        }

        @Override
        public String getWizardInfo() {
            return "";
        }

    }

    /**
     * Format-specific panel created in setImportPanel and removed in setMultiImportPanel. Whether
     * it is null decides whether the cell identifier model comes from this panel or from
     * multiModel.
     */
    private AbstractImportPanel importPanel = null;
    private CellIdentifierPanel cellIdentifierPanel;
    private OtherSettingsPanel settingsPanel;
    private FileChooserPage fileChooser;
    /**
     * Adds the identifier page. When it is false, canFinish also accepts a page that can only move
     * on.
     */
    private boolean showAutoIdentify;
    private boolean showSettingsPanel;
    private Project_GUI project_GUI;
    private AbstractModel calibrationModel;
    private MultiImportPanel multiImportPanel;
    /**
     * Files last given to setImportPanel or to the single-file constructor. getFiles returns them
     * unless a multi-file panel exists.
     */
    private File openFiles[];
    /**
     * Index of the page that was left on the previous page change, or -1 before the first change.
     * pageChangedLocal compares it with the index being left now.
     */
    private int lastpage = -1;
    /**
     * Passed negated to the file chooser and the identifier page. It also keeps setImportPanel
     * from adding the settings page.
     */
    private boolean multiimage = false;
    /**
     * Model for multi-image import, set by setMultiImportPanel or setMultiModel. It is used
     * whenever importPanel is null.
     */
    private CellIdentifierModel multiModel;

    private ScriptFile importTemplate;

    /**
     * Sets only the file list, so fileChooser stays null and no pages are added.
     */
    public ImportWizard(File image) {
        this.openFiles = new File[] { image };
    }

    public ImportWizard(Project_GUI parent, AbstractModel calibrationModel, boolean showAutoIdentify) {
        this(parent, calibrationModel, showAutoIdentify, true, false, false);
    }

    public ImportWizard(Project_GUI parent, AbstractModel calibrationModel, boolean showAutoIdentify,
            boolean showSettingsPanel) {
        this(parent, calibrationModel, showAutoIdentify, showSettingsPanel, false, false);
    }

    public ImportWizard(Project_GUI parent, AbstractModel calibrationModel, boolean showAutoIdentify,
            boolean showSettingsPanel, boolean sequentialOnly, boolean multiimage) {
        this.project_GUI = parent;
        this.showAutoIdentify = showAutoIdentify;
        this.showSettingsPanel = showSettingsPanel;
        this.calibrationModel = calibrationModel;
        this.multiimage = multiimage;

        // The chooser gets the negated multi-image flag, so its mode is the opposite of this
        // wizard's multi-image setting.
        fileChooser = new FileChooserPage(this, !multiimage);
        this.setBorder(new EmptyBorder(4, 12, 0, 12));

        // Only the chooser page is added here. Every later page comes from setImportPanel or
        // setMultiImportPanel.
        addPage(fileChooser, "Page1");
    }

    @Override
    public boolean canFinish() {
        if (currentPage != null) {
            // Without an identifier step, a page that can advance is enough to finish, so the user
            // need not step through the remaining pages.
            if (currentPage.canFinish() || (!showAutoIdentify && currentPage.canNext())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void cleanUpChild() {
        // Each panel is cleaned and its field nulled, so a second call skips the panels already
        // released.
        super.cleanUpChild();
        if (multiImportPanel != null) {
            multiImportPanel.cleanUp();
            multiImportPanel = null;
        }
        if (importPanel != null) {
            importPanel.cleanUp();
            importPanel = null;
        }
        if (cellIdentifierPanel != null) {
            cellIdentifierPanel.cleanUp();
            cellIdentifierPanel = null;
        }
        if (settingsPanel != null) {
            settingsPanel.cleanUp();
            settingsPanel = null;
        }
        if (fileChooser != null) {
            fileChooser.cleanUp();
            fileChooser = null;
        }
    }

    @Override
    public int executeWizard() {
        return executeWizard(null);
    }

    public int executeWizard(List<File> importedFiles) {
        return executeWizard(importedFiles, true, null);
    }

    /**
     * A single existing file is preselected in the chooser and the dialog runs with 1 and the
     * auto-identify flag. Several files are loaded into the chooser and run with 0 and the flag. A
     * single missing file, or no files at all, runs with 0 alone.
     */
    public int executeWizard(List<File> importedFiles, boolean testAutoIdentify, ScriptFile importTemplate) {
        this.importTemplate = importTemplate;

        // The size is set before the dialog is built around this panel.
        this.setPreferredSize(new Dimension(900, 650));
        wizardWindow = new WizardDialog("Data Import Wizard", this, true, true, false);
        if (importedFiles != null && !importedFiles.isEmpty()) {
            if (importedFiles.size() == 1) {
                if (importedFiles.get(0).exists()) {
                    fileChooser.setSelectedFile(importedFiles.get(0));
                    return wizardWindow.executeWizard(1, testAutoIdentify);
                } else {
                    return wizardWindow.executeWizard(0);
                }
            } else {
                fileChooser.setAndAddMultiFiles(importedFiles.toArray(new File[importedFiles.size()]));
                return wizardWindow.executeWizard(0, testAutoIdentify);
            }
        } else {
            return wizardWindow.executeWizard(0);
        }
    }

    @Override
    public boolean finished() {
        if (canFinish()) {
            // Before the wizard closes, the settings page receives the cell identifier model: from
            // importPanel when it exists, otherwise from multiModel. If neither exists, nothing is
            // passed.
            if (settingsPanel != null) {
                if (importPanel != null) {
                    settingsPanel.initTableModel(importPanel.getCellIdentifierModel());
                } else if (multiModel != null) {
                    settingsPanel.initTableModel(multiModel);
                }

            }
            return true;
        }
        return false;
    }

    public void finishIdentify(ProgressManager pm) {
        if (importPanel != null) {
            importPanel.finishIdentify(pm);
        }
    }

    public String finishImport(ProgressManager pm, CellIdentifierModel cim, AbstractDataMatrix idb) {
        // A multi-image model handles the whole import itself, and the pages are not consulted.
        if (cim instanceof MultiCellIdentifierModel) {
            MultiCellIdentifierModel mcim = (MultiCellIdentifierModel) cim;
            return mcim.finishImport(pm, idb);
        }
        String info = null;
        // Non-null texts from every WizardPageClass page are joined in page order with no
        // separator. For example, pages returning "a", null and "b" give "ab". The result is null
        // if no page returns text.
        for (int i = 0; i < getPageCount(); i++) {
            if (getPageAt(i) instanceof WizardPageClass) {
                String tmp = getWizardPageAt(i).finishImport(pm, cim, idb);
                if (tmp != null) {
                    if (info == null)
                        info = tmp;
                    else {
                        info += tmp;
                    }
                }
            }
        }
        return info;
    }

    public CellIdentifierModel getCellIdentifierModel() {
        return getCellIdentifierModel(null);
    }

    public CellIdentifierModel getCellIdentifierModel(ProgressManager pm) {
        // The format panel takes precedence over multiModel. With neither set, the result is null.
        if (importPanel != null) {
            return importPanel.getCellIdentifierModel(pm);
        } else {
            return multiModel;
        }
    }

    @Override
    public String getDescription() {
        return "Import";
    }

    /**
     * Returns selected files to be imported.
     * 
     * @return File[]
     * @see ImportInterface#getFiles()
     */
    @Override
    public File[] getFiles() {
        if (multiImportPanel != null) {
            return multiImportPanel.getFiles();
        }
        return openFiles;
    }

    /**
     * Returns selected icon.
     * 
     * @return ImageIcon
     * @see ImportInterface#getIcon()
     */
    @Override
    public ImageIcon getIcon() {
        return null;
    }

    /**
     * Returns the import settings.
     * 
     * @return AbstractImportInfo
     */
    public AbstractImportInfo getImportInfo() {
        // Returns null once cleanUpChild has released the chooser.
        if (fileChooser == null)
            return null;
        return fileChooser.getImportInfo();
    }

    /**
     * Returns which merge type selected.
     * 
     * @return byte
     * @see ImportInterface#getMergeType()
     */
    @Override
    public byte getMergeType() {
        if (multiImportPanel != null)
            return multiImportPanel.getMergeType();
        // Without a multi-file panel, the merge type is reported as 0.
        return 0;
    }

    /**
     * @return the project GUI
     * @see ImportInterface#getProjectGUI()
     */
    @Override
    public Project_GUI getProjectGUI() {
        return project_GUI;
    }

    @Override
    public boolean includeFileNames() {
        // File names are included only when the multi-file panel asks for them.
        if (multiImportPanel != null)
            return multiImportPanel.includeFileNames();
        return false;
    }

    /**
     * @see se.telsatia.map.common.wizard.AbstractWizard#isLastPage()
     */
    @Override
    public boolean isLastPage() {
        // The file chooser page never counts as the last page, even when it is the only page, so
        // the wizard cannot end before an import format has been set up.
        return super.isLastPage() && currentPage != null && !(currentPage instanceof FileChooserPage);
    }

    /**
     * Must be called with at least one file. For two files with auto-identify and settings enabled
     * and multi-image off, the page order is: chooser, merge page, format settings (only if the
     * format has any), identifier page, external pages, settings page.
     */
    public void setImportPanel(ProgressManager pm, AbstractImportInfo importInfo, File[] openFiles) throws Exception {
        this.openFiles = openFiles;
        // The wizard's name is set from the new files before any pages change.
        curWizard = new FileInfo(openFiles);

        if (multiImportPanel != null) {
            multiImportPanel.cleanUp();
            multiImportPanel = null;
        }

        // Pages from an earlier selection are removed first, so each call rebuilds the sequence
        // from scratch.
        removePagesKeepOne();
        if (openFiles.length > 1) {
            // A format that reports no merge types cannot combine several files. The exception is
            // thrown after the old pages were removed and before any new page is added.
            if (importInfo.getMultipleMergeTypes() == 0) {
                throw new MergeException(
                        "Merge of multiple files is not supported for selected file format(s).\nPlease try to use the \"Merge different files\" tab instead");
            }
            multiImportPanel = new MultiImportPanel(importInfo, openFiles);
            addPage(multiImportPanel, "Page2");
        }

        // The previous format panel is cleaned before it is replaced by the new one.
        if (importPanel != null) {
            importPanel.cleanUp();
        }
        this.importPanel = importInfo.getImportPanel(pm, this, null);
        if (importPanel.hasSettings())
            addPage(importPanel, "Page3");

        if (showAutoIdentify) {
            cellIdentifierPanel = new CellIdentifierPanel(this, importInfo.isMultiLayer(), false, !multiimage);
            addPage(cellIdentifierPanel, "Page4");
        }
        addExternalPanels(importInfo);
        // The settings page needs both page flags to be true and multi-image to be off. Its file
        // name comes from the newly created format panel.
        if (showAutoIdentify && showSettingsPanel && !multiimage) {
            this.settingsPanel = new OtherSettingsPanel(project_GUI, this, calibrationModel, importPanel.getFilename(),
                    importInfo.supportDataSource(), importTemplate);
            addPage(settingsPanel, "Page5");
        }
    }

    public void setMultiImportPanel(AbstractImportInfo importInfo, CellIdentifierModel cim) throws Exception {
        this.multiModel = cim;
        // The page sequence is rebuilt around the supplied model instead of a format panel.
        removePagesKeepOne();
        importInfo.getImportPanel(null, this, null);
        // Clearing importPanel makes getCellIdentifierModel and the identifier page use
        // multiModel.
        if (importPanel != null) {
            importPanel.cleanUp();
            importPanel = null;
        }
        cellIdentifierPanel = new CellIdentifierPanel(this, false, true, !multiimage);
        addPage(cellIdentifierPanel, "Page1");
        // The settings page gets no calibration model, a fixed name and data source support turned
        // off.
        this.settingsPanel = new OtherSettingsPanel(project_GUI, this, null, "Multi image import", false, importTemplate);
        addPage(settingsPanel, "Page2");
    }

    public void setMultiModel(CellIdentifierModel cim) {
        this.multiModel = cim;
    }

    @Override
    public boolean showStepsOnFirstPage() {
        return false;
    }

    public int showWizard() {
        // Builds a new dialog without preselecting files. Unlike executeWizard, it does not set
        // the preferred size or the import template.
        wizardWindow = new WizardDialog("Data Import Wizard", this, true, true, false);

        return ((WizardDialog) wizardWindow).showWizard();
    }

    @Override
    protected String getHelpID() {
        return "evinceCreateproject";
    }

    /**
     * @see se.telsatia.map.common.wizard.AbstractWizard#pageChangedLocal(se.telsatia.map.common.wizard.WizardPageClass,
     *      int)
     */
    @Override
    protected void pageChangedLocal(WizardPageClass page, int oldIndex) {
        // Format panels refresh from the wizard each time they are shown.
        if (page instanceof AbstractImportPanel) {
            AbstractImportPanel panel = (AbstractImportPanel) page;
            panel.updateInfo(this);
        }
        if (page instanceof CellIdentifierPanel) {
            // The identifier page is rebuilt only when the page being left now has a higher index
            // than the page left on the previous change. Otherwise its table is kept as it is.
            if (lastpage < oldIndex) {
                if (importPanel != null) {
                    CellIdentifierModel cashedCiModel = importPanel.getCashedCiModel();
                    // A model cached by the format panel sets the identifier page's layout before
                    // the table is loaded.
                    if (cashedCiModel != null) {
                        cellIdentifierPanel.setLayoutFromLayers(cashedCiModel.isMultiLayer(), cashedCiModel.isMultiImport());
                    }
                }
                ProgressManager pm = new ProgressManagerImpl() {
                    @Override
                    public Object doWork() {
                        setInfoText("Checking file");
                        CellIdentifierModel cim = multiModel;
                        if (importPanel != null) {
                            // The format panel's model replaces multiModel when a format panel
                            // exists.
                            cim = importPanel.getCellIdentifierModel(this, false);
                        }
                        if (cim != null) {
                            boolean commonExtraction = true;
                            // Image formats turn common extraction off. Multi-image import, where
                            // importPanel is null, leaves it on.
                            if (importPanel != null) {
                                commonExtraction = !getImportInfo().isImage();
                            }
                            cellIdentifierPanel.setTableModel(this, cim, commonExtraction);
                            if (settingsPanel != null) {
                                settingsPanel.setTableModel(cim);
                            }
                        }
                        // The title and buttons are updated at the end of the task, after the
                        // table has been loaded.
                        updateTitle();
                        updateButtons(false);
                        return null;
                    }
                };
                pm.setDeciSeconds(1);
                // The model is built and loaded from a queued progress task instead of directly
                // inside the page-change callback.
                pm.invokeLater();
            }
        }
        // Updated on every page change, whichever page is shown.
        lastpage = oldIndex;
    }

    private void addExternalPanels(AbstractImportInfo importInfo) {
        // The counter advances only when a page is added, so the external pages are named
        // "external1", "external2" and so on without gaps.
        int counter = 1;
        for (AbstractInfo appInfo : ExtClassLoader.getAbstractInfoFromType(AbstractInfo.PANEL_INFO.byteValue())) {
            AbstractPanelInfo pInfo = (AbstractPanelInfo) appInfo;
            if (pInfo.supportObject(importInfo)) {
                addPage(pInfo.createPanel(this), "external" + counter++);
            }
        }

    }
}
