/*
 * Wraps a boolean array and keeps a range firstSet..lastSet that covers every true entry, so
 * counting, searching and clearing scan only that range. An empty range is firstSet = length,
 * lastSet = -1. Setting an entry to true widens the range, but setting it to false never shrinks
 * it, so the range is a bound rather than exact.
 */
package se.telsatia.map.common;

public class BooleanArray {
	protected boolean[] array;
	private int firstSet;
	private int lastSet;

	/**
	 * Keeps the given array itself, not a copy, and finds the range by scanning in from both ends;
	 * with no true entry the range stays empty.
	 */
	public BooleanArray(boolean[] array) {
		this.array = array;
		firstSet = array.length;
		lastSet = -1;
		for (int i = 0; i < array.length; i++) {
			if (array[i]) {
				firstSet = i;
				break;
			}
		}
		for (int i = array.length - 1; i >= 0; i--) {
			if (array[i]) {
				lastSet = i;
				break;
			}
		}
	}
	public BooleanArray(int length){
		array = new boolean[length];
		firstSet = array.length;
		lastSet = -1;
	}

	public BooleanArray cloneArray() {
		return new BooleanArray(array.clone());
	}
	/**
	 * Indexes outside the range return false without touching the array, so with an empty range
	 * any index, even a negative one, gives false.
	 */
	public final boolean get(int index) {
		return index >= firstSet && index <= lastSet && array[index];
	}

	public int getFirstSet() {
		return firstSet;
	}

	public boolean[] getInternalArray() {
		return array;
	}

	public int getLastSet() {
		return lastSet;
	}

	/**
	 * Counts only inside the range; entries set to false after being true are skipped by the
	 * check.
	 */
	public int getSetCount() {
		int setCount = 0;
		for (int i = firstSet; i <= lastSet; i++) {
			if (array[i]) {
				setCount++;
			}
		}
		return setCount;
	}

	public boolean hasSelection() {
		for (int i = firstSet; i <= lastSet; i++) {
			if (array[i]) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Clears only the range, then marks it empty again.
	 */
	public final void reset() {
		for (int i = firstSet; i <= lastSet; i++) {
			array[i] = false;
		}
		firstSet = array.length;
		lastSet = -1;
	}
	/**
	 * Out-of-bounds indexes are ignored silently instead of throwing.
	 */
	public final void set(int index) {
		if (index >= 0 && index < array.length) {
			if (index < firstSet) {
				firstSet = index;
			}
			if (index > lastSet) {
				lastSet = index;
			}
			array[index] = true;
		}
	}
	/**
	 * Setting false still writes the entry but leaves the range as it was.
	 */
	public final void set(int index, boolean value) {
		if (index >= 0 && index < array.length) {
			if (value) {
				if (index < firstSet) {
					firstSet = index;
				}
				if (index > lastSet) {
					lastSet = index;
				}
			}
			array[index] = value;
		}
	}
	public int size() {
		return array.length;
	}
}
