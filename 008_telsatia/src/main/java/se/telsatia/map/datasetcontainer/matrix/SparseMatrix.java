/*
 * Stores a matrix sparsely, keeping only the cells that have a value in a Hashtable keyed by (row,
 * col), so any cell that is not stored reads as missing. The sizes N and K are the highest stored
 * row and column plus one. They grow on each write, unless an update begun with explicit sizes has
 * fixed them, and they shrink when a cell on the last row or column is removed. Each change fires
 * a DataMatrixEvent unless an update is in progress, and the event is marked as a structure change
 * when the sizes moved. Cells persist as a count followed by row, col and value text triples.
 */
package se.telsatia.map.datasetcontainer.matrix;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.data.SimpleTableModel;
import se.telsatia.map.data.sparsetable.SparseModel;
import se.telsatia.map.datasetcontainer.database.EditableTreeInterface;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.event.DataMatrixEvent;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;

public class SparseMatrix extends AbstractDataMatrix implements EditableTreeInterface {
    protected static final ImageIcon matrixIcon = new ImageIcon(Main_GUI.class.getResource("gif/tableunidentified.gif"));
    /**
     * Holds only non-missing cells, so a cell with no entry reads as missing.
     */
    private Hashtable<Key, Object> sparseData = new Hashtable<Key, Object>();
    /**
     * A shared lookup key that is reused by reads so they do not allocate. Writes build a new Key
     * instead, because a stored key that later changed would no longer be found under its hash.
     */
    private final Key key = new Key();
    private Project_GUI project_GUI;
    /**
     * These limits size the grid in the non-expert table view only. Cell writes do not check them.
     */
    private int maxRows = 65536;
    private int maxCols = 8000;
    /**
     * While this is true, setValue does not grow N and K. It is set by beginUpdate(rowSize,
     * colSize) and cleared by endUpdate.
     */
    private boolean fixedsize = false;

    public SparseMatrix(int maxRows, int maxCols, String lable) {
	super(lable);
	this.maxRows = maxRows;
	this.maxCols = maxCols;
    }

    public SparseMatrix(int sizeHint, String lable) {
	super(lable);
	// The capacity is the hint divided by the load factor, so the hinted number of cells fits
	// without rehashing. For example, a hint of 300 gives a capacity of 400.
	sparseData = new Hashtable<Key, Object>((int) (sizeHint / 0.75F), 0.75F);
    }

    public SparseMatrix(RandomInputStream in, MapProperty reader) throws IOException {
	super(in, reader);
    }

    public SparseMatrix(String lable) {
	super(lable);
    }

    public void addToPopupMenu(Project_GUI gui, JPopupMenu popupMenu) {
	// Kept in a field so the anonymous menu item can reach the GUI when it is clicked.
	project_GUI = gui;
	popupMenu.addSeparator();
	popupMenu.add(new CMenuItem("Erase", true) {
	    public void actionPerformed(ActionEvent arg0) {
		cleanUp();
		project_GUI.purgeSignal();

	    }
	});

    }

    public void beginUpdate(int rowSize, int colSize) {
	beginUpdate();
	fixedsize = true;
	// Sizes are indexes, so beginUpdate(9, 4) makes N at least 10 and K at least 5.
	Expand(rowSize, colSize);
    }

    public void cleanUpChild() {
	super.cleanUpChild();
	sparseData.clear();
	sparseData = null;

    }

    public void clearMatrix() {
	int oldRowSize = N;
	int oldColumnSize = K;
	sparseData.clear();

	this.K = 0;
	this.N = 0;

	// Computed after zeroing, so this is true whenever the matrix had any size before.
	boolean resize = N != oldRowSize || this.K != oldColumnSize;
	if (!doupdate) {
	    DataMatrixEvent e = new DataMatrixEvent(this, this, 0, 0);
	    if (resize)
		e.Structurechanged(oldRowSize, oldColumnSize);
	    triggerEvent(e);
	    e.cleanUp();

	}
    }

    public Object clone() {
	return null;
    }

    public MVmatrix createMVmatrix() {
	MVmatrix target = new MVmatrix(N, K);
	boolean ismissing;
	// Copies into a dense N by K matrix. Missing cells become 0 with their missing flag set.
	for (int n = 0; n < N; n++) {
	    for (int k = 0; k < K; k++) {
		ismissing = isMissing(n, k);
		if (ismissing)
		    target.setValue(n, k, 0., true);
		else
		    target.setValue(n, k, getValue(n, k), false);
	    }
	}
	return target;
    }

    public SimpleTableModel createTableModel(boolean expertmode) {
	int rowsize = this.maxRows;
	int colsize = this.maxCols;
	if (expertmode) {
	    rowsize = this.getN();
	    colsize = this.getK();
	}
	return new SparseModel(this, rowsize, colsize, false);
    }

    public void endUpdate() {
	fixedsize = false;
	super.endUpdate();
    }

    public String getColumnDescription(int col, int row) {
	if (colDescription != null)
	    return (String) colDescription.getValue(col, row);
	// With no description matrix, the column is labelled with its 1-based number.
	return String.valueOf(col + 1);
    }

    public AbstractDataInfo getDataInfo(int row) {
	return null;
    }

    public ImageIcon getIcon(byte mode) {
	return matrixIcon;
    }

    public String getInformation() {
	StringBuilder info = new StringBuilder(150);
	info.append("<HTML>");
	if (matrixInfo != null)
	    info.append(matrixInfo);
	info.append("<BODY><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
	info.append("<TR><TD>Observations:</TD><TD>").append(getN()).append("</TD></TR>");
	info.append("<TR><TD>Variables:</TD><TD>").append(getK()).append("</TD></TR>");
	info.append("<TR><TD>State:</TD><TD>").append(getMemoryStateDescr()).append("</TD></TR>");
	info.append("</TABLE></BODY></HTML>");
	return info.toString();
    }

    public int getK() {
	return this.K;
    }

    public int getN() {
	return this.N;
    }

    public String getRowDescription(int col, int row) {
	if (rowDescription != null)
	    return (String) rowDescription.getValue(col, row);
	// With no description matrix, the label is the first argument plus one.
	return String.valueOf(col + 1);
    }

    public byte getTreeType() {
	return 3;
    }

    /**
     * Both missing cells and unparsable values read as 0, so callers must use isMissing to tell
     * them apart from a stored zero.
     */
    public double getValue(int row, int col) {
	Object v = getValue_Object(row, col);
	if (v != null) {
	    Double dv = SimpleTableModel.parseObject(v);
	    if (dv == null)
		return 0.;
	    else
		return dv.doubleValue();

	}
	return 0.;
    }

    public Object getValue_Object(int row, int col) {
	checkAndLoadIntoMemory();
	key.row = row;
	key.col = col;
	return sparseData.get(key);
    }

    public boolean isMissing(int row, int col) {
	// Any cell outside the current N by K bounds counts as missing.
	if (row < N && col < K) {
	    key.row = row;
	    key.col = col;
	    return sparseData.get(key) == null;
	}
	return true;
    }

    public boolean isModel() {
	return false;
    }

    public boolean isProtected() {
	return false;
    }

    public void LoadChild(RandomInputStream in) throws IOException {
	// Expanding to the last indexes N-1 and K-1 keeps the sizes that were already read.
	Expand(getN() - 1, getK() - 1);
    }

    public void LoadDataLocal(RandomInputStream in) throws IOException {
	setMatrixDataSetContainer(dataSetContainer);
	LoadChild(in);
	int size = in.ReadBlockInt();
	// The stream layout is a count, then for each cell its row, its column and its value as UTF
	// text. Values come back as strings, and getValue parses them.
	sparseData = new Hashtable<Key, Object>((int) (size / 0.75F), 0.75F);
	Key key;
	for (int i = 0; i < size; i++) {
	    key = new Key(in.ReadBlockInt(), in.ReadBlockInt());
	    sparseData.put(key, in.ReadBlockUTF());
	}
    }

    public void SaveChild(RandomOutputStream out) throws IOException {
    }

    public void SaveDataLocal(RandomOutputStream out) throws IOException {
	SaveChild(out);
	// Cells must be in memory before the map is enumerated. Entries are written in Hashtable
	// order, which the loader does not depend on.
	checkAndLoadIntoMemory();
	Key key;
	int size = sparseData.size();
	out.WriteBlockInt(size);
	Enumeration en = sparseData.keys();
	while (en.hasMoreElements()) {
	    key = (Key) en.nextElement();
	    out.WriteBlockInt(key.row);
	    out.WriteBlockInt(key.col);
	    out.WriteBlockUTF(sparseData.get(key).toString());
	}

    }

    public void setKInfo(int row, int col, String info) {
	if (colDescription != null)
	    colDescription.setValue(row, col, info);
    }

    public void setNInfo(int row, int col, String info) {
	if (rowDescription != null)
	    rowDescription.setValue(row, col, info);
    }

    public void setValue(int row, int col, double value) {
	setValue(row, col, Double.valueOf(value));

    }

    public void setValue(int row, int col, double value, boolean ismissing) {
	setValue(row, col, Double.valueOf(value), ismissing);

    }

    public void setValue(int row, int col, Object value) {
	boolean expand = false;
	int oldRowSize = N;
	int oldColumnSize = K;
	// Any write marks the matrix as needing an update, even when no event follows.
	needupdate = true;
	if (!fixedsize)
	    expand = Expand(row, col);
	boolean change = true;
	Key key = new Key(row, col);
	Object old = sparseData.put(key, value);
	// Only storing the very same object again counts as no change. An equal but distinct value
	// still fires an event.
	if (old != null)
	    if (old == value)
		change = false;
	if (change && !this.doupdate) {
	    DataMatrixEvent e = new DataMatrixEvent(this, this, row, col);
	    if (expand)
		e.Structurechanged(oldRowSize, oldColumnSize);

	    this.triggerEvent(e);
	    e.cleanUp();
	}
    }

    public void setValue(int row, int col, Object value, boolean ismissing) {
	needupdate = true;
	if (ismissing) {
	    key.row = row;
	    key.col = col;
	    Object old = sparseData.remove(key);
	    if (old != null) {
		int oldRowSize = N;
		int oldColumnSize = K;
		// Sizes are recomputed only after the cell is gone, so Shrink sees the remaining cells. A
		// removal of a cell that was not there fires nothing.
		boolean contract = Shrink(row, col);
		if (!this.doupdate) {
		    DataMatrixEvent e = new DataMatrixEvent(this, this, row, col);
		    if (contract)
			e.Structurechanged(oldRowSize, oldColumnSize);
		    triggerEvent(e);
		    e.cleanUp();
		}
	    }
	} else if (value.toString().length() > 0)
	    setValue(row, col, value);

    }

    protected void ClearChild() throws IOException {
	sparseData.clear();

    }

    private boolean Expand(int row, int col) {
	// The 0-based indexes are turned into sizes. For example, with N = 5 a write to row 9 makes N
	// = 10 and returns true.
	row++;
	col++;
	if (row <= N && col <= K)
	    return false;

	if (row > N)
	    N = row;
	if (col > K)
	    K = col;
	return true;
    }

    private boolean Shrink(int row, int col) {
	row++;
	col++;
	// A full scan is needed only when the removed cell sat on the last row or column. For example,
	// with N = 10 removing a cell at row 9 when the highest remaining row is 6 sets N to 7. An
	// empty map gives sizes of 0.
	if (row == N || col == K) {
	    int trow = -1;
	    int tcol = -1;
	    Enumeration<Key> en = sparseData.keys();
	    Key key;
	    while (en.hasMoreElements()) {
		key = en.nextElement();
		if (trow < key.row)
		    trow = key.row;
		if (tcol < key.col)
		    tcol = key.col;
	    }
	    trow++;
	    tcol++;
	    if (trow < N || tcol < K) {
		N = trow;
		K = tcol;
		return true;

	    }
	}
	return false;
    }

    static class Key {

	public Key() {
	    super();
	}

	public Key(int r, int c) {
	    row = r;
	    col = c;
	}

	public int row, col;

	public boolean equals(Object obj) {
	    return obj == this || (obj instanceof Key && ((Key) obj).row == row && ((Key) obj).col == col);
	}

	public int hashCode() {
	    // Keys whose sums are equal share a hash, for example (1,2) and (2,1). They are told apart
	    // by equals.
	    return row + col;
	}

    }

}
