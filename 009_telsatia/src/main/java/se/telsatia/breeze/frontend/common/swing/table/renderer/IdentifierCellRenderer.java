/*
 * Shows Identifier cells as the identifier's text for the row's sample, found via getSampleAt.
 * When the lookup gives null or the value is not an Identifier, the raw value goes to the base
 * renderer, which formats it.
 */
package se.telsatia.breeze.frontend.common.swing.table.renderer;

import java.awt.Component;

import javax.swing.JTable;

import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.sample.Sample;

public class IdentifierCellRenderer extends BreezeTableCellRenderer
{
	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int col)
	{
		final Sample sample = getSampleAt(table, row);
		Object stringValue = value;
		if (sample != null && value instanceof Identifier) {
			stringValue = ((Identifier) value).getTextValue(sample);
		}
		return super.getTableCellRendererComponent(table, stringValue, isSelected, hasFocus, row, col);
	}
}
