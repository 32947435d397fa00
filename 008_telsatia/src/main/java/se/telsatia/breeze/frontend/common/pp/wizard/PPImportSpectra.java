/*
 * Imports one or more 2D data files into a Group through a wizard whose middle steps are rebuilt
 * from the selected files. Leaving the file page with Next calls setImportPanel, which inserts an
 * optional merge page, an optional format settings page and an identification page before the
 * final settings page. finishWizard runs in a cancellable progress dialog. There, importData
 * builds a temporary project from the import panel's cell identifier model, and the original data
 * set of its primary case is named after the selected file and handed to ImportFromEvince for the
 * group. The workflow is applied if the checkbox is ticked, and the temporary project is then
 * closed. The static setTheme recolours a Swing component tree.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.awt.Component;
import java.io.File;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.table.JTableHeader;

import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeTabbedPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.AbstractWizardPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.dataimport.MultiImportPanel;
import se.telsatia.map.dataimport.identifier.CellIdentifierPanel;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class PPImportSpectra extends AbstractWizardPanel.AbstractImportWizard implements ImportInterface {
    /**
     * Lives on the final settings page and is read only in finishWizard.
     */
    private final BreezeCheckBox applyCheckBox;
    /**
     * Kept as a field so setImportPanel can re-append this same page as the last step after every
     * rebuild.
     */
    private final ViewClass settingsViewClass;
    private final FileChooserPanel fileSelectionPanel;
    /**
     * Resolved in the constructor; getGroup throws when the entry has no group, so the wizard is
     * never built without one.
     */
    private final Group group;
    /**
     * Set by setImportPanel, so this and importInfo stay null until the file page is first left
     * with Next.
     */
    private AbstractImportPanel importPanel;
    private AbstractImportInfo importInfo;
    /**
     * Non-null only while more than one file is selected.
     */
    private MultiImportPanel multiImportPanel;

    public PPImportSpectra(EntryMainPanel masterPage, String pageType, Object entry) {
        // The pageType parameter fills the superclass title position, as the title argument does
        // in PPImportModel.
        super(masterPage, masterPage.getPageType(), pageType, entry);
        group = getGroup(entry);

        fileSelectionPanel =
                new FileChooserPanel(this, "Select files to import. Use Shift or Ctrl + click to multi select. Click Next to continue.", false) {
                    @Override
                    public WizardStep.LeaveResult checkValidContent(WizardStep.WizardControlCallback callback) {
                        // Only when the base check passes are the steps rebuilt for the current
                        // selection and Matching filter. A null file list keeps the earlier steps
                        // but still returns Ok.
                        WizardStep.LeaveResult leaveResult = super.checkValidContent(callback);
                        if (leaveResult.ok()) {
                            List<File> files = PPImportSpectra.this.fileSelectionPanel.getSelectedFiles();
                            if (files != null) {
                                // May throw InformationMessageException when a multi-file
                                // selection cannot be merged; that exception propagates out of
                                // this check.
                                setImportPanel(PPImportSpectra.this.fileSelectionPanel.getMatchingFilter(), files);
                            }
                            return WizardStep.LeaveResult.Ok;
                        }
                        return WizardStep.LeaveResult.Failed;
                    }
                };
        // Only DATA2D filters are offered; getMatchingFilter later returns the import info for
        // whichever filter matched.
        fileSelectionPanel.addDataFileFilters(FileChooserPanel.FilterType.DATA2D);
        fileSelectionPanel.addAllSupported();
        fileSelectionPanel.setMultiSelectionEnabled(true);
        PPDescriptionPanel panel2 = new PPDescriptionPanel("Settings for file import. Press Finish to complete import");
        // Added first, so the file page is index 0, which the trimming loop in setImportPanel
        // relies on.
        viewClassList.add(new ViewClass("Select file(s)", "Select files to import. Use Shift or Ctrl + click to multi select. Click Next to continue.", fileSelectionPanel));

        applyCheckBox = new BreezeCheckBox("Apply workflow to imported data", true);
        applyCheckBox.setName("applychanges");
        panel2.addOption(applyCheckBox);

        settingsViewClass = new ViewClass("Settings", "Setting for file import", panel2);
        viewClassList.add(settingsViewClass);

        setLists(viewClassList);
    }

    public void setImportPanel(AbstractImportInfo importInfo, List<File> files) {
        this.importInfo = importInfo;

        // Keeps only the file selection page. Any earlier generated pages, and the Settings page
        // holding applyCheckBox, are dropped on each rebuild; the Settings page is re-added last.
        while (viewClassList.size() > 1) {
            viewClassList.remove(1);
        }

        // Reset so that getMergeType returns 0 for a single-file import after an earlier
        // multi-file pass.
        multiImportPanel = null;
        if (files.size() > 1) {
            // Zero merge types means the format cannot merge several files, so the user is told to
            // use another tab instead.
            if (importInfo.getMultipleMergeTypes() == 0)
                throw new ErrorHandler.InformationMessageException("Merge of multiple files is not supported for selected file format(s).\n" +
                        "Please try to use the \"Merge different files\" tab instead");

            // getFiles reads the panel's current selection rather than the files argument.
            multiImportPanel = new MultiImportPanel(importInfo, getFiles());
            viewClassList.add(new ImportPageViewClass("Merge", "Merge multiple files", "", multiImportPanel));
        }

        // Built with an empty progress manager and a null third argument, since no progress dialog
        // is open during page construction.
        importPanel = importInfo.getImportPanel(ProgressManager.createEmpty(), this, null);
        if (importPanel.hasSettings()) {
            viewClassList.add(new ImportPageViewClass(importPanel.getType(), "Settings for file import", "", importPanel));
        }

        // The identification page is added on every rebuild, whatever the format.
        viewClassList.add(new ImportPageViewClass("Identify", "Identify data", "", new CellIdentifierPanel(null, importInfo.isMultiLayer(), false, true)));
        viewClassList.add(settingsViewClass);

        // The list now holds the file page, optional Merge and settings pages, Identify, and the
        // final Settings page. Two files with a settings-capable format give 5 steps.
        setLists(viewClassList);

        // Always true after the appends above. The wizard is re-entered at step 1, the first
        // generated page: Merge for a multi-file selection, otherwise the format settings or
        // Identify.
        if (viewClassList.size() > 1) {
            enterFirstStep();
            enterStep(1);
        }

    }

    public Group getGroup(Object entry) {
        Group group = Group.getGroup(entry);
        if (group != null) {
            return group;
        } else
            throw new ErrorHandler.InformationMessageException("No Group to import into.\nPlease add a Group and try again.");
    }

    @Override
    public File[] getFiles() {
        return fileSelectionPanel.getSelectedFiles().toArray(new File[0]);
    }

    /**
     * 0 when no merge page exists, which is the single-file case.
     */
    public byte getMergeType() {
        if (multiImportPanel != null) {
            return multiImportPanel.getMergeType();
        }
        return 0;
    }

    @Override
    public Object getInData(BreezeProgressManager progressManager, UpdateVisualizationJob updateVisualizationJob, String nodeName) {
        return null;
    }

    @Override
    protected void finishWizard() {
        BreezeProgressDialog.startProgressWithCancel(getFrame(), new AbstractWizardPanel.WizardProgressAction(this) {
            @Override
            public void onFinish() {
                // After the import completes, the main panel switches to its Table tab.
                PPImportSpectra.this.mainPanel.selectTab("Table");
            }

            @Override
            public void runAction() throws Exception {
                setInfoText("Importing...");
                BreezeProgressManager progressManager = getProgressManager();

                // importData depends on importPanel and importInfo from setImportPanel, so Finish
                // assumes the file page was left with Next.
                Project_GUI importProject = importData(getProgressManager());
                Case importCase = importProject.getPrimaryCase();
                DataSet dataSet = importCase.getOriginalDataSet();
                // The matrix is named from getSelectedFile even when several files were merged.
                dataSet.getOriginalMatrix().setName(FileHelper.getFileName(fileSelectionPanel.getSelectedFile()));

                PPImportEvinceModel.ImportFromEvince importFromEvince = new PPImportEvinceModel.ImportFromEvince(group);
                // The raw list of projects created for the group is what ApplyChanges receives
                // when the checkbox is ticked.
                List projects = importFromEvince.apply(progressManager, dataSet, PPImportEvinceModel.ImportFromEvince.ImportDataType.Single);

                if (applyCheckBox.isSelected())
                    ApplyChanges.applyChanges(progressManager, projects);

                // The temporary project is closed only after its data set has been handed to the
                // group, and a garbage collection is then requested explicitly.
                importProject.closeProject(false);
                System.gc();
            }
        }, "Importing data");
    }

    /**
     * Fetches the cell identifier model and finishes identification before importing.
     * finishImport, the tree update and connection handling run only when importCaseFromModel
     * returns true. On false the project is returned anyway, and finishWizard still reads its
     * primary case.
     */
    private Project_GUI importData(ProgressManager progress) {
        Project_GUI importProject = Project_GUI.createNewProject(false);
        Case importCase = importProject.getPrimaryCase();
        progress.setInfoText("Checking file");
        CellIdentifierModel cimodel = importPanel.getCellIdentifierModel(progress);
        importPanel.finishIdentify(progress);

        if (importCase.importCaseFromModel(cimodel, importProject, progress, new Properties())) {
            if (importInfo != null) {
                importInfo.finishImport(progress, importProject, importCase, null);
            }
            /* Update tree */
            DataContainer container = importCase.getDsContainer();
            // Only the first tree node of the data container is used to refresh the project's data
            // tree.
            if (container != null && container.getTreeNodeCount() > 0) {
                importProject.updateDataTree(container.getTreeNodeAt(0));

            }

            // A model that is not itself a data source has its connections closed when the format
            // supports data sources, and is cleaned up otherwise.
            if (!cimodel.isDataSource()) {
                if (importInfo.supportDataSource()) {
                    cimodel.closeConnections();
                } else {
                    cimodel.cleanUp();
                }
            }
        }

        return importProject;
    }

    @Override
    public boolean includeFileNames() {
        return true;
    }

    /**
     * Registry entry that builds this wizard for a master page, page type and target entry.
     */
    public static class Info extends PPInfo.PPImportInfo {
        @Override
        public String getDescription() {
            return "Single spectrum (i.e. txt or csv files)";
        }

        @Override
        public String getName() {
            return "Spectrum";
        }

        @Override
        public BreezeMainPanel createWizard(EntryMainPanel masterPage, String pageType, Object entry) {
            return new PPImportSpectra(masterPage, pageType, entry);
        }
    }

    /**
     * Wraps an inner wizard page in a description panel whose showEntry refreshes that page each
     * time the step is shown. An import panel gets updateInfo with this wizard, and the
     * identification panel is relaid out from the cached model before its table is reloaded.
     */
    private class ImportPageViewClass extends ViewClass {
        public ImportPageViewClass(String title, String subTitle, final String description, final WizardPageClass innerWizardPageClass) {
            super(title, subTitle, null);
            PPDescriptionPanel descriptionPanel = new PPDescriptionPanel(description, false) {
                @Override
                public void showEntry(Object entry, Object skipped) {
                    if (innerWizardPageClass instanceof AbstractImportPanel) {
                        ((AbstractImportPanel) innerWizardPageClass).updateInfo(PPImportSpectra.this);
                    } else if (innerWizardPageClass instanceof CellIdentifierPanel) {
                        CellIdentifierPanel ciPanel = (CellIdentifierPanel) innerWizardPageClass;

                        if (importPanel != null) {
                            CellIdentifierModel cashedCiModel = importPanel.getCashedCiModel();
                            if (cashedCiModel != null) {
                                // Layout comes from the cached model so the panel matches single
                                // or multi-layer and multi-import data before the table loads.
                                ciPanel.setLayoutFromLayers(cashedCiModel.isMultiLayer(), cashedCiModel.isMultiImport());
                            }
                        }

                        // Reloading the table runs inside a progress dialog because
                        // getCellIdentifierModel reads the file.
                        BreezeProgressDialog.startProgress(PPImportSpectra.this.mainPanel.getFrame(), manager -> {
                            manager.setInfoText("Checking file");
                            if (importPanel != null) {
                                CellIdentifierModel cimodel = importPanel.getCellIdentifierModel(manager, false);
                                ciPanel.setTableModel(manager, cimodel, true);
                            }
                        }, "Checking file");
                    }
                }
            };
            descriptionPanel.addOptionFillBoth(innerWizardPageClass);

            setPanel(descriptionPanel);
        }
    }

    /**
     * Recursively applies theme colours: foreground and background on every component, plus
     * type-specific settings for tables, scroll panes, titled-border panels, tabbed panes and
     * buttons.
     */
    public static void setTheme(Component component) {
        BreezeTheme theme = BreezeTheme.getInstance();

        component.setForeground(theme.getLabelForeground());
        component.setBackground(theme.getPanelBackground());

        if (component instanceof JTable) {
            JTable table = (JTable) component;
            table.setSelectionBackground(theme.getSelectionBackground());
            table.setGridColor(theme.getTableGridColor());
            JTableHeader header = table.getTableHeader();
            header.setBackground(theme.getSettingPanelBackground());
            header.setForeground(theme.getLabelForegroundDifuse());

        } else if (component instanceof JScrollPane) {
            JScrollPane scrollPane = (JScrollPane) component;

            if (scrollPane.getBorder() instanceof TitledBorder) {
                ((TitledBorder) scrollPane.getBorder()).setTitleColor(theme.getLabelForeground());
            }
            // The viewport is themed explicitly so the scroll pane's content area picks up the
            // panel background.
            setTheme(scrollPane.getViewport());
        } else if (component instanceof JPanel) {
            if (((JPanel) component).getBorder() instanceof TitledBorder) {
                ((TitledBorder) ((JPanel) component).getBorder()).setTitleColor(theme.getLabelForeground());
            }
        } else if (component instanceof JTabbedPane) {
            ((JTabbedPane) component).setUI(new BreezeTabbedPanel.BreezeTabbedPaneUI());
        } else if (component instanceof JButton) {
            component.setForeground(theme.getLabelForeground());
            component.setBackground(theme.getPanelBackground());
        }

        // Recursion descends only through JComponent children; plain AWT containers stop here.
        if (component instanceof JComponent) {
            JComponent jcomponent = (JComponent) component;
            int count = jcomponent.getComponentCount();
            for (int i = 0; i < count; i++) {
                setTheme(jcomponent.getComponent(i));
            }
        }
    }

    /**
     * Exposes the file page so callers can read or preset the selection.
     */
    public FileChooserPanel getFileSelectionPanel() {
        return fileSelectionPanel;
    }
}
