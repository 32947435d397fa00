package se.telsatia.breeze.frontend.common.swing.table;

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

/**
 * TableSorter is a decorator for TableModels; adding sorting functionality to a
 * supplied TableModel.
 *
 * Note that the TableSorter does not store or copy the data in its TableModel;
 * instead it maintains a map from the row indexes of the view to the row
 * indexes of the model. As requests are made of the sorter (like
 * getValueAt(row, col) they are passed to the underlying model after the row
 * numbers have been translated via the internal mapping array. This way, the
 * TableSorter uses memory only proportional to the number of rows in its
 * underlying model regardless of how many columns the model has.
 *
 */
public class BreezeTableSorter extends TableMap implements ITableSorter {
    /**
     * View-to-model row map: indexes[viewRow] is the model row. Its length must equal the model
     * row count, which checkModel restores.
     */
    protected int[] indexes;
    //Ascending by default
    protected boolean ascending = true;
    protected int sortedColumnIndex = 0;
    protected int compares;

    protected Map comparatorMap = null;

    public BreezeTableSorter() {
        indexes = new int[0]; // For consistency.
    }

    public void checkModel() {
        if (indexes.length != model.getRowCount()) {
            reallocateIndexes();
        }
    }

    /**
     * Empty or out-of-range rows always sort last, whatever the direction, since they are checked
     * before ascending is applied.
     */
    public int compare(int row1, int row2) {
        compares++;

        if (isEmptyRow(row2)) {
            return -1;
        } else if (isEmptyRow(row1)) {
            return 1;
        }

        // Only one sort level exists, the sorted column; the loop runs once.
        for (int level = 0; level < 1; level++) {
            //Added negation in order to reverse the sorting order when clicking on columns
            int result = compareRowsByColumn(row1, row2, sortedColumnIndex);
            if (result != 0) {
                return ascending ? result : -result;
            }
        }
        return 0;
    }

    public int compareRowsByColumn(int row1, int row2, int column) {
        BreezeTableModel data = model;

        // A comparator set for a column overrides all type-based ordering below.
        if (comparatorMap != null && comparatorMap.get(column) != null) {
            Comparator comparator = (Comparator) comparatorMap.get(column);
            return comparator.compare(
                    data.getValueAt(row1, column), data.getValueAt(row2, column));
        }

        Class type = model.getColumnClass(column);

        Object o1 = data.getValueAt(row1, column); // check for null values
        Object o2 = data.getValueAt(row2, column); // check for null values
        // Null sorts before any value; in descending order it therefore ends up last.
        if (o1 == null && o2 == null) // if both null, return 0
        {
            return 0;
        } else if (o1 == null) // if one null, return -1 or 1
        {
            return -1;
        } else if (o2 == null) {
            return 1;
        }

        // Only columns whose class directly extends Number match; a non-Number value in such a
        // column is treated as -1.
        if (type.getSuperclass() == Number.class) {
            Number n1 = null;
            if (data.getValueAt(row1, column) instanceof Number) {
                n1 = (Number) data.getValueAt(row1, column);
            } else {
                n1 = Integer.valueOf(-1);
            }
            double d1 = n1.doubleValue();
            Number n2 = null;
            if (data.getValueAt(row2, column) instanceof Number) {
                n2 = (Number) data.getValueAt(row2, column);
            } else {
                n2 = Integer.valueOf(-1);
            }
            double d2 = n2.doubleValue();

            if (d1 < d2) {
                return -1;
            } else if (d1 > d2) {
                return 1;
            } else {
                return 0;
            }
        } else if (type == java.util.Date.class
                || type == java.sql.Date.class) {
            // Nulls were handled above, so both dates are present here.
            Date d1 = (Date) data.getValueAt(row1, column);
            long n1 = d1.getTime();
            Date d2 = (Date) data.getValueAt(row2, column);
            long n2 = d2.getTime();

            if (n1 < n2) {
                return -1;
            } else if (n1 > n2) {
                return 1;
            } else {
                return 0;
            }
        } else if (type == SelectWavelengthPanelStep.WavelengthClass.class || type == SelectSamplePanelStep.SampleClass.class) {
            BreezeIndexIntervalClass s1 = (BreezeIndexIntervalClass) data.getValueAt(row1, column);
            BreezeIndexIntervalClass s2 = (BreezeIndexIntervalClass) data.getValueAt(row2, column);
            // Compared by index, not by text, so interval order follows position.
            return Integer.compare(s1.getIndex(), s2.getIndex());
        } else if (type == String.class) {
            String s1 = (String) data.getValueAt(row1, column);
            String s2 = (String) data.getValueAt(row2, column);
            int result = s1.compareToIgnoreCase(s2);

            if (result < 0) {
                return -1;
            } else if (result > 0) {
                return 1;
            } else {
                return 0;
            }
        } else if (type == Boolean.class) {
            Boolean b1 = (Boolean) data.getValueAt(row1, column);
            Boolean b2 = (Boolean) data.getValueAt(row2, column);

            // Identity comparison is used; false sorts before true.
            if (b1 == b2) {
                return 0;
            } else if (b1) {
                return 1;
            } else {
                return -1;
            }
        } else if (type == Sample.class
                || type == RootSample.class) {
            Sample sample1 = getSample(data, row1, column);
            Sample sample2 = getSample(data, row2, column);

            return compareSamples(sample1, sample2);
        } else if (type == Identifier.class) {
            // The identifier comes from row1 only and is evaluated against each row's sample; if
            // either text is null the rows count as equal.
            Identifier identifier = (Identifier) data.getValueAt(row1, column);
            Sample sample1 = getSample(data, row1);
            Sample sample2 = getSample(data, row2);
            String text1 = identifier.getTextValue(sample1);
            String text2 = identifier.getTextValue(sample2);

            if (text1 != null && text2 != null) {
                return compareIdentifiers(text1, text2);
            } else {
                return 0;
            }
        } else if (Factor.class.isAssignableFrom(type)) {
            return ((Factor) data.getValueAt(row1, column)).compare(getSample(data, row1), getSample(data, row2));
        } else if (type == SelectSamplePanelStep.ClassificationFactor.class) {
            return ((SelectSamplePanelStep.ClassificationFactor) data.getValueAt(row1, column)).compare(getSample(data, row1), getSample(data, row2));
        } else if (FunctionResult.class.isAssignableFrom(type)) {
            return Float.compare(getValue(data, row1, column), getValue(data, row2, column));
        } else {
            Object v1 = data.getValueAt(row1, column);
            String s1 = v1.toString();
            Object v2 = data.getValueAt(row2, column);
            String s2 = v2.toString();
            int result = s1.compareToIgnoreCase(s2);

            if (result < 0) {
                return -1;
            } else if (result > 0) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Numbers compare by value when both sides parse, so "9" sorts before "10"; otherwise
     * comparison is case-insensitive text.
     */
    public static int compareIdentifiers(String text1, String text2) {
        if (RtDataFormat.isNumber(text1) && RtDataFormat.isNumber(text2)) {
            double n1 = RtDataFormat.toNumber(text1);
            double n2 = RtDataFormat.toNumber(text2);

            return Double.compare(n1, n2);
        } else {
            return text1.compareToIgnoreCase(text2);
        }
    }

    private static Sample getSample(BreezeTableModel data, int row) {
        return Sample.getSample(data.getObjectAt(row));
    }

    private static Sample getSample(BreezeTableModel data, int row, int column) {
        return Sample.getSample(data.getValueAt(row, column));
    }

    private static float getValue(BreezeTableModel data, int row, int column) {
        return ((FunctionResult) data.getValueAt(row, column)).getValue();
    }

    /**
     * Orders by group creation date, newest group first, then measurement creation date oldest
     * first, then sample position in the tree.
     */
    public static int compareSamples(Sample sample1, Sample sample2) {
        Group group1 = sample1.measurement().getParent();
        Group group2 = sample2.measurement().getParent();

        if (group1 != group2) {
            // The operands are swapped here, which reverses group order compared with measurement
            // order below.
            return group2.getEntryData().compareTo(ListHelper.SortType.Created, group1.getEntryData());
        } else {
            Measurement m1 = sample1.measurement();
            Measurement m2 = sample2.measurement();

            if (m1 != m2) {
                return m1.getEntryData().compareTo(ListHelper.SortType.Created, m2.getEntryData());
            } else {
                return compareSamplesRecursive(sample1, sample2);
            }
        }
    }

    /**
     * Walks up both parents together; samples at the root level or at different depths compare
     * equal.
     */
    private static int compareSamplesRecursive(BasicSample sample1, BasicSample sample2) {
        BasicSample parent1 = sample1.getParent();
        BasicSample parent2 = sample2.getParent();

        if (parent1 != null && parent2 != null) {
            if (parent1 != parent2) {
                return compareSamplesRecursive(parent1, parent2);
            } else {
                //HACK: getIndex returns long type so I need the double type here.
                double cIndex1 = sample1.getIndex();
                double cIndex2 = sample2.getIndex();

                return Double.compare(cIndex1, cIndex2);
            }
        } else {
            return 0;
        }
    }

    public int[] getIndexes() {
        return indexes;
    }

    @Override
    public int getSortedColumnIndex() {
        return sortedColumnIndex;
    }

    @Override
    public Object getValueAt(int aRow, int aColumn) {
        try {
            // A local copy keeps the length check and the lookup on the same array if indexes is
            // replaced concurrently.
            int[] localIndexes = indexes;
            // Rows beyond the map return null instead of throwing; any other failure is logged and
            // also gives null.
            if (aRow >= localIndexes.length) {
                return null;
            }
            checkModel();
            return model.getValueAt(localIndexes[aRow], aColumn);
        } catch (Exception e) {
            Logg.warn("Cannot get model value: " + e.getMessage());
            return null;
        }
    }

    @Override
    public boolean isSortedColumnAscending() {
        return ascending;
    }

    public void performSort() {
        sortByColumn(sortedColumnIndex, ascending);
    }

    public void performSort(JTable table) {
        saveSelectedIndices(table);

        // Perform Sort
        performSort();

        reselectIndices(table);
    }

    /**
     * Resets to identity order, which drops any earlier sorting.
     */
    public void reallocateIndexes() {
        int rowCount = model.getRowCount();

        // Set up a new array of indexes with the right number of elements
        // for the new data model.
        indexes = new int[rowCount];

        // Initialise with the identity mapping.
        for (int row = 0; row < rowCount; row++) {
            indexes[row] = row;
        }
    }

    public void setComparatorForColumn(int column, Comparator comparator) {
        if (comparatorMap == null) {
            comparatorMap = new HashMap();
        }
        comparatorMap.put(column, comparator);
    }

    @Override
    public void setModel(DynamicTableModel model) {
        super.setModel(model);
        reallocateIndexes();
    }

    public void setValuesAt(Object value, int[] selectedRows, int column) {
        if (selectedRows.length > 0) {
            checkModel();
            int[] newIndex = new int[selectedRows.length];

            for (int i = 0; i < selectedRows.length; i++) {
                // View rows are turned into model rows before the model is updated.
                newIndex[i] = indexes[selectedRows[i]];
            }

            model.setValuesAt(value, newIndex, column);

            // Re-sorting after an edit to the sorted column keeps rows in order; edits elsewhere
            // keep the current order.
            if (column == sortedColumnIndex) {
                sortByColumn(sortedColumnIndex, ascending);
            }
        }
    }

    @Override
    public void setValueAt(Object aValue, int aRow, int aColumn) {
        checkModel();
        model.setValueAt(aValue, indexes[aRow], aColumn);
        if (aColumn == sortedColumnIndex) {
            sortByColumn(sortedColumnIndex, ascending);
        }
    }

    public void setValueAt(Object aValue, int aRow, int aColumn, boolean applyToChildren) {
        checkModel();
        model.setValueAt(aValue, indexes[aRow], aColumn, applyToChildren);
        // This overload always re-sorts, because children may change in any column.
        sortByColumn(sortedColumnIndex, ascending);
    }
    // The mapping only affects the contents of the data rows.
    // Pass all requests to these rows through the mapping array: "indexes".

    public void shuttlesort(int from[], int to[], int low, int high) {
        // Merge sort over [low, high) reading from "from" and writing to "to", swapping their
        // roles at each level; ranges under two elements are already in place.
        if (high - low < 2) {
            return;
        }
        int middle = (low + high) / 2;
        shuttlesort(to, from, low, middle);
        shuttlesort(to, from, middle, high);

        int p = low;
        int q = middle;

        /*
         * This is an optional short-cut; at each recursive call,
         * check to see if the elements in this subset are already
         * ordered.  If so, no further comparisons are needed; the
         * sub-array can just be copied.  The array must be copied rather
         * than assigned otherwise sister calls in the recursion might
         * get out of sinc.  When the number of elements is three they
         * are partitioned so that the first set, [low, mid), has one
         * element and and the second, [mid, high), has two. We skip the
         * optimisation when the number of elements is three or less as
         * the first compare in the normal merge will produce the same
         * sequence of steps. This optimisation seems to be worthwhile
         * for partially ordered lists but some analysis is needed to
         * find out how the performance drops to Nlog(N) as the initial
         * order diminishes - it may drop very quickly.  */
        if (high - low >= 4 && compare(from[middle - 1], from[middle]) <= 0) {
            for (int i = low; i < high; i++) {
                to[i] = from[i];
            }
            return;
        }

        // A normal merge.
        for (int i = low; i < high; i++) {
            // Taking from the left half on ties keeps the sort stable, so equal rows keep their
            // earlier order.
            if (q >= high || (p < middle && compare(from[p], from[q]) <= 0)) {
                to[i] = from[p++];
            } else {
                to[i] = from[q++];
            }
        }
    }

    public void sort() {
        checkModel();

        compares = 0;
        // n2(N-1) iterations; set n to 1 to produce n2(N-1)/2
        for (int i = 0; i <= 0; i++) {
            // The clone is the source and indexes receives the sorted result, as shuttlesort needs
            // two different arrays.
            shuttlesort(indexes.clone(), indexes, 0, indexes.length);
        }
    }

    @Override
    public void sortByColumn(int column) {
        sortByColumn(column, true);
    }

    public void sortByColumn(int column, boolean ascending) {
        this.ascending = ascending;
        sortedColumnIndex = column;
        sort();

        // Tells listeners that all rows may have moved.
        super.tableChanged(new TableModelEvent(this));
    }

    public boolean isAscending() {
        return ascending;
    }

    /**
     * Empty by default; subclasses restore the selection after performSort.
     */
    protected void reselectIndices(JTable table) {

    }

    protected void saveSelectedIndices(JTable table) {
    }

    /**
     * A row is empty when every cell is null or an empty String; any failure also counts as empty.
     */
    private boolean isEmptyRow(int rowIndex) {
        try {
            if (rowIndex < 0 || rowIndex >= model.getRowCount()) {
                return true;
            }
            for (int i = 0; i < model.getColumnCount(); i++) {
                Class type = model.getColumnClass(i);
                Object o = model.getValueAt(rowIndex, i);

                if (o != null) {

                    if (type == String.class) {
                        if (!o.equals("")) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            }

            return true;
        } catch (Exception e) {
            if (WorkspaceManager.logError()) {
                Logg.warn("Exception on empty row: " + e.getMessage());
            }
            return true;
        }
    }
}
