/*
 * Renders Factor cells against the row's sample. The text comes from factor.getStringValue, drawn
 * over either a translucent red bar for a PropertyFactor's normalised value or a CatClass
 * rendering for a CategoryFactor. getTableCellRendererComponent stores sample and factor for
 * paintComponent to use.
 */
package se.telsatia.breeze.frontend.common.swing.table.renderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.entry.sample.Sample;

public class FactorCellRenderer extends BreezeTableCellRenderer
{
	/**
	 * Colour of the bar of a property value; alpha 100 keeps the text readable.
	 */
	public static final Color PropertyColor = new Color(255, 0, 0, 100);

	private Sample sample;
	private Factor factor = null;

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int col)
	{
		// Looked up for every cell; when the lookup gives null, the raw value passes through and
		// paintComponent draws only the background.
		sample = getSampleAt(table, row);

		Object propValue = value;
		if (value instanceof Factor) {
			factor = (Factor) value;
			if (sample != null) {
				propValue = factor.getStringValue(sample);
			}
		}
		return super.getTableCellRendererComponent(table, propValue, isSelected, hasFocus, row, col);
	}

	@Override
	protected void paintComponent(final Graphics g)
	{
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		final Sample localSample = sample;
		if (localSample != null) {
			final int offset = 10;
			final int w = getWidth() - 2 * offset;
			final int h = getHeight() - 2 * offset;
			if (factor instanceof PropertyFactor) {
				final Float normalisedValue = ((PropertyFactor) factor).getNormalisedFloatValue(localSample);
				if (normalisedValue != null) {
					g.setColor(PropertyColor);
					// A cell 200 px wide gives w 180, so a normalised 0.5 fills 90 px.
					g.fillRect(offset, offset, (int) (w * normalisedValue), h);
				}
			} else if (factor instanceof CategoryFactor) {
				// Receives the 10 px offset and the inset height; how it draws is up to CatClass.
				CatClass.render(g, ((CategoryFactor)factor).getClass(localSample), offset, h);
			}
		}
		getUI().paint(g, this);
	}
}
