/*
 * Mirrors a tree of DataTreeInterface objects as nodes of a data browser, keeping the Swing tree
 * model in step with the data. update walks a node and its children, inserting missing data
 * children through checkChild, purging nodes the browser no longer supports or shows, and
 * returning the node that matches the object searched for. A node built with a listener registers
 * it on its data object and passes it to every child it creates; Purge and PurgeRecursize
 * unregister it and clear the user object before the node leaves the model.
 */
package se.telsatia.map.main;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import se.telsatia.map.components.tree.AbstractComponentNode;
import se.telsatia.map.datasetcontainer.AbstractDataNode;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeShortcut;
import se.telsatia.map.datasetcontainer.ShortcutInterface;
import se.telsatia.map.datasetcontainer.event.DataTreeListener;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.model.AbstractModel;

public class BrowserElement extends AbstractComponentNode
{

	/**
	 * Counts direct children the browser supports and that are visible in the tree; checkChild
	 * uses the count to skip untyped data nodes with nothing to show.
	 */
	private static int getSupportedChilds(DataBrowser browser, DataTreeInterface dti)
	{
		int count = 0;
		int gcount = dti.getTreeNodeCount();
		for (int i = 0; dti != null && i < gcount; i++)
		{
			DataTreeInterface dum = dti.getTreeNodeAt(i);
			if (browser.supportInterface(dum) && isVisibleInTree(dum))
				count++;
		}
		return count;
	}

	private static boolean isVisibleInTree(DataTreeInterface dti)
	{
		return dti.isVisibleInTree();
	}

	private DataTreeListener	listener;

	public BrowserElement(DataTreeInterface dti)
	{
		super(dti);
		// Paint type is copied from a container; a model container then gets type 3, overriding
		// it.
		if (dti instanceof DataContainer)
			this.setPainttype(((DataContainer) dti).getPainttype());
		if (dti instanceof AbstractModel && ((AbstractModel) dti).isModelContainer())
			this.setPainttype(3);
	}

	public BrowserElement(DataTreeInterface dti, DataTreeListener listener)
	{
		this(dti);
		this.listener = listener;
		dti.addDataTreeChangeListener(listener);
	}

	public void change(DataBrowser browser, TreePath path, boolean select, boolean subNodes)
	{
		// A null path is rebuilt from the browser, so callers can pass null at the top and the
		// recursion supplies the child paths.
		if (path == null)
			path = new TreePath(browser.getTreePath(this));
		// Children are handled before this node, so with subNodes the whole subtree is expanded or
		// collapsed from the leaves upward.
		if (subNodes)
		{
			for (int i = 0; i < this.getChildCount(); i++)
			{
				BrowserElement element = (BrowserElement) this.getChildAt(i);
				element.change(browser, path.pathByAddingChild(element), select, subNodes);
			}
		}
		if (select)
			browser.expandPath(path);
		else
			browser.collapsePath(path);
	}

	public DataTreeInterface getDataTreeInterface()
	{
		return (DataTreeInterface) this.userObject;
	}

	public DataTreeListener getDataTreeListener()
	{
		return this.listener;
	}

	@Override
	public String getToolTipText()
	{
		DataTreeInterface dti = this.getDataTreeInterface();
		if (dti instanceof AbstractModel) 
		{
			AbstractModel model = (AbstractModel) dti;
			if (model.getDatasetchanged())
				return "<html><body>"+dti+"<br><I>DataSet changes has not been applied to the model<br>Press \"Apply Changes\" to update the model</I></body></html>";
		}
		return super.getToolTipText();
	}

	public final boolean hasDataTreeInterface(DataTreeInterface dti)
	{
		DataTreeInterface userObjectDti = this.getDataTreeInterface();
		// A shortcut is matched by the object it points to, so a shortcut node and a plain node
		// for the same data compare equal here.
		if (userObjectDti instanceof DataTreeShortcut)
			userObjectDti = ((DataTreeShortcut) userObjectDti).getShortcut();
		return dti.equals(userObjectDti);
	}

	public void Purge(DataBrowser browser)
	{
		// The root itself is never removed; its children are purged from last to first so each
		// removal leaves the indexes still to visit unchanged.
		if (this.isRoot())
		{
			for (int i = this.getChildCount() - 1; i >= 0; i--)
				((BrowserElement) this.getChildAt(i)).Purge(browser);
		}
		else
		{
			// Listeners are detached from the whole subtree before the node leaves the model.
			this.PurgeRecursize(browser);
			if (this.getParent() != null)
				((DefaultTreeModel) browser.getModel()).removeNodeFromParent(this);
		}
	}

	@Override
	public String toString()
	{
		DataTreeInterface dti = this.getDataTreeInterface();
		if (dti != null)
		{
			if (dti instanceof AbstractDataMatrix && ((AbstractDataMatrix) dti).isOrigMatrix())
				return "Original Data (" + dti + ")";
			if (dti instanceof AbstractModel)
			{
				AbstractModel model = (AbstractModel) dti;
				if (model.getDatasetchanged())
					return "* "+dti;
			}
			return dti.toString();
		}
		return super.toString();
	}

	public final BrowserElement update(DataBrowser browser, DataTreeInterface dti, boolean shortcut, boolean filterOnType)
	{
		// Ends as the descendant whose data equals dti if one is found below, else this node if
		// the browser can select it, else null.
		BrowserElement result = null;
		DataTreeInterface current = this.getDataTreeInterface();
		if (browser.supportInterface(current) && isVisibleInTree(current))
		{
			// Once any node on the way down is a shortcut, every node inserted below it is wrapped
			// as a shortcut.
			if (!shortcut && current instanceof ShortcutInterface)
				shortcut = ((ShortcutInterface) current).isShortcut();
			if (current.getTreeNodeCount() > 0)
				this.checkChild(browser, current, shortcut, filterOnType);
			if (browser.isSelectable(current))
				result = this;
			for (int i = this.getChildCount() - 1; i >= 0; i--)
			{
				// Children get filterOnType false, so the type filter applies only to the direct
				// children of the node where update started. Walking backwards keeps indexes valid
				// when a child purges itself, and with several matches the one nearest the front
				// wins.
				BrowserElement child = ((BrowserElement) this.getChildAt(i)).update(browser, dti, shortcut, false);
				if (child != null)
				{
					DataTreeInterface userObject = child.getDataTreeInterface();
					if (userObject != null && userObject.equals(dti))
						result = child;
				}
			}
		}
		else
		{
			// An unsupported or hidden node takes its subtree with it, and the result stays null.
			this.Purge(browser);
		}

		return result;
	}

	private void checkChild(DataBrowser browser, DataTreeInterface node, boolean shortcut, boolean filterOnType)
	{
		int count = node.getTreeNodeCount();
		// Inside a case, matrices go to the front and data nodes follow them.
		boolean isInCase = this.userObject instanceof Case;
		for (int i = 0; node != null && i < count; i++)
		{
			DataTreeInterface dti = node.getTreeNodeAt(i);
			// hasChild blocks duplicates, so repeated updates add only data that is new.
			if (!this.hasChild(dti) && browser.supportInterface(dti) && isVisibleInTree(dti))
			{
				if (browser.visibleContainer(dti))
				{
					// A filter of -1 lets every type through, and anything that is not a data node
					// is never filtered by type.
					byte type = browser.getFilter();
					if (!filterOnType || type == -1 || !(dti instanceof AbstractDataNode) || ((AbstractDataNode) dti).getType() == type)
					{
						DefaultTreeModel model = (DefaultTreeModel) browser.getModel();
						if (shortcut)
							dti = new DataTreeShortcut(dti);
						int index;
						// Matrices in a case and non-model members of a model container go first;
						// data nodes go right after the existing catalogue entries; everything
						// else is appended. With two data nodes and one other child present, a new
						// data node lands at index 2.
						if (isInCase && (dti instanceof AbstractDataMatrix))
							index = 0;
						else if (dti.getTreeParent() instanceof AbstractModel && ((AbstractModel) dti.getTreeParent()).isModelContainer() && !(dti instanceof AbstractModel))
							index = 0;
						else if (dti instanceof AbstractDataNode)
						{
							index = this.getCatalogueCount(isInCase);
							// Untyped data nodes, type -1, with no supported child are skipped,
							// except the one titled "Explained variances".
							if (((AbstractDataNode) dti).getType() == -1 && !dti.toString().equals("Explained variances") && getSupportedChilds(browser, dti) == 0)
								continue;
						}
						else
							index = this.getChildCount();
						model.insertNodeInto(new BrowserElement(dti, this.listener), this, index);
					}
				}
				else
					this.checkChild(browser, dti, shortcut, filterOnType);
			}
		}
	}

	private int getCatalogueCount(boolean isInCase)
	{
		int result = 0;
		int count = this.getChildCount();
		for (int i = 0; i < count; i++)
		{
			DataTreeInterface userObject = (DataTreeInterface) ((BrowserElement) this.getChildAt(i)).getUserObject();
			if (userObject instanceof AbstractDataNode || (isInCase && userObject instanceof AbstractDataMatrix))
				result++;
		}
		return result;
	}

	private boolean hasChild(DataTreeInterface dti)
	{
		// A cleaned data object never counts as present, so checkChild may insert it.
		if (!dti.isCleaned())
		{
			int count = this.getChildCount();
			for (int i = 0; i < count; i++)
			{
				if (((BrowserElement) this.getChildAt(i)).hasDataTreeInterface(dti))
					return true;
			}
		}
		return false;
	}

	private void PurgeRecursize(DataBrowser browser)
	{
		int i;
		int count = this.getChildCount();
		for (i = 0; i < count; i++)
			((BrowserElement) this.getChildAt(i)).PurgeRecursize(browser);
		DataTreeInterface dti = this.getDataTreeInterface();
		if (dti != null && this.listener != null)
			dti.removeDataTreeChangeListener(this.listener);
		// Only a shortcut that reports itself cleaned gets cleanUp called here.
		if (dti instanceof DataTreeShortcut && dti.isCleaned())
			dti.cleanUp();
		// Cleared last, after the listener was removed, so getDataTreeInterface returns null for
		// this node from now on.
		this.setUserObject(null);
		this.listener = null;
	}
}
