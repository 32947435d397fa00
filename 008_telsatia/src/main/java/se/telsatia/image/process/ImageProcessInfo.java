/*
 * Runs image processing as an analysis. performAnalysis turns optional script properties into a
 * method index, option and kernel and hands them to ImageProcessMatrix.processImage, while
 * showAnalysisDialog opens the interactive ImageProcessDialog instead.
 */
package se.telsatia.image.process;

import java.util.Properties;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.breeze.image.process.ImageProcessHelper;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.analysis.AbstractAnalysisInfo;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.Contour2D;
import se.telsatia.map.plot.axisplot.windows.FloatWindow;

public class ImageProcessInfo extends AbstractAnalysisInfo
{
	@Override
	public String toString()
	{
		return "Process Image";
	}

	@Override
	public boolean supportParam(Object[] param)
	{
		// Accepts exactly one parameter: a FloatWindow whose tree parent is a Contour2D plot.
		if(param.length != 1 || !(param[0] instanceof FloatWindow))
			return false;

		return ((FloatWindow)param[0]).getTreeParent() instanceof Contour2D;	
	}

	@Override
	public Object performAnalysis(ProgressManager progressManager, Object[] param, Properties properties)
	{
		AbstractDataMatrix matrix = (AbstractDataMatrix)param[0];

		// Set default parameters
		byte index = 0;
		// Defaults are the first method in ImageProcessHelper.METHOD_NAME, option 0 and that
		// method's default kernel size.
		double option = 0;
		int kernel = ImageProcessDialog.METHOD_KERNEL_SIZE[index];

		// Get properties (if needed)
		if(properties != null)
		{
			if(ScriptHelper.hasKey(properties, "type"))
			{
				String type = ScriptHelper.getProperty(properties, "type");
				boolean result = false;

				// Type names match case-insensitively. An unknown name throws, and a known one
				// resets the kernel to that method's default; for example, the fifth name gives
				// index 4 and kernel 7.
				for(byte i = 0; i < ImageProcessHelper.METHOD_NAME.length; i++)
					if(type.equalsIgnoreCase(ImageProcessHelper.METHOD_NAME[i]))
					{
						index = i;
						result = true;
						break;
					}

				if(!result)
					throw new RuntimeException("No such type: " + type);

				kernel = ImageProcessDialog.METHOD_KERNEL_SIZE[index];
			}

			if(ScriptHelper.hasKey(properties, "option"))
			{
				option = ScriptHelper.getPropertyDouble(properties, "option");
			}

			// This is checked after type, so an explicit kernel always overrides the method
			// default.
			if(ScriptHelper.hasKey(properties, "kernel"))
			{
				kernel = ScriptHelper.getPropertyInt(properties, "kernel");
			}
		}

		return ImageProcessMatrix.processImage(progressManager, matrix, index, option, kernel, properties);
	}

	@Override
	public void showAnalysisDialog(Project_GUI project_GUI, DataTreeInterface dti)
	{
		AbstractDataMatrix matrix;

		// Otherwise dti is treated as an axis plot, and the first matrix of its plot setup is
		// processed.
		if(dti instanceof AbstractDataMatrix)
			matrix = (AbstractDataMatrix)dti;
		else
			matrix = ((AbstractAxisPlot)dti).getPlotInit().getMatrix(0);

		ImageProcessDialog.showDialog(project_GUI, matrix);
	}
}
