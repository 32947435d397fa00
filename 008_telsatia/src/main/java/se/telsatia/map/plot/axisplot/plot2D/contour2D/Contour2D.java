/*
 * Builds the window that hosts a two-dimensional contour plot, either from a PlotInit or from a
 * saved stream. From a PlotInit, it creates a FloatWindowContour2D and adds it to the window. From
 * a stream, it may preselect the last entry of settings box 9. The main method shows the window in
 * a JFrame with a fixed 4x4 matrix, and overrides setCreated so that it adjusts settings box 3
 * once normal creation has finished.
 */
package se.telsatia.map.plot.axisplot.plot2D.contour2D;

import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.UIManager;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.PlotAxisLayerPanel;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;

public class Contour2D extends AbstractPlotBaseWindow {
	public static void main(String[] argv) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception exception) {
			ErrorHandler.logAndReportException(exception);
		}
		// The parent Plot_GUI comes from a new Project_GUI built with an empty string and 0.
		Plot_GUI parent = new Project_GUI("", 0).getPlot_GUI();
		
		double[][] fakeData = new double[][] {
			{0,1,0,0},
			{1,0,1,0},
			{0,1,0,0},
			{0,0,0,0}, 
		};
		
		// The matrix size comes from the row count and the length of the first row, so here it is
		// 4 by 4.
		final MVmatrix fakeDataMatrix = new MVmatrix(fakeData, fakeData.length, fakeData[0].length);
		PlotInit plotInit = new PlotInit(fakeDataMatrix);
		
		// The override calls super.setCreated first, so the settings panel and the layer-0 box map
		// exist before the box keyed 3 is looked up and given setSelected(11, 0).
		Contour2D temp = new Contour2D(parent, plotInit) {
			@Override
			public void setCreated(AbstractWindow_GUI guiClazz, boolean plotOptions) {
				super.setCreated(guiClazz, plotOptions);
				AbstractPlotSettingsBox box = getAxisPlot().getSettingsPanel().getMainLayer(0).getSettingsBoxMap().get((byte)3);
				box.setSelected(11, 0);
			}
		}; 
		
		// setCreated runs with plotOptions false before the window is placed in the frame, so the
		// frame packs the fully created panel.
		temp.setCreated(parent, false);
		
		JFrame testframe = new JFrame();
		testframe.getContentPane().add(temp);
		testframe.pack();
		testframe.setLocationRelativeTo(null);
		testframe.setVisible(true);
	}

	public Contour2D(Plot_GUI parentGUI, PlotInit plotinit) {
		super(parentGUI, plotinit);

		try {
			// range_plot is set before the float window is built, so FloatWindowContour2D receives
			// a PlotInit that already has it set.
			plotinit.range_plot = true;
			FloatWindowContour2D floatPlotWindowContour2D = new FloatWindowContour2D(this, plotinit, 0.1, 0.1, 0.9, 0.9);
			// The window is kept in the inherited floatPlotWindow field and added with
			// addWindow(…, 0, 4); grid, zero lines and title are set on it afterwards.
			floatPlotWindow = floatPlotWindowContour2D;
			addWindow(floatPlotWindow, 0, 4);
			floatPlotWindowContour2D.setShowGrid(false);
			floatPlotWindowContour2D.setShowZeroLines(false);
			floatPlotWindowContour2D.setTitle(plotinit.title);
		} catch (Exception exception) {
			ErrorHandler.logAndShowEvinceErrorDialogForException(exception);
		}
	}

	public Contour2D(RandomInputStream f, MapProperty prop) throws IOException {
		super(f, prop);
		
		// This applies only when the saved plotSettings string contains "yimage".
		if(getPlotInit().plotSettings.contains("yimage")) {
			setupInteractionBetweenComboBoxes((byte)9);			
			AbstractPlotSettingsBox settings = ((PlotAxisLayerPanel)getSettingsPanel()).getLayerAtIndex(0).getSettingsBoxMap().get((byte)9);
			// This selects the last entry: with 5 items, index 4; with an empty box, index -1.
			settings.setSelectedIndex(settings.getItemCount()-1);
		}
	}

	protected String getDefaultTitle() {
		return "Contour 2D";
	}

	public byte getTreeType() {
		return 9;
	}
	
	@Override
	protected String getHelpID() {
		return "evinceContour2d";
	}
}
