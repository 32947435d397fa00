/*
 * Base for layer nodes in the data tree: a Swing panel that also keeps an ordered list of child
 * tree nodes, a parent node and an ID registered with a DataTreeManager. A layer is either built
 * in memory or read from a saved property block; in the second case the constructor records where
 * its data block begins and reading waits until LoadIntoMemory. The two-argument save methods
 * write the shared fields, then call the subclass versions, and the reading constructor looks for
 * the same property names. setTreeParent and setDataTreeManager pass the manager down to the
 * children, registering IDs where none exist, and cleanUpChild undoes this.
 */
package se.telsatia.map.main.layer;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.datasetcontainer.DataTreeClass;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.MemoryInterface;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.event.DataTreeListener;
import se.telsatia.map.main.BrowserElement;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.window.AbstractWindow_GUI;

public abstract class AbstractLayer extends CleanUpPanel implements DataTreeInterface, MemoryInterface {
    
    // layer properties
    protected String layerName;
    protected DefaultMutableTreeNode layerNode;
    /**
     * Fixed at construction; the reading constructor takes it from the layer_nr property.
     */
    private final int layerNumber;
    
    private boolean layerVisible;
    /**
     * Children in display order; cleanUpChild sets it to null, which the null checks in the
     * accessors allow for.
     */
    private Vector<DataTreeInterface> treeVector = new Vector<>();
    
    // Data setting
    private Integer layerID;
    private DataTreeInterface nodeParent;
    private DataTreeManager dataTreeManager;
    
    // Memory and saving
    protected boolean isloaded = false;
    /**
     * File offset of this layer's data block; -1 until it is read, or saved with position storing
     * on.
     */
    protected long blockBegin = -1;
    private int saveIndex = -1;
    private File saveFile;
    
    // Gui Elements
    private BrowserElement browserElement;
    
    /**
     * True only when the saved properties carried plotv1, and only then does LoadIntoMemory read
     * the data block.
     */
    private boolean loadplots = false;
    
    protected boolean isCreated = false;

    /**
     * A layer built in memory counts as loaded and starts hidden, with no ID until a manager is
     * reached.
     */
    public AbstractLayer(int layerNumber) {
        super("Layer");
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.layerNumber = layerNumber;
        isloaded = true;
        layerVisible = false;
    }

    public AbstractLayer(RandomInputStream data, MapProperty property) throws IOException {
        super("Layer");
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // The file pointer is taken before any property is read, so LoadIntoMemory can later seek
        // back to this block; the layer starts unloaded and is registered under the ID found
        // through data.getCT().
        blockBegin = data.getFilePointer();
        saveFile = data.getFile();
        isloaded = false;
        layerID = data.getDataTreeManager().addUniqueID(data.getCT().id, this);

        if (property.hasProperty("lname")) {
            layerName = property.getLVStringUTF();
        }
        if (property.hasProperty("lvis")) {
            layerVisible = property.getLVBoolean();
        }
        layerNumber = property.getPropertyInt("layer_nr");

        if (property.hasProperty("plotv1")) {
                loadplots = true;
        }

        // The parent is looked up from the tp node reference written by SaveProperty.
        nodeParent = property.resolveNodeFromName(data, "tp");
    }

    @Override
    public void addDataTreeChangeListener(DataTreeListener data) {
    }

    @Override
    public void addShortcut(DataTreeInterface node) {
        treeVector.addElement(node);
    }

    @Override
    public boolean addToPopup(Project_GUI pg, DataTreeInterface dti, Point point, JPopupMenu menu, boolean update) {
        return false;
    }

    @Override
    public void addTreeNode(DataTreeInterface node) {
        node.setTreeParent(this);
        treeVector.addElement(node);
    }

    @Override
    public void beginCalculations() {
    }

    @Override
    public void ClearFromMemory() throws IOException {
        isloaded = false;
    }

    @Override
    public boolean containsTreeNode(DataTreeInterface node) {
        return treeVector.contains(node);
    }

    public void copySettingsFrom(AbstractLayer layer) {

    }

    @Override
    public void endCalculations() {
    }

    @Override
    public long getBlockBegin() {
        return blockBegin;
    }

    public BrowserElement getBrowserWrapper() {
        return browserElement;
    }

    @Override
    public int getDataByteSize() {
        return 1000;
    }

    @Override
    public int getDataSize() {
        return 1000;
    }

    @Override
    public DataTreeManager getDataTreeManager() {
        // On the first request, borrows the parent's manager without forcing, which also registers
        // an ID for this layer.
        if ((dataTreeManager == null) && (nodeParent != null)) {
            setDataTreeManager(nodeParent.getDataTreeManager(), false);
        }
        return dataTreeManager;
    }

    @Override
    public ImageIcon getIcon(byte state) {
        return null;
    }

    @Override
    public Integer getID() {
        // Registers a new ID on first request when a manager is reachable; otherwise it stays
        // null.
        if ((layerID == null) && (getDataTreeManager() != null)) {
            layerID = dataTreeManager.addUniqueID(null, this);
        }
        return layerID;
    }

    @Override
    public String getInformation() {
        // Builds an HTML table with a single Visible row that reads True or False.
        StringBuilder info = new StringBuilder("<HTML><BODY><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");

        // visible
            info.append("<tr><td>Visible:</td><td>");
            info.append(isLayerVisible() ? "True" : "False");
            info.append("</td></tr>");

            return info.toString();
    }

    @Override
    public long getLastUsed() {
        return 0;
    }

    public DefaultMutableTreeNode getLayerNode() {
        return layerNode;
    }

    public int getLayerNr() {
        return layerNumber;
    }

    @Override
    public byte getMemoryState() {
        // 0 when loaded and 1 otherwise; isMemoryState below uses the same mapping.
        if (isloaded) {
            return 0;
        }

        return 1;
    }

    @Override
    public byte getNodeType() {
        return 4;
    }

    @Override
    public File getSaveFile() {
        return saveFile;
    }

    @Override
    public int getSaveIndex() {
        return saveIndex;
    }

    public AbstractLayer getTopLayer() {
        if (layerNode == null) {
            return null;
        }
        // Returns the user object of the parent tree node, which is cast to AbstractLayer; with no
        // node attached the result is null.
        return (AbstractLayer) ((DefaultMutableTreeNode) layerNode.getParent()).getUserObject();
    }

    @Override
    public DataTreeInterface getTreeNodeAt(int index) {
        // Indexes are not checked here; one outside 0 to count minus 1 makes Vector throw.
        return (treeVector == null) ? null : treeVector.elementAt(index);
    }

    @Override
    public int getTreeNodeCount() {
        return (treeVector == null) ? 0 : treeVector.size();
    }

    @Override
    public DataTreeInterface getTreeParent() {
        return nodeParent;
    }

    public void initiateGUI() {

    }

    @Override
    public void insertTreeNode(DataTreeInterface node) {
        // Inserts at the front, so the most recently inserted node is listed first.
        insertTreeNode(node, 0);
    }

    public void insertTreeNode(DataTreeInterface node, int index) {
        node.setTreeParent(this);
        treeVector.insertElementAt(node, index);
    }

    @Override
    public boolean isCalculating() {
        return false;
    }

    public boolean isLayerReady() {
        return isCreated;
    }

    public boolean isLayerVisible() {
        return layerVisible;
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        return isloaded;
    }

    @Override
    public boolean isMemoryState(byte state) {
        return (isloaded == (state == 0));
    }

    @Override
    public boolean isNode() {
        return true;
    }

    @Override
    public boolean isSupportClearMemory() {
        return false;
    }

    public boolean isTopLayer() {
        if (layerNode == null) {
            return false;
        }
        // True when this layer's node sits directly under the tree root.
        return ((DefaultMutableTreeNode) layerNode.getParent()).isRoot();
    }

    @Override
    public boolean isVisibleInTree() {
        return false;
    }

    public abstract void LoadData(RandomInputStream os) throws IOException;

    @Override
    public void LoadIntoMemory(RandomInputStream data) throws IOException {
        // Does nothing once loaded. The flag is set before any reading, and for a layer saved
        // without plotv1 nothing is read at all. readFileFramework(false) runs before the seek
        // back to blockBegin, so LoadData starts at this layer's own block.
        if (!isloaded) {
            isloaded = true;

            if (loadplots) {
                data.readFileFramework(false);
                data.seek(blockBegin);
                LoadData(data);
            }
        }
    }

    public boolean PurgeSignal() {
        return false;
    }

    @Override
    public void removeDataTreeChangeListener(DataTreeListener data) {
    }

    @Override
    public boolean removeTreeNode(DataTreeInterface node) {
        return (treeVector == null) ? false : treeVector.removeElement(node);
    }

    public DataTreeInterface replaceNode(DataTreeInterface oldNode, DataTreeInterface newNode, boolean del) {
        // The new node takes the old node's slot, after a replace event is fired when the old node
        // is a DataTreeClass. With newNode null the old node stays listed and is cleaned up only
        // if del is set. If oldNode is not a child, newNode is appended. Example: children a, b, c
        // and replaceNode(b, d, true) give a, d, c, with d's parent set to this layer and b
        // cleaned up.
        int indexOf = treeVector.indexOf(oldNode);
        if (indexOf >= 0) {
            if (newNode != null) {
                if (oldNode instanceof DataTreeClass) {
                    DataTreeEvent event = new DataTreeEvent(this, oldNode, newNode);
                    ((DataTreeClass) oldNode).triggerReplaceEvent(event);
                    event.cleanUp();
                }
                treeVector.set(indexOf, newNode);
                newNode.setTreeParent(this);
            }
            if (oldNode != null && del) {
                oldNode.cleanUp();
            }
        } else {
            addTreeNode(newNode);
        }

        return newNode;
    }

    public abstract void SaveData(RandomOutputStream os) throws IOException;

    @Override
    public void SaveData(RandomOutputStream data, int saveIndex) throws IOException {
        // Records the save index, and the new block start and file only when the stream stores
        // positions, before the subclass writes its data.
        this.saveIndex = saveIndex;
        if (data.isStorePosition()) {
            blockBegin = data.getFilePointer();
            saveFile = data.getFile();
        }
        SaveData(data);
    }

    public abstract void SaveProperty(RandomOutputStream data) throws IOException;

    @Override
    public void SaveProperty(RandomOutputStream data, int saveIndex) throws IOException {
        // Writes the shared properties first, then the subclass ones; plotv1 is always written as
        // true, so every layer saved here has its data block read by LoadIntoMemory after
        // reloading.
        this.saveIndex = saveIndex;
        data.writePropertyStringUTF("lname", layerName);
        data.writePropertyBoolean("lvis", layerVisible);
        data.writePropertyInt("layer_nr", layerNumber);
        data.writePropertyBoolean("plotv1", true);
        data.writePropertyNode("tp", nodeParent);
        SaveProperty(data);
    }

    @Override
    public void setBlockBeginning(long blockBegin) {
        this.blockBegin = blockBegin;
    }

    public void setBrowserWrapper(BrowserElement browserElement) {
        this.browserElement = browserElement;
    }

    public void setCreated(AbstractWindow_GUI window, boolean recursive) {
        // Recurses only into AbstractLayer children and stops at layers already created, so a
        // repeated call changes nothing.
        if (!isCreated) {
            isCreated = true;
            for (int i = 0; i < getTreeNodeCount(); i++) {
                DataTreeInterface child = getTreeNodeAt(i);
                if (child instanceof AbstractLayer) {
                    ((AbstractLayer) child).setCreated(window, recursive);
                }
            }
        }
    }

    @Override
    public void setDataTreeManager(DataTreeManager manager, boolean force) {
        // The ID is dropped when forced or when moving from one manager to another; under the same
        // manager the existing ID stays. A new ID is registered whenever none remains, then every
        // child gets the same manager and force flag. Example: a layer with ID 5 under manager M
        // moved to N unregisters 5 from M and gets a fresh ID from N.
        if (force || ((dataTreeManager != null) && (dataTreeManager != manager))) {
            if ((dataTreeManager != null) && (layerID != null)) {
                dataTreeManager.removeUniqueID(layerID);
            }
            layerID = null;
        }
        dataTreeManager = manager;
        if ((layerID == null) && (dataTreeManager != null)) {
            layerID = dataTreeManager.addUniqueID(null, this);
        }
        for (int i = 0; i < getTreeNodeCount(); i++) {
            getTreeNodeAt(i).setDataTreeManager(manager, force);
        }
    }

    public void setLayerName(String name) {
        layerName = name;
    }

    public void setLayerNode(DefaultMutableTreeNode node) {
        layerNode = node;
    }

    public boolean setLayerVisible(boolean vis) {
        // Returns true only when the state changed; the new state is pushed to every AbstractLayer
        // child, so hiding a group hides its nested layers.
        if (layerVisible != vis) {
            layerVisible = vis;
            for (int i = 0; i < getTreeNodeCount(); i++) {
                DataTreeInterface child = getTreeNodeAt(i);
                if (child instanceof AbstractLayer) {
                    ((AbstractLayer) child).setLayerVisible(vis);
                }
            }

            return true;
        }

        return false;
    }

    public void setLayerVisible(Double[] params) {
        // Reads the first parameter as a flag through its integer part: 1.0 shows, while 0.7
        // truncates to 0 and hides.
        setLayerVisible(params[0].intValue() != 0);
    }

    @Override
    public void setSaveFile(File saveFile) {
        this.saveFile = saveFile;
    }

    @Override
    public void setTreeParent(DataTreeInterface node) {
        // Ignores null and the current parent. A new parent passes its manager down without
        // forcing, and every child is reassigned to this layer. After that, a layer that has a
        // manager but no ID still gets one registered.
        if ((node != null) && (node != nodeParent)) {
            nodeParent = node;
            setDataTreeManager(nodeParent.getDataTreeManager(), false);
            for (int i = 0; i < getTreeNodeCount(); i++) {
                getTreeNodeAt(i).setTreeParent(this);
            }
        }
        if (layerID == null && dataTreeManager != null) {
            setDataTreeManager(dataTreeManager, false);
        }
    }

    @Override
    public void swapNodes(int ind1, int ind2) {
        // Exchanges two children in place; both indexes must be valid.
        DataTreeInterface dti = treeVector.get(ind1);
        treeVector.set(ind1, treeVector.get(ind2));
        treeVector.set(ind2, dti);
    }

    @Override
    public String toString() {
        // An unnamed layer shows as Layers.
        if (layerName != null) {
            return layerName;
        }
        return "Layers";
    }

    @Override
    protected void cleanUpChild() {
        isCreated = false;
        // A child is removed only once its cleanUp succeeds, or straight away when the manager
        // holds no data mask for it; otherwise the child is only dropped from this layer's list.
        while ((treeVector != null) && !treeVector.isEmpty()) {
            DataTreeInterface node = getTreeNodeAt(0);
            if (node == null) {
                break;
            }
            if (((dataTreeManager != null) && !dataTreeManager.hasDataMask(node)) || node.cleanUp()) {
                treeVector.removeElementAt(0);
            } else {
                treeVector.removeElement(node);
            }
        }

        treeVector = null;

        // Unregisters the ID, then detaches from the parent so the parent no longer lists this
        // layer.
        if ((dataTreeManager != null) && (layerID != null)) {
            dataTreeManager.removeUniqueID(layerID);
            dataTreeManager = null;
        }
        layerID = null;

        if (nodeParent != null) {
            nodeParent.removeTreeNode(this);
            nodeParent = null;
        }
        layerNode = null;
    }
}
