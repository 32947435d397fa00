/*
 * Holds entries in an ArrayList with lookups by uid or by name, and an add that skips duplicate
 * uids. Lookups scan a copy taken under the list's lock.
 */
package se.telsatia.breeze.common.entry;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class BasicEntryList<T extends BasicEntry> extends ArrayList<T> {

	public BasicEntryList() {
		super();
	}

	public T byId(String id) {
		if (id != null) {
			for (T w : safeSnapshot()) {
				if (w != null && id.equals(w.getUid()))
					return w;
			}
		}
		return null;
	}

	public T byName(String name) {
		if (name != null) {
			for (T w : safeSnapshot()) {
				if (w != null && name.equals(w.getName()))
					return w;
			}
		}
		return null;
	}

	/**
	 * A uid match wins, so name is tried only when no uid matches.
	 */
	public T byIdOrName(String idOrName) {
		T entry = byId(idOrName);
		if (entry == null) {
			entry = byName(idOrName);
		}
		return entry;
	}

	public void addUniqueId(T entry) {
		if (entry != null) {
			synchronized (this) {
				// The check and the add share one lock, so two addUniqueId calls with the same uid
				// add only one entry.
				if (byId(entry.getUid()) == null) {
					add(entry);
				}
			}
		}
	}

	private ArrayList<T> safeSnapshot() {
		ArrayList<T> copy;
		synchronized (this) {
			copy = new ArrayList<>(this);
		}
		return copy;
	}
}
