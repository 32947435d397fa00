/*
 * Provides Coomans limit lines for SIMCA scatter plots. calculate stores the layer, then reads
 * each axis's critical value from the SIMCA model through the settings box assigned to that axis
 * index. setValue writes a dragged value back to the model the same way, so the model holds the
 * limits and this class mirrors them. The x and y lines are included, the y line is dashed, and
 * the model is resolved through prediction nodes as well as plain model matrices.
 */
package se.telsatia.mda.model.info.statistics;

import java.util.Map;

import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.plot2D.scatter.FloatWindowScatter;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.axisplot.settings.AbstractSettingsPanel;
import se.telsatia.mda.model.SIMCA.SIMCAModel;
import se.telsatia.mda.model.SIMCA.SIMCApredictionNode;

public class CoomansStatisticsInfo extends AbstractStatisticsLineInfo {

	public CoomansStatisticsInfo() {
		// Includes the x and y lines; z is never drawn.
		super(new boolean[] { true, true, false });
	}

	@Override
	public void calculate(AbstractAxisLayer layer, AbstractDataMatrix dataMatrix, int plotColorIndex) {
		// Stored first because getModelFromPlotInit, isEditable and setValue all need the layer.
		this.layer = layer;

		if (calculateMeanAndVariance(layer) <= 1)
			axis[2] = axis[1] = axis[0] = 0;
		else {

			AbstractModel am = getModelFromPlotInit();
			// When the model is not a SIMCAModel, the axis values from the previous call stay
			// unchanged.
			if (am instanceof SIMCAModel) {
				SIMCAModel m = (SIMCAModel) am;
				Map<Byte, AbstractPlotSettingsBox> map = layer.getSettingsBoxMap();

				for (int i = 0; i < axis.length; ++i)
					axis[i] = getDcritX(m, map, i);
			}
		}
	}

	@Override
	public AbstractSettingsPanel createSettingsPanel() {
		return new AbstractSettingsPanel() {
		};
	}

	@Override
	protected int getType() {
		return 20;
	}

	@Override
	public void setValue(int index, double value, double depth, boolean enter) {
		// A null layer means calculate has not run yet, so the edit is dropped; depth and enter
		// are ignored, and the cast requires the resolved model to be a SIMCAModel or null.
		if (layer != null)
			setDcritX((SIMCAModel) getModelFromPlotInit(), layer.getSettingsBoxMap(), index, value);
	}

	@Override
	public boolean supportData(DataTreeInterface dti) {
		if (dti instanceof FloatWindowScatter) {
			FloatWindowScatter fws = (FloatWindowScatter) dti;

			AbstractDataMatrix dm = fws.getPlotInit().getMatrix(0);
			if (dm instanceof ModelMatrix) {
				// Accepted when the first matrix is a ModelMatrix that belongs to a SIMCA model or
				// prediction, or carries one of the listed matrix names.
				if (dm.getTreeParent() instanceof SIMCApredictionNode || dm.getTreeParent() instanceof SIMCAModel
						|| dm.toString().equals("obsdmx") || dm.toString().startsWith("DmodX SIMCA")
						|| dm.toString().equals(SIMCApredictionNode.PRED_MATRIX_NAME))
					return true;
			}
		}
		return false;
	}

	@Override
	public String toNiceString() {
		return "Coomans";
	}

	@Override
	protected boolean isYdashed() {
		return true;
	}

	@Override
	protected AbstractModel getModelFromPlotInit() {
		// Unlike the base version, this one also follows a SIMCA prediction node to its model, and
		// otherwise casts the matrix's parent to AbstractModel.
		DataTreeInterface dti = layer.getPlotInit().getDataTreeInterface();
		if (dti instanceof AbstractModel)
			return (AbstractModel) dti;

		if (dti instanceof ModelMatrix) {
			ModelMatrix mm = (ModelMatrix) dti;
			DataTreeInterface dpi = mm.getTreeParent();
			if (dpi instanceof SIMCApredictionNode)
				return ((SIMCApredictionNode) dpi).getModel();
			return (AbstractModel) dpi;
		}

		return null;
	}

	@Override
	public String toString() {
		return "[COOMANS]";
	}

	private double getDcritX(SIMCAModel m, Map<Byte, AbstractPlotSettingsBox> map, int index) {

		// The settings box for this axis index maps it to the model's own axis index; a missing
		// box or model gives 0.
		AbstractPlotSettingsBox box = map.get((byte) index);
		return m == null || box == null ? 0.0 : m.getDcritX(box.getAxisIndex());
	}

	private void setDcritX(SIMCAModel m, Map<Byte, AbstractPlotSettingsBox> map, int index, double value) {
		// Changes nothing when either the model or the box for this index is missing.
		AbstractPlotSettingsBox box = map.get((byte) index);
		if (m != null && box != null)
			m.setDcritX(box.getAxisIndex(), value);
	}
}
