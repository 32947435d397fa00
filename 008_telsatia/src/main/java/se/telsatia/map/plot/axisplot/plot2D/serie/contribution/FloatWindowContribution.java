/*
 * Plot window for contribution series that creates a ContributionLayer for each requested axis,
 * passing null zone and row-number lists. It also builds HTML table tooltips for plotted leaves.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.contribution;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.FloatWindowSerie;

public class FloatWindowContribution extends FloatWindowSerie {
	public FloatWindowContribution(AbstractPlotBaseWindow mainWindow, PlotInit init, double left, double top, double right, double bottom) {
		super(mainWindow, init, left, top, right, bottom);
	}

	public FloatWindowContribution(RandomInputStream input, MapProperty property) throws IOException {
		super(input, property);
	}

	@Override
	public AbstractAxisLayer createLayer(PlotInit init, int axis) {
		return new ContributionLayer(this, init, null, null, axis);
	}

	@Override
	public byte getTreeType() {
		return 12;
	}

	@Override
	protected String getToolTip(ZoneLeaf leaf) {
		// Only leaves of type 0 get a tooltip; for any other leaf, or for null, the method returns
		// null.
		if (leaf != null && leaf.getType() == 0) {

			AbstractAxisLayer axisLayer = leaf.getLayer();

			// 240 is only the initial capacity; the builder grows if the rows run longer.
			StringBuilder s = new StringBuilder(240);
			s.append("<html><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");

			// The header row uses the layer's toString. An optional comment row follows, with its
			// lines joined by <br>.
			s.append("<tr><th colspan=\"2\">").append(axisLayer).append("</th></tr>");
			String comment = axisLayer.getComment(leaf, "<br>");
			if (comment != null) {
				s.append("<tr><td colspan=\"2\">").append(comment).append("</td></tr>");
			}

			s.append("<tr><td>").append("Variable").append(":</td><td>").append(leaf).append("</td></tr>");

			// One row per description the layer offers, giving title and text for this leaf,
			// between the Variable row and the Value row.
			int descriptionCount = axisLayer.getDescriptionCount();
			for (int i = 0; i < descriptionCount; i++) {
				String title = axisLayer.getDescriptionTitle(i);
				String text = axisLayer.getDescription(i, leaf);
				s.append("<tr><td>").append(title).append(":</td><td>").append(text).append("</td></tr>");
			}

			// The Value row shows the leaf's value for dimension 1, formatted by NiceDataFormat.
			s.append("<tr><td>").append("Value").append(":</td><td>").append(NiceDataFormat.toString(leaf.getValue((byte) 1))).append(
					"</td></tr>");

			s.append("</table></html>");
			return s.toString();
		}

		return null;
	}
}
