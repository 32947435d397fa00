package se.telsatia.map.plot;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * 
 * Internal cache used for caching colors.
 * 
 */
public class ColorCache {

	/**
	 * A cached color with a counter that each lookup resets and clearLRU lowers; the entry is
	 * dropped when the counter goes below zero.
	 */
	private static final class Element {

		private final Color color;
		private int used = USEDNOW;

		/**
		 * @param color
         */
		public Element(Color color) {
			this.color = color;
		}
	}

	private static Map<Integer, Element> colorTable = new Hashtable<Integer, Element>(
			500);
	private static Element lastElement = null;
	private static final int USEDNOW = 25;

	/**
	 * Relieves used elements to keep the table small
     */
	public static final void clearLRU() {
		// The larger the table, the faster entries age. At 251 entries each sweep takes 1 off, at
		// 351 it takes 11. Below 241 the integer division gives 0 or less, so nothing ages and
		// counters can rise.
		int decrease = 1 + (colorTable.size() - 250) / 10;
		Iterator<Element> it = colorTable.values().iterator();
		for (; it.hasNext();) {
			Element element = it.next();
			element.used -= decrease;
			if (element.used < 0) {
				it.remove();
			}
		}
	}

	/**
	 * Returns the Color corresponding to an RGB-value
	 * 
	 * @param rgb
	 *            int RGB value
	 * @return the cached color.
     */
	public static final Color getColor(int rgb) {
		// Repeated lookups of the same RGB value skip the table lookup. The shared static state is
		// not synchronized here, apart from the Hashtable itself.
		if (lastElement != null && lastElement.color.getRGB() == rgb) {
			lastElement.used = USEDNOW;
			return lastElement.color;
		}
		Integer key = rgb;
		Element element = colorTable.get(key);
		if (element == null) {
			// The table is only pruned when a new color is added and it holds more than 250
			// entries.
			if (colorTable.size() > 250) {
				clearLRU();
			}
			element = new Element(new Color(rgb));
			colorTable.put(key, element);
		} else {
			element.used = USEDNOW;
		}
		lastElement = element;
		return element.color;
	}

	/**
	 * Not for instantiation.
     */
	private ColorCache() {
	}
}
