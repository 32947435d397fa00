/*
 * Computes a discrete derivative along the variables of each observation, replacing each included
 * variable value in place by a difference with its neighbours. Two formulas are offered: a forward
 * difference (type 1) and a central difference halved (type 2). The choice lives in the settings
 * panel, which is the source of truth. usedType is a cached copy that is refreshed from the panel
 * before calculation, restored from a saved stream or copied from another instance. The parallel
 * worker loop reads only usedType. transformValue gives a single-value forward difference that
 * reads neighbours through the matrix.
 */
package se.telsatia.map.datasetcontainer.transform.derivative;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.IOException;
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

public class Derivative extends AbstractDataTransform {

	public static final String Name = "Derivative";

	private final DerivativeSettingsPanel settingsPanel;
	/**
	 * Fixed at false, so type 1 and transformValue return raw, unhalved differences.
	 */
	private final boolean normalize = false;
	/**
	 * Formula in use, 2 for the central difference and anything else for the forward difference.
	 * The default of 1 matches the panel's initial selection.
	 */
	private int usedType = 1;

	public Derivative(AbstractDataInfo di, boolean isObs) {
		super(di, isObs);
		settingsPanel = new DerivativeSettingsPanel(this);
	}

	public Derivative(RandomInputStream is, MapProperty props) throws IOException {
		super(is, props);
		settingsPanel = new DerivativeSettingsPanel(this);
		// A stream with no "type" property falls back to type 1. The value is pushed into the
		// panel so that a later save writes it back unchanged.
		usedType = props.getPropertyInt("type", 1);
		settingsPanel.setType(usedType);
	}

	public Derivative(Transformations parent, AbstractDataTransform oParc) {
		super(parent, oParc);
		settingsPanel = new DerivativeSettingsPanel(this);
		Derivative opc = (Derivative) oParc;
		usedType = opc.usedType;
		settingsPanel.setType(opc.settingsPanel.getType());
	}

	@Override
	public void SaveProperty(RandomOutputStream os) throws IOException {
		super.SaveProperty(os);
		// The panel selection is saved rather than usedType, so an unapplied change in the GUI is
		// still persisted.
		int type = settingsPanel.getType();
		os.writePropertyInt("type", type);
	}

	@Override
	public boolean appliesToY() {
		return false;
	}

	@Override
	protected void calculateIntermediateMatrix(ProgressManager pm, AbstractDataMatrix parentDM, boolean force) throws Exception {
		super.calculateIntermediateMatrix(pm, parentDM, force);
		// Captures the panel's current choice so the worker threads read one stable value instead
		// of querying Swing components.
		usedType = settingsPanel.getType();
	}

	@Override
	public AbstractDataMatrix applyTransformationLocal(AbstractDataMatrix dataMatrix, Matrix matrix, ProgressManager pm) throws Exception {
		final AbstractDataMatrix dm = dataMatrix;
		final int K = dm.getK();
		final int N = dm.getN();
		// Maps matrix column k to the variable index used by isIncluded. When it is null, the
		// column index is the variable index.
		final int[] kref = dm.getKref();

		new Threader() {
			@Override
			protected void doOp(boolean instantiate, int pos, int end) {
				// Each doOp call gets its own row buffer. The original values are copied first
				// because setValue overwrites columns whose old values the next difference still
				// needs.
				double[] data = new double[K];
				for (int obs = pos; obs < end; obs++) {
					for (int k = 0; k < K; k++) {
						data[k] = dm.getValue(obs, k);
					}
					for (int k = 0; k < K; k++) {
						int var = kref != null ? kref[k] : k;
						if (isIncluded(var)) {
							if (usedType == 2) {
								// Central difference over interior columns, for example data
								// [1,4,9] gives column 1 = (9-1)/2 = 4. Column 0 becomes 0, and
								// the last column takes the value already written for column K-2,
								// giving [0,4,4].
								if (k > 0 && k < K - 1) {
									double v1 = data[k - 1];
									double v2 = data[k + 1];
									double v = v2 - v1;
									double value = v / 2;

									dm.setValue(obs, k, value);
								} else if (k > 0) {
									// This reads dm rather than data, so it picks up the
									// difference just stored for the previous column if that
									// column was included.
									double v = dm.getValue(obs, k - 1);
									dm.setValue(obs, k, v);
								} else {
									dm.setValue(obs, k, 0);
								}

							} else {
								// Forward difference, for example data [1,4,9] gives 3 and 5. The
								// last column then repeats the 5 stored for its predecessor,
								// giving [3,5,5]. A single-column row (K = 1) becomes 0.
								if (k < K - 1) {
									double v1 = data[k];
									double v2 = data[k + 1];
									double v = v2 - v1;
									double value = normalize ? v / 2 : v;

									dm.setValue(obs, k, value);
								} else if (k > 0) {
									double v = dm.getValue(obs, k - 1);
									dm.setValue(obs, k, v);
								} else {
									dm.setValue(obs, k, 0);
								}
							}
						}
						if (pm != null) {
							// The progress bar advances two steps per cell, whether or not the
							// cell's variable is included.
							pm.incStep(2);
						}
					}
				}
			}
		}.execute(N);
		return dm;
	}

	@Override
	public void setExtraArgument(Properties properties) {
		if (properties != null) {
			// A non-null map updates the panel's type. A null map is passed to the base class.
			settingsPanel.setProperties(properties);
		} else {
			super.setExtraArgument(properties);
		}
	}

	@Override
	public Properties getProperties() {
		return settingsPanel.getProperties();
	}

	@Override
	protected void initiateGUILocal() {
		mainPanel.add(settingsPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0.1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
	}

	@Override
	public AbstractTransform<Boolean> cloneThis(Transformations parent) {
		return new Derivative(parent, this);
	}

	@Override
	public String getName() {
		return Name;
	}

	@Override
	public int getDefaultPriority() {
		return 195;
	}

	@Override
	public String getShortName() {
		return getName();
	}

	@Override
	public Type getTransformationType() {
		return Type.localUpdate;
	}

	@Override
	public byte getTreeType() {
		return 9;
	}

	public int getUsedType() {
		return usedType;
	}

	public double[] createVector() {
		return new double[] { usedType };
	}

	@Override
	public double transformValue(AbstractDataMatrix dataMatrix, int observation, int range, int k, int kPos, double value) {
		// Inclusion is tested on kPos, while neighbours are located by range. The forward
		// difference is used everywhere except the last position, which takes the backward
		// difference value - previous. A single-variable row gives 0.
		if (isIncluded(kPos)) {
			if (range < dataMatrix.getK() - 1) {
				double v2 = dataMatrix.getValueBefore(this, observation, range + 1);
				return normalize ? (v2 - value) / 2 : v2 - value;
			} else if (range > 0) {
				double v1 = dataMatrix.getValueBefore(this, observation, range - 1);
				return normalize ? (value - v1) / 2 : value - v1;
			} else {
				return 0;
			}
		} else {
			return value;
		}
	}

	@Override
	protected byte changeEffects() {
		return 2;
	}
}
