/*
 * Tracks a float range that starts unset, with both bounds null, and widens as values or other
 * ranges are added. normalise maps a value into that range, and formatRange writes it as
 * "min;max", the form the String constructor reads back.
 */
package se.telsatia.breeze.common.util;

import java.util.Objects;

public class MinMax {

	public static final MinMax Percent = new MinMax(0f, 1.0f);
	public static final MinMax Percent100 = new MinMax(0f, 100f);

	private Float min;
	private Float max;

	public MinMax() {

	}

	public MinMax(float min, float max) {
		this.min = min;
		this.max = max;
	}

	public MinMax(MinMax minMax) {
		min = minMax.min();
		max = minMax.max();
	}

	public MinMax(String minMax) {
		// Text without ";" leaves both bounds unset.
		if (!StringHelper.contains(minMax, ";")) {
			return;
		}
		String[] split = minMax.split(";");
		min = RtDataFormat.toNumberFloat(split[0]);
		max = RtDataFormat.toNumberFloat(split[1]);
	}

	public void add(float value) {
		if (min == null) {
			// The first value sets both bounds.
			min = max = value;
		}
		else {
			min = Math.min(min, value);
			max = Math.max(max, value);
		}
	}

	public void add(MinMax minMax) {
		if (min == null) {
			min = minMax.min;
			max = minMax.max;
		}
		else {
			min = Math.min(min, minMax.min);
			max = Math.max(max, minMax.max);
		}
	}

	public Float normalise(float value) {
		if (min != null) {
			// With min 2 and max 6, the value 4 gives 0.5.
			return (value - min) / (max - min);
		}
		return null;
	}

	public Float min() {
		return min;
	}

	public Float max() {
		return max;
	}

	public Float abs() {
		return max - min;
	}

	public MinMax checkEmpty() {
		// Fills each unset bound with 0 and returns this for chaining.
		if (min == null) {
			min = 0f;
		}
		if (max == null) {
			max = 0f;
		}
		return this;
	}

	public MinMax clone() {
		return new MinMax(this);
	}

	public String formatRange() {
		return RtDataFormat.toString(min.floatValue()) + ";" + RtDataFormat.toString(max.floatValue());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MinMax minMx) {
			if (!Objects.equals(min, minMx.min)) {
				return false;
			}
			if (!Objects.equals(max, minMx.max)) {
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return String.format("Min: %.1f, max: %.1f", min, max);
	}
}
