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
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import lombok.Generated;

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
    private final FileChooserPanel fileSelectionPanel;
    private final BreezeTabbedPanel tabbedPanel;

    private List<PPImportDataHelper.ImportFile> files;
    private static File cachedPath;
    private TreeImportPanel treeImportPanel;

    public PPImportDataTabbedPanel(EntryMainPanel entryMainPanel, BreezeMainPanel frame) {
        super(entryMainPanel);
        setLayout(new GridBagLayout());

        fileSelectionPanel = new FileChooserPanel(frame, "Select files to import. Use Shift or Ctrl + click to multi select. Click Next to continue.", false);
        fileSelectionPanel.addDataFileFilters(FileChooserPanel.FilterType.IMAGE);
        fileSelectionPanel.addAllSupported();
        fileSelectionPanel.setMultiSelectionEnabled(true);
        fileSelectionPanel.setCurrentDirectory(getCachedOrDefaultImportDirectory());

        tabbedPanel = new BreezeTabbedPanel();
        tabbedPanel.addTab("Image files", fileSelectionPanel);
        if (BreezeFrame.isStudyImportFeature()) {
            tabbedPanel.addTab("Measurements (Beta)", treeImportPanel = new TreeImportPanel(entryMainPanel));
        }
        tabbedPanel.setTabPlacement(SwingConstants.BOTTOM);

        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        add(tabbedPanel, c);
    }

    @Override
    public WizardStep.LeaveResult checkValidContent(WizardStep.WizardControlCallback callback) {
        if (tabbedPanel.getSelectedIndex() == 0) {
            return fileSelectionPanel.checkValidContent(callback);
        }
        else {
            return treeImportPanel.checkValidContent();
        }
    }

    private File getCachedOrDefaultImportDirectory() {
        if (cachedPath == null || !cachedPath.exists()) {
            cachedPath = WorkspaceManager.getInstance().getWorkspace().getPath().toFile();
        }
        return cachedPath;
    }

    public List<PPImportDataHelper.ImportFile> getSelectedFiles() {
        if (files == null) {
            if (tabbedPanel.getSelectedIndex() == 0) {
                cachedPath = fileSelectionPanel.getCurrentDirectory();
                files = PPImportDataHelper.getImportFiles(fileSelectionPanel.getSelectedFiles());
            }
            else {
                files = treeImportPanel.getSelectedFiles();
            }
        }
        return files;
    }

    public File getCurrentDirectory() {
        if (tabbedPanel.getSelectedIndex() == 0) {
            return fileSelectionPanel.getCurrentDirectory();
        }
        else {
            return treeImportPanel.getCurrentDirectory();
        }
    }

    public File getSelectedFile() {
        if (tabbedPanel.getSelectedIndex() == 0) {
            return fileSelectionPanel.getSelectedFile();
        }
        else {
            return treeImportPanel.getSelectedFile();
        }
    }

    @Override
    public String getType() {
        return "TabbedPane";
    }

    @Override
    public void showEntry(Object entry, Object projectioName) {
        files = null;
    }

    private static class TreeImportPanel extends JPanel {
        private final EntryMainPanel mainPanel;
        private final BreezeCheckedTree tree;

        public TreeImportPanel(EntryMainPanel mainPanel) {
            this.mainPanel = mainPanel;
            BreezeTheme theme = BreezeTheme.getInstance();
            setBackground(theme.getPanelBackground());

            setLayout(new GridBagLayout());
            GridBagConstraints c;
            BreezeLabel titleLabel = new BreezeLabel("Select measurement(s) to import and press Next.");
            titleLabel.setFont(new Font("Tahoma", Font.PLAIN, 18));
            c = new GridBagConstraints();
            c.gridy = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(20, 20, 0, 0);
            this.add(titleLabel, c);

            tree = new BreezeCheckedTree();
            tree.setBackground(theme.getPanelBackground());

            DefaultMutableTreeNode root = new DefaultMutableTreeNode();
            for (BasicWorkflow workflow : getWorkflows(mainPanel)) {
                addRecursive(root, (Workflow)workflow);
            }
            tree.setModel(new DefaultTreeModel(root));
            tree.expandAll();

            c = new GridBagConstraints();
            c.gridy = 2;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1;
            c.weighty = 1;
            c.insets = new Insets(20, 20, 0, 0);
            this.add(tree, c);
        }

        private List<BasicWorkflow> getWorkflows(EntryMainPanel mainPanel) {
            EntryMainSwitchPanel switchPanel = (EntryMainSwitchPanel)mainPanel;
            Workflow studyContext = switchPanel.getStudyContext();
            BreezeType pageType = mainPanel.getPageType();

            BreezeMasterCache cache = BreezeMasterCache.getInstance();
            if (pageType.equals(BreezeType.Project)) {
                return cache.getWorkflowList().filter(new BreezeFilter.AnalyseStudy(studyContext));
            }
            else {
                return Collections.singletonList(studyContext);
            }
        }

        public WizardStep.LeaveResult checkValidContent() {
            if (getSelectedMeasurements().isEmpty()) {
                BreezeOptionDialog.showDialog(mainPanel,
                        AbstractBreezeDialog.MessageType.INFORMATION_OPTION
                                .createConfig()
                                .setTitle("No measurements(s) selected")
                                .setText("At least one measurement must be selected")
                );
                return WizardStep.LeaveResult.Failed;
            }
            else {
                return WizardStep.LeaveResult.Ok;
            }
        }

        private void addRecursive(DefaultMutableTreeNode parentNode, ObjectWithChildren node) {
            DefaultMutableTreeNode child = new DefaultMutableTreeNode(node);
            parentNode.add(child);
            if (!(node instanceof Measurement)) {
                for (Object subChild : node.getChildList()) {
                    addRecursive(child, (ObjectWithChildren) subChild);
                }
            }
        }

        public File getSelectedFile() {
            List<Measurement> measurements = getSelectedMeasurements();
            if (!measurements.isEmpty()) {
                return measurements.getFirst().rawFile().file();
            }
            else {
                return null;
            }
        }

        public File getCurrentDirectory() {
            List<Measurement> measurements = getSelectedMeasurements();
            if (!measurements.isEmpty()) {
                return measurements.getFirst().getFolder();
            }
            else {
                return null;
            }
        }

        public List<Measurement> getSelectedMeasurements() {
            List<Measurement> measurements = new ArrayList<>();
            for (TreePath selectedPath : tree.getCheckedPaths()) {
                Object lastPathNode = ((DefaultMutableTreeNode) selectedPath.getLastPathComponent()).getUserObject();
                if (lastPathNode instanceof Measurement) {
                    measurements.add((Measurement) lastPathNode);
                }
            }
            return measurements;
        }

        public List<PPImportDataHelper.ImportFile> getSelectedFiles() {
            List<PPImportDataHelper.ImportFile> files = new ArrayList<>();

            for (Measurement measurement : getSelectedMeasurements()) {
                files.add(new PPImportDataHelper.ImportFile(measurement.getFolder(), PPImportDataHelper.ImportType.BreezeFolder));
            }

            return files;
        }
    }

    @Generated
    public FileChooserPanel getFileSelectionPanel() {
        return this.fileSelectionPanel;
    }
}
