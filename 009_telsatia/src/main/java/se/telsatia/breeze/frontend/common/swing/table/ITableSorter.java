/*
 * Reports which column a table is sorted by and in which direction, and sorts by a given column.
 */
package se.telsatia.breeze.frontend.common.swing.table;

public interface ITableSorter {	
    public int getSortedColumnIndex();
    public boolean isSortedColumnAscending();
    public void sortByColumn(int column);
}
