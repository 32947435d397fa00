/*
 * Computes, stores and persists a model's per-output display values (min, max, mean and scale for
 * each output variable), plus a color and a background flag per class. The getters fill any array
 * that is still null by calling updateOutput. For a model named "pca", updateOutput reads the rows
 * of matrix "t". For other models it reads the Y columns of dataset matrices 2 and 3, then assigns
 * colors from the model's class settings. The stream constructor reads the same property keys that
 * SavePropertyLocal writes, so the two must change together. cleanUpChild drops every array and
 * the model reference.
 */
package se.telsatia.map.model.output;

import java.awt.Color;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.DataTreeClass;
import se.telsatia.map.datasetcontainer.classes.ClassSettings;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;

public class OutputClass extends DataTreeClass {

	private AbstractModel model;
	/**
	 * The four value arrays share one index per output variable. They stay null until updateOutput
	 * or the stream constructor fills them, and the lazy getters rely on that null.
	 */
	private double[] yminvalue = null;
	private double[] ymaxvalue = null;
	private double[] ymeanvalue = null;
	private double[] yscale = null;
	/**
	 * RGB ints, one per class. When the model's isUseDcrit is true, this array is one entry longer
	 * than the value arrays and its last entry is red.
	 */
	private int[] color = null;
	private boolean[] background = null;

	/**
	 * Kept, exposed and saved, but no computation in this class reads these two values.
	 */
	private String namedmodx = "No class";
	private int colordmodx = java.awt.Color.red.getRGB();

	public OutputClass(AbstractModel model, String name) {
		super("Output");
		this.model = model;
		setName(name);
	}

	public OutputClass(RandomInputStream input, MapProperty pro) throws IOException {
		super(input, pro);

		model = (AbstractModel) pro.resolveNodeFromName(input, "model");
		yminvalue = pro.getPropertyDoubleArray("yminvalue");
		ymaxvalue = pro.getPropertyDoubleArray("ymaxvalue");
		ymeanvalue = pro.getPropertyDoubleArray("ymeanvalue");
		yscale = pro.getPropertyDoubleArray("yscale");
		// Colors and background flags default to null when the stream lacks them, so the first
		// getColor or isBackground call recomputes them.
		color = pro.getPropertyIntArray("color", null);
		background = pro.getPropertyBooleanArray("bg", null);

		namedmodx = pro.getPropertyStringUTF("namedmodx", namedmodx);
		colordmodx = pro.getPropertyInt("colordmodx", colordmodx);
	}

	/**
	 * If updateOutput still leaves color null (no dataset, no "c" matrix or no class name), this
	 * returns null. k is not range-checked.
	 */
	public Color getColor(int k) {
		if (color == null) {
			updateOutput();
		}

		if (color != null) {
			return new Color(color[k]);
		}

		return null;
	}

	public int getColordmodx() {
		return colordmodx;
	}

	public AbstractModel getModel() {
		return model;
	}

	public String getNamedmodx() {
		return namedmodx;
	}

	@Override
	public byte getNodeType() {
		return 0;
	}

	@Override
	public byte getTreeType() {
		return 8;
	}

	public double[] getYmax() {
		if (ymaxvalue == null) {
			updateOutput();
		}

		return ymaxvalue;
	}

	/**
	 * Linear search over the model's variable names. An unknown name yields index 0, so the caller
	 * gets the first variable's value.
	 */
	private int getIndex(String variable_name) {
		String[] names = model.getVariableArray();
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(variable_name)) {
				return i;
			}
		}
		return 0;
	}

	public Double getYmax(String variable) {
		return getYmax(getIndex(variable), null);
	}

	/**
	 * Returns null only when updateOutput leaves ymaxvalue null, for example when the model has no
	 * dataset.
	 */
	public Double getYmax(int k, Properties pro) {
		if (ymaxvalue == null) {
			updateOutput();
		}

		if (ymaxvalue != null) {
			return ymaxvalue[k];
		}

		return null;
	}

	public double[] getYmeanValue() {
		if (ymeanvalue == null) {
			updateOutput();
		}

		return ymeanvalue;
	}

	public Double getYmin(String variable) {
		return getYmin(getIndex(variable), null);
	}

	public double[] getYmin() {
		if (yminvalue == null) {
			updateOutput();
		}

		return yminvalue;
	}

	public Double getYmin(int k, Properties pro) {
		if (yminvalue == null) {
			updateOutput();
		}

		if (yminvalue != null) {
			return yminvalue[k];
		}

		return null;
	}

	public double[] getYscale() {
		if (yscale == null) {
			updateOutput();
		}

		return yscale;
	}

	public boolean hasColor() {
		// Only for a "pls-da" model without colors: it generates one PerfectSpread color per
		// column of "c" instead of calling updateOutput. For any other model it just reports
		// whether colors exist.
		if (color == null && model != null && model.getModelName().equalsIgnoreCase("pls-da")) {
			ModelMatrix c = (ModelMatrix) model.getMatrixByName("c");

			if (c != null) {
				this.color = new int[c.getK()];

				for (int i = 0; i < color.length; i++) {
					Color col = PerfectSpread.generateColor(i);
					this.color[i] = col.getRGB();
				}
			}
		}

		return color != null;
	}

	/**
	 * Defaults to true when no flags can be computed.
	 */
	public boolean isBackground(int colnr) {
		if (background == null) {
			updateOutput();
		}

		if (background != null) {
			return background[colnr];
		}

		return true;
	}

	public void setBackground(int colnr, boolean show) {
		// When colors exist but flags don't, the flags are allocated all false. Example: with 3
		// colors, setBackground(1, true) gives [false, true, false]. Otherwise updateOutput sets
		// every flag true before this column is written.
		if (background == null) {
			if (color != null) {
				background = new boolean[color.length];
			} else {
				updateOutput();
			}
		}

		if (background != null) {
			background[colnr] = show;
		}
	}

	/**
	 * Requires color to be allocated already, through getColor, hasColor or updateOutput. Unlike
	 * the getters, this method does not fill it lazily.
	 */
	public void setColor(int k, Color color) {

		this.color[k] = color.getRGB();
	}

	public void setColordmodx(int color2) {
		colordmodx = color2;

	}

	public void setNamedmodx(String named) {
		namedmodx = named;

	}

	public void updateOutput() {
		updateOutput(true);
	}

	/**
	 * With reset false, existing values are kept and only resized when the column count changes.
	 * The "pca" branch ignores reset and always recomputes. Nothing changes when the model has no
	 * dataset.
	 */
	public void updateOutput(boolean reset) {
		DataSet dataset = model.getDataSet();
		if (dataset != null) {
			if (model.getModelName().equalsIgnoreCase("pca")) {
				int nrows = model.getComponentsInt();

				yminvalue = new double[nrows];
				ymaxvalue = new double[nrows];
				ymeanvalue = new double[nrows];
				yscale = new double[nrows];

				// The sentinels make the first real value replace them. A row whose values are all
				// missing keeps Integer.MAX_VALUE as min and -Integer.MAX_VALUE as max.
				Arrays.fill(yminvalue, Integer.MAX_VALUE);
				Arrays.fill(ymaxvalue, -Integer.MAX_VALUE);
				Arrays.fill(ymeanvalue, 0);
				Arrays.fill(yscale, 0.1);

				ModelMatrix matrix = (ModelMatrix) model.getMatrixByName("t");
				boolean hasmissing = matrix.hasMissing();

				// Rows of "t" are indexed by component count, so "t" must have at least
				// getComponentsInt() rows. ymeanvalue holds a running sum until it is divided by
				// the column count below.
				for (int i = 0; i < nrows; i++)
					for (int j = 0; j < matrix.getK(); j++) {
						if (hasmissing && matrix.isMissing(i, j)) {
							continue;
						}

						double v = matrix.getValue(i, j);

						if (yminvalue[i] > v) {
							yminvalue[i] = v;
						}

						if (ymaxvalue[i] < v) {
							ymaxvalue[i] = v;
						}

						ymeanvalue[i] += v;
					}

				// Missing cells still count toward the column count, as in the other branch.
				int count = matrix.getK();
				// When "t" has no columns, the means stay 0 instead of being divided by zero.
				if (count > 0) {
					for (int i = 0; i < nrows; i++) {
						ymeanvalue[i] = ymeanvalue[i] / count;
					}
				}
			} else {
				// The columns of "c" define how many outputs exist. Without "c", the arrays are
				// left untouched.
				ModelMatrix matrix = (ModelMatrix) model.getMatrixByName("c");
				if (matrix == null) {
					return;
				}

				int[] yindx = model.getYindx();

				int nrows = matrix.getK();

				if (yminvalue == null || reset) {
					yminvalue = new double[nrows];
					ymaxvalue = new double[nrows];
					ymeanvalue = new double[nrows];
					yscale = new double[nrows];

					Arrays.fill(yminvalue, Integer.MAX_VALUE);
					Arrays.fill(ymaxvalue, -Integer.MAX_VALUE);
					Arrays.fill(ymeanvalue, 0);
					Arrays.fill(yscale, 0.1);

					if (nrows > 0) {
						int count = calcMinMax(dataset.getMatrix(2), yindx);
						AbstractDataMatrix ytest = dataset.getMatrix(3);
						if (ytest != null) {
							count += calcMinMax(ytest, yindx);
						}

						// count is the row count of matrix 2 plus that of matrix 3, with missing
						// cells included. Example: 10 training rows and 5 test rows give count 15,
						// and each mean is its sum divided by 15.
						for (int i = 0; i < nrows; i++) {
							ymeanvalue[i] = ymeanvalue[i] / count;
						}
					}
				} else {
					// Returning here also skips the color and background assignment below.
					if (yminvalue.length == nrows) // already up to date
					{
						return;
					}

					// Keeps the first min(old, new) entries. Any added entries start at 0, not at
					// the sentinels. Example: growing from 2 to 3 leaves min, max, mean and scale
					// of entry 2 all at 0.
					double[] nymin = new double[nrows];
					double[] nymax = new double[nrows];
					double[] nymean = new double[nrows];
					double[] nyscale = new double[nrows];

					System.arraycopy(yminvalue, 0, nymin, 0, Math.min(yminvalue.length, nymin.length));
					System.arraycopy(ymaxvalue, 0, nymax, 0, Math.min(ymaxvalue.length, nymax.length));
					System.arraycopy(ymeanvalue, 0, nymean, 0, Math.min(ymeanvalue.length, nymean.length));
					System.arraycopy(yscale, 0, nyscale, 0, Math.min(yscale.length, nyscale.length));

					yminvalue = nymin;
					ymaxvalue = nymax;
					ymeanvalue = nymean;
					yscale = nyscale;

				}

				String classname = model.getClassName();
				if (classname != null) {
					ClassTypes classType = model.getClassTypesByName(classname);
					// One extra slot when isUseDcrit is true, colored red below.
					int nrclasses = nrows + (model.isUseDcrit() ? 1 : 0);
					color = new int[nrclasses];
					background = new boolean[nrclasses];

					for (int i = 0; i < nrows; i++) {
						String name = matrix.getColumnDescription(i, 0);

						// The class name comes from the column description. Text up to ": " is
						// dropped, then the last dot suffix. Example: "Y: ClassA.1" becomes
						// "ClassA.1", then "ClassA". A colon at position 0 is not stripped.
						if (name.indexOf(":") > 0) {
							name = name.substring(name.indexOf(":") + 2);
						}

						if (name.lastIndexOf(".") > 0) {
							name = name.substring(0, name.lastIndexOf("."));
						}

						ClassSettings settings = null;
						if (classType != null) {
							settings = classType.getClassSettingsByName(name);
						}

						// Columns with no matching ClassSettings keep color 0, which new Color(0)
						// turns into black.
						if (settings != null) {
							color[i] = settings.getColor().getRGB();
						}

						background[i] = true;
					}

					if (model.isUseDcrit()) {
						color[nrows] = java.awt.Color.red.getRGB();
						background[nrows] = true;
					}

				}
			}
		}

	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		yminvalue = null;
		ymaxvalue = null;
		ymeanvalue = null;
		yscale = null;
		color = null;
		background = null;
		model = null;
	}

	@Override
	protected void SavePropertyLocal(RandomOutputStream output) throws IOException {
		// Keys must match the stream constructor. Background is stored under "bg".
		output.writePropertyNode("model", model);
		output.writePropertyDoubleArray("yminvalue", yminvalue);
		output.writePropertyDoubleArray("ymaxvalue", ymaxvalue);
		output.writePropertyDoubleArray("ymeanvalue", ymeanvalue);
		output.writePropertyDoubleArray("yscale", yscale);
		output.writePropertyIntArray("color", color);
		output.writePropertyBooleanArray("bg", background);
		output.writePropertyStringUTF("namedmodx", namedmodx);
		output.writePropertyInt("colordmodx", colordmodx);
	}

	/**
	 * In yindx, entries of 0 or less skip that data column. Any other entry maps data column j to
	 * output index j - yindx[j]. Example: yindx[5] = 2 writes into output index 3. The result k
	 * must lie within the arrays. The return value is the row count, including rows with missing
	 * cells, and it feeds the mean divisor.
	 */
	private int calcMinMax(AbstractDataMatrix ymatrix, int[] yindx) {
		boolean hasmissing = ymatrix.hasMissing();
		for (int j = 0; j < ymatrix.getK(); j++) {
			if (yindx != null && yindx[j] <= 0) {
				continue;
			}

			int k = j;
			if (yindx != null) {
				k -= yindx[j];
			}

			for (int i = 0; i < ymatrix.getN(); i++) {
				if (hasmissing && ymatrix.isMissing(i, j)) {
					continue;
				}

				double v = ymatrix.getValue(i, j);

				if (yminvalue[k] > v) {
					yminvalue[k] = v;
				}

				if (ymaxvalue[k] < v) {
					ymaxvalue[k] = v;
				}

				ymeanvalue[k] += v;
			}
		}

		return ymatrix.getN();
	}

}
