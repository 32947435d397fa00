package se.telsatia.map.datasetcontainer;

import java.io.IOException;

import javax.swing.ImageIcon;

import se.telsatia.map.common.PopupInterface;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.TransferableInterface;
import se.telsatia.map.common.cleanup.CleanUpInterface;
import se.telsatia.map.datasetcontainer.event.DataTreeListener;

/**
 * The byte constants are the values returned by getNodeType or getTreeType, and they run from 0 to
 * 12.
 */
public interface DataTreeInterface extends BasicTreeInterface,
        CleanUpInterface, TransferableInterface, PopupInterface {
    /**
     * Default node
     */
    public static final byte NODE = 0;
    
    /**
     * A data matrix
     */
    public static final byte MATRIX = 1;
    
    /**
     * A plot data collection
     */
    public static final byte PLOTS = 2;
    
    /**
     * A plot window
     */
    public static final byte PLOTWINDOWS = 3;
   
    /**
     * A plot layer (line, bar, area, pie)
     */
    public static final byte PLOTLAYERS = 4;

    /**
     * a library 
     */
    public static final byte EXTLIBRARY = 5;
    
    /**
     * A table data
     */
    public static final byte TABLES = 6;
    
    /**
     * Node that recalculates data
     */
    public static final byte TRANSFORM = 7;
    
    /**
     * Node that holds a data information
     * For example: data info, include, exclude
     */
    public static final byte DATAINFO = 8;
    
    /**
     * Node that holds groups on data matrixes
     */
    public static final byte DATAGROUPVALUES = 9;
    
    /**
     * Node that holds sources of data
     */
    public static final byte DATASOURCE = 10;

    /**
     * a table layers
     */
    public static final byte TABLELAYERS = 11;
    
    /**
     * A history node
     */
    public static final byte HISTORY = 12;

    /**
     * Add a change listener
     * 
     * @param l
     *            listener
     */
    public void addDataTreeChangeListener(DataTreeListener l);

    /**
     * Add a node to the tree as a shortcut for setTreeParent
     * 
     * @param node
     *            DataTree node
     */
    public void addShortcut(DataTreeInterface node);

    /**
     * Add a node to the tree
     * 
     * @param node
     *            DataTree node
     */
    public void addTreeNode(DataTreeInterface node);

    /**
     * Does this node contain given node
     * 
     * @param node
     *            DataTree node
     * @return Is given node a child
     */
    public boolean containsTreeNode(DataTreeInterface node);

    /**
     * May return null while the node is not attached to any manager.
     */
    public DataTreeManager getDataTreeManager();

    /**
     * May return null when a node has no icon.
     */
    @Override
    public ImageIcon getIcon(byte onlyTree);

    /**
     * Get tree id
     * 
     * @return the ID for the node
     */
    public Integer getID();

    /**
     * Get informations about this tree node
     * 
     * @return information String
     */
    public String getInformation();

    /**
     * Get node type
     * 
     * @return byte
     */
    public byte getNodeType();

    /**
     * The index given on the last save, or -1 before any save in DataTreeClass.
     */
    public int getSaveIndex();

    /**
     * Get tool tip text
     * 
     * @return tool tip text (HTML markup possible)
     */
    public String getToolTipText();

    /**
     * Get an item in the tree
     * 
     * @param index
     * @return node a node child
     */
    public DataTreeInterface getTreeNodeAt(int index);

    /**
     * How many children
     * 
     * @return Number of children
     */
    public int getTreeNodeCount();

    /**
     * Get parent of a node
     * 
     * @return tree parent
     */
    public DataTreeInterface getTreeParent();

    /**
     * Get icon type
     * 
     * @return byte
     */
    public byte getTreeType();

    /**
     * Insert a node in tree (beginning)
     * 
     * @param node
     *            DataTree node
     */
    public void insertTreeNode(DataTreeInterface node);

    /**
     * Is this node a leaf
     * 
     * @return empty
     */
    public boolean isLeaf();

    /**
     * Is this node a node of the tree
     * 
     * @return has a children
     */
    public boolean isNode();

    /**
     * Is this node to be shown in tree
     * 
     * @return true if shown in tree
     */
    public boolean isVisibleInTree();

    /**
     * Remove listener
     * 
     * @param l
     *            listener
     */
    public void removeDataTreeChangeListener(DataTreeListener l);

    /**
     * Remove single child
     * 
     * @param node
     *            All data is cleaned, but the arrayList reference must be cleared
     */
    public boolean removeTreeNode(DataTreeInterface node);

    /**
     * Writes this node into a random output stream
     * 
     * @param out
     * @throws IOException
     */

    public void SaveProperty(RandomOutputStream out, int nextIndex) throws IOException;

    /**
     * Set the new manager and inform all children
     * 
     * @param dataTreeManager DataTree manager
     * @param resetIds Reset all ids
     */
    public void setDataTreeManager(DataTreeManager dataTreeManager, boolean resetIds);

    /**
     * Set tree parent. This usally means that the node belongs to the parent node.
     * 
     * @param node
     *            tree node
     */
    public void setTreeParent(DataTreeInterface node);

    /**
     * Swap two children
     * 
     * @param it1
     * @param it2
     */
    public void swapNodes(int it1, int it2);

    /**
     * Get a string that defines the item name
     * 
     * @return a short string that defines the object
     */
    @Override
    public String toString();
}
