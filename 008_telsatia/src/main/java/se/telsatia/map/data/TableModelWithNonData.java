/*
 * Table model that puts firstDataColumn non-data columns before the matrix columns. Each position
 * below firstDataColumn is answered from per-column type, class and description arrays filled by
 * setNonDataColumn, with values from getNonDataValueAt. Higher positions are passed to
 * SimpleTableModel after subtracting firstDataColumn. For example, with 2 non-data columns, table
 * column 5 reads data column 3.
 */
package se.telsatia.map.data;

import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;

public abstract class TableModelWithNonData extends SimpleTableModel {
	private final int firstDataColumn;
	private final byte[] nonDataTypes;
	private final Class[] nonDataClasses;
	private final String[] nonDataDescriptions;

	/**
	 * The arrays are sized once to firstDataColumn; entries stay null or 0 until setNonDataColumn
	 * fills them.
	 */
	public TableModelWithNonData(AbstractDataMatrix matrix, int rrows, int ccolumns,boolean transpose,int firstDataColumn) {
		super(matrix, rrows, ccolumns,transpose);
		this.firstDataColumn = firstDataColumn;
		this.nonDataTypes = new byte[firstDataColumn];
		this.nonDataClasses = new Class[firstDataColumn];
		this.nonDataDescriptions = new String[firstDataColumn];
	}

	public Class<?> getColumnClass(int ix) {
		if (ix < firstDataColumn)
			return(this.nonDataClasses[ix]);
		return(String.class);
	}
	/**
	 * Transposed, the column count comes from the rows plus the non-data columns.
	 */
	public int getColumnCount() {
		// Index arrays take precedence over the raw counts. For example, transposed with 10 rows,
		// no rowIndex and 2 non-data columns, the count is 12.
		if (transpose) {
			if (rowIndex != null)
				return(rowIndex.length+firstDataColumn);
			return(rows+firstDataColumn);
		} else {
	 		if (columnIndex != null)
				return(columnIndex.length+firstDataColumn);
	 		return(columns+firstDataColumn);
		}
	}
	public FastDecimal getDoubleAt(int row, int col) {
		// Non-data columns have no numeric value, so they read as an error.
		if (col < firstDataColumn)
			return(fastDecimal.error());
		return(super.getDoubleAt(row, col-firstDataColumn));
	}
	public int getOrigColumnCount() {
		// Ignores the index arrays, giving the full unfiltered width including non-data columns.
		if (transpose)
			return(rows+firstDataColumn);
		return(columns+firstDataColumn);
	}
	public String getRowDescription(int ix2, int ix) {
		if (ix < firstDataColumn)
			return(this.nonDataDescriptions[ix]);
		return(super.getRowDescription(ix2, ix-firstDataColumn));
	}
        
        public byte getTypeAt(int row, int col) {
		if (col < firstDataColumn)
			return (this.nonDataTypes[col]);
		return (super.getTypeAt(row,col-firstDataColumn));
	}
	
	public Object getValueAt(int row, int col) {
		if (col < firstDataColumn)
			return(getNonDataValueAt(row, col));
		return(super.getValueAt(row, col-firstDataColumn));
	}
	public void setNonDataColumn(int col,byte type,Class c,String description) {
		nonDataTypes[col] = type;
		nonDataClasses[col] = c;
		nonDataDescriptions[col] = description;
	}
	public void setValueAt(Object aValue, int row, int col) {
		// Edits to non-data columns are dropped without any change to the matrix.
		if (col < firstDataColumn)
			return;
		super.setValueAt(aValue, row, col-firstDataColumn);
	}
	protected Object getNonDataValueAt(int row,int col) {
		// Placeholder value; subclasses override it to show real content in their non-data
		// columns.
		return("NONDATACOLUMN");
	}
}
