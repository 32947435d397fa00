package se.telsatia.map.plot.axisplot;

import java.util.Properties;

import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.plot.axisplot.plot2D.serie.histogram.bucket.BucketDataClass;
import se.telsatia.map.plot.axisplot.plot2D.serie.histogram.bucket2D.Bucket2DDataClass;

/**
 * Helper class that contains the script functions that make selections
 * in a plot window.
 *
 */
public class PlotSelectionHelper {
	/**
	 * Selects elements in the primary interaction array of the plot. Used by
	 * the script select call:
	 * <p>
	 * <code>
	 *   select("clear")<br>
	 *   select("all")<br>
	 *   select("invert", INDEX)<br>
	 *   select("rel_coord", X, Y)<br>
	 *   select("bucket", BUCKETDATA, INTERACTIONARRAY)<br>
	 *   select("bucket2d", BUCKET2DDATA, INTERACTIONARRAY)<br>
	 *   select(ANY, INDEX) (INDEX is a Double array or an InteractionArray)<br>
	 * </code>
	 * </p>
	 * <p>
	 * Standard string parameters are passed along as properties.
	 * </p>
	 *
	 * @param plot   the plot
	 * @param params the params
	 * @return the primary interaction array
	 */
	public static InteractionArray select(AbstractAxisPlot plot, Object[] params) {
		// Element 0 holds the positional arguments and element 1 the Properties split off from
		// string parameters.
		Object[] splitted = ScriptHelper.splitPropertiesFromParam(params);
		Object[] list = (Object[]) splitted[0];
		Properties properties = (Properties) splitted[1];

		String what = (String) list[0];

		BucketDataClass bucketData = null;
		Bucket2DDataClass bucket2DData = null;
		int[] selectedElements = null;
		InteractionArray interact = null;

		if (list.length > 1) {
			if (list[1] instanceof BucketDataClass) {
				bucketData = (BucketDataClass) list[1];
				// Bucket forms expect the InteractionArray as the third argument; a missing one
				// throws an index error.
				interact = (InteractionArray) list[2];
			}
			if (list[1] instanceof Bucket2DDataClass) {
				bucket2DData = (Bucket2DDataClass) list[1];
				interact = (InteractionArray) list[2];
			}
			if (list[1] instanceof InteractionArray) {
				interact = (InteractionArray) list[1];
			}

			if (interact != null) {
				// Collects indices of set bits; e.g. bits 1,0,1 give selectedElements {0, 2}.
				selectedElements = new int[interact.getSetCount()];
				int notInIndex = 0;
				for (int i = 0; i < interact.size(); i++) {
					if (interact.get(i)) {
						selectedElements[notInIndex++] = i;
					}
				}
			}

			if (list[1] instanceof Double[]) {
				Double[] indexArray = (Double[]) list[1];
				selectedElements = new int[indexArray.length];
				for (int i = 0; i < indexArray.length; i++) {
					// Script indices are one-based; e.g. 3.0 becomes element 2.
					selectedElements[i] = indexArray[i].intValue() - 1;

				}
			}

		}
		int primaryMatrixID = plot.getPrimaryMatrixTag();
		int groupID = plot.getGroupID();

		int size = plot.getSize(primaryMatrixID);

		// The array comes back cleared, and every mode below sets its selection in place.
		InteractionArray arr = plot.getInteractionArray(plot.getInteractionRoot(primaryMatrixID), primaryMatrixID,
				size, groupID);

		// Nothing is set here, so the broadcast below sends the cleared selection.
		if (what.equalsIgnoreCase("clear")) {
		} else if (what.equalsIgnoreCase("invert")) {
			// Invert sets every bit and then clears the given indices, so it ignores the earlier
			// state.
			if (selectedElements != null) {
				for (int i = 0; i < arr.size(); i++) {
					arr.set(i);
				}
				for (int i : selectedElements) {
					arr.set(i, false);
				}
			}
		} else if (what.equalsIgnoreCase("all")) {
			for (int i = 0; i < arr.size(); i++) {
				arr.set(i);
			}
		} else if (what.equalsIgnoreCase("rel_coord")) {

			Double x = (Double) list[1];
			Double y = (Double) list[2];
			double[] coord = plot.translateToPlotRelative(x, y);

			AbstractDataMatrix m = (AbstractDataMatrix) plot.getPlotInit().getDataTreeInterface();
			// Only folded matrices map a plot position to a row; a y of zero or less selects
			// nothing.
			if (coord[1] > 0 && m instanceof FoldMatrix) {
				FoldMatrix fm = (FoldMatrix) m;
				int col = (int) coord[0] - fm.getKref()[0];
				int row = (int) coord[1] - fm.getNref()[0];

				// Column-major position; e.g. col 2, row 3 with N 10 gives index 23.
				int index = col * fm.getN() + row;
				if (index >= 0) {

					// Map the folded position back to a row of the primary matrix
					int[] fn = fm.getFNref();
					if (fn != null && index < fn.length) {
						index = fn[index];
						// A negative fold reference is passed on unchanged, and the set call below
						// ignores it, so an empty position selects nothing.
						if (index >= 0) {
							index = fm.getPref()[index];
						}
					}
					if (index < arr.size()) {
						arr.set(index);
					}

				}
			}
		} else if (what.equalsIgnoreCase("bucket")) {
			if (bucketData != null) {
				bucketData.extendSelection(selectedElements, arr);
			}
		} else if (what.equalsIgnoreCase("bucket2d")) {
			if (bucket2DData != null) {
				bucket2DData.extendSelection(selectedElements, arr, properties);
			}
		} else if (selectedElements != null) {
			for (int i : selectedElements) {
				arr.set(i);
			}
		}

		// The anonymous source hands out this array so other views take over the new selection.
		plot.getPlotGui().getProject_GUI().doInteractionOnly(new InteractionInterface() {

			@Override
			public boolean doInteraction(InteractionInterface source) {
				return false;
			}

			@Override
			public void doQuickInteraction(InteractionInterface source, int beginPos, int endPos, int dir,
					int matrixPos) {
			}

			@Override
			public void finishInteraction() {
			}

			public InteractionArray getInteractionArray(int primaryMatrixID) {
				return arr;
			}

			@Override
			public void prepareInteraction() {
			}

			@Override
			public void setInteractionFlag(byte flag) {
			}

		});
		return arr;

	}

	/**
	 * Returns the selected elements of the primary interaction array as
	 * one-based indices.
	 *
	 * @param plot the plot
	 * @return the selected indices
	 */
	public static Double[] get(AbstractAxisPlot plot) {
		InteractionArray interact = plot.getInteractionArray(plot.getPrimaryMatrixTag(), plot.getGroupID());
		int[] references = interact != null ? interact.createReferenceArray() : new int[0];
		Double[] indexArray = new Double[references.length];
		for (int i = 0; i < references.length; i++) {
			// References are zero-based, so one is added to match the indices the select call
			// expects.
			indexArray[i] = (double) (references[i] + 1);
		}
		return indexArray;
	}
}
