/*
 * Panel with two linked combo boxes: a level box holding the workflow root followed by its
 * segmentation lists, and an id box holding "All" plus the nodes of the chosen list.
 * updateSegmentations fills both boxes from a workflow. A user pick in either box is written to
 * the visualisation node and saved, and the listener is told whether the level or id changed. Two
 * flags stop events raised during refills from being treated as user picks: updating covers the
 * whole refill, and updatingSegmentations covers only the id box refill.
 */
package se.telsatia.breeze.frontend.common.swing.table;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.util.Objects;

import javax.swing.JPanel;

import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNodeList;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.entry.workflow.VisualisationNode;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;

public class SegmentationPanel extends JPanel {

    public interface SegmentationChanged {
        void onChange(boolean levelChanged);
    }

    /**
     * Set while updateSegmentations runs, so neither box handler acts on events raised by the
     * refill.
     */
    private boolean updating;
    /**
     * Set while the id box is refilled, so its handler ignores those events; the level handler
     * forwards its own event once that refill is done.
     */
    private boolean updatingSegmentations = false;
    private final BreezeComboBoxInputField segmentationComboBox = new BreezeComboBoxInputField("Segmentation");
    private final BreezeComboBoxInputField segmentationIdComboBox = new BreezeComboBoxInputField(" ");
    /**
     * Taken from the last workflow given to updateSegmentations; the handlers read the stored
     * level and id from it and save the new selection through it.
     */
    private VisualisationNode visualisationNode;
    private SegmentationChanged listener;

    public SegmentationPanel() {
        this(BreezeInputFieldHelper.Format.OneRow, null);
    }

    public SegmentationPanel(BreezeInputFieldHelper.Format format, SegmentationChanged listener) {
        super(new GridBagLayout());
        this.listener = listener;
        setOpaque(false);
        int h = 26;
        segmentationComboBox.setFormat(format);
        segmentationComboBox.getComboBox().setMinimumSize(new Dimension(100, h));
        segmentationComboBox.getComboBox().setPreferredSize(new Dimension(200, h));
        segmentationComboBox.setRenderer(new BreezeTablePanel.FunctionCellRenderer());
        segmentationIdComboBox.setFormat(format);
        segmentationIdComboBox.getComboBox().setMinimumSize(new Dimension(50, h));
        segmentationIdComboBox.getComboBox().setPreferredSize(new Dimension(150, h));
        segmentationIdComboBox.setRenderer(new BreezeTablePanel.FunctionCellRenderer());
        segmentationComboBox.addItemListener((ItemEvent evt) -> {
            segmentationComboBoxItemStateChanged(evt);
        });
        GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
        add(segmentationComboBox, gridBagConstraints);
        segmentationIdComboBox.addItemListener((ItemEvent evt) -> {
            segmentationIdComboBoxItemStateChanged(evt);
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 2, 0, 0);
        add(segmentationIdComboBox, gridBagConstraints);
    }

    /**
     * The id box can take another format than the level box.
     */
    public SegmentationPanel(BreezeInputFieldHelper.Format format, SegmentationChanged listener, BreezeInputFieldHelper.Format idFormat) {
        this(format, listener);
        segmentationIdComboBox.setFormat(idFormat);
    }

    public void setListener(SegmentationChanged listener) {
        this.listener = listener;
    }

    /**
     * Refills the level box so that index 0 is the root and index n is the nth segmentation list.
     * A workflow level of 2 with three lists selects the second list; a level at or beyond the
     * item count keeps whatever selection the refill left.
     */
    public void updateSegmentations(Workflow workflow) {
        updating = true;
        segmentationComboBox.removeAllItems();
        if (workflow != null) {
            visualisationNode = workflow.getVisualisationNode();
            if (visualisationNode != null) {
                FunctionTreeNode root = workflow.getRoot();
                segmentationComboBox.addItem(root);
                for (SegmentationNodeList node : SegmentationNode.getSegmentationLists(root)) {
                    segmentationComboBox.addItem(node);
                }
                if (workflow.getSegmentationLevel() < segmentationComboBox.getItemCount()) {
                    setSegmentationLevel(workflow.getSegmentationLevel());
                }
                // Enabled only when at least one segmentation list exists besides the root.
                segmentationComboBox.setEnabled(segmentationComboBox.getItemCount() > 1);
            } else {
                segmentationComboBox.setEnabled(false);
            }
        } else {
            segmentationComboBox.setEnabled(false);
        }
        // Runs in every branch; when the level box is empty or shows the root, the id box ends up
        // empty and hidden.
        updateSegmentationIds();
        updating = false;
    }

    /**
     * Selects by index, where 0 is the root; values at or beyond the item count are ignored.
     */
    public void setSegmentationLevel(int segmentationLevel) {
        if (segmentationLevel < segmentationComboBox.getItemCount()) {
            segmentationComboBox.setSelectedIndex(segmentationLevel);
        }
    }

    /**
     * The loop starts at index 1 to skip the "All" entry. A null or unmatched id selects "All",
     * and if several nodes share the uid the last one wins.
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
     * Adds "All" first and lists single nodes only when the chosen list has more than one, so a
     * one-node list leaves just "All" and the box is hidden. The workflow's stored id picks the
     * selection; for a list of three nodes the box holds four items.
     */
    private void updateSegmentationIds() {
        updatingSegmentations = true;
        segmentationIdComboBox.removeAllItems();
        Object item = segmentationComboBox.getSelectedItem();
        if (visualisationNode != null && item instanceof SegmentationNodeList) {
            SegmentationNodeList segList = (SegmentationNodeList) item;
            Workflow workflow = visualisationNode.getWorkflow();
            String segmentationId = workflow.getSegmentationId();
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
            // The stored id matched no listed node, so the visualisation node's hash id is cleared
            // to agree with the "All" selection.
            if ("All".equals(select) && segmentationId != null) {
                visualisationNode.clearSegmentationHashId();
            }
        }
        segmentationIdComboBox.setVisible(segmentationIdComboBox.getItemCount() > 1);
        updatingSegmentations = false;
    }

    private void segmentationComboBoxItemStateChanged(java.awt.event.ItemEvent evt) {
        if (!updating && evt.getStateChange() == ItemEvent.SELECTED) {
            updateSegmentationIds();
            // Forwards the level event because the id box's own events were suppressed during the
            // refill, so the new level is still saved and reported.
            segmentationIdComboBoxItemStateChanged(evt);
        }
    }

    private void segmentationIdComboBoxItemStateChanged(java.awt.event.ItemEvent evt) {
        if (!updating && !updatingSegmentations && evt.getStateChange() == ItemEvent.SELECTED) {
            int segmentationLevel = getSegmentationLevel();
            String segmentationId = getSegmentationId();
            // Compares the boxes with the stored values: moving from level 1 with no id to level 1
            // with a node's uid gives true. Reselecting the same pair gives false, but the
            // selection is still saved and the listener still notified.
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
     * When the root is selected, SegmentationNode supplies the root's level; with nothing selected
     * the level is 0.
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
     * Returns null when "All" or nothing is selected.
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
