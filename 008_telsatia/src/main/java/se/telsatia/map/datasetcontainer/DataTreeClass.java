package se.telsatia.map.datasetcontainer;

import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.cleanup.CleanUpVector;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.event.DataTreeListener;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;

public abstract class DataTreeClass extends CleanUpVector<DataTreeInterface> implements DataTreeInterface,
        ShortcutInterface, Cloneable {
    protected DataTreeManager dataTreeManager = null;
    protected Integer nodeID;
    protected ArrayList<DataTreeListener> listenerList;
    protected String name = "";
    protected int saveIndex = -1;
    private DataTreeInterface nodeParent;
    private boolean visible = true;
    protected DataTreeInterface realParent = null;
    private boolean childrenInCalculation = true;
    private Case belongsToCase = null;

    public DataTreeClass(RandomInputStream in, MapProperty property) throws IOException {
        super(property.getPropertyStringUTF("name", "Loaded"));

        dataTreeManager = in.getDataTreeManager();
        // The ID read from the stream is registered with the manager, so links to this node can be
        // resolved while loading.
        if (dataTreeManager != null) nodeID = dataTreeManager.addUniqueID(in.getCT().id, this);
        if (property.hasProperty("name")) name = property.getLVStringUTF();
        if (property.hasProperty("vis")) visible = property.getLVBoolean();

        childrenInCalculation = property.getPropertyBoolean("cic", true);

        // The parent references are resolved by name from the stream, in the reverse of the order
        // they are written.
        this.nodeParent = property.resolveNodeFromName(in, "tp");
        this.realParent = property.resolveNodeFromName(in, "rp");
    }

    /**
     * Constructor must set name
     * 
     * @param name
     *            tree node name
     */
    public DataTreeClass(String name) {
        super(name);
        setName(name);
    }

    @Override
    public void addDataTreeChangeListener(DataTreeListener l) {
        // Null and duplicate listeners are ignored. The list is created on the first add.
        if ((l == null) || ((this.listenerList != null) && this.listenerList.contains(l))) return;

        if (this.listenerList == null) this.listenerList = new ArrayList<DataTreeListener>();
        this.listenerList.add(l);
    }

    /**
     * Add a node to the tree (similar to addTreeNode)
     * 
     * 
     * @param node
     *            DataTree node
     */
    @Override
    public void addShortcut(DataTreeInterface node) {
        if (node != null) add(node);
    }

    /**
     * Add node to popup menu
     * 
     * @param source
     *            DataTree
     * @param menu
     *            JPopupMenu
     * @param newItem
     *            add an item
     * @return true if add succeeds
     * 
     */

    @Override
    public boolean addToPopup(Project_GUI source, DataTreeInterface activeChild, Point p, JPopupMenu menu,
            boolean newItem) {
        return false;
    }

    /**
     * Add a node to the tree
     * 
     * @param node
     *            DataTree node
     */
    @Override
    public void addTreeNode(DataTreeInterface node) {
        // Cleaned nodes and null are ignored without any message.
        if ((node != null) && (!node.isCleaned())) {
            add(node);
            node.setTreeParent(this);
        }
    }

    /**
     * Add a node to the tree with shortcut for other place than the unique index
     * 
     * @param node
     *            DataTree node
     */
    @Override
    public void addTreeNode(DataTreeInterface node, DataTreeInterface real) {
        // The existing tree parent is kept. The real parent is stored on this container, not on
        // the node, and is overwritten by every call.
        if ((node != null) && (!node.isCleaned())) {
            add(node);
            if (node.getTreeParent() == null) node.setTreeParent(this);
            realParent = real;
        }
    }

    public void addTreeNodeSortedByType(DataTreeInterface node) {
        if ((node != null) && (!node.isCleaned())) {
            boolean hasType, previousHasType = false, hasInserted = false;
            // Insert directly after the first run of children with the same tree type
            for (int i = 0, n = getTreeNodeCount(); i < n; i++) {
                hasType = (getTreeNodeAt(i).getTreeType() == node.getTreeType());
                if (previousHasType && !hasType) {
                    add(i, node);
                    hasInserted = true;
                    break;
                }
                previousHasType = hasType;
            }
            if (!hasInserted) add(node);
            node.setTreeParent(this);

        }
    }

    /**
     * Set start calculation
     * 
     */
    public void beginCalculations() {
        // When children are excluded, the calculation start is not passed on to any descendant.
        if (!childrenInCalculation) return;

        DataTreeInterface it;

        for (int i = 0, n = getTreeNodeCount(); i < n; i++) {
            it = getTreeNodeAt(i);

            if (it instanceof DataTreeClass)
                ((DataTreeClass) it).beginCalculations();
            else if (it instanceof DataTreeMemoryClass) ((DataTreeMemoryClass) it).beginCalculations();
        }
    }

    /**
     * Start informing node that the recalculation starts.
     * 
     */
    public void beginUpdate() {
    }

    /**
     * Start informing node that the recalculation starts.
     * 
     * @param reference Another DataNode that has signaled the beginning of an update
     * 
     */
    public void beginUpdate(DataTreeInterface reference) {
    }

    /**
     * Start informing all recursive node that the recalculation starts.
     * 
     */
    public void beginUpdateRecursive() {
        beginUpdate();
        for (int i = 0; i < size(); i++) {
            if (get(i) instanceof DataTreeClass) ((DataTreeClass) get(i)).beginUpdateRecursive();
        }
    }

    /**
     * To make a shallow copy, which means no child is copyed.
     * 
     */
    @Override
    public Object clone() {

        return super.clone();
    }

    /**
     * Does this node contain specified node
     * 
     * @param node
     *            DataTree node
     * @return Is specified node a child
     */
    @Override
    public boolean containsTreeNode(DataTreeInterface node) {
        return contains(node);
    }

    /**
     * Clone all listeners to single Node For example: copy Signal does
     * 
     * @param n
     *            Node to copy to
     */
    public void copyDataTreeChangeListeners(DataTreeInterface n) {
        if (listenerList != null) for (Iterator<DataTreeListener> it = listenerList.iterator(); it.hasNext();)
            n.addDataTreeChangeListener(it.next());
    }

    /**
     * To make a cut and paste in a tree
     * 
     * ( Never call cleanUp )
     * 
     * @param it
     *            what to paste
     */
    public void cutPaste(DataTreeInterface it) {
        // The node is detached from its previous parent without being cleaned, and then attached
        // here.
        DataTreeInterface koll = it.getTreeParent();
        if (koll != null) koll.removeTreeNode(it);
        addTreeNode(it);
    }

    /**
     * Set end calculation
     * 
     */
    public void endCalculations() {
        if (!childrenInCalculation) return;

        DataTreeInterface it;

        for (int i = 0, n = getTreeNodeCount(); i < n; i++) {
            it = getTreeNodeAt(i);

            if (it instanceof DataTreeClass)
                ((DataTreeClass) it).endCalculations();
            else if (it instanceof DataTreeMemoryClass) ((DataTreeMemoryClass) it).endCalculations();
        }
    }

    /**
     * End informing node that the recalculation starts.
     * 
     */
    public void endUpdate() {
    }

    /**
     * End informing recursive that the recalculation starts.
     * 
     */
    public void endUpdateRecursive() {
        endUpdate();
        for (int i = 0; i < size(); i++) {
            if (get(i) instanceof DataTreeClass) ((DataTreeClass) get(i)).endUpdateRecursive();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DataTreeInterface) {
            DataTreeInterface it = (DataTreeInterface) obj;

            // Equality is by unique ID whenever either side has one. Without IDs, nodes with the
            // same leaf state, node type, tree type and case-insensitive name fall back to the
            // list equality of the superclass.
            if (nodeID != null) return nodeID.equals(it.getID());
            if (it.getID() != null) return it.getID().equals(nodeID);

            if (it.isLeaf() != isLeaf()) return false;
            if ((getNodeType() != it.getNodeType()) || (getTreeType() != it.getTreeType())) return false;
            String s1 = toString();
            String s2 = it.toString();
            if (s1.equalsIgnoreCase(s2)) return super.equals(obj);
        }
        return false;
    }

    /**
     * Excludes its children from recalculation.
     * 
     */
    public void excludeChildrenFromCalculation() {
        childrenInCalculation = false;
    }

    public String getAbsolutePath() {
        return DataTreeManager.getAbsolutePath(this);
    }

    /**
     * The root in the tree that the node is referred too.
     * 
     * @return the ancestor or the node itself
     */
    public DataTreeInterface getAncestor() {
        return DataTreeManager.getAncestor(this);
    }

    public Case getCase() {
        // The case is found once and cached. A node with no Case ancestor looks it up again on
        // every call.
        if (belongsToCase == null) {
            DataTreeInterface ancestor = getAncestor();
            if (ancestor instanceof Case) belongsToCase = (Case) ancestor;
        }
        return belongsToCase;
    }

    /**
     * Get DataTree project reference
     * 
     * @return project
     */
    @Override
    public DataTreeManager getDataTreeManager() {
        // The manager is fetched lazily from the parent, with no ID reset.
        if ((dataTreeManager == null) && (nodeParent != null))
            setDataTreeManager(nodeParent.getDataTreeManager(), false);

        return dataTreeManager;
    }

    /**
     * Find all enabled models among the children
     * 
     * @param partName
     *            not used
     * @return DataTree List
     */
    public List<AbstractModel> getEnabledModels(String partName) {
        List<AbstractModel> list = new ArrayList<AbstractModel>();
        DataTreeInterface it;
        for (int i = 0, n = getTreeNodeCount(); i < n; i++) {
            it = getTreeNodeAt(i);
            if ((it instanceof AbstractModel) && ((AbstractModel) it).isEnabled())
                list.add((AbstractModel) it);
        }

        return list;
    }

    /**
     * Returns an icon
     * 
     * @param onlyTree
     *            If true only small "tree" icon
     * @return null, no icon by default
     */
    @Override
    public ImageIcon getIcon(byte onlyTree) {
        return null;
    }

    @Override
    public Integer getID() {
        // The ID is created on demand. It stays null while no manager is reachable.
        if ((nodeID == null) && (getDataTreeManager() != null))
            nodeID = dataTreeManager.addUniqueID(null, this);

        return nodeID;
    }

    /**
     * Get informations about this tree node
     * 
     * @return information String
     */
    @Override
    public String getInformation() {
        return "<HTML><BODY><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >"
                + "<TR>" + "<TD>Number:</TD>"
                + "<TD></TD>" + "</TR>"
                + "</TABLE></BODY></HTML>";
    }

    public ArrayList<DataTreeListener> getListenerList() {
        return listenerList;
    }

    public String getName() {
        return name;
    }

    /**
     * Find a node of a specific text
     * 
     * @param fullName
     *            text to find
     * @return DataTree node
     */
    public DataTreeInterface getNodeByName(String fullName) {
        DataTreeInterface it;
        for (int i = 0, n = getTreeNodeCount(); i < n; i++) {
            it = getTreeNodeAt(i);
            if ((it != null) && !it.isCleaned()) {
                if (EvinceScriptCommands.removeSpace(it.toString().toLowerCase())
                        .equalsIgnoreCase(EvinceScriptCommands.removeSpace(fullName)))
                    return it;
            }
        }

        return null;
    }

    /**
     * Find a node of a specific class
     * 
     * @param classType
     *            class
     * @return node of class
     */
    public DataTreeInterface getNodeByClass(Class classType) {
        DataTreeInterface it;
        for (int i = 0, n = getTreeNodeCount(); i < n; i++) {
            it = getTreeNodeAt(i);
            // Child entries are assumed to be non-null here.
            if (classType.isAssignableFrom(it.getClass()))
                return it;
        }

        return null;
    }

    /**
     * Get project of this tree
     * 
     * @return Project_GUI, or null
     */
    public Project_GUI getProject_GUI() {
        Case it = getCase();
        if ((it != null) && (it.getDataTreeManager() != null))
            return it.getDataTreeManager().getProject();

        return null;
    }

    public DataTreeInterface getRoot() {
        return DataTreeManager.getRoot(this);
    }

    @Override
    public int getSaveIndex() {
        return saveIndex;
    }

    /**
     * Get tool tip text
     * 
     * @return tool tip text (HTML markup possible)
     */
    @Override
    public String getToolTipText() {
        return toString();
    }

    /**
     * Get an item in the tree
     * 
     * @param i
     * @return node a node child
     */
    @Override
    public DataTreeInterface getTreeNodeAt(int i) {
        if ((0 <= i) && (i < size())) return get(i);

        return null;
    }

    /**
     * How many children
     * 
     * @return Number of children
     */
    @Override
    public int getTreeNodeCount() {
        return size();
    }

    /**
     * Get parent of a node
     * 
     * @return tree parent
     */
    @Override
    public DataTreeInterface getTreeParent() {
        return nodeParent;
    }

    public DataTreeClass getTreeRoot() {
        DataTreeInterface it = this;
        while (it.getTreeParent() != null)
            it = it.getTreeParent();

        // The cast assumes the top node of the tree is a DataTreeClass and fails otherwise.
        return (DataTreeClass) it;
    }

    /**
     * Get Node unique index
     * 
     * @return index of node
     */
    public int getUniqueIndex() {
        // This is the index within the real parent when there is one, otherwise within the tree
        // parent. It is -1 when neither is a DataTreeClass or this node is not found there.
        DataTreeInterface realPa = realParent != null ? realParent : getTreeParent();

        if (realPa instanceof DataTreeClass) return ((DataTreeClass) realPa).indexOf(this);

        return -1;
    }

    /**
     * Get Unique name inside node
     * 
     * @return name of node
     */
    public String getUniqueName() {
        return ("node" + getUniqueIndex());
    }

    /**
     * Get Unique name that starts with specific string Result is description0
     * 
     * @param description
     *            unique start of descriptor
     * @return name of node + unique number
     */
    public String getUniqueName(String description) {
        return DataTreeManager.getUniqueName(this, description);
    }

    /**
     * Does this node contain specified node
     * 
     * @param node
     *            DataTree node
     * @return Is specified node a child
     */
    public boolean hasChild(DataTreeInterface node) {
        return (indexOfTreeNode(node) >= 0);
    }

    /**
     * Does the node have any children
     * 
     * @return has a child
     */
    public boolean hasChildren() {
        return !isEmpty();
    }

    /**
     * Does the parent hav a child with the the given text
     * 
     * @param fullName
     *            text to find
     * @return true if such a child exists
     */
    public boolean hasChildWithName(String fullName) {
        return (getNodeByName(fullName) != null);
    }

    /**
     * indexOf child node
     * 
     * @param node
     * @return index of, or -1 */
    public int indexOfTreeNode(DataTreeInterface node) {
        return indexOf(node);
    }

    /**
     * Insert a node in tree , beginning
     * 
     * @param node
     *            DataTree node
     */
    @Override
    public void insertTreeNode(DataTreeInterface node) {
        insertTreeNode(0, node);
    }

    /**
     * Insert a node in tree , on specific poistion
     * 
     * @param i
     * @param node
     *            DataTree node
     */
    public void insertTreeNode(int i, DataTreeInterface node) {
        if ((node != null) && (!node.isCleaned())) {
            add(i, node);
            node.setTreeParent(this);
        }
    }

    /**
     * Is empty
     * 
     * @return !hasChildren
     */
    public boolean isEmptyTreeNode() {
        return isEmpty();
    }

    /**
     * Is this node a leaf
     * 
     * @return empty
     */
    @Override
    public boolean isLeaf() {
        return isEmpty();
    }

    /**
     * Is this node a tree node Thas has a child
     * 
     * @return not empty
     */
    @Override
    public boolean isNode() {
        return !isLeaf();
    }

    /**
     * Is the nodes reference to the same node
     * 
     * @param it
     *            other node
     * @return same reference node
     */
    public boolean isRelatedTo(DataTreeInterface it) {
        if (it instanceof DataTreeClass)
            return getAncestor().equals(((DataTreeClass) it).getAncestor());

        return false;
    }

    /**
     * Is this node a root
     * 
     * @return parent is null
     */
    public boolean isRoot() {
        return (getTreeParent() == null);
    }

    /**
     * Is the icon an shortcut icon
     * 
     * @return shortcut
     */
    @Override
    public boolean isShortcut() {
        // A node is a shortcut only when its real parent is some node other than itself and other
        // than its tree parent.
        return realParent != null && !realParent.equals(this) && !realParent.equals(getTreeParent());
    }

    /**
     * Is the system busy with calculations
     * 
     * @return is Busy
     */
    public boolean isUpdating() {
        return false;
    }

    /**
     * Show on tree or not
     * 
     * @return true if shown in tree
     */
    @Override
    public boolean isVisibleInTree() {
        return visible;
    }

    /**
     * To move all listeners after duplication For example: moving Signal does
     * 
     * Move copies listeners to dest, clear listeners on this
     * 
     * @param n
     *            Node to move to
     */
    public void moveDataTreeChangeListeners(DataTreeClass n) {
        if (listenerList != null) {
            copyDataTreeChangeListeners(n);
            listenerList.clear();
            listenerList = null;
        }
    }

    /**
     * Is containing node with name allready
     * 
     * @param name
     *            to test
     * @return true if name exists
     */
    public boolean nameExists(String name) {
        for (int i = 0, n = getTreeNodeCount(); i < n; i++) {
            // Child entries are assumed to be non-null here.
            if (getTreeNodeAt(i).toString().equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /**
     * Remove all calculations and data
     * 
     */
    public void purge() {
        cleanUpRecursive();
    }

    /**
     * Update array to GUI that purge has occurred
     * 
     */
    public void purgeSignal() {
        Project_GUI gui = getProject_GUI();
        if (gui != null) gui.purgeSignal();
    }

    /**
     * Remove all listeners to node For example: moving Signal does
     * 
     */
    public void removeAllDataTreeChangeListener() {
        if (listenerList != null) {
            listenerList.clear();
            listenerList = null;
        }
    }

    /**
     * Remove listener
     * 
     * @param l
     *            listener
     */
    @Override
    public void removeDataTreeChangeListener(DataTreeListener l) {
        if (listenerList != null) {
            listenerList.remove(l);
            // The list is dropped once it is empty, so null means no listeners.
            if (listenerList.isEmpty()) listenerList = null;
        }
    }

    /**
     * Remove single child
     * 
     * @param it
     *            All data is cleaned, but the arrayList reference must be cleared
     * @return true if node was removed
     */
    @Override
    public boolean removeTreeNode(DataTreeInterface it) {
        // A failed removal is reported on the console and gives false.
        if (!isEmpty()) try {
            return remove(it);
        } catch (Exception e) {
            System.out.println("Cannot delete child: " + e.getMessage());
        }

        return false;
    }

    /**
     * Remove single child
     * 
     * @param index
     *            position of the child
     */
    public void removeTreeNodeAt(int index) {
        remove(index);
    }

    /**
     * Replace node
     * 
     * Clone all listeners to new node
     * 
     * @param oldIt
     *            should always be deleted
     * @param newIt
     *            Active to view
     */
    public DataTreeInterface replaceNode(DataTreeInterface oldIt, DataTreeInterface newIt) {
        return replaceNode(oldIt, newIt, true);
    }

    /**
     * Replace node, and if data should be saved or deleted
     * 
     * @param oldIt
     *            node to replace
     * @param newIt
     *            Active to view
     * @param cleanOldNode
     *            False if old data should be kept
     */
    public DataTreeInterface replaceNode(DataTreeInterface oldIt, DataTreeInterface newIt, boolean cleanOldNode) {
        int index = indexOf(oldIt);

        if (index >= 0) {
            // Listeners move from the old node to the new one before the replace event fires, so
            // the new node's listeners receive it. If oldIt is not in the list, newIt is simply
            // added at the end.
            if (newIt != null) {
                if ((oldIt instanceof DataTreeClass) && (newIt instanceof DataTreeClass)) {
                    ((DataTreeClass) oldIt).moveDataTreeChangeListeners((DataTreeClass) newIt);

                    if (((DataTreeClass) oldIt).isUpdating()) ((DataTreeClass) newIt).beginUpdate(oldIt);

                    ((DataTreeClass) newIt).triggerReplaceEvent(new DataTreeEvent(this, oldIt, newIt));
                } else if (oldIt instanceof DataTreeClass)
                    ((DataTreeClass) oldIt).triggerReplaceEvent(new DataTreeEvent(this, oldIt, newIt));

                set(index, newIt);
                newIt.setTreeParent(this);
            }

            // With a null newIt, the old node stays in its slot but is still cleaned when
            // cleanOldNode is true.
            if (oldIt != null)
                if (cleanOldNode) oldIt.cleanUp();

        } else addTreeNode(newIt);

        return newIt;
    }

    /**
     * Write this Tree node
     * 
     * @param out
     *            stream
     * @param nextIndex
     *            saveIndex
     */
    @Override
    public void SaveProperty(RandomOutputStream out, int nextIndex) throws IOException {
        // The save index is recorded before writing, so nodes written later can refer to this one.
        saveIndex = nextIndex;

        out.writePropertyStringUTF("name", name);
        out.writePropertyBoolean("vis", visible);

        out.writePropertyNode("rp", realParent);
        out.writePropertyNode("tp", nodeParent);

        out.writePropertyBoolean("cic", childrenInCalculation);

        SavePropertyLocal(out);
    }

    /**
     * Set the system to this node
     * 
     * @param DataTree
     *            project
     * 
     */
    @Override
    public void setDataTreeManager(DataTreeManager dataTreeManager, boolean isReplaced) {
        // If replacing we need new unique IDs
        if (isReplaced || ((this.dataTreeManager != null) && (this.dataTreeManager != dataTreeManager)))
            nodeID = null;

        this.dataTreeManager = dataTreeManager;

        if ((nodeID == null) && (this.dataTreeManager != null))
            nodeID = this.dataTreeManager.addUniqueID(null, this);

        // Inform all children about their root
        DataTreeInterface it;
        for (int i = 0; i < getTreeNodeCount(); i++) {
            it = getTreeNodeAt(i);
            if (it != null) it.setDataTreeManager(dataTreeManager, isReplaced);
        }
    }

    /**
     * Force set id
     * @param nodeId
     */
    public void setID(Integer nodeId) {
        this.nodeID = nodeId;
    }

    public void setListenerList(ArrayList<DataTreeListener> listenerList) {
        this.listenerList = listenerList;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Make the project dirty if there is changes
     * 
     */
    public void setProjectChanged() {
        Project_GUI gui = getProject_GUI();
        if (gui != null) gui.setProjectChanged();
    }

    /**
     * Set the system to this node
     * 
     * @param DataTree
     *            project
     * 
     */
    public void setRootNode(DataTreeManager dataTreeManager) {
        // A root gets its ID from the manager's root slot before the children are told about the
        // manager.
        if (nodeID == null) nodeID = dataTreeManager.setUniqueRoot(this);
        setDataTreeManager(dataTreeManager, false);
    }

    /**
     * Set Node in tree
     * 
     * @param index
     * @param node
     *            DataTree node
     */

    public void setTreeNode(int index, DataTreeInterface node) {
        set(index, node);
    }

    /**
     * Set tree parent. This usally means that the node belongs to the parent node.
     * 
     * @param node
     *            tree node
     */
    @Override
    public void setTreeParent(DataTreeInterface node) {
        // Setting the parent takes over the parent's manager and re-parents all children to this
        // node, so their managers change too. Passing null, or the current parent, changes nothing
        // except that a missing ID may still be assigned.
        if ((node != null) && (node != nodeParent)) {
            nodeParent = node;
            if (node.getDataTreeManager() != null)
                setDataTreeManager(node.getDataTreeManager(), false);
            else
                dataTreeManager = null;

            DataTreeInterface it;
            for (int i = 0; i < getTreeNodeCount(); i++) {
                it = getTreeNodeAt(i);
                if (it != null) it.setTreeParent(this);
            }
        }

        // An ID is assigned late once a manager becomes known.
        if ((nodeID == null) && (dataTreeManager != null))
            setDataTreeManager(dataTreeManager, false);
    }

    /**
     * set visibility for tree
     * 
     * @param b true if show in tree
     */
    public void setVisibleInTree(boolean b) {
        visible = b;
    }

    /**
     * Update array to GUI that statistic has occurred
     * 
     */
    public void statisticSignal() {
        Project_GUI gui = getProject_GUI();
        if (gui != null) gui.statisticSignal();
    }

    /**
     * Swap two children
     * 
     * @param it1
     * @param it2
     */
    @Override
    public void swapNodes(int it1, int it2) {
        DataTreeInterface it = get(it1);
        set(it1, get(it2));
        set(it2, it);
    }

    /**
     * Get a string that defines the item name
     * 
     * @return a short string that defines the object
     */
    @Override
    public String toString() {
        // A null name falls back to the superclass text.
        if (name != null) return name;

        return super.toString();
    }

    /**
     * Get a string that defines the real item name
     * 
     * @return a short string that defines the object
     */
    public String toStringShortcut() {
        return toString();
    }

    /**
     * Trigger Node Replaced In Data Tree Listeners
     * 
     * @param event
     *            replace event
     */
    public void triggerReplaceEvent(DataTreeEvent event) {
        if (listenerList != null) {
            // The list is iterated on a copy, so a listener may add or remove listeners while the
            // replace event is being delivered.
            ArrayList<DataTreeListener> list = (ArrayList<DataTreeListener>) listenerList.clone();
            Iterator<DataTreeListener> it = list.iterator();

            while (it.hasNext())
                it.next().nodeReplaced(event);
        }

        event.cleanUp();
    }

    /**
     * What should be done when class is not used any more
     * 
     */
    @Override
    protected void cleanUpChild() {
        // The ID is released first, while the manager is still set. Children are then cleared, and
        // only after that is this node detached from its parent, because the parent's
        // removeTreeNode calls equals, which reads nodeID.
        if ((dataTreeManager != null) && (nodeID != null)) dataTreeManager.removeUniqueID(nodeID);

        cleanUpRecursive();

        if (nodeParent != null) nodeParent.removeTreeNode(this);

        nodeID = null;
        dataTreeManager = null;
        realParent = null;
        nodeParent = null;

        belongsToCase = null;
    }

    /**
     * Write property
     * 
     * @param out
     *            stream
     */
    protected abstract void SavePropertyLocal(RandomOutputStream out) throws IOException;

    /**
     * Trigger Property Change In Data Tree Listeners
     * 
     * @param event
     *            property event
     */
    protected void triggerPropertyEvent(DataTreeEvent event) {
        if (listenerList != null)
            synchronized (listenerList) {
                // The list is iterated on a copy, so a listener may add or remove listeners while
                // the property event is being delivered.
                ArrayList<DataTreeListener> list = (ArrayList<DataTreeListener>) listenerList.clone();
                for (int i = 0, n = list.size(); i < n; i++) {
                    if (list.get(i) != null)
                        list.get(i).propertyChanged(event);
                }
            }
        // Property 0 also sends a rename signal to the GUI.
        if (event.getProperty() == 0) {
            Project_GUI gui = getProject_GUI();
            if (gui != null) gui.renameSignal();
        }

        // The event is cleaned up after delivery, so listeners must not keep it.
        event.cleanUp();
    }

    /**
     * Clean up and remove all children
     * 
     */
    private void cleanUpRecursive() {

        DataTreeInterface it;
        while (!isEmpty()) {
            it = getTreeNodeAt(0);
            // A child is dropped from the list when the manager has no data mask for it, when it
            // belongs to another parent (predictions excepted), or when its own cleanUp returns
            // true. If remove(it) fails, for example because equals matches nothing, the first
            // slot is removed so the loop still shrinks the list. A child that fails all three
            // tests is never removed, so the loop relies on cleanUp returning true for owned
            // children.
            if (((dataTreeManager != null) && !dataTreeManager.hasDataMask(it))
                    || ((it.getTreeParent() != this) && !(it instanceof AbstractPrediction))
                    || it.cleanUp())
                if (!remove(it)) remove(0);
        }
    }
}
