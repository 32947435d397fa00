/*
 * Adapts a DataContainer tree to a tree table. Containers are expandable nodes whose children come
 * from toArray, and Object[] rows supply their column values by index.
 */
package se.telsatia.map.model;

import javax.swing.JTree;

import se.telsatia.map.common.swing.treetable.AbstractTreeTableModel;
import se.telsatia.map.datasetcontainer.AbstractDataNode;
import se.telsatia.map.datasetcontainer.DataContainer;

public class ModelTreeTableModel extends AbstractTreeTableModel
{
	protected String[] cNames;

	public static class EmptyObject
	{
		protected EmptyObject()
		{
		}

		public String toString()
		{
			return "";
		}
	}

	protected EmptyObject[] emptyObject = new EmptyObject[0];

	public ModelTreeTableModel(AbstractDataNode root, String[] cNames)
	{
		super(root);

		this.cNames = cNames;
	}

	public Object getChild(Object node, int i)
	{
		Object[] os = getChildren(node);
		// An index that is out of range yields the placeholder "N/A" instead of an exception.
		return os != null && i < os.length ? getChildren(node)[i] : "N/A";
	}

	public int getChildCount(Object arg0)
	{
		Object[] os = getChildren(arg0);
		if (os == null)
			return 0;

		return os.length;
	}

	public Class getColumnClass(int column)
	{
		// Columns 0 and 1 report String; every later column reports Integer.
		if (column < 2)
			return String.class;

		return Integer.class;
	}

	public int getColumnCount()
	{
		// One extra column in front of cNames holds the tree itself and is labelled with a single
		// space.
		return cNames.length + 1;
	}

	public String getColumnName(int column)
	{
		if (column == 0)
			return " ";
		return cNames[column - 1];
	}

	public Object getValueAt(JTree tree, Object object, int row, int column)
	{
		if (object instanceof DataContainer)
		{
			return object.toString();
		}

		if (object instanceof Object[])
		{
			Object[] o = (Object[]) object;
			// Array rows are indexed by table column, so element 0 lines up with the tree column.
			return o[column];
		}

		return "";
	}

	protected Object[] getChildren(Object object)
	{
		if (object instanceof DataContainer)
		{
			DataContainer d = (DataContainer) object;
			return d.toArray();
		}
		// Anything that is not a DataContainer is a leaf. The shared zero-length array means
		// callers never get null.
		return emptyObject;
	}
}
