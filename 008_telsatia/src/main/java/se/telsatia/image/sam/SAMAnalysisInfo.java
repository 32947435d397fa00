/*
 * Registers a "Spectral Angle Map" analysis: it accepts a single data-tree node whose tree parent
 * `SamPanelInfo` supports, and runs it by opening a modal `SAMDialog` on that node cast to an axis
 * plot.
 */
package se.telsatia.image.sam;

import java.util.Properties;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.model.analysis.AbstractAnalysisInfo;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;

public class SAMAnalysisInfo extends AbstractAnalysisInfo
{
	public Object performAnalysis(ProgressManager ph, Object[] parameter, Properties pro)
	{
		// The first parameter must be an `AbstractAxisPlot`; the method always returns null
		// because all work happens inside the dialog.
		AbstractAxisPlot axisPlot = (AbstractAxisPlot)parameter[0];
		showAnalysisDialog(null, axisPlot);
		return null;
	}
	
	public void showAnalysisDialog(Project_GUI project_GUI, DataTreeInterface dataTreeInterface)
	{
		SAMDialog p = new SAMDialog(null, (AbstractAxisPlot)dataTreeInterface,true);
		p.pack();
		p.setLocationRelativeTo(null);
		p.showModal();
	}
	
	public boolean supportParam(Object[] parameter)
	{
		SamPanelInfo panelInfo = new SamPanelInfo();
		// Only a one-element array holding a `DataTreeInterface` can be supported; its tree
		// parent, not the node itself, is what gets checked.
		if(parameter.length==1 && parameter[0] instanceof DataTreeInterface)
			return panelInfo.supportObject(((DataTreeInterface)parameter[0]).getTreeParent());
		
		return false;
	}

	public String toString()
	{
		return "Spectral Angle Map";
	}
}
