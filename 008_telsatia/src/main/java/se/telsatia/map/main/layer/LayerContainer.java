/*
 * A grouping layer for transform results that either owns a child list or acts as a shortcut
 * linked to another container. With a link set, adding, inserting, removing, replacing, swapping
 * and reading children, as well as visibility, name, icon and info text, are forwarded to the
 * linked container, so every shortcut shows the target's children. A copy made from a shortcut
 * links to that shortcut's target. The transform type is saved as byte 0, 1 or 2 and read back by
 * the stream constructor together with the link reference.
 */
package se.telsatia.map.main.layer;

import java.io.IOException;

import javax.swing.ImageIcon;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.ShortcutInterface;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;

public class LayerContainer extends AbstractLayer implements ShortcutInterface {
    /**
     * Null when a stream-loaded container had no type property or a byte other than 0, 1 or 2.
     */
    private AbstractTransform.Type type;
    /**
     * Target container when this is a shortcut; null when this container owns its children.
     */
    private LayerContainer link;

    public LayerContainer(AbstractTransform.Type type) {
        super(0);
        this.type = type;
        // Names the container after its transform type; a type outside these three leaves the name
        // unset, so toString falls back to Layers.
        switch (type) {
            case globalAdd -> setLayerName("Classes");
            case localAdd -> setLayerName("Additions");
            case localUpdate -> setLayerName("Updates");
        }
        setEnabled(false);
    }

    public LayerContainer(LayerContainer container) {
        super(0);
        this.type = container.getTransformationType();
        // Copying a shortcut links to its target: for an original A, a copy of a copy of A still
        // links to A. The copy has no name of its own and shows A's through toString.
        if (container.link == null) {
            this.link = container;
        } else {
            this.link = container.link;
        }

        setEnabled(false);
    }

    public LayerContainer(RandomInputStream data, MapProperty property) throws IOException {
        super(data, property);

        if (property.hasProperty("type")) {
            // Byte 0, 1 and 2 map to globalAdd, localAdd and localUpdate, matching SaveProperty.
            switch (property.getLVByte()) {
                case 0 -> this.type = AbstractTransform.Type.globalAdd;
                case 1 -> this.type = AbstractTransform.Type.localAdd;
                case 2 -> this.type = AbstractTransform.Type.localUpdate;
            }
        }

        // Resolved from the lnk node reference that SaveProperty writes for every container.
        link = (LayerContainer) property.resolveNodeFromName(data, "lnk");

        setEnabled(false);
    }

    @Override
    public void addTreeNode(DataTreeInterface node) {
        if (link == null) {
            super.addTreeNode(node);
        } else {
            link.addTreeNode(node);
        }
    }

    @Override
    public void addTreeNode(DataTreeInterface node, DataTreeInterface refNode) {
        // The reference node is ignored; the node is appended as with the single-argument form.
        addTreeNode(node);
    }

    @Override
    public boolean containsTreeNode(DataTreeInterface node) {
        if (link == null) {
            return super.containsTreeNode(node);
        } else {
            return link.containsTreeNode(node);
        }
    }

    @Override
    public ImageIcon getIcon(byte type) {
        if (link == null) {
            return super.getIcon(type);
        } else {
            return link.getIcon(type);
        }
    }

    @Override
    public String getInformation() {
        if (link == null) {
            return super.getInformation();
        } else {
            return link.getInformation();
        }
    }

    @Override
    public byte getNodeType() {
        return 7;
    }

    public AbstractTransform.Type getTransformationType() {
        return type;
    }

    @Override
    public DataTreeInterface getTreeNodeAt(int nodeIndex) {
        if (link == null) {
            return super.getTreeNodeAt(nodeIndex);
        } else {
            return link.getTreeNodeAt(nodeIndex);
        }
    }

    @Override
    public int getTreeNodeCount() {
        if (link == null) {
            return super.getTreeNodeCount();
        } else {
            return link.getTreeNodeCount();
        }
    }

    @Override
    public byte getTreeType() {
        return 5;
    }

    @Override
    public void insertTreeNode(DataTreeInterface node, int nodeIndex) {
        if (link == null) {
            super.insertTreeNode(node, nodeIndex);
        } else {
            link.insertTreeNode(node, nodeIndex);
        }
    }

    @Override
    public boolean isLayerVisible() {
        if (link == null) {
            return super.isLayerVisible();
        } else {
            return link.isLayerVisible();
        }
    }

    @Override
    public boolean isShortcut() {
        // A container counts as a shortcut exactly when it has a link.
        return link != null;
    }

    @Override
    public void LoadData(RandomInputStream os) throws IOException {
    }

    @Override
    public boolean removeTreeNode(DataTreeInterface node) {
        if (link == null) {
            return super.removeTreeNode(node);
        } else {
            return link.removeTreeNode(node);
        }
    }

    @Override
    public DataTreeInterface replaceNode(DataTreeInterface oldNode, DataTreeInterface newNode, boolean del) {
        if (link == null) {
            return super.replaceNode(oldNode, newNode, del);
        } else {
            return link.replaceNode(oldNode, newNode, del);
        }
    }

    @Override
    public void SaveData(RandomOutputStream os) throws IOException {
    }

    @Override
    public void SaveProperty(RandomOutputStream data) throws IOException {
        // A null type writes no type byte, so a container loaded without a type is saved without one.
        if (type != null) {
            switch (type) {
                case globalAdd -> data.writePropertyByte("type", (byte) 0);
                case localAdd -> data.writePropertyByte("type", (byte) 1);
                case localUpdate -> data.writePropertyByte("type", (byte) 2);
            }
        }

        // Written for every container, since the stream constructor reads lnk without a presence
        // check.
        data.writePropertyNode("lnk", link);
    }

    @Override
    public boolean setLayerVisible(boolean vis) {
        // A shortcut's visibility is its target's, so toggling either one changes both views.
        if (link == null) {
            return super.setLayerVisible(vis);
        } else {
            return link.setLayerVisible(vis);
        }
    }

    @Override
    public void swapNodes(int ind1, int ind2) {
        if (link == null) {
            super.swapNodes(ind1, ind2);
        } else {
            link.swapNodes(ind1, ind2);
        }
    }

    @Override
    public String toString() {
        if (link == null) {
            return super.toString();
        } else {
            return link.toString();
        }
    }
}
