/*
 * Shows a workflow's function tree as an editable graph, with a side panel for the parameters of
 * the chosen node. Mouse listeners on the graph control pick the node, open a context menu, or
 * finish a pending "Move to". Toolbar buttons change the tree through the selection: duplicate,
 * add, reparent, reorder, enable or disable, delete, merge. Almost every edit ends in
 * selectGraphAndSaveWorkflow, which redraws the graph, keeps the selection and then resets and
 * saves the workflow. GraphSettingsPanel is rebuilt through update whenever the selection changes,
 * and calls back into this panel to save and redraw.
 */
package se.telsatia.breeze.frontend.main.play;

import com.mxgraph.model.mxCell;
import com.mxgraph.swing.mxGraphComponent;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.List;

import javax.swing.BorderFactory;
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

public class GraphOverviewPanel extends AbstractViewPanel {
    /**
     * Draws the function graphs and tracks multi-selection; getSelectedNodes on it drives every
     * toolbar action.
     */
    private final FunctionTreePanel graphManager;
    private final GraphSettingsPanel graphSettingsPanel;
    private Object entry;
    private Workflow workflow;
    /**
     * Node the settings panel and button states follow; null when nothing selectable is picked.
     */
    private FunctionTreeNode selectedTreeNode;
    /**
     * Set by the context menu "Move to" entry; while it is non-null the next left click picks the
     * new parent and the add shape is not drawn.
     */
    private FunctionTreeNode moveTreeNode;
    private final BreezeButton duplicateButton;
    private final BreezeButton addSubNodeButton;
    private final BreezeButton levelUpButton;
    private final BreezeButton levelDownButton;
    private final BreezeButton upButton;
    private final BreezeButton downButton;
    private final BreezeButton openButton;
    private final BreezeButton applyChangesButton;
    private final BreezeButton enableDisableButton;
    private final BreezeButton deleteButton;
    private final BreezeCheckBox transformationCheckBox;
    /**
     * Reset on mouse release and after addNewFunction; while true, a click does not change the
     * selection.
     */
    private boolean addingChild = false;
    private BreezeButton mergeButton;

    /**
     * Constructor
     */
    public GraphOverviewPanel(EntryMainPanel mainPanel, Object inEntry) {
        super(mainPanel);

        BreezeTheme theme = BreezeTheme.getInstance();

        setBackground(theme.getPanelBackground());
        setLayout(new GridBagLayout());

        graphManager = new FunctionTreePanel(true, true);
        graphManager.setEnabled(false);
        graphManager.setBackground(theme.getPanelBackground());
        GridBagConstraints graphConstraints = new GridBagConstraints();
        // Graph sits in row 1 and takes all spare space; the toolbar in row 2 keeps its preferred
        // size.
        graphConstraints.gridy = 1;
        graphConstraints.fill = GridBagConstraints.BOTH;
        graphConstraints.weightx = 1.0d;
        graphConstraints.weighty = 1.0d;
        add(graphManager, graphConstraints);

        GridBagConstraints toolbarConstraints = new GridBagConstraints();
        toolbarConstraints.gridy = 2;
        add(new FunctionTreePanel.FunctionTreeToolbar(graphManager), toolbarConstraints);

        // The settings panel gets this panel before any button below exists; it only calls back on
        // user events, which come after construction.
        graphSettingsPanel = new GraphSettingsPanel(this, Workflow.getWorkflow(inEntry));
        setRightSettingsPanel(graphSettingsPanel);

        mxGraphComponent graphComponent = graphManager.getGraphComponent();
        BreezeScrollPane.setTheme(graphComponent);
        graphComponent.setPageBackgroundColor(theme.getPanelBackground());
        graphComponent.getViewport().setBackground(theme.getPanelBackground());
        graphComponent.setBorder(BorderFactory.createEmptyBorder());

        graphComponent.getGraphControl().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Consumed so the graph component's own release handling does not act on the
                // click.
                e.consume();
                addingChild = false;
            }

            @Override
            public void mousePressed(MouseEvent e) {
                super.mousePressed(e);
                // Null when the press is on empty canvas, which the branches below treat as "no
                // node".
                mxCell vertex = (mxCell) graphComponent.getCellAt(e.getX(), e.getY());

                if (SwingUtilities.isLeftMouseButton(e)) {
                    // A pending move takes priority over the add shape; the move mode is cleared
                    // after one left click even if it missed a node.
                    if (moveTreeNode != null) {
                        if (vertex != null && vertex.getValue() instanceof FunctionTreeNode) {
                            FunctionTreeNode moveToNode = (FunctionTreeNode) vertex.getValue();
                            // Moving a node under one of its own descendants would create a cycle,
                            // so that target is refused with a warning.
                            if (!moveTreeNode.isChildTo(moveToNode)) {
                                // A segmentation target receives the node on its default port, as
                                // plain addChild does for new nodes.
                                EditDescriptorHelper.changeParent(moveTreeNode, SegmentationNode.getNodeOrDefaultPort(moveToNode));
                                selectGraphAndSaveWorkflow(moveTreeNode);
                                // The redraw rebuilds all vertices, so the vertex is looked up
                                // again for the selection step below.
                                vertex = (mxCell) graphManager.getVertexFromObject(moveTreeNode);
                            } else {
                                ToastHandler.getInstance().showToast("Cannot move to child node", Toast.IconType.Warning);
                            }
                        }
                        moveTreeNode = null;
                    } else {
                        if (vertex != null && vertex.getValue() instanceof FunctionTreePanel.AddNewFunction) {
                            addNewFunction(mainPanel, ((FunctionTreePanel.AddNewFunction) vertex.getValue()).getNode());
                        }
                    }
                }

                // A right click on a cell that is already selected keeps the current
                // multi-selection; a right click elsewhere first selects that cell, so the enabled
                // buttons and the menu match it.
                if (SwingUtilities.isLeftMouseButton(e) || !graphComponent.getGraph().isCellSelected(vertex)) {
                    if (!addingChild) {
                        if (vertex != null && FunctionTreePanel.supportSelection(vertex.getValue())) {
                            FunctionTreeNode node = (FunctionTreeNode) vertex.getValue();
                            selectedTreeNode = node;
                            graphComponent.selectCellForEvent(vertex, e);
                        } else {
                            graphComponent.getGraph().clearSelection();
                            selectedTreeNode = null;
                        }
                        // The add shape is only attached when at most one node is selected.
                        if (graphManager.getSelectedNodes().size() <= 1) {
                            graphManager.addAddShape(vertex, selectedTreeNode);
                        }
                    }
                    graphSettingsPanel.update(workflow, entry, selectedTreeNode);
                    updateButtons();
                }
                if (SwingUtilities.isRightMouseButton(e)) {
                    if (vertex != null && FunctionTreePanel.supportSelection(vertex.getValue())) {
                        FunctionTreeNode treeNode = (FunctionTreeNode) vertex.getValue();
                        BreezeContextMenu popupDialog = new BreezeContextMenu(getFrame(), Color.red);

                        // Merge is offered only for two or more selected manual segmentations that
                        // share one parent.
                        if (isManualSegmentationOnly(graphManager.getSelectedNodes())) {
                            addButtonToPopup(popupDialog, mergeButton);
                            popupDialog.addSeparator();
                        }
                        addButtonToPopup(popupDialog, duplicateButton);
                        addButtonToPopup(popupDialog, addSubNodeButton);
                       if (treeNode instanceof SegmentationNode) {
                            final SegmentationNode segNode = (SegmentationNode) treeNode;
                            popupDialog.addButtonCloseClick("Show in table",
                                    () -> {
                                        // Points the table view at this segmentation's level and
                                        // uid before switching tabs.
                                        workflow.getVisualisationNode().setSegmentationLevel(SegmentationNode.getSegmentationLevel(segNode), segNode.getUid());
                                        mainPanel.selectTab("Table");
                                    });
                       }

                        // The root and segmentation ports have a fixed place in the tree, so they
                        // cannot be moved.
                        if (treeNode.getParent() != null && !(treeNode instanceof SegmentationPort)) {
                            popupDialog.addButtonCloseClick("Move to",
                                    () -> {
                                        moveTreeNode = treeNode;
                                        // Redraw so the add shape vanishes while a move target is
                                        // being picked.
                                        updateGraph();
                                        ToastHandler.getInstance().showToast("Select node to move to");
                                    });
                        }
                        popupDialog.addSeparator();
                        addButtonToPopup(popupDialog, levelUpButton);
                        addButtonToPopup(popupDialog, levelDownButton);
                        popupDialog.addSeparator();
                        addButtonToPopup(popupDialog, upButton);
                        addButtonToPopup(popupDialog, downButton);
                        // Open is only listed when the node's analyse is a full Analyse, the only
                        // case createOpenPanel can handle.
                        if (treeNode.getAnalyse() instanceof Analyse) {
                            popupDialog.addSeparator();
                            addButtonToPopup(popupDialog, openButton);
                        }
                        popupDialog.addSeparator();
                        addButtonToPopup(popupDialog, enableDisableButton);
                        popupDialog.addSeparator();
                        addButtonToPopup(popupDialog, deleteButton);

                        // The menu is shown only when resize reports it has content.
                        if (popupDialog.resize()) {
                            getFrame().addPage(popupDialog);
                            popupDialog.setPositionLater(e);
                        }
                    }
                }
            }

            // True only when more than one node is selected, each holds a ManualSegmentation and
            // all share the first node's parent; a single selection returns false.
            private boolean isManualSegmentationOnly(List<FunctionTreeNode> selectedNodes) {
                if (selectedNodes.size() > 1) {
                    FunctionTreeNode parent = selectedNodes.getFirst().getParent();
                    for (FunctionTreeNode node : selectedNodes) {
                        if (!(node.getFunction() instanceof ManualSegmentation) || node.getParent() != parent) {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            }

            // Disabled buttons are left out, so the menu follows the access and selection rules in
            // updateButtons.
            private void addButtonToPopup(BreezeContextMenu popupDialog, BreezeButton button) {
                if (button.isEnabled()) {
                    popupDialog.addButtonCloseClick(button.getDesc(), button::doClick);
                }
            }
        });
        graphComponent.getGraphControl().addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                mxCell vertex = (mxCell) graphComponent.getCellAt(e.getX(), e.getY());
                // Hand cursor over cells a click acts on: selectable nodes and the add shape.
                if (vertex != null && (FunctionTreePanel.supportSelection(vertex.getValue()) || vertex.getValue() instanceof FunctionTreePanel.AddNewFunction)) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else {
                    setCursor(Cursor.getDefaultCursor());
                }
            }

        });

        duplicateButton = EntryMainHelper.createButton("functionDuplicate", "Duplicate", "material/content_copy",
                () -> {
                    // The copy goes under the original's parent and becomes the new selection. The
                    // button is only enabled when isDuplicate holds.
                    FunctionTreeNode clone = selectedTreeNode.clone(false);
                    selectedTreeNode.getParent().addChild(clone);
                    selectGraphAndSaveWorkflow(clone);
                });

        mergeButton = EntryMainHelper.createButton("functionMerge", "Merge", "material/arrow_and_edge",
                () -> merge(graphManager.getSelectedNodes()));

        addSubNodeButton = EntryMainHelper.createButton("functionAdd", "Add node", "material/add_circle",
                () -> addNewFunction(mainpanel, selectedTreeNode));

        levelUpButton = EntryMainHelper.createButton("functionLevelUp", "Level up", "material/arrow_back",
                () -> {
                    // Each selected node is moved under the node EditDescriptorHelper.getParent
                    // gives for it. The selection is kept and the tree saved once at the end.
                    for (FunctionTreeNode entry : graphManager.getSelectedNodes()) {
                        EditDescriptorHelper.changeParent(entry, EditDescriptorHelper.getParent(entry));
                    }
                    selectGraphAndSaveWorkflow(selectedTreeNode);
                });

        levelDownButton = EntryMainHelper.createButton("functionLevelDown", "Level down", "material/arrow_forward",
                () -> {
                    for (FunctionTreeNode entry : graphManager.getSelectedNodes()) {
                        EditDescriptorHelper.changeParent(entry, EditDescriptorHelper.getNext(entry));
                    }
                    selectGraphAndSaveWorkflow(selectedTreeNode);
                });

        upButton = EntryMainHelper.createButton("functionUp", "Order up", "material/arrow_upward",
                () -> {
                    // Swaps each selected node with its previous sibling. Walking in list order
                    // lets adjacent picks move up together: with children [A,B,C] and B then C
                    // selected, B swaps with A giving [B,A,C], then C swaps with A giving [B,C,A].
                    // A node already first stays put.
                    List<FunctionTreeNode> nodes = graphManager.getSelectedNodes();
                    for (FunctionTreeNode entry : nodes) {
                        FunctionTreeNode parent = entry.getParent();
                        int childIndex = parent.getChildIndex(entry);
                        int nextIndex = childIndex - 1;
                        if (childIndex > 0) {
                            FunctionTreeNode child = parent.getChild(nextIndex);
                            parent.getChildList().set(nextIndex, entry);
                            parent.getChildList().set(childIndex, child);
                        }
                    }
                    selectGraphAndSaveWorkflow(selectedTreeNode);
                });

        downButton = EntryMainHelper.createButton("functionDown", "Order down", "material/arrow_downward",
                () -> {
                    List<FunctionTreeNode> nodes = graphManager.getSelectedNodes();
                    // Walks the selection from last to first so adjacent picks move down together:
                    // with [A,B,C] and A then B selected, B swaps with C giving [A,C,B], then A
                    // swaps with C giving [C,A,B]. In forward order A and B would just trade
                    // places twice.
                    for (int i = nodes.size() - 1 ; i >= 0  ; i--) {
                        FunctionTreeNode entry = nodes.get(i);

                        FunctionTreeNode parent = entry.getParent();
                        int childIndex = parent.getChildIndex(entry);
                        int nextIndex = childIndex + 1;
                        // A node already last among its siblings is left in place.
                        if (nextIndex < parent.getChildCount()) {
                            FunctionTreeNode child = parent.getChild(nextIndex);
                            parent.getChildList().set(nextIndex, entry);
                            parent.getChildList().set(childIndex, child);
                        }
                    }
                    selectGraphAndSaveWorkflow(selectedTreeNode);
                });

        openButton = EntryMainHelper.createButton("Open", "material/file_open",
                () -> BreezeProgressDialog.startProgress(getFrame(), new OpenEntryProgressAction(getFrame()) {
                    @Override
                    protected BreezeMainPanel createOpenPanel() {
                        BasicAnalyse analyse = selectedTreeNode.getAnalyse();
                        // Only an Analyse has a model wizard; any other analyse ends in an
                        // information message shown to the user.
                        if (analyse instanceof Analyse) {
                            return ModelMainPanel.createModelWizard(getProgressManager(), mainPanel, (Analyse) analyse, null);
                        } else {
                            throw new ErrorHandler.InformationMessageException("No available wizard for analyse : " + analyse);
                        }
                    }
                }, "Opening...", 0));

        applyChangesButton = EntryMainHelper.createApplyButton(mainPanel, new ProgressAction() {
            @Override
            public void runAction() {
                try {
                    // Applies the workflow to the measurements selected in the main panel.
                    ApplyChanges.applyChanges(getProgressManager(), Measurement.getMeasurements(mainPanel.getSelectedEntries()));
                } catch (TcpManager.CommandErrorException e) {
                    // On a device command error the node whose function failed becomes the
                    // selection, so the refresh below shows it, and the error is still passed on.
                    selectedTreeNode = workflow.getAnalyseTree().getTreeNodeById(e.getFunctionId());
                    throw e;
                } finally {
                    // Runs on success and failure alike, so the graph and settings always reflect
                    // the state after applying.
                    updateSettingsPanelAndGraph();
                }
            }
        });

        enableDisableButton = EntryMainHelper.createButton("Enable", "material/toggle_on",
                () -> {
                    List<FunctionTreeNode> nodes = graphManager.getSelectedNodes();
                    if (!nodes.isEmpty()) {
                        // The new state is the opposite of the primary selected node and is
                        // applied to every selected node, even where they differ.
                        boolean enabled = !selectedTreeNode.isEnabled();
                        // Only disabling needs confirmation, and only when some selected node
                        // holds a manual segmentation.
                        if (!enabled && hasManualSegmentation(nodes)) {
                            BreezeOptionDialog.showDialog(mainPanel, AbstractBreezeDialog.MessageType.CONFIRM_OPTION, "Confirm disable", """
                                    Manual segmention sample object will not be stored when disabled and apply changes has been made.
                                    
                                    Do you want to continue?""", event -> enableDisableNodes(nodes, enabled));
                        } else {
                            enableDisableNodes(nodes, enabled);
                        }
                    }
                });

        deleteButton = EntryMainHelper.createButton("Delete", "material/delete",
                () -> {
                    List<FunctionTreeNode> nodes = graphManager.getSelectedNodes();
                    if (!nodes.isEmpty()) {
                        BreezeOptionDialog.showDialog(mainPanel, AbstractBreezeDialog.MessageType.CONFIRM_OPTION, "Confirm delete", AbstractEditEntryMainPanel.getDeleteText(nodes), event ->
                        {
                            // Nodes without a parent, the root, are skipped; for the rest delete
                            // runs first, then the node is removed from its parent's child list.
                            for (FunctionTreeNode node : nodes) {
                                if (node.getParent() != null) {
                                    node.delete();
                                    node.getParent().removeChild(node);
                                }
                            }
                            // The selection is cleared because the selected node may be gone.
                            selectGraphAndSaveWorkflow(null);
                        });
                    }
                });

        transformationCheckBox = new BreezeCheckBox("Show pretreatments", false, selected ->
                {
                    // Redraws so pretreatment nodes appear or vanish at once.
                    graphManager.showTransformations(selected);
                    updateGraph();
                }
        );

        // The Delete key runs the same confirmation and checks as the button.
        EntryMainHelper.registerKeyAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), () -> deleteButton.doClick());
    }

    private void merge(List<FunctionTreeNode> nodes) {
        // Callers pass only nodes that passed isManualSegmentationOnly, so every cast holds. The
        // first node survives and takes over the samples of the rest.
        SegmentationNode firstNode = (SegmentationNode) nodes.getFirst();
        for (int i = 1; i< nodes.size(); i++) {
            SegmentationNode node = (SegmentationNode) nodes.get(i);

            // Samples that pointed at the removed node's uid are re-pointed to the survivor before
            // that node is deleted.
            WorkflowMergeHandler.forEverySample(workflow,
                    samples -> updateSegmentation(samples, node.getUid(), firstNode.getUid()));

            node.delete();
            node.getParent().removeChild(node);
        }
        selectGraphAndSaveWorkflow(null);
    }

    /**
     * Depth-first over samples and their child samples; returns true if any sample, at any depth,
     * had its segmentation id changed from fromId to toId. With a top sample on "a" and a child on
     * "b", merging "b" into "c" changes only the child and still returns true.
     */
    private static boolean updateSegmentation(List<BasicSample> samples, String fromId, String toId) {
        boolean hasChanged = false;
        for (BasicSample basicSample : samples) {
            Sample sample = (Sample) basicSample;
            String segId = sample.getSegmentationHashId();
            if (fromId.equals(segId)) {
                sample.setSegmentationHashId(toId);
                hasChanged = true;
            }
            if (updateSegmentation(sample.getChildList(), fromId, toId)) {
                hasChanged = true;
            }
        }
        return hasChanged;
    }

    protected void addNewFunction(EntryMainPanelInterface mainPanel, FunctionTreeNode parent) {
        // Segmentation nodes get their ports rebuilt for this workflow before being attached; a
        // new node then takes on the parent's enabled state.
        GraphHelper.addNewFunction(mainPanel, node -> {
            if (node instanceof SegmentationNode) {
                ((SegmentationNode)node).recreateSegmentationPorts(workflow);
            }
            addChild(parent, node);
            node.setEnabled(parent.isEnabled());
        }, "Add node", null);
        addingChild = false;
    }

    /**
     * Disabling turns off each node's whole subtree. Enabling also turns on every ancestor up to
     * the root, so an enabled node never sits under a disabled one.
     */
    private void enableDisableNodes(List<FunctionTreeNode> nodes, boolean enabled) {
        for (FunctionTreeNode node : nodes) {
            setEnableRecursive(node, enabled);
            if (enabled) {
                FunctionTreeNode parent = node.getParent();
                while (parent != null) {
                    parent.setEnabled(enabled);
                    parent = parent.getParent();
                }
            }
        }
        selectGraphAndSaveWorkflow(selectedTreeNode);
    }

    /**
     * True as soon as one node's function is a ManualSegmentation.
     */
    private boolean hasManualSegmentation(List<FunctionTreeNode> nodes) {
        for (FunctionTreeNode node : nodes) {
            if (node.getFunction() instanceof ManualSegmentation) {
                return true;
            }
        }
        return false;
    }

    private static void setEnableRecursive(FunctionTreeNode node, boolean enable) {
        node.setEnabled(enable);
        for (FunctionTreeNode child : node.getChildList()) {
            setEnableRecursive(child, enable);
        }
    }

    private void addChild(FunctionTreeNode parent, FunctionTreeNode child) {
        // A segmentation node takes children on its default port, not directly.
        if (parent instanceof SegmentationNode) {
            ((SegmentationNode)parent).getDefaultPort().addChild(child);
        } else {
            parent.addChild(child);
        }
        // An ONNX segmentation node gets two label descriptors on its default port, the second
        // with output index 1.
        if (child.getFunction() instanceof OnnxSegmentation) {
            FunctionTreeNode label = FunctionHelper.createNew(new SegmentationLabelDescriptor.Info());
            ((SegmentationNode) child).getDefaultPort().addChild(label);

            DescriptorTreeNode confidence = (DescriptorTreeNode)FunctionHelper.createNew(new SegmentationLabelDescriptor.Info());
            confidence.setIndex(1);
            ((SegmentationNode) child).getDefaultPort().addChild(confidence);
        }
        // Parameters are copied once the child is in the tree, since they come from its parent.
        EditDescriptorHelper.copyDescriptorParametersFromParent(child);
        selectGraphAndSaveWorkflow(child);
    }

    /**
     * Redraws and moves the selection before saving. Callers pass null when the old selection may
     * no longer exist.
     */
    private void selectGraphAndSaveWorkflow(FunctionTreeNode child) {
        setSelectedAndUpdateGraph(child);
        EditDescriptorHelper.resetAndSaveWorkflow(getMainPanel(), workflow);
    }

    @Override
    public String getType() {
        return "GraphOverview";
    }

    @Override
    public boolean showRightSettingsPanel() {
        return true;
    }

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
    public void showEntry(Object entrydata, Object viewdata) {
        workflow = Workflow.getWorkflow(entrydata);
        // Identity check: the same entry shown again keeps the user's selection, while a new entry
        // selects the first segmentation node below the root, or the root if there is none.
        if (entry != entrydata) {
            entry = entrydata;
            if (workflow != null) {
                FunctionTreeNode root = workflow.getRoot();
                SegmentationNode segNode = SegmentationNode.getNextSegmentationNode(root);
                if (segNode != null) {
                    selectedTreeNode = segNode;
                } else {
                    selectedTreeNode = root;
                }
            } else {
                selectedTreeNode = null;
            }
        }
        // The workflow is always refetched and handed on, even for the same entry.
        graphManager.setWorkflow(workflow);
        updateSettingsPanelAndGraph();
    }

    private void setSelectedAndUpdateGraph(FunctionTreeNode selectedTreeNode) {
        this.selectedTreeNode = selectedTreeNode;
        updateSettingsPanelAndGraph();
    }

    public void updateSettingsPanelAndGraph() {
        graphSettingsPanel.update(workflow, entry, selectedTreeNode);
        updateGraph();
    }

    private void updateGraph() {
        // The graph is rebuilt from scratch: every function graph in the context holder is added
        // again.
        graphManager.clear();
        if (workflow != null) {
            FunctionTreeListMap descriptorHolder = workflow.getContextHolder();
            if (descriptorHolder != null) {
                for (FunctionTreeList tree : descriptorHolder.getFunctionGraphs()) {
                    graphManager.addFunctionTree(tree);
                }
                graphManager.updateGraph();
            }
            // Clearing drops the selection, so the selected node's vertex is selected again if it
            // is still drawn.
            if (selectedTreeNode != null) {
                Object vertex = graphManager.getVertexFromObject(selectedTreeNode);
                if (vertex != null) {
                    graphManager.getGraphComponent().getGraph().getSelectionModel().addCell(vertex);
                }
            }
            // The add shape is hidden during a pending move and for users without analyse tree
            // rights.
            if (moveTreeNode == null && BreezeUserManager.hasAccess(BreezeUserManager.AccessRight.AnalyseTree)) {
                graphManager.addAddShape(selectedTreeNode);
            }
        }
        updateButtons();

        graphManager.repaint();
    }

    private void updateButtons() {
        // Every edit button needs analyse tree rights. Most also need isDuplicate on the selected
        // node, add needs isManualAdd, and open needs an Analyse.
        boolean canEdit = BreezeUserManager.hasAccess(BreezeUserManager.AccessRight.AnalyseTree);

        addSubNodeButton.setEnabled(canEdit && selectedTreeNode != null && selectedTreeNode.isManualAdd());
        duplicateButton.setEnabled(canEdit && selectedTreeNode != null && selectedTreeNode.isDuplicate());
        levelUpButton.setEnabled(canEdit && selectedTreeNode != null && selectedTreeNode.isDuplicate());
        levelDownButton.setEnabled(canEdit && selectedTreeNode != null && selectedTreeNode.isDuplicate());
        upButton.setEnabled(canEdit && selectedTreeNode != null && selectedTreeNode.isDuplicate());
        downButton.setEnabled(canEdit && selectedTreeNode != null && selectedTreeNode.isDuplicate());
        openButton.setEnabled(canEdit && selectedTreeNode != null && selectedTreeNode.getAnalyseCatchError() instanceof Analyse);
        if (selectedTreeNode != null) {
            // Label and icon show the action a click would do for the current state.
            enableDisableButton.setDesc(selectedTreeNode.isEnabled() ? "Disable" : "Enable");
            enableDisableButton.setResourceIcon("material/" + (selectedTreeNode.isEnabled() ? "toggle_on" : "toggle_off"));
            enableDisableButton.setEnabled(canEdit && selectedTreeNode.isDuplicate());
        } else {
            // With no selection the button shows its disable form and stays off.
            enableDisableButton.setDesc("Disable");
            enableDisableButton.setResourceIcon("material/toggle_on");
            enableDisableButton.setEnabled(false);
        }
        deleteButton.setEnabled(canEdit && selectedTreeNode != null && selectedTreeNode.isDuplicate());
    }


    /**
     * Side panel for one function node. It has a method section with help, edit and alias, and a
     * parameters section rebuilt from the node's properties with an optional output chooser.
     */
    public static class GraphSettingsPanel extends DefaultSettingsPanel {

        private final DefaultSettingsPanel.SectionCollapsePanel parametersSection;
        private final GraphOverviewPanel graphPanel;
        private final BreezeInputField aliasTextField = new BreezeInputField("Alias", "", "");
        private final BreezeComboBoxInputField<String> outputComboBox = new BreezeComboBoxInputField<>("Output", "", BreezeInputFieldHelper.Format.TwoRows);
        private final BreezeButton helpButton;
        private final GraphHelper.EditFunctionButton editFunctionButton;
        private Workflow workflow;
        private final DefaultSettingsPanel.SectionCollapsePanel generalSection;
        private FunctionTreeNode functionNode;
        /**
         * True while update fills fields in code, so the output chooser listener does not treat
         * that as a user choice.
         */
        private boolean settingdata = false;
        private Object entry;

        /**
         * Constructor
         */
        public GraphSettingsPanel(GraphOverviewPanel graphPanel, Workflow inWorkflow) {
            super(300, false);

            this.graphPanel = graphPanel;

            workflow = inWorkflow;

            generalSection = addCollapseSection("Method", false);

            // Help is looked up from the current node's function info, or null when none is
            // selected.
            helpButton = EntryMainHelper.createButton("", "help", () -> AbstractBreezeFunctionInfo.showHelpOnline(functionNode != null ? functionNode.getFunction().getInfo() : null));
            GridBagConstraints helpConstraints = GridBagHelper.createWithWeigthX1(0, new Insets(0, 10, 0, 10));
            helpConstraints.fill = GridBagConstraints.NONE;
            helpConstraints.anchor = GridBagConstraints.EAST;
            generalSection.add(helpButton, helpConstraints);

            // Opens the function picker preset to the node's current function; the picked function
            // replaces the node, and the new node becomes both the panel's node and the graph
            // selection.
            editFunctionButton = new GraphHelper.EditFunctionButton("Edit", ()
                    -> GraphHelper.addNewFunction(graphPanel.getMainPanel(), node -> {
                            replaceFunctionTreeNode(node.getFunction(), functionNode, node);
                            functionNode = node;
                            updateParameterSection();
                            if (functionNode instanceof SegmentationNode) {
                                ((SegmentationNode)functionNode).recreateSegmentationPorts(workflow);
                            }
                            graphPanel.selectGraphAndSaveWorkflow(node);
                        }, "Edit node", functionNode.getFunction().getInfo().toString()));
            generalSection.addComponentHorizontal(editFunctionButton);

            // Empty text clears the alias to null; each change is saved and both panels are
            // refreshed.
            aliasTextField.addChangeListener(event -> {
                String text = aliasTextField.getValue();
                functionNode.setAlias(!text.isEmpty() ? text : null);
                EditDescriptorHelper.resetAndSaveWorkflow(graphPanel.getMainPanel(), workflow);
                graphPanel.updateSettingsPanelAndGraph();
            });
            aliasTextField.setName("alias");
            generalSection.addComponentHorizontal(aliasTextField);

            parametersSection = addCollapseSection("Parameters", false);

            outputComboBox.setRenderer(new EditDescriptorPanel.DescriptorListCellRenderer());
            outputComboBox.addItemListener(evt -> {
                // Only user selections count; changes made while settingdata is set are ignored.
                if (evt.getStateChange() == ItemEvent.SELECTED && !settingdata) {
                    FunctionTreeNode selectedNode = functionNode;
                    if (selectedNode instanceof DescriptorTreeNode) {
                        DescriptorTreeNode descriptorNode = (DescriptorTreeNode) selectedNode;
                        short selectedIndex = (short) outputComboBox.getSelectedIndex();
                        // Saves only when the chosen output differs from the stored index, so
                        // reselecting the same output does nothing.
                        if (descriptorNode.getIndex() != selectedIndex) {
                            descriptorNode.setIndex(selectedIndex);
                            EditDescriptorHelper.resetAndSaveWorkflow(graphPanel.getMainPanel(), workflow);
                            graphPanel.updateGraph();
                        }
                    }
                }
            });
            // A resize rebuilds the panel for the same workflow, entry and node.
            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    update(workflow, entry, functionNode);
                }
            });
        }

        /**
         * Swaps the function into updateNode and puts it in oldNode's place in the tree. Supported
         * parameters added by the old function are cleared first.
         */
        public static void replaceFunctionTreeNode(AbstractBreezeFunction function, FunctionTreeNode oldNode, FunctionTreeNode updateNode) {
            if (oldNode.getFunction() instanceof AddParameter.AddFunctionInterface) {
                ((AddParameter.AddFunctionInterface) oldNode.getFunction()).clearSupported(oldNode);
            }
            updateNode.setFunction(function);
            // A manual segmentation that replaces a segmentation node keeps its uid; merge matches
            // sample segmentation ids against these uids.
            if (oldNode instanceof SegmentationNode && updateNode.getFunction() instanceof ManualSegmentation) {
                ((FunctionTreeNodeWithId) updateNode).setUid(((FunctionTreeNodeWithId) oldNode).getUid());
            }
            oldNode.replaceWith(updateNode);
            // Parameters are copied after the swap, once updateNode has the old node's parent.
            EditDescriptorHelper.copyDescriptorParametersFromParent(updateNode);
        }

        /**
         * Stores the new context and fills the fields; settingdata guards the item listener during
         * this.
         */
        public void update(Workflow workflow, Object entry, FunctionTreeNode functionTreeNode) {
            this.workflow = workflow;
            this.entry = entry;
            this.functionNode = functionTreeNode;
            editFunctionButton.setNode(functionNode);
            settingdata = true;
            if (functionTreeNode != null) {
                aliasTextField.setText(functionTreeNode.getAlias() != null ? functionTreeNode.getAlias() : "");
            } else {
                aliasTextField.setText("");
            }
            // The alias field is hidden with no node and for NoneEvaluate functions.
            aliasTextField.setVisible(canChangeAlias(functionTreeNode));

            updateParameterSection();
            settingdata = false;
        }

        private void updateParameterSection() {
            // Rebuilt from scratch on every call; with no node the section ends up empty and
            // hidden.
            parametersSection.clear();
            if (functionNode != null) {
                FunctionPropertyPanel functionPropertyPanel = new FunctionPropertyPanel(graphPanel.getFrame(), workflow, entry, functionNode, (parameter, update) -> {
                    // A parameter change marks all measurements as needing apply changes, redraws,
                    // saves, and rebuilds the section when the callback flags an update.
                    workflow.setApplyChangesNeededOnAllMeasurements();
                    graphPanel.getMainPanel().repaintEntryList();
                    if (update) {
                        updateParameterSection();
                    }
                    graphPanel.updateGraph();
                    workflow.save();
                    ToastHandler.getInstance().showToast(BreezeFrame.getInstance(), "Parameter saved");
                }, BreezeInputFieldHelper.Format.TwoRows, null);
                parametersSection.addComponentHorizontal(functionPropertyPanel);
                // If building the property panel already changed values, a node that is not fresh
                // is saved and the user told.
                if (functionPropertyPanel.hasChanged()) {
                    if (!functionNode.isFresh()) {
                        EditDescriptorHelper.resetAndSaveWorkflow(graphPanel.getMainPanel(), workflow);
                        functionPropertyPanel.showToasterOnChanged();
                    }
                }

                AbstractBreezeFunction function = functionNode.getFunction();
                // Listeners are removed while the items are replaced, so clearing and refilling do
                // not fire a selection change.
                ItemListener[] listeners = outputComboBox.removeAllItemListeners();
                outputComboBox.removeAllItems();
                for (String output : function.getOutputList()) {
                    outputComboBox.addItem(output);
                }
                outputComboBox.addItemListeners(listeners);
                // The chooser is shown only for functions with more than one output that ask to
                // show them.
                if (outputComboBox.getItemCount() > 1 && function.showOutputs()) {
                    if (functionNode instanceof DescriptorTreeNode) {
                        DescriptorTreeNode descriptorNode = (DescriptorTreeNode) functionNode;
                        // Preselects the descriptor's stored output; the index check in the
                        // listener keeps this from saving.
                        outputComboBox.setSelectedItem(function.getOutputString(descriptorNode.getIndex()));
                    }
                    parametersSection.addComponentHorizontal(outputComboBox);
                }
            }
            parametersSection.update();
            parametersSection.hideIfEmpty();
        }

        /**
         * Aliases can be set on any node except one whose function is NoneEvaluate.
         */
        private static boolean canChangeAlias(FunctionTreeNode node) {
            return node != null && !(node.getFunction() instanceof NoneEvaluate);
        }
    }
}
