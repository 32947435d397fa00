package se.telsatia.map.plot.axisplot.settings;

import java.util.Properties;

import se.telsatia.map.common.resource.ResourceNode;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.layer.AbstractSettingsBox;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.ZoneLeaf;

/**
 * Settings box of a plot layer: one of the X, Y, Z, color, size, shape, ... boxes. It keeps the
 * layer it belongs to, the axis it serves and the min and max of its values, selects items by
 * type and index, and takes script options such as setColor("category", 2).
 */
public abstract class AbstractPlotSettingsBox extends AbstractSettingsBox {

	protected AbstractAxisLayer layer;

	/**
	 * The axis (X 0, Y 1, Z 2) or data slot of the plot init this box reads.
	 */
	protected byte axis = 0;

	/**
	 * Min in slot 0 and max in slot 1; {1, -1} while no value has been found.
	 */
	protected double[] minmaxAxis = new double[] { 1, -1 };

	public AbstractPlotSettingsBox(AbstractDataMatrix matrix, AbstractAxisLayer layer) {
		super(matrix, layer.getPlotInit().getPrimaryMatrixTag());
		this.layer = layer;
	}

	/**
	 * Min and max over the primary coordinates of the selected vector; missing and non-finite
	 * values are skipped, and with aggressive set filtered ones too.
	 */
	public double[] calculateMinmax(boolean aggressive) {
		double[] minmax = new double[] { 1, -1 };
		if (matrix == null) {
			minmaxAxis = minmax;
			return minmax;
		}
		boolean first = true;
		for (int i = 0, size = getCoordSizePrimary(); i < size; i++) {
			if (isMissingPrimary(i) || (aggressive && isFilterPrimary(i)))
				continue;
			double value = getAxisValueDataIndex(i, -1);
			if (Double.isInfinite(value) || Double.isNaN(value))
				continue;
			if (first) {
				minmax[0] = value;
				minmax[1] = value;
				first = false;
			}
			else {
				if (minmax[0] > value)
					minmax[0] = value;
				if (minmax[1] < value)
					minmax[1] = value;
			}
		}
		minmaxAxis = minmax;
		return minmax;
	}

	public double[] calculateMinMaxMissing() {
		return calculateMinMaxMissing(true);
	}

	public double[] calculateMinMaxMissing(boolean aggressive) {
		return calculateMinmax(aggressive);
	}

	/**
	 * Steps to the next (forward) or previous secondary item of the current type, e.g. the next
	 * column on the axis.
	 */
	public void changeItem(boolean forward, boolean shift) {
		if (settingsBoxModel == null)
			return;
		int size = settingsBoxModel.getIndexSize();
		int index = axisIndex + (forward ? 1 : -1);
		if (size <= 0 || index < 0 || index >= size)
			return;
		setSelected(curType, index);
	}

	/**
	 * Tells the sub layers (and synchronised main layers) and the advanced settings that the
	 * selection changed.
	 */
	public void ChangeEvent(int type, int index) {
		if (!isCreated())
			return;
		SyncronizeComboBox();
		layer.SettingsBoxChangeEvent(this, false);
	}

	/**
	 * Takes over the selection of a box of the same kind in another layer.
	 */
	public void copySettingsFrom(AbstractPlotSettingsBox from) {
		if (from == null || from == this)
			return;
		int type = from.getCurType();
		if (type < 0 || !hasMainType(type))
			return;
		if (type != curType || from.getAxisIndex() != axisIndex)
			setSelected(type, from.getAxisIndex(), false);
	}

	public byte getAxis() {
		return axis;
	}

	public AbstractAxisLayer getLayer() {
		return layer;
	}

	/**
	 * The data info of the box's matrix on the given axis (0 primary, 1 secondary), as the layer
	 * reads it: its categories, descriptions and transformations.
	 */
	@Override
	public AbstractDataInfo getDataInfoFromAxis(int axis) {
		return layer.getDataInfoFromAxis(matrix, axis);
	}

	public AbstractAxisPlot getAxisPlot() {
		if (layer == null)
			return null;
		return layer.getAxisPlot();
	}

	/**
	 * Value of the selected vector at the given data index.
	 */
	public double getAxisValueDataIndex(int primaryIndex, int secondaryIndex) {
		return getCoordPrimary(primaryIndex);
	}

	public double[] getMinmax() {
		return minmaxAxis;
	}

	public double[] getMinmax(int axisNr) {
		return getMinmax();
	}

	public Plot_GUI getPlot_GUI() {
		AbstractAxisPlot ap = getAxisPlot();
		if (ap == null)
			return null;
		return ap.getPlotGui();
	}

	public PlotInit getPlotInit() {
		if (layer == null)
			return null;
		return layer.getPlotInit();
	}

	public ResourceNode getRootResourceNode() {
		AbstractAxisPlot ap = getAxisPlot();
		if (ap == null)
			return null;
		return ap.getRootResourceNode();
	}

	/**
	 * Script line that restores this box; null when the box has none.
	 */
	public String getScript(boolean showScript) {
		return null;
	}

	/**
	 * Settings page of this box for the plot settings dialog; null when the box has none.
	 */
	public AbstractSettings getSettings() {
		return null;
	}

	/**
	 * Script name of the selected item type, e.g. "category".
	 */
	public String getTypeName() {
		if (curType >= 0 && curType < primaryNames.length)
			return primaryNames[curType];
		if (curType == CATEGORYITEMSSECONDARY)
			return primaryNames[CATEGORYITEMSPRIMARY];
		return primaryNames[DATAITEMSPRIMARY];
	}

	/**
	 * Whether a change of this box makes the other boxes of the layer recalculate.
	 */
	abstract public boolean hasMultiUpdate();

	/**
	 * Sets up a leaf from the current selection; does nothing by default.
	 */
	public void initLeaf(ZoneLeaf leaf) {
	}

	/**
	 * True when the box's data is gone, so the layer must go too.
	 */
	public boolean PurgeSignal() {
		return matrix == null || matrix.isCleaned();
	}

	public void repaintLegends() {
		AbstractAxisPlot ap = getAxisPlot();
		if (ap != null)
			ap.repaintLegends();
	}

	/**
	 * Called when all boxes of the layer are created; does nothing by default.
	 */
	public void setAllCreated() {
	}

	/**
	 * Script options: the item type name, then the 1-based index or the name of the vector (for
	 * "fixed" the fixed value), e.g. setColor("category", "Class 1") or setColor("fixed", "red").
	 */
	public void setOption(Object[] options, Properties properties) {
		if (options == null || options.length == 0)
			return;
		String name = EvinceScriptCommands.removeSpace(String.valueOf(options[0]));
		int type = -1;
		for (int i = 0; i < primaryNames.length; i++) {
			if (primaryNames[i].length() > 0 && primaryNames[i].equalsIgnoreCase(name)) {
				type = i;
				break;
			}
		}
		if (type == DATAITEMSPRIMARY && !hasMainType(type) && hasMainType(DATAITEMSSECONDARY))
			type = DATAITEMSSECONDARY;
		if (type == CATEGORYITEMSPRIMARY && !hasMainType(type) && hasMainType(CATEGORYITEMSSECONDARY))
			type = CATEGORYITEMSSECONDARY;
		if (type < 0)
			throw new PlotOptionException("No such option: " + options[0]);
		// a kind this box does not offer keeps its selection, e.g. "vector" for the lines of a
		// spectral layer, which are always drawn along the vector; the properties still apply
		if (!hasMainType(type))
			return;

		if (type == FIXEDITEMS) {
			setSelected(type, 0);
			if (options.length > 1)
				setFixedOption(options[1]);
			return;
		}
		int index = 0;
		// a matrix before the index is the one the index is taken from, e.g. the observed Y
		if (options.length > 2 && options[1] instanceof AbstractDataMatrix m) {
			setMatrix(m, false);
			options = new Object[] { options[0], options[2] };
		}
		if (options.length > 1) {
			if (options[1] instanceof Number) {
				index = ((Number) options[1]).intValue() - 1;
			}
			else if (options[1] instanceof String) {
				curType = type;
				setComboBoxWithData();
				index = getIndexByString((String) options[1]);
				if (index < 0)
					throw new PlotOptionException("No such item: " + options[1]);
			}
		}
		setSelected(type, index);
	}

	/**
	 * Selects the item of the given type; secondary items are picked by index. The layer's other
	 * boxes are recalculated for boxes with multi update, and the project is marked as changed.
	 */
	@Override
	public void setSelected(int type, int index, boolean dispatchEvent) {
		boolean multiUpdate = dispatchEvent && isCreated();
		AbstractAxisPlot ap = getAxisPlot();
		if (multiUpdate && ap != null)
			ap.beginUpdate();

		isfinish = false;
		curType = type;
		axisIndex = index;
		if (settingsBoxModel != null) {
			settingsBoxModel.removeIndexSize();
			setComboBoxWithData();
			int size = settingsBoxModel.getIndexSize();
			// an index past the secondary items takes the last one, as when columns are removed
			if (size > 0 && index >= size)
				index = size - 1;
			if (size > 0 && index >= 0) {
				axisIndex = ((ComboItem) getItemAt(getMainItemCount() + index)).getRealIndex();
				setSelectedIndex(getMainItemCount() + index);
			}
			else {
				ComboItem main = getMainItem(type);
				if (main != null)
					setSelectedItem(main);
			}
		}
		setSelectedLocal(type, index);

		if (hasMultiUpdate() && !creation())
			layer.updateCalculations(this, false);
		if (multiUpdate && ap != null)
			ap.endUpdate((byte) 7);

		if (ap != null) {
			DataTreeManager vm = ap.getDataTreeManager();
			if (vm != null)
				vm.setProjectChanged();
		}
	}

	@Override
	protected void fullRepaint() {
		AbstractAxisPlot ap = getAxisPlot();
		if (ap != null)
			ap.repaintPlot((byte) 7);
	}

	@Override
	protected void matrixEventFinished(int eventid) {
		if (layer.isSubLayer())
			return;
		AbstractAxisPlot ap = getAxisPlot();
		if (ap != null)
			ap.calculateAndRepaintSetAxisEvent(true, ap.isAutoRescale(), eventid);
	}

	/**
	 * Sets the max of the box's value range.
	 */
	public void setMaxValue(double maxValue) {
		minmaxAxis = new double[] { minmaxAxis[0], maxValue };
	}

	/**
	 * Takes the value given after "fixed" in a script option; does nothing by default.
	 */
	protected void setFixedOption(Object option) {
	}

	/**
	 * Runs the selection: tells the listeners and, unless a matrix event is running, calculates
	 * and repaints.
	 */
	protected void setSelectedLocal(int type, int index) {
		ChangeEvent(type, index);
		isfinish = true;
		if (!matrixevent)
			setSelectedChild();
	}
}
