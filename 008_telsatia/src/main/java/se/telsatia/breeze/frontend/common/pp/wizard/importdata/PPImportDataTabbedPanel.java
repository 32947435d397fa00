/*
 * Builds the wizard step where the user picks what to import. It always has a file chooser tab for
 * image files, and adds a second tab with a checkbox tree of measurements when the study import
 * feature is enabled. Validation, selected files, current directory and selected file are each
 * routed to whichever tab is selected, with index 0 always meaning the file chooser. The import
 * list is computed once and cached until showEntry clears it. The last browsed folder is kept in a
 * static field, so a new panel opens where the previous file-chooser import left off.
 */
package se.telsatia.breeze.frontend.common.pp.wizard.importdata;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import lombok.Getter;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.ObjectWithChildren;
import se.telsatia.breeze.common.entry.workflow.BasicWorkflow;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainSwitchPanel;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckedTree;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeTabbedPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.util.BreezeFilter;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;

public class PPImportDataTabbedPanel extends AbstractViewPanel {
    /**
     * Shared by every instance of the panel. It is written when getSelectedFiles reads the file
     * chooser, and replaced by the workspace path when it is unset or the folder no longer exists.
     */
    private static File cachedPath;

    @Getter
    private final FileChooserPanel fileSelectionPanel;

    private final BreezeTabbedPanel tabbedPanel;
    private TreeImportPanel treeImportPanel;

    /**
     * Cached result of getSelectedFiles; null means it has not yet been computed for the current
     * visit to this step.
     */
    private List<ImportFile> files;

    public PPImportDataTabbedPanel(final EntryMainPanel entryPanel,
                                   final BreezeMainPanel mainPanel) {
        super(entryPanel);

        setLayout(new GridBagLayout());

        // Create first panel - file selector
        fileSelectionPanel =
                new FileChooserPanel(mainPanel, "Select files to import." +
                        " Use Shift or Ctrl + click to multi select. Click Next to continue.", false);
        fileSelectionPanel.addDataFileFilters(FileChooserPanel.FilterType.IMAGE);
        fileSelectionPanel.addAllSupported();

        fileSelectionPanel.setMultiSelectionEnabled(true);
        // Opening in the cached folder lets a second import start where the first one browsed.
        fileSelectionPanel.setCurrentDirectory(getCachedOrDefaultImportDirectory());

        tabbedPanel = new BreezeTabbedPanel();

        tabbedPanel.addTab("Image files", fileSelectionPanel);

        // Without the feature flag, treeImportPanel stays null and the pane has a single tab at
        // index 0.
        if (BreezeFrame.isStudyImportFeature()) {
            treeImportPanel = new TreeImportPanel(entryPanel);
            tabbedPanel.addTab("Measurements (Beta)", treeImportPanel);
        }
        tabbedPanel.setTabPlacement(JTabbedPane.BOTTOM);

        // A single cell with weight 1 in both directions and BOTH fill makes the tabbed pane take
        // all of the panel's space.
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;

        add(tabbedPanel, c);
    }

    @Override
    public WizardStep.LeaveResult checkValidContent(final WizardStep.WizardControlCallback callback) {
        // The file chooser is added first, so it is index 0; any other index can only be the
        // measurement tab.
        if (tabbedPanel.getSelectedIndex() == 0) {
            return fileSelectionPanel.checkValidContent(callback);
        }
        return treeImportPanel.checkValidContent();
    }

    /**
     * Falls back to the workspace folder and stores it, so later calls reuse it until the stored
     * folder is deleted.
     */
    private File getCachedOrDefaultImportDirectory() {
        if (cachedPath == null || !cachedPath.exists()) {
            cachedPath = WorkspaceManager
                    .getInstance().getWorkspace().getPath().toFile();
        }
        return cachedPath;
    }

    /**
     * Reads the selection only on the first call after a reset; later changes in either tab are
     * not seen until showEntry clears the cache. On the file tab it also records the chooser's
     * directory in the static cache for the next panel.
     */
    public List<ImportFile> getSelectedFiles() {
        if (files == null) {
            if (tabbedPanel.getSelectedIndex() == 0) {
                cachedPath = fileSelectionPanel.getCurrentDirectory();
                files = PPImportDataHelper.getImportFiles(fileSelectionPanel.getSelectedFiles());
            } else {
                files = treeImportPanel.getSelectedFiles();
            }
        }
        return files;
    }


    /**
     * The measurement tab reports the folder of its first checked measurement, or null when none
     * is checked.
     */
    public File getCurrentDirectory() {
        if (tabbedPanel.getSelectedIndex() == 0) {
            return fileSelectionPanel.getCurrentDirectory();
        }
        return treeImportPanel.getCurrentDirectory();
    }

    /**
     * On the measurement tab this is the raw file of the first checked measurement, or null when
     * none is checked.
     */
    public File getSelectedFile() {
        if (tabbedPanel.getSelectedIndex() == 0) {
            return fileSelectionPanel.getSelectedFile();
        }
        return treeImportPanel.getSelectedFile();
    }

    @Override
    public String getType() {
        return "TabbedPane";
    }

    @Override
    public void showEntry(Object entry, Object context) {
        // The entry and context arguments are ignored; clearing the cache makes the next
        // getSelectedFiles read the current tab and selection again.
        files = null; //reset
    }

    /**
     * Shows the workflows in scope as a checkbox tree down to measurement level. Only checked
     * nodes that hold a Measurement count as selected; checked nodes that hold any other object
     * are ignored.
     */
    private static class TreeImportPanel extends JPanel {
        private final EntryMainPanel mainPanel;
        private final BreezeCheckedTree tree;

        public TreeImportPanel(final EntryMainPanel mainPanel) {
            this.mainPanel = mainPanel;
            BreezeTheme theme = BreezeTheme.getInstance();
            setBackground(theme.getPanelBackground());
            setLayout(new GridBagLayout());
            BreezeLabel label = new BreezeLabel("Select measurement(s) to import and press Next.");
            label.setFont(new Font("Tahoma", Font.PLAIN, 18));
            GridBagConstraints c = new GridBagConstraints();
            // The label sits in row 1 and the tree in row 2, both inset 20 pixels from the top and
            // left.
            c.gridy = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(20, 20, 0, 0);
            add(label, c);

            tree = new BreezeCheckedTree();
            tree.setBackground(theme.getPanelBackground());
            // The root has no user object; each workflow becomes one of its direct children.
            DefaultMutableTreeNode root = new DefaultMutableTreeNode();
            var workflows = getWorkflows(mainPanel);
            for (BasicWorkflow workflow : workflows) {
                // Each workflow is cast to Workflow before being passed in as an
                // ObjectWithChildren.
                addRecursive(root, (Workflow) workflow);
            }
            tree.setModel(new DefaultTreeModel(root));
            // Expanding everything puts the measurement leaves on view without manual clicks.
            tree.expandAll();

            c = new GridBagConstraints();
            c.gridy = 2;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1;
            c.weighty = 1;
            c.insets = new Insets(20, 20, 0, 0);

            add(tree, c);
        }

        /**
         * On a Project page, all workflows in the master cache that pass the AnalyseStudy filter
         * for the study context are listed. On any other page type, the list holds only the study
         * context itself.
         */
        private List<BasicWorkflow> getWorkflows(final EntryMainPanel mainPanel) {
            var workflow = ((EntryMainSwitchPanel) mainPanel).getStudyContext();
            BreezeType pageType = mainPanel.getPageType();
            BreezeMasterCache cache = BreezeMasterCache.getInstance();
            if (pageType.equals(BreezeType.Project)) {
                return cache.getWorkflowList().filter(new BreezeFilter.AnalyseStudy(workflow));
            }
            return Collections.singletonList(workflow);
        }

        /**
         * Returns Ok when at least one measurement is checked. Otherwise it shows an information
         * dialog and returns Failed, so the wizard does not move on.
         */
        public WizardStep.LeaveResult checkValidContent() {
            if (!getSelectedMeasurements().isEmpty()) {
                return WizardStep.LeaveResult.Ok;
            }
            BreezeOptionDialog.showDialog(
                    mainPanel,
                    AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                            .setTitle("No measurements(s) selected")
                            .setText("At least one measurement must be selected")
            );
            return WizardStep.LeaveResult.Failed;
        }

        /**
         * Recursion stops at a Measurement, so measurements are always leaves and their children
         * never enter the tree. Any other object has its child list walked depth-first, each child
         * becoming a node under its parent.
         */
        private void addRecursive(final DefaultMutableTreeNode node,
                                  final ObjectWithChildren c) {

            DefaultMutableTreeNode n = new DefaultMutableTreeNode(c);
            node.add(n);
            if (c instanceof Measurement) {
                return;
            }
            for (ObjectWithChildren o : (List<ObjectWithChildren>) c.getChildList()) {
                addRecursive(n, o);
            }
        }

        public File getSelectedFile() {
            var measurements = getSelectedMeasurements();
            if (!measurements.isEmpty()) {
                return measurements.getFirst().rawFile().file();
            }
            return null;
        }

        public File getCurrentDirectory() {
            var measurements = getSelectedMeasurements();
            if (!measurements.isEmpty()) {
                return measurements.getFirst().getFolder();
            }
            return null;
        }

        public List<Measurement> getSelectedMeasurements() {
            List<Measurement> list = new ArrayList<>();
            // Only the last component of each checked path is looked at, so checked ancestors add
            // nothing beyond the measurement nodes themselves.
            TreePath[] checkedPaths = tree.getCheckedPaths();
            for (TreePath tp : checkedPaths) {
                DefaultMutableTreeNode lastPathComponent =
                        (DefaultMutableTreeNode) tp.getLastPathComponent();
                Object userObject = lastPathComponent.getUserObject();
                if (userObject instanceof Measurement) {
                    list.add((Measurement) userObject);
                }
            }
            return list;
        }

        /**
         * Each checked measurement becomes a BreezeFolder import of its folder, which
         * PPImportHelper handles by copying the folder rather than single raw files.
         */
        public List<ImportFile> getSelectedFiles() {
            var files = new ArrayList<ImportFile>();
            for (var measurement : getSelectedMeasurements()) {
                files.add(new ImportFile(measurement.getFolder(), ImportFile.ImportType.BreezeFolder));
            }
            return files;
        }
    }
}
