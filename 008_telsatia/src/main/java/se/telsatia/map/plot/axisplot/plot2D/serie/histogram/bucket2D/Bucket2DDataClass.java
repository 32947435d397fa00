/*
 * Labels a two-dimensional histogram of bucket counts into regions, then uses those regions to
 * pick data rows. createIdMatrix places a seed at each bucket that is a local maximum not below
 * the median. It then floods outward, always from the highest queued bucket, and merges two
 * regions when a labeled neighbor lies close to both seeds. extendSelection maps the given rows
 * into buckets and takes the region of the first one that lands in the grid. It collects every row
 * in that region and sets in an InteractionArray each 8-connected group of those rows, laid out by
 * fold, that holds more than 100 entries. setLimits must run first, since bucketing and seeding
 * read the ranges and median it stores.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.histogram.bucket2D;

import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.script.AbstractScriptDataClass;
import se.telsatia.map.main.script.ScriptHelper;

public class Bucket2DDataClass extends AbstractScriptDataClass {

	/**
	 * Seed or flood-front record: id is the region label, rid receives the surviving label when
	 * this point is absorbed, x and y are bucket indices and z is the truncated count used as
	 * queue priority.
	 */
	private static class PointId {
		public int id;
		public int rid;
		public int x;
		public int y;
		public int z;

		public PointId(int id, int x, int y, int z) {
			this.id = id;
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}

	private final AbstractDataMatrix xmatrix;
	private final AbstractDataMatrix ymatrix;
	private final double[][] bucketmatrix;
	private final int xbuckets;
	private final int ybuckets;
	/**
	 * Eight neighbor offsets, counterclockwise from (1,0), shared by the maximum test, the flood
	 * and the row grouping in makeSelection.
	 */
	private final int[][] cursor_maximum = new int[][]{{1,0},{1,1},{0,1},{-1,1},{-1,0},{-1,-1},{0,-1},{1,-1}};

	/**
	 * Set only through setLimits, except median, which extendSelection may replace from its
	 * properties before createIdMatrix reads it.
	 */
	private double xmin, xmax, ymin, ymax, zmin, zmax, average, median;
	/**
	 * Region label of each bucket after createIdMatrix; 0 means unlabeled.
	 */
	private int[][] idMatrix;

	public Bucket2DDataClass(
		AbstractDataMatrix xmatrix, AbstractDataMatrix ymatrix, double[][] bucketmatrix, int xbuckets, int ybuckets) {
		super("Bucket2DDataClass");

		this.xmatrix = xmatrix;
		this.ymatrix = ymatrix;
		this.bucketmatrix = bucketmatrix;
		this.xbuckets = xbuckets;
		this.ybuckets = ybuckets;
	}

	/**
	 * Returns the point with the lower z (ties give a), with rid set to the other's id, or null
	 * when no merge happens. Example: 30 by 40 buckets give maxdist 50, so with ratio 0.2 the two
	 * seeds' distances to the cell must sum below 10, and the cell's count must also exceed
	 * median.
	 */
	private PointId checkPoints(int[][] idMatrix, PointId a, PointId b, int x, int y, double value, double ratio) {
		double maxdist = Math.sqrt(xbuckets * xbuckets + ybuckets * ybuckets);
		double ax = a.x - x;
		double ay = a.y - y;
		double bx = b.x - x;
		double by = b.y - y;
		double dist = Math.sqrt(ax * ax + ay * ay) + Math.sqrt(bx * bx + by * by);
		if (dist / maxdist < ratio && value > median) {
			if (a.z > b.z) {
				b.rid = a.id;
				return b;
			} else {
				a.rid = b.id;
				return a;
			}
		}
		return null;
	}

	public void createIdMatrix(double ratio) {
		int max = 0;
		// Orders by ascending z, so removeLast in the flood always takes the highest queued count.
		final Comparator<PointId> CHEAPEST = (PointId p1, PointId p2) -> Float.compare(p1.z, p2.z);

		idMatrix = new int[xbuckets][ybuckets];
		ArrayList<PointId> points = new ArrayList<>();
		LinkedList<PointId> sortedlist = new LinkedList<>();
		for (int x = 0; x < xbuckets; x++) {
			for (int y = 0; y < ybuckets; y++) {
				// Counts are truncated before the median test: 3.7 becomes 3 and is skipped when
				// median is 3.5.
				if (bucketmatrix[x][y] > 0) {
					int z = (int)bucketmatrix[x][y];
					if (!(z < median)) {
						boolean local_maximum = true;
						for (int[] curs : cursor_maximum) {
							int dx = x + curs[0];
							int dy = y + curs[1];
							double value = 0;
							// Cells outside the grid count as 0; equal neighbors do not
							// disqualify, so a plateau yields several seeds.
							if (dx >= 0 && dx < xbuckets && dy >= 0 && dy < ybuckets) {
								value = bucketmatrix[dx][dy];
							}
							if (z < value) {
								local_maximum = false;
								break;
							}
						}
						if (local_maximum) {
							if (max < z) {
								max = z;
							}
							// The first seed gets id 1, so points.get(id - 1) finds a seed from
							// its label and 0 stays free for unlabeled buckets.
							PointId nid = new PointId(points.size() + 1, x, y, z);
							points.add(nid);
							// Keeps sortedlist sorted by z; a negative result encodes minus the
							// insertion point, minus one.
							int pos = Collections.binarySearch(sortedlist, nid, CHEAPEST);
							if (pos < 0) {
								sortedlist.add(-pos - 1, nid);
							} else {
								sortedlist.add(pos, nid);
							}
							idMatrix[x][y] = nid.id;
						}
					}
				}
			}
		}

		// Each pop spreads its label to in-grid neighbors: unlabeled ones take it and are queued
		// as fronts, labeled ones are tested for a merge. A labeled cell is not queued again, so
		// the loop ends once every reachable bucket is labeled and popped.
		while (!sortedlist.isEmpty()) {
			PointId current = sortedlist.removeLast();
			for (int[] curs : cursor_maximum) {
				int dx = current.x + curs[0];
				int dy = current.y + curs[1];
				double value = 0;
				if (dx >= 0 && dx < xbuckets && dy >= 0 && dy < ybuckets) {
					value = bucketmatrix[dx][dy];
					if (idMatrix[dx][dy] > 0) {
						// Labels only ever hold some seed's id, so this index finds the seed that
						// owns the neighbor's label.
						PointId prevPoint = points.get(idMatrix[dx][dy] - 1);
						PointId rem = checkPoints(idMatrix, current, prevPoint, dx, dy, value, ratio);
						if (rem != null) {
							// The absorbed point leaves the queue, and every bucket and queued
							// front it labeled takes the surviving id.
							int oldId = rem.id;
							sortedlist.remove(rem);
							for (int x = 0; x < idMatrix.length; x++) {
								for (int y = 0; y < idMatrix[x].length; y++) {
									if (idMatrix[x][y] == oldId) {
										idMatrix[x][y] = rem.rid;
									}
								}
							}
							for (PointId p : sortedlist) {
								if (p.id == oldId) {
									p.id = rem.rid;
								}
							}
							// Keeps the popped point in step when it was the one absorbed, so its
							// remaining neighbors take the surviving label.
							if (current.id == oldId) {
								current.id = rem.rid;
							}
						}
					} else {
						// Zero-count cells are labeled and queued too, so a region can spread
						// across empty buckets; they sort to the head of the queue.
						idMatrix[dx][dy] = current.id;
						PointId front = new PointId(current.id, dx, dy, (int)value);
						int pos = Collections.binarySearch(sortedlist, front, CHEAPEST);
						if (pos < 0) {
							sortedlist.add(-pos - 1, front);
						} else {
							sortedlist.add(pos, front);
						}
					}
				}
			}
		}
	}

	/*
	For optimization, find the first selected point and use its id.
	*/
	public void extendSelection(int[] xi, InteractionArray iarr, Properties prop) {
		boolean forward;
		double ratio;
		int xfold = 0;
		int yfold = 0;
		AbstractDataMatrix xplotmatrix = xmatrix;
		AbstractDataMatrix yplotmatrix = ymatrix;

		// Defaults apply when prop is null, as from get(Double[]): every group is scanned, ratio
		// is 0.2, and median keeps the value from setLimits or an earlier call.
		forward = false;
		ratio = 0.2;

		if (prop != null) {
			if (ScriptHelper.hasKey(prop, "continues")) {
				forward = ScriptHelper.getPropertyBool(prop, "continues");
			}
			if (ScriptHelper.hasKey(prop, "ratio")) {
				ratio = ScriptHelper.getPropertyDouble(prop, "ratio");
			}
			if (ScriptHelper.hasKey(prop, "median")) {
				median = ScriptHelper.getPropertyDouble(prop, "median");
			}
		}

		// A FoldMatrix is replaced by the matrix it references, and its fold selects which column,
		// or for a ModelMatrix which row, is read. beginCalculations pairs with endCalculations at
		// the end.
		if (xplotmatrix instanceof FoldMatrix) {
			FoldMatrix fold_matrix = (FoldMatrix)xplotmatrix;
			xfold = fold_matrix.getFold();
			xplotmatrix = fold_matrix.getReferencedMatrix();
		}
		xplotmatrix.beginCalculations();

		if (yplotmatrix instanceof FoldMatrix) {
			FoldMatrix fold_matrix = (FoldMatrix)yplotmatrix;
			yfold = fold_matrix.getFold();
			yplotmatrix = fold_matrix.getReferencedMatrix();
		}
		yplotmatrix.beginCalculations();

		// For a ModelMatrix rows are the second getValue argument and counted by getK, otherwise
		// the first and counted by getN; ref maps each row to its original index when present.
		boolean model = xplotmatrix instanceof ModelMatrix;
		int rows = model ? xplotmatrix.getK() : xplotmatrix.getN();
		int[] ref = model ? xplotmatrix.getKref() : xplotmatrix.getNref();

		createIdMatrix(ratio);

		int selid = -1;
		int origRow = -1;

		// Only the first given row whose values fall inside the grid chooses selid; if none does,
		// selid stays -1, which no label equals, so nothing is selected.
		for (int xii : xi) {
			double x, y;
			if (model) {
				int kref = xplotmatrix.getKrefOrig(xii);
				x = xplotmatrix.getValue(xfold, kref);
				y = yplotmatrix.getValue(yfold, kref);
			} else {
				int nref = xplotmatrix.getNrefOrig(xii);
				x = xplotmatrix.getValue(nref, xfold);
				y = yplotmatrix.getValue(nref, yfold);
			}
			// Example: xmin 0, xmax 10 and 5 buckets map x 7 to 3.5, truncated to 3; x equal to
			// xmax gives 5 and is skipped.
			int xb = (int)((x - xmin) / (xmax - xmin) * xbuckets);
			int yb = (int)((y - ymin) / (ymax - ymin) * ybuckets);
			if (xb >= 0 && xb < xbuckets && yb >= 0 && yb < ybuckets) {
				selid = idMatrix[xb][yb];
				origRow = xii;
				break;
			}
		}

		int rft = xplotmatrix.getFoldN();
		int rows_orig = xplotmatrix.getOrigSize(1);
		// Original rows form a rows_fold by rft grid with row index x*rft+y, which makeSelection
		// floods over.
		int rows_fold = rows_orig / rft;
		boolean[] valid = new boolean[rows_orig];
		for (int i = 0; i < rows; i++) {
			double x, y;
			if (model) {
				x = xplotmatrix.getValue(xfold, i);
				y = yplotmatrix.getValue(yfold, i);
			} else {
				x = xplotmatrix.getValue(i, xfold);
				y = yplotmatrix.getValue(i, yfold);
			}
			int xb = (int)((x - xmin) / (xmax - xmin) * xbuckets);
			int yb = (int)((y - ymin) / (ymax - ymin) * ybuckets);
			if (xb >= 0 && xb < xbuckets && yb >= 0 && yb < ybuckets) {
				// A row qualifies when its bucket carries the chosen label and has a positive
				// count.
				if (idMatrix[xb][yb] == selid && bucketmatrix[xb][yb] > 0) {
					if (ref != null) {
						valid[ref[i]] = true;
					} else {
						valid[i] = true;
					}
				}
			}
		}

		boolean[] mark = new boolean[rows_orig];

		// With continues set, only the group containing origRow is tried: rft 4 and origRow 9
		// start at (2,1). Otherwise every grid position is tried, and mark keeps a group from
		// being collected twice.
		if (forward) {
			int maxx = origRow / rft;
			int maxy = origRow % rft;
			makeSelection(iarr, mark, valid, rft, rows_orig, maxx, maxy);
		} else {
			for (int y = 0; y < rft; y++) {
				for (int x = 0; x < rows_fold; x++) {
					makeSelection(iarr, mark, valid, rft, rows_orig, x, y);
				}
			}
		}

		xplotmatrix.endCalculations();
		yplotmatrix.endCalculations();
	}

	/**
	 * Breadth-first 8-neighbor flood from (x,y) over valid, unmarked rows of the fold grid; mark
	 * is shared across calls, and the group is written to iarr only when points2 ends with more
	 * than 100 entries.
	 */
	private void makeSelection(InteractionArray iarr, boolean[] mark, boolean[] valid, int rft, int rows_orig, int x, int y) {
		int center = x * rft + y;
		if (center >= 0 && center < mark.length && !mark[center] && valid[center]) {
			List<Point> points2 = new ArrayList<>();
			points2.add(new Point(x, y));
			for (int k = 0; k < points2.size(); k++) {
				Point curr = points2.get(k);
				for (int[] curs : cursor_maximum) {
					int dx = curr.x + curs[0];
					int dy = curr.y + curs[1];
					int index = dx * rft + dy;
					// dy is checked on its own because index alone would wrap into the next grid
					// row; dx is bounded only through index.
					if (dy >= 0 && dy < rft && index >= 0 && index < rows_orig && !mark[index] && valid[index]) {
						mark[index] = true;
						points2.add(new Point(dx, dy));
					}
				}
			}
			if (points2.size() > 100) {
				for (Point p : points2) {
					int index = p.x * rft + p.y;
					iarr.set(index);
				}
			}
		}
	}

	/*
	Calculate all the markers (use the extendSelection) to extract all points belonging to selected markers.
	*/
	public Object get(Double[] x) throws Exception {
		// Given values are truncated to row indices.
		int[] ixi = new int[x.length];
		for (int i = 0; i < x.length; i++) {
			ixi[i] = x[i].intValue();
		}
		AbstractDataMatrix xplotmatrix = xmatrix;
		// The row count comes from the dataset's original matrix, so iarr spans every original
		// row.
		DataSet xdataset = (DataSet)xplotmatrix.get("dataset");
		AbstractDataMatrix matrix = xdataset.getOriginalMatrix();
		int rows = matrix.getN();
		InteractionArray iarr = new InteractionArray(null, 0, rows);
		extendSelection(ixi, iarr, null);
		int indam = 0;
		// Sized by the set count, and each entry is the 1-based index of a set row, in ascending
		// order.
		Double[] returnvalues = new Double[iarr.getSetCount()];
		for (int i = 0; i < iarr.size(); i++) {
			if (iarr.get(i)) {
				returnvalues[indam++] = i + 1.0;
			}
		}
		return returnvalues;
	}

	@Override
	public Object get(String string) throws Exception {
		return get(string, null);
	}

	public Object get(String string, Properties prop) throws Exception {
		// No name is handled, so this always returns null.
		Object oret = null;
		
		return oret;
	}

	public double getAverage() {
		return average;
	}

	public double[][] getBucketmatrix() {
		return bucketmatrix;
	}

	@Override
	public byte getNodeType() {
		return 0;
	}

	@Override
	public byte getTreeType() {
		return 0;
	}

	public int getXBuckets() {
		return xbuckets;
	}

	public AbstractDataMatrix getXMatrix() {
		return xmatrix;
	}

	public double getXmax() {
		return xmax;
	}

	public double getXmin() {
		return xmin;
	}

	public int getYBuckets() {
		return ybuckets;
	}

	public AbstractDataMatrix getYMatrix() {
		return ymatrix;
	}

	public double getYmax() {
		return ymax;
	}

	public double getYmin() {
		return ymin;
	}

	public double getZmax() {
		return zmax;
	}

	public double getZmin() {
		return zmin;
	}

	/**
	 * Must precede extendSelection: bucket mapping divides by xmax - xmin and ymax - ymin, and
	 * seeding and merging compare against median. zmin, zmax and average are only stored for the
	 * getters.
	 */
	public void setLimits(double xmin, double xmax, double ymin, double ymax, double zmin, double zmax, double average, double median) {
		this.xmin = xmin;
		this.xmax = xmax;
		this.ymin = ymin;
		this.ymax = ymax;
		this.zmin = zmin;
		this.zmax = zmax;
		this.average = average;
		this.median = median;
	}

	@Override
	protected void SavePropertyLocal(RandomOutputStream ros) throws IOException {
	}

}
