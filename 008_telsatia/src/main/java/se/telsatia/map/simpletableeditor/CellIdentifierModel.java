/*
 * Keeps a byte tag for every row, column and layer of a table model, and uses those tags to decide
 * which cells are descriptors, which are excluded and which are data. The tags start out absent,
 * and an absent array reads as 4 (data). addInterval, auto-identification, insets, selection paths
 * and resolution rules fill them in. Reads first pass through a stack of ShiftClass overlays,
 * newest first. Missing-value rules then apply: a user-defined "other" value, marked cells, and
 * optionally a median of neighbouring data cells. The tag arrays are resized when rows or columns
 * are added or removed and swapped on transpose. They are stored as one byte per index, in row,
 * column, layer order.
 */
package se.telsatia.map.simpletableeditor;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.StringTokenizer;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.dataimport.MvInfo;
import se.telsatia.map.dataimport.breeze.Interleave;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractBasicMatrix;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.DataTypeInterface;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.StatusBar;
import se.telsatia.map.main.script.AbstractScriptInfo;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.modelgenerator.AbstractModelInfo;

/**
 * Tag codes used below: 0 and 1 mark descriptor rows and columns, 2 marks an excluded index, and
 * 4, 10 and 16 count as data. Auto-identification may also assign 5, 14 or 15 to text columns.
 */
public abstract class CellIdentifierModel extends ExtendTableModel implements CellIdentifier, DataTypeInterface, AutoCloseable {
	/**
	 * Polygon of [x, y] points, offset by sx/sy when used; the min/max fields hold its bounding
	 * box as computed by includeFromPathList.
	 */
	public static class SelectionPath {
		public int[][] path;
		public int sx;
		public int sy;
		public int minx;
		public int maxx;
		public int miny;
		public int maxy;

		public SelectionPath(int[][] path) {
			this.path = path;
		}
	}
	/**
	 * Reference scores that getPointID gives one cell; autoIdentifyDataLocal averages them per row
	 * and column, then snaps the average to the nearest one.
	 */
	private static final int ID_TEXT = 0;
	private static final int ID_EMPTY = 20;
	private static final int ID_MISSING = 100;
	private static final int ID_DATA = 250;
	/**
	 * The order here, not the numeric order, fixes the getID indices: 0 text, 1 missing, 2 data, 3
	 * empty, which the switches in autoIdentifyDataLocal rely on.
	 */
	private static final int[] ID_LIST = new int[] {ID_TEXT, ID_MISSING, ID_DATA, ID_EMPTY};

	public static Color getColorByType(int type) {
		return getColorByType(type, false);
	}

	/**
	 * Maps a tag code to its display colour; primary picks a distinct colour for the primary
	 * descriptor row/column, and any unlisted code, including 2, falls back to light gray.
	 */
	public static Color getColorByType(int type, boolean primary) {
		switch (type) {
		case -2:
			return colorMissing;
		case 0:
			return primary ? colorVarIdPrimary : colorVarId;
		case 1:
			return primary ? colorObsIdPrimary : colorObsId;
		case 3:
			return colorCategory;
		case 4:
			return CellIdentifierModel.colorData;
		case 5:
			return CellIdentifierModel.colorSmile;
		case 6:
			return CellIdentifierModel.colorDNA;
		case 7:
			return CellIdentifierModel.colorRNA;
		case 8:
			return CellIdentifierModel.colorAA;
		case 9:
			return colorText;
		case 10:
			return CellIdentifierModel.colorDataY;
		case 11:
			return Color.white;
		case 14:
			return CellIdentifierModel.colorDataImage;
		case 15:
			return CellIdentifierModel.colorProjectLink;
		case 16:
			return CellIdentifierModel.colorDescriptor;
		}
		return Color.lightGray;
	}
	/**
	 * Returns the index in ID_LIST of the value closest to the given score by squared distance;
	 * ties keep the earlier index because the test is strict. Example: 60 gives 3600, 1600, 36100,
	 * 1600, so index 1 (missing) wins over the equally distant 20.
	 */
	private static int getID(int value) {
		int bestindex = 0;
		int bestval = 9999999;
		for (int i = 0; i < ID_LIST.length; i++) {
			int diff = ID_LIST[i] - value;
			int diff2 = diff * diff;
			if (diff2 < bestval) {
				bestval = diff2;
				bestindex = i;
			}
		}
		return bestindex;
	}
	/**
	 * Matches the text after the last dot, case-insensitively; pos > 0 means a name that only
	 * starts with a dot, such as ".png", is not counted.
	 */
	private static boolean isImage(FastDecimal d) {
		String text = d.getString();
		int pos = text.lastIndexOf(".");
		if (pos > 0) {
			String ext = text.substring(pos + 1).toLowerCase();
			if (ext.equals("gif") || ext.equals("jpg") || ext.equals("png") || ext.equals("tif")) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Same extension test as isImage, but with the extension set used to tag project-link columns.
	 */
	private static boolean isLink(FastDecimal d) {
		String text = d.getString();
		int pos = text.lastIndexOf(".");
		if (pos > 0) {
			String ext = text.substring(pos + 1).toLowerCase();
			if (ext.equals("map") || ext.equals("raw") || ext.equals("xml")) {
				return true;
			}
		}
		return false;
	}
	/**
	 * A value counts when it has at least two 'c'/'C' bytes and they make up more than 30% of its
	 * bytes. Example: "CCO" has 2 of 3 (67%) and passes, while "Cat" has only one.
	 */
	private static boolean isSmile(FastDecimal d) {
		int size = d.getSize();
		double count = 0;
		for (int i = 0; i < size; i++) {
			byte c = d.getByteAt(i);
			if (c == 'c' || c == 'C') {
				count++;
			}
		}
		if (count > 1) {
			if ((count / size) > 0.30) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Index 0 holds row tags, 1 column tags, 2 layer tags; a null entry means every index of that
	 * dimension reads as 4.
	 */
	private byte[][] identifier = new byte[3][];
	/**
	 * Filled by analyzeVar/analyzeObs: dKp/dNp count the columns/rows tagged 4 or higher, and
	 * dKc/dNr hold the first such index, or -1 when there is none.
	 */
	public int dKp;
	public int dNp;
	public int dKc;
	public int dNr;
	public String dataSetName;
	public boolean createQuickTable = true;
	public boolean createDatasetTable = false;
	public AbstractModelInfo modelComponent = null;
	private AbstractScriptInfo script;
	/**
	 * getPrimaryCol returns primObs and getPrimaryRow returns primVar; -1 means no primary has
	 * been set.
	 */
	private int primObs = -1;
	private int primVar = -1;
	private boolean valid = false;
	/**
	 * Missing-value switches; index 1 makes values equal to other count as missing, both in
	 * checkMissing and in getDoubleAtInternal.
	 */
	private final boolean[] missingCheck = new boolean[4];
	/**
	 * Per-cell missing marks indexed [row][col]; created on the first setMissing(row, col) call
	 * and transposed with the table.
	 */
	private boolean[][] mvboolMatrix;
	private double other;
	protected boolean isdatasource = false;
	protected boolean isdatasourcematrix = false;
	private boolean calibrated = false;
	private boolean replaceMissingWithMedian = false;
	/**
	 * Overlays consulted from the last one added back to the first by every cell read and write;
	 * persisted one per property prefix.
	 */
	protected ArrayList<ShiftClass> shiftArray = new ArrayList<>();
	protected int dataType;
	protected boolean unsigned = true;
	private AbstractModel calibrationModel;
	/**
	 * Resolution for reading 1 value, counting in direction (row, col, layer).
	 */
	private final int[] resolution = new int[] {1, 1, 1};

	private AbstractImportInfo importInfo;

	/**
	 * Selection rectangles and polygons; includeFromPathList re-applies the whole list, so every
	 * new path is combined with the earlier ones.
	 */
	protected ArrayList<SelectionPath> pathList = new ArrayList<>();

	/**
	 * Makes isMultiLayer true even when there is only one layer.
	 */
	private boolean forceMultiLayer;

	public CellIdentifierModel(int rows, int cols) {
		// The default data type is 5 or 4, depending on the product check in UpdateHelper.
		this(rows, cols, UpdateHelper.Product.isRunningProductEvince() ? 5 : 4);
	}

	public CellIdentifierModel(int rows, int cols, int type) {
		super(rows, cols, false);
		dataType = type;
		// Starts with no tags, no primaries, no missing rules and no overlays.
		clear(true);
	}

	/**
	 * Reads the keys written by SavePropertyLocal; each shift class is read under its index as
	 * prefix, and the prefix must be reset before "dtype" and "unsigned" are read.
	 */
	public CellIdentifierModel(RandomInputStream ri, MapProperty prop) throws IOException {
		super(ri, prop);
		replaceMissingWithMedian = prop.getPropertyBoolean("replmm");
		isdatasource = prop.getPropertyBoolean("ds");
		isdatasourcematrix = prop.getPropertyBoolean("dsm");
		int size = prop.getPropertyInt("shs");
		for (int i = 0; i < size; i++) {
			prop.setPrefix(String.valueOf(i));
			shiftArray.add(ShiftClass.load(prop));
		}
		prop.setPrefix("");
		dataType = prop.getPropertyInt("dtype");
		// Defaults to true when the key is absent.
		unsigned = prop.getPropertyBoolean("unsigned", true);
	}

	/**
	 * Grows the column count first, then splices cnt new columns tagged 4 into the column tags at
	 * position. A primary column at or after position moves right: primObs 3 with 2 columns
	 * inserted at 3 becomes 5. Nothing is spliced while the column tags are still absent.
	 */
	public void addColumnAt(int position, int cnt) {
		super.setColumnCount(getColumnCount() + cnt); // increase columns
		if (identifier[1] != null) {
			byte[] neww = new byte[getColumnCount()];
			System.arraycopy(identifier[1], 0, neww, 0, position);
			Arrays.fill(neww, position, position + cnt, (byte) 4);
			System.arraycopy(identifier[1], position, neww, position + cnt, identifier[1].length - position);
			identifier[1] = neww;
			if (position <= primObs) {
				primObs += cnt;
			}
		}
	}
	
	/**
	 * Hook with no work here.
	 */
	public void init(ProgressManager pm) {
	}

	/**
	 * Sets the tag of one row (dimension 0), column (1) or layer (2). Negative and out-of-range
	 * indices are ignored. The first row tagged 0 becomes the primary row and the first column
	 * tagged 1 becomes the primary column. A missing tag array is created filled with 4, except
	 * when mode itself is 4, because an absent array already reads as 4.
	 */
	public void addInterval(int dimension, int index, byte mode) {
		if (index < 0) {
			return;
		}
		// The first identifier becomes the primary one
		if (dimension == 0 && mode == 0 && getPrimaryRow() == -1) {
			setPrimaryRow(index);
		}
		if (dimension == 1 && mode == 1 && getPrimaryCol() == -1) {
			setPrimaryCol(index);
		}
		// Initialize identification arrays
		if (identifier[dimension] == null && mode != 4) {
			if (dimension == 0) {
				int size = getRowCount();
				identifier[0] = new byte[size];
				for (int i = 0; i < size; i++) {
					identifier[0][i] = 4;
				}
			} else if (dimension == 1) {
				int size = getColumnCount();
				identifier[1] = new byte[size];
				for (int i = 0; i < size; i++) {
					identifier[1][i] = 4;
				}
			} else {
				int size = getLayerCount();
				identifier[2] = new byte[size];
				for (int i = 0; i < size; i++) {
					identifier[2][i] = 4;
				}
			}
		}

		if (identifier[dimension] != null) {
			if (index < identifier[dimension].length) {
				identifier[dimension][index] = mode;
			}
		}
	}
	public void addPostModifier(CMModifierInterface module) {
	}

	/**
	 * Row counterpart of addColumnAt: new rows are tagged 4 and primVar moves down by cnt when
	 * position is at or before it.
	 */
	public void addRowAt(int position, int cnt) {
		super.setRowCount(getRowCount() + cnt); // increase rows
		if (identifier[0] != null) {
			byte[] neww = new byte[getRowCount()];
			System.arraycopy(identifier[0], 0, neww, 0, position);
			Arrays.fill(neww, position, position + cnt, (byte) 4);
			System.arraycopy(identifier[0], position, neww, position + cnt, identifier[0].length - position);
			identifier[0] = neww;
			if (position <= primVar) {
				primVar += cnt;
			}
		}
	}

	public void addShiftClass(ShiftClass sc) {
		shiftArray.add(sc);
	}

	/**
	 * Counts layers tagged 4 or higher, so tags such as 5 or 14 count as well as plain data.
	 */
	public int analyzeLayer() {
		int cnt = 0;
		int size = getLayerCount();
		for (int i = 0; i < size; i++) {
			if (getLayerType(i) >= 4) {
				cnt++;
			}
		}
		return cnt;
	}

	/**
	 * dNp counts rows tagged 4 or higher, but the return value counts only data rows (4, 10, 16).
	 * Example: row tags {0, 4, 5, 10} give dNr = 1, dNp = 3 and a result of 2.
	 */
	public int analyzeObs() {
		int size = getRowCount();
		int sn = 0;
		dNp = 0;
		dNr = -1;
		for (int i = 0; i < size; i++) {
			if (getRowType(i) >= 4) {
				if (dNr == -1) {
					dNr = i;
				}
				dNp++;
				if (isRowTypeData(i)) {
					sn++;
				}
			}
		}
		return sn;
	}

	/**
	 * Column version of analyzeObs, filling dKp and dKc instead.
	 */
	public int analyzeVar() {
		int size = getColumnCount();
		int sn = 0;
		dKp = 0;
		dKc = -1;
		for (int j = 0; j < size; j++) {
			if (getColumnType(j) >= 4) {
				if (dKc == -1) {
					dKc = j;
				}
				dKp++;
				if (isColumnTypeData(j)) {
					sn++;
				}
			}
		}
		return sn;
	}

	public void applyModifier(ProgressManager fl, AbstractDataMatrix rm) {
	}

	public void autoIdentifyData(ProgressManager fl, int maxIdentify) {
		autoIdentifyData(fl, maxIdentify, null);
	}

	/**
	 * Guess what data is what by automatic calculations on each row and column.
	 * 
	 * @param fl          ProgressManager, may be null
	 * @param maxIdentify Only run when rows times columns is below this value.
	 */
	public void autoIdentifyData(final ProgressManager fl, final int maxIdentify, final Properties prop) {
		// Multi-layer data is never auto-identified.
		if (isMultiLayer()) {
			return;
		}
		if (fl != null) {
			autoIdentifyDataLocal(fl, maxIdentify, prop);
		} else {
			// Without a caller's progress manager, the work is wrapped in an anonymous
			// ProgressManagerImpl and run through invokeNow, which calls Finish once the work is
			// done.
			ProgressManagerImpl fl2 = new ProgressManagerImpl() {
				@Override
				public Object doWork() {
					autoIdentifyDataLocal(this, maxIdentify, prop);
					Finish();
					return null;
				}
			};
			fl2.invokeNow();
		}
	}

	/**
	 * Columns whose data never varies are tagged 2 (excluded), and the user is told so in the
	 * status bar.
	 */
	public void checkAndRemoveZeroVariance(ProgressManager fl) {
		ArrayList<Integer> abort = checkZeroVariance(fl);
		if (!abort.isEmpty()) {
			Main_GUI.setStatusMessage(StatusBar.MessageType.INFORMATION,
					"One or more variables with zero variance have been excluded", 10);
			removeZeroVariance(abort);
		}
	}

	/**
	 * A value is missing when the cell is marked in mvboolMatrix, when it is empty, when it equals
	 * other while missingCheck[1] is on, or when a data tag (4, 10, 16) is given and the value is
	 * not a number. Passing -1 as the first argument skips the matrix lookup. The first two
	 * arguments index mvboolMatrix as [row][col].
	 */
	public boolean checkMissing(int type, int row, FastDecimal d, int cleantype) {
		if ((type != -1 && mvboolMatrix != null && mvboolMatrix[type][row]) || d.isEmpty()) {
			// value has been marked missing
			return true;
		}
		if (missingCheck[1] && d.getValue() == other) {
			// value equals some other value
			return true;
		}
		if ((cleantype == 4 || cleantype == 10 || cleantype == 16) && d.isMissing()) {
			// data value that is not a valid number
			return true;
		}
		return false;
	}
	
	/**
	 * Parses the text into the shared fastDecimal field, overwriting it, and then applies the
	 * rules above; when hasMissing is false, nothing is ever missing.
	 */
	public boolean checkMissing(int type, int row, String stronbuilder, int cleantype) {
		if (hasMissing()) {
			fastDecimal.parseString(stronbuilder.getBytes(), (short) stronbuilder.length());
			return this.checkMissing(type, row, fastDecimal, cleantype);
		}
		return false;
	}

	/**
	 * Returns the indices of data columns (per isTypeData) whose non-missing values are all equal.
	 * A column where every value is missing is not returned, because first stays true.
	 * Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. The progress
	 * maximum is the column count, but a step is only taken for data columns.
	 */
	public ArrayList<Integer> checkZeroVariance(ProgressManager fl) {
		ArrayList<Integer> abort = new ArrayList<>();
		FastDecimal d = new FastDecimal();
		int size = getColumnCount();
		int sn = getRowCount();
		if (fl != null) {
			fl.setInfoText("Performing zero variance check");
			fl.setMaximumAndReset(size);
		}
		for (int j = 0; j < size; j++) {
			if (isTypeData(1, j)) {
				boolean first = true;
				boolean diffvalue = false;
				double old = 0;
				for (int i = 0; i < sn; i++) {
					d = getDoubleAt(i, j, d);
					if (d.isMissing()) {
						continue;
					}
					double cur = d.getValue();
					if (first) {
						first = false;
						old = cur;
					} else if (Double.compare(cur, old) != 0) {
						diffvalue = true;
						break;
					}
				}
				if (!first && !diffvalue) {
					abort.add(j);
				}
				if (fl != null) {
					fl.incStep();
				}
			}
		}
		return abort;
	}
	

	
	/**
	 * full also drops the overlays; the selection path list and mvboolMatrix are kept either way.
	 */
	public void clear(boolean full) {
		// set all variables to default values
		setPrimaryRow(-1);
		setPrimaryCol(-1);
		for (int i = 0; i < 4; i++) {
			missingCheck[i] = false;
		}
		identifier[0] = null;
		identifier[1] = null;
		identifier[2] = null;
		if (full) {
			shiftArray.clear();
		}
	}

	public void closeConnections() {
	}

	/**
	 * Turns each selection path into a shape in display coordinates, where excluded columns and
	 * rows are removed. Each point is shifted left/up by the number of excluded indices up to it.
	 * Example: column tags {4, 2, 2, 4, 4} give csc {0, 1, 2, 2, 2}, so x = 3 is drawn at 1.
	 * Points past the end are clamped to the last index. Both tag arrays must exist, because
	 * getConsecutiveNumber reads them directly.
	 */
	public ArrayList<GeneralPath> createGeneralPath() {
		ArrayList<GeneralPath> list = new ArrayList<>();
		if (pathList.size() > 0) {
			int[] csc = getConsecutiveNumber((byte) 1, (byte) 2);
			int[] csr = getConsecutiveNumber((byte) 0, (byte) 2);
			for (SelectionPath s : pathList) {
				GeneralPath path = new GeneralPath();
				for (int i = 0; i < s.path.length; i++) {
					int[] xy = s.path[i];
					int pos = Math.min(csc.length - 1, xy[0] + s.sx);
					int posy = Math.min(csr.length - 1, xy[1] + s.sy);
					int cx = pos - csc[pos];
					int cy = posy - csr[posy];
					if (i == 0) {
						path.moveTo(cx, cy);
					} else {
						path.lineTo(cx, cy);
					}
				}
				path.closePath();
				list.add(path);
			}
		}
		return list;
	}
	
	/**
	 * Returns null when no layer is excluded; otherwise every layer is true except those tagged 2.
	 */
	public boolean[] createIncludedArray() {
		boolean[] result = null;
		if (identifier[2] != null) {
			int lyc = getLayerCount();
			for (int i = 0; i < lyc; i++) {
				if (identifier[2][i] == 2) {
					if (result == null) {
						result = new boolean[lyc];
						Arrays.fill(result, true);
					}
					result[i] = false;
				}
			}
		}
		return result;
	}
	
	public AbstractDataMatrix createSuitableMatrix(int rows, int cols) {
		// This permanently lowers the stored dataType to 4 for multi-layer data, which
		// getDataTypeSize only mirrors without changing the field.
		if (isMultiLayer() && dataType > 4) {
			dataType = 4;
		}
		// Calibrated data of a type below 4 is stored with type 4 instead.
		if (calibrated && dataType < 4) {
			return AbstractBasicMatrix.createMatrix(rows, cols, "N/A", 4, unsigned);
		} else {
			return AbstractBasicMatrix.createMatrix(rows, cols, "N/A", dataType, unsigned);
		}
	}

	/**
	 * Hook with no work here.
	 */
	public void crop(ProgressManager fl, File root, int fr, int tr, int fc, int tc) throws Exception {
	}

	/**
	 * The string is parsed by parseIntArray, and its first row gives the cut-offs in the order
	 * top, bottom, left, right. Nothing happens unless at least one is positive. Example: {1, 2,
	 * 3, 0} on 10 rows by 8 columns gives the rectangle x 3..8, y 1..8. That keeps rows 1-7 and
	 * columns 3-7, and the rectangle is added to every earlier path.
	 */
	public void excludeByInsets(String insets) {
		if (insets != null && insets.length() > 0) {
			int[][] ia = parseIntArray(insets);
			if (ia != null) {
				boolean b = false;
				for (int i = 0; i < ia[0].length; i++) {
					if (ia[0][i] > 0) {
						b = true;
						break;
					}
				}
				if (b) {
					int rows = getRowCount();
					int cols = getColumnCount();
					int x1 = ia[0][2];
					int y1 = ia[0][0];
					int x2 = cols - ia[0][3];
					int y2 = rows - ia[0][1];
					SelectionPath path = new SelectionPath(new int[][] { { x1, y1 }, { x2, y1 }, { x2, y2 }, { x1, y2 } });
					pathList.add(path);
					includeFromPathList(pathList);
				}
			}
		}
	}

	/**
	 * Same as the string form, with the four cut-offs (top, bottom, left, right) given directly.
	 */
	public void excludeByInsets(int[] insets) {
		if (insets != null && insets.length > 0) {
			boolean b = false;
			for (int i : insets) {
				if (i > 0) {
					b = true;
					break;
				}
			}
			if (b) {
				int rows = getRowCount();
				int cols = getColumnCount();
				int x1 = insets[2];
				int y1 = insets[0];
				int x2 = cols - insets[3];
				int y2 = rows - insets[1];
				SelectionPath path = new SelectionPath(new int[][] { { x1, y1 }, { x2, y1 }, { x2, y2 }, { x1, y2 } });
				pathList.add(path);
				includeFromPathList(pathList);
			}
		}
	}

	/**
	 * Each ";"-separated part is one parseIntArray matrix of [x, y] points, becoming one polygon.
	 */
	public void excludeBySelectionPath(String selectionPaths) {
		if (selectionPaths != null && selectionPaths.length() > 0) {
			for (String s : selectionPaths.split(";")) {
				pathList.add(new SelectionPath(parseIntArray(s)));
			}
			includeFromPathList(pathList);
		}
	}

	/**
	 * Splits on '[', ']' and ','. Token 0 is whatever precedes the first bracket, tokens 1 and 2
	 * give the row and column counts, and the rest fill the matrix row by row. Example:
	 * "[2,2,1,2,3,4]" becomes {{1, 2}, {3, 4}}. Numbers are truncated to int, so "2.0" is
	 * accepted. An empty string returns null.
	 */
	public static int[][] parseIntArray(String js) {
		int[][] ia = null;
		if (js.length() > 0) {
			String[] strs = js.split("[\\[\\],]");
			int rows = (int) Double.parseDouble(strs[1]);
			int cols = (int) Double.parseDouble(strs[2]);
			ia = new int[rows][cols];
			int k = 0;
			for (int i = 3; i < strs.length; i++) {
				int row = k / cols;
				int col = k % cols;
				ia[row][col] = (int) Float.parseFloat(strs[i]);
				k++;
			}
		}
		return ia;
	}
	public AbstractModel getCalibrationModel() {
		return calibrationModel;
	}
	
	public double getCellVolume() {
		return -1;
	}
	/**
	 * Null arrays and out-of-range indices read as 4 (data).
	 */
	public int getColumnType(int col) {
		if (col >= 0 && identifier[1] != null && col < identifier[1].length) {
			return identifier[1][col];
		}
		return 4;
	}

	public int getCount(int dimension) {
		switch (dimension) {
		case 0:
			return getRowCount();
		case 1:
			return getColumnCount();
		case 2:
			return getLayerCount();
		}
		return 0;
	}

	/**
	 * Counts first, then fills, so the array has exactly one slot per data index; when the
	 * dimension has no tags at all, every index is returned.
	 */
	public int[] getDataIndex(int dimension) {
		int s = getCount(dimension);
		int i;
		int cnt = 0;
		for (i = 0; i < s; i++) {
			if (isTypeData(dimension, i)) {
				cnt++;
			}
		}
		int[] ia = new int[cnt];
		int p = 0;
		for (i = 0; i < s; i++) {
			if (isTypeData(dimension, i)) {
				ia[p++] = i;
			}
		}
		return ia;
	}
	
	public int getDataType() {
		return dataType;
	}

	/**
	 * Same choice as createSuitableMatrix: multi-layer data above type 4 and calibrated data below
	 * type 4 both use the size of type 4.
	 */
	public int getDataTypeSize() {
		if ((isMultiLayer() && dataType > 4) || (calibrated && dataType < 4)) {
			return TYPE_SIZE[4]; 
		}
		return TYPE_SIZE[dataType];
	}

	public int[] getDefaultBand() {
		return null;
	}
	
	public void setDefaultBand(int[] band) {
	}
	
	/**
	 * Reads through getDoubleAt_Transpose with row and column swapped when transpose is set,
	 * skipping the overlays, missing rules and median filling of getDoubleAt; the result passes
	 * through the shared fastDecimal.
	 */
	public final double getDirectDoubleAt(int row, int col) {
		if (transpose) {
			return getDoubleAt_Transpose(col, row, fastDecimal).getValue();
		} else {
			return getDoubleAt_Transpose(row, col, fastDecimal).getValue();
		}
	}	
	
	/**
	 * The layer is selected first, because the read uses the current layer.
	 */
	public final FastDecimal getDirectDoubleAt(int row, int col, int layer, FastDecimal retValue) {
		setCurrentLayer(layer);
		if (transpose) {
			return getDoubleAt_Transpose(col, row, retValue);
		} else {
			return getDoubleAt_Transpose(row, col, retValue);
		}
	}
	
	public double getDirectDoubleAtNoMissing(int row, int col) {
		return getDirectDoubleAt(row, col);
	}
	
	public double getDirectDoubleAtNoMissing(int row, int col, int layer) {
		setCurrentLayer(layer);
		return getDirectDoubleAtNoMissing(row, col);
	}
	
	/**
	 * A NaN result is returned as the error marker rather than as a number.
	 */
	public FastDecimal getDirectDoubleAtNoSync(int row, int col, FastDecimal retValue) {
		double db = getDirectDoubleAtNoMissing(row, col);
		if (Double.isNaN(db)) {
			return retValue.error();
		}
		return retValue.setValue(db);
	}	
	
	@Override
	public FastDecimal getDoubleAt(int row, int col, FastDecimal retValue) {
		return getDoubleAt(row, col, -1, retValue);
	}

	/**
	 * Synchronized because the current layer and the overlay state are shared. A negative layer
	 * keeps the current one.
	 */
	public synchronized FastDecimal getDoubleAt(int row, int col, int layer, FastDecimal retValue) {
		if (layer >= 0) {
			setCurrentLayer(layer);
		}
		getDoubleAtInternal(row, col, retValue);
		// When median filling is on, a missing value is replaced from its nearest data neighbours
		// above, below, left and right. Each direction stops at its first data row or column, even
		// when that cell is itself missing.
		if (isdatasource && replaceMissingWithMedian) {
			if (retValue.isMissing()) {
				FastDecimal fd2 = new FastDecimal();
				ArrayList<Double> nums = new ArrayList<>(4);
				int r = row - 1;
				while (r >= 0) {
					if (isRowTypeData(r)) {
						getDoubleAtInternal(r, col, fd2);
						if (!fd2.isMissing()) {
							nums.add(fd2.getValue());
						}
						break;
					}
					r--;
				}
				r = row + 1;
				while (r < rows) {
					if (isRowTypeData(r)) {
						getDoubleAtInternal(r, col, fd2);
						if (!fd2.isMissing()) {
							nums.add(fd2.getValue());
						}
						break;
					}
					r++;
				}
				int c = col - 1;
				while (c > 0) {
					if (isColumnTypeData(c)) {
						getDoubleAtInternal(row, c, fd2);
						if (!fd2.isMissing()) {
							nums.add(fd2.getValue());
						}
						break;
					}
					c--;
				}
				c = col + 1;
				while (c < columns) {
					if (isColumnTypeData(c)) {
						getDoubleAtInternal(row, c, fd2);
						if (!fd2.isMissing()) {
							nums.add(fd2.getValue());
						}
						break;
					}
					c++;
				}
				// One neighbour gives its value and two give their mean. Three give the middle
				// one: 2, 5, 9 give 5. Four give the mean of the middle pair: 1, 3, 4, 8 give 3.5.
				// With none, the value stays missing.
				if (nums.size() == 1) {
					retValue.setValue(nums.get(0));
				} else if (nums.size() == 2) {
					retValue.setValue(0.5 * (nums.get(0) + nums.get(1)));
				} else if (nums.size() > 2) {
					Collections.sort(nums);
					if (nums.size() == 3) {
						retValue.setValue(nums.get(1));
					} else {
						retValue.setValue(0.5 * (nums.get(1) + nums.get(2)));
					}
				}
			}
		}
		return retValue;
	}
	public Properties getEnvProperties() {
		return null;
	}
	
	public AbstractImportInfo getImportInfo() {
		return importInfo;
	}
	/**
	 * The first entry of getDataOrder picks the layout: 1 BIL, 2 BIP, anything else BSQ.
	 */
	public Interleave getInterleave() {
		Interleave interleave;
		switch (getDataOrder()[0]) {
		case 1:
			// BIL
			interleave = Interleave.BIL;
			break;
		case 2:
			// BIP
			interleave = Interleave.BIP;
			break;
		default:
			// BSQ
			interleave = Interleave.BSQ;
			break;
		}
		return interleave;
	}
	
	public int getLayerCount() {
		return 1;
	}
	
	public String getLayerName(int layer) {
		return null;
	}

	/**
	 * One entry per layer, null wherever getLayerName gives no name.
	 */
	public String[] getLayerNames() {
		String[] names = new String[getLayerCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = getLayerName(i);
		}
		return names;
	}
	/**
	 * Same defaulting to 4 as getColumnType.
	 */
	public final int getLayerType(int layer) {
		if (layer >= 0 && identifier[2] != null && layer < identifier[2].length) {
			return identifier[2][layer];
		}
		return 4;
	}
	
	public int getMaskLayer() {
		return -1;
	}
	
	public int getMaskSampleId() {
		return 0;
	}
	
	/**
	 * For rows, columns and layers ([0], [1], [2]), slot 0 counts data indices and slot 1 counts
	 * excluded (tag 2) ones. For layers only tag 4 counts as data.
	 */
	public int[][] getMatrixInfo() {
		int[][] data = new int[3][2];
		int rows = getRowCount();
		int i;
		for (i = 0; i < rows; i++) {
			if (isRowTypeData(i)) {
				data[0][0]++;
			} else if (getRowType(i) == 2) {
				data[0][1]++;
			}
		}
		int cols = getColumnCount();
		for (i = 0; i < cols; i++) {
			if (isColumnTypeData(i)) {
				data[1][0]++;
			} else if (getColumnType(i) == 2) {
				data[1][1]++;
			}
		}
		int layers = getLayerCount();
		for (i = 0; i < layers; i++) {
			if (isLayerTypeData(i)) {
				data[2][0]++;
			} else if (getLayerType(i) == 2) {
				data[2][1]++;
			}
		}
		return data;
	}
	public Properties getMetaProperties() {
		return null;
	}
	
	public int[] getMinMax() {
		return null;
	}
	
	public double getOther() {
		return other;
	}
	public ArrayList<SelectionPath> getPathList() {
		return pathList;
	}
	public int getPrimaryCol() {
		return primObs;
	}
	public int getPrimaryRow() {
		return primVar;
	}
	public String getReferenceFileName() {
		return null;
	}
	public String getReferenceCategory(int type) {
		return null;
	}
	public String[] getReferenceCategoryClasses(int type) {
		return null;
	}
	public String[] getReferenceCategoryColor(int type) {
		return null;
	}
	public int getReferenceCategorys() {
		return 0;
	}
	public String getReferenceCategoryValue(int index) {
		return null;
	}
	public String getReferenceName(int index) {
		return null;
	}
	/**
	 * Fills the shared fastDecimal; here every reference value is the error marker.
	 */
	public FastDecimal getReferenceValue(int row, int col, int type) {
		return getReferenceValue(row, col, type, fastDecimal);
	}
	public FastDecimal getReferenceValue(int row, int col, int type, FastDecimal retValue) {
		return retValue.error();
	}
	public int getReferenceValues() {
		return 0;
	}
	public Properties getRefProperties() {
		return null;
	}
	public int getResolution(int dim) {
		return resolution[dim];
	}
	public File getRootFolder() {
		return null;
	}
	public int getRowType(int row) {
		if (row >= 0 && identifier[0] != null && row < identifier[0].length) {
			return identifier[0][row];
		}
		return 4;
	}
	public double getSaturatedValue() {
		return Double.MAX_VALUE;
	}
	public AbstractScriptInfo getScriptInfo() {
		return script;
	}
	
	/**
	 * Combines the row and column tags into one cell type. An excluded row or column gives 2. A
	 * row tag 0 meeting a column tag 1 gives -1. Otherwise a row tag below 4 wins, and then the
	 * column tag is used. Examples: row 0 and column 4 give 0; row 4 and column 10 give 10.
	 */
	public int getType(int row, int col) {
		byte r = 4;
		byte c = 4;
		if (identifier[0] != null && row < identifier[0].length) {
			r = identifier[0][row];
		}
		if (identifier[1] != null && col < identifier[1].length) {
			c = identifier[1][col];
		}
		if (r == 2 || c == 2) {
			return 2;
		}
		if (r == 0 && c == 1) {
			return -1;
		}
		if (r < 4) {
			return r;
		}
		return c;
	}

	/**
	 * For data-like types, value must be a String, because it is cast for the missing check. The
	 * description table is read at type + 1, so the -1 corner type uses entry 0.
	 */
	public final String getTypeDescription(int row, int col, Object value) {
		int type = getType(row, col);
		if (type >= 4) {
			String s = (String) value;
			if (checkMissing(row, col, s, type)) {
				return "Missing Value";
			}
		}
		if (type == 0 && getPrimaryRow() == row) {
			return "Primary Variable Description";
		}
		if (type == 1 && getPrimaryCol() == col) {
			return "Primary Observation Description";
		}
		return cdescr[type + 1];
	}

	/**
	 * Overlays are tried newest first. Each may shift the column, and the row is shifted only if
	 * the column shift left the overlay NotAffected. An ExactHit returns the overlay's own value.
	 * A coordinate pushed below zero reads as an empty string, and anything else is read from the
	 * shifted position.
	 */
	@Override
	public Object getValueAt(int row, int col) {
		if (shiftArray.size() > 0) {
			for (int i = shiftArray.size() - 1; i >= 0; i--) {
				ShiftClass sc = shiftArray.get(i);
				col += sc.shiftX(row, col);
				ShiftClass.State status = sc.getState();
				if (status == ShiftClass.State.NotAffected) {
					row += sc.shiftY(row, col);
					status = sc.getState();
				}
				if (status == ShiftClass.State.ExactHit) {
					return sc.getValue(row, col);
				}
			}
			if (col < 0 || row < 0) {
				return "";
			}
		}
		return super.getValueAt(row, col);
	}

	/**
	 * Sample variance (divided by n - 1) of the cells whose combined type is exactly 4. It returns
	 * -1 unless the column (AsObservation) or row itself is tagged 4, and 0 for fewer than two
	 * values. Example: 1, 2, 3 give mean 2 and squared deviations 2, so the result is 1.
	 */
	public double getVariance(boolean AsObservation, int num) {
		if ((AsObservation && getColumnType(num) != 4) || (!AsObservation && getRowType(num) != 4)) {
			return -1.0;
		}
		int sn = 0;
		double sum = 0;
		double sos = 0; // Sum of squared deviations

		int size = AsObservation ? getRowCount() : getColumnCount();
		if (size <= 1) {
			return 0;
		}
		ArrayList<FastDecimal> al = new ArrayList<>(size);

		if (AsObservation) {
			for (int i = 0; i < size; i++) {
				if (getType(i, num) == 4) {
					FastDecimal d = getDoubleAt(i, num);
					al.add(d);
					sum += d.getValue();
					sn++;
				}
			}
		} else {
			for (int i = 0; i < size; i++) {
				if (getType(num, i) == 4) {
					FastDecimal d = getDoubleAt(num, i);
					al.add(d);
					sum += d.getValue();
					sn++;
				}
			}
		}
		if (sn <= 1) {
			return 0;
		}
		double mean = sum / sn;
		for (FastDecimal fd : al) {
			double tp = fd.getValue() - mean;
			sos += tp * tp;
		}
		return sos / (sn - 1);
	}

	public final boolean hasDataY() {
		int size = getColumnCount();
		for (int j = 0; j < size; j++) {
			if (getColumnType(j) == 10) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Always true here, so checkMissing(String) always parses.
	 */
	public boolean hasMissing() {
		return true;
	}
    public boolean supportMultiThread() {
    	return false;
    }
	/**
	 * Indices arrive 1-based and are shifted by one. vars tag columns 1, obs tag rows 0, and the
	 * comma list in smiles tags columns 5. A token that is not a number is reported and skipped. A
	 * primary passed in overrides the one addInterval picked.
	 */
	public void identifyData(Double[] vars, int primOb, Double[] obs, int primVar, String smiles) {
		if (vars != null) {
			for (Double d : vars) {
				addInterval(1, d.intValue() - 1, (byte) 1);
			}
			if (primOb != -1) {
				setPrimaryCol(primOb);
			}
		}
		if (obs != null) {
			for (Double d : obs) {
				addInterval(0, d.intValue() - 1, (byte) 0);
			}
			if (primVar != -1) {
				setPrimaryRow(primVar);
			}
		}
		if (smiles != null) {
			StringTokenizer tc = new StringTokenizer(smiles, ",");
			while (tc.hasMoreTokens()) {
				try {
					addInterval(1, Integer.parseInt(tc.nextToken()) - 1, (byte) 5);
				} catch (NumberFormatException ex) {
					ErrorHandler.logAndReportException(ex);
				}
			}
		}
	}

	public void importComplete(ProgressManager pm, DataSet ds) {
	}

	public boolean isCalibrated() {
		return calibrated;
	}

	/**
	 * Only cells that some overlay reports as ExactHit can be edited; the underlying table is
	 * read-only here.
	 */
	@Override
	public boolean isCellEditable(int row, int col) {
		if (shiftArray.size() > 0) {
			for (int i = shiftArray.size() - 1; i >= 0; i--) {
				ShiftClass sc = shiftArray.get(i);
				col += sc.shiftX(row, col);
				ShiftClass.State status = sc.getState();
				if (status == ShiftClass.State.NotAffected) {
					row += sc.shiftY(row, col);
					status = sc.getState();
				}
				if (status == ShiftClass.State.ExactHit) {
					return true;
				}
			}
		}
		return false;
	}

	public final boolean isColumnTypeData(int column) {
		int type = getColumnType(column);
		return type == 4 || type == 10 || type == 16;
	}
	public boolean isDataSource() {
		return isdatasource;
	}

	public boolean isDataSourceMatrix() {
		return isdatasourcematrix;
	}
	/**
	 * Unlike rows and columns, only tag 4 counts as data for layers.
	 */
	public final boolean isLayerTypeData(int layer) {
		return getLayerType(layer) == 4;
	}
	/**
	 * Check if a missing value check is enabled.
	 * 
	 * @param id Missing check index; <b>1:</b> values equal to the value from
	 *           <u>getOther()</u>.
	 * @return Boolean status of the missing value check.
	 */
	public boolean isMissing(int id) {
		return missingCheck[id];
	}

	public boolean isMultiImport() {
		return false;
    }
	public boolean isMultiLayer() {
    	return getLayerCount() > 1 || forceMultiLayer;
    }
	public boolean isReplaceMissingWithMedian() {
		return replaceMissingWithMedian;
	}
	public final boolean isRowTypeData(int row) {
		int type = getRowType(row);
		return type == 4 || type == 10 || type == 16;
	}
	/**
	 * Differs from the getters in that any index past the end of the tag array counts as data.
	 */
	public final boolean isTypeData(int dimension, int index) {
		if (identifier[dimension] == null || index >= identifier[dimension].length) {
			return true;
		}
		return identifier[dimension][index] == 4 || identifier[dimension][index] == 10
				|| identifier[dimension][index] == 16;
	}
	public boolean isValid() {
		return valid;
	}

	/**
	 * Percentage of missing cells per column (asObs) or row, relative to the number of data rows
	 * or columns found by analyzeObs/analyzeVar. Example: 3 missing of 12 gives 25%, listed when
	 * tolerance is 25 or less. Indices not tagged exactly 4 get a count of -1, so their percentage
	 * is negative.
	 */
	public ArrayList<MvInfo> mvToleranceCheck(double tolerance, boolean asObs) { // asObs = as Observation (column)
		int size;
		int evaluations;
		if (asObs) {
			size = getColumnCount();
			evaluations = analyzeObs();
		} else {
			size = getRowCount();
			evaluations = analyzeVar();
		}
		ArrayList<MvInfo> listmvInfo = new ArrayList<MvInfo>(size);
		for (int pos = 0; pos < size; pos++) {
			// %-Missing
			double p = (double) getMissingCount(asObs, pos) / evaluations * 100.0;
			if (p >= tolerance) {
				listmvInfo.add(new MvInfo(p, pos, true));
			}
		}
		return listmvInfo;
	}

	public void openConnections() throws IOException {
	}
	/**
	 * Removes cnt column tags at position by copying the tail down; the primary column moves left
	 * by cnt when position is at or before it.
	 */
	public void removeColumnAt(int position, int cnt) {
		super.setColumnCount(getColumnCount() - cnt);
		if (identifier[1] != null) {
			byte[] neww = new byte[getColumnCount()];
			System.arraycopy(identifier[1], 0, neww, 0, position);
			System.arraycopy(identifier[1], position + cnt, neww, position, neww.length - position);
			identifier[1] = neww;
			if (position <= primObs) {
				primObs -= cnt;
			}
		}
	}

	/**
	 * Row counterpart of removeColumnAt, adjusting primVar.
	 */
	public void removeRowAt(int position, int cnt) {
		super.setRowCount(getRowCount() - cnt);
		if (identifier[0] != null) {
			byte[] neww = new byte[getRowCount()];
			System.arraycopy(identifier[0], 0, neww, 0, position);
			System.arraycopy(identifier[0], position + cnt, neww, position, neww.length - position);
			identifier[0] = neww;
			if (position <= primVar) {
				primVar -= cnt;
			}
		}
	}

	/**
	 * Exclude zero variance observations or variables
	 * 
	 * @param al an array of observations or variables to be excluded, as determined
	 *           by checkZeroVariance
	 */
	public void removeZeroVariance(ArrayList<Integer> al) {
		for (Integer row : al) {
			addInterval(1, row, (byte) 2);
		}
	}

	/**
	 * Brings each existing tag array to the current count, keeping the old tags and tagging new
	 * entries 4.
	 */
	public void resize() {
		if (identifier[0] != null) {
			byte[] neww = new byte[getRowCount()];
			for (int i = 0; i < neww.length; i++) {
				if (i < identifier[0].length) {
					neww[i] = identifier[0][i];
				} else {
					neww[i] = 4;
				}
			}
			identifier[0] = neww;
		}
		if (identifier[1] != null) {
			byte[] neww = new byte[getColumnCount()];
			for (int i = 0; i < neww.length; i++) {
				if (i < identifier[1].length) {
					neww[i] = identifier[1][i];
				} else {
					neww[i] = 4;
				}
			}
			identifier[1] = neww;
		}
		if (identifier[2] != null) {
			byte[] neww = new byte[getLayerCount()];
			for (int i = 0; i < neww.length; i++) {
				if (i < identifier[2].length) {
					neww[i] = identifier[2][i];
				} else {
					neww[i] = 4;
				}
			}
			identifier[2] = neww;
		}
	}

	/**
	 * Keys and their order must match the loading constructor, including writing each shift class
	 * under its index as prefix and resetting the prefix afterwards.
	 */
	@Override
	public void SavePropertyLocal(RandomOutputStream ro) throws IOException {
		super.SavePropertyLocal(ro);
		ro.writePropertyBoolean("ds", isdatasource);
		ro.writePropertyBoolean("dsm", isdatasourcematrix);
		ro.writePropertyBoolean("replmm", replaceMissingWithMedian);
		ro.writePropertyInt("shs", shiftArray.size());
		for (int i = 0; i < shiftArray.size(); i++) {
			ro.setPrefix(String.valueOf(i));
			shiftArray.get(i).saveProperty(ro);
		}
		ro.setPrefix("");
		ro.writePropertyInt("dtype", dataType);
        ro.writePropertyBoolean("unsigned", unsigned);
	}

	public void setCalibrated(boolean calibrated) {
		this.calibrated = calibrated;
	}
	public void setCalibrationModel(AbstractModel calibrationModel) {
		this.calibrationModel = calibrationModel;
	}
	/**
	 * col must be within the column count; the array is created when absent.
	 */
	public void setColumnType(int col, byte value) {
		if (identifier[1] == null) {
			identifier[1] = new byte[getColumnCount()];
		}
		identifier[1][col] = value;
	}
	
	public void setCurrentLayer(int layer) {
	}
	
	public void setDataSource(boolean source) {
		this.isdatasource = source;
	}
	public void setDataSourceMatrix(boolean isdsm) {
		this.isdatasourcematrix = isdsm;
	}
	/**
	 * Exclude values based on defined resolution
	 */
	public void setExclusionByResolution() {
		int size = getRowCount();
		if (resolution[0] > 1) {
			for (int i = 0; i < size; i++) {
				if (i % resolution[0] != 0) {
					setRowType(i, (byte) 2);
				} else if (getRowType(i) != 2) {
					setRowType(i, (byte) 4);
				}
			}
		}
		size = getColumnCount();
		if (resolution[1] > 1) {
			for (int i = 0; i < size; i++) {
				if (i % resolution[1] != 0) {
					setColumnType(i, (byte) 2);
				} else if (getColumnType(i) != 2) {
					setColumnType(i, (byte) 4);
				}
			}
		}
		size = getLayerCount();
		if (resolution[2] > 1) {
			for (int i = 0; i < size; i++) {
				if (i % resolution[2] != 0) {
					setLayerType(i, (byte) 2);
				} else if (getLayerType(i) != 2) {
					setLayerType(i, (byte) 4);
				}
			}
		}
	}
	
	public void setForceMultiLayer(boolean set) {
		forceMultiLayer  = set;
	}

	public void setImportInfo(AbstractImportInfo importInfo) {
		this.importInfo = importInfo;
	}
	
	public void setLayerType(int layer, byte value) {
		if (identifier[2] == null) {
			identifier[2] = new byte[getLayerCount()];
		}
		identifier[2][layer] = value;
	}
	
	/**
	 * Set Missing Status and value for Missing Values.
	 * 
	 * @param id       Missing check index; <b>1:</b> values equal to the user
	 *                 defined value.
	 * @param status   Boolean status of missing value.
	 * @param value    User defined value to indicate missing value.
	 */
	public void setMissing(int id, boolean status, double value) {
		// The value is stored only when check 1 is switched on; switching it off keeps the old
		// value.
		missingCheck[id] = status;
		if (status && id == 1) {
			other = value;
		}
	}

	public void setMissing(int row, int col) {
		// Out-of-range cells are ignored; the matrix is sized to the table when first needed.
		if (row < 0 || row >= getRowCount() || col < 0 || col > getColumnCount()) {
			return;
		}
		if (mvboolMatrix == null) {
			mvboolMatrix = new boolean[getRowCount()][getColumnCount()];
		}
		mvboolMatrix[row][col] = true;
	}
	public void setPrimaryCol(int value) {
		primObs = value;
	}
	public void setPrimaryRow(int value) {
		primVar = value;
	}
	
	public void setProperties(Properties prop) {
	}
	
	public void setReplaceMissingWithMedian(boolean replaceMissingWithMedian) {
		this.replaceMissingWithMedian = replaceMissingWithMedian;
	}
	
	public void setResolution(int dim, int value) {
		resolution[dim] = value;
	}
	public void setRowType(int row, byte value) {
		if (identifier[0] == null) {
			identifier[0] = new byte[getRowCount()];
		}
		identifier[0][row] = value;
	}

	public void setScriptInfo(AbstractScriptInfo script) {
		this.script = script;
	}

	/**
	 * Does nothing when the state does not change. Otherwise it swaps the row and column tags and
	 * moves the descriptor codes across: former column tags 1 become row tags 0, and former row
	 * tags 0 become column tags 1. It also transposes the missing marks, swaps the primaries and
	 * transposes every overlay.
	 */
	@Override
	public void setTranspose(boolean value) {
		if (transpose != value) {
			// Captured before super.setTranspose because the loops below walk the old shape.
			int backupRowCount = getRowCount();
			int backupColumnCount = getColumnCount();
			super.setTranspose(value);
			// swap row and column identifiers
			byte[] sw = identifier[0];
			identifier[0] = identifier[1];
			identifier[1] = sw;
			boolean[][] sb = null;
			if (mvboolMatrix != null) {
				sb = new boolean[getRowCount()][getColumnCount()];
			}
			for (int x = 0; x < backupColumnCount; x++) {
				if (identifier[0] != null) {
					identifier[0][x] = (identifier[0][x] == 1 ? (byte) 0 : identifier[0][x]);
					identifier[0][x] = (identifier[0][x] == 1 ? (byte) 0 : identifier[0][x]);
				}
				for (int y = 0; y < backupRowCount; y++) {
					// Runs once per old row, on the first pass of x only.
					if (x == 0 && identifier[1] != null) {
						identifier[1][y] = (identifier[1][y] == 0 ? (byte) 1 : identifier[1][y]);
					}
					if (mvboolMatrix != null) {
						// sb has the new shape (old columns by old rows), so the marks follow
						// their cells.
						sb[x][y] = mvboolMatrix[y][x];
					}
				}
			}
			mvboolMatrix = sb;
			int tmp = primVar;
			primVar = primObs;
			primObs = tmp;
			for (ShiftClass sc : shiftArray) {
				sc.transpose();
			}
		}
	}
	

	public void setValid(boolean valid) {
		this.valid = valid;
	}
	/**
	 * Writes follow the same overlay walk as getValueAt: an ExactHit stores into the overlay, and
	 * any other cell is written to the table at the shifted position.
	 */
	@Override
	public void setValueAt(Object value, int row, int col) {
		if (shiftArray.size() > 0) {
			for (int i = shiftArray.size() - 1; i >= 0; i--) {
				ShiftClass sc = shiftArray.get(i);
				col += sc.shiftX(row, col);
				ShiftClass.State status = sc.getState();
				if (status == ShiftClass.State.NotAffected) {
					row += sc.shiftY(row, col);
					status = sc.getState();
				}
				if (status == ShiftClass.State.ExactHit) {
					sc.setValue(value, row, col);
					return;
				}
			}
		}
		super.setValueAt(value, row, col);
	}
	
	
	/**
	 * Drops all tags, so every index reads as 4 again.
	 */
	protected void ClearDataLocal() throws IOException {
		identifier = new byte[3][];
	}

	/**
	 * Tags every row and column 2, then re-tags 4 the rows miny..maxy-1 and columns minx..maxx-1
	 * of each path's bounding box. The upper bound is exclusive. Kept rows and kept columns are
	 * each a union over all paths, so the effect is the cross-product of those rows and columns,
	 * not the polygon's interior.
	 */
	protected void includeFromPathList(ArrayList<SelectionPath> pathList) {
		if (pathList.size() > 0) {
			int size = getRowCount();
			for (int i = 0; i < size; i++) {
				addInterval(0, i, (byte) 2);
			}
			size = getColumnCount();
			for (int i = 0; i < size; i++) {
				addInterval(1, i, (byte) 2);
			}
			for (SelectionPath s : pathList) {
				boolean first = true;
				for (int i = 0; i < s.path.length; i++) {
					int[] xy = s.path[i];
					int cx = xy[0] + s.sx;
					int cy = xy[1] + s.sy;
					if (first) {
						s.maxx = cx;
						s.minx = cx;
						s.maxy = cy;
						s.miny = cy;
						first = false;
					} else {
						if (s.minx > cx) {
							s.minx = cx;
						}
						if (s.maxx < cx) {
							s.maxx = cx;
						}
						if (s.miny > cy) {
							s.miny = cy;
						}
						if (s.maxy < cy) {
							s.maxy = cy;
						}
					}
				}
				// These loops also store the bounding box in the path, for later use.
				for (int i = s.miny; i < s.maxy; i++) {
					addInterval(0, i, (byte) 4);
				}
				for (int i = s.minx; i < s.maxx; i++) {
					addInterval(1, i, (byte) 4);
				}
			}
		}
	}

	/**
	 * Reads one byte per row, then per column, then per layer, in the order SaveDataLocal writes
	 * them, so all three arrays exist afterwards.
	 */
	protected void LoadDataLocal(RandomInputStream ri) throws IOException {
		int size = getRowCount();
		identifier[0] = new byte[size];
		for (int i = 0; i < size; i++) {
			identifier[0][i] = ri.ReadBlockByte();
		}
		size = getColumnCount();
		identifier[1] = new byte[size];
		for (int i = 0; i < size; i++) {
			identifier[1][i] = ri.ReadBlockByte();
		}
		size = getLayerCount();
		identifier[2] = new byte[size];
		for (int i = 0; i < size; i++) {
			identifier[2][i] = ri.ReadBlockByte();
		}
	}
	/**
	 * Absent tag arrays are written as 4 for every index, so a reload reads the same types.
	 */
	protected void SaveDataLocal(RandomOutputStream ro) throws IOException {
		int size = getRowCount();
		for (int i = 0; i < size; i++) {
			if (identifier[0] == null) {
				ro.WriteBlockByte((byte) 4);
			} else {
				ro.WriteBlockByte(identifier[0][i] );
			}
		}
		size = getColumnCount();
		for (int i = 0; i < size; i++) {
			if (identifier[1] == null) {
				ro.WriteBlockByte((byte) 4);
			} else {
				ro.WriteBlockByte(identifier[1][i] );
			}
		}
		size = getLayerCount();
		for (int i = 0; i < size; i++) {
			if (identifier[2] == null) {
				ro.WriteBlockByte((byte) 4);
			} else {
				ro.WriteBlockByte(identifier[2][i] );
			}
		}
	}

	/**
	 * Options from prop: removezerovariance and autoexclude default to true, and forcerowdata to
	 * false. Each cell gets a score from getPointID. A column's mean score decides its tag. Each
	 * row's scores are added up column by column and divided by the column count at the last
	 * column. Example: row scores 250, 250, 0 over 3 columns give 166. The nearest reference value
	 * is 100 (missing), so the row is tagged 4.
	 */
	private void autoIdentifyDataLocal(ProgressManager fl, int maxIdentify, Properties prop) {
		boolean removezerovariance = true;
		boolean autoexclude = true;
        boolean forcerowdata = false;
		if (prop != null) {
			if (ScriptHelper.hasKey(prop, "removezerovariance")) {
				removezerovariance = ScriptHelper.getPropertyBool(prop, "removezerovariance");
			}
			if (ScriptHelper.hasKey(prop, "autoexclude")) {
				autoexclude = ScriptHelper.getPropertyBool(prop, "autoexclude");
			}
			if (ScriptHelper.hasKey(prop, "forcerowdata")) {
				forcerowdata = ScriptHelper.getPropertyBool(prop, "forcerowdata");
			}
		}
		// Only runs while rows times columns stays below maxIdentify; the zero-variance step below
		// runs either way.
		if (getRowCount() * getColumnCount() < maxIdentify) {
			FastDecimal d = new FastDecimal();
			int sn = getRowCount();
			int size = getColumnCount();
			fl.setInfoText("Auto Identifying");
			int[] idt = new int[sn];
			fl.setMaximumAndReset(size);
			for (int j = 0; j < size; j++) {
				int obs = 0;
				fl.incStep();
				for (int i = 0; i < sn; i++) {
					getDoubleAt(i, j, d);
					int val = getPointID(d);
					obs += val;
                    // With forcerowdata, every row is tagged 4 and no row averaging is done.
                    if (forcerowdata) {
                    	addInterval(0, i, (byte) 4);
                    } else {
						if (j == 0) {
							idt[i] = val;
						} else if (j == size - 1) {
							idt[i] = (idt[i] + val) / size;
							switch (getID(idt[i])) {
							case 0: // Text
								addInterval(0, i, (byte) 0);
								break;
							case 3: // Empty values
								// Empty rows are only excluded when autoexclude is on; otherwise
								// their tags stay as they were.
								if (autoexclude) {
									addInterval(0, i, (byte) 2);
								}
								break;
							case 1: // Missing
							case 2: // Data
								addInterval(0, i, (byte) 4);
								break;
							}
						} else {
							idt[i] += val;
						}
					}
				}
				switch (getID(obs / sn)) {
				case 0: // Text
					// Smiles
					double s = 0.0;
					double img = 0;
					double link = 0;
					for (int i = 0; i < sn; i++) {
						getDoubleAt(i, j, d);
						if (d.isMissing()) {
	          				if (isSmile(d)) {
	           					s++;
	        				} else if (isImage(d)) {
	        					img++;
	        				} else if (isLink(d)) {
	         					link++;
	        				}
	        			}
					}
					if ((s/sn) > 0.30) {
						addInterval(1, j, (byte) 5);
					} else if ((img/sn) > 0.30) {
						addInterval(1, j, (byte) 14);
					} else if ((link/sn) > 0.30) {
						addInterval(1, j, (byte) 15);
					} else {
						addInterval(1, j, (byte) 1);
					}
					break;
				case 3: // Empty values
					if (autoexclude) {
						addInterval(1, j, (byte) 2);
					}
					break;
				case 1: // Missing
				case 2: // Data
					addInterval(1, j, (byte) 4);
					break;
				}
			}
		} else {
			Main_GUI.setStatusMessage(StatusBar.MessageType.INFORMATION,
					"Automatic identification not run due to large data. You can choose to run it under \"Tools\" if you wish to.",
					20);
		}
		if (removezerovariance) {
			checkAndRemoveZeroVariance(fl);
		}
	}
	/**
	 * Running count of entries tagged type2 in dimension type1, each entry including itself.
	 * Example: {4, 2, 4, 2} with type2 = 2 gives {0, 1, 1, 2}.
	 */
	private int[] getConsecutiveNumber(byte type1, byte type2) {
		int[] counter = new int[identifier[type1].length];
		int c = 0;
		for (int i = 0; i < identifier[type1].length; i++) {
			if (identifier[type1][i] == type2) {
				c++;
			}
			counter[i] = c;
		}
		return counter;
	}
	/**
	 * Resolves overlays as getValueAt does. An ExactHit reads the overlay's value, and a
	 * coordinate pushed below zero gives the error marker. Otherwise it reads the table, turning a
	 * value equal to other into the error marker while missing check 1 is on.
	 */
	private FastDecimal getDoubleAtInternal(int row, int col, FastDecimal retValue) {
		if (shiftArray.size() > 0) {
			for (int i = shiftArray.size() - 1; i >= 0; i--) {
				ShiftClass sc = shiftArray.get(i);
				col += sc.shiftX(row, col);
				ShiftClass.State status = sc.getState();
				if (status == ShiftClass.State.NotAffected) {
					row += sc.shiftY(row, col);
					status = sc.getState();

				}
				if (status == ShiftClass.State.ExactHit) {
					return sc.getDoubleAt(row, col, retValue);
				}
			}
			if (col < 0 || row < 0) {
				return retValue.error();
			}
		}
		FastDecimal value = super.getDoubleAt(row, col, retValue);
		if (missingCheck[1]) {
			try {
				if (Double.compare(value.getValue(), other) == 0) {
					return value.error();
				}
			} catch (NumberFormatException ex) {
				return value.error();
			}
		}
		return value;
	}
	/**
	 * Counts missing cells of combined type 4 along one column (AsObservation) or row. It returns
	 * -1 when that column or row is not tagged exactly 4.
	 */
	private int getMissingCount(boolean AsObservation, int num) {
		if ((AsObservation && getColumnType(num) != 4)
				|| (!AsObservation && getRowType(num) != 4)) {
			return -1;
		}
		int c = 0;
		if (AsObservation) {
			int size = getRowCount();
			for (int i = 0; i < size; i++) {
				if (getType(i, num) == 4) {
					if (checkMissing(i, num, getDoubleAt(i, num), 4)) {
						c++;
					}
				}
			}
		} else {
			int size = getColumnCount();
			for (int i = 0; i < size; i++) {
				if (getType(num, i) == 4) {
					if (checkMissing(num, i, getDoubleAt(num, i), 4)) {
						c++;
					}
				}
			}
		}
		return c;
	}
	/**
	 * Empty scores 20. A non-numeric value scores 100 if it equals the other value under check 1,
	 * otherwise 0 (text). A number scores 250. With -1 as first argument, per-cell marks play no
	 * part.
	 */
	private int getPointID(FastDecimal d) {
		if (d.isEmpty()) {
			return ID_EMPTY;
		} else if (d.isMissing()) {
			if (this.checkMissing(-1, -1, d, -1)) {
				return ID_MISSING;
			} else {
				return ID_TEXT;
			}
		} else {
			return ID_DATA;
		}
	
	}

	@Override
	public void close() throws RuntimeException {
		cleanUp();
	}
}
