/*
 * Tree-table model whose branch nodes are DataContainer instances, expanded through toArray, and
 * whose leaves are Object arrays holding one value per column. Column names come from the array
 * passed in, so its length sets the column count.
 */
package se.telsatia.map.datasetcontainer;

import javax.swing.JTree;

import se.telsatia.map.common.swing.treetable.AbstractTreeTableModel;
import se.telsatia.map.common.swing.treetable.TreeTableModel;

public class InformationTreeTableModel
    extends AbstractTreeTableModel
    implements TreeTableModel {
  protected String[] cNames;

  public InformationTreeTableModel(AbstractDataNode root, String[] s) {
    super(root);
    cNames = s;

  }

  public Object getChild(Object node, int i) {
    // Leaves return an empty child array, so any index on a leaf throws.
    return getChildren(node)[i];
  }

  public int getChildCount(Object node) {
    Object[] children = getChildren(node);
    return (children == null) ? 0 : children.length;
  }

  public Class getColumnClass(int column) {
    if (column == 0) {
      // Column 0 reports TreeTableModel as its class, the marker for the tree column; every other
      // column reports Integer.
      return TreeTableModel.class;
    }
    else {
      return Integer.class;
    }
  }

  public int getColumnCount() {
    return cNames.length;
  }

  public String getColumnName(int column) {
    return cNames[column];
  }

  public Object getValueAt(JTree tree, Object node, int row, int column) {

    // A container shows its text in every column.
    if (node instanceof DataContainer) {
      return node.toString();
    }
    else if (node instanceof Object[]) {
       // Leaf arrays are read by column index, so each needs at least getColumnCount entries.
       return ((Object[])node)[column];
    }
    else {
      return "";
    }

   }

  protected Object[] getChildren(Object node) {
    if (node instanceof DataContainer) {
      return ((DataContainer) node).toArray();
    } else {
      return new Object[0];
    }
  }

}
