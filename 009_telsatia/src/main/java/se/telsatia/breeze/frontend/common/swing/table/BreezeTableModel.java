/*
 * Row-oriented model that the table helpers depend on. Each row is backed by an entry object,
 * reached through getObjectAt and indexOf, together with a value vector. Values can be set one
 * cell at a time, recursively, or across several rows in one column.
 */
package se.telsatia.breeze.frontend.common.swing.table;

import java.awt.Color;
import java.util.HashMap;
import java.util.Vector;

public interface BreezeTableModel {

    public void removeAllRows();

    public void addRow(Object entry, Vector vector);

    public Object getObjectAt(int row);

    public HashMap<Object, Vector> getObjectVector();

    public int getRowCount();

    public int indexOf(Object treenodeAt);

    public void setValueAt(Object object, int rowIndex, int columnIndex, boolean recursive);

    public Object getValueAt(int rowIndex, int columnIndex);

    public boolean isSorting();

    public void setValuesAt(Object aValue, int[] rows, int column);

    public Color getHeaderColor(int c);
}
