package se.telsatia.map.common.swing.treetable;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

/**
 * A tree whose nodes have values in columns. The column whose class is TreeTableModel itself
 * shows the tree.
 */
public interface TreeTableModel extends TreeModel {

    int getColumnCount();

    String getColumnName(int column);

    Class getColumnClass(int column);

    /**
     * @param tree the tree of the table, e.g. to ask whether the row is expanded
     * @param node the node of the row
     * @param row  the row in the table
     */
    Object getValueAt(JTree tree, Object node, int row, int column);

    boolean isCellEditable(Object node, int column);

    void setValueAt(Object value, Object node, int column);
}
