/*
 * Builds one table out of several saved project files, taken from a folder's subfolders or from a
 * single file. setupProjectStructure must run first: it reads each file's tree, keeps the first
 * Case it finds and drops files that fail. initiateDataSet then picks a named data set in every
 * project, sums their rows, takes the widest column count and chooses a reference project that
 * supplies the header texts. Cell reads map a global row to a project by walking the list in
 * order, and they store that project's first row in currow for the row offsets that follow.
 */
package se.telsatia.map.datasetcontainer.nodecase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.dataimport.VarianceDialog;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.main.IniManager;

public class ProjectDataSource extends  AbstractDataSource {

	/**
	 * One project file: its loaded Case, the matrices of the chosen data set, and the sizes and
	 * metadata the outer table needs. Its columns are the X matrix's columns followed by the Y
	 * matrix's, or by one time column when there is no Y matrix but a positive time was read.
	 */
	private class ProjectSummary {

		private final File file;
		private AbstractDataMatrix xTr, yTr;
		private Case projectCase;
		private String name;
		private int rows, columns;
		private int layers;
		private int[] nref;
		private boolean hasmissing;
		private String type = "Train";
		private String[][] metaData;
		private long metatime = 0;
		private HashMap<String, Integer> varnamesX, varnamesY;
		private InnerColumnClass icc = null;

		/**
		 * The name is the file name without its last extension; pos must be above zero, so a name
		 * whose only dot is at the start is kept whole. For example, "a.b.map" gives "a.b".
		 */
		public ProjectSummary(File file) {
			this.file = file;
			this.name = file.getName();
			int pos = name.lastIndexOf(".");
			if (pos > 0)
				name = name.substring(0, pos);
		}

		/**
		 * Column i past the X columns is rebased onto Y; with 10 X columns, i = 12 asks Y for its
		 * column 2. Without a Y matrix, the single extra column is "Time" when a time was read.
		 */
		public String getColumnDescription(int i) {
			String s = "N/A";
			if (i < xTr.getK())
				return xTr.getColumnDescription(i, 0);
			i -= xTr.getK();
			if (yTr != null)
				return yTr.getColumnDescription(i, 0);
			if (metatime > 0)
				return "Time";
			return s;
		}

		/**
		 * X names are checked first, then Y names shifted by the X width, so a name present in
		 * both resolves to X; -1 when neither map holds it.
		 */
		public final int getColumnIndexByVariable(String name) {
			if (varnamesX != null) {
				Integer i = varnamesX.get(name);
				if (i != null)
					return i;
			}
			if (varnamesY != null) {
				Integer i = varnamesY.get(name);
				if (i != null)
					return xTr.getK() + i;
			}
			return -1;
		}

		public int getColumns() {
			return columns;
		}

		public File getFile() {
			return file;
		}

		/**
		 * Thumbnail path: a subfolder named after the project that holds <name>_<ext>.png. Project
		 * "p1" with ext "raw" gives p1, the separator, then p1_raw.png.
		 */
		public String getImageRef(String ext) {
			return name + IniManager.getFileSeparator() + name + "_" + ext + ".png";
		}

		public int getLayers() {
			return layers;
		}

		public String getMetaAt(int i) {
			if (metaData != null && i >= 0 && i < metaData.length)
				return metaData[i][1];
			return "N/A";
		}

		public int getMetaCount() {
			if (metaData != null)
				return metaData.length;
			return 0;
		}

		public String getMetaDescriptionAt(int i) {
			if (metaData != null && i < metaData.length)
				return metaData[i][0];
			return "N/A";
		}

		/**
		 * Needs readFileFramework to have set projectCase. It lists every data set of the
		 * container, then three fixed entries; the last two end in "references", which
		 * initiateDataSet picks out by name.
		 */
		public String[] getNames() {
			DataContainer dc = projectCase.getDsContainer();
			String[] names = new String[dc.getTreeNodeCount() + 3];
			int datmax = dc.getTreeNodeCount();
			for (int i = 0; i < datmax; i++)
				names[i] = ((DataSet) dc.getTreeNodeAt(i)).toString();
			names[datmax] = "Reference values";
			names[datmax + 1] = "White references";
			names[datmax + 2] = "Dark references";
			return names;
		}

		/**
		 * With a category bound, row i is looked up in nref, and that entry's short category code
		 * is turned into its description; otherwise the X matrix's own row text is used.
		 */
		public String getRowDescription(int i) {
			if (icc != null) {
				int row = nref[i];
				short val = icc.getValueShort(row);
				return icc.getObject().getTypeDescription(val);
			}
			return xTr.getRowDescription(i, 0);
		}

		public int getRows() {
			return rows;
		}

		public String getType() {
			return type;
		}

		/**
		 * When projects are merged, every column comes from X. Otherwise a column at or past the X
		 * width goes to Y; with 10 X columns, j = 11 reads Y column 1.
		 */
		public final double getValueAt(int i, int j) {
			if (mergeProjects || j < xTr.getK()) {
				return xTr.getValue(i, j);
			}
			return getYValueAt(i, j - xTr.getK());
		}

		/**
		 * Columns past the Y width give NaN, which getValueAt_Transpose shows as MV. Without Y,
		 * the value is this project's time less the smallest time read so far; times 1000 and 1300
		 * give 0 and 300.
		 */
		public final double getYValueAt(int i, int j) {
			if (yTr != null) {
				if (j < yTr.getK())
					return yTr.getValue(i, j);
				return Double.NaN;
			}
			return metatime - minmetatime;
		}

		/**
		 * Merged reads count Y's folds; otherwise Y's columns, or 1 for the time column.
		 */
		public int getYvalues() {
			if (yTr != null) {
				if (mergeProjects)
					return yTr.getFoldsize();
				return yTr.getK();
			} else if (metatime > 0)
				return 1;
			return 0;
		}

		/**
		 * Metadata is re-read on every call in the Properties iteration order. "type" sets the
		 * text shown in the Type column, and a numeric "time" sets this project's time and lowers
		 * the shared minimum.
		 */
		public void initiateDataSet(String name) {
			Properties p = projectCase.getMetaProperties();
			if (p != null) {
				// Collect metadata information
				metaData = new String[p.size()][];
				int i = 0;
				Set<Map.Entry<Object, Object>> s = p.entrySet();
				for (Map.Entry<Object, Object> e : s) {
					String key = e.getKey().toString();
					String value = e.getValue().toString();
					metaData[i] = new String[] { key, value };
					if (key.equalsIgnoreCase("type"))
						type = value;
					else if (key.equalsIgnoreCase("time")) {
						try {
							metatime = Long.parseLong(value);
							if (minmetatime > metatime)
								minmetatime = metatime;
						} catch (NumberFormatException e1) {
							// Non-numeric time values are ignored
						}
					}
					i++;
				}
			}

			// Extracting data; a project without the chosen data set keeps no rows or matrices of the
			// one chosen before.
			rows = 0;
			columns = 0;
			xTr = null;
			yTr = null;
			DataContainer dc = projectCase.getDsContainer();
			// The reference choices load the node "Reference (100%)" for White and "Reference
			// (0%)" otherwise; they carry no Y matrix, so only a positive time adds a column.
			if (name.endsWith("references") || name.equalsIgnoreCase("Dark references")) {
				if (name.equalsIgnoreCase("White references"))
					xTr = (AbstractDataMatrix) projectCase.getNodeByName("Reference (100%)");
				else
					xTr = (AbstractDataMatrix) projectCase.getNodeByName("Reference (0%)");
				if (xTr != null) {
					rows = xTr.getN();
					columns = xTr.getK();
					hasmissing = xTr.hasMissing();
					layers = 1;
				}
				if (metatime > 0)
					columns += 1;

				yTr = null;

			} else {
				// Other data sets clear the time, so no time column is added, and take the first
				// data set whose name matches case-insensitively.
				metatime = 0;
				for (int i = 0; i < dc.getTreeNodeCount(); i++) {
					DataSet ds = (DataSet) dc.getTreeNodeAt(i);
					if (ds.toString().equalsIgnoreCase(name)) {
						rows = ds.getObsDataInfo().getActiveTrueSize(4);
						columns = ds.getVarDataInfo().getActiveTrueSize(1);
						layers = 1;
						xTr = ds.getMatrix(0);
						yTr = ds.getMatrix(2);
						hasmissing = xTr.hasMissing() || yTr.hasMissing();

						// Sample and Original wrap both matrices in FoldMatrix, so rows, columns
						// and layers come from the wrapper, and setFold later chooses the layer.
						if (name.equalsIgnoreCase("Sample") || name.equalsIgnoreCase("Original")) {
							xTr = new FoldMatrix(xTr);
							yTr = new FoldMatrix(yTr);
							rows = xTr.getN();
							columns = xTr.getK();
							layers = xTr.getFoldsize();
						}
						if (byvariablename) {
							try {
								varnamesX = createVarHashMap((String[]) xTr.list("variablenames"));
								varnamesY = createVarHashMap((String[]) yTr.list("variablenames"));
							} catch (Exception e) {
								ErrorHandler.logAndReportException(e);
							}
						}
						// Errors while binding the category are reported rather than thrown, so
						// the project keeps its loaded matrices.
						if (categoryDescription != null) {
							try {
								icc = ds.getCategory(categoryDescription);
								icc.getParent().beginCalculations();
								nref = xTr.getNref();
							} catch (Throwable t) {
								System.out.println("Name: " + this);
								ErrorHandler.logAndReportException(t);
							}
						}
						break;
					}
				}
			}
			return;
		}

		/**
		 * The matrices are consulted only when the project has missing values. Merged reads ask X
		 * alone; otherwise the column is split at the X width, as in getValueAt.
		 */
		public final boolean isMissing(int row, int column) {
			if (hasmissing) {
				if (mergeProjects)
					return xTr.isMissing(row, column);
				else {
					if (column < xTr.getK()) {
						if (xTr.hasMissing())
							return xTr.isMissing(row, column);
						return false;
					}
					column -= xTr.getK();
					if (yTr.hasMissing())
						return yTr.isMissing(row, column);
				}
			}
			return false;
		}

		/**
		 * Valid only after a Sample or Original selection, when xTr is a FoldMatrix.
		 */
		public final void setCurrentLayer(int layer) {
			((FoldMatrix) xTr).setFold(layer);
		}

		public final void setCurrentYLayer(int layer) {
			((FoldMatrix) yTr).setFold(layer);
		}

		@Override
		public String toString() {
			return name;
		}

		/**
		 * Keys match exactly, unlike the case-insensitive checks in initiateDataSet; this lines
		 * this project's metadata up with the reference project's keys.
		 */
		private String getMetaByKey(String key) {
			for (int i = 0; i < getMetaCount(); i++)
				if (metaData[i][0].equals(key))
					return metaData[i][1];
			return "N/A";
		}

		/**
		 * A duplicated name keeps its last index.
		 */
		private HashMap<String, Integer> createVarHashMap(String[] names) {
			HashMap<String, Integer> hmap = new HashMap<String, Integer>();
			for (int i = 0; i < names.length; i++)
				hmap.put(names[i], i);
			return hmap;
		}

		/**
		 * Reads only the file's tree framework into a fresh tree manager, and stores and returns
		 * the first direct child of the root that is a Case. It returns null when there is no root
		 * or Case, or when an IOException closes the stream; other exceptions propagate.
		 */
		private Case readFileFramework(ProgressManager pm) throws Exception {
			RandomInputStream ris = new RandomInputStream(file, pm);
			DataTreeManager dtm = new DataTreeManager(true);
			ris.setDataTreeManager(dtm);
			try {
				ris.readFileFramework(true, false);
				DataTreeInterface dti = ris.resolveRoot();
				if (dti != null) {
					for (int i = 0; i < dti.getTreeNodeCount(); i++) {
						if (dti.getTreeNodeAt(i) instanceof Case) {
							projectCase = (Case) dti.getTreeNodeAt(i);
							return projectCase;
						}
					}
				}
			} catch (IOException e) {
				// Cleanup the stream
				ris.close();
			}
			return null;
		}

	}

	/**
	 * Loads every project under a folder, selects the Average data set, and prints the memory used
	 * and whole seconds taken before exiting.
	 */
	public static void main(String[] args) {

		ProjectDataSource pds = new ProjectDataSource(new File("I:\\data\\Customer\\091202 - Customer\\Struktur snittyta"));
		ProgressManager pm = new ProgressManagerImpl() {
			public Object doWork() {
				return null;
			}
		};
		long stime = System.currentTimeMillis();
		pds.setupProjectStructure(pm);
		pds.initiateDataSet(pm, "Average");
		pds.close();
		Runtime r = Runtime.getRuntime();
		long uh = r.totalMemory() - r.freeMemory();
		System.out.println("Used memory: " + (uh / 1024 / 1024) + "MB");

		System.out.println("Time: " + ((System.currentTimeMillis() - stime) / 1000) + "sek");
		System.exit(0);
	}

	private List<ProjectSummary> projectFileList =  new ArrayList<ProjectSummary>();
	private ProjectSummary referenceProject = null;
	/**
	 * currow is the first global row of the project last found by getProjectSummary. ROWDESCR
	 * counts header rows, COLDESCR the leading description columns, and METADATA the metadata
	 * columns after them; initiateDataSet resets all three.
	 */
	private int currow, yvalues, ROWDESCR = 1, COLDESCR = 5,	METADATA = 0;
	private File folder;
	private String[] names;
	private int layerCount;
	private int currentLayer;
	private boolean mergeProjects = false;
	private boolean representativeSelection = false;
	private boolean showThumbnails = true;
	private boolean showAverageClass = true;
	private String dataSetName;
	/**
	 * Starts at the largest long so that the first numeric time becomes the minimum; nothing here
	 * resets it, so it spans every selection made.
	 */
	private long minmetatime = Long.MAX_VALUE;
	private final String[] thumbnailNames = new String[] { "raw", "score" };
	private boolean byvariablename = false;
	private String categoryDescription = null;

	/**
	 * A folder is scanned for project files in its subfolders; a single file becomes the only
	 * project, and its parent folder becomes the root.
	 */
	public ProjectDataSource(File file) {
		super((byte) 0);
		if (file.isDirectory()) {
			this.folder = file;
			loopProjectFiles(folder);
		} else {
			this.folder = file.getParentFile();
			projectFileList.add(new ProjectSummary(file));
		}
	}

	public ProjectDataSource(RandomInputStream in, MapProperty prop) throws IOException {
		super(in, prop);
		int inc = prop.getPropertyInt("files");
		for (int i = 0; i < inc; i++) {
		}
	}

	/**
	 * Merged selections register nothing. Otherwise, intervals are added for the leading columns
	 * in the order getValueAt_Transpose lays them out, then one per metadata column from COLDESCR,
	 * and one per Y column counted back from the last column; with 20 columns and 3 Y values,
	 * those are 19, 18 and 17.
	 */
	@Override
	public void autoIdentifyData(ProgressManager pm, int dataOrder) {
		if (mergeProjects)
			return;
		setPrimaryRow(0);
		int i = 0;
		addInterval(1, i++, (byte) 3);
		addInterval(1, i++, (byte) 3);
		if (showThumbnails) {
			for (int j = 0; j < thumbnailNames.length; j++)
				addInterval(1, i++, (byte) 14);
		}
		if (showAverageClass)
			addInterval(1, i++, (byte) 3);
		addInterval(0, 0, (byte) 0);
		for (i = 0; i < METADATA; i++)
			addInterval(1, i + COLDESCR, (byte) 1);
		for (i = 0; i < yvalues; i++)
			addInterval(1, columns - i - 1, (byte) 10);
		if (!representativeSelection)
			VarianceDialog.autoExclude(0, this);

	}

	@Override
	public void closeConnections() {
		// Only Case children are cleaned up.
		for (int i = getTreeNodeCount() - 1; i >= 0; i--) {
			DataTreeInterface dti = getTreeNodeAt(i);
			if (dti instanceof Case)
				dti.cleanUp();
		}
	}

	@Override
	public int[] getDataOrder() {
		if (mergeProjects)
			return new int[] { 2, 1, 0 };
		return new int[] { 0, 1, 2 };
	}

	public String getDataSetName() {
		return dataSetName;
	}

	/**
	 * Row 0 is the header unless merged, where ROWDESCR is 0. getProjectSummary sets currow, so
	 * row - currow is the row inside that project, and the column is shifted past the description
	 * and metadata columns; with COLDESCR 5 and METADATA 2, column 9 is the project's column 2.
	 */
	@Override
	public FastDecimal getDoubleAt_Transpose(int row, int column, FastDecimal fd) {
		if (!mergeProjects && row == 0)
			return fd.error();
		ProjectSummary ps = getProjectSummary(row);
		if (ps != null) {
			if (mergeProjects)
				ps.setCurrentLayer(currentLayer);
			if (ps == null || ps.isMissing(row - currow, column - COLDESCR - METADATA))
				return fd.error();

			return fd.setValue(ps.getValueAt(row - currow, column - COLDESCR - METADATA));
		}
		return fd.error();
	}

	@Override
	public Properties getEnvProperties() {
		return super.getEnvProperties();
	}

	@Override
	public String getInformation() {
		return "Project Data Source";
	}

	@Override
	public int getLayerCount() {
		return layerCount;
	}

	@Override
	public String getLayerName(int layer) {
		return String.valueOf(layer + 1);
	}

	@Override
	public Properties getMetaProperties() {
		return super.getMetaProperties();
	}

	@Override
	public String getName() {
		return "Project Data Source";
	}

	/**
	 * The row must fall inside a project.
	 */
	public String getProjectLink(int row) {
		ProjectSummary ps = getProjectSummary(row);
		return ps.getFile().getAbsolutePath();
	}

	@Override
	public String getReferenceName(int column) {
		return String.valueOf(column + 1);
	}

	/**
	 * When merged, the layer picks the Y fold, and the column indexes the Y values of the row's
	 * project.
	 */
	@Override
	public FastDecimal getReferenceValue(int layer, int row, int column, FastDecimal fd) {
		if (mergeProjects) {
			ProjectSummary ps = getProjectSummary(row);
			ps.setCurrentYLayer(layer);
			return fd.setValue(ps.getYValueAt(row - currow, column));
		}
		return super.getReferenceValue(layer, row, column);
	}

	@Override
	public int getReferenceValues() {
		if (mergeProjects)
			return yvalues;
		return super.getReferenceValues();
	}

	@Override
	public File getRootFolder() {
		return folder;
	}

	@Override
	public byte getTreeType() {
		return 3;
	}

	/**
	 * Row 0 gives header texts from the reference project; other rows give the row's project's
	 * values. Columns run name, type, thumbnails, category, metadata, then data; with two
	 * thumbnail names, columns 2 and 3 are images and column 4 is the category.
	 */
	@Override
	public Object getValueAt_Transpose(int row, int column) {
		ProjectSummary ps;
		if (row == 0)
			ps = referenceProject;
		else
			ps = getProjectSummary(row);
		if (ps == null)
			return "N/A";
		if (row == 0) {
			if (column == 0)
				return "Sample";
			else if (column == 1)
				return "Type";
			else if (showThumbnails && column >= 2 && column < 2 + thumbnailNames.length) {
				return thumbnailNames[column - 2] + " image";
			} else if (showAverageClass && column == 2 + thumbnailNames.length) {
				return "Category";
			} else if (column < COLDESCR + METADATA) {
				return ps.getMetaDescriptionAt(column - COLDESCR);
			} else
				return ps.getColumnDescription(column - COLDESCR - METADATA);
		} else {
			if (column == 0)
				return ps.toString();
			else if (column == 1)
				return ps.getType();
			else if (showThumbnails && column >= 2 && column < 2 + thumbnailNames.length) {
				return ps.getImageRef(thumbnailNames[column - 2]);
			} else if (showAverageClass && column == 2 + thumbnailNames.length) {
				return ps.getRowDescription(row - currow);
			} else if (column < COLDESCR + METADATA) {
				// Metadata is matched by key against the reference project's list, so projects
				// with reordered keys still line up; an absent key shows N/A.
				return ps.getMetaByKey(referenceProject.getMetaDescriptionAt(column - COLDESCR));
			} else {
				if (ps != null) {
					int col = column - COLDESCR - METADATA;
					if (byvariablename)
						col = ps.getColumnIndexByVariable(ps.getColumnDescription(col));
					// Missing cells, unresolved names (col -1) and NaN all show as MV.
					if (col >= 0 && !ps.isMissing(row - currow, col)) {
						double val = ps.getValueAt(row - currow, col);
						if (!Double.isNaN(val))
							return String.valueOf(val);
					}
				}
				return "MV";
			}
		}
	}

	/**
	 * Must follow setupProjectStructure. Sample or Original merge projects as layers; these,
	 * Representative and names ending in "references" hide thumbnails; only Average shows the
	 * category column.
	 */
	public void initiateDataSet(ProgressManager pm, String dataset) {

		dataSetName = dataset;
		mergeProjects = dataset.equalsIgnoreCase("Sample") || dataset.equalsIgnoreCase("Original");
		representativeSelection = dataset.equalsIgnoreCase("Representative") || mergeProjects
				|| dataset.endsWith("references") ? true : false;
		showThumbnails = !representativeSelection;
		showAverageClass = dataset.equalsIgnoreCase("Average");

		if (mergeProjects) {
			ROWDESCR = 0;
			// COLDESCR becomes 0 when merged, 2 for Representative, and 2 + 1 + 2 = 5 for Average
			// with its category and two thumbnails.
			COLDESCR = 0;
		} else {
			ROWDESCR = 1;
			COLDESCR = 2;
		}
		if (showAverageClass)
			COLDESCR++;
		if (showThumbnails)
			COLDESCR += thumbnailNames.length;
		METADATA = 0;
		// rows counts the header rows plus every project's rows.
		rows = ROWDESCR;
		columns = 0;
		layerCount = 0;
		// Starts below zero so the first project with the data set, even one with no Y values,
		// becomes the reference project.
		yvalues = -1;
		referenceProject = null;
		int pc = 1;
		
		// A project that throws is removed and reported, so later row lookups skip it.
		int maxint = pm.setGroupMaximumAndReset(projectFileList.size());
		for (Iterator<ProjectSummary> it = projectFileList.iterator(); it.hasNext();) {
			try {
				pm.setInfoText("Initiating dataset " + pc + " of " + projectFileList.size());
				ProjectSummary ps = it.next();
				ps.initiateDataSet(dataset);
				rows += ps.getRows();
				int yv = ps.getYvalues();
				// Only a project that has the chosen data set can name the columns.
				if (yv > yvalues && ps.xTr != null) {
					yvalues = yv;
					referenceProject = ps;
				}

				if (!mergeProjects)
					METADATA = Math.max(METADATA, ps.getMetaCount());
				// Width is the widest project; leading columns are added after all projects are
				// read.
				columns = Math.max(columns, ps.getColumns());
				// layerCount ends as the last project's layer count.
				layerCount = ps.getLayers();
			} catch (Exception e) {
				it.remove();
				ErrorHandler.logAndReportException(e);
			}
			pc++;
			pm.incStepGroup(maxint);
		}
		// A widest project of 100 columns with COLDESCR 5 and METADATA 3 gives 108.
		columns += COLDESCR + METADATA;
		pm.showGroupProgressBar(false);
	}

	@Override
	public boolean isMultiLayer() {
		return mergeProjects;
	}

	@Override
	public void refreshDataSourceLocal(ProgressManager pm) throws IOException {
	}

	@Override
	public void SavePropertyLocal(RandomOutputStream out) throws IOException {
		super.SavePropertyLocal(out);
		// Only the project count is stored beyond the parent's properties.
		out.writePropertyInt("files", projectFileList.size());
	}

	@Override
	public void setCurrentLayer(int layer) {
		currentLayer = layer;
	}

	/**
	 * Loads each project's tree, attaches it to this source's tree manager and adds it as a child;
	 * files that fail or hold no Case are dropped. It returns the data-set names of the last
	 * project loaded, and these stay null when no project has ever loaded.
	 */
	public String[] setupProjectStructure(ProgressManager pm) {
		int pc = 1;
		DataTreeManager dtm = getDataTreeManager();
		int maxint = pm.setGroupMaximumAndReset(projectFileList.size());
		for (Iterator<ProjectSummary> it = projectFileList.iterator(); it.hasNext();) {
			pm.setInfoText("Loading project " + pc + " of " + projectFileList.size());
			ProjectSummary ps = it.next();
			if (ps != null) {
				try {
					Case proj = ps.readFileFramework(pm);
					if (proj != null) {
						proj.setDataTreeManager(dtm, true);
						addTreeNode(proj);
						names = ps.getNames();
					} else {
						// Remove summary from list
						it.remove();
					}
				} catch (Exception e) {
					// Remove summary from list
					it.remove();
					ErrorHandler.logAndReportException(e);
				}
			} else {
				System.out.println("Cannot open project summary (null)");
			}
			pc++;
			pm.incStepGroup(maxint);
		}
		pm.showGroupProgressBar(false);
		return names;
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		// After this the project list is null.
		if (projectFileList != null) {
			projectFileList.clear();
			projectFileList = null;
		}
		referenceProject = null;
		folder = null;
		dataSetName = null;
	}

	/**
	 * Walks the projects in list order, keeping currow as the current project's first global row.
	 * With ROWDESCR 1 and projects of 4 and 6 rows, row 7 lands in the second project with currow
	 * 5. Past the last row it returns null.
	 */
	private ProjectSummary getProjectSummary(int row) {
		currow = ROWDESCR;
		for (ProjectSummary ps : projectFileList) {
			int mc = ps.getRows();
			if (row < currow + mc)
				return ps;
			currow += mc;
		}
		return null;
	}

	/**
	 * Looks exactly one level deep: only files inside direct subfolders count, and those with a
	 * "map" extension in any case become projects.
	 */
	private void loopProjectFiles(File folder) {
		for (File child : folder.listFiles()) {
			if (child.isDirectory()) {
				for (File mdlfile : child.listFiles()) {
					String name = jopensaveDialog.getFileName(mdlfile);
					String ext = jopensaveDialog.getFileExtension(mdlfile);
					if (!name.equals(child.getName()))
						;
					if (ext.equalsIgnoreCase("map"))
						projectFileList.add(new ProjectSummary(mdlfile));
				}
			}
		}
	}

}
