/*
 * Axis selector whose list the plot's model can narrow to one Y entry. In that mode the nested
 * list model reports a single data item mapped to the model's chosen Y index. Every selection
 * index is shifted past FILLERCOUNT fixed entries. setSelected brackets the usual selection steps
 * in beginUpdate/endUpdate when dispatching on a created box, and then marks the project changed.
 */
package se.telsatia.map.plot.axisplot.settings;

import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.common.swing.JComboBoxCell;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.main.layer.AbstractSettingsBox;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;

public class ComboBoxAxisModel extends ComboBoxAxis {
    protected class ComponentSettingsBoxModel extends AbstractSettingsBox.SettingsBoxModel {
		protected ComponentSettingsBoxModel() {
			super();
		}

		@Override
		public Object getElementAt(int index) {
			// The first FILLERCOUNT entries are fixed and returned unchanged.
			if (index < FILLERCOUNT)
				return super.getElementAt(index);
			else if (model != null && model.isSingleY()) {
				// In single-Y mode any data position yields the model's Y item, tagged with its
				// real index so axisIndex resolves to that column.
				int singeYindx = model.getSingeYindx();
				ComboItem ci = (ComboItem) super
						.getElementAt(singeYindx + FILLERCOUNT);
				ci.setRealIndex(singeYindx);
				return ci;
			}
			else 
				return super.getElementAt(index);
		}
		
		@Override
		public void setIndexSize(int size) {
			// A non-empty list collapses to one data item in single-Y mode; an empty list stays
			// empty.
			if (size > 0 && model != null && model.isSingleY())
				size = 1;
			super.setIndexSize(size);
		}
	}
	private static int FILLERCOUNT = 2;
	private AbstractModel model;
	
	public ComboBoxAxisModel(AbstractAxisLayer layer, byte type) {
		super(layer, type);
		PlotInit pi = layer.getPlotInit();
		// A data tree interface that is itself a model takes precedence over PlotInit's model.
		model = pi.getModel();
		if (pi.getDataTreeInterface() instanceof AbstractModel)
			model = (AbstractModel)pi.getDataTreeInterface();
	}

	public int getNumberOfComponents() {
		return model.getResults().getRound();
	}

	public int getNumberOfY() {
		return getItemCount() - FILLERCOUNT;
	}

	@Override
	public void setSelected(int type, int index, boolean dispatchEvent) {
		boolean multiUpdate = dispatchEvent && isCreated();
		JComboBoxCell liste = getComboBox();
		
		AbstractAxisPlot ap = getAxisPlot();
		if (multiUpdate) {
        	ap.beginUpdate();
        }
		isfinish = false;
		// A negative index falls back to the first data item, and list entry index + FILLERCOUNT
		// is used, so index 0 selects entry 2.
		if (index < 0)
			index = 0;
		ComboItem ci = (ComboItem) liste.getItemAt(index + FILLERCOUNT);
        curType = type;
		axisIndex = ci.getRealIndex();
		setSelectedIndex(index + FILLERCOUNT);
		ChangeEvent(type, axisIndex);
		
		isfinish = true;
		if (!matrixevent) {
			setSelectedChild();
		}
		if (hasMultiUpdate() && !creation())
        	layer.updateCalculations(this, false);
		if (multiUpdate) {
        	ap.endUpdate((byte) 7);
        }
		
		DataTreeManager vm = ap.getDataTreeManager();
        if (vm != null)
            vm.setProjectChanged();
	}

	@Override
	protected AbstractSettingsBox.SettingsBoxModel createSettingsBoxModel() {
		return new ComponentSettingsBoxModel();
	}
}
