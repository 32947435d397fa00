/*
 * Description box for the quick spectral plot. It registers itself with the plot and, for type 5,
 * reads labels from the description column of the plot's last interaction, falling back to the
 * inherited behaviour.
 */
package se.telsatia.map.plot.axisplot.settings;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.plot2D.quickspectral.FloatWindowQuickSpectral;

public class ComboBoxDescriptionSpectral extends ComboBoxDescription {

	FloatWindowQuickSpectral plot;

	public ComboBoxDescriptionSpectral(AbstractAxisLayer layer, byte axis) {
		// The layer's plot must be a FloatWindowQuickSpectral; the cast fails otherwise.
		super(layer, axis);
		plot = (FloatWindowQuickSpectral) layer.getAxisPlot();
		plot.setDescriptionBox(this);
	}

	@Override
	public String getDescription(int primaryIndex, int secondaryIndex) {
		if (curType == 5 && primaryIndex >= 0 && secondaryIndex >= 0) {

			Description desc = plot.getDescColumnFromLastInteraction(1);

			if (desc != null) {
				// A column is used only when its count exceeds secondaryIndex; the value at
				// primaryIndex is returned as is.
				if (desc.getColumnCount() > secondaryIndex) {
					return desc.getInnerColumn(secondaryIndex).getValueLocal(primaryIndex);
				}

			}

			return super.getDescription(primaryIndex, secondaryIndex);

		} else
			return super.getDescription(primaryIndex, secondaryIndex);
	}

	public int getSelectedSubIndex() {
		// Example: selected index 7 with 5 main items gives 2.
		return getSelectedIndex() - getMainItemCount();
	}

	public void lastInteractionChanged() {
		forceUpdate();
	}

	@Override
	public void LoadProperty(final RandomInputStream x, final MapProperty prop) throws IOException {
		super.LoadProperty(x, prop);
		// Re-fetched and re-registered after loading, so the plot points at this box.
		plot = (FloatWindowQuickSpectral) layer.getAxisPlot();
		plot.setDescriptionBox(this);
	}

	@Override
	protected Description getDescriptionColumn() {

		// Prefers the last interaction's column; null falls back to the base column.
		Description desc = plot.getDescColumnFromLastInteraction(1);
		if (desc != null)
			return desc;
		else
			return super.getDescriptionColumn();
	}
}
