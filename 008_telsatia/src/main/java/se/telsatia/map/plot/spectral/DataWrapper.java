/*
 * Holds one plottable series: y values with optional x values, plus its drawing style (color,
 * stroke, line and dot visibility, per-point dot sizes and colors) and a selection mask. A point
 * whose y is NaN or infinite counts as missing, and when no x array is set the point index serves
 * as x. calcMinMax computes the x and y range that getXmin, getXmax, getYmin and getYmax report,
 * and padX widens that range afterwards. Before calcMinMax runs, those getters return 0. copy
 * gives the new wrapper its own range while it shares the data arrays.
 */
package se.telsatia.map.plot.spectral;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.Arrays;

import no.uib.cipr.matrix.DenseVector;

/**
 * Wrapper around an array of data value that can be plotted
 * 
 *
 */
public class DataWrapper implements Cloneable {

	private String name;

	private Color color = Color.black;
	private Stroke stroke = new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10);
	/**
	 * Each range is stored as {min, max}. calcMinMax resets both arrays to -1, and they stay at -1
	 * when no point contributes.
	 */
	private float minmaxX[] = new float[2];
	private float minmaxY[] = new float[2];
	private boolean ismain = false;
	private boolean showLine = true;
	private boolean showDots = false;

	private int dotSize = 9;

	private boolean showDotBorder;

	private float dataX[];
	private float dataY[];

	private boolean selected[];

	private int dotSizes[];

	private int dotColors[];

	public DataWrapper(String name) {
		this.name = name;
	}

	public DataWrapper(float dataX[], float dataY[], String name) {
		this.dataX = dataX;
		this.dataY = dataY;
		this.name = name;
	}

	public DataWrapper(float dataY[], String name) {
		this.dataY = dataY;
		this.name = name;
	}

	public DataWrapper(DenseVector dataY, String name) {
		this(toFloat(dataY.getData()), name);
	}

	public DataWrapper(int n, String name) {
		this.name = name;
		setSize(n);
	}

	public void setSize(int n) {
		// The array is filled with NaN so every slot counts as missing until setYvalueAt stores a
		// value. This replaces any earlier y array and leaves dataX unchanged.
		dataY = new float[n];
		Arrays.fill(dataY, Float.NaN);
	}

	public boolean includeMinMax() {
		return true;
	}

	/**
	 * Widens the x range by the given amount on both sides
	 * 
	 * @param ratio
	 */
	public void padX(double ratio) {
		// ratio is used as an absolute offset in x units, not as a fraction. For example, a range
		// of [2, 8] padded by 0.5 becomes [1.5, 8.5]. Call this after calcMinMax, because
		// calcMinMax resets the range.
		minmaxX[0] -= ratio;
		minmaxX[1] += ratio;
	}

	/**
	 * Returns true if gap
	 */
	public boolean isGap(int i) {
		return false;
	}

	/**
	 * Returns true if missing data (and gap is not plotted)
	 * 
	 * @param i
	 */
	public boolean isMissing(int i) {
		// Throws if no y array is set.
		final float y = dataY[i];
		return Float.isInfinite(y) || Float.isNaN(y);
	}

	public boolean calcMinMax(DataWrapper otherDataWrapper, final byte taxis) {
		boolean startBool = true;
		Arrays.fill(minmaxX, -1);
		Arrays.fill(minmaxY, -1);
		for (int i = 0; i < getSize(); i++) {
			if (!isMissing(i)) {
				// Indices only run up to getSize, which is limited by the shorter of the two
				// arrays, so dataX[i] always exists here.
				final float x = (dataX != null ? dataX[i] : i);
				final float y = dataY[i];
				if (!ismain && otherDataWrapper != null) {
					// Non-main data does not contribute to the range when other data is given
					continue;
				}
				// The first usable point sets both ends of each range, and later points can only
				// widen them. For example, y {NaN, 3, 1} with no x array gives an x range of [1,
				// 2] and a y range of [1, 3].
				if (startBool) {
					minmaxX[1] = minmaxX[0] = x;
					minmaxY[1] = minmaxY[0] = y;
					startBool = false;
				} else {
					if (minmaxX[0] > x) {
						minmaxX[0] = x;
					}
					if (minmaxX[1] < x) {
						minmaxX[1] = x;
					}
					if (minmaxY[0] > y) {
						minmaxY[0] = y;
					}
					if (minmaxY[1] < y) {
						minmaxY[1] = y;
					}
				}
			}
		}
		return false;
	}

	public Color getColor() {
		return this.color;
	}

	public boolean isMain() {
		return this.ismain;
	}

	public boolean isSelected(int i) {
		// With no selection array, no point is selected. If the array is set, an index past its
		// end throws.
		return selected != null && selected[i];
	}

	public boolean isShowDots() {
		return this.showDots;
	}

	public boolean isShowLine() {
		return this.showLine;
	}

	/**
	 * @param color
	 *            the color to set
	 */
	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * Sets the dot size
	 * @param dotSize
	 */
	public void setDotSize(int dotSize) {
		this.dotSize = dotSize;
	}
	
	public void setDotColors(int[] colors) {
		this.dotColors = colors;
	}
	
	public void setDotSizes(int[] sizes) {
		this.dotSizes = sizes;
	}
	
	public boolean hasDotSizes() {
		return dotSizes != null;
	}

	public int getDotSize(int ix) {
		// A per-point array, when set, overrides the shared default. getDotColor returns a packed
		// ARGB int, the same form as Color.getRGB.
		return (dotSizes != null) ? dotSizes[ix] : dotSize;
	}
	
	public int getDotColor(int ix) {
		return (dotColors != null) ? dotColors[ix] : color.getRGB();
	}

	/**
	 * Sets whether a dot has a border or not
	 * @param b
	 */
	public void setShowDotBorder(boolean b) {
		this.showDotBorder = b;
	}

	public boolean showDotBorder() {
		return this.showDotBorder;
	}

	/**
	 * Sets this data as main
	 */
	public void setMain() {
		this.ismain = true;
	}

	/**
	 * Shows/hides dots
	 */
	public void setShowDots(boolean showDots) {
		this.showDots = showDots;
	}

	/**
	 * Shows/hides line
	 * 
	 */
	public void setShowLine(boolean showLine) {
		this.showLine = showLine;
	}

	/**
	 * Set stroke
	 * 
	 * @param stroke
	 */
	public void setStroke(Stroke stroke) {
		this.stroke = stroke;
	}

	/**
	 * Sets x
	 * 
	 * @param dataX
	 */
	public void setDataX(float dataX[]) {
		this.dataX = dataX;
	}

	public float[] getDataX() {
		return this.dataX;
	}

	public void clearData() {
		dataX = null;
		dataY = null;
	}

	/**
	 * Sets y
	 * 
	 * @param dataY
	 */
	public void setDataY(float dataY[]) {
		this.dataY = dataY;
	}

	public float[] getDataY() {
		return this.dataY;
	}

	public boolean[] getSelected() {
		return this.selected;
	}

	public void setSelected(boolean selected[]) {
		this.selected = selected;
	}

	public DenseVector getDenseVector() {
		return new DenseVector(toDouble(dataY));
	}

	public int getSize() {
		// When both arrays are set the shorter length wins, so a dataX of 5 and a dataY of 3 gives
		// 3. With no y array the size is 0.
		return dataY != null ? (dataX != null ? Math.min(dataX.length, dataY.length) : dataY.length) : 0;
	}

	public Stroke getStroke() {
		return this.stroke;
	}

	public float getXmin() {
		return minmaxX[0];
	}

	public float getXmax() {
		return minmaxX[1];
	}

	/**
	 * Sets the x value
	 * 
	 * @param i
	 * @param x
	 */
	public void setXvalueAt(int i, float x) {
		dataX[i] = x;
	}

	public float getXvalueAt(int i) {
		return dataX != null ? dataX[i] : i;
	}

	public float getYmin() {
		return minmaxY[0];
	}

	public float getYmax() {
		return minmaxY[1];
	}

	/**
	 * Sets the y value
	 * 
	 * @param i
	 * @param y
	 */
	public void setYvalueAt(int i, float y) {
		dataY[i] = y;
	}

	public float getYvalueAt(int i) {
		return dataY[i];
	}

	public boolean hasDataX() {
		if (dataX != null) {
			return dataX.length > 0;
		}

		return false;
	}

	public boolean hasDataY() {
		if (dataY != null) {
			return dataY.length > 0;
		}

		return false;
	}

	/**
	 * Sets name
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Returns the index of the nearest x, scanning dataX on the assumption that it ascends. An x
	 * at or below the first value gives 0, an x beyond the last gives the last index, and ties go
	 * to the higher index. For example, with dataX {0, 10, 20}, x 14 gives 1 (4 from 10 against 6
	 * from 20) and x 15 gives 2. With no x array it returns 0.
	 */
	public int getIndex(double x) {
		if (dataX == null) {
			return 0;
		}
		float prevX = dataX[0];
		for (int i = 1; i < dataX.length; i++) {
			if (x <= prevX) {
				return i - 1;
			}
			float curX = dataX[i];
			if (x < curX) {
				return ((x - prevX) < (curX - x)) ? i - 1 : i;
			}
			prevX = curX;
		}
		return dataX.length - 1;
	}

	public static double[] toDouble(float v[]) {
		double[] dvector = new double[v.length];
		for (int i = 0; i < v.length; i++) {
			dvector[i] = v[i];
		}
		return dvector;
	}

	private static float[] toFloat(double v[]) {
		float[] fvector = new float[v.length];
		for (int i = 0; i < v.length; i++) {
			// The narrowing cast drops any precision a float cannot hold.
			fvector[i] = (float) v[i];
		}
		return fvector;
	}

	public DataWrapper copy() {
		try {
			// Object.clone copies fields shallowly, so the copy shares the data, selection and dot
			// arrays. Only the range arrays are cloned, so running calcMinMax or padX on the copy
			// leaves this wrapper's range untouched.
			final DataWrapper c = (DataWrapper) clone();
			c.minmaxX = minmaxX.clone();
			c.minmaxY = minmaxY.clone();
			return c;
		} catch (CloneNotSupportedException e) {
			// This cannot happen, because the class implements Cloneable. Wrapping the exception
			// keeps copy free of checked exceptions.
			throw new RuntimeException(e);
		}
	}
}
