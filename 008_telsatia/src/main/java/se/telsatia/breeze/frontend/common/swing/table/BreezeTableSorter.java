/*
 * Presents the rows of a BreezeTableModel in sorted order through an index array that maps view
 * rows to model rows. sort runs a stable merge sort (shuttlesort) over that array using compare.
 * compare sends empty rows to the bottom and orders the rest by the sorted column, using a rule
 * that depends on the column class. The getters and setters translate view rows to model rows. A
 * setter resorts when it changes the sorted column. sortByColumn records the column and direction,
 * sorts, then sends a whole-table change event.
 */
package se.telsatia.breeze.frontend.common.swing.table;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.util.ListHelper;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.BreezeIndexIntervalClass;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectSamplePanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectWavelengthPanelStep;
import se.telsatia.map.common.error.Logg;

public class BreezeTableSorter extends TableMap implements ITableSorter {
	/**
	 * View-to-model row map: indexes[viewRow] is the model row shown at that view row. checkModel
	 * keeps its length equal to the model's row count.
	 */
	protected int	indexes[];
	protected boolean	ascending	=	true;
	protected int sortedColumnIndex = 0;
	/**
	 * Counts compare calls. sort resets it to zero.
	 */
	protected int	compares;
	/**
	 * Created lazily by setComparatorForColumn. Keys are column indexes boxed as Integer.
	 */
	protected Map	comparatorMap = null;
	
	public BreezeTableSorter()
	{
		indexes = new int[0]; 
	}
		 
	public void checkModel()
	{
		if (indexes.length != model.getRowCount())
		{
			reallocateIndexes();
		}
	}

	/**
	 * Empty rows are handled before the direction is applied, so they stay at the bottom for both
	 * ascending and descending sorts.
	 */
	public int compare(int row1, int row2)
	{
		this.compares++;

		if (isEmptyRow(row2)) return -1;
		if (isEmptyRow(row1)) return 1;
		
		int result = compareRowsByColumn(row1, row2, this.sortedColumnIndex);
		if (result != 0)
		{
			return this.ascending ? result : -result;
		}
		return 0;
	}

	public int compareRowsByColumn(int row1, int row2, int column)
	{
		BreezeTableModel data = this.model;

		//Allow UI classes to sort data themselves.
		if (comparatorMap != null && comparatorMap.get(column) != null) {
			Comparator c = (Comparator)comparatorMap.get(column);
			return c.compare(data.getValueAt(row1, column),
					data.getValueAt(row2, column));
		}

		// Check for nulls

		Class type = this.model.getColumnClass(column);
		Object o1 = data.getValueAt(row1,column);
		Object o2 = data.getValueAt(row2,column);
		
		// Once past these checks, both values are non-null, so the casts below do not see null.
		if (o1 == null && o2 == null)
		{
			return 0;
		} else if (o1 == null)
		{ // Define null less than everything.
			return -1;
		} else if (o2 == null)
		{
			return 1;
		}
		// Matches only direct subclasses of Number, such as Integer or Double. A cell whose value
		// is not a Number counts as -1.
		if (type.getSuperclass() == Number.class)
		{
			double d1 = -1;
			if (model.getValueAt(row1, column) instanceof Number)
				d1 = ((Number)model.getValueAt(row1, column)).doubleValue();
			double d2 = -1;
			if (model.getValueAt(row2, column) instanceof Number)
				d2 = ((Number)model.getValueAt(row2, column)).doubleValue();
			if (d1 < d2)
			{
				return -1;
			} else if (d1 > d2)
			{
				return 1;
			} else
			{
				return 0;
			}
		} else if (type == Date.class || type == java.sql.Date.class)
		{
			long t1 = ((Date)model.getValueAt(row1, column)).getTime();
			long t2 = ((Date)model.getValueAt(row2, column)).getTime();
			if (t1 < t2)
			{
				return -1;
			} else if (t1 > t2)
			{
				return 1;
			} else
			{
				return 0;
			}
		} else if (type == SelectWavelengthPanelStep.WavelengthClass.class || type == SelectSamplePanelStep.SampleClass.class)
		{
			BreezeIndexIntervalClass o1wc = (BreezeIndexIntervalClass) model.getValueAt(row1, column);
			BreezeIndexIntervalClass o2wc = (BreezeIndexIntervalClass) model.getValueAt(row2, column);
			return Integer.compare(o1wc.getIndex(), o2wc.getIndex());
		} else if (type == String.class)
		{
			int result = ((String)model.getValueAt(row1, column)).compareToIgnoreCase((String)model.getValueAt(row2, column));
			if (result < 0)
			{
				return -1;
			} else if (result > 0)
			{
				return 1;
			} else
			{
				return 0;
			}
		} else if (type == Boolean.class)
		{
			Boolean bool1 = (Boolean) model.getValueAt(row1, column);
			Boolean bool2 = (Boolean) model.getValueAt(row2, column);

			// False sorts before true.
			if (bool1 == bool2)
				return 0;
			if (bool1)
				return 1;
			else
				return -1;
		} else if (type == Sample.class || type == RootSample.class)
		{
			// getSample turns each cell value into a Sample, and the samples are then compared by
			// group, measurement and index.
			final Sample s1 = getSample(model, row1, column);
			final Sample s2 = getSample(model, row2, column);
			return compareSamples(s1, s2);
		} else if (type == Identifier.class)
		{
			// Row1's Identifier reads the text for both rows' samples. If either text is null, the
			// rows count as equal.
			final Identifier identifier = (Identifier) model.getValueAt(row1, column);
			final Sample s1 = getSample(model, row1);
			final Sample s2 = getSample(model, row2);

			final String value1 = identifier.getTextValue(s1);
			final String value2 = identifier.getTextValue(s2);
			if (value1 != null && value2 != null) {
				return compareIdentifiers(value1, value2);
			}
			return 0;

		} else if (Factor.class.isAssignableFrom(type)) {
			// Row1's Factor decides the order of the two rows' samples.
			final Factor factor1 = (Factor) model.getValueAt(row1,column);
			final Sample s1 = getSample(model, row1);
			final Sample s2 = getSample(model, row2);
			return factor1.compare(s1, s2);
		} else if (type == SelectSamplePanelStep.ClassificationFactor.class) {
			final SelectSamplePanelStep.ClassificationFactor class1 = (SelectSamplePanelStep.ClassificationFactor) model.getValueAt(row1,column);
			final Sample s1 = getSample(model, row1);
			final Sample s2 = getSample(model, row2);
			return class1.compare(s1, s2);
		} else if(FunctionResult.class.isAssignableFrom(type)) {

			final float value1 = getValue(model, row1, column);
			final float value2 = getValue(model, row2, column);
			// Float.compare places NaN after every other value.
			return Float.compare(value1, value2);
		} 	else
		{
			// Any other column class is compared by its toString text, ignoring case.
			int result = model.getValueAt(row1, column).toString().compareToIgnoreCase(model.getValueAt(row2, column).toString());
			if (result < 0)
			{
				return -1;
			} else if (result > 0)
			{
				return 1;
			} else
			{
				return 0;
			}
		}
	} 
	
	/**
	 * Sort identifiers (either numbers or Strings) and order numerically if possible, else
	 * order by String, ignoring case.
	 */
	public static int compareIdentifiers(String value1, String value2) {

		// Numeric comparison applies only when both values are numbers. For example, "10" vs "9"
		// gives a positive result, although text order would put "10" first. A mix such as "abc"
		// vs "10" falls back to text.
		if(RtDataFormat.isNumber(value1) && RtDataFormat.isNumber(value2)) {
			return Double.compare(RtDataFormat.toNumber(value1), RtDataFormat.toNumber(value2));
		} else {
			return value1.compareToIgnoreCase(value2);
		}
	}
	
	/**
	 * Reads the sample from the row object rather than from a cell.
	 */
	private static Sample getSample(final BreezeTableModel model, final int row) {
		
		return Sample.getSample(model.getObjectAt(row));
	}

	private static Sample getSample(final BreezeTableModel model, final int row, final int col) {

		return Sample.getSample(model.getValueAt(row, col));
	}
	
	private static float getValue(final BreezeTableModel model, final int row, final int col) {
		
		final FunctionResult result = (FunctionResult) model.getValueAt(row, col);
		
		return result.getValue();
	}
	
	public static int compareSamples(final Sample s1, final Sample s2) {
		final Measurement measurement1 = s1.measurement();
		final Group group1 = measurement1.getParent();
		
		final Measurement measurement2 = s2.measurement();
		final Group group2 = measurement2.getParent();
		
		// Sort according to group first
		if(group1 != group2) {
			// The operands are swapped relative to the measurement comparison below. Groups
			// therefore follow the reverse of the Created order that measurements use.
			return group2.getEntryData().compareTo(ListHelper.SortType.Created, group1.getEntryData());
		}
		
		// Then sort according to measurement
		if(measurement1 != measurement2) {
			return measurement1.getEntryData().compareTo(ListHelper.SortType.Created, measurement2.getEntryData());
		}
		
		return compareSamplesRecursive(s1, s2); // Finally sort according to index
	}
	
	/**
	 * Climbs both parent chains in step until the two parents are the same object, then orders the
	 * two children under that parent by index. For example, if s1 is under A, s2 is under B, and A
	 * and B share parent R, the result compares A's index with B's. If a null parent is reached
	 * first, the samples count as equal.
	 */
	private static int compareSamplesRecursive(final BasicSample s1, final BasicSample s2) {

		final BasicSample parent1 = s1.getParent();
		final BasicSample parent2 = s2.getParent();
		if(parent1 == null || parent2 == null) {
			return 0; // Missing parent, consider them equal
			
		} else if (parent1 != parent2) {
			return compareSamplesRecursive(parent1, parent2);
			
		} else {
			return Double.compare(s1.getIndex(), s2.getIndex());
		}
	}

	public int[] getIndexes()
	{
		return indexes;
	}

	public int getSortedColumnIndex()
	{
		return this.sortedColumnIndex;
	}

	/**
	 * Rows at or past the end of the index map give null. Exceptions are logged and also give
	 * null.
	 */
	public Object getValueAt(int row, int column)
	{
		Object retObj = null;
		try
		{
			if (row >= this.indexes.length)
			{
				return retObj;
			}

			// If the model's row count changed, this resets the map to model order until the next
			// sort.
			checkModel();

			retObj = model.getValueAt(indexes[row], column);
		} catch (Exception e)
		{
			Logg.warn("Cannot get model value: " + e.getMessage());
		}
		return retObj;
	}

	public boolean isSortedColumnAscending()
	{
		return ascending;
	}


	public void performSort()
	{
		sortByColumn(this.sortedColumnIndex, ascending);
	}

	/**
	 * The save and restore hooks do nothing here. Subclasses override them to keep the selection
	 * across the sort.
	 */
	public void performSort(JTable table)
	{
		saveSelectedIndices(table);
		
		performSort();
		
		reselectIndices(table);
	}
	
	/**
	 * Builds the identity map, so view row i shows model row i.
	 */
	public void reallocateIndexes()
	{
		int rowCount = model.getRowCount();

		this.indexes = new int[rowCount];
		for (int row = 0; row < rowCount; row ++) {
			this.indexes[row] = row;
		}
	}

	/**
	 * Sets a comparator to use for a given column.
	 * @param column Column index. Column numbers starts with 0.
	 * @param comparator A comparator object.
	 */
	public void setComparatorForColumn(int column, Comparator comparator)  {
		if(comparatorMap == null) {
			comparatorMap = new HashMap();
		}
		comparatorMap.put(column, comparator);
	}
	
	public void setModel(DynamicTableModel model)
	{
		super.setModel(model);
		reallocateIndexes();
	}

	/**
	 * Translates view rows to model rows and drops indexes outside the map. It resorts only when
	 * the sorted column was written.
	 */
	public void setValuesAt(final Object aValue, final int[] rowIndexes, final int column) {

		if (rowIndexes.length > 0)	{
			checkModel();
			final ArrayList additionalRowsIndexes = new ArrayList(rowIndexes.length);
			for (int i = 0; i < rowIndexes.length; i ++) {
				final int rowIndex = rowIndexes[i];
				if (rowIndex >= 0 && rowIndex < indexes.length) {	
					additionalRowsIndexes.add(indexes[rowIndex]);
				}
			}
			
			final int[] originalIndices = new int[additionalRowsIndexes.size()];
			for(int i = 0; i < additionalRowsIndexes.size(); i++) {
				originalIndices[i] = (Integer) additionalRowsIndexes.get(i);
			}
			
			model.setValuesAt(aValue, originalIndices, column);
			if (column == sortedColumnIndex) {
				sortByColumn(this.sortedColumnIndex, this.ascending);
			}
		} 
	}
	public void setValueAt(Object aValue, int row, int column)
	{
		if (row >= 0 && row < this.indexes.length)
		{
			checkModel();
			model.setValueAt(aValue, indexes[row], column);
			if (column == sortedColumnIndex)
			{
				sortByColumn(this.sortedColumnIndex, this.ascending);
			}
		}
	}

	/**
	 * Unlike the other setValueAt, this one resorts after every write, whatever the column.
	 */
	public void setValueAt(Object aValue, int row, int column, boolean guiCall)
	{
		if (row >= 0 && row < this.indexes.length)
		{
			checkModel();
			model.setValueAt(aValue, indexes[row], column, guiCall);
			sortByColumn(this.sortedColumnIndex, this.ascending);
		}
	}

	/**
	 * Merge sort over index arrays on the half-open range [low, high). The from and to arrays swap
	 * roles at each level: both halves are first sorted into from, then merged into to.
	 */
	public void shuttlesort(int from[], int to[], int low, int high)
	{
		if (high - low < 2)
		{
			return;
		}
		// For example, low 0 and high 5 give middle 2, splitting the range into [0,2) and [2,5).
		int middle = (low + high) / 2;

		shuttlesort(to, from, low, middle);
		shuttlesort(to, from, middle, high);

		int p = low;
		int q = middle;

		/*
		 * This is an optional short-cut; at each recursive call, check to see if
		 * the elements in this subset are already ordered. If so, no further
		 * comparisons are needed; the sub-array can just be copied. The array
		 * must be copied rather than assigned otherwise sister calls in the
		 * recursion might get out of sinc. When the number of elements is three
		 * they are partitioned so that the first set, [low, mid), has one
		 * element and and the second, [mid, high), has two. We skip the
		 * optimisation when the number of elements is three or less as the first
		 * compare in the normal merge will produce the same sequence of steps.
		 */

		if (high - low >= 4 && compare(from[middle-1], from[middle]) <= 0)
		{
			for (int i = low; i < high; i ++ )
			{
				to[i] = from[i];
			}
			return;
		}
		
		
		// A normal merge.

		for (int i = low; i < high; i ++ )
		{
			// On a tie, the left element is taken, so rows that compare equal keep their previous
			// relative order.
			if (q >= high || (p < middle && compare(from[p], from[q]) <= 0))
			{
				to[i] = from[p ++];
			} else
			{
				to[i] = from[q ++];
			}
		}
	}

	public void sort()
	{
		checkModel();
		compares = 0;
		// shuttlesort reads one array while writing the other, so it gets a copy as the source and
		// the live map as the target.
		shuttlesort((int[])indexes.clone(), indexes, 0, indexes.length);
	}

	public void sortByColumn(final int column)
	{
		sortByColumn(column, true);
	}


	public void sortByColumn(final int column, final boolean ascending)
	{
		this.ascending = ascending;
		// Both fields must be set before sort, because compare reads them.
		this.sortedColumnIndex = column;

		// Perform the sort
		sort();

		// Sends a whole-table change event to the inherited handler after the map has been
		// rebuilt.
		super.tableChanged(new TableModelEvent(this));
	}

	public boolean isAscending()
	{
		return ascending;
	}

	/**
	 * No-op hook, overridden by SortedTableModel to restore the selection.
	 */
	protected void reselectIndices(JTable table)
	{
	
	}
	
	protected void saveSelectedIndices(JTable table)
	{
		
	}

	/**
	 * A row is empty when it is out of range, or when every cell is null or, in String columns,
	 * the empty string. Any exception also marks the row as empty.
	 */
	private boolean isEmptyRow (int row)
	{
		
		try {
			
			if (row < 0 || row >= model.getRowCount()) {
				return true;
			}
			
			for (int column = 0; column < this.model.getColumnCount(); column ++)
			{
				Class columnType = model.getColumnClass(column);
				Object objectValue = model.getValueAt( row, column);
	
				if (objectValue != null) {			
	
					// Any non-null value in a non-String column, even 0 or false, makes the row
					// non-empty.
					if (columnType != String.class)
					{
						return false;
					}
					
					if (!objectValue.equals(""))
					{							
						return false;
					}							
				}				
			}
		}
		
		catch (Exception e) {
			
			if (WorkspaceManager.logError()) {
				
				Logg.warn("Exception on empty row: " + e.getMessage());
			}
			
			return true;
		}
	
		return true;
	}
	
}
