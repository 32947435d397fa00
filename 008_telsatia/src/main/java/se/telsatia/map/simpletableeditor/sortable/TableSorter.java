/*
 * Builds per-column row orderings for a sortable table model by sorting row numbers with one of
 * three comparators and writing the result into the model's index arrays. The constructor picks
 * the path. A plain model uses DefaultTableSorter on the column's typed values. A SimpleTableModel
 * uses SimpleTableComparator on its decimal cells, or TableComparator on the text of a separately
 * passed TableModel. All three comparators read the shared sortColumn field, which sort sets
 * before sorting, so two sorts must not overlap on one instance.
 */
package se.telsatia.map.simpletableeditor.sortable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.table.TableModel;

import se.telsatia.map.data.SimpleTableModel;
import se.telsatia.map.dataimport.FastDecimal;

/** Class to sort a table model with float/double
 */
public class TableSorter {
	private final ExtendSortableTableModel model;
	private SimpleTableModel simpleModel;
	private int sortColumn;

	/**
	 * Orders rows by the cell class the column declares, with null cells first. A column of any
	 * other class compares equal, so the stable sort leaves those rows as they were.
	 */
	public class DefaultTableSorter implements Comparator<Integer> {
		public int compare(final Integer a, final Integer b) {
			Object valA = model.getValueAt(a, sortColumn);
			Object valB = model.getValueAt(b, sortColumn);

			if (valA == null && valB == null)
				return 0;

			if (valA == null)
				return -1;

			if (valB == null)
				return 1;

			final Class columnClass = model.getColumnClass(sortColumn);
			Class superClass = columnClass.getSuperclass();

			// Only classes whose direct superclass is Number match here, such as Integer or
			// Double; they are compared as doubles, so 2 and 2.0 compare equal.
			if (superClass == Number.class)
				return Double.compare(((Number) valA).doubleValue(), ((Number) valB).doubleValue());

			else if (columnClass == String.class)
				return ((String) valA).compareToIgnoreCase((String) valB);

			else if (columnClass == Date.class)
				return compareInternal((Date) valA, (Date) valB);

			else if (columnClass == Boolean.class)
				return compareInternal((Boolean) valA, (Boolean) valB);

			//otherwise keep their relative order
			return 0;
		}

		/**
		 * False sorts before true: false against true returns -1.
		 */
		public int compareInternal(final Boolean a, final Boolean b) {
			final boolean valA = a;
			final boolean valB = b;

			if (valA == valB)
				return 0;

			else if (valA)
				return 1;

			return -1;
		}

		public int compareInternal(final Date a, final Date b) {
			final double value = a.getTime();

			return Double.compare(value, b.getTime());
		}

		public int compareInternal(final Integer a, final Integer b) {
			final double value = a;

			return Double.compare(value, b);
		}
	}

	public class SimpleTableComparator implements Comparator<Integer> {
		private final SimpleTableModel sortModel;

		public SimpleTableComparator(final SimpleTableModel sortModel) {
			this.sortModel = sortModel;
		}

		public int compare(final Integer a, final Integer b) {
			// Rows without a value sort before any value. The model hands out one shared holder,
			// so the first value is read before the second cell is fetched.
			FastDecimal val = sortModel.getDoubleAt(a, sortColumn);
			final Double val1 = val == null || val.isMissing() ? null : val.getValue();
			val = sortModel.getDoubleAt(b, sortColumn);
			final Double val2 = val == null || val.isMissing() ? null : val.getValue();

			if (val1 == null)
				return val2 == null ? 0 : -1;

			if (val2 == null)
				return 1;

			return Double.compare(val1, val2);
		}
	}

	public class TableComparator implements Comparator<Integer> {
		private final TableModel sortModel;

		public TableComparator(final TableModel sortModel) {
			this.sortModel = sortModel;
		}

		/**
		 * Cells are compared as text, except that numeric text is compared by value. For example
		 * "9" comes before "10", and any non-numeric text such as "abc" comes before any number. A
		 * null cell becomes the text "null".
		 */
		public int compare(final Integer a, final Integer b) {
			final String valA = String.valueOf(sortModel.getValueAt(a, sortColumn));
			final String valB = String.valueOf(sortModel.getValueAt(b, sortColumn));

			Double doubleA = null;
			Double doubleB = null;

			try {
				doubleA = Double.valueOf(valA);
			} catch (final NumberFormatException e) {
				//not a number
			}

			try {
				doubleB = Double.valueOf(valB);
			} catch (final NumberFormatException e) {
				//not a number
			}

			if (doubleA != null && doubleB != null)
				return doubleA.compareTo(doubleB);

			else if (doubleA != null)
				return 1;

			else if (doubleB != null)
				return -1;

			return valA.compareToIgnoreCase(valB);
		}
	}

	/**
	 * simpleModel stays null for any other model, which makes sort use DefaultTableSorter.
	 */
	public TableSorter(final ExtendSortableTableModel model) {
		this.model = model;

		if (model instanceof SimpleTableModel) {
			simpleModel = (SimpleTableModel) model;
		}
	}

	/**
	 * Puts every non-null column array from getIndexes back into identity order: 0, 1, 2 and so
	 * on.
	 */
	public void resetOrder() {
		final int[][] indexes = model.getIndexes();

		for (int col = 0; col < indexes.length; col++) {
			if (indexes[col] == null)
				continue;

			for (int i = 0; i < indexes[col].length; i++) {
				indexes[col][i] = i;
			}
		}
	}

	/**
	 * With allColumns each column array is ordered by its own column; otherwise every array is
	 * ordered by sortColumn. Passing false for normal gives descending order. Returns the arrays
	 * obtained from getIndexes after filling them.
	 */
	public int[][] sort(final boolean allColumns, final int sortColumn, final TableModel model,
			final boolean normal) {
		this.sortColumn = sortColumn;
		final int rowCount = this.model.getRowCount();
		final int[][] indexes = this.model.getIndexes();
		int i;
		final List<Integer> vec = new ArrayList<Integer>(rowCount);

		for (int j = 0; j < rowCount; j++)
			vec.add(j);

		final Comparator<Integer> comp;

		if (simpleModel == null)
			comp = new DefaultTableSorter();

		else {
			// beginCalculations and endCalculations bracket all comparisons made on the
			// SimpleTableModel.
			simpleModel.beginCalculations();

			if (model == null)
				comp = new SimpleTableComparator(simpleModel);

			else
				comp = new TableComparator(model);
		}

		for (int col = 0; col < indexes.length; col++) {
			if (allColumns)
				this.sortColumn = col;

			for (i = 0; i < rowCount; i++)
				indexes[col][i] = i;

			// vec is not reset between columns, and Collections.sort is stable, so rows that tie
			// in one column keep the order left by the previous column.
			Collections.sort(vec, comp);

			// Descending order reads vec from the end: sorted rows 2, 0, 1 with normal false give
			// 1, 0, 2.
			for (i = 0; i < rowCount; i++)
				//Get the models row number instead of ModelTableRow (vec)
				indexes[col][i] = vec.get(normal ? i : rowCount - i - 1);
		}

		if (simpleModel != null)
			simpleModel.endCalculations();

		return indexes;
	}
}
