/*
 * Description box of type 12 whose Calculate and initLeaf do nothing, so it writes no text into
 * leaves; everything else is inherited.
 */
package se.telsatia.map.plot.axisplot.settings;

import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.ZoneLeaf;

public class ComboBoxDescription2 extends ComboBoxDescription {

	public ComboBoxDescription2(AbstractAxisLayer layer, byte axis) {
		super(layer, axis);

	}

	@Override
	public void Calculate() {

	}

	@Override
	public byte getType() {
		return 12;
	}

	@Override
	public void initLeaf(ZoneLeaf leaf) {
	}
}
