/*
 * Displays a workflow's analysis function tree as an interactive graph and lets a user with
 * tree-editing access change it: add, duplicate, move, reorder, enable or disable, merge and
 * delete nodes, and edit the selected node's function, alias, parameters and output in a side
 * settings panel. Mouse handlers on the graph control and the toolbar or context-menu buttons
 * change the tree, then most of them go through selectGraphAndSaveWorkflow, which stores the new
 * selection, rebuilds the graph and settings panel, and saves the workflow. showEntry sets the
 * workflow that every edit action reads. selectedTreeNode is the shared primary selection; it
 * drives button enabling, the settings panel contents and which vertex is highlighted after each
 * redraw.
 */
package se.telsatia.breeze.frontend.main.play;

import com.mxgraph.model.mxCell;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.view.mxGraph;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationPort;
import se.telsatia.breeze.common.entry.tree.evaluatetree.impl.NoneEvaluate;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionHelper;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeList;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeListMap;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.realtime.descriptor.SegmentationLabelDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.AddParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.segmentation.spatial.ManualSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.spatial.OnnxSegmentation;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.entry.workflow.WorkflowMergeHandler;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.Toast;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanelInterface;
import se.telsatia.breeze.frontend.common.entry.OpenEntryProgressAction;
import se.telsatia.breeze.frontend.common.graphcollection.FunctionTreePanel;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.WaitCursor;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.BreezeUserManager;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.main.model.ModelMainPanel;
import se.telsatia.breeze.frontend.main.play.edit.EditDescriptorHelper;
import se.telsatia.breeze.frontend.main.play.edit.EditDescriptorPanel;
import se.telsatia.breeze.frontend.main.play.edit.FunctionPropertyPanel;
import se.telsatia.breeze.frontend.main.record.edit.common.AbstractEditEntryMainPanel;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.error.ErrorHandler;

/**
 * View panel that places the function graph in row 1 and the graph toolbar in row 2, and supplies
 * its edit buttons to the main panel's right-hand toolbar through addComponent.
 */
public class GraphOverviewPanel extends AbstractViewPanel {
    /**
     * Graph view of the workflow's function trees; updateGraph clears it and refills it from the
     * workflow's context holder on every redraw, so vertices never outlive a redraw.
     */
    private final FunctionTreePanel graphManager;
    private final GraphSettingsPanel graphSettingsPanel;

    /**
     * Last entry passed to showEntry; it is compared by identity there to decide whether the
     * selection must be reset to a default node.
     */
    private Object entry;
    private Workflow workflow;
    /**
     * Primary selected node, or null when nothing is selected; updateGraph re-highlights its
     * vertex and updateButtons uses it to gate every action.
     */
    private FunctionTreeNode selectedTreeNode;

    /**
     * Non-null while in "Move to" mode: the next left click on a node reparents this node there,
     * and updateGraph hides the add shape while it is set.
     */
    private FunctionTreeNode moveTreeNode;
    private final BreezeButton duplicateButton;
    private final BreezeButton addSubNodeButton;
    private final BreezeButton levelUpButton;
    private final BreezeButton levelDownButton;
    private final BreezeButton upButton;
    private final BreezeButton downButton;
    private final BreezeButton openButton;
    private final JComponent applyChangesButton;

    private final BreezeButton enableDisableButton;
    private final BreezeButton deleteButton;
    private final BreezeCheckBox transformationCheckBox;
    /**
     * While true, mousePressed leaves the current selection and add shape untouched; mouseReleased
     * and addNewFunction reset it to false.
     */
    private boolean addingChild = false;
    /**
     * Shown only in the right-click menu, never in the toolbar built by addComponent, and only
     * when isManualSegmentationOnly accepts the selection.
     */
    private BreezeButton mergeButton;

    public GraphOverviewPanel(EntryMainPanel mainPanel, Object entry) {
        super(mainPanel);

        BreezeTheme theme = BreezeTheme.getInstance();
        setBackground(theme.getPanelBackground());
        setLayout(new GridBagLayout());

        graphManager = new FunctionTreePanel(true, true);
        graphManager.setEnabled(false);
        graphManager.setBackground(theme.getPanelBackground());

        // The graph row gets all spare space in both directions (weight 1.0, fill BOTH); the
        // toolbar row below keeps its preferred size.
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 1;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0d;
        c.weighty = 1.0d;
        add(graphManager, c);

        c = new GridBagConstraints();
        c.gridy = 2;
        add(new FunctionTreePanel.FunctionTreeToolbar(graphManager), c);

        // The settings panel is always created so the update calls further down never see null,
        // but it is attached to the right side only for users with AnalyseTree access.
        graphSettingsPanel = new GraphSettingsPanel(this, Workflow.getWorkflow(entry));
        if (BreezeUserManager.hasAccess(BreezeUserManager.AccessRight.AnalyseTree)) {
            setRightSettingsPanel(graphSettingsPanel);
        }

        mxGraphComponent graphComponent = graphManager.getGraphComponent();
        BreezeScrollPane.initialize(graphComponent);
        graphComponent.setPageBackgroundColor(theme.getPanelBackground());
        graphComponent.getViewport().setBackground(theme.getPanelBackground());
        graphComponent.setBorder(BorderFactory.createEmptyBorder());
        // The button fields used in these handlers are assigned further down in this constructor;
        // they are read only when a mouse event arrives, not when the listener is registered.
        graphComponent.getGraphControl().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Consuming the release and clearing addingChild ends any add-child gesture, so
                // the next press selects normally again.
                e.consume();
                addingChild = false;
            }

            @Override
            public void mousePressed(MouseEvent e) {
                super.mousePressed(e);
                // The cell under the pointer may be null (empty canvas), a FunctionTreeNode, or an
                // AddNewFunction marker drawn by addAddShape.
                mxCell selectCell = (mxCell) graphComponent.getCellAt(e.getX(), e.getY());
                if (SwingUtilities.isLeftMouseButton(e)) {
                    // In move mode a left click picks the new parent; clicking a node reparents
                    // moveTreeNode under it, or under its default port when it is a segmentation
                    // node.
                    if (moveTreeNode != null) {
                        if (selectCell != null &&
                                selectCell.getValue() instanceof FunctionTreeNode node) {
                            if (!moveTreeNode.isChildTo(node)) {
                                EditDescriptorHelper.changeParent(moveTreeNode, SegmentationNode.getNodeOrDefaultPort(node));
                                selectGraphAndSaveWorkflow(moveTreeNode);
                                // Points selectCell at the moved node's new vertex so the
                                // selection block below selects the moved node rather than the
                                // target it was dropped on.
                                selectCell = (mxCell) graphManager.getVertexFromObject(moveTreeNode);
                            } else {
                                ToastHandler.getInstance().showToast("Cannot move to child node", Toast.IconType.Warning);
                            }
                        }
                        // Move mode ends on any left click, including a click on empty canvas or
                        // on a refused target, so it cannot stay active after one attempt.
                        moveTreeNode = null;
                    } else if (selectCell != null &&
                            selectCell.getValue() instanceof FunctionTreePanel.AddNewFunction) {
                        // Clicking the "add" marker opens the add-function dialog for the node
                        // that marker belongs to.
                        addNewFunction(mainPanel, ((FunctionTreePanel.AddNewFunction) selectCell.getValue()).getNode());
                    }
                }
                // Selection changes on every left click, but a right click on an already selected
                // cell keeps the current (possibly multi-node) selection so the context menu acts
                // on all of it.
                if (SwingUtilities.isLeftMouseButton(e) || !graphComponent.getGraph().isCellSelected(selectCell)) {
                    if (!addingChild) {
                        if (selectCell != null && FunctionTreePanel.supportSelection(selectCell.getValue())) {
                            FunctionTreeNode treeNode = (FunctionTreeNode) selectCell.getValue();
                            selectedTreeNode = treeNode;
                            graphComponent.selectCellForEvent(selectCell, e);
                        } else {
                            graphComponent.getGraph().clearSelection();
                            selectedTreeNode = null;
                        }
                        // The add marker is drawn only for a single or empty selection, because
                        // adding a child needs one parent.
                        if (graphManager.getSelectedNodes().size() <= 1) {
                            graphManager.addAddShape(selectCell, selectedTreeNode);
                        }
                    }
                    // Settings panel and buttons are refreshed even when addingChild blocked the
                    // selection change, so they always match selectedTreeNode.
                    graphSettingsPanel.update(workflow, GraphOverviewPanel.this.entry, selectedTreeNode);
                    updateButtons();
                }

                // The context menu is rebuilt on each right click; each entry reuses a toolbar
                // button's action, so the menu and toolbar cannot drift apart.
                if (SwingUtilities.isRightMouseButton(e) && selectCell != null) {
                    if (FunctionTreePanel.supportSelection(selectCell.getValue())) {
                        FunctionTreeNode treeNode = (FunctionTreeNode) selectCell.getValue();
                        BreezeContextMenu breezeContextMenu = new BreezeContextMenu(getFrame(), Color.red);
                        // Merge is offered first and set apart by a separator, only when several
                        // manual segmentations with one shared parent are selected.
                        if (isManualSegmentationOnly(graphManager.getSelectedNodes())) {
                            addButtonToPopup(breezeContextMenu, mergeButton);
                            breezeContextMenu.addSeparator();
                        }
                        addButtonToPopup(breezeContextMenu, duplicateButton);
                        addButtonToPopup(breezeContextMenu, addSubNodeButton);
                        if (treeNode instanceof SegmentationNode node) {
                            // Sets the visualisation node's segmentation level and uid to this
                            // segmentation node, then switches the main panel to its "Table" tab.
                            breezeContextMenu.addButtonCloseClick("Show in table", () -> {
                                workflow.getVisualisationNode().setSegmentationLevel(SegmentationNode.getSegmentationLevel(node),
                                        node.getUid());
                                mainPanel.selectTab("Table");
                            });
                        }

                        // The root (no parent) and segmentation ports cannot be moved; for other
                        // nodes "Move to" only arms move mode, and the actual move happens on the
                        // next left click.
                        if (treeNode.getParent() != null && !(treeNode instanceof SegmentationPort)) {
                            breezeContextMenu.addButtonCloseClick("Move to", () -> {
                                moveTreeNode = treeNode;
                                updateGraph();
                                ToastHandler.getInstance().showToast("Select node to move to");
                            });
                        }
                        breezeContextMenu.addSeparator();
                        addButtonToPopup(breezeContextMenu, levelUpButton);
                        addButtonToPopup(breezeContextMenu, levelDownButton);
                        breezeContextMenu.addSeparator();
                        addButtonToPopup(breezeContextMenu, upButton);
                        addButtonToPopup(breezeContextMenu, downButton);
                        if (treeNode.getAnalyse() instanceof Analyse) {
                            breezeContextMenu.addSeparator();
                            addButtonToPopup(breezeContextMenu, openButton);
                        }
                        breezeContextMenu.addSeparator();
                        addButtonToPopup(breezeContextMenu, enableDisableButton);
                        breezeContextMenu.addSeparator();
                        addButtonToPopup(breezeContextMenu, deleteButton);
                        // The menu is added to the frame and positioned at the click only when
                        // resize reports it has something to show.
                        if (breezeContextMenu.resize()) {
                            getFrame().addPage(breezeContextMenu);
                            breezeContextMenu.setPositionLater(e);
                        }
                    }
                }
            }

            // True only when more than one node is selected and every one of them has a
            // ManualSegmentation function and the same parent object as the first. Example: two
            // manual segmentations under one port give true; a single selection, a mixed function,
            // or siblings under different parents give false.
            private boolean isManualSegmentationOnly(List<FunctionTreeNode> selectedNodes) {
                if (selectedNodes.size() > 1) {
                    FunctionTreeNode oneParent = selectedNodes.getFirst().getParent();
                    for (FunctionTreeNode node : selectedNodes) {
                        if (node.getFunction() instanceof ManualSegmentation &&
                                node.getParent() == oneParent) {
                            //ok
                        } else {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            }

            // Disabled buttons are left out, so the menu offers exactly the actions the toolbar
            // currently allows; the menu entry simply calls doClick.
            private void addButtonToPopup(BreezeContextMenu breezeContextMenu, BreezeButton button) {
                if (button.isEnabled()) {
                    breezeContextMenu.addButtonCloseClick(button.getDesc(), () -> button.doClick());
                }
            }

        });


        // Shows a hand cursor over cells that can be clicked (selectable nodes and add markers)
        // and the default cursor elsewhere.
        graphComponent.getGraphControl().addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                mxCell selectCell = (mxCell) graphComponent.getCellAt(e.getX(), e.getY());
                if (selectCell != null && (FunctionTreePanel.supportSelection(selectCell.getValue()) ||
                        selectCell.getValue() instanceof FunctionTreePanel.AddNewFunction)) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else {
                    setCursor(Cursor.getDefaultCursor());
                }
            }
        });

        // Toolbar
        duplicateButton = EntryMainHelper.createButton("functionDuplicate", "Duplicate", "material/content_copy", () -> {
            // Adds a clone of the selected node, made with clone(false), to the same parent and
            // selects the copy; the button is enabled only when isDuplicate() allows it, which
            // keeps this off the root.
            FunctionTreeNode newNode = selectedTreeNode.clone(false);
            selectedTreeNode.getParent().addChild(newNode);
            selectGraphAndSaveWorkflow(newNode);
        });
        mergeButton = EntryMainHelper.createButton("functionMerge", "Merge", "material/arrow_and_edge", () -> {
            merge(graphManager.getSelectedNodes());
        });

        addSubNodeButton = EntryMainHelper.createButton("functionAdd", "Add node", "material/add_circle", () -> {
            // Opens the add-function dialog with the selected node as the parent of the new node.
            addNewFunction(mainpanel, selectedTreeNode);
        });

        // Reparents every selected node to what EditDescriptorHelper.getParent returns for it; the
        // primary selection is kept and the workflow saved once after the loop.
        levelUpButton = EntryMainHelper.createButton("functionLevelUp", "Level up", "material/arrow_back", () -> {
            for (FunctionTreeNode node : graphManager.getSelectedNodes()) {
                EditDescriptorHelper.changeParent(node, EditDescriptorHelper.getParent(node));
            }
            selectGraphAndSaveWorkflow(selectedTreeNode);
        });
        levelDownButton = EntryMainHelper.createButton("functionLevelDown", "Level down", "material/arrow_forward", () -> {
            for (FunctionTreeNode node : graphManager.getSelectedNodes()) {
                EditDescriptorHelper.changeParent(node, EditDescriptorHelper.getNext(node));
            }
            selectGraphAndSaveWorkflow(selectedTreeNode);
        });

        // Swaps each selected node with its previous sibling; a node already at index 0 stays put.
        // Example: children [A,B,C] with B selected: index 1 swaps with index 0, giving [B,A,C].
        upButton = EntryMainHelper.createButton("functionUp", "Order up", "material/arrow_upward", () -> {
            for (FunctionTreeNode node : graphManager.getSelectedNodes()) {
                FunctionTreeNode parent = node.getParent();
                int index = parent.getChildIndex(node);
                int newNodeIndex = index - 1;
                if (index > 0) {
                    FunctionTreeNode clone = parent.getChild(newNodeIndex);
                    parent.getChildList().set(newNodeIndex, node);
                    parent.getChildList().set(index, clone);
                }
            }
            selectGraphAndSaveWorkflow(selectedTreeNode);
        });
        downButton = EntryMainHelper.createButton("functionDown", "Order down", "material/arrow_downward", () -> {
            List<FunctionTreeNode> selectedNodes = graphManager.getSelectedNodes();
            // Mirror of order up, walking the selection from its last element so the swaps are
            // done in reverse selection order. Example: children [A,B,C] with B selected: index 1
            // swaps with index 2, giving [A,C,B]; a node already last is left alone.
            for (int i = selectedNodes.size() - 1; i >= 0; i--) {
                FunctionTreeNode node = selectedNodes.get(i);
                FunctionTreeNode parent = node.getParent();
                int index = parent.getChildIndex(node);
                int exchangeNodeIndex = index + 1;
                if (exchangeNodeIndex < parent.getChildCount()) {
                    FunctionTreeNode child = parent.getChild(exchangeNodeIndex);
                    parent.getChildList().set(exchangeNodeIndex, node);
                    parent.getChildList().set(index, child);
                }
            }
            selectGraphAndSaveWorkflow(selectedTreeNode);
        });
        openButton = EntryMainHelper.createButton("Open", "material/file_open", () -> {
            // Opens the model wizard for the selected node's analysis inside a progress dialog;
            // nodes whose analysis is not an Analyse produce an information message instead of a
            // panel.
            BreezeProgressDialog.startProgress(getFrame(), new OpenEntryProgressAction(getFrame()) {
                @Override
                protected BreezeMainPanel createOpenPanel() {
                    BasicAnalyse analyse = selectedTreeNode.getAnalyse();
                    if (analyse instanceof Analyse) {
                        return ModelMainPanel.createModelWizard(getProgressManager(),
                                mainPanel, (Analyse) analyse, null);
                    } else {
                        throw new ErrorHandler.InformationMessageException("No available wizard for analyse : " + analyse);
                    }
                }
            }, "Opening...", 0);
        });
        // Applies the workflow to the measurements of the entries selected in the main panel.
        applyChangesButton = EntryMainHelper.createApplyButton(mainPanel, new ProgressAction() {
            @Override
            public void runAction() {
                try {
                    ApplyChanges.applyChanges(getProgressManager(), Measurement.getMeasurements(mainPanel.getSelectedEntries()));
                } catch (TcpManager.CommandErrorException e) {
                    // On a command error, selects the node whose id the error carries so the
                    // failing function is shown, then rethrows so the progress dialog still
                    // reports it.
                    selectedTreeNode = workflow.getAnalyseTree().getTreeNodeById(e.getFunctionId());
                    throw e;
                } finally {
                    // Runs whether or not applying failed, so the graph, settings panel and entry
                    // list always show the state after the attempt.
                    updateSettingsPanelAndGraph();
                    getMainPanel().repaintEntryList();
                }
            }

        });
        // Toggles all selected nodes to the opposite of the primary node's current state, not each
        // node's own state.
        enableDisableButton = EntryMainHelper.createButton("Enable", "material/toggle_on", () -> {
            List<FunctionTreeNode> nodes = graphManager.getSelectedNodes();
            if (!nodes.isEmpty()) {
                boolean enable = !selectedTreeNode.isEnabled();
                // Only disabling asks for confirmation, and only when a manual segmentation is
                // among the selection, since its sample objects are dropped once changes are
                // applied; with no selection the button does nothing.
                if (!enable && hasManualSegmentation(nodes)) {
                    BreezeOptionDialog.showDialog(mainPanel, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                            .setTitle("Confirm disable").setText(
                                    """
                                            Manual segmentation sample object will not be stored when disabled and apply changes has been made.

                                            Do you want to continue?""")
                            .setActionListener(e -> enableDisableNodes(nodes, enable)));
                } else {
                    enableDisableNodes(nodes, enable);
                }
            }
        });

        // Deletes every selected node after confirmation; it needs AnalyseTree access as well as a
        // non-empty selection, because the Delete key below can trigger it directly.
        deleteButton = EntryMainHelper.createButton("Delete", "material/delete", () -> {
            List<FunctionTreeNode> selectedNodes = graphManager.getSelectedNodes();
            if (!selectedNodes.isEmpty() &&
                    BreezeUserManager.hasAccess(BreezeUserManager.AccessRight.AnalyseTree)) {
                BreezeOptionDialog.showDialog(mainPanel, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                        .setTitle("Confirm delete")
                        .setIcon("material/delete")
                        .setText(AbstractEditEntryMainPanel.getDeleteText(selectedNodes))
                        .setActionListener((e) -> {
                            // WaitCursor is closed by try-with-resources, so the busy cursor ends
                            // even if a delete throws.
                            try (WaitCursor cursor = new WaitCursor()) {
                                for (FunctionTreeNode node : selectedNodes) {
                                    // The root has no parent and is skipped; other nodes are
                                    // deleted and then detached from their parent.
                                    if (node.getParent() != null) {
                                        node.delete();
                                        node.getParent().removeChild(node);
                                    }
                                }
                                // Clears the selection, since the deleted nodes can no longer be
                                // selected, then redraws and saves.
                                selectGraphAndSaveWorkflow(null);
                            }
                        })
                );
            }
        });
        // Toggles whether pretreatment nodes are included in the graph and redraws at once so the
        // change is visible.
        transformationCheckBox = new BreezeCheckBox("Show pretreatments", false,isSelected -> {
            graphManager.showTransformations(isSelected);
            updateGraph();
        });

        // Delete key is registered on the panel itself rather than on the button
        EntryMainHelper.registerKeyAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), deleteButton::doClick);
    }

    /**
     * Keeps the first selected segmentation and folds each other one into it: samples tagged with
     * the old segment's uid are retagged with the first one's uid across the workflow, then the
     * old node is deleted and detached. The casts rely on isManualSegmentationOnly having accepted
     * the selection. Example: merging S1,S2,S3 retags S2 and S3 samples as S1 and leaves only S1.
     */
    private void merge(List<FunctionTreeNode> selectedNodes) {
        SegmentationNode firstNode = (SegmentationNode) selectedNodes.getFirst();
        for (int i = 1; i < selectedNodes.size(); i++) {
            SegmentationNode oldSegment = (SegmentationNode) selectedNodes.get((i));
            WorkflowMergeHandler.forEverySample(workflow, samples -> {
                return updateSegmentation(samples, oldSegment.getUid(), firstNode.getUid());
            });
            oldSegment.delete();
            oldSegment.getParent().removeChild(oldSegment);
        }
        selectGraphAndSaveWorkflow(null);
    }

    /**
     * Walks the sample list depth-first, rewriting every sample whose segmentation hash id equals
     * oldUid, and returns true if any sample at any depth matched. Example: a parent sample with
     * uid "b" and a child with uid "b", merged into "a", both become "a" and the result is true.
     * The recursion continues after a match, so nested matches are never missed.
     */
    private static boolean updateSegmentation(List<BasicSample> list, String oldUid, String newUid) {
        boolean hasFound = false;
        for (BasicSample basicSample : list) {
            Sample sample = (Sample) basicSample;
            if (oldUid.equals(sample.getSegmentationHashId())) {
                sample.setSegmentationHashId(newUid);
                hasFound = true;
            }
            if (updateSegmentation(sample.getChildList(), oldUid, newUid)) {
                hasFound = true;
            }
        }
        return hasFound;
    }

    protected void addNewFunction(EntryMainPanelInterface panelInterface, FunctionTreeNode selectedNode) {
        // Segmentation nodes get their ports rebuilt from the workflow before insertion, so
        // addChild can attach under the default port; the new node then inherits the parent's
        // enabled flag.
        GraphHelper.addNewFunction(panelInterface, n -> {
            try (WaitCursor cursor = new WaitCursor()) {
                if (n instanceof SegmentationNode node) {
                    node.recreateSegmentationPorts(workflow);
                }
                addChild(selectedNode, n);
                n.setEnabled(selectedNode.isEnabled());
            }
        }, "Add node", null);
        // Cleared after the dialog call returns so later clicks change the selection again.
        addingChild = false;
    }

    /**
     * Applies the flag to each node and all its descendants; when enabling, it also enables every
     * ancestor up to the root so an enabled node never sits under a disabled one. Disabling leaves
     * ancestors as they are.
     */
    private void enableDisableNodes(List<FunctionTreeNode> selectedNodes, boolean enable) {
        for (FunctionTreeNode node : selectedNodes) {
            setEnableRecursive(node, enable);
            if (enable) {
                FunctionTreeNode parent = node.getParent();
                while (parent != null) {
                    parent.setEnabled(enable);
                    parent = parent.getParent();
                }
            }
        }
        selectGraphAndSaveWorkflow(selectedTreeNode);
    }

    /**
     * True as soon as any given node has a ManualSegmentation function; an empty list gives false.
     */
    private boolean hasManualSegmentation(List<FunctionTreeNode> nodes) {
        for (FunctionTreeNode node : nodes) {
            if (node.getFunction() instanceof ManualSegmentation) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the flag on the node and then, depth-first, on every descendant.
     */
    private static void setEnableRecursive(FunctionTreeNode node, boolean enable) {
        node.setEnabled(enable);
        for (FunctionTreeNode child : node.getChildList()) {
            setEnableRecursive(child, enable);
        }
    }

    /**
     * A segmentation parent never takes children directly; new nodes go under its default port.
     */
    private void addChild(FunctionTreeNode parentNode, FunctionTreeNode node) {
        if (parentNode instanceof SegmentationNode segmentationNode) {
            segmentationNode.getDefaultPort().addChild(node);
        } else {
            parentNode.addChild(node);
        }
        // A new ONNX segmentation gets two label descriptor children under its default port, the
        // first with the default output index and the second with output index 1; the casts rely
        // on an ONNX node being a SegmentationNode.
        if (node.getFunction() instanceof OnnxSegmentation) {
            FunctionTreeNode labelNode = FunctionHelper.createNew(new SegmentationLabelDescriptor.Info());
            ((SegmentationNode) node).getDefaultPort().addChild(labelNode);
            FunctionTreeNode avgSpectaNode = FunctionHelper.createNew(new SegmentationLabelDescriptor.Info());
            ((DescriptorTreeNode) avgSpectaNode).setIndex((short) 1);
            ((SegmentationNode) node).getDefaultPort().addChild(avgSpectaNode);
        }
        // Descriptor parameters are copied from the parent only after the node and any label
        // children are in the tree, then the new node is selected and the workflow saved.
        EditDescriptorHelper.copyDescriptorParametersFromParent(node);
        selectGraphAndSaveWorkflow(node);
    }

    /**
     * Redraws with the new selection first, then resets and saves the workflow, so the view is
     * already current when the save runs.
     */
    private void selectGraphAndSaveWorkflow(FunctionTreeNode node) {
        setSelectedAndUpdateGraph(node);
        EditDescriptorHelper.resetAndSaveWorkflow(
                getMainPanel(), workflow);
    }

    @Override
    public String getType() {
        return "GraphOverview";
    }

    @Override
    public boolean showRightSettingsPanel() {
        return true;
    }

    /**
     * Right-toolbar order: duplicate and add, level moves, order moves, open and apply, enable
     * toggle, delete, then the pretreatment checkbox, with vertical separators between groups.
     */
    @Override
    public void addComponent(BreezeMainPanel mainPanel) {
        super.addComponent(mainPanel);
        mainPanel.addRightButton(duplicateButton);
        mainPanel.addRightButton(addSubNodeButton);
        mainPanel.addRightButton(new BreezeSeparator.Vertical());
        mainPanel.addRightButton(levelUpButton);
        mainPanel.addRightButton(levelDownButton);
        mainPanel.addRightButton(new BreezeSeparator.Vertical());
        mainPanel.addRightButton(upButton);
        mainPanel.addRightButton(downButton);
        mainPanel.addRightButton(new BreezeSeparator.Vertical());
        mainPanel.addRightButton(openButton);
        mainPanel.addRightButton(applyChangesButton);
        mainPanel.addRightButton(new BreezeSeparator.Vertical());
        mainPanel.addRightButton(enableDisableButton);
        mainPanel.addRightButton(new BreezeSeparator.Vertical());
        mainPanel.addRightButton(deleteButton);
        mainPanel.addRightButton(new BreezeSeparator.Vertical());
        mainPanel.addRightButton(transformationCheckBox);
    }

    @Override
    public void showEntry(Object entry, Object context) {
        // The workflow is always re-read, but the selection is reset only when a different entry
        // object arrives, so re-showing the same entry keeps what the user picked.
        workflow = Workflow.getWorkflow(entry);
        if (this.entry != entry) {
            this.entry = entry;
            if (workflow != null) {
                FunctionTreeNode root = workflow.getRoot();
                // Default selection is the next segmentation node found from the root, falling
                // back to the root itself when there is none.
                SegmentationNode node = SegmentationNode.getNextSegmentationNode(root);
                if (node != null) {
                    selectedTreeNode = node;
                } else {
                    selectedTreeNode = root;
                }
            } else {
                selectedTreeNode = null;
            }
        }
        // The graph manager gets the workflow before the redraw, which may be null when the entry
        // has no workflow.
        graphManager.setWorkflow(workflow);
        updateSettingsPanelAndGraph();
    }

    /**
     * Sets the primary selection and refreshes both the settings panel and graph without saving.
     */
    private void setSelectedAndUpdateGraph(FunctionTreeNode node) {
        selectedTreeNode = node;
        updateSettingsPanelAndGraph();
    }

    /**
     * Updates the settings panel before the graph so both reflect the same selectedTreeNode.
     */
    public void updateSettingsPanelAndGraph() {
        graphSettingsPanel.update(workflow, entry, selectedTreeNode);
        updateGraph();
    }


    /**
     * Rebuilds the whole graph: clears it, adds each function tree from the context holder, lays
     * it out, highlights the selected node's vertex and, outside move mode and with access, draws
     * the add marker. With no workflow the graph stays empty, but buttons are still updated.
     */
    private void updateGraph() {
        graphManager.clear();
        if (workflow != null) {
            FunctionTreeListMap contextHolder = workflow.getContextHolder();
            if (contextHolder != null) {
                List<FunctionTreeList> graphList = contextHolder.getFunctionGraphs();
                for (FunctionTreeList graph : graphList) {
                    graphManager.addFunctionTree(graph);
                }
                graphManager.updateGraph();
            }
            if (selectedTreeNode != null) {
                // The selected node may have no vertex (for example a hidden pretreatment), in
                // which case nothing is highlighted.
                Object vertex = graphManager.getVertexFromObject(selectedTreeNode);
                if (vertex != null) {
                    mxGraph graph = graphManager.getGraphComponent().getGraph();
                    graph.getSelectionModel().addCell(vertex);
                }
            }
            if (moveTreeNode == null) {
                if (BreezeUserManager.hasAccess(BreezeUserManager.AccessRight.AnalyseTree)) {
                    graphManager.addAddShape(selectedTreeNode);
                }
            }
        }
        updateButtons();
        graphManager.repaint();
    }

    /**
     * Every edit button needs AnalyseTree access and a selected node; add needs isManualAdd, open
     * needs an Analyse, and the rest need isDuplicate.
     */
    private void updateButtons() {
        boolean hasAccess = BreezeUserManager.hasAccess(BreezeUserManager.AccessRight.AnalyseTree);
        addSubNodeButton.setEnabled(hasAccess && selectedTreeNode != null && selectedTreeNode.isManualAdd());
        duplicateButton.setEnabled(hasAccess && selectedTreeNode != null && selectedTreeNode.isDuplicate());
        levelUpButton.setEnabled(hasAccess && selectedTreeNode != null && selectedTreeNode.isDuplicate());
        levelDownButton.setEnabled(hasAccess && selectedTreeNode != null && selectedTreeNode.isDuplicate());
        upButton.setEnabled(hasAccess && selectedTreeNode != null && selectedTreeNode.isDuplicate());
        downButton.setEnabled(hasAccess && selectedTreeNode != null && selectedTreeNode.isDuplicate());
        openButton.setEnabled(hasAccess && selectedTreeNode != null && selectedTreeNode.getAnalyseCatchError() instanceof Analyse);
        // The toggle's label and icon show the action the primary node's state allows: an enabled
        // node shows "Disable", a disabled one "Enable".
        if (selectedTreeNode != null) {
            enableDisableButton.setDesc(selectedTreeNode.isEnabled() ? "Disable" : "Enable");
            enableDisableButton.setResourceIcon("material/" + (selectedTreeNode.isEnabled() ? "toggle_on" : "toggle_off"));
            enableDisableButton.setEnabled(hasAccess && selectedTreeNode.isDuplicate());
        } else {
            enableDisableButton.setDesc("Disable");
            enableDisableButton.setResourceIcon("toggle_on");
            enableDisableButton.setEnabled(false);
        }
        deleteButton.setEnabled(hasAccess && selectedTreeNode != null && selectedTreeNode.isDuplicate());

    }

    /**
     * Side settings panel for the selected node: a "Method" section with help, edit-function and
     * alias controls, and a "Parameters" section rebuilt for each node. Edits are written to the
     * node at once and saved through the owning GraphOverviewPanel.
     */
    public static class GraphSettingsPanel extends DefaultSettingsPanel {
        private final SectionCollapsePanel parametersSection;
        private final GraphOverviewPanel graphPanel;
        private final BreezeInputField aliasTextField = new BreezeInputField("Alias", "", "");
        private final BreezeComboBoxInputField<String> outputComboBox =
                new BreezeComboBoxInputField<>("Output", "", BreezeInputFieldHelper.Format.TwoRows);
        private final BreezeButton helpButton;
        private final GraphHelper.EditFunctionButton editFunctionButton;
        private Workflow workflow;
        private final SectionCollapsePanel generalSection;
        private FunctionTreeNode functionNode;
        /**
         * True while update fills the fields, so the output combo listener ignores changes caused
         * by the code rather than the user.
         */
        private boolean settingdata = false;
        private Object entry;

        public GraphSettingsPanel(GraphOverviewPanel graphPanel, Workflow workflow) {
            super(300, false);
            this.graphPanel = graphPanel;
            this.workflow = workflow;

            generalSection = addCollapseSection("Method", false);

            // Opens online help for the selected node's function info, or with null when no node
            // is selected.
            helpButton = EntryMainHelper.createButton("", "help", () -> {
                AbstractBreezeFunctionInfo.showHelpOnline(functionNode != null ? functionNode.getFunction().getInfo() : null);
            });
            GridBagConstraints constraint = GridBagHelper.createWithWeigthX1(0, new Insets(0, 10, 0, 10));
            constraint.fill = GridBagConstraints.NONE;
            constraint.anchor = GridBagConstraints.EAST;
            generalSection.add(helpButton, constraint);
            editFunctionButton = new GraphHelper.EditFunctionButton("Edit", () -> {
                // Replaces the current node with the node built in the edit dialog, keeps that
                // node as the panel's node and rebuilds its parameters; segmentation nodes get
                // their ports recreated before the graph is reselected and the workflow saved.
                GraphHelper.addNewFunction(graphPanel.getMainPanel(), node -> {
                    replaceFunctionTreeNode(node.getFunction(), functionNode, node);
                    functionNode = node;
                    updateParameterSection(null);
                    if (functionNode instanceof SegmentationNode sNode) {
                        sNode.recreateSegmentationPorts(this.workflow);
                    }
                    graphPanel.selectGraphAndSaveWorkflow(node);
                }, "Edit node", functionNode.getFunction().getInfo().toString());

            });
            generalSection.addComponentHorizontal(editFunctionButton);

            // An empty alias is stored as null so the node falls back to its default label; each
            // change saves the workflow and redraws.
            aliasTextField.addChangeListener(e -> {
                String text = aliasTextField.getValue();
                functionNode.setAlias(!text.isEmpty() ? text : null);
                EditDescriptorHelper.resetAndSaveWorkflow(
                        graphPanel.getMainPanel(), this.workflow);
                graphPanel.updateSettingsPanelAndGraph();
            });
            aliasTextField.setName("alias");
            generalSection.addComponentHorizontal(aliasTextField);

            parametersSection = addCollapseSection("Parameters", false);

            this.outputComboBox.setRenderer(new EditDescriptorPanel.DescriptorListCellRenderer());
            // Writes the chosen output index to a descriptor node only when the user changed it;
            // equal indexes cause no save or redraw.
            this.outputComboBox.setChangedListener(e -> {
                if (!settingdata) {
                    if (functionNode instanceof DescriptorTreeNode) {
                        DescriptorTreeNode descriptorNode = (DescriptorTreeNode) functionNode;
                        short index = (short) this.outputComboBox.getSelectedIndex();
                        if (descriptorNode.getIndex() != index) {
                            descriptorNode.setIndex(index);
                            EditDescriptorHelper.resetAndSaveWorkflow(
                                    graphPanel.getMainPanel(), this.workflow);
                            graphPanel.updateGraph();
                        }
                    }
                }
            });

            // Re-runs update with the stored workflow, entry and node on every resize, which
            // rebuilds the parameter section for the new width.
            this.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    update(GraphSettingsPanel.this.workflow, GraphSettingsPanel.this.entry, GraphSettingsPanel.this.functionNode);
                }
            });
        }

        /**
         * Moves a function onto a new node and swaps it into the old node's place in the tree. An
         * old add-function first clears what it supported on the old node; a manual segmentation
         * replacing a segmentation node keeps the old uid, so samples tagged with it stay linked;
         * descriptor parameters are then copied from the new parent.
         */
        public static void replaceFunctionTreeNode(AbstractBreezeFunction function, FunctionTreeNode oldNode, FunctionTreeNode newNode) {
            if (oldNode.getFunction() instanceof AddParameter.AddFunctionInterface) {
                ((AddParameter.AddFunctionInterface) oldNode.getFunction()).clearSupported(oldNode);
            }
            newNode.setFunction(function);
            if (oldNode instanceof SegmentationNode &&
                    newNode.getFunction() instanceof ManualSegmentation) {
                ((FunctionTreeNodeWithId) newNode).setUid(((FunctionTreeNodeWithId) oldNode).getUid());
            }
            oldNode.replaceWith(newNode);
            EditDescriptorHelper.copyDescriptorParametersFromParent(newNode);
        }

        /**
         * Stores the workflow, entry and node used by every listener, then refills the alias field
         * and parameter section; a null node empties the alias and the parameter section.
         */
        public void update(Workflow workflow, Object entry, FunctionTreeNode node) {
            this.workflow = workflow;
            this.entry = entry;
            this.functionNode = node;

            editFunctionButton.setNode(functionNode);

            settingdata = true;
            if (functionNode != null) {
                aliasTextField.setText(functionNode.getAlias() != null ? functionNode.getAlias() : "");
            } else {
                aliasTextField.setText("");
            }
            // The alias field is hidden for no node or a NoneEvaluate function, as decided by
            // canChangeAlias.
            aliasTextField.setVisible(canChangeAlias(functionNode));

            updateParameterSection(null);

            settingdata = false;
        }

        /**
         * Rebuilds the parameter section from scratch for the current node; focusedParamer names
         * the parameter to focus in the rebuilt panel, or null for none.
         */
        private void updateParameterSection(FunctionParameter focusedParamer) {
            parametersSection.clear();

            if (functionNode != null) {
                FunctionPropertyPanel functionPanel = new FunctionPropertyPanel(graphPanel.getFrame(), workflow, entry,
                        functionNode, (p, changed) -> {
                    workflow.setApplyChangesNeededOnAllMeasurements();
                    graphPanel.getMainPanel().repaintEntryList();
                    if (changed) {
                        updateParameterSection(p);
                    }
                    graphPanel.updateGraph();
                    workflow.save();
                    ToastHandler.getInstance().showToast(BreezeFrame.getInstance(), "Parameter saved");
                }, BreezeInputFieldHelper.Format.TwoRows, focusedParamer);
                parametersSection.addComponentHorizontal(functionPanel);
                // A panel that adjusted values while being built is saved at once, except for a
                // fresh node.
                if (functionPanel.hasChanged() && !functionNode.isFresh()) {
                    EditDescriptorHelper.resetAndSaveWorkflow(
                            graphPanel.getMainPanel(), workflow);
                    functionPanel.showToasterOnChanged();
                }
                AbstractBreezeFunction function = functionNode.getFunction();
                // Item listeners are detached while the combo is refilled, so adding items does
                // not fire output changes, and are reattached afterwards.
                ItemListener[] removedItemListeners = outputComboBox.removeAllItemListeners();
                this.outputComboBox.removeAllItems();
                for (String name : function.getOutputList()) {
                    this.outputComboBox.addItem(name);
                }
                outputComboBox.addItemListeners(removedItemListeners);
                // The output selector appears only for functions with more than one output that
                // choose to show them; a descriptor node preselects the output for its current
                // index.
                if (this.outputComboBox.getItemCount() > 1 && function.showOutputs()) {
                    if (functionNode instanceof DescriptorTreeNode) {
                        DescriptorTreeNode descNode = (DescriptorTreeNode) functionNode;
                        this.outputComboBox.setSelectedItem(function.getOutputString(descNode.getIndex()));
                    }
                    parametersSection.addComponentHorizontal(this.outputComboBox);
                }
            }

            // hideIfEmpty hides the section when nothing was added, such as when no node is
            // selected.
            parametersSection.update();
            parametersSection.hideIfEmpty();
        }

        /**
         * False for a null node or a NoneEvaluate function; every other node may take an alias.
         */
        private static boolean canChangeAlias(FunctionTreeNode functionTreeNode) {
            return functionTreeNode != null &&
                    !(functionTreeNode.getFunction() instanceof NoneEvaluate);
        }
    }

}
