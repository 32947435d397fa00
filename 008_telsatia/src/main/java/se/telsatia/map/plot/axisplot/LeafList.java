package se.telsatia.map.plot.axisplot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * List of zone leaves that can hand out a LeafIterator for a single layer.
 *
 */
public class LeafList extends ArrayList<ZoneLeaf> {
	/**
	 * Does same as superclass.
	 */
	public LeafList() {
		super();
	}

	/**
	 * Does same as superclass.
	 *
	 * @param list the list
	 */
	public LeafList(Collection<ZoneLeaf> list) {
		super(list);
	}

	/**
	 * Does same as superclass.
	 *
	 * @param capacity the capacity
	 */
	public LeafList(int capacity) {
		super(capacity);
	}

	/**
	 * Returns a LeafIterator over the leaves of the given layer.
	 *
	 * @param layer the layer
	 * @return the iterator
	 */
	public Iterator<ZoneLeaf> iterator(AbstractAxisLayer layer) {
		// The iterator reads this list directly, so adding to the list while iterating fails on
		// the next hasNext.
		return new LeafIterator(this, layer);
	}

}
