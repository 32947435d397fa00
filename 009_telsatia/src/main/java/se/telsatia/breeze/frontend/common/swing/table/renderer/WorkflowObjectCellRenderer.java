/*
 * Unwraps runtime workflow results to their value and lets the base renderer format it as a number
 * cell.
 */
package se.telsatia.breeze.frontend.common.swing.table.renderer;

import java.awt.Component;

import javax.swing.JTable;

import se.telsatia.breeze.frontend.client.workflow.RuntimeWorkflowObject;

/**
 * Shows the value of a runtime workflow result as a number cell.
 */
public class WorkflowObjectCellRenderer extends BreezeTableCellRenderer {
	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int col) {
		// Any other value, null included, passes through unchanged.
		Object shown = value instanceof RuntimeWorkflowObject workflowObject ? (Object) workflowObject.getValue() : value;
		return super.getTableCellRendererComponent(table, shown, isSelected, hasFocus, row, col);
	}
}
