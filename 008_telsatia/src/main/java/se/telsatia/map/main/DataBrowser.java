/*
 * Shows a filtered Swing tree built over a data root and the roots of all database managers.
 * ReloadDataTree empties the hidden BrowserElement root and calls setStartNodes for each
 * candidate, which either adds a node as a top-level branch or searches its children. It then
 * reloads the model and calls UpdateDataTree to reselect the current node. Every filter setter
 * triggers a full rebuild, but nothing is built until setCreated is called. A PropertyListener,
 * passed to each BrowserElement created here, keeps tree nodes in step with replaced or changed
 * data objects, and an interaction object drives row markings and optional auto-scrolling.
 */
package se.telsatia.map.main;

import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;

import javax.help.CSH;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import se.telsatia.map.components.tree.AbstractComponentNode;
import se.telsatia.map.components.tree.AbstractComponentTree;
import se.telsatia.map.data.AbstractTable;
import se.telsatia.map.datasetcontainer.AbstractDataNode;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeShortcut;
import se.telsatia.map.datasetcontainer.ShortcutInterface;
import se.telsatia.map.datasetcontainer.TransferNode;
import se.telsatia.map.datasetcontainer.database.DataBaseControl;
import se.telsatia.map.datasetcontainer.database.DataBaseManager;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.event.DataTreeListener;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractModelContainerWindow;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;

/**
 * This class creates a tree of the children of the data tree root.
 */
public class DataBrowser extends AbstractComponentTree {

	/*
	 * Listener class for change property and replace node events
	 */
	private class PropertyListener implements DataTreeListener {

		/**
		 * Ignored; tree nodes are updated only in nodeReplaced and propertyChanged.
		 */
		public void eventFinished(DataTreeEvent e) {
		}

		/**
		 * Swaps in the replacement as the node's user object, so the node keeps its place in the
		 * tree; the model is not notified here.
		 */
		public void nodeReplaced(DataTreeEvent e) {
			DefaultMutableTreeNode node = getNode(e);
			if (node != null) {
				node.setUserObject(e.getReplaceDataTreeInterface());
			}
		}

		public void propertyChanged(DataTreeEvent e) {
			DefaultMutableTreeNode node = getNode(e);
			if (node != null) {
				model.nodeChanged(node);
			}
		}

		/**
		 * Searches depth-first from troot using the old object, which is still the user object at
		 * this point. If the old object is the current node, currentNode is first redirected to
		 * the replacement so that later updates select the new object.
		 */
		private DefaultMutableTreeNode getNode(DataTreeEvent e) {
			DataTreeInterface obj = e.getDataTreeInterface();
			if (obj != null) {
				if (obj.equals(currentNode) && e.getReplaceDataTreeInterface() != null) {
					currentNode = e.getReplaceDataTreeInterface();
				}
				return getDefaultMutableTreeNode(troot, obj);
			}
			return null;
		}
	}

	/**
	 * Hidden root whose children are the start nodes; it stays null when the browser is built
	 * without a data root, and is cleared by cleanUpChild.
	 */
	private BrowserElement troot;
	private DefaultTreeModel model;
	private DataTreeInterface root;
	private DataTreeInterface currentNode;
	private DataTreeInterface interactionObject = null;
	/**
	 * -1 disables type filtering; any other value means a start node must be an AbstractDataNode
	 * of exactly this type.
	 */
	private byte filter = -1;
	/**
	 * Bit 0x10 turns matrix tag filtering off, so the default of 16 lets every matrix pass.
	 */
	private int tagfilter = 16;
	private PropertyListener propertyListener = new PropertyListener();
	private Class classfilter;
	/**
	 * Until this is set by setCreated, ReloadDataTree and the tree-building part of UpdateDataTree
	 * do nothing.
	 */
	private boolean isCreated = false;
	private boolean filterCase = false;
	private boolean autoScrollToSelection = false;

	/**
	 * Constructor
	 * 
	 * @param root
	 *            Root of all objects
	 * @param create
	 *            Passed on to the component tree
	 */
	public DataBrowser(DataTreeInterface root, boolean create) {
		this(root, null, create);
	}

	/**
	 * Constructor
	 * 
	 * @param root
	 *            Root of all objects
	 * @param currentNode
	 *            Initial current node
	 * @param create
	 *            Passed on to the component tree
	 */
	public DataBrowser(DataTreeInterface root, DataTreeInterface currentNode,
			boolean create) {
		super(null, create);

		this.root = root;
		this.currentNode = currentNode;

		// With a null root no model is installed, and UpdateDataTree returns at once.
		if (root != null) {
			troot = new BrowserElement(root, propertyListener);
			model = new DefaultTreeModel(troot);
			setModel(model);
			// The root is hidden so that start nodes appear as top-level rows. Single selection
			// matches valueChanged, which maps the one selectedNode to currentNode.
			setRootVisible(false);
			getSelectionModel().setSelectionMode(
					TreeSelectionModel.SINGLE_TREE_SELECTION);
			setShowsRootHandles(true);
			// Tooltips on a JTree are shown only after the tree is registered with the shared
			// manager.
			ToolTipManager.sharedInstance().registerComponent(this);
		}

		// add help tags to component
		CSH.setHelpIDString(this, "evinceDatatree");
	}

	public void changeTree(boolean expand, boolean down) {
		if (troot != null) {
			troot.change(this, null, expand, down);
		}
	}

	/**
	 * Collapses the entire tree
	 */
	public void collapseTree() {
		// Collapsing a row removes the rows of its descendants and shifts the indices below it.
		// Walking from the last row upward keeps every remaining index valid.
		for (int i = getRowCount() - 1; i >= 0; i--) {
			collapseRow(i);
		}
	}

	public DataTreeInterface getCurrentNode() {
		return currentNode;
	}

	/**
	 * Returns the tree node holding a DataTreeInterface object. Returns null
	 * if the object was not found in any of the tree pathways.
	 */
	public DefaultMutableTreeNode getDefaultMutableTreeNode(
			DefaultMutableTreeNode node, DataTreeInterface obj) {
		// Preorder search in which the first node whose user object equals obj wins; a null node
		// or null obj gives null.
		if (node != null && obj != null) {
			Object o = node.getUserObject();
			if (o != null && o.equals(obj)) {
				return node;
			}
			for (int i = 0, n = node.getChildCount(); i < n; i++) {
				// n is read only once, so the count is checked again in case the child list
				// shrinks during the walk.
				if (i < node.getChildCount()) {
					DefaultMutableTreeNode tn = getDefaultMutableTreeNode(
							(DefaultMutableTreeNode) node.getChildAt(i), obj);
					if (tn != null) {
						return tn;
					}
				}
			}
		}
		return null;
	}

	public byte getFilter() {
		return filter;
	}

	public TreeNode[] getTreePath(BrowserElement dtn) {
		return model.getPathToRoot(dtn);
	}

	/**
	 * Returns 2 if the element itself is marked, 1 if any descendant is marked, and 0 otherwise.
	 * For example, a folder whose grandchild is marked gets 1. When interactionObject is null,
	 * every element returns 0.
	 */
	public byte isMarked(BrowserElement dtn) {
		if (interactionObject != null && isElementMarked(dtn)) {
			return 2;
		}
		for (int i = 0; i < dtn.getChildCount(); i++) {
			if (isMarked((BrowserElement) dtn.getChildAt(i)) > 0) {
				return 1;
			}
		}
		return 0;
	}

	public boolean isSelectable(DataTreeInterface obj) {
		return supportData(obj);
	}

	/** completely rebuilds the entire tree */
	public void ReloadDataTree() {
		ReloadDataTree(currentNode);
	}

	/** completely rebuilds the entire tree */
	public void ReloadDataTree(DataTreeInterface obj) {
		if (isCreated) { // if this one shall have a tree
			// Purges first, so the rebuild replaces the tree rather than adding to it.
			troot.Purge(this);
			int n = root.getTreeNodeCount();
			for (int i = 0; i < n; i++) { // for each child
				DataTreeInterface object = root.getTreeNodeAt(i);
				if (object != null && object.isVisibleInTree() // if visible
						&& (supportInterface(object))) { // and current filter
					// has branch
					setStartNodes(object);
				}
			}
			// Database roots are added after the data-tree children, so they appear below them.
			for (DataBaseManager dbm : DataBaseControl.getDataBaseVector()) {
				DataTreeInterface v = dbm.getRootNode();
				if (supportInterface(v)) {
					if (v.isVisibleInTree()) {
						setStartNodes(v);
					}
				}
			}
			// Signals a full structure change before UpdateDataTree restores the selection on obj.
			model.reload(troot);
			UpdateDataTree(obj);
		}
	}

	@Override
	public void scrollPathToVisible(TreePath path) {
		if (path != null) {
			makeVisible(path);
			Rectangle bounds = getPathBounds(path);
			if (bounds != null) {
				// Sets x to 0 so that revealing a deep row scrolls vertically without shifting the
				// view to the right.
				bounds.x = 0;
				scrollRectToVisible(bounds);
				if (accessibleContext != null) {
					((JTree.AccessibleJTree) accessibleContext)
							.fireVisibleDataPropertyChange();
				}
			}
		}
	}

	// scroll the tree to last selected interaction object
	public void scrollSelectedToCurrentWindow(BrowserElement dtn) {
		// Every element is visited, and each marked one is scrolled to in turn, so the last marked
		// element in preorder ends up visible.
		if (isElementMarked(dtn)) {
			scrollPathToVisible(new TreePath(dtn.getPath()));
		}
		for (int i = 0; i < dtn.getChildCount(); i++) {
			scrollSelectedToCurrentWindow((BrowserElement) dtn.getChildAt(i));
		}
	}

	// scroll the tree to selected node
	public void scrollSelectedToVisible() {
		if (selectedNode != null) {
			TreePath path = new TreePath(selectedNode.getPath());
			// Setting the selection fires valueChanged, which also updates currentNode.
			setSelectionPath(path);
			scrollPathToVisible(path);
		}
	}

	public synchronized void SelectDataTree(DataTreeInterface obj) {
		UpdateDataTree(obj);

		if (selectedNode != null) { // if anything was found
			// scroll to it
			scrollPathToVisible(new TreePath(selectedNode.getPath()));
		}
	}

	public void setAutoScrollToSelection(boolean select) {
		autoScrollToSelection = select;
		if (select) {
			// Turning the option on scrolls at once to the current markings.
			scrollSelectedToCurrentWindow(troot);
		}
	}

	public void setClassFilter(Class classfilter) {
		this.classfilter = classfilter;

		ReloadDataTree();
	}

	public void setCreated() {
		if (!isCreated) {
			isCreated = true;
			ReloadDataTree();
		}
	}

	public void setCurrentNode(DataTreeInterface obj) {
		this.currentNode = obj;
	}

	public void setFilter(byte filter) {
		this.filter = filter;

		ReloadDataTree();
	}

	public void setFilterCase(boolean filterCase) {
		this.filterCase = filterCase;

		ReloadDataTree();
	}

	public void setInteractionObject(DataTreeInterface obj) {
		interactionObject = obj;
		if (interactionObject != null && autoScrollToSelection) {
			scrollSelectedToCurrentWindow(troot);
		}
		// repaint to update the markings
		repaint();
	}

	public boolean setStartNodes(DataTreeInterface root) {
		// A node becomes a branch only if it passes the type filter, is visible and is supported;
		// its descendants are then not searched. Otherwise its visible children are searched,
		// skipping shortcuts. For example, with filter 3, a type-0 container that holds a type-3
		// node fails the test, and the search adds the type-3 node. True is returned only for a
		// direct add.
		if ((-1 == filter || (root instanceof AbstractDataNode && ((AbstractDataNode) root)
				.getType() == filter))
				&& root.isVisibleInTree() && (supportInterface(root))) { // set
																			// as
																			// branch
																			// if
																			// current
																			// filter
																			// has
																			// branch
			troot.add(new BrowserElement(root, propertyListener));
			return true;
		} else { // search for a lower level
			for (int i = 0; i < root.getTreeNodeCount(); i++) {
				DataTreeInterface obj = root.getTreeNodeAt(i);
				if (obj.isVisibleInTree()
						&& !(obj instanceof ShortcutInterface && ((ShortcutInterface) obj)
								.isShortcut())) { // if visible
					setStartNodes(obj);
				}
			}
		}
		return false;
	}

	public void setTagFilter(int tagfilter) {
		this.tagfilter = tagfilter;

		ReloadDataTree();
	}

	/**
	 * Accepts everything here; supportInterface applies it only to leaves.
	 */
	public boolean supportData(DataTreeInterface obj) {
		return true;
	}

	public boolean supportFilter(DataTreeInterface obj) {
		if (obj != null && !obj.isCleaned()) {
			// A class-filter match accepts the object at once, skipping the tag and case checks
			// below.
			if (classfilter != null && classfilter.isInstance(obj)) {
				return true;
			}
			if ((tagfilter & 0x10) == 0) {
				if (obj instanceof AbstractDataMatrix) {
					// For example, with tagfilter 0x02 a matrix tagged 0x03 passes, but one tagged
					// 0x04 is rejected.
					if ((((AbstractDataMatrix) obj).getMatrixTag() & tagfilter) == 0) {
						return false;
					}
				}
			}
			if (obj instanceof AbstractDataNode) {
				byte type = ((AbstractDataNode) obj).getType();
				// When filterCase is set, nodes of types 4 and 5 are hidden.
				if (filterCase && (type == 5 || type == 4)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public boolean supportInterface(DataTreeInterface obj) {
		if (supportFilter(obj)) {
			if (obj.isLeaf()) {
				return supportData(obj);
			}
			// Non-leaf nodes pass on the filter alone, so their children stay reachable in the
			// tree.
			return true;
		}
		return false;
	}

	/** adds to the tree without deleting what exists first */
	public synchronized void UpdateDataTree(DataTreeInterface obj) {
		if (root == null) {
			return;
		}

		// A null obj keeps the previous current node.
		if (obj != null) {
			currentNode = obj;
		}

		if (isCreated) {
			// hide all nodes that does not contain current node
			// show all nodes that contain current node, and do for each node
			// in tree
			BrowserElement ne = troot.update(this, currentNode, false, true);
			// If the node is not found, both the selection and the current node are cleared.
			if (ne == null) {
				selectedNode = null;
				currentNode = null;
			} else if (ne != selectedNode) { // stay at previously selected
				// node if possible
				selectedNode = ne;
				// Runs only when the selected element changes, so repeating an update on the same
				// node leaves the scroll position alone.
				scrollSelectedToVisible(); // scroll list to ensure visibility of
				// selected row
			}
		}
	}

	/**
	 * valueChanged(): Remembers the new selection
	 * 
	 * @param e
	 *            TreeSelectionEvent
	 */
	@Override
	public void valueChanged(TreeSelectionEvent e) {
		// super updates selectedNode first. The cast assumes that every node in this tree is a
		// BrowserElement.
		super.valueChanged(e);
		if (selectedNode == null) {
			currentNode = null;
		} else {
			currentNode = ((BrowserElement) selectedNode).getDataTreeInterface();
		}
	}

	public boolean visibleContainer(DataTreeInterface obj) {
		if (obj instanceof AbstractDataNode) {
			// Type-0 data nodes are not visible containers; every other object is.
			return ((AbstractDataNode) obj).getType() != 0;
		}

		return true;
	}

	@Override
	protected void cleanUpChild() {
		// Drops the tree, the model and the listener references once the parent has cleaned up.
		super.cleanUpChild();
		if (troot != null) {
			troot.Purge(this);
			troot = null;
		}
		model = null;
		root = null;
		currentNode = null;
		propertyListener = null;
	}

	@Override
	protected Transferable createTransferable(AbstractComponentNode dtn) {
		Object userObject = dtn.getUserObject();
		if (userObject instanceof DataTreeInterface) {
			DataTreeInterface treeInterfaceObject = (DataTreeInterface) userObject;
			// A shortcut is resolved to its target, so a drag carries the target's ID; an object
			// without an ID cannot be dragged.
			if (treeInterfaceObject instanceof DataTreeShortcut) {
				treeInterfaceObject = ((DataTreeShortcut) treeInterfaceObject)
						.getShortcut();
			}
			if (treeInterfaceObject.getID() == null) {
				return null;
			} else {
				return new TransferNode(treeInterfaceObject.getID());
			}
		}
		return null;
	}

	private boolean isElementMarked(BrowserElement dtn) {
		if (interactionObject != null) {
			DataTreeInterface treeInterfaceObject = dtn.getDataTreeInterface();
			// get object behind shortcut
			if (treeInterfaceObject instanceof DataTreeShortcut) {
				treeInterfaceObject = ((DataTreeShortcut) treeInterfaceObject)
						.getShortcut();
			}

			DataTreeInterface obj = interactionObject;
			// get object behind shortcut
			if (interactionObject instanceof DataTreeShortcut) {
				obj = ((DataTreeShortcut) interactionObject).getShortcut();
			}

			// Both sides have been resolved through shortcuts. The element is marked if it is
			// drawn in the plot, shown by the table, or selected in the model window.
			if ((obj instanceof AbstractAxisPlot && ((AbstractAxisPlot) obj)
					.hasObject(treeInterfaceObject))
					|| (obj instanceof AbstractTable && ((AbstractTable) obj)
							.getDataTreeInterface() == treeInterfaceObject)) {
				return true;
			}
			if (obj instanceof AbstractModelContainerWindow
					&& ((AbstractModelContainerWindow) obj)
							.isSelected(treeInterfaceObject)) {
				return true;
			}
			// For an external case, predictions made on that case are marked, and so are models
			// whose external predictions include one for that case.
			if (obj instanceof Case && ((Case) obj).isExternal()) {
				if (treeInterfaceObject instanceof AbstractPrediction) {
					return obj.equals(((AbstractPrediction) treeInterfaceObject)
							.getCase());
				}

				if (treeInterfaceObject instanceof AbstractModel) {
					DataContainer predictions = ((AbstractModel) treeInterfaceObject)
							.getExternalPredictions();
					if (predictions != null) {
						for (int i = 0; i < predictions.getTreeNodeCount(); i++) {
							if (predictions.getTreeNodeAt(i) instanceof AbstractPrediction
									&& obj.equals(((AbstractPrediction) predictions
											.getTreeNodeAt(i)).getCase())) {
								return true;
							}
						}
					}
				}
			} else if (obj instanceof AbstractPrediction
					&& (treeInterfaceObject instanceof Case
							|| treeInterfaceObject instanceof DataSet || treeInterfaceObject instanceof AbstractModel)) {
				return treeInterfaceObject
						.equals(((AbstractPrediction) obj).getCase())
						|| treeInterfaceObject
								.equals(((AbstractPrediction) obj).getDataSet())
						|| treeInterfaceObject
								.equals(((AbstractPrediction) obj).getModel());
			}
		}
		return false;
	}
}
