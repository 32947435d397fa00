/*
 * Extends DataTreeManager to tie one DataBaseNode root to a database name and ID. It also holds
 * the node marked by Cut until Paste uses it. setRootNode links root and manager both ways, and
 * toString yields the name that DataBaseControl uses as key and file name.
 */
package se.telsatia.map.datasetcontainer.database;

import java.io.IOException;

import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;

public class DataBaseManager extends DataTreeManager
{
	private DataTreeInterface cutnode;
	private DataBaseNode databaseRoot;
	private final String databaseName;

	public DataBaseManager(DataBaseNode rootNode,String databaseName)
	{
		// The ID stays 0 until setDatabaseID is called.
		this(0, rootNode, databaseName);
	}
	public DataBaseManager(int maskid,DataBaseNode rootNode,String name)
	{
		super(true);
		databaseID = maskid;
		databaseName = name;
		setRootNode(rootNode);
	}
	/**
	 * Used when loading, where the ID and root are set afterwards.
	 */
	public DataBaseManager(final String name)
	{
		super(true);
		databaseName = name;
	}
	public DataTreeInterface getCutNode() { return cutnode; }
	public int getDatabaseID() { return databaseID; }
	public DataBaseNode getRootNode() { return databaseRoot; }
	public void SaveRoot(final RandomOutputStream fos, final int fillbytes) throws IOException
	{
		super.SaveRoot(databaseRoot, fos, fillbytes);
	}
	public DataBaseNode searchDataBaseNode(String name)
	{
		return (DataBaseNode)searchNode(name);
	}
	public void setCutNode(DataTreeInterface ti)
	{
		cutnode = ti;
	}
	public void setDatabaseID(int id)
	{
		this.databaseID = id;
		// The inherited maxnumber is seeded with the database ID as well.
		maxnumber = id;
	}
	public void setRootNode(DataBaseNode rootNode)
	{
		this.databaseRoot = rootNode;
		rootNode.setRootNode(this);
	}
	@Override
	public String toString()
	{
		// A null name reads as an empty string.
		if(databaseName != null) return databaseName;
		else return "";
	}
}
