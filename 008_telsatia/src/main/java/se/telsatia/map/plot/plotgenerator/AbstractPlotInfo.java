/*
 * Looks up a plot by its display name among the loaded plot infos and opens it in a window.
 * addPlotToWindow calls getPlotWithName, asks the found info for a fresh init on the previous
 * init's data, and copies the interaction flag across; for plot inits it also copies the fold
 * state, axis positions and title. It then creates the window and attaches the plot's script if
 * there is one.
 */
package se.telsatia.map.plot.plotgenerator;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.script.BasicScriptInfo;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindowInfo;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;

public abstract class AbstractPlotInfo extends AbstractWindowInfo{
	
	private static final Logger logger = LoggerFactory.getLogger(AbstractPlotInfo.class);

	/**
	 * Returns null and logs an error when no plot matches plotName. It also returns null when the
	 * info's createWindow gives no window, and in that case no script is attached.
	 */
	protected AbstractWindow addPlotToWindow(String plotName, AbstractWindow_GUI window_GUI, AbstractInit lastInit) {
		AbstractPlotInfo plotInfo = getPlotWithName(plotName);
		if (plotInfo!=null) {
			AbstractInit init = plotInfo.getInit(lastInit.getDataTreeInterface());
			init.interactionFlag = lastInit.interactionFlag;
			// Fold state, title and axis positions are copied only when both inits are PlotInit.
			// The axis positions are copied via clone() rather than shared by reference.
			if (init instanceof PlotInit && lastInit instanceof PlotInit) {
				((PlotInit)init).dofold = ((PlotInit)lastInit).dofold;
				((PlotInit)init).axisPos = ((PlotInit)lastInit).axisPos.clone();
				((PlotInit)init).title = ((PlotInit)lastInit).title;
			}
			AbstractWindow createWindow = plotInfo.createWindow(window_GUI, init);
			if (createWindow!=null) {
				String script = plotInfo.getScript();
				if (script!=null) {
					createWindow.getAbstractInit().scriptInfo = new BasicScriptInfo(script);
				}
			}
			return createWindow;
		}
		else {
			logger.error("Could not find plot with name: "+plotName);
			return null;
		}
	}
	
	/**
	 * Names are compared with spaces removed on both sides, so "Score2D" matches "Score 2D". The
	 * first match in loader order wins, and null is returned if none match.
	 */
	private AbstractPlotInfo getPlotWithName(String plotName) {
		List<?> plotInfos = ExtClassLoader.getAbstractInfoFromType(AbstractInfo.PLOT_INFO.byteValue(),null);
		plotName = EvinceScriptCommands.removeSpace(plotName);
		for (Object currentInfo: plotInfos) {
			AbstractInfo currentAbsInfo = (AbstractInfo) currentInfo;
			if (EvinceScriptCommands.removeSpace(currentAbsInfo.toString()).equals(plotName))
				return (AbstractPlotInfo)currentAbsInfo;
		}
		return null;
	}
	
	
}
