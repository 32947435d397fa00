/*
 * Selects, hides and exports points of a two-matrix scatter window, where each main layer draws
 * rows of one matrix. The primary matrix tag of a layer (1 or 2) picks which of two interaction
 * arrays it reads or writes. `doInteraction` applies incoming arrays to the zone leaves of each
 * layer and rebuilds the shared `selectionList`. `prepareInteraction` turns local state back into
 * arrays, either from `selectionList` or by walking every leaf. Both rely on `getInteractionArray`
 * with matrix numbers 1 and 2 and on `getSize` for the same numbers.
 */
package se.telsatia.map.plot.axisplot.plot2D.scatter.biplot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.telsatia.map.common.BooleanArray;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot2D.scatter.FloatWindowScatter;

public class FloatWindowScatterBiPlot extends FloatWindowScatter {

	public FloatWindowScatterBiPlot(AbstractPlotBaseWindow mainWindow, PlotInit plotInit, double sxP, double syP,
			double exP, double eyP) {
		super(mainWindow, plotInit, sxP, syP, exP, eyP);
	}

	public FloatWindowScatterBiPlot(RandomInputStream ris, MapProperty version) throws IOException {
		super(ris, version);
	}

	@Override
	public boolean doInteraction(InteractionInterface todoInteraction) {
		// With no layers there is nothing to update, so the interaction is reported as not
		// handled.
		if (plotAxisLayerPanel.getLayerCount() <= 0) {
			return false;
		}
		int layerCount = plotAxisLayerPanel.getMainLayerCount();
		// Array 1 holds the selection state of the first matrix and array 2 that of the second;
		// either may be null when no state exists for it.
		InteractionArray xArray = getInteractionArray(1);
		InteractionArray yArray = getInteractionArray(2);
		if (!shouldInteract(xArray, yArray))
			return false;

		byte flag = plot.getInteractionFlag();
		// Bit 0x01 empties `selectionList` before the new state is applied, and bit 0x02 turns the
		// update into a visibility change; both bits may be set at once.
		boolean interactionClear = (flag & 0x01) != 0; // clearInteraction
		boolean interactionHide = (flag & 0x02) != 0; // hideInteraction

		if (xArray != null || yArray != null) {
			if (interactionClear) {
				selectionList.clear();
			}
			for (int layer = 0; layer < layerCount; layer++) {
				AbstractAxisLayer axisLayer = plotAxisLayerPanel.getMainLayer(layer);
				PlotInit layerInit = axisLayer.getPlotInit();
				int windowIndex = layerInit.getPrimaryMatrixTag();
				// A layer whose matrix has no array is left as it is, so one array alone updates
				// only the layers of its own matrix.
				if ((windowIndex == 1 && xArray == null) || (windowIndex == 2 && yArray == null)) {
					continue;
				}
				List rl = axisLayer.getRootList();
				for (int d = 0; d < rl.size(); d++) {
					ZoneLeaf dl = (ZoneLeaf) rl.get(d);
					boolean selected;
					// Any tag other than 1 reads from the second array.
					if (windowIndex == 1) {
						selected = xArray.get(dl.getPrimaryIndex());
					} else {
						selected = yArray.get(dl.getPrimaryIndex());
					}
					// In hide mode only visibility changes, and `selectionList` gets no entries
					// from this pass.
					if (interactionHide) {
						dl.setVisible(selected);
					} else {
						dl.setSelected(selected);
						if (selected) {
							selectionList.add(dl);
						}
					}
				}
			}
		}
		// The result is true when at least one array was present, even if no leaf changed.
		return xArray != null || yArray != null;
	}

	/**
	 * Returns how the main layers should be synchronized. In this variant of
	 * the chart the variables on X and Y are treated as unrelated.
	 */
	@Override
	public List getMainLayerSynchMap() {
		// A new list is built on each call and holds 0, 1 and 2 in that order.
		List ret = new ArrayList();
		ret.add(Integer.valueOf(0));
		ret.add(Integer.valueOf(1));
		ret.add(Integer.valueOf(2));
		return ret;
	}

	@Override
	public byte getTreeType() {
		return 17;
	}

	/**
	 * Prepares the interaction arrays for both the row and the column matrix of
	 * the bi plot.
	 */
	@Override
	public void prepareInteraction() {

		int groupID = getGroupID();
		int xSize = getSize(1);
		int ySize = getSize(2);

		byte interactionFlag = getParentBaseWindow().getSelectionType();
		// Selection type 3 only requests both arrays with size 0 and sets no bits; every other
		// type requests arrays sized by `getSize` for each matrix.
		if (interactionFlag == 3) {
			getInteractionArray(getInteractionRoot(1), 1, 0, groupID);
			getInteractionArray(getInteractionRoot(2), 2, 0, groupID);
		} else {
			InteractionArray xArray = getInteractionArray(getInteractionRoot(1), 1, xSize, groupID);
			InteractionArray yArray = getInteractionArray(getInteractionRoot(2), 2, ySize, groupID);
			// Type 0 copies the current selection. For each layer, the selected zones in
			// `selectionList` that belong to it are marked in the array of its matrix.
			if (interactionFlag == 0) {
				int layerCount = plotAxisLayerPanel.getMainLayerCount();
				for (int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
					AbstractAxisLayer axisLayer = plotAxisLayerPanel.getMainLayer(layerIndex);
					PlotInit layerInit = axisLayer.getPlotInit();
					int windowIndex = layerInit.getPrimaryMatrixTag();
					if (windowIndex == 1) {
						setArray(xArray, axisLayer, windowIndex);
					} else {
						setArray(yArray, axisLayer, windowIndex);
					}
				}
			} else {
				int layerCount = plotAxisLayerPanel.getMainLayerCount();
				for (int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
					AbstractAxisLayer axisLayer = plotAxisLayerPanel.getMainLayer(layerIndex);
					PlotInit layerInit = axisLayer.getPlotInit();
					int windowIndex = layerInit.getPrimaryMatrixTag();
					List rl = axisLayer.getRootList();
					for (int d = 0; d < rl.size(); d++) {
						ZoneLeaf dl = (ZoneLeaf) rl.get(d);
						// Type 1 marks every leaf. Any other type marks only the leaves owned by
						// this layer that are not selected, which yields the complement of the
						// selection.
						if (interactionFlag == 1 || (dl.getLayer() == axisLayer && !dl.isSelected())) {
							if (windowIndex == 1) {
								xArray.set(dl.getPrimaryIndex());
							} else {
								yArray.set(dl.getPrimaryIndex());
							}
						}
					}
				}

			}
		}
	}

	/**
	 * Marks, at each primary index, the selected zones of `selectionList` that belong to
	 * `axisLayer`, and returns the array. When `array` is null it works on a new array sized for
	 * the matrix of `windowIndex` and returns that one.
	 */
	private BooleanArray setArray(BooleanArray array, AbstractAxisLayer axisLayer, int windowIndex) {
		Iterator it = selectionList.iterator();
		if (array == null) { // no selections made on other plots. Create, and
			// then select this one.
			array = new BooleanArray(getSize(windowIndex));
		}
		while (it.hasNext()) {
			ZoneLeaf zone = (ZoneLeaf) it.next();
			// `selectionList` holds zones of all layers, so comparing the owner by identity keeps
			// one layer's zones out of another matrix's array.
			if (zone.getLayer() != axisLayer) { // The element is part of another
				// layer
				continue;
			}
			if (zone.isSelected()) { // mark current zone
				array.set(zone.getPrimaryIndex());
			}
		}
		return array;
	}

}
