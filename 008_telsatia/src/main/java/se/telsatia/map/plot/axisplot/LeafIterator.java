package se.telsatia.map.plot.axisplot;

import java.util.AbstractList;
import java.util.Iterator;

/**
 * Iterator object of the Zoneleaflist.
 * Only iterates leaf objects of one and the same layer.
 *
 */
public class LeafIterator implements Iterator<ZoneLeaf> {

	ZoneLeaf nextLeaf = null;

	Iterator realIt = null;

	AbstractAxisLayer layer;

	/**
	 * Only iterates leaf objects of one and the same layer.
	 *
	 * @param list  the datalist
	 * @param layer the layer
	 */
	public LeafIterator(AbstractList list, AbstractAxisLayer layer) {
		this.realIt = list.iterator();
		this.layer = layer;
	}

	@Override
	public boolean hasNext() {
		// Each call advances the underlying iterator past leaves of other layers, so calling
		// hasNext twice in a row skips a matching leaf.
		while (realIt.hasNext()) {
			nextLeaf = (ZoneLeaf) realIt.next();
			if (nextLeaf.getLayer() == layer) {
				return true;
			}
		}
		return false;

	}

	@Override
	public ZoneLeaf next() {
		// Returns the leaf found by the last hasNext call; without a preceding hasNext it returns
		// that same leaf again or null.
		return nextLeaf;
	}

	@Override
	public void remove() {
		// Removes the element last returned by the underlying iterator, which is the leaf last
		// found by hasNext.
		realIt.remove();
	}

}
