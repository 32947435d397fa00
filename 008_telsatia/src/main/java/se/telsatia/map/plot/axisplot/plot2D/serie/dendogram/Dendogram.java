/*
 * Plot window that holds a single FloatWindowDendogram and passes it the title and axis labels
 * from PlotInit. The first constructor builds that float window, while the stream constructor
 * leaves all state to the superclass. The nested TestDendogram and main form a standalone demo on
 * random data.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.dendogram;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;

public class Dendogram extends AbstractPlotBaseWindow {

	/**
	 * Demo frame that builds a 100-by-2 matrix of random values and wraps it in a new project. It
	 * shows the resulting dendrogram in a 500-by-500 frame that exits the program when closed.
	 */
	public static class TestDendogram extends JFrame {
		Dendogram dendogram;
		JPanel contentPane;

		public TestDendogram() {
			try {
				MVmatrix matrix = new MVmatrix(100, 2);

				// The fixed seed 0 gives the same matrix, and so the same plot, on every run.
				Random random = new Random(0);
				for (int i = 0; i < 100; i++) {
					matrix.setValue(i, 0, random.nextDouble());
					matrix.setValue(i, 1, random.nextDouble());
				}

				PlotInit init = new PlotInit(matrix);
				// The constructor reads axislable[0] and axislable[1], so the array needs at least
				// two entries.
				init.axislable = new String[] { "", "", "" };

				Project_GUI project_GUI = new Project_GUI("", 0);
				dendogram = new Dendogram(project_GUI.getPlot_GUI(), init);

				jbInit();

				setSize(500, 500);
				setVisible(true);
				dendogram.setCreated(project_GUI.getPlot_GUI(), false);
				setLocationRelativeTo(null);

				setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

			} catch (Exception e) {
				// Any failure while building the demo is logged and reported instead of thrown, so
				// the frame may be left partly built.
				ErrorHandler.logAndReportException(e);
			}
		}

		private void jbInit() throws Exception {
			contentPane = (JPanel) getContentPane();
			contentPane.setLayout(new BorderLayout());
			contentPane.add(dendogram, BorderLayout.CENTER);
		}
	}

	public static void main(String[] arg) {
		try {
			// A look-and-feel failure is only reported, and the demo still starts.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception exception) {
			ErrorHandler.logAndReportException(exception);
		}

		new TestDendogram();
	}

	public Dendogram(Plot_GUI plot_GUI, PlotInit init) {
		super(plot_GUI, init);

		try {
			// The float window is stored in floatPlotWindow before it is added and labelled.
			FloatWindowDendogram window = new FloatWindowDendogram(this, init, 0.1, 0.1, 0.9, 0.9);
			floatPlotWindow = window;

			addWindow(floatPlotWindow, 0, 4);

			window.setTitle(init.title);
			window.setLabel((byte) 1, init.axislable[1]);

			// A null or empty series label is replaced with "Series". The replacement is written
			// back into init as well as set on the window.
			if (init.axislable[0] == null || init.axislable[0].length() == 0) {
				init.axislable[0] = "Series";
			}

			window.setLabel((byte) 0, init.axislable[0]);
		} catch (Exception exception) {
			// Errors are shown in a dialog and swallowed, so the constructor still returns
			// normally.
			ErrorHandler.logAndShowEvinceErrorDialogForException(exception);
		}
	}

	/**
	 * Read serialized instance
	 * 
	 * @param input
	 *            Input stream
	 * 
	 * @throws IOException
	 */
	public Dendogram(RandomInputStream input, MapProperty property) throws IOException {
		super(input, property);
	}

	@Override
	public byte getTreeType() {
		return 7;
	}

	@Override
	protected String getDefaultTitle() {
		return "Dendrogram";
	}

	@Override
	protected String getHelpID() {
		return "evinceDendrogram";
	}

}
