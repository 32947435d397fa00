/*
 * Keeps a Swing tree in step with a list, or with an XML node, whose items can have children, and
 * shows only items that pass both filter slots. Each item becomes a BasicTreeNode. The model's
 * update calls the root node's update, which walks down the tree. At each level it inserts nodes
 * for new items and removes nodes whose items are gone or are filtered out. reload, setFilter and
 * sort first purge the root's children so every node is rebuilt, then fire a structure change.
 * removeElement and insertElement change the list first and rebuild afterwards.
 */
package se.telsatia.breeze.frontend.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.breeze.common.entry.ObjectWithChildrenAndParent;
import se.telsatia.breeze.common.entry.util.BasicTreeParentInterface;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.common.swing.BreezeTree;
import se.telsatia.breeze.frontend.common.util.BreezeFilter;
import se.telsatia.breeze.frontend.common.util.ListHelper;

public class ArrayTreeModel<T> extends DefaultTreeModel {

	/**
	 * An inner class, so its insertNodeInto, removeNodeFromParent and nodesWereRemoved calls go to
	 * the enclosing model and fire tree events.
	 */
	public class BasicTreeNode extends DefaultMutableTreeNode {

		public BasicTreeNode(final Object object) {
			super(object);
		}

		public void purgeRoot() {
			// The indices are collected before removeAllChildren, because nodesWereRemoved needs
			// the old positions. Each removed subtree has its user objects nulled first.
			int count = getChildCount();
			TreeNode[] nodes = new TreeNode[count];
			int[] ai = new int[count];
			for (int i = getChildCount() - 1; i >= 0; --i) {
				BasicTreeNode node = (BasicTreeNode) getChildAt(i);
				node.clearUserObjectRecursive();
				nodes[i] = node;
				ai[i] = i;
			}
			removeAllChildren();
			nodesWereRemoved(this, ai, nodes);
		}

		public final BasicTreeNode update(List aInsertChildren, HashSet aKeySet, Object aSyncFind) {

			BasicTreeNode ret = null;
			Object userOb = getUserObject();
			// The root call passes a null list, so the root always passes this check. Any other
			// node survives only if its parent's key set still holds its object.
			if (aInsertChildren == null || aKeySet.contains(userOb) == true) {
				// User wants to show this object
				if (matches(userOb) == true) {

					// The child list stays null when the object is neither a
					// BasicTreeParentInterface nor an XML Node. No children are then inserted or
					// kept, because every existing child fails the key-set check.
					List listForChildren = null;
					// If this objects is the RootList, it will contain
					// the children-list to use as input
					if (userOb instanceof BasicTreeParentInterface) {
						BasicTreeParentInterface treeParent = (BasicTreeParentInterface) userOb;
						listForChildren = treeParent.getChildren();
					}

					if (userOb instanceof Node) {
						Node xmlNode = (Node) userOb;
						listForChildren = new ArrayList();
						NodeList nodeList = xmlNode.getChildNodes();

						for (int i = 0; i < nodeList.getLength(); ++i) {
							listForChildren.add(nodeList.item(i));
						}
					}
					// Get all keys and insert missing items
					HashSet currentKeySet = new HashSet();
					if (listForChildren != null && listForChildren.size() > 0)
						// Insert present subitems
						checkInsertChildren(listForChildren, currentKeySet);

					// Is this the object to sync after?
					if (isRoot() == false)
						ret = this;
					// Update subnodes with new object
					// Get children nodes and sync to same object

					for (int i = getChildCount() - 1; i >= 0; --i) {
						BasicTreeNode node = ((BasicTreeNode) getChildAt(i)).update(listForChildren, currentKeySet,
								aSyncFind);
						if (node != null) {
							Object treeNodeObject = node.getUserObject();
							if (treeNodeObject != null && treeNodeObject.equals(aSyncFind))
								ret = node;
						}
					}
				} else {
					clearUserObjectRecursive();
					removeNodeFromParent(this);

				}
			} else {
				clearUserObjectRecursive();
				removeNodeFromParent(this);
			}
			return ret;
		}

		/**
		 * Existing children are indexed by user object, so an item that is already shown gets no
		 * second node. New items are always appended at the end. Every item goes into kset, even
		 * one that gets no node.
		 */
		private HashSet checkInsertChildren(List aDomObjectList, HashSet kset) {

			HashMap hset = new HashMap();
			int count = getChildCount();
			for (int i = 0; i < count; ++i) {
				BasicTreeNode node = (BasicTreeNode) getChildAt(i);
				hset.put(node.getUserObject(), node);
			}

			for (Iterator i = aDomObjectList.iterator(); i.hasNext();) {
				Object ob = i.next();
				boolean isDuplicate = false;
				// An XML node gets a tree node only if it has at least one non-text child. Any
				// other object needs to pass the filters.
				if (ob instanceof Node) {
					Node xmlNode = (Node) ob;
					// Do skip empty nodes
					NodeList nodes = xmlNode.getChildNodes();
					for (int n = 0; n < nodes.getLength(); ++n) {
						Node subNode = nodes.item(n);
						if (subNode.getNodeType() != Node.TEXT_NODE)
							isDuplicate = true;
					}
				} else if (matches(ob))
					isDuplicate = true;

				if (isDuplicate == true && hset.containsKey(ob) == false) {
					int index = getChildCount();
					BasicTreeNode node = new BasicTreeNode(ob);
					insertNodeInto(node, this, index);
				}
				kset.add(ob);
			}
			return kset;
		}

		/**
		 * Clear this tree from root and all children
		 */
		private void clearUserObjectRecursive() {
			// Clear children
			int count = getChildCount();
			for (int i = 0; i < count; ++i) {
				BasicTreeNode child = (BasicTreeNode) getChildAt(i);
				child.clearUserObjectRecursive();
			}
			// Then clear root
			setUserObject(null);
		}

	}

	public static class RootList implements BasicTreeParentInterface {

		private final List list;

		public RootList(List aList) {
			list = aList;
		}

		@Override
		public List getChildren() {
			return list;
		}

		public void remove(Object ob) {
			list.remove(ob);
		}

		@Override
		public String toString() {
			return "Root";
		}

	}

	/**
	 * The model holds this list by reference. The root's RootList wraps the same instance, so
	 * changes made through either are seen by the other.
	 */
	private final List<T> list;
	/**
	 * Two independent filter slots, chosen by setFilter's index; an empty slot matches everything.
	 */
	private final BreezeFilter[] filters = new BreezeFilter[2];
	private final BasicTreeNode rootnode;
	private ListHelper.SortType type = ListHelper.SortType.Created;
	private boolean accending = true;

	public ArrayTreeModel(final List<T> aList) {
		super(null);
		list = aList;
		// The constructor passes null to super and sets the root here, because the node can only
		// be built once the list field is set. update(null) then builds the first tree.
		setRoot(rootnode = new BasicTreeNode(new RootList(list)));
		update(null);
	}

	public void cleanUp() {
		// The walk is depth first. It clears DataSetCache for each Measurement, Group or Workflow,
		// then nulls every user object, including the root's RootList, so later rebuilds no longer
		// read list.
		cleanUp(rootnode);
		rootnode.purgeRoot();
	}

	public void cleanUp(TreeNode node) {

		for (int i = 0; i < node.getChildCount(); ++i) {
			cleanUp(node.getChildAt(i));
		}

		if (node instanceof DefaultMutableTreeNode) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) node;
			Object userObject = n.getUserObject();
			if (userObject instanceof Measurement)
				DataSetCache.clear((Measurement) userObject);
			else if (userObject instanceof Group)
				DataSetCache.clear((Group) userObject);
			else if (userObject instanceof Workflow)
				DataSetCache.clear((Workflow) userObject);
			n.setUserObject(null);
		}
	}

	public List<T> getList() {
		return list;
	}

	public void insertElement(BreezeTree listview, T object) {
		int index = 0;
		// Inserted first and then moved by sort, which reuses the last sort type and direction and
		// reloads the tree.
		list.add(index, object);
		sort(listview);
	}

	@Override
	public void reload() {
		rootnode.purgeRoot();
		update(null);
		super.reload(rootnode);
	}

	public boolean removeElement(BreezeTree listview, Object object) {

		if (object instanceof ObjectWithChildrenAndParent) {
			ObjectWithChildrenAndParent xmlObject = (ObjectWithChildrenAndParent) object;
			DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) getRoot();
			// The node is looked up before the object is removed, because update(null) below drops
			// the stale node. The neighbouring nodes survive the update, so the selection set here
			// stays valid. A selection falls back from the previous sibling to the next sibling
			// and then to the parent.
			DefaultMutableTreeNode subNode = getTreeNode(rootNode, xmlObject);
			// An object without a parent is taken as top-level and removed from the root's
			// RootList instead.
			if (remove(xmlObject) == false) {
				if (rootNode.getUserObject() instanceof RootList) {
					RootList rootList = (RootList) rootNode.getUserObject();
					rootList.remove(xmlObject);
				}
			}
			if (subNode != null) {
				DefaultMutableTreeNode node = subNode.getPreviousSibling();
				if (node != null)
					listview.setSelectionPath(new TreePath(node.getPath()));
				else {
					node = subNode.getNextSibling();
					if (node != null) {
						listview.setSelectionPath(new TreePath(node.getPath()));
					} else {
						node = (DefaultMutableTreeNode) subNode.getParent();
						if (node != null) {
							listview.setSelectionPath(new TreePath(node.getPath()));
						}
					}
				}
			}
			update(null);
			return true;
		} else {
			int index = list.indexOf(object);
			if (index >= 0) {
				list.remove(index);
				update(null);
				// The same index is then selected, which is the item that followed. For example,
				// removing index 2 of 3 leaves 2 items, so index 1 is selected. If the list is now
				// empty, the selection is left alone.
				int curCount = list.size();
				if (index < curCount) {
					listview.setSelectedIndex(index);
				} else if (curCount > 0) {
					listview.setSelectedIndex(curCount - 1);
				}
				return true;
			}
		}
		return false;
	}

	private boolean remove(ObjectWithChildrenAndParent object) {

		ObjectWithChildrenAndParent parent = (ObjectWithChildrenAndParent) object.getParent();
		if (parent != null) {
			parent.removeChild(object);
			return true;
		}

		return false;
	}

	public BasicTreeNode setFilter(final BreezeFilter filter, Object aSyncFind, int aFilterIndex) {
		// Only indices 0 and 1 exist. The tree is purged so that nodes filtered out before can
		// reappear. The returned node is the one to select for aSyncFind.
		filters[aFilterIndex] = filter;
		rootnode.purgeRoot();
		BasicTreeNode ret = update(aSyncFind);
		super.reload(rootnode);
		return ret;
	}

	public void sort(BreezeTree listview) {
		sort(listview, type, accending);
	}

	public void sort(BreezeTree listview, ListHelper.SortType sortMode, boolean ascending) {
		// The sort settings are stored so that sort(listview) and insertElement reuse them. If
		// ListHelper.sort throws, the exception is printed and the tree is still reloaded. The
		// selection is then restored by value.
		type = sortMode;
		accending = ascending;
		Object selected = listview.getSelectedValue();
		try {
			ListHelper.sort(list, sortMode, ascending);
		} catch (Exception e) {
			e.printStackTrace();
		}
		reload();
		listview.setSelectedValue(selected);
	}

	public BasicTreeNode update(Object aSyncToPresent) {
		return rootnode.update(null, new HashSet(), aSyncToPresent);
	}

	/**
	 * Recursive method to get correct treenode for the send argument value.
	 * 
	 * @param node
	 * @param value
	 */
	private DefaultMutableTreeNode getTreeNode(DefaultMutableTreeNode node, Object value) {
		// Compares by identity (==), not equals, in depth-first pre-order; the first hit wins.
		if (node.getUserObject() == value)
			return node;

		for (int i = 0; i < node.getChildCount(); ++i) {
			DefaultMutableTreeNode subNode = getTreeNode((DefaultMutableTreeNode) node.getChildAt(i), value);
			if (subNode != null)
				return subNode;
		}
		return null;
	}

	/**
	 * Do all filters match this object?
	 * 
	 * @param object The object to filter
	 * @return true if specified object is not filtered
	 */
	private boolean matches(Object object) {

		for (BreezeFilter f : filters) {
			if (f != null && f.matches(object) == false)
				return false;
		}
		return true;
	}

	public int indexOf(Object object) {
		return list.indexOf(object);
	}

	/**
	 * Swaps within the list that is passed in, which need not be this model's list. It returns the
	 * element that was at index1 and rebuilds the whole tree.
	 */
	public Object swapElement(List list, int index1, int index2) {

		Object p = list.get(index1);
		list.set(index1, list.get(index2));
		list.set(index2, p);
		reload();
		return p;
	}

	/**
	 * @return the size of this list
	 */
	public int getSize() {
		return list.size();
	}
}
