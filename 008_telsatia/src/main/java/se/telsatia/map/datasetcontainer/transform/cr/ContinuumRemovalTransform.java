/*
 * Divides each row of X by its upper convex hull, so that points lying on the hull become 1.
 * Columns from leftOffset up to K - rightOffset are turned into points, ConvexHull.compute returns
 * the hull vertices in column order, and each pair of neighbouring vertices defines a line that
 * divides the columns between them. The two offsets are persisted as lo and ro, exposed to scripts
 * as leftoffset and rightoffset, and copied when the transform is cloned.
 */
package se.telsatia.map.datasetcontainer.transform.cr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import no.uib.cipr.matrix.Matrix;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.Threader;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransform;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.datasetcontainer.transform.cr.ConvexHull.Point;
import se.telsatia.map.main.script.ScriptHelper;

/**
 * A transformation that performs continuum removal by dividing each row by its
 * upper convex hull.
 */
public class ContinuumRemovalTransform extends AbstractDataTransform {
	public static final String Name = "Continuum removal";

	public ContinuumRemovalTransform(AbstractDataInfo inf, boolean extraKF) {
		super(inf, extraKF);
	}

	public ContinuumRemovalTransform(RandomInputStream input, MapProperty mapProperty) throws IOException {
		super(input, mapProperty);
		leftOffset = mapProperty.getPropertyInt("lo", 0);
		rightOffset = mapProperty.getPropertyInt("ro", 0);
	}

	public ContinuumRemovalTransform(Transformations parent, AbstractDataTransform toClone) {
		super(parent, toClone);
		// toClone must be a ContinuumRemovalTransform; any other type fails this cast.
		ContinuumRemovalTransform crt = (ContinuumRemovalTransform) toClone;
		leftOffset = crt.leftOffset;
		rightOffset = crt.rightOffset;
	}

	/**
	 * These are the counts of columns left out of the hull at the start and at the end of each
	 * row; both default to 0.
	 */
	private int leftOffset;
	private int rightOffset;

	@Override
	public void SaveProperty(RandomOutputStream output) throws IOException {
		super.SaveProperty(output);
		// The keys lo and ro match the ones read back by the stream constructor.
		output.writePropertyInt("lo", leftOffset);
		output.writePropertyInt("ro", rightOffset);
	}

	@Override
	public boolean appliesToY() {
		return false;
	}

	@Override
	public void setExtraArgument(Properties prop) {
		// Only keys that are present overwrite an offset, so a partial property set keeps the
		// other value.
		if (ScriptHelper.hasKey(prop, "leftoffset")) {
			leftOffset = ScriptHelper.getPropertyInt(prop, "leftoffset");
		}
		if (ScriptHelper.hasKey(prop, "rightoffset")) {
			rightOffset = ScriptHelper.getPropertyInt(prop, "rightoffset");
		}
	}

	@Override
	public Properties getProperties() {
		Properties prop = new Properties();
		prop.put("leftoffset", String.valueOf(leftOffset));
		prop.put("rightoffset", String.valueOf(rightOffset));
		return prop;
	}

	@Override
	public AbstractDataMatrix applyTransformationLocal(AbstractDataMatrix input, Matrix X,
			ProgressManager pmanager) throws Exception {
		final int K = input.getK();
		final int N = input.getN();

		// The hull pass runs only when the input has neither missing nor user-defined values;
		// otherwise every worker throws.
		final boolean processUndefined = !input.hasMissing() && !hasUserdefinedValues();

		Threader tr = new Threader(1) {
			@Override
			protected void doOp(boolean doAll, int sn, int en) {

				// Missing and user defined values are not handled
				if (processUndefined) {
					for (int n = sn; n < en; n++) {
						// Column to - 1 is written after the loop whatever the hull is, so the
						// range from leftOffset to to must hold at least one column.
						int to = K - rightOffset;
						ArrayList<Point> p = new ArrayList<>();
						for (int k = leftOffset; k < to; k++) {
							// Values are narrowed to float for the hull and for the line
							// arithmetic.
							p.add(new Point(k, (float) X.get(n, k)));
						}

						List<Point> convexHull = ConvexHull.compute(p);
						for (int i = 1; i < convexHull.size(); i++) {
							Point p1 = convexHull.get(i - 1);
							Point p2 = convexHull.get(i);

							int p1X = p1.X;
							int p2X = p2.X;
							float p1Y = p1.Y;
							float p2Y = p2.Y;

							// For a row 2, 1, 2 with no offsets the hull is (0,2),(2,2), which
							// gives slope 0 and intercept 2, so columns 0 and 1 become 1 and 0.5.
							float k = (p2Y - p1Y) / (p2X - p1X);
							float m = p1Y - k * p1X;

							// Segments are half-open, so a shared vertex is divided once, by the
							// segment that starts at it.
							for (int x = p1X; x < p2X; x++) {
								float y = k * x + m;
								if (y == 0) {
									// Set 1 if convex hull is 0
									X.set(n, x, 1);
								} else {
									X.set(n, x, X.get(n, x) / y);
								}
							}

						}
						// For column-ordered points the hull ends at the last column in range, and
						// that column is set to 1 here.
						X.set(n, to - 1, 1);
						if (pmanager != null) {
							// Progress advances by K per row even when the offsets shorten the
							// range.
							pmanager.incStep(K);
						}
					}
				} else {
					throw new RuntimeException("Not yet implemented for missing values");
				}
			}
		};
		tr.execute(N);

		return input;
	}

	@Override
	public void cleanUpChild() {
		super.cleanUpChild();
	}

	@Override
	public AbstractTransform<Boolean> cloneThis(Transformations parent) {
		return new ContinuumRemovalTransform(parent, this);
	}

	@Override
	public String getName() {
		return Name;
	}

	@Override
	public int getDefaultPriority() {
		return 195;
	}

	public int getLeftOffset() {
		return leftOffset;
	}

	public int getRightOffset() {
		return rightOffset;
	}

	@Override
	public String getShortName() {
		return "ContinuumRemoval";
	}

	@Override
	public AbstractTransform.Type getTransformationType() {
		return AbstractTransform.Type.localUpdate;
	}

	@Override
	public byte getTreeType() {

		return 15;
	}

	@Override
	public double transformValue(AbstractDataMatrix input, int n, int origN, int nIndex, int k, double val) {
		if (isIncluded(k)) {
		}
		return val;
	}

	@Override
	protected byte changeEffects() {
		return 2;
	}

	@Override
	protected String getWorkflowName() {
		return "ContinuumRemoval";
	}
}
