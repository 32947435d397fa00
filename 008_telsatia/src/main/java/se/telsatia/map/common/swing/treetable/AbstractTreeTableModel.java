package se.telsatia.map.common.swing.treetable;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * The tree part of a TreeTableModel: root, listeners and change events. Subclasses give the
 * children and the column values.
 */
public abstract class AbstractTreeTableModel implements TreeTableModel {
    protected Object root;
    protected final EventListenerList listenerList = new EventListenerList();

    public AbstractTreeTableModel(Object root) {
        this.root = root;
    }

    @Override
    public Object getRoot() {
        return root;
    }

    /**
     * Replaces the root and tells the listeners the whole tree changed.
     */
    public void setRoot(Object root) {
        this.root = root;
        // The path holds only the new root, so listeners take the whole tree as changed.
        nodeStructureChanged(new Object[] { root });
    }

    @Override
    public boolean isLeaf(Object node) {
        // A node without children counts as a leaf, so an empty folder looks like a leaf.
        return getChildCount(node) == 0;
    }

    /**
     * Edits made through the tree are dropped unless a subclass overrides this.
     */
    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        // Children are compared by identity, not equals. A child that is not found gives -1.
        for (int i = 0; i < getChildCount(parent); i++) {
            if (getChild(parent, i) == child) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Class getColumnClass(int column) {
        return Object.class;
    }

    /**
     * Only the tree column is editable, so that clicks in it reach the tree.
     */
    @Override
    public boolean isCellEditable(Object node, int column) {
        // The tree column reports TreeTableModel.class as its class. With the default
        // Object.class, nothing is editable until a subclass overrides getColumnClass.
        return getColumnClass(column) == TreeTableModel.class;
    }

    @Override
    public void setValueAt(Object value, Object node, int column) {
    }

    @Override
    public void addTreeModelListener(TreeModelListener listener) {
        listenerList.add(TreeModelListener.class, listener);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener listener) {
        listenerList.remove(TreeModelListener.class, listener);
    }

    /**
     * Tells the listeners that everything below the last node of the path changed.
     */
    public void nodeStructureChanged(Object[] path) {
        // Null child indices and children mark a structure change below the last node of the path.
        fireTreeStructureChanged(this, path, null, null);
    }

    protected void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
        TreeModelEvent event = new TreeModelEvent(source, path, childIndices, children);
        // getListeners returns a new array, so a listener may remove itself during the loop.
        for (TreeModelListener listener : listenerList.getListeners(TreeModelListener.class)) {
            listener.treeStructureChanged(event);
        }
    }
}
