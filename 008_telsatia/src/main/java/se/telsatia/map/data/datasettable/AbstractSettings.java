/*
 * Lists the modification layers (transforms) and a group of description layers for one side of a
 * data set, either variables or observations, in a tree table with a visibility column and a name
 * column. The constructor picks the side's info object, listens to it and builds one tree branch
 * per transformation type from that info's containers. Adding a transform puts it into its type's
 * container by priority and then fires an add event; the tree node itself is created when this
 * panel receives that event in dataInfoEvent. Moving a layer up or down swaps both the tree node
 * and the container entry and fires event type 5. project_gui is only set in setCreated, so calls
 * that pass it on see null before then.
 */
package se.telsatia.map.data.datasettable;

import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.swing.treetable.TreeTableModel;
import se.telsatia.map.data.DataGroupLayer;
import se.telsatia.map.data.DescriptionLayer;
import se.telsatia.map.data.datasettable.table.DataControlTable;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoEvent;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoListener;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.datainfo.VariablesInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.category.DataInfoClassEvent;
import se.telsatia.map.datasetcontainer.transform.wizard.TransformationWizard;
import se.telsatia.map.main.Data_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.layer.AbstractLayer;
import se.telsatia.map.main.layer.AbstractLayerPanel;
import se.telsatia.map.main.layer.LayerContainer;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public abstract class AbstractSettings extends AbstractLayerPanel implements DataInfoListener {
    protected Project_GUI project_gui = null;
    protected DataSet dataSet;
    protected ObservationInfo observationsInfo;
    protected VariablesInfo variablesInfo = null;
    protected DataControlTable curTable = null;
    /**
     * Set during field initialisation from the runtime class, so a VariableSettings instance works
     * on variablesInfo and any other subclass on observationsInfo (see getInfo).
     */
    protected boolean variable = this instanceof VariableSettings;

    public AbstractSettings(DataSet set, DataControlTable table) {
        super(table.getAbstractTable(),
                new String[]{"V", "Name"}, false);
        dataSet = set;
        curTable = table;
        // The data set's info array holds observation info at index 0 and variables info at index
        // 1; if it is null, both stay unset, getInfo returns null and the listener and tree setup
        // below is skipped.
        AbstractDataInfo[] dataInfo = dataSet.getDataInfo();
        if (dataInfo != null) {
            observationsInfo = (ObservationInfo) dataInfo[0];
            variablesInfo = (VariablesInfo) dataInfo[1];
        }
        AbstractDataInfo curDataInfo = getInfo();
        if (curDataInfo != null) {
            curDataInfo.addListener(this);
            AbstractTransform.Type[] types = AbstractTransform.Type.values();
            for (AbstractTransform.Type type : types) {
                // A container that already carries a layer node is reused as is; otherwise a node
                // is created, made visible and filled recursively from the container's children
                // before it is hung under the root.
                LayerContainer node = (LayerContainer) curDataInfo.getTransformationNode(type);
                DefaultMutableTreeNode layerNode = node.getLayerNode();
                if (layerNode == null) {
                    layerNode = new DefaultMutableTreeNode(node);
                    node.setLayerNode(layerNode);
                    node.setLayerVisible(true);
                    addChildrenToTree(node, layerNode);
                }
                rootNode.add(layerNode);
            }
            addLayersFromDataInfo(curDataInfo, table.getMatrix(), table.isObsColumn());
        }
        updateTable();
        // Column 0 is the narrow visibility column, held to at most 25 pixels; column 1 holds the
        // names.
        layerTreeTable.getColumnModel().getColumn(0).setPreferredWidth(25);
        layerTreeTable.getColumnModel().getColumn(0).setMaxWidth(25);
        layerTreeTable.getColumnModel().getColumn(1).setPreferredWidth(80);
    }

    public void addLayer(AbstractLayer layer) {
        addLayer(layer, null);
    }

    /**
     * A group layer is attached under the root child whose DataGroupLayer wraps the same group
     * column of type 0; if no child matches, nothing is attached and the table is not refreshed.
     * Transforms go to the transform overload.
     */
    public void addLayer(AbstractLayer layer, ProgressManager progressManager) {
        if (layer instanceof DataGroupLayer) {
            AbstractDataInfo info = getInfo();
            layer.setCreated(getGUI(), false);
            Description groupColumn = (Description) info.getGroupColumnByType(0);
            for (int i = 0, size = rootNode.getChildCount(); i < size; i++) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) rootNode.getChildAt(i);
                if ((node.getUserObject() instanceof DataGroupLayer)
                        && (((DataGroupLayer) node.getUserObject()).getUserObject() == groupColumn)) {
                    node.add(layer.getLayerNode());
                    updateTable();
                    return;
                }
            }
        } else if (layer instanceof AbstractTransform)
            addLayer((AbstractTransform) layer);
    }

    public void addLayer(AbstractTransform layer) {
        addLayer(layer, null);
    }

    /**
     * The layer takes the visibility of its type's container and is inserted by priority before
     * the add event (type 0) is raised; globalAdd layers are announced through the data set, all
     * others only through this panel's info.
     */
    public void addLayer(AbstractTransform layer, ProgressManager progressManager) {
        if (layer != null) {
            AbstractDataInfo info = getInfo();
            layer.setCreated(project_gui, info);
            LayerContainer node = (LayerContainer) info.getTransformationNode(layer.getTransformationType());
            layer.setLayerVisible(node.isLayerVisible());
            addSortedToPriority(node, layer);
            DataInfoEvent event = new
                    DataInfoEvent(info, (byte) 0, layer, null, progressManager);
            if (layer.getTransformationType() == AbstractTransform.Type.globalAdd)
                dataSet.triggetDataInfoEvent(event);
            else
                info.triggerEvent(event);
        }
    }

    /**
     * Keeps a container's transforms in descending priority: the layer goes before the first
     * transform with a lower priority, so equal priorities keep insertion order. Example with
     * priorities [5, 3, 1] and a new 3: index 0 (5) and index 1 (3) are not lower, index 2 (1) is,
     * giving [5, 3, new 3, 1].
     */
    public static void addSortedToPriority(LayerContainer container, AbstractTransform layer) {
        int childCount = container.getTreeNodeCount();
        // if root has children
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                if ((container.getTreeNodeAt(i) instanceof AbstractTransform) &&
                        (((AbstractTransform) container.getTreeNodeAt(i)).getPriority() < layer.getPriority())) {
                    container.insertTreeNode(layer, i);
                    break;
                }
                // Reached only when no earlier index broke out of the loop, so the layer is
                // appended once when every child has equal or higher priority.
                if (i == childCount - 1)
                    container.addTreeNode(layer);
            }
        }
        // if root has no children
        else
            container.addTreeNode(layer);
    }

    /**
     * Layers are created by the wizard through addLayerFromWizard, so nothing is returned here.
     */
    public AbstractLayer addLayer(boolean newLayer) {
        addLayerFromWizard(null);
        return null;
    }

    public void addLayerFromWizard(String selectWizardType) {
        TransformationWizard wiz = new TransformationWizard(variable, dataSet);
        // Mode 0 lets the user choose the kind of modification; with a preselected type the wizard
        // runs in mode 1.
        int mode = 0;
        if (selectWizardType != null) {
            wiz.selectWizardType(selectWizardType);
            mode = 1;
        }
        // Layers are created only when the wizard returns 1; cleanUp runs afterwards whether or
        // not they were created.
        if (wiz.executeWizard(mode) == 1)
            wiz.createLayers(this, dataSet.getOriginalMatrix(), this instanceof ObservationSettings,
                    getInfo());
        wiz.cleanUp();
    }

    public void addToPopup(Project_GUI gui, DataTreeInterface layer, Point point,
                           JPopupMenu popupMenu, boolean left) {
        AbstractLayer menuLayer = getSelectedLayer();
        if (menuLayer != null) menuLayer.addToPopup(gui, layer, point, popupMenu, left);
    }

    public boolean dataInfoEvent(DataInfoEvent dataInfoEvent) {
        if (dataInfoEvent.getT1() instanceof AbstractTransform) {
            AbstractDataInfo info = getInfo();
            AbstractTransform layer = (AbstractTransform) dataInfoEvent.getT1();
            AbstractDataInfo transInfo = layer.getDataInfo();
            // Transform events only matter when the transform has no info of its own or its info
            // shares this panel's group ID.
            if ((transInfo == null) || (transInfo.getGroupID() == info.getGroupID())) {
                switch (dataInfoEvent.getType()) {
                    case 0:
                        // The node-existence check keeps repeated add events from putting the same
                        // layer into the tree twice.
                        if (getNodeForLayer(dataInfoEvent.getT1()) == null) {
                            addSubLayerIntern(
                                    (LayerContainer) info.getTransformationNode(layer.getTransformationType()),
                                    layer, layer.isLayerVisible());
                        }
                        break;
                    case 1:
                        // Type 1 is a removal; the layer's node and everything under it leave the
                        // tree.
                        DefaultMutableTreeNode node = getNodeForLayer(layer);
                        if (node != null) {
                            removeRecursive(node);
                        }
                        break;
                }
            }
        }
        boolean updateTable = true;
        // Class events with change type 2 skip the table refresh; every other event refreshes it,
        // and true is always returned.
        if ((dataInfoEvent instanceof DataInfoClassEvent) && (
                (((DataInfoClassEvent) dataInfoEvent).getChangeType() == 2)))
            updateTable = false;
        if (updateTable)
            updateTable();
        return true;
    }

    public AbstractDataInfo getInfo() {
        return variable ? variablesInfo : observationsInfo;
    }

    public AbstractTransform getLayerWithColumn(AbstractInnerColumn column) {
        return getLayerWithColumn(getInfo().getTransformationNode(), column);
    }

    /**
     * Depth-first search that returns the first transform whose inner column is the very same
     * object (identity, not equals); non-matching transforms are searched into as well, and null
     * means no match anywhere below the node.
     */
    public AbstractTransform getLayerWithColumn(DataTreeInterface node, AbstractInnerColumn column) {
        for (int i = 0, size = node.getTreeNodeCount(); i < size; i++) {
            DataTreeInterface tree = node.getTreeNodeAt(i);
            if ((tree instanceof AbstractTransform) &&
                    ((((AbstractTransform) tree).getInnerColumn()) == column)) {
                return (AbstractTransform) tree;
            } else {
                tree = getLayerWithColumn(tree, column);
                if (tree != null) return (AbstractTransform) tree;
            }
        }
        return null;
    }

    /**
     * A protected data set disables the panel and every transform node; globalAdd transforms keep
     * their state (see setNodeEnabled).
     */
    public void handleStatus() {
        boolean status = !dataSet.isProtected();
        setAllEnabled(status);
        setNodeEnabled(rootNode, status);
    }

    public void layerRemoved(AbstractLayer layer, boolean bool) {
        if (layer instanceof AbstractTransform) ((AbstractTransform) layer).remove();
        else if (layer instanceof DataGroupLayer) {
            DefaultMutableTreeNode node = layer.getLayerNode();
            if (node != null) ((DefaultMutableTreeNode) node.getParent()).remove(node);
            ((DataGroupLayer) layer).remove();
            updateTable();
        }
    }

    public void layerSelected(AbstractLayer layer) {}

    /**
     * Visibility changes raise event type 4, carrying the transform when one layer changed or no
     * layer when a whole type container was toggled; globalAdd ones go through the global trigger.
     */
    public void layerVisibleChanged(AbstractLayer layer) {
        DataInfoEvent event;
        if (layer instanceof AbstractTransform) {
            AbstractTransform trans = (AbstractTransform) layer;
            event = new DataInfoEvent(getInfo(), (byte) 4, trans);
            if (trans.getTransformationType() == AbstractTransform.Type.globalAdd)
                getInfo().triggerGlobalEvent(event);
            else
                getInfo().triggerEvent(event);
        } else {
            if (layer instanceof LayerContainer) {
                event = new DataInfoEvent(getInfo(), (byte) 4);
                if (((LayerContainer) layer).getTransformationType() ==
                        AbstractTransform.Type.globalAdd)
                    getInfo().triggerGlobalEvent(event);
                else
                    getInfo().triggerEvent(event);
            }
        }
    }

    public boolean selectLayerWithColumn(AbstractInnerColumn column) {
        AbstractTransform trans = getLayerWithColumn(column);
        if (trans != null) {
            selectLayer(trans);
            return true;
        }
        else {
            // With no matching layer the selection is cleared, so an earlier selection does not
            // stay highlighted.
            layerTreeTable.clearSelection();
            return false;
        }
    }

    public void setCreated(DataSetTable prop, boolean bool) {
        project_gui = prop.getProject_GUI();
        setWindow(curTable.getAbstractTable());
        Data_GUI data_gui = project_gui.getData_GUI();
        // Only direct children of the window that are layers are marked created, with the data GUI
        // rather than the project GUI.
        for (int i = 0; i < window.getTreeNodeCount(); i++) {
            if (window.getTreeNodeAt(i) instanceof AbstractLayer)
                ((AbstractLayer) window.getTreeNodeAt(i)).setCreated(data_gui, bool);
        }
    }

    protected void cleanUpChild() {
        if (layerTreeTable != null) {
            layerTreeTable.cleanUp();
            layerTreeTable = null;
        }
        dataSet = null;
        project_gui = null;
        // The listener must be removed before the two info fields are nulled, because getInfo
        // reads them; in the other order it would return null and the panel would stay registered.
        if (getInfo() != null)
            getInfo().removeListener(this);
        observationsInfo = null;
        variablesInfo = null;
        curTable = null;
    }

    protected Class[] getCTypes() {
        // One renderer class per column: the visibility column, then the tree column.
        return new Class[]{VisibleTableCellRenderer.class, TreeTableModel.class};
    }

    /**
     * The loop stops one before the last entry because the last layer cannot move down. The tree
     * node and container entry are both moved so their indexes stay aligned, and event type 5
     * passes the moved layer and the one now before it.
     */
    protected void moveLayerDown_actionPerformed(ActionEvent event) {
        AbstractLayer layer = getSelectedLayer();
        if (layer instanceof AbstractTransform) {
            DataTreeInterface container =
                    getInfo().getTransformationNode(((AbstractTransform) layer).getTransformationType());
            if (container != null) {
                for (int i = 0, size = container.getTreeNodeCount() - 1; i < size; i++) {
                    if (container.getTreeNodeAt(i).equals(layer)) {
                        DefaultMutableTreeNode layerNode =
                                layer.getLayerNode();
                        if (layerNode.getParent() instanceof DefaultMutableTreeNode) {
                            DefaultMutableTreeNode parent =
                                    (DefaultMutableTreeNode) layerNode.getParent();
                            // Swing's insert takes the node out of this parent before inserting,
                            // so index i+1 lands one place lower: [A, B, C, D] with A at 0 becomes
                            // [B, A, C, D].
                            if (i < (parent.getChildCount() - 2))
                                parent.insert(layerNode, i + 1);
                            else {
                                // For the second-to-last position, removing and appending puts the
                                // node last: with four children and i = 2 the result is index 3.
                                parent.remove(layerNode);
                                parent.add(layerNode);
                            }
                            container.swapNodes(i, i + 1);
                            updateTable();
                            repaintLayers();
                            DataInfoEvent event1 =
                                    new DataInfoEvent(getInfo(), (byte) 5,
                                            (AbstractTransform) layer,
                                            (AbstractTransform) container.getTreeNodeAt(i));
                            if (((AbstractTransform) layer).getTransformationType() ==
                                    AbstractTransform.Type.globalAdd)
                                getInfo().triggerGlobalEvent(event1);
                            else
                                getInfo().triggerEvent(event1);
                            break;
                        }
                        // The layer was found, so the search ends here even when its node has no
                        // usable parent and nothing moved.
                        break;
                    }
                }
            }
            // The control table is refreshed even when the layer was not found or was already
            // last.
            curTable.fireUpdate();
        }
    }

    protected void moveLayerUp_actionPerformed(ActionEvent event) {
        AbstractLayer layer = getSelectedLayer();
        if (layer instanceof AbstractTransform) {
            DataTreeInterface container =
                    getInfo().getTransformationNode(((AbstractTransform) layer).getTransformationType());
            if (container != null) {
                // Starts at 1 because the first layer cannot move up.
                for (int i = 1, size = container.getTreeNodeCount(); i < size; i++) {
                    if (container.getTreeNodeAt(i).equals(layer)) {
                        DefaultMutableTreeNode layerNode =
                                layer.getLayerNode();
                        TreeNode node = layerNode.getParent();
                        if (node instanceof DefaultMutableTreeNode) {
                            ((DefaultMutableTreeNode) node).insert(layerNode, i - 1);
                            container.swapNodes(i, i - 1);
                            updateTable();
                            repaintLayers();
                            DataInfoEvent event1 =
                                    new DataInfoEvent(getInfo(), (byte) 5,
                                            (AbstractTransform) layer,
                                            (AbstractTransform) container.getTreeNodeAt(i));
                            if (((AbstractTransform) layer).getTransformationType() ==
                                    AbstractTransform.Type.globalAdd)
                                getInfo().triggerGlobalEvent(event1);
                            else
                                getInfo().triggerEvent(event1);
                            break;
                        }
                        break;
                    }
                }
            }
            curTable.fireUpdate();
        }
    }

    protected String newLayerTooltip() {
        return "New modification";
    }

    protected String removeLayerTooltip() {
        return "Delete modification";
    }

    protected String renameLayerTooltip() {
        return "Rename modification";
    }

    /**
     * Empty hook called after every move; subclasses override it to redraw layer previews.
     */
    protected void repaintLayers() {}

    /**
     * Each child that is a layer is added as a sub-layer when the parent node wraps a layer,
     * otherwise as a top-level layer, and the returned node becomes the parent for that child's
     * own children; non-layer children and their subtrees are skipped.
     */
    private void addChildrenToTree(DataTreeInterface container, DefaultMutableTreeNode node) {
        for (int i = 0, size = container.getTreeNodeCount(); i < size; i++) {
            DataTreeInterface child = container.getTreeNodeAt(i);
            if (child instanceof AbstractLayer) {
                AbstractLayer childLayer = (AbstractLayer) child;
                if (node.getUserObject() instanceof AbstractLayer) {
                    addChildrenToTree(child,
                            addSubLayerIntern((AbstractLayer) node.getUserObject(), childLayer,
                                    childLayer.isLayerVisible()));
                } else
                    addChildrenToTree(child, addLayerIntern(childLayer, null, childLayer.isLayerVisible()));
            }
        }
    }

    /**
     * The group layer goes both into the tree root and into the window's container; with no group
     * column of type 0 it stays empty.
     */
    private void addLayersFromDataInfo(AbstractDataInfo info, AbstractDataMatrix matrix, boolean b) {
        Description header =
                (Description) info.getGroupColumnByType(0);
        DataGroupLayer groupLayer = new DataGroupLayer(header, b);
        rootNode.add(groupLayer.getLayerNode());
        window.addTreeNode(groupLayer);
        if (header != null) {
            for (int i = 0, size = header.getColumnCount(); i < size; i++) {
                DescriptionLayer layer = new DescriptionLayer(header, i, matrix);
                // The fixed colour is chosen by side: type 1 for an observation header, type 0
                // otherwise.
                layer.setFixedColor(CellIdentifierModel.getColorByType(header.isObs() ? 1 : 0));
                groupLayer.getLayerNode().add(layer.getLayerNode());
                groupLayer.addTreeNode(layer);
            }
        }
    }

    /**
     * Walks the whole subtree and enables or disables every transform except globalAdd ones.
     */
    private void setNodeEnabled(DefaultMutableTreeNode node, boolean b) {
        Object obj = node.getUserObject();
        if ((obj instanceof AbstractTransform) &&
                ((((AbstractTransform) obj).getTransformationType() != AbstractTransform.Type.globalAdd)))
            ((AbstractTransform) obj).setEnabled(b);
        for (int i = 0, size = node.getChildCount(); i < size; i++) {
            setNodeEnabled((DefaultMutableTreeNode) node.getChildAt(i), b);
        }
    }
}
