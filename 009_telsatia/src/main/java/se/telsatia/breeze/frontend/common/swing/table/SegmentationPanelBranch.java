/*
 * Three linked combo boxes for branch, segmentation level and segmentation id. The branch box
 * lists the nodes of the first segmentation list and is shown only when that list has at least two
 * camera segmentations. updateSegmentations fills the branch, level and id boxes in that order
 * from the workflow's visualisation node. A pick in the branch or level box cascades down to the
 * id handler, which writes the level and id to the visualisation node, saves it and tells the
 * listener whether either changed.
 */
package se.telsatia.breeze.frontend.common.swing.table;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.util.List;
import java.util.Objects;

import javax.swing.JPanel;

import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNodeList;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.segmentation.CameraSegmentation;
import se.telsatia.breeze.entry.workflow.VisualisationNode;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;

public class SegmentationPanelBranch extends JPanel {

    public interface SegmentationChanged {
        void onChange(boolean levelChanged);
    }

    /**
     * Set during a full refill and while a branch pick rebuilds the level box, so the level and id
     * handlers skip events raised by those refills.
     */
    private boolean updating;
    /**
     * Set only while the id box is refilled; the branch and id handlers both ignore events during
     * that time.
     */
    private boolean updatingSegmentations = false;
    private final BreezeComboBoxInputField branchComboBox = new BreezeComboBoxInputField("Branch");
    private final BreezeComboBoxInputField segmentationComboBox = new BreezeComboBoxInputField("Segmentation");
    private final BreezeComboBoxInputField segmentationIdComboBox = new BreezeComboBoxInputField(" ");
    /**
     * Reset on every updateSegmentations call, and set to null when the workflow or its
     * visualisation node is missing. The refill methods and handlers read the stored level and
     * hash id from it.
     */
    private VisualisationNode visualisationNode;
    private SegmentationChanged listener;

    public SegmentationPanelBranch() {
        this(BreezeInputFieldHelper.Format.OneRow, null);
    }

    public SegmentationPanelBranch(BreezeInputFieldHelper.Format format, SegmentationChanged listener) {
        super(new GridBagLayout());
        this.listener = listener;
        setOpaque(false);
        int h = 26;
        branchComboBox.setFormat(format);
        branchComboBox.getComboBox().setMinimumSize(new Dimension(150, h));
        branchComboBox.getComboBox().setPreferredSize(new Dimension(150, h));
        branchComboBox.setRenderer(new BreezeTablePanel.FunctionCellRenderer());
        segmentationComboBox.setFormat(format);
        segmentationComboBox.getComboBox().setMinimumSize(new Dimension(200, h));
        segmentationComboBox.getComboBox().setPreferredSize(new Dimension(200, h));
        segmentationComboBox.setRenderer(new BreezeTablePanel.FunctionCellRenderer());
        segmentationIdComboBox.setFormat(format);
        segmentationIdComboBox.getComboBox().setMinimumSize(new Dimension(150, h));
        segmentationIdComboBox.getComboBox().setPreferredSize(new Dimension(150, h));
        segmentationIdComboBox.setRenderer(new BreezeTablePanel.FunctionCellRenderer());
        branchComboBox.addItemListener((ItemEvent evt) -> {
            branchComboBoxItemStateChanged(evt);
        });
        segmentationComboBox.addItemListener((ItemEvent evt) -> {
            segmentationComboBoxItemStateChanged(evt);
        });
        segmentationIdComboBox.addItemListener((ItemEvent evt) -> {
            segmentationIdComboBoxItemStateChanged(evt);
        });
        // Grid columns 1 to 3 hold the branch, level and id boxes; the branch box has a 10 pixel
        // gap on its right and the id box a 2 pixel gap on its left.
        GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 10);
        add(branchComboBox, gridBagConstraints);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
        add(segmentationComboBox, gridBagConstraints);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 2, 0, 0);
        add(segmentationIdComboBox, gridBagConstraints);
    }

    public void setListener(SegmentationChanged listener) {
        this.listener = listener;
    }

    public void updateSegmentations(Workflow workflow) {
        visualisationNode = workflow != null ? workflow.getVisualisationNode() : null;
        updating = true;
        branchComboBox.removeAllItems();
        if (visualisationNode != null) {
            FunctionTreeNode root = workflow.getRoot();
            List<SegmentationNodeList> segmentationLists = SegmentationNode.getSegmentationLists(root);
            // The branch box gets every node of the first list, camera or not, but only once
            // hasBranches has found two or more camera segmentations there; otherwise it stays
            // empty and hidden.
            if (hasBranches(segmentationLists)) {
                for (SegmentationNode node : segmentationLists.get(0)) {
                    branchComboBox.addItem(node);
                }
            }
        }
        branchComboBox.setVisible(branchComboBox.getItemCount() > 0);
        // The level box is refilled before the id box because updateSegmentationIds reads the
        // level box's selection to decide which nodes to list.
        updateSegmentationNodes();
        updateSegmentationIds();
        updating = false;
    }

    /**
     * Counts the nodes in the first list whose function is a CameraSegmentation. Two camera nodes
     * and one other gives true, a single camera node gives false, and no lists at all gives false.
     */
    private boolean hasBranches(List<SegmentationNodeList> segmentationLists) {
        if (segmentationLists.size() > 0) {
            int number = 0;
            for (SegmentationNode node : segmentationLists.get(0)) {
                if (node.getFunction() instanceof CameraSegmentation) {
                    number++;
                }
            }
            return number >= 2;
        }
        return false;
    }

    public void setSegmentationLevel(int segmentationLevel) {
        if (segmentationLevel < segmentationComboBox.getItemCount()) {
            segmentationComboBox.setSelectedIndex(segmentationLevel);
        }
    }

    /**
     * Starting at index 1 skips the "All" entry. A null or unmatched id selects "All", and among
     * nodes sharing a uid the last one wins.
     */
    public void setSegmentationId(String segmentationId) {
        Object select = "All";
        if (segmentationId != null) {
            for (int i = 1; i < segmentationIdComboBox.getItemCount(); i++) {
                if (segmentationIdComboBox.getItemAt(i) instanceof SegmentationNode) {
                    SegmentationNode node = (SegmentationNode) segmentationIdComboBox.getItemAt(i);
                    if (node.getUid().equals(segmentationId)) {
                        select = node;
                    }
                }
            }
        }
        segmentationIdComboBox.setSelectedItem(select);
    }

    /**
     * Rebuilds the level box with the workflow root at index 0, followed by each segmentation
     * list. The visualisation node's stored level picks the item unless it is at or beyond the
     * item count.
     */
    private void updateSegmentationNodes() {
        segmentationComboBox.removeAllItems();
        if (visualisationNode != null) {
            Workflow workflow = visualisationNode.getWorkflow();
            FunctionTreeNode root = workflow.getRoot();
            List<SegmentationNodeList> segmentationLists = SegmentationNode.getSegmentationLists(root);
            segmentationComboBox.addItem(root);
            for (SegmentationNodeList node : segmentationLists) {
                segmentationComboBox.addItem(node);
            }
            int segmentationLevel = visualisationNode.getSegmentationLevel();
            if (segmentationLevel < segmentationComboBox.getItemCount()) {
                setSegmentationLevel(segmentationLevel);
            }
            // Enabled only when a segmentation list exists besides the root.
            segmentationComboBox.setEnabled(segmentationComboBox.getItemCount() > 1);
        } else {
            segmentationComboBox.setEnabled(false);
        }
    }

    /**
     * Puts "All" first and adds single nodes only for a list of more than one node, so a one-node
     * list leaves the box hidden. The stored hash id chooses the selection; for example, a
     * three-node list gives four items.
     */
    private void updateSegmentationIds() {
        updatingSegmentations = true;
        segmentationIdComboBox.removeAllItems();
        Object item = segmentationComboBox.getSelectedItem();
        if (visualisationNode != null && item instanceof SegmentationNodeList) {
            SegmentationNodeList segList = (SegmentationNodeList) item;
            String segmentationId = visualisationNode.getSegmentationHashId();
            Object select = "All";
            segmentationIdComboBox.addItem(select);
            if (segList.size() > 1) {
                for (SegmentationNode seg : (SegmentationNodeList) item) {
                    segmentationIdComboBox.addItem(seg);
                    if (seg.getUid().equals(segmentationId)) {
                        select = seg;
                    }
                }
            }
            segmentationIdComboBox.setSelectedItem(select);
            // No listed node matched the stored hash id, so it is cleared to agree with the "All"
            // selection.
            if ("All".equals(select) && segmentationId != null) {
                visualisationNode.clearSegmentationHashId();
            }
        }
        segmentationIdComboBox.setVisible(segmentationIdComboBox.getItemCount() > 1);
        updatingSegmentations = false;
    }

    /**
     * Raises updating while the level box is rebuilt so the level handler stays silent. It then
     * runs that handler once itself with the branch event, which refills the id box, saves and
     * notifies.
     */
    private void branchComboBoxItemStateChanged(java.awt.event.ItemEvent evt) {
        if (!updating && !updatingSegmentations && evt.getStateChange() == ItemEvent.SELECTED) {
            updating = true;
            updateSegmentationNodes();
            updating = false;
            segmentationComboBoxItemStateChanged(evt);
        }
    }

    private void segmentationComboBoxItemStateChanged(java.awt.event.ItemEvent evt) {
        if (!updating && evt.getStateChange() == ItemEvent.SELECTED) {
            // The id box refill suppresses id events, so this event is forwarded below to save the
            // new level and notify once.
            updateSegmentationIds();
            segmentationIdComboBoxItemStateChanged(evt);
        }
    }

    private void segmentationIdComboBoxItemStateChanged(java.awt.event.ItemEvent evt) {
        if (!updating && !updatingSegmentations && evt.getStateChange() == ItemEvent.SELECTED) {
            int segmentationLevel = getSegmentationLevel();
            String segmentationId = getSegmentationId();
            // True when the chosen level or id differs from what the visualisation node holds; for
            // example, a stored level 2 with a null id against a pick of level 2 and a node uid
            // gives true. A false result still saves and notifies.
            boolean levelChanged = visualisationNode.getSegmentationLevel() != segmentationLevel
                    || !Objects.equals(visualisationNode.getSegmentationHashId(), segmentationId);
            visualisationNode.setSegmentationLevel(segmentationLevel, segmentationId);
            visualisationNode.save();
            if (listener != null) {
                listener.onChange(levelChanged);
            }
        }
    }

    /**
     * When the root is selected, SegmentationNode supplies the root's level; an empty box yields
     * 0.
     */
    public int getSegmentationLevel() {
        Object item = segmentationComboBox.getSelectedItem();
        if (item instanceof SegmentationNodeList) {
            return ((SegmentationNodeList) item).getSegmentationLevel();
        } else if (item instanceof FunctionTreeNode) {
            FunctionTreeNode node = (FunctionTreeNode) item;
            if (node != null) {
                return SegmentationNode.getSegmentationLevel(node);
            }
        }
        return 0;
    }

    /**
     * Returns null whenever "All" or nothing is selected.
     */
    public String getSegmentationId() {
        Object item = segmentationIdComboBox.getSelectedItem();
        if (item instanceof SegmentationNode) {
            return ((SegmentationNode) item).getUid();
        }
        return null;
    }

    public BreezeComboBoxInputField getSegmentationComboBox() {
        return segmentationComboBox;
    }

    public BreezeComboBoxInputField getSegmentationIdComboBox() {
        return segmentationIdComboBox;
    }

}
