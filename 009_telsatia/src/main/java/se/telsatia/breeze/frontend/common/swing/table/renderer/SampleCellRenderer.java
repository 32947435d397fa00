/*
 * Shows each row's sample by its recursive name at the IDX_SAMPLE level, and fills an inset
 * rectangle in the theme's highlight colour when the workflow marks that sample highlighted.
 * getTableCellRendererComponent sets the highlight flag that paintComponent reads.
 */
package se.telsatia.breeze.frontend.common.swing.table.renderer;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;

import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;

public class SampleCellRenderer extends BreezeTableCellRenderer
{
	private boolean highlight;
	private Workflow.HighlighedSamples highlighedSamples;

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int col)
	{
		final Sample sample = getSampleAt(table, row);
		Object stringValue = value;
		// Cleared per call so a row without a sample is never highlighted.
		highlight = false;
		if (sample != null) {
			stringValue = sample.getRecursiveName(Sample.DefaultSampleLabel.IDX_SAMPLE);
			// Fetched once from the first non-null sample's workflow and cached for the life of
			// this renderer, so every later row is checked against that same set.
			if (highlighedSamples == null) {
				highlighedSamples = sample.measurement().getWorkflow().getHighlighedSamples();
			}
			highlight = highlighedSamples.contains(sample);
		}
		return super.getTableCellRendererComponent(table, stringValue, isSelected, hasFocus, row, col);
	}

	@Override
	protected void paintComponent(final Graphics g)
	{
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		if (highlight) {
			final int offset = 10;
			final int w = getWidth() - 2 * offset;
			final int h = getHeight() - 2 * offset;
			g.setColor(BreezeTheme.getInstance().getHighlighted());
			// The fill covers the full inset area and is not scaled by any value.
			g.fillRect(offset, offset, w, h);
		}
		getUI().paint(g, this);
	}
}
