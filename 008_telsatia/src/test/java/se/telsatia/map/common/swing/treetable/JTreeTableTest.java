/*
 * Builds a tree table over a root with 30 parents of five leaves each, shows it in a scroll pane
 * about ten rows tall, and calls scrollToVisible with the path of the last leaf. The test then
 * checks that the leaf's row lies inside the visible rectangle. All Swing work runs on the event
 * thread through invokeAndWait.
 */
package se.telsatia.map.common.swing.treetable;

import static org.junit.Assert.assertTrue;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

public class JTreeTableTest {

	/** A row below the old end of the table, shown by expanding its parent, is scrolled into view. */
	@Test
	public void scrollsToRowOfCollapsedParent() throws Exception {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
		for (int i = 0; i < 30; i++) {
			DefaultMutableTreeNode parent = new DefaultMutableTreeNode("p" + i);
			for (int j = 0; j < 5; j++)
				parent.add(new DefaultMutableTreeNode("c" + j));
			root.add(parent);
		}
		// One-element arrays carry the table and frame out of the event-thread lambdas, which
		// cannot assign local variables.
		JTreeTable[] table = new JTreeTable[1];
		JFrame[] frame = new JFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			table[0] = new JTreeTable(new AbstractTreeTableModel(root) {
				public Object getChild(Object parent, int index) {
					return ((DefaultMutableTreeNode) parent).getChildAt(index);
				}

				public int getChildCount(Object parent) {
					return ((DefaultMutableTreeNode) parent).getChildCount();
				}

				public int getColumnCount() {
					return 1;
				}

				public String getColumnName(int column) {
					return "Name";
				}

				public Class getColumnClass(int column) {
					// TreeTableModel.class as the column class makes the single column the tree
					// column.
					return TreeTableModel.class;
				}

				public Object getValueAt(JTree tree, Object node, int row, int column) {
					return node;
				}
			});
			JScrollPane pane = new JScrollPane(table[0]);
			// With the height set to ten rows, the 30 collapsed parents already reach below the
			// view, so the last leaf starts out of sight.
			pane.setPreferredSize(new Dimension(200, 10 * table[0].getRowHeight()));
			frame[0] = new JFrame();
			frame[0].add(pane);
			frame[0].pack();
		});
		// getLastLeaf is c4 under p29, the lowest row once its parent is expanded.
		DefaultMutableTreeNode last = (DefaultMutableTreeNode) root.getLastLeaf();
		SwingUtilities.invokeAndWait(() -> table[0].scrollToVisible(new TreePath(last.getPath())));
		// An empty task lets any work queued by the scroll call run before the check.
		SwingUtilities.invokeAndWait(() -> {});
		SwingUtilities.invokeAndWait(() -> {
			int row = table[0].getTree().getRowForPath(new TreePath(last.getPath()));
			// The whole cell rectangle of the leaf's row, spacing included, must fit in the
			// visible part of the table.
			assertTrue(table[0].getVisibleRect().contains(table[0].getCellRect(row, 0, true)));
			frame[0].dispose();
		});
	}
}
