/*
 * Computes log(x + C) for the included columns, using the natural log multiplied by 1/ln 10 when
 * base 10 is on; any sum of zero or less yields 0. In update mode, applyTransformationLocal
 * rewrites the source in parallel over column ranges, and reverseTransformationLocal exponentiates
 * the values back. In add mode, getValue computes new columns on demand, mapping the k-th derived
 * column to the k-th included source column. Settings come from the constructors, the saved
 * properties, script properties in setExtraArgument, or the Swing panel, whose field and radio
 * buttons update the fields and fire data-info events. createSourceMatrix sets size and
 * sourceMatrix, which the getters need.
 */
package se.telsatia.map.datasetcontainer.transform.logarithm;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import no.uib.cipr.matrix.Matrix;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.Threader;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoEvent;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransform;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.main.script.ScriptHelper;

public class Logarithm extends AbstractDataTransform {
	/**
	 * Shared with LogarithmInfo.toString, so both show the same name.
	 */
	public static final String Name = "Logarithm";
	private AbstractDataMatrix sourceMatrix;
	private int size;
	private final JTextField constantField = new JTextField();
	/**
	 * Multiplying a natural log by this gives base 10, e.g. ln(100) = 4.605 times 0.4343 gives 2.
	 */
	private final double l10 = 1.0d / Math.log(10.0d);
	private boolean doLog10 = true;
	private double constant = 0.0d;
	private JRadioButton rbNewVar;
	private JRadioButton rbNewUp;
	private ButtonGroup bg;
	private boolean addOperation = false; // update or add
	/**
	 * Passed to setIcDefault as the default inclusion for columns.
	 */
	private boolean includeAll;

	public Logarithm(AbstractDataInfo dataInfo, boolean isObs) {
		super(dataInfo, isObs);
	}

	public Logarithm(RandomInputStream fin, MapProperty properties) throws IOException {
		super(fin, properties);
		sourceMatrix = (AbstractDataMatrix) properties.resolveNodeFromName(fin, "src");
		size = properties.getPropertyInt("rsize");
		constant = properties.getPropertyDouble("const");
		addOperation = properties.getPropertyBoolean("added", true);
		includeAll = properties.getPropertyBoolean("includeAll", false);
		doLog10 = properties.getPropertyBoolean("log10", true);
	}

	/**
	 * This form resets the options to update mode, C = 0, includeAll false and base 10 instead of
	 * copying them from other; cloneThis uses the six-argument form to keep them.
	 */
	public Logarithm(Transformations trans, Logarithm other) {
		this(trans, other, false, 0.0d, false, true);
	}

	public Logarithm(Transformations trans, Logarithm other, boolean addOperation, double constant, boolean includeAll,
			boolean doLog10) {
		super(trans, other);
		this.addOperation = addOperation;
		this.constant = constant;
		this.includeAll = includeAll;
		this.doLog10 = doLog10;
		if (other.sourceMatrix != null) {
			sourceMatrix = other.sourceMatrix;
			size = other.size;
		}
	}

	@Override
	public AbstractDataMatrix applyTransformationLocal(final AbstractDataMatrix source, final Matrix workingMatrix,
			final ProgressManager pmanager) throws Exception {
		// A null result means every column is processed, as the check on eligible2 shows.
		byte[] eligible = getIncludedData();
		int K = source.getK();
		final int N = source.getN();
		if (K <= 0 || N <= 0) {
			return source;
		}
		final byte[] eligible2 = eligible;

		// doOp handles a start..stop range of column indices out of the K given to execute; each
		// column is processed independently.
		new Threader() {
			@Override
			protected void doOp(boolean doProgress, int start, int stop) {
				for (int i = start; i < stop; i++) {
					if (eligible2 == null || eligible2[i] > 0) {
						// The missing count is read once per column, so the per-cell isMissing
						// check is skipped for columns with no missing values.
						int nMissing = source.getMissingCountForColumn(i);
						for (int j = 0; j < N; j++) {
							if (nMissing == 0 || !source.isMissing(j, i)) {
								double temp = source.getValue(j, i);
								temp = temp + constant;
								// Sums of zero or less are stored as 0, and setValue gets an extra
								// true argument there, e.g. x = -3 with C = 2 gives -1 and then 0.
								if (temp <= 0) {
									temp = 0;
									source.setValue(j, i, temp, true);
								} else {
									// E.g. x = 99 with C = 1 gives ln 100 = 4.605, which base 10
									// turns into 2.
									temp = Math.log(temp);
									if (doLog10) {
										temp *= l10;
									}
									source.setValue(j, i, temp);
								}
							}
							// Progress advances 2 per cell; skipped columns advance 2N at once, so
							// the total is the same whichever columns are included.
							if (doProgress && pmanager != null) {
								pmanager.incStep(2);
							}
						}
					} else if (doProgress && pmanager != null) {
						pmanager.incStep(2 * N);
					}
				}
			}
		}.execute(K);
		return source;
	}

	@Override
	public AbstractTransform<Boolean> cloneThis(Transformations trans) {
		return new Logarithm(trans, this, addOperation, constant, includeAll, doLog10);
	}

	@Override
	public int getColumnCount() {
		if (sourceMatrix == null) {
			return 0;
		}
		return size;
	}

	/**
	 * Scans the included columns to find the col-th one and returns "log <source description>",
	 * adding " (C = c)" when C is nonzero; it returns an empty string when col is past the
	 * included columns.
	 */
	@Override
	public String getColumnDescription(int col, int RDim) {
		int x = 0;
		int colSize = getColumnSize();
		for (int i = 0; i < colSize; i++) {
			if (isIncluded(i)) {
				if (x == col) {
					StringBuilder sb = new StringBuilder("log ").append(sourceMatrix.getColumnDescription(i, 0));
					if (constant != 0) {
						sb.append(" (C = ").append(constant).append(")");
					}
					return sb.toString();
				} else {
					x++;
				}
			}
		}
		return "";
	}

	/**
	 * Returns 0 whenever the field text does not parse, including when it is empty.
	 */
	public double getConstant() {
		if (isCorrectInput()) {
			return Double.parseDouble(constantField.getText());
		}
		return 0;
	}

	@Override
	public String getName() {
		return Name;
	}

	@Override
	public int getDefaultPriority() {
		return 125;
	}

	@Override
	public int getRowCount() {
		if (sourceMatrix == null) {
			return 0;
		}
		return sourceMatrix.getN();
	}

	@Override
	public String getShortName() {
		return "Log";
	}

	@Override
	public Type getTransformationType() {
		// The mode chooses between new columns and an in-place update of the included ones.
		return (addOperation) ? Type.localAdd : Type.localUpdate;
	}

	@Override
	public byte getTreeType() {
		return 7;
	}

	/**
	 * Same column mapping as getColumnDescription, computed on demand from the untouched source;
	 * returns 0 for sums of zero or less and for a col past the included columns.
	 */
	@Override
	public double getValue(int row, int col) {
		if (sourceMatrix == null) {
			return 0;
		}
		int x = 0;
		int colSize = getColumnSize();
		for (int i = 0; i < colSize; i++) {
			if (isIncluded(i)) {
				if (x == col) {
					double temp = sourceMatrix.getValue(row, i);
					temp = temp + constant;
					if (temp <= 0) {
						return 0;
					}
					temp = Math.log(temp);
					if (doLog10) {
						temp *= l10;
					}
					return temp;
				} else {
					x++;
				}
			}
		}
		return 0;
	}

	@Override
	public String[] getVarDescriptionArray() {
		String[] array = new String[size];
		int index = 0;
		int colSize = getColumnSize();
		// Stops once size entries are filled; if fewer columns are included now than at
		// createSourceMatrix, the remaining entries stay null.
		for (int i = 0; i < colSize && index < size; i++) {
			if (isIncluded(i)) {
				array[index] = "log " + sourceMatrix.getColumnDescription(i, 0);
				if (constant != 0) {
					array[index] += " (C = " + constant + ")";
				}
				index++;
			}
		}
		return array;
	}

	@Override
	public boolean isMissing(int row, int col) {
		if (sourceMatrix == null) {
			return false;
		}
		int x = 0;
		int colSize = getColumnSize();
		for (int i = 0; i < colSize; i++) {
			if (isIncluded(i)) {
				if (x == col) {
					// A cell counts as missing when the source cell is missing or when x + C is
					// zero or less, which matches the 0 that getValue returns there.
					return sourceMatrix.isMissing(row, i) || (sourceMatrix.getValue(row, i) + constant) <= 0;
				} else {
					x++;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isObservation() {
		return !isObs;
	}

	@Override
	public void reverseTransformationLocal(final AbstractDataMatrix source, Matrix workingMatrix, final boolean doProgress)
			throws Exception {
		// Add mode never altered the source, so there is nothing to undo.
		if (addOperation) {
			return;
		}
		final byte[] eligible = getIncludedData();
		final int K = source.getK();
		final int N = source.getN();
		if (K <= 0 || N <= 0) {
			return;
		}
		// Now run the calculation
		new Threader() {
			@Override
			protected void doOp(boolean doProgress, int start, int stop) {
				for (int i = start; i < stop; i++) {
					if (eligible != null && eligible[i] <= 0) {
						continue;
					}
					int nMissing = source.getMissingCountForColumn(i);
					for (int j = 0; j < N; j++) {
						if (nMissing != 0 && source.isMissing(j, i)) {
							continue;
						}
						double temp = source.getValue(j, i);
						// Only nonzero stored values are inverted; zeros written for non-positive
						// inputs stay as they are, so such cells do not return to their original
						// values.
						if (temp != 0) {
							if (doLog10) {
								temp /= l10;
							}
							// E.g. a stored 2 in base 10 becomes 2 / 0.4343 = 4.605, exp gives
							// 100, and subtracting C = 1 gives 99.
							temp = Math.exp(temp);
							source.setValue(j, i, temp - constant);

						}
					}
				}
			}
		}.execute(K);
	}

	@Override
	public void SaveProperty(RandomOutputStream fileOut) throws IOException {
		super.SaveProperty(fileOut);
		fileOut.writePropertyNode("src", sourceMatrix);
		fileOut.writePropertyInt("rsize", size);
		fileOut.writePropertyDouble("const", constant);
		fileOut.writePropertyBoolean("added", addOperation);
		fileOut.writePropertyBoolean("includeAll", includeAll);
		fileOut.writePropertyBoolean("log10", doLog10);
	}

	@Override
	public double scaleValue(AbstractDataMatrix dm, int row, int col, double value) {
		if (isIncluded(col)) {
			double temp = value;
			temp = temp + constant;
			if (temp <= 0) {
				return 0;
			} else {
				temp = Math.log(temp);
				if (doLog10) {
					temp *= l10;
				}
				return temp;
			}
		} else {
			return value;
		}
	}

	@Override
	public void setExtraArgument(Properties prop) {
		if (prop != null) {
			// "variable" set to "new" switches to add mode and selects the radio button if the
			// panel exists; no key switches back to update mode.
			if (ScriptHelper.hasValue(prop, "variable", "new")) {
				if (rbNewVar != null) {
					rbNewVar.setSelected(true);
				}
				addOperation = true;
			}
			if (prop.containsKey("constant")) {
				constant = ScriptHelper.getPropertyDouble(prop, "constant");
				constantField.setText(String.valueOf(constant));

			}
			if (prop.containsKey("includeAll")) {
				// Only the presence of the key matters; any value sets includeAll to true.
				includeAll = true;
			}
			if (prop.containsKey("log10")) {
				doLog10 = ScriptHelper.getPropertyBool(prop, "log10");
			}
		} else {
			// Only a null argument reaches the superclass.
			super.setExtraArgument(prop);
		}
	}

	@Override
	public double transformValue(final AbstractDataMatrix source, final int row, final int start, final int stop,
			final int col, final double value) {
		if (isIncluded(col)) {
			double temp = value;
			temp = temp + constant;
			if (temp <= 0) {
				return 0;
			} else {
				temp = Math.log(temp);
				if (doLog10) {
					temp *= l10;
				}
				return temp;
			}
		} else {
			return value;
		}
	}

	@Override
	protected byte changeEffects() {
		return 6;
	}

	@Override
	protected void createSourceMatrix(AbstractDataMatrix source) {
		// The derived column count equals the included count, e.g. 3 of 5 columns included gives
		// size 3.
		size = 0;
		int colSize = getColumnSize();
		for (int i = 0; i < colSize; i++) {
			if (isIncluded(i)) {
				size++;
			}
		}
		sourceMatrix = source;
	}

	@Override
	protected void initiateGUILocal() {
		int n = 2;
		JPanel topPanel = new JPanel(new GridBagLayout());
		this.mainPanel.add(topPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0d, 0.1d,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

		topPanel.add(new JLabel("Enter constant C ( log(X + C) )"), new GridBagConstraints(0, n++, 0, 1, 1.0d, 0.0d,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
		topPanel.add(constantField, new GridBagConstraints(0, n++, 0, 1, 0.0d, 0.0d, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
		// A zero constant shows as an empty field, which getConstant also reads as 0.
		if (constant != 0) {
			constantField.setText(Double.toString(constant));
		} else {
			constantField.setText("");
		}
		constantField.addKeyListener(new KeyListener() {

			@Override
			public void keyPressed(KeyEvent arg0) {
			}

			@Override
			public void keyReleased(KeyEvent arg0) {
				// An empty field is accepted and getConstant then returns 0, so clearing the field
				// resets C to 0.
				boolean correctInput = isCorrectInput() || constantField.getText().length() == 0;
				constantField.setForeground((correctInput) ? Color.BLACK : Color.RED);
				if (correctInput) {
					// The constant is updated before the event fires, so listeners reacting at
					// once see the new constant.
					constant = getConstant();
					dataInfo.triggerEvent(new DataInfoEvent(dataInfo, (byte) 8, Logarithm.this));
					constantField.requestFocus();
				}
			}

			@Override
			public void keyTyped(KeyEvent arg0) {
			}
		});
		// Must run before the buttons are added below, because the buttons are created there.
		initButtons();
		JPanel secondPanel = new JPanel(new GridLayout(2, 1, 5, 5));
		topPanel.add(secondPanel, new GridBagConstraints(0, n++, 0, 1, 0.0d, 0.0d, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
		secondPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Add logarithm as:"));
		secondPanel.add(rbNewUp);
		secondPanel.add(rbNewVar);
	}

	@Override
	protected void setIcDefault() {
		setIcDefault(includeAll);
	}

	private void initButtons() {
		rbNewVar = new JRadioButton("New variable");
		rbNewVar.setActionCommand("add");
		rbNewUp = new JRadioButton("Update of variable");
		rbNewUp.setActionCommand("update");
		bg = new ButtonGroup();
		bg.add(rbNewVar);
		bg.add(rbNewUp);
		if (addOperation) {
			rbNewVar.setSelected(true);
		} else {
			rbNewUp.setSelected(true);
		}
		// A global event fires only when the mode actually changes; selecting the current mode
		// again returns early.
		ActionListener al = event -> {
			switch (event.getActionCommand()) {
			case "add":
				if (addOperation) {
					return;
				}
				addOperation = true;
				break;
			default:
				if (!addOperation) {
					return;
				}
				addOperation = false;
				break;
			}
			dataInfo.triggerGlobalEvent(new DataInfoEvent(dataInfo, (byte) 6, Logarithm.this));
		};
		rbNewVar.addActionListener(al);
		rbNewUp.addActionListener(al);
	}

	/**
	 * Accepts any text Double.parseDouble parses, such as "1e3".
	 */
	private boolean isCorrectInput() {
		try {
			Double.parseDouble(constantField.getText());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
