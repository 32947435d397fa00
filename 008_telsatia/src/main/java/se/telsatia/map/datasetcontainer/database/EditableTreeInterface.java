package se.telsatia.map.datasetcontainer.database;

import javax.swing.JPopupMenu;

import se.telsatia.map.main.Project_GUI;

/**
 * Represents trees that can create custom popup menus
 */
public interface EditableTreeInterface
{
	/**
	 * Adds this node's own entries to a popup menu that the caller creates and shows.
	 */
	public void addToPopupMenu(Project_GUI project_GUI, JPopupMenu popupMenu);
}
