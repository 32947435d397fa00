/*
 * Abstract node for database trees that builds its own right-click menu. Cut and Paste move nodes
 * through the cut node held by the shared DataBaseManager. New Folder and New Item add children
 * made by the subclass factories createNode and createItem, Rename fires a property event, and
 * Erase purges and cleans up. A node is created either fresh by name or read from a stream. The
 * GUI and manager are cached when the menu is built and cleared in cleanUpChild.
 */
package se.telsatia.map.datasetcontainer.database;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.data.quicktable.QuickTable;
import se.telsatia.map.datasetcontainer.AbstractDataNode;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;

public abstract class DataBaseNode extends AbstractDataNode implements EditableTreeInterface
{
	private DataBaseManager dataBaseManager;
	private Project_GUI project_GUI;

	//two ways to create:
	//1. new node
	//2. load from file
	public DataBaseNode(final String name)
	{
		super(name);
	}
	public DataBaseNode(final RandomInputStream rfin,MapProperty mapProperty) throws IOException
	{
		super(rfin, mapProperty);
	}
	@Override
	public void addToPopupMenu(final Project_GUI project_GUI, JPopupMenu popupMenu)
	{
		this.project_GUI = project_GUI;
		// The inherited manager is cast and cached here, so this node must belong to a
		// DataBaseManager before its menu is built.
		dataBaseManager = (DataBaseManager)dataTreeManager;

		JMenuItem menu_cut = new JMenuItem("Cut");
		// The root can never be cut, while any other node becomes the manager's pending cut node,
		// shared by all nodes of that database.
		if(!dataBaseManager.getRootNode().equals(this)) menu_cut.addActionListener(event -> dataBaseManager.setCutNode(DataBaseNode.this));
		else menu_cut.setEnabled(false);
		popupMenu.add(menu_cut);

		JMenuItem menu_paste = new JMenuItem("Paste");
		// Paste is enabled only while a cut is pending. It moves that node under this one,
		// refreshes the tree for it and clears the mark, so another paste needs a new cut.
		if(dataBaseManager.getCutNode() != null)
		{
			menu_paste.addActionListener(event -> {
				DataBaseNode.this.cutPaste(dataBaseManager.getCutNode());
				DataBaseNode.this.project_GUI.updateDataTree(dataBaseManager.getCutNode());
				dataBaseManager.setCutNode(null);
			});
		}
		else menu_paste.setEnabled(false);
		popupMenu.add(menu_paste);

		popupMenu.addSeparator();

		final @SuppressWarnings("serial")
		Action newfolder =	new AbstractAction("New Folder")
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				// getUniqueName supplies the default. Cancel returns null and creates nothing, but
				// an empty string still creates a folder.
				String input = JOptionPane.showInputDialog(Main_GUI.get(), "Choose name for the new folder",getUniqueName("New Folder"));
				if(input != null)
				{
					DataBaseNode node = createNode(input);
					addTreeNode(node);
					DataBaseNode.this.project_GUI.updateDataTree(node);
				}
			}
		};
		popupMenu.add(newfolder);

		final @SuppressWarnings("serial")
		Action newitem =	new AbstractAction("New Item")
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				String input = JOptionPane.showInputDialog(Main_GUI.get(), "Choose name for the new item",getUniqueName("New Item"));
				if(input != null)
				{
					// The new item is wrapped in DataInit, added to the tree and opened in a
					// QuickTable window before the tree view is refreshed.
					DataInit dinit = new DataInit(createItem(input));
					addTreeNode(dinit.getDataTreeInterface());
					DataBaseNode.this.project_GUI.getData_GUI().addWindow(new QuickTable(dinit), false);
					DataBaseNode.this.project_GUI.updateDataTree(dinit.getDataTreeInterface());
				}
			}
		};
		popupMenu.add(newitem);

		popupMenu.addSeparator();

		final @SuppressWarnings("serial")
		Action rename =	new AbstractAction("Rename \""+this+"\"")
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				String input = JOptionPane.showInputDialog(IniManager.getMainFrame(), "Enter the new name:",DataBaseNode.this.toString());
				if(input != null)
				{
					setName(input);
					// Listeners get the new name through a DataTreeEvent, which is cleaned up once
					// dispatched.
					DataTreeEvent evt = new DataTreeEvent(this,DataBaseNode.this,input);
					triggerPropertyEvent(evt);
					evt.cleanUp();
				}
			}
		};
		popupMenu.add(rename);

		final @SuppressWarnings("serial")
		Action erase =	new AbstractAction("Erase \""+this+"\"")
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				// Signals are purged in the project before this node and its children are cleaned
				// up.
				DataBaseNode.this.project_GUI.purgeSignal();
				cleanUp();
			}
		};
		popupMenu.add(erase);
	}
	public abstract DataTreeInterface createItem(String name);
	public abstract DataBaseNode createNode(String name);
	@Override
	protected void cleanUpChild()
	{
		super.cleanUpChild();
		project_GUI = null;
		dataBaseManager = null;
	}
	@Override
	public byte getType() { return 7; }
}
