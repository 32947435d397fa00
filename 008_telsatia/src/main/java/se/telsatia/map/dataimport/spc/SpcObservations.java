package se.telsatia.map.dataimport.spc;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Observation-list that mimics a two-way table-model. This is used to simply
 * store and hold values.
 * 
 */
public class SpcObservations {
	/**
	 * One spectrum: its source name and a fixed-length float array that readers fill in place.
	 */
	static class Observation {
		private final String filename;
		private final float[] variables;

		/**
		 * @param filename
		 * @param variableCount
		 */
		public Observation(String filename, int variableCount) {
			this.filename = filename;
			variables = new float[variableCount];
		}

		public String getFilename() {
			return filename;
		}

		public int getVariableCount() {
			return variables.length;
		}

		public float[] getVariables() {
			return variables;
		}
	}

	/**
	 * the actual observation-list.
	 */
	private final ArrayList<ArrayList<Observation>> observations = new ArrayList<ArrayList<Observation>>();

	private double startValue;

	private double endValue;

	private int valueCount;

	private String XZLabel;

	private final NumberFormat nf = NumberFormat.getNumberInstance();

	/**
	 * default constructor.
	 */
	public SpcObservations() {
		// Wavelength labels use two fixed decimals and no grouping, e.g. 1100.5 formats as
		// "1100.50" in an English locale.
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
	}

	/**
	 * @param row
	 * @param col
	 * @param filename
	 * @param variableCount
	 * @return
	 * @throws IndexOutOfBoundsException
	 */
	public Observation createObservation(final int row, final int col,
			String filename, int variableCount) {
		Observation obv = new Observation(filename, variableCount);
		// createRows must be called first, or get(row) throws IndexOutOfBoundsException.
		observations.get(row).add(obv);
		return obv;
	}

	/**
	 * create rows.
	 * 
	 * @param rowCount
	 */
	public void createRows(int rowCount) {
		for (int i = 0; i < rowCount; i++) {
			observations.add(new ArrayList<Observation>());
		}
	}

	/**
	 * get the last observation.
	 * 
	 * @return
	 */
	public Observation getLastObservation() {
		// Throws if no rows or no observations exist; callers need at least one observation.
		int rows = observations.size();
		int cols = observations.get(0).size();
		return observations.get(rows - 1).get(cols - 1);
	}

	/**
	 * get the observation at the given index.
	 * 
	 * @param row
	 * @return
	 * @throws IndexOutOfBoundsException
	 */
	public Observation getObservationAt(final int row) {
		if (row < 0 || row >= observations.get(0).size()) {
			throw new IndexOutOfBoundsException();
		}
		return observations.get(0).get(row);
	}

	/**
	 * get the number of observations
	 * 
	 * @return
	 */
	public int getObservationCount() {
		return observations.get(0).size();
	}

	public String getWavelength(int index) {
		// Step is range divided by valueCount, e.g. start 1000, end 2000, count 500 gives 2.0, so
		// index 3 is 1006.00. A valueCount of 0 gives an infinite step.
		double interval = (endValue - startValue) / valueCount;

		double value = startValue + index * interval;

		return nf.format(value) + " " + XZLabel;
	}

	public void setEndValue(double endValue) {
		this.endValue = endValue;
	}

	public void setStartValue(double startValue) {
		this.startValue = startValue;
	}

	public void setValueCount(int valueCount) {
		this.valueCount = valueCount;
	}

	public void setXZLabel(String XZLabel) {
		this.XZLabel = XZLabel;
	}
}
