/*
 * Holds the visible range min..max and a padded data range dataMin..dataMax for one axis. abs
 * caches max−min and divAbs its inverse, so transform and invTransform map between 0..1 positions
 * and axis values. calculate derives the data range from raw extremes plus margin factors. zoom
 * and pan move the visible range, and adjust pulls it back within the data range. setAxisTicks
 * fills a synchronized tick list at a rounded gap. SaveProperty writes the keys the stream
 * constructor reads back.
 */
package se.telsatia.map.plot.axisplot;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.update.UpdateHelper;

/**
 * 
 * This class contain axis range information for a single axis.
 * 
 */
public final class AxisRange implements Cloneable {
	private double min; // Lower bound of the visible range
	private double max; // Upper bound of the visible range
	/**
	 * Kept in step by setAbs. adjust(false) and pan shift both ends by the same amount, so abs
	 * stays valid without a call.
	 */
	private double abs;
	private double divAbs;
	private double dataMin; // Lower bound of the data range
	private double dataMax; // Upper bound of the data range

	/**
	 * Returns the decimal exponent of the leading digit. For 0.045, the value 0.45 gives -1 and
	 * 4.5 gives -2, so the result is -2; for 1234 it is 3. Zero, infinity and NaN (neither loop
	 * runs) give 0.
	 */
	public static int firstValuePosAbs(double z) {
		if (Double.compare(z, 0.0) == 0 || Double.isInfinite(z)) {
			return 0;
		}
		double temp = Math.abs(z);
		int offset = 0;
		if (temp < 1) {
			while (temp < 1) {
				temp *= 10;
				offset--;
			}
		} else {
			while (temp >= 10) {
				temp *= .1;
				offset++;
			}
		}
		return offset;
	}

	private List<TickInfo> axisTickList;
	private double minFactor = getDefaultFactor();
	private double maxFactor = getDefaultFactor();

	/**
	 * A margin fraction per side. Field initializers run before the stream constructor, so stored
	 * minF and maxF override it.
	 */
	private static double getDefaultFactor() {
		if (UpdateHelper.Product.isRunningProductEvince()) {
			return 0.1;
		} else {
			// We set default factor to five percent.
			return 0.05d;
		}
	}

	private boolean doublePrecision = true;

	/**
	 * Visible and data ranges start identical, with no margin until calculate runs; min > max is
	 * not checked.
	 */
	public AxisRange(double min, double max) {
		this.axisTickList = Collections.synchronizedList(new LinkedList<TickInfo>());
		this.min = min;
		this.dataMin = min;
		this.max = max;
		this.dataMax = max;
		setAbs(max - min);
	}

	public AxisRange(Double[] minMax) {
		// A null entry becomes 0.
		this(minMax[0] == null ? 0 : minMax[0].doubleValue(), minMax[1] == null ? 0 : minMax[1].doubleValue());
	}

	public AxisRange(RandomInputStream stream, MapProperty properties) throws IOException {
		this.axisTickList = Collections.synchronizedList(new LinkedList<TickInfo>());
		// Absent keys leave min, max, dataMin and dataMax at Java's default of 0.
		if (properties.hasProperty("min")) {
			min = properties.getLVDouble();
		}
		if (properties.hasProperty("max")) {
			max = properties.getLVDouble();
		}
		setAbs(max - min);
		if (properties.hasProperty("pMin")) {
			dataMin = properties.getLVDouble();
		}
		if (properties.hasProperty("pMax")) {
			dataMax = properties.getLVDouble();
		}
		if (properties.hasProperty("minF")) {
			minFactor = properties.getLVDouble();
		}
		if (properties.hasProperty("maxF")) {
			maxFactor = properties.getLVDouble();
		}
		doublePrecision = properties.getPropertyBoolean("dP", true);
	}

	public void adjust(boolean zoom) {
		if (zoom) {
			// In zoom mode the range is clamped. For example, with data 0..10 and visible -2..5,
			// min is reset to 0 and abs becomes 5.
			if (abs > dataMax - dataMin) {
				min = dataMin;
				max = dataMax;
			}
			if (max > dataMax) {
				max = dataMax;
			}

			if (min < dataMin || min > max) {
				min = dataMin;
			}
			setAbs(max - min);
		} else {
			// Otherwise the window slides without resizing. For example, with data 0..10 and
			// visible 8..13, d is 3, giving 5..10. When the window is wider than the data, the
			// second shift wins and max ends above dataMax.
			if (max > dataMax) {
				double d = max - dataMax;
				min = min - d;
				max = max - d;
			}
			if (min < dataMin) {
				double d = min - dataMin;
				min = min - d;
				max = max - d;
			}
		}
	}

	public void calculate(double aData[], boolean updateMinMax) {
		boolean temp = false;
		double h = 0.0;

		// Equal extremes are widened by 10% of their magnitude, or by 1 when zero. For example,
		// 50..50 becomes 45..55, and with 5% factors 44.5..55.5.
		if (Double.compare(aData[0], aData[1]) == 0) {
			h = Math.abs(aData[0] * 0.1);
			if (Double.compare(h, 0) == 0) {
				h = 1.0;
			}
			temp = true;
		}
		dataMin = aData[0] - h;
		dataMax = aData[1] + h;
		h = dataMax - dataMin;
		dataMin -= h * minFactor;
		dataMax += h * maxFactor;
		// The visible range is replaced only in that degenerate case; otherwise min and max are
		// left untouched.
		if (temp && updateMinMax) {
			min = dataMin;
		}
		if (temp && updateMinMax) {
			max = dataMax;
		}
		setAbs(max - min);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		AxisRange a = (AxisRange) super.clone();
		// The copy gets its own empty tick list, so setAxisTicks must run again on it.
		a.axisTickList = Collections.synchronizedList(new LinkedList<TickInfo>());
		return a;
	}

	public double getAbs() {
		return abs;
	}

	public double getDataAbs() {
		return dataMax - dataMin;
	}

	public double getDataMax() {
		return dataMax;
	}

	public double getDataMin() {
		return dataMin;
	}

	public double getDivAbs() {
		return divAbs;
	}

	public double getMax() {
		return max;
	}

	public double getMin() {
		return min;
	}

	public double getTickGap() {
		// The spacing of the first two ticks, or 0 with fewer than two.
		if (axisTickList.size() > 1) {
			double temp = axisTickList.get(0).pos;
			return axisTickList.get(1).pos - temp;
		}
		return 0.0;
	}

	public List<TickInfo> getTickList() {
		return axisTickList;
	}

	public double invTransform(double aValue) {
		// Maps a value to its position, (value−min)/span. For example, with range 10..20, 15 gives
		// 0.5. A non-finite value gives -divAbs, which is position -1.
		if (Double.isInfinite(aValue) || Double.isNaN(aValue)) {
			return -divAbs;
		}
		return (aValue - min) * divAbs;
	}

	public boolean isDoublePrecision() {
		return doublePrecision;
	}

	public boolean isInside(double temp) {
		return temp >= min && temp <= max;
	}

	public boolean isInside(double temp1, double temp2) {
		// True when the segment between the two values overlaps the range, in either order. For
		// range 0..10, the pair 20,-5 is true and the pair -5,-1 is false.
		return (temp1 >= min || temp2 >= min) && (temp1 <= max || temp2 <= max);
	}

	public void pan(double amount) {
		// Pan is skipped when the visible range already overhangs the data on both sides.
		if (max > dataMax && min < dataMin) {
			return;
		}
		min += amount;
		max += amount;
		adjust(false);
	}

	public void SaveProperty(RandomOutputStream stream) throws IOException {
		stream.writePropertyDouble("min", min);
		stream.writePropertyDouble("max", max);
		stream.writePropertyDouble("pMin", dataMin);
		stream.writePropertyDouble("pMax", dataMax);
		stream.writePropertyDouble("minF", minFactor);
		stream.writePropertyDouble("maxF", maxFactor);
		stream.writePropertyBoolean("dP", doublePrecision);
	}

	public double scale(double aValue) {
		return aValue * abs;
	}

	public double setAxisTicks(double gap) {
		return setAxisTicks(gap, 65, 6, false, true);
	}

	/**
	 * Returns the gap actually used. A tiny gap or span forces 1e-7.
	 */
	public double setAxisTicks(double aGap, int aBase, int aMax, boolean avsIsToScale, boolean uppercase) {
		axisTickList.clear();
		int temp = 0;
		double h = 0;
		double gap;
		if (aGap <= 1.0e-07 || abs < 1.0e-07) {
			gap = 1e-07;
		} else {
			gap = findSuitableGap(abs, aGap, aBase, doublePrecision);
		}
		h = gap / 10;
		// The first candidate is the multiple of gap nearest min, which may lie below min and is
		// then skipped.
		double k = Math.round(min / gap) * gap;
		while (k <= max) {
			if (k >= min && k <= max) {
				// Values within a tenth of a gap of zero are labelled "0" rather than as a float
				// residue.
				if (Math.abs(k) < h) {
					axisTickList.add(new TickInfo(k, "0"));
				} else {
					if (avsIsToScale) {
						axisTickList.add(new TickInfo(k, NiceDataFormat.toPercent(k)));
					} else {
						axisTickList.add(new TickInfo(k, NiceDataFormat.toString(k, aMax, uppercase)));
					}
				}
			}
			k += gap;
			temp++;
			// Caps the loop at 1001 steps.
			if (temp > 1000) {
				break;
			}
		}
		return gap;
	}

	public void setDoublePrecition(boolean aNew) {
		doublePrecision = aNew;
	}

	public void setMaxFactor(double factor) {
		maxFactor = factor;
	}

	public void setMinFactor(double factor) {
		minFactor = factor;
	}

	public void setMinMax(double minData, double maxData) {
		min = minData;
		max = maxData;
		setAbs(max - min);
	}

	public void setMinMaxFromCoords(double temp1, double temp2) {
		// temp1 and temp2 are fractions of the current span. max is computed first because it
		// needs the old min. For example, with min 0 and abs 100, 0.2..0.6 gives 20..60.
		max = min + abs * temp2;
		min = min + abs * temp1;
		setAbs(max - min);
		adjust(false);
	}

	public double transform(double x) {
		return x * abs + min;
	}

	public void zoom(double amount) {
		// Each side moves out by amount×span; a negative amount shrinks the range. Only a positive
		// amount is then clamped.
		zoomNoAdjust(amount);
		adjust(false);
		if (amount > 0.0) {
			adjust(true);
		}
	}

	public void zoom(double xOff, double amount) {
		// Scales the span by 1+amount/40 while keeping xOff at its relative position; off must use
		// the old abs. For example, with 0..100, xOff 25 and amount 4, the factor is 1.1 and the
		// result is -2.5..107.5.
		double factor = 1 + amount / 40.0;
		double off = (xOff - min) / abs;
		setAbs(factor * abs);
		min = xOff - off * abs;
		max = xOff + (1 - off) * abs;
		adjust(false);
		if (amount > 0.0) {
			adjust(true);
		}
	}

	public void zoomAll() {
		min = dataMin;
		max = dataMax;
		setAbs(max - min);
	}

	public void zoomNoAdjust(double amount) {
		max += abs * amount;
		min -= abs * amount;
		setAbs(max - min);
	}
	
	public boolean hasZoomed() {
		// Uses exact comparison, so any recalculated data range counts as zoomed.
		return min != dataMin || max != dataMax;
	}
	
	public static double findSuitableGap(double temp, double aGap, int aBase, boolean printErr) {
		// The span is divided by aGap/aBase and scaled to two leading digits, then rounded and
		// snapped to 10, 25, 50, 75 or 100. The steps 25 and 75 need printErr or an exponent of at
		// least 1. For example, a span of 100 with 260/65 gives 25, exponent 1, and a gap of 25.
		double tempGap = temp / (aGap / aBase);
		double absl = firstValuePosAbs(tempGap);
		double dd = Math.pow(10, -absl + 1);
		tempGap *= dd;
		boolean isLow = absl - 1 < 0;
		double gap;
		double z = Math.round(tempGap);
		if (z < 15) {
			gap = 10.0;
		} else if (z < 35 && (printErr || isLow == false)) {
			gap = 25.0;
		} else if (z < 65) {
			gap = 50.0;
		} else if (z < 85 && (printErr || isLow == false)) {
			gap = 75.0;
		} else {
			gap = 100.0;
		}
		gap *= Math.pow(10, absl - 1);
		if (Double.compare(gap, 0.0) == 0) {
			gap = temp;
		}
		return gap;
	}

	private void setAbs(double aABS) {
		abs = aABS;
		// A zero span gives divAbs 0, so invTransform returns 0 instead of dividing by zero.
		if (Double.compare(aABS, 0.0) == 0) {
			divAbs = 0;
		} else {
			divAbs = 1.0 / abs;
		}

	}

}
