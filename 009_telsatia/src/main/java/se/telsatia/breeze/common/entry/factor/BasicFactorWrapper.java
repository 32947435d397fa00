/*
 * Keeps an ordered list of factors alongside a separate FactorHolder; getFactor scans only the
 * list elements by case-sensitive uid and returns the first match or null.
 */
package se.telsatia.breeze.common.entry.factor;

import java.util.ArrayList;
import java.util.Iterator;

public class BasicFactorWrapper extends ArrayList<Factor> {
	private final FactorHolder factorHolder = new FactorHolder();

	public BasicFactorWrapper() {
	}

	public Factor getFactor(String uid) {
		Iterator<Factor> it = iterator();
		while (it.hasNext()) {
			Factor factor = it.next();
			if (factor.getUid().equals(uid)) {
				return factor;
			}
		}

		return null;
	}

	public FactorHolder getFactorHolder() {
		return factorHolder;
	}
}
