/*
 * Renders FunctionResult cells as text with unit, behind which it draws either a translucent bar
 * scaled through a MinMax or the descriptor's own custom drawing. Missing results for train/test
 * and model-data descriptors are built on demand and stored in the row's sample, so later renders
 * find them already present. getTableCellRendererComponent sets wrapper, sample, factor and
 * minMax, which paintComponent then reads.
 */
package se.telsatia.breeze.frontend.common.swing.table.renderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JTable;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.realtime.descriptor.model.ModelDataDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredClassificationAreaDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredQuantificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.TrainTestDescriptor;
import se.telsatia.breeze.common.util.CustomRenderingDescriptor;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.entry.workflow.PropertyLimit;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;

public class DescriptorCellRenderer extends BreezeTableCellRenderer
{
	/**
	 * Green with alpha 100, so the text stays readable over the bar.
	 */
	private final Color defaultMinMaxColor = new Color(0, 255, 0, 100);
	private MinMax minMax = null;

	private FunctionResult wrapper;
	private Sample         sample;
	private final int      offset = 10;

	private BreezeTable breezeTable;
	private Factor      factor;

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int col)
	{
		// The cast means this renderer works only in a BreezeTable.
		breezeTable = (BreezeTable) table;
		final LimitConfiguration limitNode = breezeTable.getLimitNode();
		Object propValue = "";
		// Cleared per call so a cell without a FunctionResult paints no bar or custom drawing.
		minMax = null;
		wrapper = null;
		sample = null;
		if (value instanceof FunctionResult) {
			wrapper = (FunctionResult) value;

			// The new result is stored under the node's uid and also replaces wrapper inside the
			// same call argument.
			if (wrapper.isMissing()) {
				if (wrapper.getFunction() instanceof TrainTestDescriptor) {
					sample = getSampleAt(table, row);
					sample.putFunctionResult(wrapper.getNode().getUid(), wrapper = new TrainTestDescriptor.TrainTestFunctionResult(wrapper.getNode(), sample));
				} else if (wrapper.getFunction() instanceof ModelDataDescriptor) {
					sample = getSampleAt(table, row);
					sample.putFunctionResult(wrapper.getNode().getUid(), wrapper = new ModelDataDescriptor.ModelDataFunctionResult(wrapper.getNode(), sample));
				}
				else {
				    // Other missing results render blank, and the null wrapper makes
				    // paintComponent draw only the background.
				    wrapper = null;
				    return super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, col);
				}
			}

			sample = getSampleAt(table, row);
			propValue = wrapper.getStringValueWithUnit();
			factor = wrapper.getFactor();
			minMax = wrapper.getMinMax();
			// For PLS quantification, the limit node's per-factor range replaces the result's own,
			// so the bar is measured against the configured limits.
			if((minMax != null) && (limitNode != null)
					&& (factor != null)
					&& (wrapper.getFunction() instanceof PlsPredQuantificationDescriptor)) {
				final PropertyLimit ldWrapper = limitNode.getWrapper(factor);
				if (ldWrapper != null) {
					minMax = ldWrapper.getMinMax();
				}
			}
		}

		return super.getTableCellRendererComponent(table, propValue, isSelected, hasFocus, row, col);
	}

	@Override
	protected void paintComponent(final Graphics g)
	{
		final int w = getWidth();
		final int wOffset = w - 2 * offset;
		final int h = getHeight();
		final int hOffset = h - 2 * offset;
		g.setColor(getBackground());
		g.fillRect(0, 0, w, h);
		final Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);

		// Local copies keep the whole paint pass working on one consistent pair of values.
		final FunctionResult localWrapper = wrapper;
		final MinMax localMinMax = minMax;
		if (localWrapper != null) {
			final AbstractBreezeFunction descriptor = localWrapper.getFunction();
			final int index = localWrapper.getIndex();
			if (localMinMax != null) {
				// A null normalised value draws no bar.
				final Float normalisedValue = localMinMax.normalise(localWrapper.getValue());
				if(normalisedValue != null) {

					// A classification-area result on a category factor tints the bar with its
					// class colour at alpha 100; without a class, or in any other case, the
					// default green is used.
					if(descriptor instanceof PlsPredClassificationAreaDescriptor
							&& factor instanceof CategoryFactor) {

						final CategoryFactor cFactor = (CategoryFactor)factor;
						final PlsPredClassificationAreaDescriptor areaDescriptor =
								(PlsPredClassificationAreaDescriptor)descriptor;
						final CatClass catClass = areaDescriptor.getCatClass(cFactor);
						if(catClass != null) {
							final Color color = catClass.getColor();
							g.setColor(new Color(color.getRed(), color.getGreen(),color.getBlue(),100));
						} else {
							g.setColor(defaultMinMaxColor);
						}

					} else {
						g.setColor(defaultMinMaxColor);
					}
					// A cell 100 px wide gives wOffset 80, so a normalised 0.25 fills 20 px.
					g.fillRect(offset, offset, (int) (wOffset * normalisedValue), hOffset);
				}
			} else if (descriptor instanceof CustomRenderingDescriptor
					&& ((CustomRenderingDescriptor)descriptor).renderCellAt(index)) {
				((CustomRenderingDescriptor)descriptor).renderCell(this.sample, localWrapper.getValue(), g, w, h, index);
			}
		}

		// Text is drawn over the bar or custom drawing.
		getUI().paint(g, this);
	}
}
