/*
 * Table model backed by an AbstractDataMatrix that can be transposed: with transpose set, table
 * rows read the matrix's K side and columns its N side, and lookups of descriptions, types and
 * references swap sides. The model registers as a DataTreeListener on the matrix when built,
 * removes itself in cleanUpChild, and switches to the replacement matrix on nodeReplaced. Before a
 * view position reaches the matrix, it passes through the sort index and the rowIndex/columnIndex
 * arrays from ExtendSortableTableModel. Subclasses supply the description counts.
 */
package se.telsatia.map.data;

import javax.swing.table.TableColumn;

import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.event.DataTreeListener;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.datasetcontainer.matrix.SparseMatrix;
import se.telsatia.map.simpletableeditor.sortable.ExtendSortableTableModel;

public abstract class SimpleTableModel extends ExtendSortableTableModel implements DataTreeListener {
	private AbstractDataMatrix matrix;
	/**
	 * A comma becomes a dot, so "3,5" gives 3.5. An empty string, text that does not parse,
	 * infinity and NaN all give null, which callers treat as a missing value.
	 */
	public static Double parseObject(Object aValue) {
		try {
			if (aValue.toString().length() == 0)
				return(null);
			Double d = Double.valueOf(aValue.toString().replace(',','.'));
			if (d.isInfinite() || d.isNaN())
				return null;
			return(d);
		} catch(NumberFormatException e) {
			return(null);
		}
	}
	/**
	 * When false, both description counts report 0, so identifier rows and columns are hidden.
	 */
	private boolean includeIdentifiers = true;

	public SimpleTableModel(AbstractDataMatrix matrix, int rrows, int ccolumns,boolean transpose) {
		super(rrows, ccolumns,transpose);
		this.matrix = matrix;
		if (matrix != null) {
			matrix.addDataTreeChangeListener(this);
		}
	}

	public void beginCalculations() {
		if (matrix != null)
			matrix.beginCalculations();
	}
	
	public void cleanUpChild() {
		super.cleanUpChild();
		if (matrix != null) {
			matrix.removeDataTreeChangeListener(this);
			matrix = null;  
		}
	}

	public void endCalculations() {
		if (matrix != null)
			matrix.endCalculations();
	}

	@Override
	public void eventFinished(DataTreeEvent event) {}

	public void fireTableStructureChanged(SimpleTable tab) {
		// Sparse or absent matrices keep their columns unchanged. A ModelMatrix always reads N as
		// rows and K as columns, even when transposed.
		if (matrix == null || matrix instanceof SparseMatrix)
			return;
		int oldColNU = tab.getColumnModel().getColumnCount();
		if (!transpose || matrix instanceof ModelMatrix) {
			rows = matrix.getN();
			columns = matrix.getK();
		} else {
			rows = matrix.getK();
			columns = matrix.getN();
		}
		int newColNU = getColumnCount();
		// The TableColumns are adjusted to the new count. For example, going from 5 to 3 columns
		// removes the column at index 3 twice, because each removal shifts the next column into
		// that slot.
		if (newColNU != oldColNU) {
			if (newColNU > oldColNU) {
				for (int i = oldColNU; i < newColNU; i++)
					tab.addColumn(i);
			} else {
				for (int i = newColNU; i < oldColNU; i++) {
					TableColumn tc = tab.getColumnModel().getColumn(newColNU);
					tab.removeColumn(tc);
				}
			}
		}
	}

	public String getColumnDescription(int ix2, int ix) {
		// Negative positions give null. ix2 is mapped through rowIndex only when it is within
		// range; otherwise it passes unchanged.
		if (ix2 < 0 || ix < 0)
			return null;
		int[] idx = getRowIndex(); 
		if (idx != null) {
			 if (ix2 < idx.length) {
				 ix2 = idx[ix2];
			 }
		}
		if (transpose) {
			return (matrix.getColumnDescription(ix2, ix));
		}
		return (matrix.getRowDescription(ix2, ix));
	}
	public int getColumnDescriptionCount () {
		if (!includeIdentifiers) {
			return 0;
		}
		if (transpose) {
			return getRowDescriptionCountInternal();
		}
		return getColumnDescriptionCountInternal();
	}
	public String getColumnDescriptionSorted(int row, int col) {
		// Converts the view row to its sort position first, then looks it up as in
		// getColumnDescription.
		int r = getSortIndexForRow(row);
		return getColumnDescription(r,col);
		
	}
	protected abstract int getColumnDescriptionCountInternal();
	public int getColumnType() {
		if (transpose)
			return(matrix.getRowType());
		return(matrix.getColumnType());
	}
        
        public byte getColumnType(int col) {
            // With no matrix the type is 4, which the table renderer formats as a number.
            if (matrix == null){
                return 4;
            }
            if (!transpose)
                return matrix.getColumnType(col);
            return (matrix.getRowType(col));
        }
	public int getDataCol(int col) {
		
			// When an index array exists, a position beyond its end gives -1. Without one, col
			// passes through unchanged.
			int[] colIdx = getColumnIndex();
			if (colIdx != null) {
				if (col < colIdx.length) {
					col = colIdx[col];
				}else{
					col = -1;
				}
			}
			return col;
		}
	public int getDataRow(int row) {
		// Applies the sort first, then rowIndex. With rowIndex {7,2}, a row whose sort position is
		// 1 maps to data row 2, and sort position 2 gives -1.
		int r = getSortIndexForRow(row);
		int[] rowIdx = getRowIndex();
		if (rowIdx != null) {
			if (r < rowIdx.length) {
				r = rowIdx[r];
			}else{
				r = -1;
			}
		}
		return r;
	}
        
	public double getDataValueAt(int ix2, int ix) {
		// The matrix is always indexed N first, so the indices are swapped when transposed.
		if (transpose)
		    return (matrix.getValue(ix, ix2));
		return (matrix.getValue(ix2, ix));
	}
	
	public FastDecimal getDoubleAt_Transpose_Sort(int ix2, int ix, FastDecimal nbr) {
		// Fills the caller's FastDecimal, and returns it untouched when there is no matrix. A
		// missing cell marks it as an error instead of setting a value. The indices go to the
		// matrix in the order given.
		if (matrix != null) {
			if (matrix.isMissing(ix2, ix)) 
				nbr.error();
			else
				nbr.setValue(matrix.getValue(ix2, ix));
		}
		return(nbr);
	}
	public int getGroupID() {
		if (matrix != null) {
			return(matrix.getGroupID());
		}
		return 0;
	}
	
	public int[] getGroupRow(int[] refs) {
		if (matrix != null) {
			return(matrix.getGroup(refs));
		}
		return null;
	}
	public AbstractDataMatrix getMatrix() {
		return (matrix);
	}
	public AbstractDataInfo getPrimaryDataInfo() {
		AbstractDataInfo di = null;
		if (matrix != null) {
			// Data type 1 uses data info 0 and type 2 uses data info 1; any other type, or no
			// matrix, gives null.
			if (matrix.getDataType() == 1) {
				di = matrix.getDataInfo(0);
			} else {
				if (matrix.getDataType() == 2) {
					di = matrix.getDataInfo(1);
				}
			}
		}
		return (di);
	}
	public int[] getPrimaryRef() {
		if (matrix != null) {
			if (transpose)
				return(matrix.getKref());
			else
				return(matrix.getNref());
		}
		return(null);
	}

	public int[] getRef(boolean primary) {
		if (matrix == null)
			return(null);
                    // XOR picks the side: primary and not transposed gives Nref; primary and
                    // transposed gives Kref; non-primary flips both cases.
                    if (primary ^ transpose) {
                        return(matrix.getNref());
                    }
                    else return(matrix.getKref());
	}

	public String getRowDescription(int ix2, int ix) {
		if (matrix == null)
			return("");
		// ix is mapped through columnIndex only when within range; without a matrix the result is
		// "" instead of the null getColumnDescription returns.
		int[] colIdx = getColumnIndex();
		if (colIdx != null) {
			 if (ix < colIdx.length) {
				 ix = colIdx[ix];
			 }
		}
		if (transpose)
			return(matrix.getRowDescription(ix, ix2));
		return(matrix.getColumnDescription(ix, ix2));  
	}

	public int getRowDescriptionCount () {
		if (!includeIdentifiers) {
			return 0;
		}
		if (transpose) {
			return getColumnDescriptionCountInternal();
		}
		return getRowDescriptionCountInternal();
	}

	protected abstract int getRowDescriptionCountInternal();
	
	public String getRowDescriptionTitle(int col) {
		return (matrix.getRowDescriptionTitle(col));
	}
	public int getRowType() {
		if (transpose)
			return(matrix.getColumnType());
		return(matrix.getRowType());
	}
        
	public byte getRowType(int row) {
            if (matrix == null){
                return 4;
            }
            if (!transpose)
                return matrix.getRowType(row);
            return (matrix.getColumnType(row));
        }
        
        public byte getTypeAt(int row, int col) {
            if (matrix == null){
                return 4;
            }
            // Maps view positions to data positions, then swaps them for the matrix when
            // transposed; a mapped -1 is passed on as is.
            row = getDataRow(row);
            col = getDataCol(col);
            if (!transpose)
                return matrix.getTypeAt(row, col);
            return (matrix.getTypeAt(col, row));
        }
        
	public Object getValueAt_Sort(int ix2, int ix) {
		if (matrix != null) {
			// Missing cells read as "MV"; other cells read as the decimal string of their double
			// value.
			if (matrix.isMissing(ix2, ix)) 
				return("MV");
			return(String.valueOf(matrix.getValue(ix2, ix)));
		}
		return("");
	}
	public boolean hasInteraction(int tag) {
		if (matrix == null)
			return(false);
		// All bits of tag must be set in the matrix tag: tag 6 matches a matrix tag of 7 but not
		// one of 4.
		return((matrix.getMatrixTag() & tag) == tag);
	}
	
	
	@Override
	public boolean isCellEditable(int arg0, int arg1) {
		// Editable only when a matrix is present and not protected; isDescriptionEditable uses the
		// same rule.
		if (matrix != null)
			return(!matrix.isProtected());
		return(false);
	}
	
	public boolean isDescriptionEditable(int ix2, int ix) {
		return isCellEditable(ix2,ix);
	}
	public boolean isGroup() {
		if (matrix != null) 
			return(matrix.isGroup());
		return(false);
		
	}
	public boolean isIncludeIdentifiers() {
		return includeIdentifiers;
	}
	
	public boolean isObsColumn() {
            // With no matrix, observations default to columns. Transposing inverts the answer from
            // the matrix.
            boolean col = true;
            if (matrix != null) {
                col = matrix.isObsN();
            }
            if (transpose) {
                return (!col);
            }
		return(col);
	}
	public void nodeReplaced(DataTreeEvent dtEvent) {
		matrix = (AbstractDataMatrix)dtEvent.getReplaceDataTreeInterface();
	}
	public void propertyChanged(DataTreeEvent dtEvent) {}
	public void setColumnDescription(int ix2, int ix, String val) {
		// Negative positions are ignored. A transposed table writes K info, otherwise N info,
		// after mapping through rowIndex.
		if (ix2 >= 0 && ix >= 0) {
			int[] rowIdx = getRowIndex(); 
			if (rowIdx != null) {
				 if (ix2 < rowIdx.length) {
					 ix2 = rowIdx[ix2];
				 }
			}
			if (transpose)
				matrix.setKInfo(ix2, ix, val);
			else
				matrix.setNInfo(ix2, ix, val);
		}
	}
	public void setColumnDescriptionSorted(int row, int col, String val) {
		int r = getSortIndexForRow(row);
		setColumnDescription(r, col, val);
		
	}
	public void setIncludeIdentifiers(boolean includeIdentifiers) {
		this.includeIdentifiers = includeIdentifiers;
	}
	public void setRowDescription(int ix2, int ix, String val) {
		// Mirror of setColumnDescription with the sides swapped, but negative positions are not
		// checked here.
		int[] colIdx = getColumnIndex();
		if (colIdx != null) {
			if (ix < colIdx.length) {
				ix = colIdx[ix];
			}
		}
		if (transpose)
			matrix.setNInfo(ix, ix2, val);
		else
			matrix.setKInfo(ix, ix2, val);
	}
	public void setRowDescriptionTitle(int col, String val) {
		matrix.setRowDescriptionTitle(col, val);
	}
        
        public void setValueAt_Sort(Object aValue, int row, int col) {
		// Text that does not parse is stored as 0.0 flagged missing; row and col go to the matrix
		// without a transpose swap.
		Double dbl = parseObject(aValue);
		matrix.setValue(row, col, dbl == null ? 0.0 : dbl.doubleValue(), dbl == null);
	}
	public String toString() {
		if (matrix != null)
			return(matrix.toString());
		return(super.toString());
	}
}
