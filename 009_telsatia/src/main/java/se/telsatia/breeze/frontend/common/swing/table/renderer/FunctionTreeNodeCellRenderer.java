/*
 * Shows FunctionTreeNode cells as their alias or node string with every "@@" replaced by a space,
 * so "a@@b" reads "a b"; any other value goes to the base renderer unchanged.
 */
package se.telsatia.breeze.frontend.common.swing.table.renderer;

import java.awt.Component;

import javax.swing.JTable;

import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;

public class FunctionTreeNodeCellRenderer extends BreezeTableCellRenderer
{
	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int col)
	{
		Object propValue = value;
		if (value instanceof FunctionTreeNode) {
			propValue = ((FunctionTreeNode) value).getAliasOrNodeString().replaceAll("@@", " ");
		}

		return super.getTableCellRendererComponent(table, propValue, isSelected, hasFocus, row, col);
	}
}
