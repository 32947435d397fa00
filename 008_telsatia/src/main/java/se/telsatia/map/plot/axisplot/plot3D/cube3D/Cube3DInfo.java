/*
 * Describes the cube 3D plot to the plot generator wizard and builds its window. createWindow
 * forces plotType 2, creates a Cube3D, applies the wizard settings and then decides whether the
 * axis plot keeps its aspect ratio. The wizard uses the icon, the description text and supportData
 * to decide whether to offer the plot.
 */
package se.telsatia.map.plot.axisplot.plot3D.cube3D;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisPlotInfo;
import se.telsatia.map.plot.plotgenerator.PlotGeneratorWizard;
import se.telsatia.map.register.RegisterKeyManager;

public class Cube3DInfo extends AbstractAxisPlotInfo
{
	private final ImageIcon imageIcon;

	public Cube3DInfo()
	{
		super();
		// The icon path is resolved relative to the PlotGeneratorWizard class, not this one.
		imageIcon = new ImageIcon(PlotGeneratorWizard.class.getResource("image/scatter3dplot.gif"));
	}

	@Override
	public boolean doFold()
	{
		return true;
	}

	@Override
	public int getAxisNumber()
	{
		return 0;
	}

	@Override
	public AbstractWindow createWindow(AbstractWindow_GUI parentGUI, AbstractInit plotInit)
	{
		super.createWindow(parentGUI, plotInit);
		PlotInit pi=(PlotInit)plotInit;
		pi.plotType = 2;
		// The colour type is overridden only when createclassby is 0; any other value keeps the
		// caller's choice.
		if(pi.createclassby==0) pi.ccolortype=11;

		Cube3D plotwin=new Cube3D((Plot_GUI)parentGUI,(PlotInit)plotInit);

		applySettings(plotwin);
		boolean isFM=plotInit.getDataTreeInterface() instanceof FoldMatrix;

		// A FoldMatrix always passes this test, so the foldable branch only matters for other
		// data. For example, with aspectratio false, a non-fold matrix, and foldable with doFold
		// true, the ratio is still kept.
		if(pi.aspectratio || isFM || (!isFM && pi.isFoldable() && pi.doFold()))
        {
            plotwin.getAxisPlot().setKeepAspectRatio(true);
        }

		return plotwin;
	}

	@Override
	public ImageIcon getWizardImage()
	{
		return imageIcon;
	}

	@Override
	public String getWizardInfo()
	{
		return "Creates a Cube 3D plot from the selected data. This plot is useful for finding "
				+ "differences between objects when three dimensions are taken into account.";
	}

	@Override
	public boolean supportData(DataTreeInterface dti)
	{
		// Without the development license the plot is never offered; otherwise the base class
		// decides.
		return !RegisterKeyManager.isTelsatiaDevelopmentLicense() ? false : super.supportData(dti);
	}

	@Override
	public String toString()
	{
		return "Cube 3D";
	}
}
