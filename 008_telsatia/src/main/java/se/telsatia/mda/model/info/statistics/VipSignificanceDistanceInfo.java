/*
 * Adds a read-only "Significance" statistics line to a plot series, but only for a
 * FloatWindowSerie whose plot's first matrix is a ModelMatrix that prints as "VIP" (case ignored).
 * supportData is the gate that decides this. calculate then finds the model, either through a
 * prediction parent or from the matrix itself, and switches the line on. It does this by setting
 * all three axis entries to 1 and marking the combo axis index as included. There is no settings
 * panel, and setValue ignores input, so the line cannot be dragged or edited.
 */
package se.telsatia.mda.model.info.statistics;

import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.FloatWindowSerie;
import se.telsatia.map.plot.axisplot.settings.AbstractSettingsPanel;

public class VipSignificanceDistanceInfo extends AbstractStatisticsLineInfo {

	/**
	 * By default only include flag 1 is set, which is the same index that getComboAxisIndex
	 * returns.
	 */
	public VipSignificanceDistanceInfo() {
		super(new boolean[] { false, true, false });
	}

	public VipSignificanceDistanceInfo(boolean[] included) {
		super(included);
	}

	@Override
	public void calculate(AbstractAxisLayer layer, AbstractDataMatrix m, int col) {
		this.layer = layer;
		// check if we have a model matrix;
		final ModelMatrix md = (ModelMatrix) m;
		final AbstractModel model = getModel(md);
		// When no model can be resolved, axis and included keep their previous values, so the line
		// stays as it was.
		if (model != null) {
			 axis[2] = 1;
			 axis[1] = 1;
			 axis[0] = 1;
			 // Going through getComboAxisIndex lets a subclass that overrides it switch on its own
			 // index instead of 1.
			 included[getComboAxisIndex()] = true;		
		}
	}

	@Override
	protected boolean isEditable() {
		return false;
	}

	@Override
	protected String getName() {
		return "Significance";
	}

	@Override
	public AbstractSettingsPanel createSettingsPanel() {
		return null;
	}

	/**
	 * Intentionally empty: the line is not editable, so values dragged in the plot are dropped.
	 */
	@Override
	public void setValue(int line, double axisInPercentMin,
			double axisInPercentMax, boolean part) {
	}

	@Override
	public boolean supportData(DataTreeInterface dataTreeInterface) {
		// supportDti is checked first; the matrix check then requires a ModelMatrix whose toString
		// equals "VIP" ignoring case, e.g. "vip" passes.
		if (supportDti(dataTreeInterface)) {
			final AbstractDataMatrix matrix = ((AbstractAxisPlot) dataTreeInterface)
					.getPlotInit().getMatrix(0);
			if (matrix instanceof ModelMatrix
					&& matrix.toString().equalsIgnoreCase("VIP")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toNiceString() {
		return "Significance";
	}

	@Override
	public String toString() {
		return "[SIGNIFICANCE]";
	}

	/**
	 * Hook for subclasses: the include slot that calculate turns on.
	 */
	protected byte getComboAxisIndex() {
		return 1;
	}

	@Override
	protected int getType() {
		return 28;
	}

	/**
	 * Hook for subclasses that accept other series types than FloatWindowSerie.
	 */
	protected boolean supportDti(DataTreeInterface dataTreeInterface) {
		return dataTreeInterface instanceof FloatWindowSerie;
	}

	/**
	 * A null matrix gives a null model; a prediction parent takes precedence over the matrix's own
	 * model.
	 */
	private AbstractModel getModel(ModelMatrix md) {
		AbstractModel model = null;
		if (md != null) {
			if (md.getTreeParent() instanceof AbstractPrediction)
				model = ((AbstractPrediction) md.getTreeParent())
						.getModel();
			else
				model = md.getModel();
		}
		return model;
	}
}
