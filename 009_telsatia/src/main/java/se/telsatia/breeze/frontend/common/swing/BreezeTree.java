/*
 * Makes a JTree behave like a list backed by an ArrayTreeModel, so callers select, look up,
 * filter, sort and reorder plain user objects instead of tree nodes. Values leave through
 * getObjectFromPath, which unwraps each node's user object, and selection changes go through
 * select, which builds a TreePath and scrolls to it later on the event queue. setScrollPane
 * installs CustomTreeUI, which stretches rows to the viewport width and rebuilds its layout cache
 * on resize. addScroll only adds drag scrolling once the tree already sits inside a JViewport.
 * Many methods cast the model to ArrayTreeModel and depend on it.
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
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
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
	@Setter
	@Getter
	private Color selectionBackground;

	@Setter
	@Getter
	private Color selectionForeground = Color.white;

	/**
	 * Kept so the resize listener added in setScrollPane can ask the same UI instance to rebuild
	 * its layout.
	 */
	private CustomTreeUI treeUI;
	/**
	 * Set by setFilter; getFilteredList uses it to filter the model's list.
	 */
	private BreezeFilter breezeFilter;

	/**
	 * Tree UI that draws no connecting lines and makes each row reach the right edge of the scroll
	 * pane's viewport.
	 */
	public static class CustomTreeUI extends BasicTreeUI {
		private final JScrollPane scrollPane;

		public CustomTreeUI(JScrollPane scrollPane) {
			this.scrollPane = scrollPane;
		}
		public void updateLayout() {
			// Deferred so the layout cache is rebuilt after the resize is processed, which makes
			// every row take the new viewport width.
			SwingUtilities.invokeLater(this::configureLayoutCache);
		}

		@Override
		protected AbstractLayoutCache.NodeDimensions createNodeDimensions() {
			return new BasicTreeUI.NodeDimensionsHandler() {
				@Override
				public Rectangle getNodeDimensions(Object value, int row, int depth, boolean expanded, Rectangle size) {
					Rectangle dimensions = super.getNodeDimensions(value, row, depth, expanded, size);
					// Stretch each row to the visible width of the viewport
					int width = scrollPane.getViewport().getWidth();
					// Subtracting the row's x offset makes the row end at the viewport edge; for
					// example, a 300 px viewport and a row indented 40 px give a 260 px wide row.
					dimensions.width = width - getRowX(row, depth);
					return dimensions;
				}
			};
		}

		/**
		 * Left empty so no horizontal connector lines are painted between nodes.
		 */
		@Override
		protected void paintHorizontalLine(Graphics g, JComponent c, int y, int left, int right) {
		}

		/**
		 * Left empty so no vertical connector lines are painted.
		 */
		@Override
		protected void paintVerticalPartOfLeg(Graphics g, Rectangle clipBounds, Insets insets, TreePath path) {
		}
	}

	public BreezeTree(DefaultMutableTreeNode top) {
		super(top);
		setRootVisible(false);
		// A row height of zero makes Swing ask the cell renderer for each row's height.
		setRowHeight(0);
		setForeground(BreezeTheme.getInstance().getLabelForeground());
	}

	public BreezeTree() {
		this(null);
	}

	/**
	 * Must be called after the tree has been added to a JViewport, otherwise the drag mover is
	 * skipped and only the hand cursor behaviour is installed.
	 */
	public void addScroll() {
		Container container = getParent();
		if (container instanceof JViewport viewPort) {
			addMouseMotionListener(new DragMoverListener(viewPort, this));
		}
		addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				boolean inside = false;
				TreePath path = getPathForLocation(e.getX(), e.getY());
				if (path != null) {
					Rectangle pathBounds = getPathBounds(path);
					inside = pathBounds.contains(e.getPoint());
				}
				// The hand cursor shows only while the pointer is over a row's bounds, and the
				// default cursor everywhere else.
				if (inside) {
					setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				} else {
					setCursor(Cursor.getDefaultCursor());
				}
			}
		});
	}


	/**
	 * Collapses only the root's direct children, which hides all deeper rows as well; expects an
	 * ArrayTreeModel.
	 */
	public void collapseAll() {
		ArrayTreeModel model = (ArrayTreeModel) getModel();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
		TreePath rootpath = new TreePath(root);
		for(int i = 0; i < root.getChildCount(); i++)
		{
			TreePath path = rootpath.pathByAddingChild(root.getChildAt(i));
			collapsePath(path);
		}
	}

	public void expandAll() {
		expandAll(true);
	}

	public void expandAll(boolean recursive) {
		DefaultTreeModel model = (DefaultTreeModel) getModel();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
		expandAll(root, recursive);
	}

	/**
	 * In recursive mode the root argument is ignored and visible rows are walked instead.
	 * getRowCount is read again on each pass, so the rows revealed by each expansion are expanded
	 * in turn until the whole tree is open. Non-recursive mode expands only the direct children of
	 * the given root.
	 */
	public void expandAll(DefaultMutableTreeNode root, boolean recursive)
	{
		if(recursive) {
			for(int i = 0; i < getRowCount(); i++)
				expandRow(i);
		}else {
			TreePath rootpath = new TreePath(root);
			for(int i = 0; i < root.getChildCount(); i++)
			{
				TreePath path = rootpath.pathByAddingChild(root.getChildAt(i));
				expandPath(path);
			}
		}
	}

	/**
	 * Counts visible rows, so it changes when nodes are expanded or collapsed, unlike the size of
	 * getList.
	 */
	public int getItemCount() {
		return getRowCount();
	}

	public List getList() {
		return ((ArrayTreeModel) getModel()).getList();
	}

	/**
	 * With a filter set, the result is a new unmodifiable list from Stream.toList; without a
	 * filter, the model's own list is returned.
	 */
	public List getFilteredList() {
		List list = getList();
		if (breezeFilter != null) {
			return list.stream().filter(breezeFilter::matches).toList();
		}
		return list;
	}

	@Override
	public Object getObjectAt(Point point) {
		TreePath treePath = getPathForLocation(point.x, point.y);
		if (treePath != null) {
			return getObjectFromPath(treePath);
		}
		return null;
	}

	@Override
	public Object getSelectedValue() {
		TreePath treePath = getSelectionPath();
		if (treePath != null) {
			return getObjectFromPath(treePath);
		}
		return null;
	}

	/**
	 * Returns null rather than an empty array when nothing is selected.
	 */
	public Object[] getSelectedValues() {
		TreePath[] treePath = getSelectionPaths();
		if (treePath != null) {
			Object[] object = new Object[treePath.length];
			for (int i = 0; i < treePath.length; i++) {
				object[i] = getObjectFromPath(treePath[i]);
			}
			return object;
		}
		return null;
	}

	public void insertElement(Object node) {
		((ArrayTreeModel) getModel()).insertElement(this, node);
	}

	public boolean removeItem(Object element) {
		return ((ArrayTreeModel) getModel()).removeElement(this, element);
	}

	/**
	 * Stores the filter even when the model is not an ArrayTreeModel. If the requested selection
	 * is not found and the list is not empty, it filters again with the first list element as the
	 * selection. The selection is replaced, not added to, and the chosen user object is returned,
	 * or null if none.
	 */
	public Object setFilter(BreezeFilter breezeFilter, Object select, int layer) {
		this.breezeFilter = breezeFilter;
		TreeModel m = getModel();
		if (m instanceof ArrayTreeModel model) {
			DefaultMutableTreeNode n = model.setFilter(breezeFilter, select, layer);
			if (n == null && !model.getList().isEmpty()) {
				n = model.setFilter(breezeFilter, model.getList().getFirst(), layer);
			}
			select(n, false);
			if (n != null) {
				return n.getUserObject();
			}
		}
		return null;
	}

	public void setModel(List list) {
		setModel(new ArrayTreeModel(list));
	}

	/**
	 * Each call installs a new CustomTreeUI and adds another resize listener that rebuilds that
	 * UI's layout.
	 */
	public void setScrollPane(JScrollPane scrollPane) {
		setUI(treeUI = new CustomTreeUI(scrollPane));
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				treeUI.updateLayout();
			}
		});
	}

	public void setSelectedIndex(int i) {
		setSelectionRow(i);
	}

	public void setSelectedValueByName(String name) {
		setSelectedValue(getNodeByName(name));
	}

	public void setSelectedValue(Object node) {
		setSelectedValue(node, false);
	}

	/**
	 * The model maps the object to its tree node; with add true the node's selection is toggled
	 * rather than replaced. Does nothing unless the model is an ArrayTreeModel.
	 */
	public void setSelectedValue(Object node, boolean add) {
		if (getModel() instanceof ArrayTreeModel model) {
			DefaultMutableTreeNode n = model.update(node);
			select(n, add);
			requestFocus();
		}
	}

	/**
	 * The first entry replaces the selection and the rest toggle. A value that appears twice is
	 * therefore deselected by its second occurrence.
	 */
	public void setSelectedValues(Object[] entries) {
		if (entries.length > 0)
			setSelectedValue(entries[0], false);
		for (int i = 1; i < entries.length; i++) {
			setSelectedValue(entries[i], true);
		}
	}

	public void sort() {
		((ArrayTreeModel) getModel()).sort(this);
	}

	public void sort(ListHelper.SortType type, boolean ascending) {
		((ArrayTreeModel) getModel()).sort(this, type, ascending);
	}

	/**
	 * Only an ArrayTreeModel is asked to clean up; any other model is left alone.
	 */
	protected void cleanUpChild() {
		TreeModel treemodel = getModel();
		if (treemodel instanceof ArrayTreeModel model) {
			model.cleanUp();
		}
	}

	/**
	 * Tree nodes give back their user object; any other path component is returned as it is.
	 */
	private Object getObjectFromPath(TreePath treePath) {
		Object object = treePath.getLastPathComponent();
		if (object instanceof MutableTreeNode) {
			DefaultMutableTreeNode selectedElement = (DefaultMutableTreeNode) treePath.getLastPathComponent();
			if (selectedElement != null) {
				return selectedElement.getUserObject();
			}
		}
		return object;
	}

	private void select(DefaultMutableTreeNode n, boolean add) {
		if (n != null) {
			TreePath path = new TreePath(n.getPath());
			if (add) {
				if (isPathSelected(path)) {
					removeSelectionPath(path);
				} else {
					addSelectionPath(path);
				}
			} else {
				setSelectionPath(path);
			}
			// Scrolling is queued so it runs after the selection change has been handled.
			SwingUtilities.invokeLater(() -> scrollPathToVisible(path));
		}
	}

	public void selectAll() {
		this.setSelectionInterval(0, getItemCount());
	}

	/**
	 * Swaps the selected object with its neighbour and selects the object that swapElement
	 * returns. An object with a parent moves within its parent's child list; otherwise it moves
	 * within the model's top-level list. For example, in a three-item list the item at index 2
	 * cannot move down, and the item at index 0 cannot move up.
	 */
	public void moveSelected(boolean down) {
		Object obj = getSelectedValue();
		if (obj == null) {
			return;
		}
		ArrayTreeModel model = (ArrayTreeModel) getModel();
		List list = getList();
		int index = model.indexOf(obj);
		if (obj instanceof ObjectWithChildrenAndParent) {
			ObjectWithChildrenAndParent entry = (ObjectWithChildrenAndParent) obj;
			ObjectWithChildrenAndParent parent = (ObjectWithChildrenAndParent) entry.getParent();
			if (parent != null) {
				list = parent.getChildList();
				index = parent.getChildIndex(entry);
			}
		}
		if (down) {
			if (index >= 0 && index < list.size() - 1) {
				setSelectedValue(model.swapElement(list, index, index + 1));
			}
		} else {
			if (index > 0) {
				setSelectedValue(model.swapElement(list, index, index - 1));
			}
		}
	}


	public Object getNodeByName(String name) {
		return getNodeByName((DefaultMutableTreeNode) getModel().getRoot(), name);
	}

	/**
	 * Depth-first search in pre-order that starts at the root, even when the root is hidden, and
	 * returns the first match. A FunctionTreeNode matches on its alias or node string; any other
	 * node matches on its toString.
	 */
	private Object getNodeByName(DefaultMutableTreeNode node, String name) {
		if (node != null) {
			Object userObject = node.getUserObject();
			if (userObject instanceof FunctionTreeNode fNode) {
				if (fNode.getAliasOrNodeString().equals(name)) {
					return userObject;
				}
			}
			if (userObject.toString().equals(name)) {
				return userObject;
			}
			for (int i = 0; i < node.getChildCount(); i++) {
				DefaultMutableTreeNode childAt = (DefaultMutableTreeNode) node.getChildAt(i);
				Object result = getNodeByName(childAt, name);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * The recursive count includes the root, so one is subtracted when the root is hidden. For
	 * example, a root with two children that each have one child counts 5, or 4 with the root
	 * hidden.
	 */
	public int getNumberOfNodes() {
		TreeModel model = getModel();
		if (isRootVisible()) {
			return getNumberOfNodes(model, model.getRoot());
		} else {
			return getNumberOfNodes(model, model.getRoot()) - 1;
		}
	}

	private int getNumberOfNodes(TreeModel model, Object node) {
		int count = 1;
		int nChildren = model.getChildCount(node);
		for (int i = 0; i < nChildren; i++) {
			count += getNumberOfNodes(model, model.getChild(node, i));
		}
		return count;
	}

	/**
	 * Searches the unfiltered list and casts each element to Entry. Returns null only when the
	 * list is empty, and the first element when no name matches.
	 */
	public Entry getEntryByNameOrFirst(String name) {
		List<?> list = getList();
		if (list.isEmpty()) {
			return null;
		}
		for (Object object : list) {
			Entry entry = (Entry) object;
			if (entry.getName().equals(name)) {
				return entry;
			}
		}
		return (Entry) list.getFirst();
	}

}
