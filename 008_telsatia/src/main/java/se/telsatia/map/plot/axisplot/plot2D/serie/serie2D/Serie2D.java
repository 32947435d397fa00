/*
 * Builds a column plot window around a single FloatWindowSerie floating window, and adds model
 * menu entries to its popup when the plotted data is an R2X_cum matrix or sits under an
 * explained-variances container. The first constructor creates, titles and labels the floating
 * window. The stream constructor leaves restoring to the superclass. setStacked forwards to the
 * floating window, so it relies on floatPlotWindow holding the FloatWindowSerie.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.serie2D;

import java.awt.Point;
import java.io.IOException;

import javax.swing.JPopupMenu;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;

public class Serie2D extends AbstractPlotBaseWindow {
	public Serie2D(Plot_GUI plot_GUI, PlotInit init) {
		super(plot_GUI, init);

		try {

			// The four values go to the left, top, right and bottom parameters. floatPlotWindow is
			// assigned before addWindow, so it is already set if a later step throws.
			FloatWindowSerie serie = new FloatWindowSerie(this, init, 0.1, 0.1, 0.9, 0.9);
			floatPlotWindow = serie;

			addWindow(serie, 0, 4);
			serie.setTitle(init.title);
			serie.setLabel((byte) 1, init.axislable[1]);
			// An empty first axis label becomes "Series" and is written back into init. A null
			// label is left as it is, since "".equals(null) is false.
			if ("".equals(init.axislable[0]))
				init.axislable[0] = "Series";
			serie.setLabel((byte) 0, init.axislable[0]);

		} catch (Exception e) {
			// Any failure while building the window is logged and shown in a dialog instead of
			// being thrown, so the constructor still returns.
			ErrorHandler.logAndShowEvinceErrorDialogForException(e);
		}
	}

	public Serie2D(RandomInputStream in, MapProperty ioList) throws IOException {
		super(in, ioList);
	}

	@Override
	public boolean addToPopup(Project_GUI projectGUI, DataTreeInterface dti, Point doubleVec, JPopupMenu jpopup, boolean addSelf) {
		// Model entries are added ahead of the superclass entries. Because of short-circuiting,
		// the explained-variances check runs only when the matrix is not named "R2X_cum".
		if (getPlotInit().getDataTreeInterface() != null) {
			DataTreeInterface parent = getPlotInit().getDataTreeInterface();
			if (parent instanceof ModelMatrix) {
				ModelMatrix matrix = (ModelMatrix) parent;
				if (matrix.toString().equals("R2X_cum") || isFromExplainedVariances()) {
					if (matrix.getModel() instanceof AbstractModel) {
						matrix.getModel().addToPopupMenu(null, jpopup);
					}
				}
			}
		}
		return super.addToPopup(projectGUI, dti, doubleVec, jpopup, addSelf);
	}

	@Override
	public byte getTreeType() {
		return 1;
	}

	/**
	 * Casts floatPlotWindow, so it expects the FloatWindowSerie that the first constructor stores.
	 */
	public void setStacked(boolean isStacked) {
		((FloatWindowSerie) floatPlotWindow).setStacked(isStacked);
	}

	@Override
	protected String getDefaultTitle() {
		return "Column";
	}

	@Override
	protected String getHelpID() {
		return "evinceSeries2d";
	}

	private boolean isFromExplainedVariances() {
		boolean isFromExplainedVariances = false;
		PlotInit plotInit = getPlotInit();
		if (plotInit != null) {
			// addToPopup reaches this call only after checking that the data tree interface is not
			// null.
			Object parent = plotInit.getDataTreeInterface().getTreeParent();
			if (parent instanceof DataContainer) {
				DataContainer dContainer = (DataContainer) parent;
				if (String.valueOf(dContainer).equals("Explained variances")) {
					isFromExplainedVariances = true;
				}
			}
		}

		return isFromExplainedVariances;
	}
}
