/*
 * Orders ZoneLeaf items in one of two ways. A type of 0 sorts by each item's primary coordinate
 * from the settings box. Any other type sorts by raw primary index.
 */
package se.telsatia.map.plot.axisplot;

import java.util.Comparator;

import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;

public class SortZoneItems implements Comparator<ZoneLeaf> {
	private final int type;
	private final AbstractPlotSettingsBox settingsBox;

	public SortZoneItems(AbstractPlotSettingsBox settingsBox, int type) {
		this.settingsBox = settingsBox;
		this.type = type;
	}

	@Override
	public int compare(ZoneLeaf item0, ZoneLeaf item1) {
		int ret = 0;
		if (type == 0) {
			final int coordSizePrimary = settingsBox.getCoordSizePrimary();
			// An index at or beyond coordSizePrimary counts as Integer.MIN_VALUE and so sorts
			// first. For example, with coordinates {5.0, 2.0}, indices 0, 1 and 7 sort as 7, 1, 0.
			double value1 = Integer.MIN_VALUE;
			final int primaryIndex1 = item0.getPrimaryIndex();
			if (primaryIndex1 < coordSizePrimary) {
				value1 = settingsBox.getCoordPrimary(primaryIndex1);
			}
			double value2 = Integer.MIN_VALUE;
			final int primaryIndex2 = item1.getPrimaryIndex();
			if (primaryIndex2 < coordSizePrimary) {
				value2 = settingsBox.getCoordPrimary(primaryIndex2);
			}
			ret = Double.compare(value1, value2);
		} else {
			// In index mode, a null on either side compares as equal.
			if (item0 != null && item1 != null) {
				ret = item0.getPrimaryIndex() - item1.getPrimaryIndex();
			}
		}
		return ret;
	}
}
