/*
 * Shows the list held by an ArrayTreeModel as a tree and gives it list-style access.
 * getObjectFromPath and select convert between TreePath objects and the user objects stored in
 * DefaultMutableTreeNode nodes, so callers can work with selected values, the value under a point,
 * filtering and reordering. Insert, remove, sort, filter and element swaps are handed to the
 * ArrayTreeModel; the node that comes back is then selected and scrolled into view. Most methods
 * cast the model to ArrayTreeModel, so one must be installed, for example through setModel(List),
 * before they are called. setScrollPane installs a UI whose rows stretch to the viewport width and
 * draw no connecting lines.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import lombok.Getter;
import lombok.Setter;

import se.telsatia.breeze.common.entry.ObjectWithChildrenAndParent;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.frontend.common.ArrayTreeModel;
import se.telsatia.breeze.frontend.common.entry.DragMoverListener;
import se.telsatia.breeze.frontend.common.util.BreezeFilter;
import se.telsatia.breeze.frontend.common.util.ListHelper;
import se.telsatia.map.common.cleanup.CleanUpTree;

public class BreezeTree extends CleanUpTree implements BreezeListInterface {

    /**
     * Selection colours exposed through Lombok accessors; the background starts null and the
     * foreground starts white.
     */
    @Getter
    @Setter
    private Color selectionBackground;
    @Getter
    @Setter
    private Color selectionForeground = Color.white;
    /**
     * Assigned only by setScrollPane; the resize listener added there reads this field on each
     * resize.
     */
    private CustomTreeUI treeUI;
    /**
     * Last filter given to setFilter; getFilteredList applies it again to the raw list, and null
     * means no filtering.
     */
    private BreezeFilter breezeFilter;

    public BreezeTree(DefaultMutableTreeNode dn) {
        super(dn);
        // With the root hidden, the root's children become the first visible rows.
        setRootVisible(false);
        // A row height of zero or less makes JTree ask the renderer for each row's height, so rows
        // can differ in height.
        setRowHeight(0);
        setForeground(BreezeTheme.getInstance().getLabelForeground());
    }

    public BreezeTree() {
        // Starts with a null root, so there are no rows until a model is set.
        this(null);
    }

    /**
     * The parent is read once here, so this must be called after the tree is inside a viewport;
     * otherwise only the cursor listener is added.
     */
    public void addScroll() {
        Container parent = getParent();
        if (parent instanceof  JViewport) {
            addMouseMotionListener(new DragMoverListener((JViewport)parent, this));
        }
        addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                TreePath path = getPathForLocation(e.getX(), e.getY());
                boolean locationRow = false;
                if (path != null) {
                    Rectangle rowBounds = getPathBounds(path);
                    locationRow = rowBounds.contains(e.getPoint());
                }

                // The hand cursor shows only while the pointer is inside a row's node bounds;
                // empty space below the last row gets the default cursor.
                if (locationRow) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else {
                    setCursor(Cursor.getDefaultCursor());
                }

            }
        });
    }

    /**
     * Collapses only the root's direct children. Deeper nodes keep their own expanded state but
     * are hidden under their collapsed ancestor.
     */
    public void collapseAll() {
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) ((ArrayTreeModel)getModel()).getRoot();
        TreePath rootPath = new TreePath(rootNode);
        for (int i = 0; i < rootNode.getChildCount(); i++) {
            TreePath childPath = rootPath.pathByAddingChild(rootNode.getChildAt(i));
            collapsePath(childPath);
        }
    }

    public void expandAll() {
        expandAll(true);
    }

    /**
     * When wholePath is true, every descendant of the root is expanded; when false, only the root
     * path itself is expanded.
     */
    public void expandAll(boolean wholePath) {
        TreeModel model = getModel();
        if (model != null && model.getRoot() != null) {
            expandAllNodes(new TreePath(model.getRoot()), wholePath);
        }
    }

    public void expandAll(DefaultMutableTreeNode dn, boolean wholePath) {
        if (dn != null) {
            expandAllNodes(new TreePath(dn.getPath()), wholePath);
        }
    }

    /**
     * Depth-first: children are expanded before their parent, and the recursion happens only when
     * wholePath is true. Calling expandPath on a leaf has no effect in JTree.
     */
    private void expandAllNodes(TreePath treePath, boolean wholePath) {
        TreeNode node = (TreeNode) treePath.getLastPathComponent();
        if (node.getChildCount() >= 0) {
            Enumeration children = node.children();
            while (children.hasMoreElements()) {
                TreeNode treeNode = (TreeNode) children.nextElement();
                TreePath pathToExpand = treePath.pathByAddingChild(treeNode);
                if (wholePath) {
                    expandAllNodes(pathToExpand, true);
                }
            }
        }
        expandPath(treePath);
    }

    /**
     * Counts visible rows, not list elements, so children of collapsed nodes are not included.
     */
    public int getItemCount() {
        return getRowCount();
    }

    public List getList() {
        return ((ArrayTreeModel)getModel()).getList();
    }

    /**
     * With a filter set, returns a new unmodifiable list made by Stream.toList; without one,
     * returns the model's own list.
     */
    public List getFilteredList() {
        List list = getList();

        if (breezeFilter != null) {
            return (List) list.stream().filter(o -> breezeFilter.matches(o)).toList();
        }
        return list;
    }

    @Override
    public Object getObjectAt(Point p) {
        TreePath tp = getPathForLocation(p.x, p.y);
        if (tp != null) {
            return getObjectFromPath(tp);
        }
        return null;
    }

    @Override
    public Object getSelectedValue() {
        TreePath tp = getSelectionPath();
        if (tp != null) {
            return getObjectFromPath(tp);
        }
        return null;
    }

    /**
     * Returns null rather than an empty array when nothing is selected, because getSelectionPaths
     * returns null then.
     */
    public Object[] getSelectedValues() {
        TreePath[] tps = getSelectionPaths();
        if (tps != null) {
            Object[] objects = new Object[tps.length];
            for (int i = 0; i < tps.length; ++i) {
                objects[i] = getObjectFromPath(tps[i]);
            }
            return objects;
        }
        return null;
    }

    public void insertElement(Object element) {
        ((ArrayTreeModel)getModel()).insertElement(this, element);
    }

    public boolean removeItem(Object element) {
        return ((ArrayTreeModel)getModel()).removeElement(this, element);
    }

    /**
     * Stores the filter and lets the model apply it, keeping selectedValue selected if possible.
     * If no node comes back and the list is not empty, it tries again with the list's first
     * element. It returns the user object of the node that was selected, or null; with any other
     * model type only the filter is stored.
     */
    public Object setFilter(BreezeFilter filter, Object selectedValue, int maxResult) {
        this.breezeFilter = filter;
        if (getModel() instanceof ArrayTreeModel)
        {
            ArrayTreeModel model = (ArrayTreeModel)getModel();
            DefaultMutableTreeNode dn = model.setFilter(filter, selectedValue, maxResult);
            // When dn stays null, select does nothing, so the earlier selection is left in place.
            if (dn == null && !model.getList().isEmpty())
            {
                dn = model.setFilter(filter, model.getList().getFirst(), maxResult);
            }
            select(dn, false);
            if (dn != null) {
                return dn.getUserObject();
            }
        }
        return null;
    }

    public void setModel(List list) {
        setModel(new ArrayTreeModel(list));
    }

    /**
     * Each call installs a new CustomTreeUI bound to scrollPane and adds another resize listener.
     * Every listener calls updateLayout on whichever UI the field holds at that moment.
     */
    public void setScrollPane(JScrollPane scrollPane) {
        treeUI = new CustomTreeUI(scrollPane);
        setUI(treeUI);

        // Add ComponentListener to the tree to adjust the row width dynamically
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                treeUI.updateLayout(); // Trigger layout when resized
            }
        });
    }

    public void setSelectedIndex(int index) {
        setSelectionRow(index);
    }

    /**
     * The name is resolved by getNodeByName; a null result is still passed on to setSelectedValue.
     */
    public void setSelectedValueByName(String name) {
        setSelectedValue(getNodeByName(name));
    }

    public void setSelectedValue(Object object) {
        setSelectedValue(object, false);
    }

    /**
     * The model maps the object to its node through update. addToSelected true toggles that node
     * in the selection; false replaces the selection. Focus is requested afterwards, and with any
     * other model type nothing happens.
     */
    public void setSelectedValue(Object object, boolean addToSelected) {
        if (getModel() instanceof  ArrayTreeModel) {
            ArrayTreeModel model = (ArrayTreeModel) getModel();
            DefaultMutableTreeNode node = model.update(object);
            select(node, addToSelected);
            requestFocus();
        }
    }

    /**
     * The first object replaces the selection and the rest toggle. For [a, b, a], a is selected, b
     * is added, then a is toggled off, leaving only b. An empty array leaves the selection
     * unchanged.
     */
    public void setSelectedValues(Object[] objects) {
        if (objects.length > 0) {
            setSelectedValue(objects[0], false);
        }
        for (int i = 1; i < objects.length; ++i) {
            setSelectedValue(objects[i], true);
        }
    }

    public void sort() {
        ((ArrayTreeModel)getModel()).sort(this);
    }

    public void sort(ListHelper.SortType type, boolean reversed) {
        ((ArrayTreeModel)getModel()).sort(this, type, reversed);
    }

    protected void cleanUpChild() {
        if  (getModel() instanceof ArrayTreeModel) {
            ArrayTreeModel arrayTreeModel = (ArrayTreeModel) getModel();
            arrayTreeModel.cleanUp();
        }
    }

    /**
     * Returns the node's user object for mutable nodes; any other path component is returned
     * unchanged.
     */
    private Object getObjectFromPath(TreePath path) {
        Object o = path.getLastPathComponent();
        if (o instanceof MutableTreeNode) {
            DefaultMutableTreeNode mutableNode = (DefaultMutableTreeNode) path.getLastPathComponent();
            if (mutableNode != null) {
                o = mutableNode.getUserObject();
            }
        }

        return o;
    }

    /**
     * A null node is ignored. Scrolling is queued on the event thread, so it runs after events
     * already pending there.
     */
    private void select(DefaultMutableTreeNode dn, boolean addToSelected) {
        if (dn != null) {
            TreePath path = new TreePath(dn.getPath());
            if (addToSelected) {
                if (isPathSelected(path)) {
                    removeSelectionPath(path);
                } else {
                    addSelectionPath(path);
                }
            }
            else {
                setSelectionPath(path);
            }
            SwingUtilities.invokeLater(() -> scrollPathToVisible(path));
        }
    }

    public void selectAll() {
        setSelectionInterval(0, getItemCount());
    }

    /**
     * Works on the single selected value. The index comes from the model's list, or from the
     * parent's child list when the object has a parent, so moves stay among siblings. moveUp true
     * swaps the element with the one at index + 1; false swaps it with the one at index - 1. For
     * example, with size 3 and index 2, moveUp true does nothing. The object the swap returns is
     * then selected.
     */
    public void moveSelected(boolean moveUp) {
        Object object = getSelectedValue();
        if (object == null) {
            return;
        }

        ArrayTreeModel model = (ArrayTreeModel) getModel();

        List list = getList();
        int index = model.indexOf(object);
        if (object instanceof ObjectWithChildrenAndParent) {
            ObjectWithChildrenAndParent owcap = (ObjectWithChildrenAndParent) object;
            ObjectWithChildrenAndParent parent = (ObjectWithChildrenAndParent) owcap.getParent();
            if (parent != null) {
                list = parent.getChildList();
                index = parent.getChildIndex(owcap);
            }
        }

        if (moveUp) {
            if (index >= 0 && index < list.size() - 1) {
                Object newObject = model.swapElement(list, index, index + 1);
                setSelectedValue(newObject);
            }
        }
        else {
            if (index > 0) {
                Object newObject = model.swapElement(list, index, index - 1);
                setSelectedValue(newObject);
            }
        }
    }

    public Object getNodeByName(String name) {
        return getNodeByName((DefaultMutableTreeNode) getModel().getRoot(), name);
    }

    /**
     * Pre-order depth-first search in which the first match wins. A FunctionTreeNode matches on
     * its alias-or-node string, and any user object can also match on its toString.
     */
    private Object getNodeByName(DefaultMutableTreeNode dn, String name) {
        if (dn != null) {
            Object userObject = dn.getUserObject();
            if (userObject instanceof FunctionTreeNode n && n.getAliasOrNodeString().equals(name)) {
                return userObject;
            }
            if (userObject.toString().equals(name)) {
                return userObject;
            }

            for (int i = 0; i < dn.getChildCount(); ++i) {
                Object object = getNodeByName((DefaultMutableTreeNode) dn.getChildAt(i), name);
                if (object != null) {
                    return object;
                }
            }
        }
        return null;
    }

    /**
     * Counts every node in the model, including collapsed ones, and takes one off for a hidden
     * root. A root with two leaves gives 3 - 1 = 2.
     */
    public int getNumberOfNodes() {
        TreeModel model = getModel();
        if (isRootVisible()) {
            return getNumberOfNodes(model, model.getRoot());
        }
        else {
            return getNumberOfNodes(model, model.getRoot()) - 1;
        }
    }

    /**
     * One for this node plus the counts of all its children's subtrees, read through the TreeModel
     * interface.
     */
    private int getNumberOfNodes(TreeModel model, Object node) {
        int count = 1;
        int nChildren = model.getChildCount(node);
        for (int i = 0; i < nChildren; ++i) {
            count += getNumberOfNodes(model, model.getChild(node, i));
        }
        return count;
    }

    /**
     * Returns the entry whose name equals name, otherwise the first element, or null for an empty
     * list. Every element up to the match is cast to Entry.
     */
    public Entry getEntryByNameOrFirst(String name) {
        List list = getList();

        if (list.isEmpty()) {
            return null;
        } else {
            for (Object o : list) {
                Entry e = (Entry) o;

                if (e.getName().equals(name)) {
                    return e;
                }
            }

            return (Entry) list.getFirst();
        }
    }

    /**
     * BasicTreeUI variant that stretches each row's bounds to the viewport width and skips the leg
     * lines between nodes.
     */
    public static class CustomTreeUI extends BasicTreeUI {
        private final JScrollPane scrollPane;	// Reference to the parent scroll pane

        public CustomTreeUI(JScrollPane scrollPane) {
            this.scrollPane = scrollPane;
        }

        /**
         * Update the layout dynamically when the tree is resized.
         */
        public void updateLayout() {
            // configureLayoutCache runs later on the event thread, so cached node widths are
            // recomputed against the viewport's new width.
            SwingUtilities.invokeLater(() -> {
                // Recalculate the layout cache
                this.configureLayoutCache();
            });
        }

        @Override
        protected AbstractLayoutCache.NodeDimensions createNodeDimensions() {
            return new NodeDimensionsHandler() {
                @Override
                public Rectangle getNodeDimensions(Object value, int row, int depth, boolean expanded, Rectangle bounds) {
                    Rectangle dimensions = super.getNodeDimensions(value, row, depth, expanded, bounds);
                    // Adjust the width dynamically to the viewport width
                    dimensions.width = scrollPane.getViewport().getWidth() - getRowX(row, depth);
                    return dimensions;
                }
            };
        }

        @Override
        protected void paintHorizontalLine(Graphics g, JComponent c, int y, int left, int right) {
            // Override to do nothing (this prevents the default horizontal lines from rendering)
        }

        @Override
        protected void paintVerticalPartOfLeg(Graphics g, Rectangle clipBounds, Insets insets, TreePath path) {
            // Override to do nothing (this prevents the default vertical lines from rendering)
        }
    }
}
