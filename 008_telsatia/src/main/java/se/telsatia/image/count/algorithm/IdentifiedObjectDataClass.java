/*
 * Wraps one detected image object as a node in a data tree. The node saves the object's shape
 * measures and pixel coordinates as properties and gives them to scripts by key through get. It
 * also turns the object's pixels into flat row indexes in interactionArray, which are used for
 * selection and classification in a dataset. createInteractionArray, setInteractionArray or the
 * stream constructor must fill interactionArray before prepareInteraction, setClassification or
 * createDataValues use it. createDataValues standardizes the object's dataset rows, may order them
 * with createPCA, and averages them into per-level means that getMeanValues returns.
 */
package se.telsatia.image.count.algorithm;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.Vector;

import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.common.jama.MatrixExtensions;
import se.telsatia.map.dataimport.breeze.image.count.IdentifiedObject;
import se.telsatia.map.dataimport.image.Pixel;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.dataset.type.DataSetGroup;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.script.AbstractScriptDataClass;
import se.telsatia.map.main.script.AbstractScriptDataTreeMemoryClass;

public class IdentifiedObjectDataClass extends AbstractScriptDataTreeMemoryClass implements DataTreeExtLibInterface, InteractionInterface {
	/**
	 * Loaded once from a class resource and shared by every instance; getIcon returns it whatever
	 * kind is asked for.
	 */
	private static final ImageIcon objectIcon = new ImageIcon(IdentifiedObjectDataClass.class.getResource("gif/particlegray.gif"));

	private IdentifiedObject identifiedObject;

	/**
	 * Convergence limit for createPCA: a component stops iterating once the squared change of its
	 * score vector, divided by the vector's squared length, is at most this value. NITMAX caps the
	 * iterations for each component.
	 */
	private static final double CONVCRITSQ = 1.0E-12D;
	private static final int NITMAX = 200;
	/**
	 * Flat index of the object's mean pixel, set in createInteractionArray and saved as "icp".
	 */
	private int interactionCenterPoint;
	/**
	 * Largest index in interactionArray, used as the size of the project's interaction array.
	 * createInteractionArray only raises it, while setInteractionArray recomputes it from zero.
	 */
	private int interactionSize;
	/**
	 * One flat index per pixel, in point-list order until createDataValues sorts it in place.
	 */
	private int[] interactionArray;
	/**
	 * Levels × columns mean values from createDataValues; null before that call and after
	 * cleanUpChild.
	 */
	private double[][] spec_mean;
	private BufferedImage objectImage;

	/**
	 * Pairs a row position in the selected-row matrices with its score, so sorting by score still
	 * tracks the row.
	 */
	private static class IndexValue {
		public int index;
		public double value;

		public IndexValue(int index, double value) {
			this.index = index;
			this.value = value;
		}
	}

	/**
	 * The name is "Object ", then the optional name and a space, then the id. Name "A" with id 7
	 * gives "Object A 7", and a null name gives "Object 7".
	 */
	public IdentifiedObjectDataClass(String name, IdentifiedObject obj) {
		super("Object " + (name != null ? name + " " : "") + obj.getId());
		identifiedObject = obj;
	}

	/**
	 * Reads the same keys that SavePropertyLocal writes. Absent iarray, isize, icp and tb default
	 * to null, 0, 0 and false.
	 */
	public IdentifiedObjectDataClass(RandomInputStream in, MapProperty info) throws IOException {
		super(in, info);
		int id = info.getPropertyInt("id");
		int min = info.getPropertyInt("min");
		int max = info.getPropertyInt("max");
		int width = info.getPropertyInt("width");
		int height = info.getPropertyInt("height");
		double d1 = info.getPropertyDouble("d1");
		double d2 = info.getPropertyDouble("d2");
		int circumference = info.getPropertyInt("circumference");
		double regularity = info.getPropertyDouble("regularity");
		double roundness = info.getPropertyDouble("roundness");
		double orientation = info.getPropertyDouble("orientation");
		double radius = info.getPropertyDouble("radius");
		interactionArray = info.getPropertyIntArray("iarray", null);
		interactionSize = info.getPropertyInt("isize", 0);
		interactionCenterPoint = info.getPropertyInt("icp", 0);
		double ssx = info.getPropertyDouble("ssx");
		double divcirc = info.getPropertyDouble("areadivcirc");
		boolean touchborder = info.getPropertyBoolean("tb", false);
		int[][] parray = info.getPropertyIntArray2d("parray", null);
		identifiedObject = new IdentifiedObject(id, min, max, width, height, d1, d2, circumference, regularity, roundness, orientation, radius, ssx,
				divcirc, touchborder);
		// Each parray entry is an x,y pair, appended to the list that getPointList returns after
		// the object is built.
		if (parray != null) {
			List<Pixel> pList = identifiedObject.getPointList();
			for (int[] pp : parray) {
				pList.add(new Pixel(pp[0], pp[1]));
			}
		}
	}

	@Override
	public boolean addToPopup(final Project_GUI frame, DataTreeInterface node, Point pos, JPopupMenu popup, boolean visible) {
		// The superclass items come first; the added item hands this node to the frame's
		// doInteraction.
		super.addToPopup(frame, node, pos, popup, visible);
		CMenuItem mi = new CMenuItem("Select objects", true);
		mi.addActionListener(e -> frame.doInteraction(IdentifiedObjectDataClass.this));
		popup.add(mi);
		return true;
	}

	@Override
	public Object clone() {
		IdentifiedObjectDataClass obj = (IdentifiedObjectDataClass) super.clone();
		try {
			// The nested object is cloned so that the copy's pixel data is separate. If cloning
			// fails, only the stack trace is printed.
			obj.identifiedObject = (IdentifiedObject) identifiedObject.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		if (interactionArray != null)
			obj.interactionArray = interactionArray.clone();
		// Array clone copies only the outer array, so the per-level rows of spec_mean are shared
		// with the original.
		if (spec_mean != null)
			obj.spec_mean = spec_mean.clone();
		return obj;
	}

	public double[][] getMeanValues() {
		return spec_mean;
	}

	/**
	 * Each pixel maps to p.x * xSize + p.y; with xSize 100, pixel (3,5) gives 305. An empty point
	 * list throws ArithmeticException at the centre division.
	 */
	public void createInteractionArray(boolean noAspectRatio, int[] yMap, int[] xMap, final int xSize) {
		List<Pixel> pList = identifiedObject.getPointList();
		interactionArray = new int[pList.size()];
		int n = 0;
		int cx = 0;
		int cy = 0;
		for (Pixel p : pList) {
			int pos = p.x * xSize + p.y;
			// Remapping needs both maps, noAspectRatio and both coordinates in range, so a pixel
			// outside either map keeps its plain index.
			if (xMap != null && yMap != null && noAspectRatio && p.x < xMap.length && p.y < yMap.length) {
				pos = (xMap[p.x]) * xSize + (yMap[p.y]);
			}
			cx += p.x;
			cy += p.y;
			interactionArray[n] = pos;
			if (interactionSize < interactionArray[n]) {
				interactionSize = interactionArray[n];
			}
			n++;
		}
		// Integer division truncates: x values 1, 2 and 4 sum to 7, and 7 / 3 gives cx 2. The
		// centre is then mapped like any pixel.
		cx /= pList.size();
		cy /= pList.size();
		interactionCenterPoint = cx * xSize + cy;
		if (xMap != null && yMap != null && noAspectRatio && cx < xMap.length && cy < yMap.length) {
			interactionCenterPoint = (xMap[cx]) * xSize + (yMap[cy]);
		}
	}

	@Override
	public boolean doInteraction(InteractionInterface interaction) {
		// This node takes no part in interactions itself; the hooks below do nothing either.
		return false;
	}

	@Override
	public void doQuickInteraction(InteractionInterface interaction, int xStart, int yStart, int xStop, int yStop) {
	}

	@Override
	public boolean equals(Object obj) {
		// Two such nodes are equal only when their ids match and super.equals also agrees.
		return obj instanceof IdentifiedObjectDataClass ? getId() == ((IdentifiedObjectDataClass) obj).getId() && super.equals(obj) : super.equals(obj);
	}

	@Override
	public void finishInteraction() {
	}

	@Override
	public Object get(String key) throws Exception {
		// Keys match case-insensitively, numeric results come back as Double, and unknown keys go
		// to super.get.
		if (key.equalsIgnoreCase("indexarray")) {
			// Java index...
			return getInteractionArray();
		} else if (key.equalsIgnoreCase("pixels")) {
			// Index from 1
			int[] i = getInteractionArray();
			// "pixels" shifts each index up by one, so 305 becomes 306.0. A null interactionArray
			// throws NullPointerException here.
			Double[] d = new Double[i.length];
			for (int idx = 0; idx < i.length; idx++) {
				d[idx] = i[idx] + 1.0;
			}
			return d;
		} else if (key.equalsIgnoreCase("boundingbox")) {
			return identifiedObject.getBoundingBox();
		} else if (key.equalsIgnoreCase("path")) {
			return identifiedObject.getPath();
		} else if (key.equalsIgnoreCase("pointlist")) {
			return identifiedObject.getPointList();
		} else if (key.equalsIgnoreCase("name")) {
			return toString();
		} else if (key.equalsIgnoreCase("id")) {
			return (double) identifiedObject.getId();
		} else if (key.equalsIgnoreCase("centrumindex")) {
			return (double) interactionCenterPoint;
		} else if (key.equalsIgnoreCase("index")) {
			// Gives the 1-based position among the parent's children; the parent must be an
			// AbstractScriptDataClass.
			return (double) (((AbstractScriptDataClass) getTreeParent()).indexOf(this) + 1);
		} else if (key.equalsIgnoreCase("area")) {
			return (double) getArea();
		} else if (key.equalsIgnoreCase("d1")) {
			return identifiedObject.getD1();
		} else if (key.equalsIgnoreCase("d2")) {
			return identifiedObject.getD2();
		} else if (key.equalsIgnoreCase("width")) {
			return (double) identifiedObject.getWidth();
		} else if (key.equalsIgnoreCase("height")) {
			return (double) identifiedObject.getHeight();
		} else if (key.equalsIgnoreCase("roundness")) {
			return identifiedObject.getRoundness();
		} else if (key.equalsIgnoreCase("orientation")) {
			return identifiedObject.getOrientation();
		} else if (key.equalsIgnoreCase("radius")) {
			return identifiedObject.getRadius();
		} else if (key.equalsIgnoreCase("regularity")) {
			return identifiedObject.getRegularity();
		} else if (key.equalsIgnoreCase("areadivcirc")) {
			return identifiedObject.getAreadivcirc();
		} else if (key.equalsIgnoreCase("ssx")) {
			return identifiedObject.getSsx();
		} else if (key.equalsIgnoreCase("touchborder")) {
			return identifiedObject.isTouchborder() ? 1.0 : 0.0;
		} else if (key.equalsIgnoreCase("centerpoint")) {
			return identifiedObject.getCenterPoint();
		}
		return super.get(key);
	}

	public int getArea() {
		// Once indexes exist, the area is the index count rather than the object's own area.
		if (interactionArray != null)
			return interactionArray.length;
		return identifiedObject.getArea();
	}

	@Override
	public ExtClassLoader.LicenseLibrary getLibrary() {
		return ExtClassLoader.LicenseLibrary.IMAGE;
	}

	@Override
	public ImageIcon getIcon(byte kind) {
		return objectIcon;
	}

	public int getId() {
		return identifiedObject.getId();
	}

	@Override
	public String getInformation() {
		// The parent must be an IdentifiedObjectListWithSummary, because it formats the area and
		// the distances.
		IdentifiedObjectListWithSummary parent = (IdentifiedObjectListWithSummary) getTreeParent();
		StringBuilder ret = new StringBuilder(500);
		ret.append("<HTML><BODY><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
		ret.append("<TR><TD><B>Object:</B</TD><TD>");
		ret.append("<TR><TD>Area:</TD><TD>").append(parent.getArea(getArea())).append("</TD></TR>");
		Pixel center = identifiedObject.getCenterPoint2();
		ret.append("<TR><TD>Center point:</TD><TD>").append(center.x + ", " + center.y).append("</TD></TR>");
		ret.append("<TR><TD>D1:</TD><TD>").append(parent.getDistance(identifiedObject.getD1())).append("</TD></TR>");
		ret.append("<TR><TD>D2:</TD><TD>").append(parent.getDistance(identifiedObject.getD2())).append("</TD></TR>");
		ret.append("<TR><TD>Circumference:</TD><TD>").append(parent.getDistance(identifiedObject.getCircumference())).append("</TD></TR>");
		// Regularity and roundness are shown as percentages.
		ret.append("<TR><TD>Regularity:</TD><TD>").append(NiceDataFormat.toPercent(identifiedObject.getRegularity())).append("</TD></TR>");
		ret.append("<TR><TD>Roundness:</TD><TD>").append(NiceDataFormat.toPercent(identifiedObject.getRoundness())).append("</TD></TR>");
		ret.append("<TR><TD>Orientation:</TD><TD>").append(NiceDataFormat.toString(identifiedObject.getOrientation(), 3)).append(" degrees</TD></TR>");
		ret.append("</BODY></HTML>");
		return ret.toString();
	}

	public int[] getInteractionArray() {
		return interactionArray;
	}

	public int getInteractionCenterPoint() {
		return interactionCenterPoint;
	}

	public int getInteractionSize() {
		return interactionSize;
	}

	@Override
	public byte getNodeType() {
		return 5;
	}

	@Override
	public byte getTreeType() {
		return 10;
	}

	@Override
	public void prepareInteraction() {
		// Marks each of the object's indexes in the project's interaction array, sized by
		// interactionSize. Nothing happens while the indexes are null.
		if (interactionArray != null) {
			InteractionArray array = getProject_GUI().getInteractionArray(getCase(), 1, interactionSize, 0);
			for (int value : interactionArray)
				array.set(value);
		}
	}

	public void setClassification(InnerColumnClass column, short cl) {
		// Writes class cl into the column at every index of this object; nothing is written while
		// the indexes are null.
		if (interactionArray != null) {
			for (int value : interactionArray)
				column.setValueShort(value, cl);
		}
	}

	public void setInteractionArray(int[] indexArray) {
		this.interactionArray = indexArray;
		// The maximum is recomputed from zero, so an empty array, or one with only negative
		// values, leaves interactionSize at 0. A null array throws NullPointerException.
		interactionSize = 0;
		for (int i : indexArray)
			if (interactionSize < i)
				interactionSize = i;
	}

	@Override
	public void setInteractionFlag(byte flag) {
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		// Drops the pixel data and index arrays; objectImage stays cached.
		identifiedObject.cleanUp();
		interactionArray = null;
		spec_mean = null;
	}

	@Override
	protected void ClearDataLocal() throws IOException {
	}

	@Override
	protected void LoadDataLocal(RandomInputStream in) throws IOException {
	}

	@Override
	protected void SaveDataLocal(RandomOutputStream out) throws IOException {
	}

	@Override
	protected void SavePropertyLocal(RandomOutputStream out) throws IOException {
		// Keys and types must match those read in the stream constructor, or loading breaks.
		out.writePropertyInt("id", identifiedObject.getId());
		out.writePropertyInt("min", identifiedObject.getMin());
		out.writePropertyInt("max", identifiedObject.getMax());
		out.writePropertyInt("width", identifiedObject.getWidth());
		out.writePropertyInt("height", identifiedObject.getHeight());
		out.writePropertyDouble("d1", identifiedObject.getD1());
		out.writePropertyDouble("d2", identifiedObject.getD2());
		out.writePropertyInt("circumference", identifiedObject.getCircumference());
		out.writePropertyDouble("regularity", identifiedObject.getRegularity());
		out.writePropertyDouble("roundness", identifiedObject.getRoundness());
		out.writePropertyDouble("orientation", identifiedObject.getOrientation());
		out.writePropertyDouble("radius", identifiedObject.getRadius());
		out.writePropertyIntArray("iarray", interactionArray);
		out.writePropertyInt("icp", interactionCenterPoint);
		out.writePropertyInt("isize", interactionSize);
		out.writePropertyDouble("ssx", identifiedObject.getSsx());
		out.writePropertyDouble("areadivcirc", identifiedObject.getAreadivcirc());
		out.writePropertyBoolean("tb", identifiedObject.isTouchborder());
		List<Pixel> pList = identifiedObject.getPointList();
		// The pixels are stored as an n × 2 array of x,y pairs.
		int[][] parray = new int[pList.size()][2];
		for (int n = 0; n < pList.size(); n++) {
			Pixel p = pList.get(n);
			parray[n][0] = p.x;
			parray[n][1] = p.y;
		}
		out.writePropertyIntArray("parray", parray);
	}

	public BufferedImage getObjectImage() {
		// The image is built once and not rebuilt if the object changes later.
		if (objectImage == null) {
			objectImage = identifiedObject.createObjectImage();
		}
		return objectImage;
	}

	/**
	 * Finds components one by one. Scores start as the mean of the first two columns, so m needs
	 * at least two columns. Each iteration sets the loadings to mᵀ·scores scaled to unit length,
	 * then the scores to m·loadings. It stops at the convergence limit or after NITMAX iterations.
	 * m is changed in place, and the result holds the score vectors and then the loading vectors.
	 */
	private DenseVector[][] createPCA(DenseMatrix m, int components) {
		// Principal components by NIPALS iteration; each found component is deflated from the matrix
		DenseVector[] vvec = new DenseVector[components];
		DenseVector[] wvec = new DenseVector[components];
		for (int i = 0; i < components; i++) {
			int rowCount = m.numRows();
			DenseVector vold, vnew;
			vvec[i] = vnew = new DenseVector(rowCount);
			for (int rr = 0; rr < rowCount; rr++) {
				vnew.set(rr, (m.get(rr, 0) + m.get(rr, 1)) / 2.0);
			}
			vold = new DenseVector(rowCount);
			DenseVector wold;
			wvec[i] = wold = new DenseVector(m.numColumns());
			// Starting value is above CONVCRITSQ so that the loop runs at least once.
			double vdOuter = 42.0;
			int nit = 0;
			while (nit < NITMAX && vdOuter > CONVCRITSQ) {
				DenseVector sw;
				// Swapping lets vold hold the previous scores while vnew's buffer is reused for
				// the new product.
				sw = vold;
				vold = vnew;
				vnew = sw; // swap pointers
				MatrixExtensions.transMult(wold, m, vold);
				wold.scale(1.0 / wold.norm(Vector.Norm.Two));
				MatrixExtensions.mult(vnew, m, wold);
				double vd2 = 0;
				double[] vold_d = vold.getData();
				double[] vnew_d = vnew.getData();
				// calculate v_new "norm = T'*T" and "residual"
				double tt = 0.0;
				double residual = 0.0;
				for (int rr = 0; rr < rowCount; rr++) {
					tt += vnew_d[rr] * vnew_d[rr];
					double vdd = vnew_d[rr] - vold_d[rr];
					residual += vdd * vdd;
				}
				vd2 = residual;
				nit++;
				// A residual of 1e-14 with tt 1 gives 1e-14, which is at or below CONVCRITSQ, so
				// the iteration stops.
				vdOuter = vd2 / tt;
			}
			// Deflation: subtracting scores × loadingsᵀ leaves only the residual for the next
			// component.
			for (int rr = 0; rr < m.numRows(); rr++) {
				for (int cc = 0; cc < m.numColumns(); cc++) {
					m.set(rr, cc, m.get(rr, cc) - vnew.get(rr) * wold.get(cc));
				}
			}
		}
		return new DenseVector[][] { vvec, wvec };
	}

	// Averages the object's selected rows into one mean spectrum per level
	public boolean createDataValues(DataSet dataSet, int levels, double selectionThreshold, int mode, double fraction) {
		AbstractDataMatrix data = dataSet.getOriginalMatrix();
		// Only rows whose primary boolean observation column is true are used; the method returns
		// false when none are.
		InnerColumnBoolean row = (InnerColumnBoolean) dataSet.getObsDataInfo().getPrimaryColumnByType(1);
		int nc = data.getK();
		double[] minmax = new double[nc];
		int[] minmaxc = new int[nc];
		boolean hasMissingValues = data.hasMissing();
		// Sorts the object's own indexes in place; they stay in ascending order after this call.
		Arrays.sort(interactionArray);
		int[] realOrigRef = data.getNrefOrig(interactionArray, null);
		int nr = realOrigRef.length;
		int useRows = 0;
		for (int n = 0; n < nr; n++) {
			if (row.getValueBool(realOrigRef[n])) {
				useRows++;
			}
		}
		if (useRows == 0) {
			return false;
		}

		// originalMatrix holds the raw values with NaN where values are missing. normalizedMatrix
		// holds each row scaled to mean 0 and sample sd 1.
		DenseMatrix originalMatrix = new DenseMatrix(useRows, nc);
		DenseMatrix normalizedMatrix = new DenseMatrix(useRows, nc);
		int outIndex = 0;
		for (int r = 0; r < nr; r++) {
			final int m = realOrigRef[r];
			if (row.getValueBool(m)) {
				double mean = 0.0;
				int present = 0;
				for (int c = 0; c < nc; c++) {
					if (hasMissingValues && data.isMissing(m, c)) {
						originalMatrix.set(outIndex, c, Double.NaN);
						continue;
					}
					double v = data.getValue(m, c);
					originalMatrix.set(outIndex, c, v);
					mean += v;
					present++;
				}
				// Missing cells are skipped and the row mean is taken over the present cells only.
				if (present > 0)
					mean /= present;
				double sum2 = 0.0;
				for (int c = 0; c < nc; c++) {
					double v = mean - originalMatrix.get(outIndex, c);
					if (Double.isNaN(v))
						continue;
					sum2 += v * v;
				}
				// Row 1, 2, 3 gives mean 2, sum2 2 and sd sqrt(2/2) = 1, so it normalizes to -1,
				// 0, 1. A row with zero sd stays all zeros and adds nothing to the column means.
				double sd = present > 1 ? Math.sqrt(sum2 / (present - 1)) : 0.0;
				if (sd != 0.0) {
					for (int c = 0; c < nc; c++) {
						double v = (originalMatrix.get(outIndex, c) - mean) / sd;
						if (Double.isNaN(v))
							continue;
						normalizedMatrix.set(outIndex, c, v);
						minmax[c] += v;
						minmaxc[c]++;
					}
				}
				outIndex++;
			}
		}
		// minmax ends as the mean normalized value of each column over the rows that contributed.
		for (int c = 0; c < nc; c++) {
			if (minmaxc[c] > 0)
				minmax[c] /= minmaxc[c];
		}

		List<IndexValue> indexes = null;
		// Rows are ordered only when the threshold is below 1. Column-centering and createPCA both
		// change normalizedMatrix in place, and the rows are sorted by ascending score.
		if (selectionThreshold < 1.0) {
			DenseMatrix matrix = normalizedMatrix;
			for (int r = 0; r < useRows; r++) {
				for (int c = 0; c < nc; c++) {
					matrix.set(r, c, matrix.get(r, c) - minmax[c]);
				}
			}
			DenseVector[][] pcaResult = createPCA(matrix, 1);
			DenseVector[] vArray = pcaResult[0];

			// Sort row indexes by their score on the first component
			indexes = new ArrayList<>(useRows);
			for (int r = 0; r < useRows; r++) {
				IndexValue iv = new IndexValue(r, vArray[0].get(r));
				indexes.add(iv);
			}

			Collections.sort(indexes, (o1, o2) -> Double.compare(o1.value, o2.value));
		}

		// With useRows 100, threshold 0.8 and 4 levels, rows is 80, levelStart is (0.2 / 2) × 80 =
		// 8 and fill is 20.0. The levels then start at 8, 28, 48 and 68.
		int rows = (int) Math.max(1, selectionThreshold * useRows);
		int levelStart = (int) (((1.0 - selectionThreshold) / 2.0) * rows);
		double fill = rows / (double) levels;
		double rfactor = fill;
		int rdata[][] = null;

		// Each level averages just the one row at its step position.
		if (mode == DataSetGroup.TYPE_MEDIAN) {
			rfactor = 1; // Always 1
		} else {
			if (mode == DataSetGroup.TYPE_RANDOM) {
				// rfactor is rows × fraction truncated: with 80 rows and fraction 0.25, each level
				// draws 20 distinct positions.
				rfactor = (int) (rows * fraction); // This many in random
				rdata = new int[levels][(int) rfactor];
				// Random indexes per level, reproducible by the fixed seed
				Random r = new Random(0); // Constant seed...
				for (int j = 0; j < levels; j++) {
					// Draw without replacement from all row positions
					List<Integer> totalList = new LinkedList<>();
					for (int t2 = 0; t2 < rows; t2++) {
						totalList.add(t2);
					}
					for (int t = 0; t < rfactor; t++) {
						int index = totalList.remove(r.nextInt(totalList.size()));
						rdata[j][t] = index;
					}
				}
				// Levels do not step forward in random mode
				fill = 0;
			}
		}

		spec_mean = new double[levels][nc];
		int step = levelStart; // Step from start to first used row
		for (int j = 0; j < levels; j++) {
			int[] count = new int[nc];
			for (int i = 0; i < rfactor; i++) {
				int use = step + i;
				if (rdata != null) {
					// Random on top of the step above
					use = step + rdata[j][i];
				}
				// Maps a sorted position to its row in originalMatrix; without PCA, positions
				// index the selected rows directly.
				if (indexes != null) {
					use = indexes.get(use).index;
				}
				for (int c = 0; c < nc; c++) {
					// Raw values are averaged, not normalized ones; a column with no values in a
					// level stays 0.
					double v = originalMatrix.get(use, c);
					if (Double.isNaN(v))
						continue;
					spec_mean[j][c] += v;
					count[c]++;
				}
			}
			for (int c = 0; c < nc; c++) {
				// The sum is divided by the number of values actually added for the column.
				if (count[c] > 0)
					spec_mean[j][c] /= count[c];
			}
			// Advance to the start of the next level
			step += fill;
		}
		return true;
	}

	/**
	 * Returns the wrapped object itself, so changes made through it affect this node.
	 */
	public IdentifiedObject getIdentifiedObject() {
		return identifiedObject;
	}
}
